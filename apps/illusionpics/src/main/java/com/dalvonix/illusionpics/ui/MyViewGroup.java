/*
 * Pages horizontally through numbered pages, one view width each, by scrolling its own content. A
 * GestureDetector turns touches into drags (onScroll) and flings (onFling), and a release without
 * a fling snaps to the nearest page. Page moves run through a Scroller that computeScroll advances
 * frame by frame, and the listener is told of each page change and each single tap. Pages are
 * 1-based and page p sits at x = p * width; currPage and pageCount both start at 0 until initPage
 * or the setters supply them.
 */
package com.dalvonix.illusionpics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.illusionpics.R;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements
	GestureDetector.OnGestureListener {

	private Scroller scroller;

	private int currPage;

	private int pageCount = 0;

	private OnScreenChangeListener screenChangeListener;
	private GestureDetector gestureDetector;

	private Context context;
	/**
	 * Set by onFling and cleared on ACTION_UP, so a release that ended a fling skips the snap.
	 */
	private boolean fling;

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

	/**
	 * Stores both values without scrolling; onLayout reads currPage, so they affect placement from
	 * the next layout on.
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
	 * True when page is more than two away from currPage: with currPage 5, pages 3 to 7 are
	 * inside.
	 */
	public boolean isOutWillLoadPageRange(int page) {
	if (Math.abs(page - currPage) > 2) {
		return true;
	}
	return false;
	}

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

	// 注意：本函数的四个参数和 child 的某一个属性有关
	protected void onLayout(boolean changed, int left, int top, int right,
		int bottom) {

	for (int i = 0; i < getChildCount(); i++) {
		View c = getChildAt(i);
		c.setVisibility(View.VISIBLE);
		c.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		// Child i starts at (currPage - 1 + i) widths. With currPage 3 and width 480, child 0
		// spans 960 to 1440 and child 1 spans 1440 to 1920, which is where scrolling to page 3
		// lands.
		int childleft = (currPage - 1 + i) * getWidth();
		int childright = (currPage + i) * getWidth();
		c.layout(childleft, 0, childright, getHeight());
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
	// The detector runs first so onFling can set fling before the ACTION_UP check below. Returning
	// true keeps the gesture's later events coming here.
	gestureDetector.onTouchEvent(event);
	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
		break;
	case MotionEvent.ACTION_MOVE:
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
	View focusedChild = getFocusedChild();
	if (focusedChild != null && whichScreen != currPage) {
		focusedChild.clearFocus();
	}
	final int delta = getWidth() * whichScreen - getScrollX();
	scroller.startScroll(getScrollX(), 0, delta, 0, 500);
	invalidate();
	// The listener runs before currPage changes, so getCurrPage inside the callback still returns
	// the old page.
	if (this.currPage != whichScreen) {
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(whichScreen, 0);
		}
		this.currPage = whichScreen;
	}
	}

	private void scrollToScreen(int whichScreen) {
	View focusedChild = getFocusedChild();
	if (focusedChild != null && whichScreen != currPage) {
		focusedChild.clearFocus();
	}
	final int delta = getWidth() * whichScreen - getScrollX();
	scroller.startScroll(getScrollX(), 0, delta, 0, 400);
	invalidate();
	if (this.currPage != whichScreen) {
		if (screenChangeListener != null) {
			if (whichScreen > currPage) {
				screenChangeListener.scrollToNext(whichScreen, 0);
			} else {
				screenChangeListener.scrollToPrev(whichScreen, 0);
			}
		}
		this.currPage = whichScreen;
	}
	}

	private void snapToDestination() {
	// Rounds scrollX to the nearest page, then keeps the result within 1 to pageCount: width 480
	// and scrollX 1000 give (1000 + 240) / 480 = 2.
	int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
	whichScreen = Math.min(whichScreen, pageCount);
	whichScreen = whichScreen == 0 ? 1 : whichScreen;
	scrollToScreen(whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

	if (screenChangeListener != null) {
		screenChangeListener.onSingleTapUp(e, currPage);
	}

	return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {

	// && binds tighter than ||. Forward drags need currPage below pageCount; backward drags need a
	// positive scrollX and currPage above 1. currPage does not change while dragging.
	if (distanceX > 0 && currPage < pageCount
		|| distanceX < 0 && getScrollX() > 0
		&& currPage > 1) {
		scrollBy((int) distanceX, 0);
	}

	return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {

	// Flings slower than 150 px/s in x are ignored, and a positive velocityX (a rightward swipe)
	// goes to the previous page. At either end a message shows and fling stays false, so the
	// release snaps back.
	if (Math.abs(velocityX) > 150) {
		if (velocityX > 0) {
			if (currPage == 1) {
				DalvonixTools.tolMessage(context, R.string.firstpage);
			} else {// 上一页
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(currPage - 1);
			}
		} else if (velocityX < 0) {// 下一页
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
