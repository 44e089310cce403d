/*
 * A horizontal pager of picture slots: each page holds PAGE_BASE slots laid out side by side, and
 * every child is placed by its "page_position" tag. Touches go to a GestureDetector first. A drag
 * follows the finger, a fast fling moves exactly one slot, and any other release snaps to the
 * nearest slot. Moves are animated by a Scroller that computeScroll advances frame by frame.
 * currPage and position record the slot that was last targeted, and the OnScreenChangeListener is
 * told about each move and each tap.
 */
package com.dalvonix.harrypotterwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.harrypotterwallpapers.R;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	/**
	 * Slots per page; a (page, position) pair maps to the linear slot index (page - 1) * PAGE_BASE
	 * + position, which layout, scrolling and snapping all use.
	 */
	private final int PAGE_BASE=4;
	private int pageCount;
	/** 最后一页有几个正常显示的成员 */
	private int lastPageSize=1;
	/**
	 * 1-based page number (isOutPageRange accepts 1..pageCount); position is the 0-based slot
	 * within that page, and both change only when a scroll or jump starts.
	 */
	private int currPage;
	private int position;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Set by onFling while the detector handles ACTION_UP, then read and cleared by onTouchEvent
	 * for that same event, so the fling's own scroll is not replaced by a snap.
	 */
	private boolean fling;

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

	public boolean isOutWillLoadPageRange(int targetPage, int position) {
		return Math.abs(targetPage - currPage) > 1;
	}

	public boolean isOutPageRange(int targetPage) {
		return targetPage <= 0 || targetPage > pageCount;
	}

	public boolean isCurrPage(int targetPage) {
		return targetPage == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child must carry a String tag "page_position", or the cast or parse throws; with
		// width 480, tag "2_1" gives slot 5 and spans x 2400..2880.
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			// tag is "page_position"
			String[] temp=((String) childView.getTag()).split("_");
			int no=Integer.parseInt(temp[0]);
			int position=Integer.parseInt(temp[1]);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			int left = ((no - 1)*PAGE_BASE + position) * getWidth();
			int right = ((no - 1)*PAGE_BASE+  position + 1) * getWidth();
			childView.layout(left, 0, right, getHeight());
		}
	}

	public void computeScroll() {
		// Each frame scrolls to the Scroller's current x and posts another redraw, until
		// computeScrollOffset reports that the animation has ended.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs before the switch so that onFling can set fling during this ACTION_UP
		// before the snap check reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture's events.
		return true;
	}

	public void jumpToScreen(int targetPage, int position) {
		if (getFocusedChild() != null && targetPage != currPage
				&& position != this.position) {
			getFocusedChild().clearFocus();
		}
		// Uses the display width rather than getWidth(), with a fixed 500 ms animation, and
		// reports the move through quickScreen instead of next/prev.
		final int diff = (PAGE_BASE*(targetPage- 1) + position) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, diff, 0,
				500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(targetPage, position);
		}
		currPage = targetPage;
		this.position = position;
	}

	private void scrollToScreen(int targetPage, int position) {
		if (getFocusedChild() != null && targetPage != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = (PAGE_BASE*(targetPage - 1) + position) * getWidth() - getScrollX(); // 返回<0负值的左移，>0右移正值
		// The duration is twice the distance in milliseconds: a 120 px move takes 240 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		// The listener fires only when the target differs; the direction is judged by page first,
		// then by position within the same page.
		if (currPage != targetPage || position != this.position) {
			if (screenChangeListener != null) {
				if (targetPage == currPage) {
					if (position > this.position) {
						screenChangeListener.scrollToNext(targetPage, position);
					} else {
						screenChangeListener.scrollToPrev(targetPage, position);
					}
				} else {
					if (targetPage > currPage) {
						screenChangeListener.scrollToNext(targetPage, position);
					} else {
						screenChangeListener.scrollToPrev(targetPage, position);
					}
				}
			}
			this.currPage = targetPage;
			this.position = position;
		}
	}

	private void snapToDestination() {
		// Adding half a width rounds to the nearest slot: scrollX 2500 with width 480 gives 2740 /
		// 480 = 5, which is page 2, slot 1.
		int currDestination = (getScrollX() + (getWidth() / 2)) / getWidth();
		int targetPage = currDestination / PAGE_BASE + 1;
		int position = currDestination % PAGE_BASE;
		scrollToScreen(targetPage, position);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings slower than 150 px/s are ignored; a positive velocityX means the finger moved
		// right, which goes to the previous slot.
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+ currPage+"position:"+ position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {// left
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Slot 0 wraps back to slot 3 of the page before: page 3, slot 0 goes to page
					// 2, slot 3.
					scrollToScreen(position == 0 ? currPage - 1 : currPage, position == 0 ? 3
							: position - 1);
				}
			} else if (velocityX < 0  && currPage<= pageCount) { // right
				// The final reachable slot is lastPageSize - 1 on page pageCount, so a short last
				// page stops early.
				if (currPage == pageCount && position ==  (lastPageSize-1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Slot 3 wraps forward to slot 0 of the next page.
					scrollToScreen(position == 3 ? currPage + 1 : currPage, position == 3 ? 0
							: position + 1);
				}
			}
		}
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A positive distanceX (finger moving left) scrolls forward only before the last page; a
		// backward drag needs scrollX > 0, so it stops at the left edge.
		if ((distanceX > 0  && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {// 如果没到头就触发移动翻屏
			scrollBy((int) distanceX, 0);
		}
		return true;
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
