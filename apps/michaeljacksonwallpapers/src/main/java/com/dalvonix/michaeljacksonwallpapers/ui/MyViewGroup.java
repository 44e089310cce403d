/*
 * Horizontal pager that shows one full-width child page at a time, with pages numbered from 1 to
 * pageCount. Touch events go first to a GestureDetector. Its callbacks drag the content with
 * scrollBy or, on a fast fling, move exactly one page. When the finger lifts without a fling, the
 * view snaps to the nearest page. Page moves are animated by a Scroller that computeScroll steps
 * each frame, and page n rests at scroll offset n times the view width. currPage is the shared
 * state: it changes when a move starts, and the registered OnScreenChangeListener hears of each
 * change and of single taps.
 */
package com.dalvonix.michaeljacksonwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.michaeljacksonwallpapers.R;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	/**
	 * 1-based index of the page shown or being animated toward; it defaults to 0, so initPage or
	 * setCurrPage should set it before layout uses it.
	 */
	private int currPage;
	private int pageCount = 0;
	private Scroller scroller;
	/**
	 * Set by onFling during a gesture so the ACTION_UP handler skips snapping; cleared on every
	 * ACTION_UP.
	 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private GestureDetector gestureDetector;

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

	/**
	 * 起始位置，总图片数
	 * 
	 * @param currPage
	 * @param pageCount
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
	 * True when page lies more than two pages from currPage; with currPage 5, pages 3 to 7 are in
	 * range while 2 and 8 are out.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - currPage) > 2;
	}

	/**
	 * Valid pages run from 1 to pageCount inclusive, so 0, negatives and anything past pageCount
	 * count as out of range.
	 */
	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child is forced to exactly the view's size and placed side by side from slot
		// currPage-1. With width 480 and currPage 3, child 0 spans 960 to 1440 and child 1 spans
		// 1440 to 1920.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			/* 设置子View的初始化显示为可视的 */
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			/* 发放子View的显示位置 */
			int startLeft = (currPage - 1 + i) * getWidth();
			int endLeft = (currPage + i) * getWidth();
			child.layout(startLeft, 0, endLeft, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// Runs on each frame while the Scroller is animating; postInvalidate schedules the next
		// frame so the animation keeps going until computeScrollOffset returns false.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see the event before the ACTION_UP check, because onFling sets fling
		// during this call and that flag decides whether the snap is skipped.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {

		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Returning true claims the whole gesture, so later move and up events keep arriving here.
		return true;
	}

	/**
	 * 快速跳转页
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Distance from the current scroll offset to page whichScreen's rest offset, whichScreen
		// times the width, animated over 500 ms; the listener gets quickScreen with position 0
		// only when the page actually changes.
		final int delta = whichScreen * getWidth() - getScrollX();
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
		final int delta = whichScreen * getWidth() - getScrollX();
		// Same animation as jumpToScreen but over 400 ms; scrollToNext or scrollToPrev is picked
		// by comparing the target with the old currPage before it is overwritten.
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
		// Rounds the scroll offset to the nearest page by adding half a width: with width 480,
		// scrollX 700 gives (700+240)/480 = 1, while scrollX 730 gives 2.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		// Page 0 is mapped to 1 and results above pageCount were clamped just above, so when
		// pageCount is at least 1 the snap lands within 1..pageCount.
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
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

		// distanceX is positive when the finger moves left, toward the next page. Dragging is
		// allowed only while a next page exists, or backward while the scroll offset is positive
		// and currPage is above 1.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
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
		final int velocity = 150;
		// Flings under 150 pixels per second are left to the snap on ACTION_UP. A positive
		// velocityX (rightward swipe) goes to the previous page and a negative one to the next. At
		// either end a message is shown and fling stays false, so the lift still snaps back.
		if (Math.abs(velocityX) > velocity) {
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
