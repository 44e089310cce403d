/*
 * Horizontal pager that moves between 1-based pages, where page p is on screen when scrollX equals
 * p times the view width. Touch events go to a GestureDetector: drags scroll directly, a fast
 * fling moves one page, and a release without a fling snaps to the nearest page. Both paths end in
 * a Scroller animation that computeScroll advances frame by frame. currPage, pageCount and the
 * fling flag are shared between these paths, and the listener is told about page moves and taps.
 */
package com.dalvonix.harrypotterwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.harrypotterwallpapers.R;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	/**
	 * Pages run from 1 to pageCount, so call initPage or setPageCount before touches or the bounds
	 * checks stop every move.
	 */
	private int pageCount=0;
	private int currPage;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Set by onFling and read at ACTION_UP, so the animation a fling starts is not replaced by a
	 * snap.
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

	public void initPage(int currPage,int pageCount){
		this.currPage=currPage;
		this.pageCount=pageCount;
	}


	private void initView(Context context) {
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	
	public boolean isOutWillLoadPageRange(int targetPage) {
		return Math.abs(targetPage - currPage) > 2;
	}

	public boolean isOutPageRange(int targetPage) {
		return targetPage <= 0 || targetPage > pageCount;
	}
	
	public boolean isCurrPage(int targetPage) {
		return targetPage==currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i takes the slot of page currPage-1+i, which puts child 1 where currPage is
			// shown; a relayout after a page change shifts every child along.
			int left=(currPage-1+i)*getWidth();
			int right=(currPage+i)*getWidth();
			childView.layout(left, 0, right, getHeight());
		}
	}

	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see the event first, because it dispatches onFling while handling
		// ACTION_UP and the fling flag has to be set before it is checked below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if(!fling){
				snapToDestination();
			}
			fling=false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int diff = whichScreen * getWidth()  - getScrollX();//返回<0负值的左移，>0右移正值
		scroller.startScroll(getScrollX(), 0, diff, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			if(screenChangeListener!=null){
				// The listener runs before currPage is updated, so getCurrPage still returns the
				// old page inside the callback.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = whichScreen * getWidth() - getScrollX();//返回<0负值的左移，>0右移正值
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if(screenChangeListener!=null){
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		// Rounds scrollX to the nearest page: with width 1080 and scrollX 2600, (2600+540)/1080
		// gives 2.
		int currDestination=(getScrollX() + (getWidth()/2))/getWidth();
		if(currDestination>pageCount){
			currDestination=pageCount;
		}
		if(currDestination==0){
			currDestination=1;
		}
		scrollToScreen(currDestination);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null){
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Releases slower than 150 pixels per second leave fling false, so onTouchEvent snaps
		// instead.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0 ) {// left
				// At the first or last page fling also stays false, so the release still snaps
				// back into place.
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling=true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX < 0) { // right
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling=true;
					scrollToScreen(currPage+1);
				}
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX > 0 means the finger moved left, toward the next page, and each direction is
		// allowed only while a page exists that way.
		if (
				(distanceX > 0 && currPage < pageCount)||
				(distanceX < 0 && getScrollX() > 0 && currPage > 1)
				) {//如果没到头就触发移动翻屏
			scrollBy((int) distanceX, 0);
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
