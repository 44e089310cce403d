/*
 * Shows pictures as horizontal pages one view-width wide, where page p sits at scroll offset p
 * times the width and pages run from 1 to pageCount. Touch events go to a GestureDetector: drags
 * move the content directly, a fast fling moves one page, and a release without a fling snaps to
 * the nearest page. Page moves start a Scroller animation that computeScroll advances frame by
 * frame. The listener hears of each page change before currPage is updated.
 */
package com.dalvonix.funnyanimalwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnyanimalwallpapers.R;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;

/**
 * wallpaper 大图展示
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{

	private Scroller scroller;
	
	private GestureDetector gestureDetector;
	
	private int currPage;
	
	private int pageCount = 0;
	
	private OnScreenChangeListener screenChangeListener;
	
	/**
	 * Set by onFling during a gesture so the following ACTION_UP skips snapping; cleared on every
	 * ACTION_UP.
	 */
	private boolean fling;
	
	private Context context;
	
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
		this.screenChangeListener = screenChangeListener;
	}
	
	public void initPage(int currPage, int pageCount){
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}

	/**
	 * True when page is more than two pages from currPage; with currPage 5, pages 3 to 7 are in
	 * range and 8 is out.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return ( Math.abs(page - currPage) > 2);
	}
	
	public boolean isOutPageRange(int page){
		return (page <= 0 || page > pageCount);
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i fills the slot for page currPage - 1 + i, so with currPage 4 and width 1080,
		// child 0 spans 3240 to 4320 and child 1 spans 4320 to 5400; each child is forced visible
		// and measured to exactly the group's size.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i ) * getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);// 移动到特定位置
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set fling before the ACTION_UP check below;
		// returning true keeps the rest of the gesture coming here.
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
	 * Animates over 500 ms to page whichScreen and reports it through quickScreen with position 0;
	 * the listener runs while getCurrPage still returns the old page.
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0,500);
		invalidate();
		if (currPage != whichScreen){
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0,400);
		invalidate();
		// Direction is judged against the old currPage: a higher target calls scrollToNext, a
		// lower one calls scrollToPrev, and an unchanged page notifies nobody.
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if ( whichScreen > currPage ) {
					screenChangeListener.scrollToNext(whichScreen,0);
				}
				else {
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
		}
	}
	
	private void snapToDestination() {
		// Rounds to the nearest page: with width 1080, scrollX 2700 gives (2700 + 540) / 1080 = 3,
		// while 2600 gives 2; above pageCount becomes pageCount and 0 becomes 1.
		int whichScreen = ((getScrollX() + (getWidth() / 2)) / getWidth());
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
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
		// Positive distanceX means the finger moved left; a forward drag is allowed only before
		// the last page, and a backward drag only off page 1 with a positive scroll offset.
		if ( ( distanceX > 0 && currPage < pageCount)
				|| ( distanceX < 0 && getScrollX() > 0 && currPage > 1))
			scrollBy((int) distanceX, 0);
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal speeds above 150 pixels per second count, and slower flings leave fling
		// false so the release snaps. At the first or last page a message is shown instead of
		// moving, and the release then snaps back.
		if ( Math.abs(velocityX) > 150 ) {
			if (velocityX > 0 ){//往左划
				if ( currPage == 1 ){ // 第一张
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}
				else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			}
			else if( velocityX < 0 ) {//往右划
				if ( currPage == pageCount ){ // 最后一张
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}
				else{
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
