/*
 * Horizontal pager with 1-based pages, where a page p sits at scroll x p*width. Touches go to a
 * GestureDetector: onScroll drags the content, and a fling or finger release starts a Scroller
 * animation to one page, which computeScroll plays frame by frame. currPage changes only when a
 * snap or jump starts, and the listener is told before the field is updated. initPage must set
 * pageCount before use, because a pageCount of 0 blocks forward drags and wrong clamping follows.
 */
package com.dalvonix.foodwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.foodwallpapers.R;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private int currPage;
	private int pageCount = 0;
	private Scroller scroller;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling and read on ACTION_UP, so a fling and a release snap do not both start a
	 * scroll.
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
	 * True for pages more than two away from currPage, e.g. pages 1 and 6 when currPage is 4.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return (Math.abs(page - this.currPage) > 2);
	}

	public boolean isOutPageRange(int page) {
		// Valid pages are 1..pageCount, so 0 and negative pages are out of range.
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return (page == this.currPage);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);

			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i is placed one width further right than child i-1, starting at
			// (currPage-1)*width; with currPage 3 and width 480, child 0 spans 960..1440.
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i) * getWidth();
			child.layout(left, 0, right, getHeight());

		}

	}

	@Override
	public void computeScroll() {
		// Runs during each draw; while the scroller is active it moves the view and requests
		// another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see the event first, so onFling can set fling before the ACTION_UP
		// check below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Returns true even though onDown returns false, so the view keeps getting move and up
		// events.
		return true;
	}

	/**
	 * Same as scrollToScreen but slower (500 ms), and it reports quickScreen instead of a next or
	 * previous change.
	 */
	public void jumpToScreen(int whichScreen) {

		if(getFocusedChild() != null&&whichScreen!=currPage){
			getFocusedChild().clearFocus();
		}

		int newX = whichScreen * getWidth();
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			// The listener runs before currPage changes, so getCurrPage still returns the old page
			// inside the callback.
			if (screenChangeListener != null)
				screenChangeListener.quickScreen(whichScreen, 0);
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {

		if(getFocusedChild() != null&&whichScreen!=currPage){
			getFocusedChild().clearFocus();
		}

		int newX = whichScreen * getWidth();
		int delta = newX - getScrollX();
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
		// Rounds to the nearest page: with width 480, scrollX 1000 gives 1240/480 = 2, and scrollX
		// 1300 gives 1540/480 = 3.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		
		// A long drag past the last page stops at pageCount. Page 0 does not exist, so a snap
		// near the left edge goes to page 1.
		whichScreen = whichScreen>pageCount?pageCount:whichScreen;
		whichScreen = whichScreen==0?1:whichScreen;
		
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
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

		// distanceX is positive when the finger moves left. currPage is fixed during a drag, so
		// one drag can move past a neighbouring page before the snap clamps it.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0
				&& this.getScrollX() > 0 && currPage > 1)) {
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
		
	

		// Flings at 150 px/s or slower are ignored and fall back to the snap on release.
		if (Math.abs(velocityX) > 150) {
//			velocityX<0,left=======>right//velocityX>0,right=======>left
			if(velocityX>0){
				if(currPage == 1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
					// Returns without setting fling, so ACTION_UP still snaps the partial drag
					// back.
					return true;
				}
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(currPage - 1);
			}else if (velocityX < 0) {
				if(currPage == pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
					return true;
				}
				AWLog.i(">>>>fling to right");
				fling = true;
				scrollToScreen(currPage + 1);
				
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
