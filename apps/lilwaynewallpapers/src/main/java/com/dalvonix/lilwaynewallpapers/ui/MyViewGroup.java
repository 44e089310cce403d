/*
 * Pages horizontally through pages numbered 1 to pageCount by scrolling its own content one view
 * width per page. Every touch event goes first to a GestureDetector: onScroll drags the content,
 * onFling moves one page, and a release without a fling snaps to the nearest page. Page moves run
 * through the Scroller, which computeScroll steps each frame. currPage places the children in
 * onLayout and is passed to the listener, so layout depends on initPage having set it.
 */
package com.dalvonix.lilwaynewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lilwaynewallpapers.R;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	private int currPage; //当前页
	private OnScreenChangeListener screenChangeListener; //监听者
	private GestureDetector gestureDetector;
	private Scroller scroller;
	private Context context;
	private int pageCount=0;
	/**
	 * Set by onFling when it starts a page move, so the ACTION_UP of the same gesture does not
	 * also snap; cleared on every ACTION_UP.
	 */
	private boolean fling;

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
	
	//初始化当前页
	public void initPage(int currPage,int pageCount){
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	
	private void initView(Context context){
		this.context = context;
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, this); 
	}
	
	
	public boolean isOutWillLoadPageRange(int currChild){
		// More than two pages from currPage is out: with currPage 5, pages 3 to 7 are in range.
		if(Math.abs(currChild-this.currPage)>2){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isOutPageRange(int currChild){
		// Valid pages run from 1 to pageCount.
		if(currChild<=0||currChild>pageCount){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isCurrPage(int currChild){
		if(currChild==this.currPage){
			return true;
		}else{
			return false;
		}
	}
	
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);// 把所有生成的child都显示出来
			child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			// Child i sits at slot currPage-1+i, so child 1 lands at currPage*width, the offset
			// that scrollToScreen targets for the current page; width 720 and currPage 3 put child
			// 1 at 2160 to 2880.
			int childLeft = (this.currPage-1+i) * getWidth();
			int childRight = (this.currPage+i) * getWidth();
			child.layout(childLeft, 0, childRight, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Requests the next frame so the animation keeps stepping until the Scroller finishes.
			postInvalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set fling before ACTION_UP is checked.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP://手指抬起
			if(!fling){
				snapToDestination();
			};
			fling = false;
				
			break;
		default:
			break;
		}
		return true;
	}
	
	   /**
     * According to the position of current layout scroll to the destination page.
     */
    public void jumpToScreen(int whichScreen) { 
    	// Scrolls to whichScreen*width over 500 ms and sends quickScreen with position 0 only when
    	// the page changes; currPage changes after the callback, so the listener still sees the
    	// old page through getCurrPage.
    	if(getFocusedChild()!=null&&whichScreen!=this.currPage){
			this.getFocusedChild().clearFocus();
		}
    	int offsetX = whichScreen*getWidth()-getScrollX();
    	scroller.startScroll(getScrollX(), 0, offsetX, 0, 500);//控件跳动的时长
		invalidate();
		if ( this.currPage != whichScreen ) {	
			if(this.screenChangeListener!=null)
				this.screenChangeListener.quickScreen(whichScreen,0);
			this.currPage = whichScreen;
		}
	}
    
    /**
     * According to the position of current layout 
     * scroll to the destination page.
     */
    private void scrollToScreen(int whichScreen) {
		if(getFocusedChild()!=null&&whichScreen!=this.currPage){
			this.getFocusedChild().clearFocus();
		}
		int offsetX = whichScreen*getWidth()-getScrollX();
		scroller.startScroll(getScrollX(), 0, offsetX, 0, 400);
		invalidate();
		if ( this.currPage != whichScreen ) {		
			if(this.screenChangeListener!=null){
				// Direction is judged against the old currPage: a higher page goes to
				// scrollToNext, a lower one to scrollToPrev.
				if(whichScreen>this.currPage){
					this.screenChangeListener.scrollToNext(whichScreen,0);
				}else{
					this.screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			this.currPage = whichScreen;
		}
	}
	
	/**
	 * According to the position of current layout 
	 * scroll to the destination page.
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page: width 720 and scrollX 1100 give (1100+360)/720 = 2.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		whichScreen = Math.min(whichScreen, pageCount);// a drag past the last page snaps back to it
		whichScreen = whichScreen==0?1:whichScreen;//为0的话,恢复成第一页
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(this.screenChangeListener!=null){
			this.screenChangeListener.onSingleTapUp(e,this.currPage);
		}
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//distanceX是往左的绝对位移
		if((distanceX>0)&&this.currPage<this.pageCount){
			scrollBy((int)distanceX, 0);
		}
		
		if((distanceX<0)&&this.getScrollX()>0&&this.currPage>1){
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
		//滑动速度大于150时才触发翻页
		if(Math.abs(velocityX)>150){
			// A positive velocityX is a rightward swipe, which goes to the previous page.
			if(velocityX>0){
				// At an edge only the toast is shown and fling stays false, so the coming
				// ACTION_UP snaps back to the nearest page.
				if(this.currPage==1){
					DalvonixTools.tolMessage(context,R.string.firstpage);
					return true;
				}
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(this.currPage-1);
			}else if(velocityX<0){
				if(this.currPage==pageCount){//如果是最后一页
					//提示这里是最后一页
					DalvonixTools.tolMessage(context,R.string.lastpage);
					return true;
				}
				AWLog.i(">>>>fling to right");
				fling = true;
				scrollToScreen(this.currPage+1);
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
