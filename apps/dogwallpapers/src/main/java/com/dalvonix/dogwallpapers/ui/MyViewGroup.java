/*
 * Horizontal pager whose pages are numbered from 1 to pageCount, with page p shown when the scroll
 * offset is p view widths. Touches go to a GestureDetector whose callbacks drag the content or, on
 * a fast fling, move one page; if no fling happened, lifting the finger snaps to the nearest page.
 * A Scroller animates each move and computeScroll advances it every frame. The listener hears of a
 * page change before currPage is updated.
 */
package com.dalvonix.dogwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.dogwallpapers.R;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements
		GestureDetector.OnGestureListener {

	private Scroller scroller;
	private int currPage;
	private GestureDetector gestureDetector;
	private int pageCount = 0;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	/**
	 * Set by onFling during the same ACTION_UP, so the UP handler skips snapping; cleared on every
	 * UP.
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
	 * 判断是否超出了要预加载的页面范围
	 */
	public boolean isOutWillLoadPageRange(int page) {
		// With currPage 5, pages 3 to 7 are in range.
		return (Math.abs(page - currPage) > 2);
	}

	/**
	 * 判断要加载的页面是否超出了范围
	 */
	public boolean isOutPageRange(int page) {
		// Valid pages run from 1 to pageCount inclusive.
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return (page == currPage);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// With currPage 3 and width 480, child 0 spans 960-1440 and child 1 spans 1440-1920,
			// the range visible at offset 3*480, so child 1 is the current page and child 0 the
			// one before.
			int start = (currPage - 1 + i) * getWidth();
			int end = (currPage + i) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Fed first so onFling can set fling on this same ACTION_UP before the check below.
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
		}

		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		final int delta = getWidth() * whichScreen - getScrollX();
		// A 500 ms move reported as quickScreen with position 0; scrollToScreen uses 400 ms and
		// reports direction instead.
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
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

		final int delta = getWidth() * whichScreen - getScrollX();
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
		final int screenWidth = getWidth();
		// This rounds to the nearest page. At width 480, offset 1700 gives (1700+240)/480 = 4 and
		// offset 1650 gives 3. The result is capped at pageCount, and 0 becomes 1.
		int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is the previous finger x minus the current one, so a positive value drags
		// toward later pages. Forward drags stop at pageCount, and backward ones stop at offset 0
		// or on page 1.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only speeds above 150 pixels per second count. A positive velocity is a rightward swipe
		// to the previous page. A swipe past either end shows a message, and the later UP still
		// snaps.
		if (Math.abs(velocityX) > 150.0F) {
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
