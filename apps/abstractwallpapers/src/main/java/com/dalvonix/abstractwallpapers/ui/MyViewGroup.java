/*
 * Horizontal pager whose pages are numbered from 1, with page n on screen when the scroll offset
 * is n times the view width. Touches go to a GestureDetector: onScroll drags the content, onFling
 * moves one page and sets fling, and ACTION_UP snaps to the nearest page only when no fling
 * happened. Page moves run through a Scroller that computeScroll applies frame by frame. The
 * listener hears of each change before currPage is updated, so getCurrPage still returns the old
 * page inside those callbacks.
 */
package com.dalvonix.abstractwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.abstractwallpapers.R;
import com.dalvonix.abstractwallpapers.util.AWLog;
import com.dalvonix.abstractwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	private GestureDetector gestureDetector;
	private boolean fling;
	private int currPage;// 当前页面
	private int pageCount = 0;// 页在总数,从1开始
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * True when page lies more than two pages from currPage; with currPage 5, pages 3 to 7 are in
	 * range.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		if(Math.abs(page-currPage)>2){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Valid pages run from 1 to pageCount inclusive; with pageCount 0 every page is out of range.
	 */
	public boolean isOutPageRange(int page) {
		if(page<=0||page>pageCount){
			return true;
		}else{
			return false;
		}
	}

	public boolean isCurrPage(int page) {
		if(page == currPage){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Children sit side by side starting at slot currPage-1: with currPage 3 and width 480, child
	 * 0 spans 960–1440 and child 1 spans 1440–1920, the offset jumpToScreen(3) scrolls to, so
	 * child 1 is the one on screen.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0, len = this.getChildCount(); i < len; i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			int sw = (currPage - 1 + i) * getWidth();
			int ew = (currPage + i) * getWidth();
			child.layout(sw, 0, ew, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller animation runs, apply its x offset and request another frame; once it
		// finishes nothing more is redrawn.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case (MotionEvent.ACTION_UP):
			// A fling has already started its own scroll, so snapping here would override it; the
			// flag is cleared on every up so the next gesture starts fresh.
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
		
		// Scrolls over 500 ms and notifies quickScreen, whereas scrollToScreen takes 400 ms and
		// reports the direction instead.
		int delta = getWidth() * whichScreen - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			if(screenChangeListener!=null){
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
			
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = getWidth() * whichScreen - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if(screenChangeListener!=null){
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen,0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
			
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds the offset to the nearest page: width 480 and scrollX 1700 give (1700+240)/480 =
		// 4; the result is capped at pageCount and 0 becomes 1.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null){
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is the previous minus the current finger x, so a positive value drags toward
		// the next page, allowed only before the last page.
		if (distanceX > 0) {
			if (currPage < pageCount) {
				scrollBy((int) distanceX, 0);
			}
		} else if (distanceX < 0) {
			if (getScrollX() > 0 && currPage > 1) {
				scrollBy((int) distanceX, 0);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only flings faster than 150 pixels per second count; a positive velocityX is a rightward
		// swipe, which goes to the previous page.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools
							.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				if(currPage == pageCount){
					DalvonixTools
							.tolMessage(context, R.string.lastpage);
				}else{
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
