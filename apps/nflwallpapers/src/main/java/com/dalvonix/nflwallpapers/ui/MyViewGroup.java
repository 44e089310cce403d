/*
 * Pages content horizontally, counting pages from 1 to pageCount, with page n shown when scrollX
 * equals n times the view width. Touch events go to a GestureDetector: onScroll drags the content
 * and onFling moves one page. On ACTION_UP, if no fling happened, snapToDestination rounds to the
 * nearest page. Page moves start a Scroller animation that computeScroll drives frame by frame.
 * The listener is told of a move before currPage is updated, so it can still read the old page.
 */
package com.dalvonix.nflwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.nflwallpapers.R;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * One-based page number; every page change updates it as soon as the animation starts.
	 */
	private int currPage;
	private int pageCount = 0;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Set by onFling so the ACTION_UP branch of onTouchEvent skips snapping; cleared on every
	 * ACTION_UP.
	 */
	private boolean fling;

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

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * Only stores the values; it does not scroll or lay out, so a layout or jumpToScreen must
	 * follow for the view to match.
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
	 * 是否超出可加载范围
	 */
	public boolean isOutWillLoadPageRange(int index) {
		// Pages within two of the current one count as in range: with currPage 5, pages 3 to 7
		// give false and pages 2 and 8 give true.
		return Math.abs(index - currPage) > 2 ? true : false;
	}

	/**
	 * 是否超出界面的总页数范围
	 */
	public boolean isOutPageRange(int index) {
		// Valid pages run from 1 to pageCount inclusive, so 0 and pageCount + 1 are out.
		return index <= 0 || index > pageCount ? true : false;
	}

	/**
	 * 比对当前页
	 */
	public boolean isCurrPage(int index) {
		return index == currPage ? true : false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i is placed in slot currPage - 1 + i. With currPage 3 and width 480, child 0 spans
		// 960–1440 and child 1 starts at 1440, the scroll position of page 3, so the second child
		// shows the current page.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			int start = (currPage - 1 + i) * getWidth();
			int end = (currPage + i) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// Runs during drawing; each step copies the scroller's x into scrollX and requests another
		// frame until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees the event first, so a fling detected on this ACTION_UP has already set
		// fling before the switch reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;

		default:
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * Animates to the page over 500 ms and reports quickScreen with posi 0, but only when the page
	 * actually changes.
	 */
	public void jumpToScreen(int index) {
		if (getFocusedChild() != null && index != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = index * getWidth();
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != index) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(index, 0);
			}
			currPage = index;
		}
	}

	/**
	 * Like jumpToScreen but over 400 ms; the callback chosen depends on whether the target is
	 * above or below the old currPage.
	 */
	private void scrollToScreen(int index) {
		if (getFocusedChild() != null && index != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = index * getWidth();
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != index) {
			if (screenChangeListener != null) {
				if (index > currPage) {
					screenChangeListener.scrollToNext(index, 0);
				} else {
					screenChangeListener.scrollToPrev(index, 0);
				}
			}
			currPage = index;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page: scroll 700 with width 480 gives (700 + 240) / 480 = 1. Index
		// 0 maps to 1 because pages start at 1, and a long drag past the last page stops at
		// pageCount.
		int index = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (index > pageCount) {
			index = pageCount;
		}
		scrollToScreen(index == 0 ? 1 : index);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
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
		// A positive distanceX means content moves toward higher pages. Dragging is allowed
		// forward only while a next page exists, and backward only when scrollX is positive and
		// currPage is above 1.
		if ((distanceX > 0 && currPage < pageCount)
				|| ((distanceX < 0 && getScrollX() > 0) && currPage > 1)) {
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
		// Flings slower than 150 pixels per second do nothing here and fall through to the snap on
		// ACTION_UP.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {// 向左滑动
				if (currPage == 1) {
					// At an end page only a message is shown; fling stays false, so ACTION_UP
					// snaps back to the nearest page.
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {// 向右滑动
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

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Changes only the number, without scrolling; layout and later moves use the new value.
	 */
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
