/*
 * Lays out children as full-width horizontal pages numbered from 1 and moves between them by
 * touch, like a home-screen pager. Each touch event goes first to a GestureDetector, whose
 * callbacks here drag the content (onScroll) or move one page on a fast fling (onFling). When the
 * finger lifts without a fling, snapToDestination rounds the scroll offset to the nearest page.
 * Each page move is animated by a Scroller that computeScroll drives, updates currPage and reports
 * the new page to an OnScreenChangeListener. Because onLayout places children relative to
 * currPage, initPage must set currPage and pageCount before layout.
 */
package com.dalvonix.justinbieberwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.justinbieberwallpapers.R;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;

/**
 * 分页横向滑动的Layout 模仿Launcher布局
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling once a fling has started a page move, so the following ACTION_UP does not
	 * snap a second time; every ACTION_UP clears it.
	 */
	private boolean fling;
	/**
	 * The shown page, counted from 1; onLayout and the range checks are relative to it.
	 */
	private int currPage; 
	private int pageCount=0;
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
	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	/**
	 * Sets state only, with no scroll or relayout; call it before layout, since onLayout places
	 * children from currPage.
	 */
	public void initPage(int currPage,int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	
	private void initView(Context context) {
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * True when page is more than two pages from currPage; with currPage 5, only pages 3 to 7 are
	 * in range.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return Math.abs(page-currPage)>2;
	}
	
	public boolean isOutPageRange(int page){
		return page<=0 || page>pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {		
		 int screenLeft=0;
		 int screenRight=0;
		for(int i=0;i<getChildCount();i++){
			View child=this.getChildAt(i);
			child.setVisibility(View.VISIBLE);
			// Each child is forced to exactly the group's width and height, one page per child.
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Child i fills slot currPage-1+i, and page p shows at scrollX p*width. With currPage
			// 3 and width 480, child 0 spans 960 to 1440 and child 1 spans 1440 to 1920, which is
			// the part visible at page 3.
			screenLeft=(currPage-1+i)*getWidth();
			screenRight=(currPage+i)*getWidth();
			child.layout(screenLeft, 0, screenRight, getHeight());
		}
	}
	
	@Override
    public void computeScroll() {
        // While the Scroller is still running, move to its current x and ask for another frame;
        // once it finishes, the movement stops.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();      
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that onFling can set fling before this ACTION_UP check reads
		// it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}
	
	 public void jumpToScreen(int whichScreen) {  
	        if (getFocusedChild() != null && whichScreen != currPage) {  
	            getFocusedChild().clearFocus();  
	        }
	        
	        // newX is the distance from the current offset to whichScreen*width, so the Scroller
	        // stops exactly at that page's offset.
	        final int newX = whichScreen * getWidth()-getScrollX();   
	        final int delta = newX ;  
	        scroller.startScroll(getScrollX(), 0, delta, 0, 500);  
	        invalidate();      
	        
	        // The listener gets quickScreen with position 0 only when the page changes; during
	        // that call getCurrPage still returns the old page.
	        if(currPage != whichScreen){
        	   if(screenChangeListener!=null){
        		   screenChangeListener.quickScreen(whichScreen,0);
        	   }
        	   currPage=whichScreen;    
           }
	    }  
	 
	private void scrollToScreen(int whichScreen) {  
        if (getFocusedChild() != null && whichScreen != currPage) {  
            getFocusedChild().clearFocus();  
        } 
        final int newX = whichScreen * getWidth()-getScrollX();   
        final int delta = newX ;  
        scroller.startScroll(getScrollX(), 0, delta, 0, 400);  
        invalidate();      
        
        if(currPage != whichScreen){
        	   if(screenChangeListener!=null){
        		   // Direction is judged against the old currPage, which changes only after the
        		   // callback.
        		   if(whichScreen>currPage)
        		       screenChangeListener.scrollToNext(whichScreen,0);
        		   else
        			   screenChangeListener.scrollToPrev(whichScreen,0);
        	   }
        	   currPage=whichScreen;
        	 
           }
    } 

	private void snapToDestination() {
        final int screenWidth = getWidth();  
        // Rounds the offset to the nearest page and caps it at pageCount. With width 480, scrollX
        // 1700 gives (1700+240)/480 = 4, while scrollX 1650 gives 3.
        final int whichScreen = Math.min((getScrollX() + screenWidth / 2) / screenWidth, pageCount);
        // Offset 0 maps to page 1, because page 0 is outside the valid range.
        scrollToScreen(whichScreen==0?1:whichScreen);  
    } 
	 
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null)
			screenChangeListener.onSingleTapUp(e,currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * A positive distanceX drags toward later pages and is allowed while currPage is below
	 * pageCount. A negative one is allowed only while scrollX is above 0 and currPage is above 1.
	 * The check reads currPage, not the live offset.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//边界
		if(distanceX>0 && currPage<pageCount || distanceX<0 && getScrollX()>0 && currPage>1)
			scrollBy((int) distanceX, 0);		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// Flings slower than 150 pixels per second do nothing here, and the ACTION_UP snap handles
		// the release.
		if (Math.abs(velocityX) > 150) {
			// A positive velocity is a swipe to the right, which moves to the previous page; at
			// page 1 it only reports the firstpage message.
			if (velocityX > 0) {
				if(currPage ==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
				    AWLog.i(">>>>fling to left");
					fling = true;     
					scrollToScreen(currPage-1);      
				}
			} else if(velocityX<0){			
				// At the last page, a leftward fling only reports the lastpage message.
				if(currPage ==pageCount){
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
