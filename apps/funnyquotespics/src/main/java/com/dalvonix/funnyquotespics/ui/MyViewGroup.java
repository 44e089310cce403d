/*
 * Implements a horizontal pager whose children sit side by side, one view width apart. Touch input
 * goes through a GestureDetector that calls back into this class to drag the content, fling to the
 * next or previous page, or snap to the nearest page on release. A Scroller animates each move,
 * and computeScroll replays it frame by frame. Pages are numbered from 1, and since pageCount
 * starts at 0, initPage must be called before gestures can move anywhere. Page changes and single
 * taps go to an optional OnScreenChangeListener.
 */
package com.dalvonix.funnyquotespics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnyquotespics.R;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private int currPage;
	private int pageCount = 0;
	private Scroller scroller;
	private boolean fling;
	private GestureDetector gestureDetector;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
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
	public void initPage(int currPage,int pageCount){
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	/**
	 * True when page is more than two pages away: with currPage 5, pages 3 to 7 give false, while
	 * 2 and 8 give true.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return Math.abs(page - currPage)>2?true:false;
	}
	/**
	 * Valid pages run from 1 to pageCount inclusive, so 0 and negative numbers are out of range.
	 */
	public boolean isOutPageRange(int page){
		return page<=0||page>pageCount?true:false;
	}
	public boolean isCurrPage(int page){
		return page==currPage?true:false;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child gets this view's full size and sits in slot currPage-1+i: with currPage 3 and
		// width 480, child 0 spans x 960 to 1440.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			int left = (currPage-1+i) * getWidth();
			int right = (1+currPage-1+i) * getWidth();
			child.layout(left, 0,right, getHeight());
		}
	}
	@Override
	public void computeScroll() {
		// Stays true while a started animation runs; postInvalidate asks for the next frame, which
		// calls back here.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set fling before ACTION_UP is handled; a fling
		// has already started its own scroll, so the snap is skipped.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();
			fling = false;
		}
		return true;
	}
	
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Page p rests at scroll offset p times the width, so the delta is measured from the
		// current offset.
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// The listener hears the new page before currPage changes, so getCurrPage inside the
		// callback still returns the old page.
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}
	private void scrollToScreen(final int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				if(whichScreen > currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}
	private void snapToDestination() {
		// Adding half a width rounds to the nearest page: width 480 and scrollX 700 give
		// (700+240)/480 = 1. A result of 0 becomes 1, and the page is capped at pageCount.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		scrollToScreen(Math.min(whichScreen==0?1:whichScreen, pageCount));
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null){
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A positive distanceX means the finger moved left; that drag is allowed only before the
		// last page.
		if(distanceX > 0 && currPage< pageCount){
			scrollBy((int) distanceX, 0);
		}else if(distanceX < 0 && getScrollX()>0 && currPage>1){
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
		// Only flings faster than 150 pixels per second count. A positive velocity goes back one
		// page and a negative one goes forward, with a toast instead at either end.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX < 0) {
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage+1);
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
