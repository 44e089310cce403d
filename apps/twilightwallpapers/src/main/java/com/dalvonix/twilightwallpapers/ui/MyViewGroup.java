/*
 * Horizontal pager that shows pages numbered 1 to pageCount and places page p at scroll offset p
 * times the view width. Touches go to a GestureDetector: its onScroll drags the content and its
 * onFling moves one page. On finger-up without a fling the view snaps to the nearest page, and a
 * Scroller animates each move through computeScroll. Layout, gestures and the range checks all
 * read currPage, so initPage should set it and pageCount before the first layout.
 */
package com.dalvonix.twilightwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.twilightwallpapers.R;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private int currPage;
	private int pageCount = 0;
	private boolean fling;
	private Context context;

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
	 * True when page is more than two pages from currPage; with currPage 5, pages 3 through 7 are
	 * in range.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		if (Math.abs(page - currPage) > 2) {
			return true;
		}
		return false;
	}

	/**
	 * Valid pages run from 1 to pageCount inclusive.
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i starts at (currPage - 1 + i) widths: with currPage 3 and width 480, child 0
			// covers 960 to 1440, matching the p times width offset used when scrolling.
			int left = (currPage - 1 + index) * getWidth();
			int right = (currPage + index) * getWidth();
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
		// The detector runs first, so onFling has already set fling during this same ACTION_UP
		// before the check below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			// Cleared on every finger-up so a fling affects only its own gesture.
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if ((getFocusedChild() != null) && (whichScreen != currPage)) {
			getFocusedChild().clearFocus();
		}

		// Target offset is page times width, e.g. page 4 at width 480 scrolls to 1920 over 500 ms.
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// The listener is called before currPage changes, so it can still read the old page
		// through getCurrPage.
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if ((getFocusedChild() != null) && (whichScreen != currPage)) {
			getFocusedChild().clearFocus();
		}

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// Direction is judged against the old currPage, before it is updated below.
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
		final int screenWidth = getWidth();
		// Rounds to the nearest page: width 480 and scrollX 1300 give (1300 + 240) / 480 = 3; the
		// result is clamped to pageCount and a 0 becomes page 1.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Horizontal speed must exceed 150 pixels per second; a positive velocity means the finger
		// moved right, toward the previous page.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else {
				if (velocityX < 0) {
					if (currPage == pageCount) {
						DalvonixTools.tolMessage(context, R.string.lastpage);
					} else {
						AWLog.i(">>>>fling to right");
						fling = true;
						scrollToScreen(currPage + 1);
					}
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
		// Dragging forward is allowed only before the last page, and dragging backward only when
		// there is scroll offset left and the current page is past 1.
		if (((distanceX > 0) && (currPage < pageCount))
				|| ((distanceX < 0) && (getScrollX() > 0) && (currPage > 1))) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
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
