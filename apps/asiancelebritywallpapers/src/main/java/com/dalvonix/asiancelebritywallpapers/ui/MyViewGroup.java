/*
 * Pages horizontally through pages 1 to pageCount, with page p shown at scroll offset p times the
 * view width. Touches go first to a GestureDetector that calls back into this class: onScroll
 * drags, onFling moves one page and sets fling, and on finger lift onTouchEvent otherwise snaps to
 * the nearest page. Both paths animate through the shared Scroller, which computeScroll advances
 * each frame, and notify the listener before updating currPage.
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

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	/**
	 * 1-based shown page; setCurrPage and initPage change it without scrolling.
	 */
	private int currPage;
	private int pageCount = 0;
	/**
	 * Set by onFling so the following ACTION_UP skips snapping; cleared on each ACTION_UP.
	 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	private GestureDetector gestureDetector;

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
	 * With currPage 5, pages 3 to 7 are inside this range and 2 or 8 are outside.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return (Math.abs(page - currPage) > 2);
	}

	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
			// Child i sits in slot currPage-1+i; with currPage 3 and width 1080, child 1 spans
			// 3240 to 4320, exactly what offset 3×1080 shows.
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i) * getWidth();

			child.layout(left, 0, right, getHeight());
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
		// Runs first so onFling can set fling before the ACTION_UP check reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		default:
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// The listener is called while currPage still holds the old page.
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}

	}

	private void scrollToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();

		// Comparing with the old currPage picks scrollToNext or scrollToPrev.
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
		// Rounds to the nearest page: width 1080 and offset 2800 give (2800+540)/1080 = 3, then
		// the result is kept within 1 to pageCount.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		whichScreen = whichScreen == 0 ? 1 : whichScreen;
		whichScreen = Math.min(whichScreen, pageCount);
		scrollToScreen(whichScreen);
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

		// boundary check for scroll
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
			// distanceX is positive when the finger moves left, which advances toward higher
			// pages; the check only gates direction, not how far one drag goes.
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

		// Slower horizontal flings, 150 pixels per second or less, do nothing here and leave the
		// ACTION_UP snap to pick the page.
		if (Math.abs(velocityX) > 150) {

			// Positive velocity means the finger moved right, toward the previous page; at page 1
			// a message is shown instead and fling stays false, so lift still snaps.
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
	public boolean onDown(MotionEvent e) {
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
