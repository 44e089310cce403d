/*
 * Horizontal pager that lays its children out one view-width apart and moves between 1-based
 * pages. Each touch event goes to a GestureDetector. Its callbacks drag the content within bounds,
 * step one page on a fast swipe, or forward taps to the listener. When a finger lifts without a
 * fling, the offset snaps to the nearest page. Page moves are animated by the Scroller, which
 * computeScroll advances frame by frame. The listener hears of each page change before currPage is
 * updated.
 */
package com.dalvonix.drostewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.drostewallpapers.R;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	
	private Context context;
	private Scroller scroller;
	private int pageCount=0;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private int currPage;
	/**
	 * Set by onFling during a gesture so that the following ACTION_UP skips snapping; it is reset
	 * on every ACTION_UP.
	 */
	private boolean fling;
	
	
	public MyViewGroup(Context context) {
        super(context);
        initView(context);
    }
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	public void initPage(int currPage,int pageCount){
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
	
	private void initView(Context context){
		this.context=context;
		scroller = new Scroller(context);
		
		gestureDetector=new GestureDetector(context, this);
	}
	
	/**
	 * True when page is more than two away from currPage; with currPage 5, pages 3 to 7 are
	 * inside.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		if(Math.abs(page-currPage)>2){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Valid pages run from 1 to pageCount inclusive.
	 */
	public boolean isOutPageRange(int page) {
		if(page<=0||page>pageCount){
			return true;
		}else{
			return false;
		}
	}
	public boolean isCurrPage(int page) {
		if(page==currPage){
			return true;
		}else{
			return false;
		}
	}
	@Override    
    protected void onLayout(boolean changed, int left, int top, int right,    
            int bottom) {    
        // Child i spans (currPage-1+i)*width to (currPage+i)*width, relative to currPage at layout
        // time. With currPage 3 and width 1080, child 1 spans 3240 to 4320, which is the offset
        // page 3 scrolls to.
        for(int i=0;i < getChildCount();++i){   
            View childView = getChildAt(i);   
            childView.setVisibility(View.VISIBLE);   
            int width = right-left;   
            int height = bottom - top;   
            childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int childWidth=getWidth();   
            int startLeft = (currPage-1+i) * childWidth;     
            int endLeft = (currPage+i)*childWidth;   
            childView.layout(startLeft, 0, endLeft,getHeight());   
        }   
    }

    @Override    
    public void computeScroll() {    
        // Runs while a Scroller animation is active; postInvalidate schedules the next frame so
        // the scroll keeps advancing until it finishes.
        if(scroller.computeScrollOffset()){   
            scrollTo(scroller.getCurrX(), 0);   
            postInvalidate();   
        }   
    } 
    @Override    
    public boolean onTouchEvent(MotionEvent event) {    
    	// The detector runs first so that onFling can set fling before ACTION_UP is checked below.
    	// Its return value is ignored, and this method returns true to keep receiving the gesture.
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
    
	public void jumpToScreen(int whichScreen){
		 if (getFocusedChild() != null && whichScreen != currPage) {    
             getFocusedChild().clearFocus();    
         }   


         // The target offset is the width times the page number, animated over 500 ms. The
         // listener gets quickScreen with 0 before currPage changes.
         final int delta = getWidth() * whichScreen - getScrollX();   
         scroller.startScroll(getScrollX(), 0, delta,0, 500);    
         invalidate();    
         if(currPage!=whichScreen){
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
	     // Same target as jumpToScreen but over 400 ms; the listener hears scrollToNext or
	     // scrollToPrev by direction.
	     final int delta = getWidth() * whichScreen - getScrollX();   
	     scroller.startScroll(getScrollX(), 0, delta,0, 400);    
	     invalidate();    
	     if(currPage!=whichScreen){
	    	 if(screenChangeListener!=null){
	    		 if (whichScreen>currPage) {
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
        // Rounds to the nearest page: width 1000 and offset 2600 give 3100/1000 = 3. The result is
        // then clamped to pageCount, and 0 becomes 1.
        int whichScreen = (getScrollX()+ (screenWidth/2))/screenWidth;
        if(whichScreen>pageCount){
        	whichScreen=pageCount;
        }
        whichScreen=whichScreen==0?1:whichScreen;
        scrollToScreen(whichScreen);   
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null){
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is previous minus current x, so a positive value drags toward later pages.
		// Forward drags are allowed only below pageCount, and backward drags only past page 1 with
		// a positive offset.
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
		// Only swipes faster than 150 px/s count, and positive velocity goes to the previous page.
		// At either end a message shows and fling stays false, so ACTION_UP snaps the view back.
		if (Math.abs(velocityX)>150){
			if (velocityX>0) { 
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
					return true;
				}
				
				AWLog.i(">>>>fling to left");
				fling=true;
				scrollToScreen(currPage-1);
			}else if(velocityX<0){  
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
					return true;
				}
				
				AWLog.i(">>>>fling to right");
				fling=true;
				scrollToScreen(currPage+1);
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
