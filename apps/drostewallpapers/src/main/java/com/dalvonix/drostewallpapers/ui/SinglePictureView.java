/*
 * Horizontal pager whose screens are slots addressed by page and position, four positions per
 * page. A slot's index is (page-1)*4+position, and its offset is that index times the width.
 * Children are placed by their "page_position" tags rather than by child order. Touches feed a
 * GestureDetector: onScroll drags within bounds, onFling steps one slot and wraps across page
 * ends, and an ACTION_UP without a fling snaps to the nearest slot. Each move is animated through
 * the Scroller and computeScroll. The listener hears the new page and position before the fields
 * change.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	
	private Context context;
	private Scroller scroller;
	private int pageCount;
	/**
	 * Number of slots on the last page; forward flings stop at position lastPageSize-1 of page
	 * pageCount.
	 */
	private int lastPageSize=1;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private int currPage;
	/**
	 * Slot within currPage; flings and snaps keep it between 0 and 3.
	 */
	private int position;
	private boolean fling;
	
	
	public SinglePictureView(Context context) {
        super(context);
        initView(context);
    }
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public SinglePictureView(Context context, AttributeSet attrs) {  
        super(context, attrs);   
        initView(context);
    }
	
	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {   
        super(context, attrs, defStyle);
        initView(context);
    }
	
	private void initView(Context context){
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector=new GestureDetector(context, this);
	}
	
	/**
	 * posi is not used; returns true when page is more than one away from currPage.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		if(Math.abs(page-currPage)>1){
			return true;
		}else{
			return false;
		}
	}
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
        for(int i=0;i < getChildCount();++i){   
            View childView = getChildAt(i);   
            // child tags are "page_position", with four pictures per page
            String[] tags=((String)childView.getTag()).split("_");
            int page=Integer.parseInt(tags[0]);
            int posi=Integer.parseInt(tags[1]);
            childView.setVisibility(View.VISIBLE);   
            int width = right-left;   
            int height = bottom - top;   
            childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int childWidth=getWidth();
            int startLeft = ((page-1)*4+posi) * childWidth;     
            int endLeft   = ((page-1)*4+posi+1) * childWidth;   
            childView.layout(startLeft, 0, endLeft,getHeight());   
        }   
    }

    @Override    
    public void computeScroll() {    
        if(scroller.computeScrollOffset()){   
            scrollTo(scroller.getCurrX(), 0);   
            postInvalidate();   
        }   
    } 
    @Override    
    public boolean onTouchEvent(MotionEvent event) {    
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
    
	public void jumpToScreen(int page,int posi){
		// Focus is cleared only when both page and posi differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi != position) {    
            getFocusedChild().clearFocus();    
        }   

        // Uses the display's pixel width, not getWidth() as onLayout does, so targets line up only
        // when the view is as wide as the display. The listener and both fields update even when
        // the slot is unchanged.
        final int delta = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();   
        scroller.startScroll(getScrollX(), 0, delta,0, 500);    
        invalidate();    
       	 if(screenChangeListener!=null){
       		 screenChangeListener.quickScreen(page,posi);
       	 }
       	 currPage=page;
       	 position=posi;
	}
	
	private void scrollToScreen(int page,int posi) {
	     if (getFocusedChild() != null && page != currPage) {    
	         getFocusedChild().clearFocus();    
	     }   
	     final int delta = ((page-1)*4+posi) * getWidth() - getScrollX();
	     // The duration is twice the distance in ms: a 540 px move takes 1080 ms, and a zero move
	     // ends at once.
	     scroller.startScroll(getScrollX(), 0, delta,0, Math.abs(delta)*2);    
	     invalidate();    
	     // Within the same page, direction comes from position; across pages it comes from page
	     // alone.
	     if(currPage!=page||posi!=position){
	    	 if(screenChangeListener!=null){
	    		 if(page==currPage){
	    			 if(posi>position){
	    				 screenChangeListener.scrollToNext(page, posi);
	    			 }else{
	    				 screenChangeListener.scrollToPrev(page, posi);
	    			 }
	    		 }else{
	    		 if (page>currPage) {
	    			 screenChangeListener.scrollToNext(page, posi);
	    		 }else {
	    			 screenChangeListener.scrollToPrev(page, posi);
	    		 }
	    		 }
	    	 }
	    	 currPage=page;
	    	 position=posi;
	     }
	}  
    private void snapToDestination() {    
        final int screenWidth = getWidth();   
        // Rounds to the nearest slot and splits it: width 1080 and offset 7000 give 7540/1080 = 6,
        // so page 2, position 2. Nothing clamps this to pageCount.
        int whichScreen = (getScrollX()+ (screenWidth/2))/screenWidth;
        int page=whichScreen/4+1;
        int position=whichScreen%4;
        scrollToScreen(page,position);   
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
		// Forward drags are blocked anywhere on the last page; backward drags need a positive
		// offset.
		if((distanceX>0&&currPage<pageCount)||(distanceX<0&&getScrollX()>0&&currPage>0&&position>=0)){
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
		// A backward fling from position 0 goes to slot 3 of the previous page, and a forward
		// fling from 3 goes to slot 0 of the next. At the first slot or the last-page end a
		// message shows and fling stays false, so ACTION_UP snaps the view back.
		if (Math.abs(velocityX)>150){
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX>0&&currPage>0&&position>=0) {
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
					return true;
				}
				
				AWLog.i(">>>>fling to left");
				fling=true;
				scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
			}else if(velocityX<0&&currPage<=pageCount){
				if(currPage==pageCount&&position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
					return true;
				}
				
				AWLog.i(">>>>fling to right");
				fling=true;
				scrollToScreen(position==3?currPage+1:currPage,position==3?0:position+1);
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
	public void setPosition(int position) {
		this.position = position;
	}

	public int getLastPageSize() {
		return lastPageSize;
	}

	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	} 
}
