/*
 * Pages horizontally through screens numbered 1 to pageCount, where screen p sits at scroll offset
 * p times the view width. Touches feed a GestureDetector: drags move the content with scrollBy, a
 * fast fling moves one screen, and lifting without a fling snaps to the nearest screen. Both moves
 * animate through the shared Scroller, which computeScroll advances each frame. The listener is
 * told the target before currPage changes, so getCurrPage still returns the old screen during the
 * callback.
 */
package com.dalvonix.hellokittywallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.hellokittywallpapers.R;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements
		GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	private int pageCount = 0;
	private boolean fling;
	private Context context;

	private OnScreenChangeListener screenChangeListener;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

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
	 * True when page is more than two screens from currPage; with currPage 5, pages 3 to 7 are in
	 * range and 2 or 8 are out.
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

	/**
	 * Places child i over the slot of screen currPage-1+i, so children are expected in order
	 * starting one screen before the current one. Each child is measured to exactly this view's
	 * size and made visible here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			child.layout((currPage - 1 + i) * getWidth(), 0,
					(currPage + i) * getWidth(), getHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * The detector handles ACTION_UP before the switch, so onFling has already set fling for this
	 * lift and the snap is skipped. The flag is then reset for the next gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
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

	/**
	 * Animates over 500 ms and reports the target through quickScreen with position 0, but only
	 * when the screen actually changes.
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null)
				screenChangeListener.quickScreen(whichScreen, 0);
			currPage = whichScreen;
		}
	}

	/**
	 * Works like jumpToScreen over 400 ms, but calls scrollToNext for a higher screen and
	 * scrollToPrev otherwise.
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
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

	/**
	 * Rounds to the nearest screen, caps it at pageCount and lifts 0 to 1. With width 480, scrollX
	 * 700 gives (700+240)/480 = 1, and scrollX 730 gives 2.
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		final int whichScreen = Math.min((getScrollX() + (screenWidth / 2))
				/ screenWidth, pageCount);
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Speeds of 150 px/s or less are left to the snap on ACTION_UP. A positive velocityX means
		// the finger moved right, toward the previous screen.
		if (Math.abs(velocityX) > 150.0F) {
			if (velocityX > 0.0F) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0.0F) {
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
		// distanceX is positive when the finger moves left. The drag is limited by page numbers,
		// not by pixel bounds.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null)
			screenChangeListener.onSingleTapUp(e, currPage);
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
