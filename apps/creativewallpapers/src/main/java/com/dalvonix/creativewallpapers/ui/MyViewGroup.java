/*
 * Horizontal pager that shows pages numbered 1 to pageCount, where page n sits at scroll x equal
 * to n times the view width. Touch events go to a GestureDetector whose callbacks drag the
 * content, fling one page, or report taps. Lifting the finger without a fling snaps the view to
 * the nearest page. Each page move starts a Scroller animation that computeScroll plays out frame
 * by frame, and notifies the OnScreenChangeListener before currPage changes. currPage and
 * pageCount must be set through initPage or the setters before layout, because where the children
 * are placed depends on currPage.
 */
package com.dalvonix.creativewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.creativewallpapers.R;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	
	/**
	 * The page shown now, counted from 1. Layout, the gesture limits and the listener callbacks
	 * all read it.
	 */
	private int currPage;

	private int pageCount=0;
	
	private Context context;
	
	private Scroller scroller;
	
	/**
	 * onFling sets this when it starts a page change so that the next ACTION_UP skips snapping.
	 * Every ACTION_UP clears it.
	 */
	private boolean fling;
	
	private GestureDetector gestureDetector;
	
	private OnScreenChangeListener screenChangeListener;
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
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
	 * Stores both values without scrolling or relayout, so the scroll position stays where it was
	 * until a later move.
	 */
	public void initPage(int currPage,int pageCount){
		this.currPage=currPage;
		this.pageCount=pageCount;

	}
	
	private void initView(Context context){
		this.context=context;
		scroller=new Scroller(context);
		gestureDetector=new GestureDetector(context, this);
	}

	/**
	 * True when page is more than two away from currPage. For example, with currPage 5, pages 2
	 * and 8 are out and pages 3 to 7 are in.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page-currPage)>2;
	}
	
	/**
	 * Valid pages run from 1 to pageCount inclusive, so 0, negative numbers and pageCount+1 are
	 * all out of range.
	 */
	public boolean isOutPageRange(int page) {
		return page<=0||page>pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page==currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i is placed at page currPage-1+i, so children are expected in page order starting
		// one page before the current one. With currPage 3 and width 480, child 0 spans 960 to
		// 1440 and child 1 spans 1440 to 1920, which is what scroll x 1440 shows. Each child is
		// forced to exactly this view's size.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(r-l, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(b-t, View.MeasureSpec.EXACTLY));
			int childleft=(currPage-1+i)*getWidth();
			int childright=(currPage+i)*getWidth();
			child.layout(childleft, 0, childright, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		// Runs on each frame while the Scroller is still animating. Only x is applied and y stays
		// 0, and postInvalidate schedules the next frame until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see the event first so that onFling can set fling before the ACTION_UP
		// check. Returning true keeps the whole gesture coming to this view.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if(!fling){
				snapToDestination();
			}
			fling=false;
			break;
		}
		return true;
	}
	
	/**
	 * Animates to whichScreen over 500 ms. On a page change it reports quickScreen with position 0
	 * before currPage is updated, so a getCurrPage call inside the callback still returns the old
	 * page. Jumping to the current page only re-centres it and makes no callback.
	 */
	public  void jumpToScreen(int whichScreen) {
		if(getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				screenChangeListener.quickScreen(whichScreen, 0);
			}	
			currPage=whichScreen;
		} 
	}
	
	/**
	 * Moves the same way as jumpToScreen but over 400 ms, and the callback gives the direction: a
	 * higher page reports scrollToNext and a lower one reports scrollToPrev.
	 */
	private  void scrollToScreen(int whichScreen) {
		if(getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage!=whichScreen){
			if(screenChangeListener!=null){
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}		
			currPage=whichScreen;
		}
	}
	
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page: scroll x 1700 at width 480 gives (1700+240)/480 = 4. Result
		// 0 maps to 1 because pages start at 1, and one past pageCount to pageCount. The view needs
		// a nonzero width here.
		int whichScreen=(getScrollX()+ (screenWidth/2))/screenWidth;
		whichScreen=Math.min(whichScreen, pageCount);
		scrollToScreen(whichScreen==0?whichScreen+1:whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null ){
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
		// distanceX is the previous finger x minus the current one, so a positive value drags
		// toward later pages. Drags past the last page, or back before page 1, are ignored.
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
		final int minVelocity=150;
		// Flings at 150 px/s or slower fall through here and are handled by the snap on ACTION_UP.
		// Positive velocityX means the finger moved right, toward the previous page. At either end
		// a toast is shown and fling stays false, so ACTION_UP snaps back to the nearest page.
		if(Math.abs(velocityX) > minVelocity){	
			if (velocityX>0) {
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling=true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX<0) {
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling=true;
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

	/**
	 * Changes only the number; no scroll or relayout follows, so the view must be moved separately
	 * to match.
	 */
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
