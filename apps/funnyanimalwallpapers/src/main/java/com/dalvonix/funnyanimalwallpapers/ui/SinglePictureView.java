/*
 * Pages pictures horizontally in groups of four screens, addressing each screen by a page from 1
 * and a position from 0 to 3, so its slot is (page - 1) * 4 + position view widths. Each child
 * names its slot through a "page_position" tag that onLayout parses. Drags scroll freely, and a
 * fast fling steps one screen, wrapping between position 3 and the next page's position 0. A
 * release without a fling snaps to the nearest screen, and every move animates through the
 * Scroller and computeScroll and is reported to the listener.
 */
package com.dalvonix.funnyanimalwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnyanimalwallpapers.R;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;

/**
 * 
 * @ClassName: SinglePictureView
 * @Description: 大图单次循环展示
 */
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{

	private Scroller scroller;
	
	private GestureDetector gestureDetector;
	
	private int currPage;
	
	private int position;
	
	private int pageCount;
	
	/**
	 * Number of screens on the final page; a forward fling stops at position lastPageSize - 1 of
	 * page pageCount.
	 */
	private int lastPageSize = 1;
	
	private OnScreenChangeListener screenChangeListener;
	
	private boolean fling;
	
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
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener){
		this.screenChangeListener = screenChangeListener;
	}
	
	
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * True when page is more than one page from currPage; with currPage 3, pages 2 to 4 are in
	 * range.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi){
		return ( Math.abs(page - currPage) > 1);
	}
	
	public boolean isOutPageRange(int page){
		return (page <= 0 || page > pageCount);
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left,right;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			
			// tag is "page_position"
			String tag = (String) child.getTag();
			// Every child needs a String tag of two integers joined by '_'; a missing or malformed
			// tag throws here during layout.
			String[]  tagParts = tag.split("_");
			int page = Integer.parseInt(tagParts[0]);
			int position = Integer.parseInt(tagParts[1]);
			
			
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Tag "2_3" gives slot (2 - 1) * 4 + 3 = 7, so the child spans 7 to 8 view widths.
			left = ((page-1)*4+position) * getWidth();
			right = ((page-1)*4+position+1) * getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);// 移动到特定位置
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		}
		return true;
	}
	
	public void jumpToScreen(int page , int position) {
		if (getFocusedChild() != null && page != currPage && position != this.position ) {
			getFocusedChild().clearFocus();
		}
		// The offset is measured with the display width rather than the view width; quickScreen
		// fires even when page and position are unchanged, before both fields are updated.
		int delta = (page-1)*4*getResources().getDisplayMetrics().widthPixels + position*getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0,500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, position);
		}
		//更新当前page
		currPage = page;
		this.position = position;
	}

	private void scrollToScreen( int page ,int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = ( (page-1)*4+posi )* getWidth() - getScrollX();
		// Duration is twice the distance in milliseconds, so a 540-pixel move takes 1080 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0,Math.abs(delta)*2);
		invalidate();
		// Within one page the direction comes from comparing positions, and across pages from
		// comparing page numbers; the listener still sees the old currPage and position.
		if (currPage != page || posi != position ) {
			if (screenChangeListener != null) {
				if ( page == currPage ){
					if ( posi > position){
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else{
					if ( page > currPage ) {
						screenChangeListener.scrollToNext(page, posi);
					}
					else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		int whichScreen = ((getScrollX() + (getWidth() / 2)) / getWidth());
		// With width 1080 and scrollX 5000, whichScreen is (5000 + 540) / 1080 = 5, giving page 2
		// and position 1.
		int page = (whichScreen / 4)+1;
		int position = whichScreen % 4;
		scrollToScreen(page, position);
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only the page number is passed; the position within it is not.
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
		if ( ( distanceX > 0 && currPage < pageCount)
				|| ( distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0))
			scrollBy((int) distanceX, 0);
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if ( Math.abs(velocityX) > 150 ) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0 && currPage > 0 && position >= 0 ){//往左划
				if ( position == 0 && currPage == 1 ){ // 第一张
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}
				else{
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page, so
					// page 2 position 0 goes to page 1 position 3.
					scrollToScreen(position == 0 ? currPage - 1 : currPage ,position == 0 ? 3 : position - 1);
				}
			}
			else if( velocityX < 0 && currPage <= pageCount ) {//往右划
				// Page pageCount at position lastPageSize - 1 is the end; with lastPageSize 2 that
				// is position 1.
				if ( currPage == pageCount && position == lastPageSize-1 ){ // 最后一张
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}
				else{
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from position 3 wraps to position 0 of the next page.
					scrollToScreen(position == 3 ? currPage + 1 : currPage ,position == 3 ? 0 : position + 1);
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
