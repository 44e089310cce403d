/*
 * A horizontal pager that places each child one screen wide at a slot worked out from its
 * "page_position" tag, with four slots to a page and pages counted from 1. Touches go to a
 * GestureDetector: drags move the content, a fast fling steps one slot forward or back, and
 * lifting a finger without a fling snaps to the nearest slot. currPage and position name the shown
 * slot, and pageCount and lastPageSize set the limits. Each move to a new slot is reported to the
 * OnScreenChangeListener as scrollToNext, scrollToPrev or quickScreen, and state updates only
 * after the listener is called.
 */
package com.dalvonix.funnyquotespics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnyquotespics.R;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	/**
	 * currPage counts from 1 and position is the slot within that page, 0 to 3.
	 */
	private int currPage,position;
	private int pageCount = 0;
	/**
	 * The number of slots on the last page; a forward fling stops at slot lastPageSize-1 of page
	 * pageCount.
	 */
	private int lastPageSize = 1;
	private Scroller scroller;
	private boolean fling;
	private GestureDetector gestureDetector;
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
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	public boolean isOutWillLoadPageRange(int page,int position){
		// Only the page distance is tested and position is ignored: with currPage 3, pages 2 to 4
		// are in range.
		return Math.abs(page-currPage)>1?true:false;
	}
	public boolean isOutPageRange(int page){
		return page<=0||page>pageCount?true:false;
	}
	public boolean isCurrPage(int page){
		return page==currPage?true:false;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// child tag has the form "page_position", four positions per page
			String[] str = ((String)child.getTag()).split("_");
			int page = Integer.parseInt(str[0]);
			int posi = Integer.parseInt(str[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(r - l, b - t);
			// Worked example: page 2, slot 1, width 480 gives ((2-1)*4+1)*480 = 2400 to 2880, so
			// slot order is also scroll order.
			int left = ((page-1)*4 + posi) * getWidth();
			int right = ((page-1)*4+posi +1) * getWidth();
			child.layout(left, 0,right, getHeight());
		}
	}
	@Override
	public void computeScroll() {
		// Returns true while the scroller is still animating; each frame scrolls and posts another
		// invalidate to ask for the next one.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees the event first, so onFling can set fling before ACTION_UP is handled
		// here; the snap is then skipped and does not override the fling's scroll.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();
			fling = false;
		}
		return true;
	}
	
	public void jumpToScreen(int page,int i) {
		if (getFocusedChild() != null && page != currPage && i != position) {
			getFocusedChild().clearFocus();
		}
		// Uses the display width, not getWidth() as the other paths do, and a fixed 500 ms.
		// quickScreen receives the new page and slot while the getters still return the old ones.
		final int delta = ((page-1)*4+i) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(screenChangeListener!=null){
			screenChangeListener.quickScreen(page, i);
		}
		currPage = page;
		position = i;
	}
	private void scrollToScreen(final int page,final int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = ((page-1)*4+posi) * getWidth() - getScrollX();
        // The duration is twice the distance in pixels: 480 px takes 960 ms, and no distance gives
        // no animation.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		// The listener is told only when the slot changes. Direction is decided by page first, and
		// by slot only when the page is the same.
		if(page!=currPage||posi!=position){
			if(screenChangeListener!=null){
				if(page==currPage){
					if(posi > position){
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else if(page>currPage){
					screenChangeListener.scrollToNext(page, posi);
				}else{
					screenChangeListener.scrollToPrev(page, posi);
				}
				
			}
			currPage = page;
			position = posi;
		}
	}
	private void snapToDestination() {
		// Rounds to the nearest screen: scrollX 2200 with width 480 gives (2200+240)/480 = 5,
		// which is page 2, slot 1.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		int toPage = whichScreen/4+1;
		int posi = whichScreen%4;
		scrollToScreen(toPage,posi);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null){
			// Passes the current page, not the slot that was tapped.
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Dragging forward needs currPage below pageCount, so on the last page only a fling moves
		// forward. Dragging back stops at scroll 0.
		if((distanceX > 0 && currPage< pageCount)){
			scrollBy((int) distanceX, 0);
		}else if(distanceX < 0 && getScrollX()>0 && currPage>0 && position>=0 ){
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
		// Below 150 px/s no step happens, and ACTION_UP snaps back instead. A positive velocityX
		// means the finger moved right, which steps back.
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0 && currPage>0 && position>=0) {
				// At the first slot a toast is shown and fling stays false, so the release snaps
				// back into place.
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					// Slot 0 wraps to slot 3 of the previous page.
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
			} else if (velocityX < 0 && currPage<=pageCount) {
				// With lastPageSize 1, the last slot is position 0 of page pageCount.
				if(currPage==pageCount && position == lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
					// Slot 3 wraps to slot 0 of the next page.
					scrollToScreen(position==3?currPage+1:currPage,position==3?0:position+1);
				}
			}
		}
		return true;
	}
	public int getCurrPage() {
		return currPage;
	}
	/**
	 * These setters change state only; nothing scrolls and no listener is called.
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
