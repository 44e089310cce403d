/*
 * Shows a horizontal strip of full-size pages, numbered 1 to pageCount, that the user drags or
 * flings one page at a time. Touches go to a GestureDetector that calls back into this class:
 * onScroll moves the content with the finger, onFling starts a one-page scroll, and a lift without
 * a fling snaps to the nearest page. Each page change animates through a Scroller stepped by
 * computeScroll, updates currPage and tells the OnScreenChangeListener. Placement and bounds
 * checks read currPage and pageCount, so initPage should run before layout.
 */
package com.dalvonix.festivalwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.festivalwallpapers.R;
import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements android.view.GestureDetector.OnGestureListener {

	private int pageCount = 0;
	private Scroller scroller;
	private int currPage;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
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
		gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * 当前页与子页的差距是否超过两页
	 * @param page
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page){
		// With currPage 5, pages 3 through 7 give false and 2 or 8 give true.
		if(Math.abs(page-currPage)>2){
			return true;
		}
		return false;
	}
	
	/**
	 * 当前页边界范围
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page){
		// Valid pages run from 1 to pageCount inclusive, so 0 and negatives count as outside.
		if(page<=0||page>pageCount){
			return true;
		}
		return false;
	}
	
	public boolean isCurrPage(int page){
		if(page==currPage){
			return true;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for(int i=0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            
            child.setVisibility(View.VISIBLE);
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            
            // Child i goes to slot currPage-1+i and page p shows at scroll p*width, so child 1
            // fills the view; with currPage 3 and width 480, child 1 spans 1440 to 1920, where
            // scroll 1440 lands.
            final int startIndex = (currPage-1+i) * getWidth();
            final int endIndex = (currPage+i) * getWidth();
            child.layout(startIndex, 0, endIndex, getHeight());
        }
	}
	
	@Override
	public void computeScroll() {
		// Each frame applies the scroller's next x and posts another redraw until the animation
		// ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set fling before the ACTION_UP case below decides
		// whether to snap.
		gestureDetector.onTouchEvent(event);
		
        switch (event.getAction()) {
        
        case MotionEvent.ACTION_DOWN:
            break;
            
        case MotionEvent.ACTION_MOVE:
            
            break;
            
        case MotionEvent.ACTION_UP:
            if (!fling) {
                snapToDestination();
            }
            fling = false;
            break;
        }
        
        // Returning true for every event keeps the whole gesture coming here, whatever the
        // detector's callbacks return.
        return true;
	}

	public void jumpToScreen(int whichScreen) {
		final View focusedChild = getFocusedChild();
		if (focusedChild != null && whichScreen != currPage) {
			focusedChild.clearFocus();
		}
		
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(currPage != whichScreen){
			if(screenChangeListener != null){
				// The position argument is always 0 here, and currPage still holds the old page
				// while the listener runs.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
		}
		currPage = whichScreen;
	}
	
	private void scrollToScreen(int whichScreen) {
		final View focusedChild = getFocusedChild();
		if (focusedChild != null && whichScreen != currPage) {
			focusedChild.clearFocus();
		}
		
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// Gesture-driven moves animate in 400 ms; the listener gets scrollToNext or scrollToPrev
		// by comparing the target with the page before the move.
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		
		invalidate();
		if(currPage != whichScreen){
			if(screenChangeListener != null){
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
		}
		currPage = whichScreen;
	}
	
    private void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds to the nearest page. With width 480, scroll 700 gives 1 and scroll 730 gives 2.
        // The result 0 is mapped to 1 because pages start at 1, and a long drag past the last
        // page stops at pageCount.
        int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
        if (whichScreen > pageCount) {
            whichScreen = pageCount;
        }
        scrollToScreen(whichScreen==0?1:whichScreen);
    }
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener !=null){
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX is positive when the finger moves left, which advances; forward drags stop on
		// the last page, backward ones on page 1 or at scroll 0.
		if((distanceX>0&&currPage<pageCount)||(distanceX < 0 && getScrollX() > 0  && currPage > 1)){
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only flings faster than 150 pixels per second change page; a positive velocity is a
		// finger moving right, which goes back one page, and at either end a toast is shown
		// instead.
		if(Math.abs(velocityX) > 150.0F){
			if(velocityX > 0){
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			}else if(velocityX < 0){
					if(currPage==pageCount){
						DalvonixTools.tolMessage(context, R.string.lastpage);
					}else{
						AWLog.i(">>>>fling to right");
						fling = true;
						scrollToScreen(currPage + 1);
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
