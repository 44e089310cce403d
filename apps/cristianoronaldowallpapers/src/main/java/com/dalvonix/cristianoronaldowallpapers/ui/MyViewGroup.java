/*
 * Shows one page at a time from a horizontal strip of pages numbered from 1, where page p is in
 * view when scrollX equals p times the width. Touches go to a GestureDetector: drags scroll the
 * strip within the page bounds, flings over 150 pixels per second move one page unless already at
 * an end, and a release without a fling snaps to the nearest page. Each move animates with a
 * Scroller that computeScroll advances, and jumpToScreen and scrollToScreen call the listener
 * before updating currPage. initPage should set currPage and pageCount before layout, since
 * onLayout positions children from currPage.
 */
package com.dalvonix.cristianoronaldowallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.cristianoronaldowallpapers.R;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements 
		GestureDetector.OnGestureListener {

	private int pageCount = 0;
	private int currPage;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;
	/**
	 * Set by onFling when it starts a page move, so the ACTION_UP ending that gesture skips
	 * snapping; cleared after every up event.
	 */
	private boolean fling;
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
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener){
		this.screenChangeListener=screenChangeListener;
	}
	
	public void initPage(int currPage,int pageCount){
		this.currPage=currPage;
		this.pageCount=pageCount;
	}
	
	private void initView(Context context){
		this.context=context;
		scroller=new Scroller(context);
		gestureDetector=new GestureDetector(context,this);
	}
	/**
	 * True when page is more than two from currPage; with currPage 5, pages 3 through 7 are in
	 * range.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return Math.abs(page-currPage)>2;
	}
	public boolean isOutPageRange(int page){
		return page<=0||page>pageCount; 
	}
	
	public boolean isCurrPage(int page){
		return page==currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i gets the slot of page currPage-1+i; with currPage 3 and width 480, child 0 spans
		// 960 to 1440 (page 2) and child 1 spans 1440 to 1920, the current page.
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(r-l, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(b-t, View.MeasureSpec.EXACTLY));
			int left=(currPage-1+i)*getWidth();
			int right=(currPage+i)*getWidth();
			int top=0;
			int bottom=getHeight();
			child.layout(left, top, right, bottom);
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
		// The detector runs first so onFling can set fling before the ACTION_UP check reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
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
	public void jumpToScreen(int whichScreen){
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		
		if(this.currPage!=whichScreen){
			// The listener runs before currPage is updated, so getCurrPage inside it still returns
			// the old page.
			if(screenChangeListener!=null)this.screenChangeListener.quickScreen(whichScreen,0);
			this.currPage=whichScreen;
		}
	}
	
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		
		if(this.currPage!=whichScreen){
			if(screenChangeListener!=null){
				if(whichScreen>this.currPage)this.screenChangeListener.scrollToNext(whichScreen,0);	
				else this.screenChangeListener.scrollToPrev(whichScreen,0);
			}
			this.currPage=whichScreen;
		}
	}
	
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// This rounds scrollX to the nearest page width. With width 480, scrollX 700 gives 1 and
		// 730 gives 2. Screen 0 is mapped to 1 because pages start at 1, and one past pageCount to
		// pageCount.
		final int whichScreen = Math.min((getScrollX() + (screenWidth / 2)) / screenWidth, pageCount);
		scrollToScreen(whichScreen==0?1:whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(this.screenChangeListener!=null)this.screenChangeListener.onSingleTapUp(e,currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Positive distanceX means the finger moved left, so forward drags are allowed only while
		// a later page exists; backward drags need scrollX above 0 and a page before the current
		// one.
		if(distanceX>0&&currPage<pageCount)scrollBy((int)distanceX, 0);
		else if(distanceX<0 && getScrollX()>0&&currPage>1) scrollBy((int)distanceX, 0);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// A rightward swipe (positive velocityX) goes to the previous page; at page 1 or pageCount
		// the string goes to tolMessage instead, fling stays false, and the release snaps back.
		if(Math.abs(velocityX)>150){
		if (velocityX > 0) {
			if(currPage==1)DalvonixTools.tolMessage(context, R.string.firstpage);
			else{
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(currPage-1);
			}
		} else if (velocityX < 0) {
			if(currPage==pageCount)DalvonixTools.tolMessage(context, R.string.lastpage);
			else{
				AWLog.i(">>>>fling to right");
				fling = true;
				scrollToScreen(currPage+1);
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
