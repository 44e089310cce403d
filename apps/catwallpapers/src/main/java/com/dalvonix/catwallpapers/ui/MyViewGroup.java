/*
 * Pages horizontally through 1-based pages, each one view wide, with page p at scroll offset p
 * times the width. Every touch goes first to a GestureDetector: onScroll drags the content,
 * onFling starts an animated move to the neighboring page, and on finger-up without a fling the
 * view snaps to the nearest page. Animations run through a Scroller stepped in computeScroll, and
 * each page change updates currPage and notifies the OnScreenChangeListener. Layout places
 * children side by side starting one page before currPage, so currPage must be set before layout
 * for the children to match the scroll offsets.
 */
package com.dalvonix.catwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.catwallpapers.R;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	/**
	 * The highest valid page, so pages run from 1 to pageCount.
	 */
	private int pageCount=0;
	private int currPage;
	/**
	 * Set by onFling and cleared on the next ACTION_UP, so a fling's own move is not overridden by
	 * a snap.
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
	
	public MyViewGroup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * Only stores the two values, and neither scrolls nor requests a new layout.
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
	 * True when page is more than two pages from currPage; with currPage 5, pages 3 to 7 are
	 * inside and 8 is outside.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - currPage) > 2;
	}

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
			// Child i goes to column currPage-1+i, so with currPage 3 and width 1080, child 0
			// spans 2160 to 3240 and child 1, at scroll offset 3240, is the current page.
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i) * getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Re-invalidating keeps computeScroll running each frame until the Scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that onFling can set fling before ACTION_UP is checked below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// startScroll takes a distance, not a target, hence the subtraction of the current offset.
		int newX = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, newX, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			// The listener is notified before currPage changes, so getCurrPage inside the callback
			// still returns the old page.
			if (screenChangeListener != null)
				screenChangeListener.quickScreen(whichScreen, 0);
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int newX = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, newX, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if (whichScreen > currPage)
					screenChangeListener.scrollToNext(whichScreen, 0);
				else
					screenChangeListener.scrollToPrev(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest page: width 1080 and scroll 2700 give (2700+540)/1080 = 3; results
		// above pageCount are clamped to pageCount and 0 becomes 1.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		if (whichScreen == 0)
			whichScreen = 1;
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null)
			screenChangeListener.onSingleTapUp(e, currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// && binds tighter than ||: a positive distanceX (finger moving left) drags toward later
		// pages unless on the last, and a negative one drags back only while scrollX is above 0
		// and currPage is above 1.
		if (distanceX > 0 && currPage < pageCount || distanceX < 0
				&& getScrollX() > 0 && currPage > 1)
			scrollBy((int) distanceX, 0);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings of 150 pixels per second or less do nothing here and are left to the snap on
		// ACTION_UP; a positive velocity means the finger moved right, toward the previous page.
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
	public boolean onDown(MotionEvent e) {
		// The return value goes unused, because onTouchEvent ignores the detector's result and
		// always returns true.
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
