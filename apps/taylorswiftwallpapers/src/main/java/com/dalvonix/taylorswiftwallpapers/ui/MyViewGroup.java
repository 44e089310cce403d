/*
 * A horizontal pager view. Pages are numbered from 1, and page p sits at scroll x = p × width.
 * Touch events go to a GestureDetector: onScroll drags the content, and onFling moves one page.
 * When the finger lifts without a fling, snapToDestination settles on the nearest page. Every move
 * is animated by the Scroller, which computeScroll advances. Page changes go to
 * OnScreenChangeListener before currPage is updated. Call initPage before layout, because onLayout
 * places the children relative to currPage.
 */
package com.dalvonix.taylorswiftwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.taylorswiftwallpapers.R;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements
		GestureDetector.OnGestureListener{

	private Scroller scroller;
	
	private GestureDetector gestureDetector;
	
	private Context context;
	
	private OnScreenChangeListener screenChangeListener;
	
	/**
	 * onFling sets this when it starts a page move, so the next ACTION_UP does not snap the view.
	 * Every ACTION_UP clears it.
	 */
	private boolean fling;//是否是抖动 而不是放开
	
	private int currPage;//当前页
	
	private int pageCount = 0;//当前总页数

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}
	

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * Both values are 1-based. currPage decides where onLayout puts the children, so set it before
	 * the view is laid out.
	 */
	public void initPage(int currPage,int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}	

	private void initView(Context context) {
		this.context = context;
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * 该页是否超出当前页前后两页的预加载范围
	 * @param nScreen 页码
	 * @return 超出范围时为true
	 */
	public boolean isOutWillLoadPageRange(int nScreen){
		return Math.abs((nScreen-currPage))>2;
	}
	
	/**
	 * Valid pages run from 1 to pageCount. Zero, negative numbers and anything above pageCount are
	 * out of range.
	 */
	public boolean isOutPageRange(int nScreen){
		if(nScreen<=0||nScreen>pageCount)
			return true;
		else
			return false;
	}
	
	public boolean isCurrPage(int nScreen){
		return nScreen==currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i=0;i<getChildCount();i++){
			View view = getChildAt(i);
			view.setVisibility(View.VISIBLE);
			int width = r - l;  
			int height = b - t;
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Children are consecutive pages that start one page before currPage. For example,
			// with currPage 3 and width 1080, child 0 spans 2160 to 3240 (page 2), child 1 shows
			// page 3 and child 2 shows page 4.
			int left = (currPage+i-1)*getWidth();
			int right = (currPage+i)*getWidth();
			view.layout(left, 0, right, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		if (this.scroller.computeScrollOffset()) {
			scrollTo(this.scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that onFling can set fling before the ACTION_UP check below
		// reads it.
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
	 * 直接跳转到某屏
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		this.scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// The jump animates over 500 ms. quickScreen gets index 0 while currPage still holds the
		// old page, and no callback is sent when the target is already the current page.
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			this.currPage = whichScreen;
		}
	}
	
	
	/**
	 * Works like jumpToScreen but animates over 400 ms and reports the direction. scrollToNext is
	 * sent when the target is above the old currPage, and scrollToPrev otherwise. currPage changes
	 * only after the callback.
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		this.scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			this.currPage = whichScreen;
		}
	}

	
	/**
	 * 滚动到指定屏 并获取相应索引的图片
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// This rounds to the nearest page. For example, with width 1080 and scrollX 1700,
		// (1700+540)/1080 gives page 2. The result is then clamped to the range 1..pageCount.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if(whichScreen==0)whichScreen = 1;
		if(whichScreen>pageCount)whichScreen = pageCount;
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The tap is reported with the current page. Returning false has no effect on
		// onTouchEvent, which always consumes the event.
		if(screenChangeListener!=null)
			screenChangeListener.onSingleTapUp(e,currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is positive when the finger moves left, which pushes the content forward.
		// Forward dragging stops at the last page, and backward dragging stops at page 1 or at
		// scroll x 0.
		if((distanceX>0&&currPage<pageCount)||(distanceX<0&&getScrollX()>0&&currPage>1)){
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
		// Only flings faster than 150 px/s on the x axis change the page. A positive velocityX
		// means the finger moved right, so the view goes back one page. At the first or last page
		// a message is shown instead and fling stays false, so ACTION_UP snaps back to the current
		// page.
		if(Math.abs(velocityX)>150.0f){			
			if(velocityX>0){//to left
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);					
				}
			}else if(velocityX<0){//to right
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
