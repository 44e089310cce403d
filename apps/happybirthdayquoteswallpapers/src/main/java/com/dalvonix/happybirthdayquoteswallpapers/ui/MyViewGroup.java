/*
 * Horizontal pager that holds one child per page, with pages numbered from 1 to pageCount, and
 * moves between pages by scrolling its own content rather than moving the children. Touch events
 * go to a GestureDetector whose callbacks on this class either drag the content (onScroll) or step
 * one page (onFling). When the finger lifts without a fling, the view snaps to the nearest page.
 * Page changes run through a Scroller animation that computeScroll replays frame by frame, and
 * currPage is updated only after the listener has been told of the change. Callers must set
 * currPage and pageCount, through initPage or the setters, before paging works.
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

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

    public MyViewGroup(Context context) {
        super(context);
        initView(context);
    }

    public MyViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Current 1-based page; page n is shown when scrollX equals n times the view width, as
     * jumpToScreen and scrollToScreen compute it.
     */
    private int currPage;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Stays 0 until initPage or setPageCount runs; while it is 0, onScroll never moves forward and
     * snapToDestination clamps every target to 0.
     */
    private int pageCount = 0;

    /**
     * Set when onFling has already started a page change, so the next ACTION_UP skips the snap;
     * onTouchEvent clears it on every ACTION_UP.
     */
    private boolean fling;
    private Context context;

    private OnScreenChangeListener screenChangeListener;

    public void setScreenChangeListener(
            OnScreenChangeListener screenChangeListener) {
        this.screenChangeListener = screenChangeListener;
    }

    /**
     * Only stores the two values; it starts no scroll and does not notify the listener, so the
     * visible offset stays where it was.
     */
    public void initPage(int currPage, int pageCount) {
        this.currPage = currPage;
        this.pageCount = pageCount;
    }

    private void initView(Context context) {
        this.context = context;
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, this);
    }


    /**
     * True when the page is more than two pages away from currPage; with currPage 5, pages 3 to 7
     * give false.
     */
    public boolean isOutWillLoadPageRange(int page) {
        if (Math.abs(page - currPage) > 2) {
            return true;
        }
        return false;
    }

    /**
     * Valid pages are 1 through pageCount inclusive; 0 and negative pages are out of range.
     */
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
        // Each child is forced visible, measured to exactly the group's size, and placed one width
        // apart starting at currPage - 1. With currPage 3 and width 100, child 0 spans 200 to 300
        // and child 1 spans 300 to 400.
        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = this.getChildAt(i);
            childView.setVisibility(View.VISIBLE);
            childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            int start = (currPage - 1 + i) * this.getWidth();
            int end = (currPage + i) * this.getWidth();
            childView.layout(start, 0, end, this.getHeight());
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has finished, which ends the
        // postInvalidate loop.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so its fling callback can set fling before
        // ACTION_UP is handled below; returning true keeps the rest of the gesture coming to this
        // view.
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
     * Moves to a page in 500 ms and reports it through quickScreen with position 0. currPage
     * changes only after the callback, so the listener still reads the old page from getCurrPage.
     */
    public void jumpToScreen(int whichScreen) {
        if (getFocusedChild() != null && whichScreen != currPage) {
            getFocusedChild().clearFocus();
        }

        // The target offset is whichScreen * width; with width 100, scrollX 250 and page 4, delta
        // is 150.
        final int delta = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, 500);
        invalidate();
        if (currPage != whichScreen) {
            if (screenChangeListener != null) {
                screenChangeListener.quickScreen(whichScreen, 0);
            }
            currPage = whichScreen;
        }
    }

    /**
     * Works like jumpToScreen but takes 400 ms and reports the direction: scrollToNext when the
     * target is above currPage, scrollToPrev otherwise.
     */
    private void scrollToScreen(int whichScreen) {
        if (getFocusedChild() != null && whichScreen != currPage) {
            getFocusedChild().clearFocus();
        }

        final int delta = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, 400);
        invalidate();
        if (currPage != whichScreen) {
            if (screenChangeListener != null) {
                if (whichScreen > currPage) {
                    screenChangeListener.scrollToNext(whichScreen, 0);
                } else {
                    screenChangeListener.scrollToPrev(whichScreen, 0);
                }
            }
            currPage = whichScreen;
        }
    }

    private void snapToDestination() {
        // Rounds to the nearest page boundary: width 100 and scrollX 260 give (260 + 50) / 100 =
        // 3. A result of 0 becomes 1, and the result is capped at pageCount.
        int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
        whichScreen = (whichScreen == 0 ? 1 : whichScreen);
        whichScreen = Math.min(whichScreen, pageCount);
        scrollToScreen(whichScreen);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Only horizontal speeds above 150 pixels per second count; a positive velocity means the
        // finger moved right, which goes to the previous page.
        if (Math.abs(velocityX) > 150) {
            if (velocityX > 0) {
                // At either end a message is shown and fling stays false, so ACTION_UP still snaps
                // back to the nearest page.
                if (currPage == 1) {
                    DalvonixTools.tolMessage(context, R.string.firstpage);
                } else {
                    AWLog.i(">>>>fling to left");
                    fling = true;
                    scrollToScreen(currPage - 1);
                }
            } else if (velocityX < 0) {
                if (currPage == pageCount) {
                    DalvonixTools.tolMessage(context, R.string.lastpage);
                } else {
                    AWLog.i(">>>>fling to right");
                    fling = true;
                    scrollToScreen(currPage + 1);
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
        // distanceX is positive when the finger moves left. Forward drags need a page after
        // currPage, and backward drags need a positive offset and a page before currPage. The
        // float is truncated, so moves of less than one pixel are dropped.
        if ((distanceX > 0.0 && currPage < pageCount)
                || (distanceX < 0.0 && getScrollX() > 0 && currPage > 1)) {
            scrollBy((int) distanceX, 0);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are forwarded together with the current page.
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

}
