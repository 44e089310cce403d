/*
 * Horizontal pager that shows one full-width page at a time, with pages numbered 1 to pageCount
 * and page p shown when scrollX equals p times the width. Every touch event goes through a
 * GestureDetector whose callbacks drag the content, fling one page at a time or, on release, snap
 * to the nearest page. Each move runs through a Scroller that computeScroll replays frame by
 * frame. currPage is the shared state: onLayout places the children around it, the range checks
 * compare against it, and the listener hears of a change before currPage takes the new value.
 */
package com.dalvonix.taylorlautnerwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.taylorlautnerwallpapers.R;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private int currPage;
    private int pageCount = 0;
    private boolean fling;
    private Context context;
    private OnScreenChangeListener screenChangeListener;

	

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	/**
	 * Stores both values unchecked, and the next onLayout positions the children around this
	 * currPage.
	 */
	public void initPage(int currPage,int pageCount)
	{
		this.currPage=currPage;
		this.pageCount=pageCount;
	}



	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}



	/*
	 * 初始化view
	 */
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	
	/**
	 * 查询回退页卡是否超出加载范围
	 * @param page
	 */
	public boolean isOutWillLoadPageRange(int page){
		// Pages more than two away from currPage are out of range: with currPage 5, pages 3 to 7
		// are accepted.
		if (Math.abs(page-currPage)>2) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 回退页卡已到第一页或到最后一页
	 * @param pagePosition
	 */
	public boolean isOutPageRange(int pagePosition){
		if (pagePosition <=0  || pagePosition>pageCount) {
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * 是否为当前页卡
	 * @param page
	 */
	public boolean isCurrPage(int page){
		if (page == currPage) {
			return true;
		}else{
			return false;
		}
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		/**
		 * 放置页卡
		 */
		for (int i = 0; i < getChildCount(); i++) {
			/**
			 * 测量页卡
			 */
			View child = getChildAt(i);
			child.setVisibility(VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			
			// Child i starts at slot currPage-1+i: with currPage 4 and width 480, child 0 spans
			// 1440..1920 and child 1, the current page, spans 1920..2400.
			int leftOfPage=(currPage - 1 + i )*getWidth();
			int rightOfpage=(currPage + i )*getWidth();

			child.layout(leftOfPage, 0, rightOfpage, getHeight());
		}
	}
	

	@Override
	public void computeScroll(){
		// True while a Scroller animation runs; postInvalidate makes this run again on the next
		// frame until the animation ends.
		if(scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// The detector runs first so that onFling can set fling before the ACTION_UP check, which
		// then skips the snap.
		gestureDetector.onTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			if(!fling){
				snapToDestination();
			}
			fling = false;
		}
		return true;
	}
	
	/*
	 * 直接跳转
	 */
	public void jumpToScreen(int whichScreen){
		if(getFocusedChild()!=null&&whichScreen!=currPage){
			getFocusedChild().clearFocus();
		}
		
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// The listener is called before currPage changes, so getCurrPage inside quickScreen still
		// returns the old page.
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}
	
	/*
	 * 滚动到指定页卡
	 */
	private void scrollToScreen(int whichScreen){
		if(getFocusedChild()!=null&&whichScreen!=currPage){
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				//滑到下一页
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else{
					//滑到上一页
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
				
			}
			currPage = whichScreen;
		}
	}

	/*
	 * 滚动到相应的位置
	 */
	private void snapToDestination(){
		// Adding half a width rounds to the nearest page: width 480 and scrollX 1000 give 1240/480
		// = 2. The result is then clamped to 1..pageCount.
		int destScreen = (getScrollX() + getWidth()/2)/getWidth();
		destScreen = destScreen==0?1:destScreen;
		destScreen = destScreen>pageCount?pageCount:destScreen;
		scrollToScreen(destScreen);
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

		// Positive distanceX means the finger moved left. Forward drags need currPage below
		// pageCount, and backward drags need scrollX above 0 and currPage above 1.
		if ((distanceX > 0 && currPage<pageCount) || (distanceX<0 && getScrollX()>0 && currPage>1)) {
			scrollBy((int)distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Below 150 pixels per second the fling is ignored and the release snaps instead. A
		// positive velocity goes back one page and a negative one goes forward, with a toast at
		// either end.
		if(Math.abs(velocityX)>150){
		if(velocityX>0){
			if(currPage == 1)
			{
				DalvonixTools.tolMessage(context, R.string.firstpage);
			}else
			{
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(currPage-1);
			}
		}else if(velocityX<0){
			if(currPage == pageCount)
			{
				DalvonixTools.tolMessage(context, R.string.lastpage);
			}else
			{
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
