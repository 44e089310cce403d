/*
 * Shows pictures in a horizontal pager of one-screen slots, four slots to a page, and moves
 * between them by touch or on request. Each child is placed from the page and slot numbers at the
 * front of its string tag. Drags move the content directly, fast flings step one slot, and a
 * release after a drag snaps to the nearest slot; all animated motion runs through the Scroller
 * and computeScroll. currPage (from 1) and position (0 to 3) record the slot shown, and the
 * listener hears of each change.
 */
package com.dalvonix.asiancelebritywallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.asiancelebritywallpapers.R;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

    private Scroller scroller;
    private int currPage;
    private int pageCount;
    private int position;
    /**
     * Slots in use on the last page; a forward fling stops at slot lastPageSize - 1 of page
     * pageCount.
     */
    private int lastPageSize = 1;
    /**
     * Set by onFling while the detector handles an ACTION_UP, so onTouchEvent skips its snap for
     * that same release.
     */
    private boolean fling;
    private OnScreenChangeListener screenChangeListener;
    private Context context;
    private GestureDetector gestureDetector;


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

    public void setScreenChangeListener(
            OnScreenChangeListener screenChangeListener) {
        this.screenChangeListener = screenChangeListener;
    }

    private void initView(Context context) {
        this.context = context;
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public boolean isOutWillLoadPageRange(int page, int posi) {
        // Compares pages only: page 4 against currPage 2 gives true, page 3 gives false.
        return (Math.abs(page - currPage) > 1);
    }

    public boolean isOutPageRange(int page) {
        // Valid pages run from 1 to pageCount.
        return (page <= 0 || page > pageCount);
    }

    public boolean isCurrPage(int page) {
        return page == currPage;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            // Tags look like "2_3_on": page 2, slot 3; only the first two parts are read, and a
            // child without such a string tag fails here.
            String[] tags = ((String) child.getTag()).split("_");
            int page = Integer.parseInt(tags[0]);
            int posi = Integer.parseInt(tags[1]);

            child.setVisibility(View.VISIBLE);
            child.measure(r - l, b - t);
            // Slot index is (page - 1) * 4 + posi, so "2_3" is slot 7 and spans from 7 to 8 view
            // widths.
            int left = ((page - 1) * 4 + posi) * getWidth();
            int right = ((page - 1) * 4 + posi + 1) * getWidth();

            child.layout(left, 0, right, getHeight());
        }
    }

    @Override
    public void computeScroll() {
        // Each draw advances the running animation one step, and postInvalidate asks for the next
        // frame until the Scroller reports it has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so that onFling can set fling for this same ACTION_UP before the
        // check below.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (!fling) {
                    // A release after a plain drag, or after a fling refused at either end,
                    // settles on the nearest slot.
                    snapToDestination();
                }
                fling = false;
                break;
            default:
                break;
        }
        return true;
    }

    public void jumpToScreen(int page, int posi) {

        if (getFocusedChild() != null && page != currPage && posi != position) {
            getFocusedChild().clearFocus();
        }
        // Same slot arithmetic as onLayout, but using the display width; this 500 ms jump reports
        // quickScreen rather than next or previous, and always sets currPage and position.
        int delta = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, 500);
        invalidate();
        if (screenChangeListener != null) {
            screenChangeListener.quickScreen(page, posi);
        }
        currPage = page;
        position = posi;

    }

    private void scrollToScreen(int page, int posi) {

        if (getFocusedChild() != null && page != currPage) {
            getFocusedChild().clearFocus();
        }

        int delta = ((page - 1) * 4 + posi) * getWidth() - getScrollX();
        // Duration is twice the distance in milliseconds: a 480-pixel move takes 960 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();

        // The listener hears only of a real change; direction is decided by page first, then by
        // slot within the same page.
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
        // Adding half a width rounds to the nearest slot: with width 480 and scrollX 2000, (2000 +
        // 240) / 480 = 4, which is page 2, slot 0.
        int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
        int page = whichScreen/4 + 1;
        int position = (whichScreen)%4;
        scrollToScreen(page, position);

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (screenChangeListener != null) {
            // Only the page is passed, not the slot.
            screenChangeListener.onSingleTapUp(e, currPage);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // boundary check for scroll
        if ((distanceX > 0 && currPage < pageCount)
                || (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
            // Dragging left (positive distanceX) moves only while currPage is below pageCount, and
            // dragging right only while the content is scrolled past zero.
            scrollBy((int) distanceX, 0);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Only horizontal speed above 150 pixels per second counts; slower releases fall through
        // to the snap.
        if (Math.abs(velocityX) > 150) {
            AWLog.i("currPage:"+currPage+"position:"+position);
            // A positive velocity means the finger moved right, so go back one slot, wrapping from
            // slot 0 to slot 3 of the previous page; page 1, slot 0 shows a message instead.
            if (velocityX > 0 && currPage > 0 && position >= 0) {
                if (position == 0 && currPage == 1) {
                    DalvonixTools.tolMessage(context, R.string.firstpage);
                } else {
                    AWLog.i(">>>>fling to left");
                    fling = true;
                    scrollToScreen(position == 0 ? currPage -1 :currPage , position == 0 ? 3 : position - 1);
                }
            } else if (velocityX < 0 && currPage <= pageCount) {
                // Going forward wraps slot 3 to slot 0 of the next page, and stops with a message
                // at slot lastPageSize - 1 of the last page.
                if (currPage == pageCount && position == lastPageSize - 1) {
                    DalvonixTools.tolMessage(context, R.string.lastpage);
                } else {
                    AWLog.i(">>>>fling to right");
                    fling = true;
                    scrollToScreen(position == 3 ? currPage +1 : currPage , position == 3 ? 0 : position +1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }


    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        // Only stores the value; nothing scrolls or lays out again.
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

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLastPageSize() {
        return lastPageSize;
    }

    public void setLastPageSize(int lastPageSize) {
        AWLog.i("lastPageSize:"+lastPageSize);
        this.lastPageSize = lastPageSize;
    }
}
