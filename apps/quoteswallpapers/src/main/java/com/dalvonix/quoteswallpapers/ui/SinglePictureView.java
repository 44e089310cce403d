/*
 * Shows pictures in one horizontal strip where each page holds positions 0 to 3. Picture (page,
 * position) sits in slot (page-1)*4+position, at that slot times the view width. Children are
 * placed by their tags and drags move the strip through a GestureDetector. Flings step one
 * position at a time, wrapping from position 3 to position 0 of the next page and back, while the
 * ACTION_UP snap settles on the nearest slot. The listener is told of each move before currPage
 * and position are updated.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	private int pageCount = 0;
	/**
	 * Holds the number of positions on the final page and defaults to 1; onFling treats position
	 * lastPageSize-1 of page pageCount as the end of the strip.
	 */
	private int lastPageSize = 1;
	private int currPage;
	private int position;
	private Scroller scroller;
	private Context context;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private boolean fling;
	
	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * The positon argument is not read; the result is true only when the page is more than one
	 * away from currPage.
	 */
	public boolean isOutWillLoadPageRange(int pageIndex,int positon){
		int range = Math.abs(pageIndex-currPage);
		if(range > 1){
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
			// tag format: "<page>_<position>"
			String tag = (String)child.getTag();
			// If a child's tag is missing, is not a String or is not in that form, the cast, split
			// or parse throws during layout.
			String tmp [] = tag.split("_");
			int page = Integer.parseInt(tmp[0]);
			int posi = Integer.parseInt(tmp[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY));
			// Page 2, position 1 gives slot 5, so with width 480 the child spans 2400 to 2880.
			int leftMargin = ((page-1)*4+posi) * getWidth();
			int rightMargin = ((page-1)*4+posi + 1) * getWidth();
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
		return true;
	}

	/**
	 * load a current page
	 * 
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page,int posi) {
		// Focus is cleared only when both the page and the position differ from the current ones.
		if (getFocusedChild() != null&&page!=currPage&&posi!=position) {
			getFocusedChild().clearFocus();
		}
		// Uses the display width instead of getWidth, so this target matches onLayout only when
		// the view is as wide as the screen.
		final int newX = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// Unlike scrollToScreen, this calls the listener even when the page and position are
		// unchanged.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}
	
	/**
	 * scroll to a screen and notify the listener
	 * 
	 * @param page
	 * @param posi
	 */
	private void scrollToScreen(int page,int posi) {
		if (getFocusedChild() != null&&page!=currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((page-1)*4+ posi) * getWidth();
		final int delta = newX - getScrollX();
		// The duration grows with distance at two milliseconds per pixel, so a one-slot move of
		// 480 pixels takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		
		if (currPage != page||posi!=position) {
			if (screenChangeListener != null) {
				// Within a page the direction comes from the positions, and across pages it comes
				// from the page numbers; both are compared before the fields are overwritten.
				if(page == currPage){
					if(posi>position){
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else {
					if (page > currPage) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}
	
	/**
	 * Go to destination
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		//一屏中滑动后中心点的位置
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int page = whichScreen/4+1;
		int posi = whichScreen%4;
		scrollToScreen(page,posi);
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
		// Forward drags are allowed only while currPage is below pageCount; backward drags need a
		// positive scroll offset.
		if (distanceX > 0&&currPage<pageCount //两边
				|| (distanceX < 0&&getScrollX()>0&&currPage>0&&position>=0)) {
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
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0&&currPage>0&&position>=0) {
				// At page 1, position 0 only a message shows; fling stays false, so ACTION_UP
				// snaps to the nearest slot instead.
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 lands on position 3 of the previous page;
					// otherwise it moves to the previous position on the same page.
					scrollToScreen((position==0)?(currPage-1):currPage,(position==0)?3:position-1);
				}
			} else if(velocityX<0&&currPage<=pageCount) {
				// The forward end is position lastPageSize-1 on page pageCount; with lastPageSize
				// 2 that is position 1.
				if(currPage == pageCount&&position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Position 3 wraps to position 0 of the next page; any other position moves
					// one step forward on the same page.
					scrollToScreen((position==3)?(currPage+1):currPage,(position==3)?0:position+1);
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
