/*
 * Horizontal pager with pages numbered from 1 to pageCount: scrolling to page p moves scrollX to p
 * times the view width. The content follows the finger, flings one page at a time, or snaps to the
 * nearest page on release. The GestureDetector feeds onScroll, onFling and onSingleTapUp, and the
 * fling flag carries state from onFling to the ACTION_UP handling in onTouchEvent. initPage or the
 * setters must supply currPage and pageCount before layout, and the listener is told of each page
 * change before currPage is overwritten.
 */
package com.dalvonix.fractalartwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.fractalartwallpapers.R;
import com.dalvonix.fractalartwallpapers.util.AWLog;
import com.dalvonix.fractalartwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;

	/**
	 * 1-based page the scroller is heading to; it is updated as soon as a scroll starts, not when
	 * the animation ends.
	 */
	private int currPage;
	private int pageCount = 0;
	/**
	 * Set by onFling when it starts a page change so the following ACTION_UP skips snapping;
	 * cleared on every ACTION_UP.
	 */
	private boolean fling;

	private OnScreenChangeListener screenChangeListener;

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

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
	 * True when page is more than two away from currPage; with currPage 5, pages 2 and 8 give
	 * true, pages 3 to 7 false.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - currPage) > 2;
	}

	/**
	 * Valid pages run from 1 to pageCount, so 0, negatives and anything above pageCount are out.
	 */
	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i fills slot currPage - 1 + i; with currPage 3 and width 480, child 0 spans
			// 960 to 1440 and child 1 spans 1440 to 1920.
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i) * getWidth();
			child.layout(left, 0, right, getHeight());
		}

	}

	@Override
	public void computeScroll() {
		// Each frame copies the Scroller's current x and requests another draw, until
		// computeScrollOffset reports the animation is finished.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector runs first so onFling can set fling before ACTION_UP is examined; returning
		// true keeps the whole gesture coming to this view.
		gestureDetector.onTouchEvent(event);

		final int action = event.getAction();
		switch (action) {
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
	 * Animates over 500 ms to page i at offset i times the width and reports the move through
	 * quickScreen; i is used as given.
	 */
	public void jumpToScreen(int i) {

		if (getFocusedChild() != null && i != currPage) {
			getFocusedChild().clearFocus();
		}
		// 滚动长度
		int dx = i * getWidth() - getScrollX();

		// 开始滚动
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();

		if (currPage != i) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(i, 0);
			}
			currPage = i;
		}

	}

	/**
	 * Same as jumpToScreen but over 400 ms, and the direction is reported through scrollToNext or
	 * scrollToPrev, depending on whether i is above or below currPage.
	 */
	private void scrollToScreen(int i) {

		if (getFocusedChild() != null && i != currPage) {
			getFocusedChild().clearFocus();
		}
		// 滚动长度
		int dx = i * getWidth() - getScrollX();

		// 开始滚动
		scroller.startScroll(getScrollX(), 0, dx, 0, 400);
		invalidate();

		if (currPage != i) {
			if (screenChangeListener != null) {
				if (i > currPage) {
					screenChangeListener.scrollToNext(i, 0);
				} else {
					screenChangeListener.scrollToPrev(i, 0);
				}

			}
			currPage = i;
		}
	}

	private void snapToDestination() {

		// 整除
		int i = (getScrollX() + getWidth() / 2) / getWidth();
		if (i > pageCount) {
			i = pageCount;
		}
		// Results above pageCount are clamped to pageCount, and 0 is mapped to page 1.
		scrollToScreen(i == 0 ? 1 : i);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Only flings faster than 150 px/s count. A positive velocity means the finger moved
		// right, so the previous page is shown; at page 1 or pageCount a toast is shown instead.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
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
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Dragging follows the finger only toward an existing page: distanceX > 0 needs currPage
		// below pageCount, and distanceX < 0 needs scrollX above 0 and currPage above 1.
		if (distanceX > 0 && currPage < pageCount
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1))
			scrollBy((int) distanceX, 0);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	/**
	 * The tap is passed to the listener with the current page, but false is returned.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(event, currPage);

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
