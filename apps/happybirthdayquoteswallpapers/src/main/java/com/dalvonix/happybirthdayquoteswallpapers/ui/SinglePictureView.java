/*
 * Horizontal pager for single pictures grouped four to a page, where each picture is addressed by
 * a 1-based page plus a position from 0 to 3. Both the layout and the scroll target turn that pair
 * into one screen index, (page - 1) * 4 + position, so a picture is shown when scrollX equals its
 * index times the width. Children carry a "page_position" string tag that onLayout reads, so they
 * can be added in any order. GestureDetector callbacks drag the content or step one picture,
 * ACTION_UP without a fling snaps to the nearest picture, and the listener is told of a change
 * before currPage and position are updated.
 */
package com.dalvonix.happybirthdayquoteswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.happybirthdayquoteswallpapers.R;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

    public SinglePictureView(Context context) {
        super(context);
        initView(context);
    }

    public SinglePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 1-based page of the picture in view.
     */
    private int currPage;
    /**
     * Index of the picture within currPage, from 0 to 3.
     */
    private int position;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Starts at 0; while it is 0, onScroll never drags forward.
     */
    private int pageCount;

    private boolean fling;
    private Context context;

    private OnScreenChangeListener screenChangeListener;

    public void setScreenChangeListener(
            OnScreenChangeListener screenChangeListener) {
        this.screenChangeListener = screenChangeListener;
    }

    private void initView(Context context) {
        this.context = context;
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, this);
        // Until setLastPageSize is called, onFling treats the last page as holding one picture
        // when it checks for the end.
        lastPageSize = 1;
    }

    /**
     * Only the page distance counts and posi is not used: the result is true when the page is more
     * than one page away from currPage.
     */
    public boolean isOutWillLoadPageRange(int page, int posi) {
        if (Math.abs(page - currPage) > 1) {
            return true;
        }
        return false;
    }

    public boolean isOutPageRange(int page) {
        if (page <= 0 || page > pageCount) {
            return true;
        }
        return false;
    }

    public boolean isCurrPage(int page) {
        if (page == currPage) {
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean arg0, int left, int top, int right,
                            int bottom) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = this.getChildAt(i);
            // tag is "page_position"; four pictures per page
            String posiTag = (String) childView.getTag();
            // The tag must be a non-null String of two integers joined by an underscore, or the
            // cast, split or parse throws.
            String[] arr = posiTag.split("_");
            int page = Integer.parseInt(arr[0]);
            int posi = Integer.parseInt(arr[1]);

            childView.setVisibility(View.VISIBLE);
            childView.measure(right - left, bottom - top);
            // Tag 2_1 with width 100 gives index 5, so the child spans 500 to 600.
            int start = ((page - 1) * 4 + posi) * this.getWidth();
            int end = ((page - 1) * 4 + posi + 1) * this.getWidth();
            childView.layout(start, 0, end, this.getHeight());// 对子View的定位进行控制
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!fling) {
                    snapToDestination();
                }
                fling = false;
                break;
        }

        return true;
    }

    /**
     * Jumps in 500 ms and always calls quickScreen, even when the target is the current picture,
     * then stores page and posi.
     */
    public void jumpToScreen(int page, int posi) {
        if (getFocusedChild() != null && page != currPage && posi != position) {
            getFocusedChild().clearFocus();
        }

        // This offset uses the display width, not the view width that onLayout and scrollToScreen
        // use, so the two agree only when the view is as wide as the screen.
        final int delta = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, 500);
        invalidate();
        if (screenChangeListener != null) {
            screenChangeListener.quickScreen(page, posi);
        }
        currPage = page;
        position = posi;

    }

    /**
     * Notifies only when page or posi differs. On the same page the direction comes from posi;
     * across pages it comes from page.
     */
    private void scrollToScreen(int page, int posi) {
        if (getFocusedChild() != null && page != currPage) {
            getFocusedChild().clearFocus();
        }

        final int delta = ((page - 1) * 4 + posi) * getWidth() - getScrollX();
        // The duration is twice the distance in milliseconds: a 540-pixel move lasts 1080 ms, and
        // a zero delta ends at once.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
        if (currPage != page || posi != position) {
            if (screenChangeListener != null) {
                if (page == currPage) {
                    if (posi > position) {
                        screenChangeListener.scrollToNext(page, posi);
                    } else {
                        screenChangeListener.scrollToPrev(page, posi);
                    }
                } else {
                    if (page > currPage) {
                        screenChangeListener.scrollToNext(page, posi);
                    } else {
                        screenChangeListener.scrollToPrev(page, posi);
                    }
                }
            }
            currPage = page;
            position = posi;
        }
    }

    private void snapToDestination() {
        // Finds the nearest screen index and splits it into page and position: width 100 and
        // scrollX 630 give index (630 + 50) / 100 = 6, which is page 2, position 2.
        int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
        int page = whichScreen / 4 + 1;
        int position = whichScreen % 4;
        scrollToScreen(page, position);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Above 150 pixels per second, a positive velocity steps back one picture and a negative
        // velocity steps forward one picture.
        if (Math.abs(velocityX) > 150) {
            AWLog.i("currPage:" + currPage + "position:" + position);
            if (velocityX > 0 && currPage > 0 && position >= 0) {// 向左滚
                if (position == 0 && currPage == 1) {
                    DalvonixTools.tolMessage(context, R.string.firstpage);
                } else {
                    AWLog.i(">>>>fling to left");
                    fling = true;
                    // Stepping back from position 0 wraps to position 3 of the previous page; from
                    // page 2 position 0 it goes to page 1 position 3.
                    int page = position == 0 ? (currPage - 1) : currPage;
                    int posi = position == 0 ? 3 : position - 1;
                    scrollToScreen(page, posi);
                }
            } else if (velocityX < 0 && currPage <= pageCount) {// 向右滚
                // The end is the last page at position lastPageSize - 1; with lastPageSize 2, a
                // forward fling at position 1 of page pageCount only shows the message.
                if (currPage == pageCount && position == lastPageSize - 1) {
                    DalvonixTools.tolMessage(context, R.string.lastpage);
                } else {
                    AWLog.i(">>>>fling to right");
                    fling = true;
                    // Stepping forward from position 3 wraps to position 0 of the next page.
                    int page = position == 3 ? (currPage + 1) : currPage;
                    int posi = position == 3 ? 0 : position + 1;
                    scrollToScreen(page, posi);
                }
            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Forward drags stop on the last page; backward drags need a positive scroll offset.
        if ((distanceX > 0.0 && currPage < pageCount)
                || (distanceX < 0.0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
            scrollBy((int) distanceX, 0);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are forwarded with currPage only; position is not passed on.
        if (screenChangeListener != null) {
            screenChangeListener.onSingleTapUp(e, currPage);
        }
        return false;
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Changes the stored position without scrolling or notifying the listener.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Number of pictures on the last page, which onFling reads to find the final position.
     */
    private int lastPageSize;

    public int getLastPageSize() {
        return lastPageSize;
    }

    public void setLastPageSize(int lastPageSize) {
        AWLog.i("lastPageSize:" + lastPageSize);
        this.lastPageSize = lastPageSize;
    }
}
