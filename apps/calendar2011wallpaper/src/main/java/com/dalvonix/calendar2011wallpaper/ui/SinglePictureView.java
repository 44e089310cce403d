/*
 * Horizontal pager in which every picture fills one slot a view wide, and pages group four
 * pictures, so a picture's slot index is (page-1)*4+position with position 0 to 3. Children carry
 * a "page_position" string tag that onLayout parses to place them. Touches go through a
 * GestureDetector as drags, flings above 150 px/s and snap-on-release, and the Scroller animates
 * each move through computeScroll. Flings step one picture at a time, crossing to the next or
 * previous page at positions 3 and 0, and stop at page 1 position 0 and at the last page's
 * position lastPageSize-1. The OnScreenChangeListener hears of each move before currPage and
 * position change.
 */
package com.dalvonix.calendar2011wallpaper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.calendar2011wallpaper.R;
import com.dalvonix.calendar2011wallpaper.util.AWLog;
import com.dalvonix.calendar2011wallpaper.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{

	private GestureDetector gestureDetector;

	private Scroller scroller;

	private int currPage;
	private int position;

	private boolean fling;

	private int pageCount = 0;
	/**
	 * Count of pictures on the last page; the right-fling limit is position lastPageSize-1 of page
	 * pageCount.
	 */
	private int lastPageSize = 1;

	private OnScreenChangeListener screenChangeListener;
	
	private Context context;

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
	
	/**
	 * Only the page matters here: true when it is more than one page from the current one.
	 */
	public boolean isOutWillLoadPageRange(int page,int position){
		return Math.abs(page-currPage) > 1;
	}
	
	public boolean isOutPageRange(int page){
		return page <= 0 || page > pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// each child is tagged "page_position"; a page holds 4 pictures
			String tag = (String) child.getTag();
			// A missing or non-string tag, or parts that are not integers, throws here during
			// layout.
			String[] pos = tag.split("_");
			int cpage = Integer.parseInt(pos[0]);
			int cposition = Integer.parseInt(pos[1]);

			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// For example, tag "2_1" at a 480-px width gives slot 5, laid out from 2400 to 2880.
			int cl = ((cpage - 1)*4 + cposition) * getWidth();
			int cr = ((cpage - 1)*4 + cposition + 1) * getWidth();
			child.layout(cl, 0, cr, getHeight());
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
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			if(!fling){
				snapToDestination();
			}
			fling = false;
		}
		return true;
	}
	
	public void jumpToScreen(int page,int position) {
		if(getFocusedChild() != null && page != currPage && position!= this.position) {
			getFocusedChild().clearFocus();
		}
		// The target x uses one screen width per picture, not getWidth(). For example, page 2
		// position 1 on a 320-px screen gives 1600.
		final int delta = (getResources().getDisplayMetrics().widthPixels * ((page-1)*4 + position)) - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Unlike scrollToScreen, the listener is told even when the page and position do not
		// change.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page,position);
		}
		currPage = page;	
		this.position = position;
	}

	private void scrollToScreen(int page,int position) {
		if(getFocusedChild() != null && page != currPage ) {
			getFocusedChild().clearFocus();
		}
		final int delta = ((page-1)*4 + position)*getWidth()-getScrollX();
		// The animation lasts 2 ms per pixel of distance, so a 480-px move takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if(currPage != page || position!= this.position){
			if (screenChangeListener != null) {
				// On the same page the direction comes from the position; otherwise it comes from
				// the page.
				if(page == currPage){
					if(position>this.position){
						screenChangeListener.scrollToNext(page,position);
					}else{
						screenChangeListener.scrollToPrev(page,position);
					}
				}else if (page > currPage) {
					screenChangeListener.scrollToNext(page,position);
				} else {
					screenChangeListener.scrollToPrev(page,position);
				}
			}
			currPage = page;
			this.position = position;
		}
	}
	
	private void snapToDestination() {
		// Rounds to the nearest slot and splits it into page and position: scrollX 2300 at a
		// 480-px width gives slot (2300+240)/480 = 4, which is page 2 position 0.
		int whichScreen = (getScrollX() + (getWidth() /2)) / (getWidth());
		int page = whichScreen / 4 +1;
		int position = whichScreen % 4;
		scrollToScreen(page,position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null){
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {
		
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// Forward drags need a later page; backward drags need a positive scroll offset.
		if((distanceX>0 && currPage<pageCount) 
				|| (distanceX<0 && getScrollX()>0 && currPage>0 && position >=0)
				){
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
		if ( Math.abs(velocityX) > 150 ){
			AWLog.i("currPage:"+currPage+"position:"+position);
			if(velocityX>0 && currPage>0 && position >=0) { // to left
				if(position == 0 && currPage == 1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page, e.g.
					// page 2 position 0 goes to page 1 position 3.
					scrollToScreen(position == 0?(currPage - 1):currPage, position==0?3:position -1);
				}
			}else if(velocityX < 0 && currPage <= pageCount) { // to right
				if(currPage == pageCount && position == lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from position 3 moves to position 0 of the next page.
					scrollToScreen(position == 3?(currPage+1):currPage, position==3?0:position +1);
				}
			}
		}
		return true;
	}

	/**
	 * @return the currPage
	 */
	public int getCurrPage() {
		return currPage;
	}

	/**
	 * @param currPage the currPage to set
	 */
	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

	/**
	 * @return the pageCount
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * @param pageCount the pageCount to set
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the lastPageSize
	 */
	public int getLastPageSize() {
		return lastPageSize;
	}

	/**
	 * @param lastPageSize the lastPageSize to set
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
}
