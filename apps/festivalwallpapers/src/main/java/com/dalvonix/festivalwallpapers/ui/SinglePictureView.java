/*
 * Shows pictures in a horizontal strip of single-width slots grouped four to a page, tracking the
 * visible one as a 1-based page and a 0-based position within it. Touches go to a GestureDetector
 * whose callbacks drag the strip, fling one slot left or right, or, on a lift without a fling,
 * snap to the nearest slot. Moves animate through a Scroller stepped by computeScroll, then update
 * currPage and position and report to the OnScreenChangeListener. pageCount and lastPageSize, the
 * picture count on the last page, bound flings and drags.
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

public class SinglePictureView extends ViewGroup implements android.view.GestureDetector.OnGestureListener {

	private int pageCount;
	private Scroller scroller;
	private int currPage,position;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private boolean fling;
	private Context context;
	/**
	 * Defaults to 1, so until set the last page ends at position 0.
	 */
	private int lastPageSize = 1;
	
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
	
    public void setScreenChangeListener(OnScreenChangeListener screenChangeListener){
    	this.screenChangeListener = screenChangeListener;
    }
	
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	
	
	/**
	 * 当前页与子页的差距
	 * @param page
	 * @param posi
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page,int posi){
		// With currPage 3, pages 2 to 4 give false and 1 or 5 give true.
		if(Math.abs(page-currPage)>1){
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
	
	/**
	 * 子视图的tag格式为"页_位置",每页4张图片.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int page,posi;
		for(int i=0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            
            // Each child needs a string tag of two integers joined by an underscore, or layout
            // throws; tag 3_2 maps to slot (3-1)*4+2 = 10, so with width 480 it spans 4800 to
            // 5280.
            String[] tags = ((String)child.getTag()).split("_");
            page = Integer.parseInt(tags[0]);
        	posi = Integer.parseInt(tags[1]);
            
            child.setVisibility(View.VISIBLE);
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            
            final int startIndex = ((page-1)*4+posi) * getWidth();
            final int endIndex = ((page-1)*4+posi+1) * getWidth();
            child.layout(startIndex, 0, endIndex, getHeight());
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
        
        return true;
	}

	public void jumpToScreen(int page,int posi) {
		final View focusedChild = getFocusedChild();
		// Focus is cleared only when both page and position differ from the current ones.
		if (focusedChild != null && page != currPage && posi != position) {
			focusedChild.clearFocus();
		}
		
		// Position is computed from the screen width rather than the view width.
		final int newX = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels;
		
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(screenChangeListener != null){
			// quickScreen fires on every call, even when the target equals the current picture.
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}
	
	private void scrollToScreen(int page,int posi) {
		final View focusedChild = getFocusedChild();
		if (focusedChild != null && page != currPage) {
			focusedChild.clearFocus();
		}
		
		final int newX = ((page-1)*4+posi) * getWidth();
		final int delta = newX - getScrollX();
		// Duration is twice the distance in milliseconds: a 480-pixel move takes 960 ms, and a
		// zero move ends at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if(currPage != page || posi != position){
			if(screenChangeListener != null){
				// On the same page the direction comes from position, otherwise from page, so page
				// 2 position 0 after page 1 position 3 is reported as next.
				if(page==currPage){
					if(posi>position){
						screenChangeListener.scrollToNext(page,posi);
					}else{
						screenChangeListener.scrollToPrev(page,posi);
					}
				}else{
					if(page>currPage){
						screenChangeListener.scrollToNext(page,posi);
					}else{
						screenChangeListener.scrollToPrev(page,posi);
					}	
				}
			}
			// State changes only when the target differs, so a snap back to the same picture
			// leaves both fields as they were and calls no listener.
			currPage = page;
			position = posi;
		}
	}
	
    private void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds the offset to the nearest slot and splits it into page and position: width 480
        // and scroll 2500 give slot 5, which is page 2, position 1.
        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
        
        int currPage = whichScreen/4+1;
        int position = whichScreen%4;
        scrollToScreen(currPage,position);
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
		// Forward drags are allowed while currPage is below pageCount, backward ones while the
		// scroll offset is above 0.
		if((distanceX>0&&currPage<pageCount)||(distanceX < 0 && getScrollX() > 0  && currPage > 0 && position>=0)){
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(Math.abs(velocityX) > 150.0F){
			AWLog.i("currPage:"+currPage+"position:"+position);
			if(velocityX > 0 && currPage > 0  && position>=0){
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					// A left fling from position 0 moves to position 3 of the previous page, for
					// example page 2 position 0 to page 1 position 3; otherwise it steps back one
					// position.
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
			}else if(velocityX < 0 && currPage <= pageCount){
					// The strip ends at position lastPageSize-1 of page pageCount; a fling there
					// shows a toast and leaves fling unset, so the lift still snaps.
					if(currPage==pageCount&&position==lastPageSize-1){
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
