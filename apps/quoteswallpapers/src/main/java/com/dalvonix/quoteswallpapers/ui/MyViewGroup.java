/*
 * Shows numbered pages side by side and moves between them with horizontal drags and flings. Pages
 * run from 1 to pageCount, and page p sits at scroll offset p times the view width. Touch events
 * go through a GestureDetector whose callbacks drag the content, while a Scroller animates the
 * settle that computeScroll applies frame by frame. Moves are reported to an
 * OnScreenChangeListener before currPage changes, so the listener still sees the old page.
 */
package com.dalvonix.quoteswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.quoteswallpapers.R;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	private int pageCount = 0;
	private int currPage;
	private Scroller scroller;
	private Context context;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * onFling sets this when it starts a page change, so the following ACTION_UP skips the snap;
	 * onTouchEvent clears it on every up.
	 */
	private boolean fling;
	
	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	/**
	 * Only stores both values; it neither scrolls nor requests layout.
	 */
	public void initPage(int currPage,int PageCount) {
		this.currPage = currPage;
		this.pageCount = PageCount;
	}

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
	
	private void initView(Context context){
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * True when the page is more than two away from currPage; with currPage 5, pages 3 to 7 count
	 * as in range.
	 */
	public boolean isOutWillLoadPageRange(int pageIndex){
		int range = Math.abs(pageIndex-currPage);
		if(range > 2){
			return true;
		}else {
			return false;
		}
	}
	
	public boolean isOutPageRange(int pageIndex){
		if(pageIndex <=0||pageIndex>pageCount){
			return true;
		}
		return false;
	}
	
	public boolean isCurrPage(int pageIndex){
		return pageIndex==currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY));
			// Child i takes the slot of page currPage-1+i. With currPage 3 and width 480, child 0
			// spans 960 to 1440 and child 1 spans 1440 to 1920, which is the offset page 3 scrolls
			// to.
			int leftMargin = (currPage - 1 + i) * getWidth();
			int rightMargin = (currPage + i) * getWidth();
			child.layout(leftMargin, 0, rightMargin, getHeight());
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
		// The detector runs first because it calls onFling while handling ACTION_UP, so fling is
		// already set when the switch below checks it.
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
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * load a current page
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Animates over 500 ms from the current offset, and the listener hears quickScreen only if
		// the page actually changes.
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}
	
	/**
	 * scroll to a screen and notify the listener
	 * 
	 * @param whichScreen
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The direction is judged against currPage before it is overwritten below.
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}
	
	/**
	 * Go to destination
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest screen. With width 480, a scrollX of 700 gives 1 and 740 gives 2.
		// A result of 0 is raised to page 1, and a long drag past the last page stops at pageCount.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		scrollToScreen(whichScreen==0?1:whichScreen);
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
		// A positive distanceX drags toward the next page and is allowed only before the last
		// page; a negative one is allowed only while scrolled past 0 and beyond page 1.
		if ((distanceX > 0&&currPage<pageCount) || (distanceX < 0&&getScrollX()>0&&currPage>1)) {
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
		// Flings slower than 150 pixels per second on x fall through, and the snap on ACTION_UP
		// decides the page.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0 ) {
				// On the first or last page only a message shows; fling stays false, so ACTION_UP
				// snaps the view back to the nearest page.
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if(velocityX < 0) {
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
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
