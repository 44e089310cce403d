/*
 * Horizontal pager that keeps its children around a 1-based current page and moves between pages
 * with a Scroller animation. Every touch goes to a GestureDetector first. A drag scrolls the
 * content directly, a fast fling moves one page, and a release without a fling snaps to the
 * nearest page. Each page change notifies the OnScreenChangeListener before updating currPage, so
 * during the callback getCurrPage still returns the old page. Call initPage before layout, because
 * child positions are computed from currPage.
 */
package com.dalvonix.funnycatwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnycatwallpapers.R;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	/**
	 * This is a 1-based page index, and page p is on screen when scrollX equals p times the view
	 * width.
	 */
	private int currPage;
	private int pageCount = 0;
	private Context context;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * onFling sets this flag and the following ACTION_UP reads it, so a fling does not also
	 * trigger a snap. It is cleared on every ACTION_UP.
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
	 * init
	 * 
	 * @param currPage
	 * @param pageCount
	 */
	public void initPage(int currPage, int pageCount) {
		// Only stores the values; it does not scroll, relayout or call the listener.
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	public boolean isOutWillLoadPageRange(int page) {
		// True when the page is more than two pages from the current one; with currPage 3 it is
		// true for page 6 but false for page 1.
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
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY)); // 布局并测量
			// Children are placed relative to currPage, so child 1 lands on the current page. With
			// currPage 3 and width 720, child 0 spans 1440–2160, child 1 spans 2160–2880 and child
			// 2 spans 2880–3600, and scrollX 2160 shows child 1.
			int start = (currPage - 1 + i) * getWidth();
			int end = (currPage + i) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// 第一次最开始scroller.computeScrollOffset()将返回false表示滚动执行完毕
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate(); // 通知系统更新界面
		}

	}

	// 当用户触摸我们的控件的时候  

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs before the switch so that onFling can set fling before the ACTION_UP
		// case reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();

			fling = false;
			break;
		}
		// The method always returns true, which keeps the rest of the gesture coming to this view.
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// The target offset is page times width, and computeScroll plays the move over 500 ms.
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate(); // Redraw the layout

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The listener is called only when the page actually differs, and before currPage
				// changes.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();

		// Uses a shorter 400 ms animation, and the callback direction depends on whether the
		// target page is above or below currPage.
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate(); // Redraw the layout   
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
		// Rounds to the nearest page, caps the result at pageCount and maps 0 to 1. With width
		// 720, scrollX 1500 gives (1500+360)/720 = 2, and scrollX 1800 gives 3.
		final int whichScreen = Math.min((getScrollX() + (screenWidth / 2))
				/ screenWidth, pageCount);
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	// single touch
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// A drag follows the finger only while a page exists in that direction: forward while
		// currPage is below pageCount, backward while scrolled past 0 and above page 1.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1))
			scrollBy((int) distanceX, 0);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	private static final float SNAP_VELOCITY = 150;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Flings at or below 150 px/s fall through to the ACTION_UP snap. A positive velocityX
		// (finger moving right) goes back one page and a negative one goes forward. At the first
		// or last page a toast is shown instead and fling stays false, so the release still snaps.
		if (Math.abs(velocityX) > SNAP_VELOCITY) {
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools
							.tolMessage(context,
									R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				if (currPage == pageCount) {
					DalvonixTools
							.tolMessage(context,
									R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
				}
			}
		}
		return true;
	}

	// get currpage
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
