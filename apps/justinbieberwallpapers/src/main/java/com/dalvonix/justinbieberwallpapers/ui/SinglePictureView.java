/*
 * Shows pictures as full-width slots in a horizontal strip, four to a page, each addressed by a
 * page counted from 1 and a position from 0 to 3. Each child carries a tag "page_position", from
 * which onLayout computes its slot index (page-1)*4+position; that index times the width is its
 * scroll offset. Touches go to a GestureDetector: onScroll drags, onFling steps one slot, and a
 * release without a fling snaps to the nearest slot. Each move runs through a Scroller and reports
 * the new page and position to an OnScreenChangeListener before currPage and position are
 * replaced.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;
	/**
	 * Stays 0 until setPageCount is called.
	 */
	private int pageCount;
	private int currPage;
	/**
	 * Slot within currPage, from 0 to 3.
	 */
	private int position;
	/**
	 * Number of slots used on the last page; a rightward move stops at position lastPageSize-1 on
	 * page pageCount.
	 */
	private int lastPageSize=1;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}
	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	private void initView(Context context) {
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * Ignores posi; true when page is more than one page from currPage.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi){
		return Math.abs(page-currPage)>1;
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
			// tag格式: "页码_页内位置"
			String[] tags = ((String)child.getTag()).split("_");
			int page= Integer.parseInt(tags[0]);
			int posi=Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Slot index is (page-1)*4+posi. Page 2 position 3 gives 7, so with width 480 the
			// child spans 3360 to 3840.
			screenLeft=((page-1)*4+posi)*getWidth();
			screenRight=((page-1)*4+posi+1)*getWidth();
			child.layout(screenLeft, 0, screenRight, getHeight());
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
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return true;
	}
	
	 public void jumpToScreen(int page,int i) {  
	        // Focus is cleared only when both the page and the position differ.
	        if (getFocusedChild() != null && page != currPage && i!=position) {  
	            getFocusedChild().clearFocus();  
	        }
	        int finalpage=(page-1)*4+i;
	        // The target uses the display width rather than getWidth, so it matches onLayout's
	        // slots when the view is as wide as the display.
	        final int newX = finalpage * getResources().getDisplayMetrics().widthPixels-getScrollX();   
	        final int delta = newX ;  
	        scroller.startScroll(getScrollX(), 0, delta, 0, 500);  
	        invalidate();      
	        
        	   // Unlike scrollToScreen, this calls quickScreen even when the slot is unchanged.
        	   if(screenChangeListener!=null){
        		   screenChangeListener.quickScreen(page,i);
        	   }
        	   currPage=page;
        	   position=i;
	    }  
	 
	private void scrollToScreen(int page,int posi) {  
        if (getFocusedChild() != null && page != currPage) {  
            getFocusedChild().clearFocus();  
        } 
        int finalpage=(page-1)*4+posi;
        final int newX = finalpage * getWidth()-getScrollX();   
        int delta = newX ;
        // The duration in ms is twice the distance, so 480 px takes 960 ms; a zero distance gives
        // a zero-length animation.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);  
        invalidate();      
        
        // Within one page, direction follows position; across pages it follows page. Both are
        // compared with the old values, which are replaced after the callback.
        if(currPage != page || position!=posi ){
        	   if(screenChangeListener!=null){
        		   if(page == currPage)
        		   {
        			   if(posi>position)
       			       screenChangeListener.scrollToNext(page,posi);
        		       else 
        			   screenChangeListener.scrollToPrev(page,posi);
        		   }
        		   else
	        		   if(page>currPage)
	        		       screenChangeListener.scrollToNext(page,posi);
	        		   else
	        			   screenChangeListener.scrollToPrev(page,posi);
        	   }
        	   currPage=page;
        	   position=posi;
           }
    } 

	private void snapToDestination() {
        final int screenWidth = getWidth();  
        // Takes the nearest slot index and splits it into page and position. With width 480,
        // scrollX 3100 gives 3340/480 = 6, so page 2 position 2. The result is not capped at
        // pageCount or lastPageSize.
        final int whichScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        int page = whichScreen/4+1;
        int position = whichScreen%4;
        scrollToScreen(page,position);  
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
	 * Forward drags are allowed only while currPage is below pageCount, so on the last page the
	 * finger cannot drag further right; backward drags need scrollX above 0.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//边界
		if(distanceX>0 && currPage<pageCount || distanceX<0 && getScrollX()>0 && currPage>0 && position>=0)
			scrollBy((int) distanceX, 0);		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// A rightward swipe steps back one slot: from position 0 to position 3 of the previous
			// page, otherwise to position-1 on the same page. At page 1 position 0 it only reports
			// the firstpage message.
			if (velocityX > 0 && currPage>0 && position>=0) {
				if(position==0 && currPage ==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
				    AWLog.i(">>>>fling to left");
					fling = true;     
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
			} else if(velocityX<0  && currPage<=pageCount){			
				// A leftward swipe steps forward, with position 3 wrapping to position 0 of the
				// next page. The last used slot only reports the lastpage message; with pageCount
				// 3 and lastPageSize 2, that slot is page 3 position 1.
				if(currPage ==pageCount && position==(lastPageSize-1) ){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
				    fling = true;
				    scrollToScreen(position==3?currPage+1:currPage,position==3?0:position+1);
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
	public int getPosition() {
		return position;
	}
	/**
	 * Sets state only, with no scroll; keep it consistent with currPage, since fling and snap
	 * steps start from this pair.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	public int getLastPageSize() {
		return lastPageSize;
	}
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
	
}
