/*
 * A horizontal pager that shows one full-size child per screen. Pages are numbered from 1, and
 * page p is on screen when the scroll offset equals p times the view width. Each touch goes
 * through a GestureDetector first. Drags move the offset directly, a fast fling moves exactly one
 * page, and lifting the finger without a fling snaps to the nearest page. Page changes reach the
 * OnScreenChangeListener before currPage is updated. initPage (or the two setters) must run before
 * layout and gestures, because both read currPage and pageCount.
 */
package com.dalvonix.baseballwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.baseballwallpapers.R;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	/**
	 * While this is 0, onScroll refuses forward drags from any currPage of 0 or more, and
	 * snapToDestination clamps its target to 0.
	 */
	private int pageCount = 0;

	/**
	 * onFling sets this when it starts a page move, so the ACTION_UP that follows skips snapping;
	 * every ACTION_UP clears it again.
	 */
	private boolean fling;

	private OnScreenChangeListener screenChangeListener;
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

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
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
	 * Keeps a window of five pages: with currPage 5, pages 3 to 7 are inside it and pages 2 and 8
	 * are outside.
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
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Child i fills the slot of page currPage-1+i. With currPage 3 and width 480, child 0
			// spans 960..1440 and child 1 spans 1440..1920. Scroll offset 1440 (3×480) shows child
			// 1, so child 1 is the current page.
			int start = (currPage - 1 + i) * getWidth();
			int end = (currPage + i) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	public void computeScroll() {
		// Called on each redraw: while the scroller animates, it applies the current x and asks
		// for another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs before the ACTION_UP check, so onFling has already set fling by the
		// time it is tested below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Returning true keeps the remaining events of the gesture coming to this view.
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Example: target page 4, width 480, scroll offset 1500 gives delta 1920-1500 = 420
		// pixels, animated over 500 ms.
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			// A jump is reported as quickScreen with position 0, and only when the page actually
			// changes.
			if (screenChangeListener != null)
				screenChangeListener.quickScreen(whichScreen, 0);
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The direction is chosen against the old currPage, so currPage must be updated
				// only after the listener call.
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
		// Rounds to the nearest page: offset 1700 and width 480 give (1700+240)/480 = 4. A result
		// of 0 becomes page 1, and the result is clamped to pageCount.
		int whichScreen = ((getScrollX() + (getWidth() / 2)) / getWidth());
		whichScreen = (whichScreen == 0 ? 1 : whichScreen);
		whichScreen = Math.min(whichScreen, pageCount);
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only horizontal speeds above 150 count. A positive velocityX (finger moving right) goes
		// back one page. On the first or last page the code shows a message and leaves fling
		// false, so the finger-up snap still runs.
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
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is positive when the finger moves left. The content follows the finger unless
		// it would move past the last page, or back past page 1 or offset 0.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener!=null) {
			// The tap is reported with the current page, and false is returned.
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Changes only the field: nothing is scrolled or laid out again.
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
