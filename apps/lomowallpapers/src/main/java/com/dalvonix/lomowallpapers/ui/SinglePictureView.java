/*
 * Horizontal pager for single pictures grouped four to a page: each picture has a page from 1 and
 * a position from 0 to 3, mapped to the linear index (page-1)*4+position, whose scroll offset is
 * that index times the width. Drags scroll directly, flings step one picture and wrap across page
 * boundaries, and a release without a fling snaps to the nearest picture. Every move updates
 * currPage and position together and reports its direction through the OnScreenChangeListener.
 */
package com.dalvonix.lomowallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lomowallpapers.R;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	// Used to transition between screens
	private Scroller scroller;

	private GestureDetector gestureDetector;

	// Which screen is currently displayed?

	private int currPage;

	// There are this many screens, we'll let you set this and we will fill in
	// all the blanks
	private int pageCount;
	private int position;//page里的pos
	/**
	 * Number of pictures on the last page; the forward fling stops at position lastPageSize-1
	 * there. Stays 1 until setLastPageSize is called.
	 */
	private int lastPageSize = 1;
	

	private boolean fling;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener){
		this.screenChangeListener = screenChangeListener;
	}
	
	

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	//TODO:防止内存隔页加载过多
	public boolean isOutWillLoadPageRange(int page,int posi){
		// Only page distance counts and posi does not enter the result, so pictures on the current
		// page and the pages on either side are in range.
		return Math.abs(page-currPage) > 1;
	}
	public boolean isOutPageRange(int page){
		return page>0&&page <= pageCount?false:true;
	}
	public boolean isCurrPage(int page){
		return page==currPage;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Layout all child views
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Each child's tag must be a String of the form page_position, such as 2_3; any other
			// tag makes this loop throw. 2_3 gives index 7, so with width 480 that child spans
			// 3360 to 3840.
			String[] tag = ((String)child.getTag()).split("_");
			int page =  Integer.parseInt(tag[0]);
			int posi =  Integer.parseInt(tag[1]);
			child.setVisibility(View.VISIBLE);
			// measure
			child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			
			childLeft = ((page-1)*4 + posi + 0) * getWidth();
			int childRight = ((page-1)*4 + posi + 1) * getWidth();
			child.layout(childLeft, 0, childRight, getHeight());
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
		case MotionEvent.ACTION_MOVE:
			break;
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

	public void jumpToScreen(int page,int i) {
		// Focus is cleared only when both the page and the position differ.
		if ((getFocusedChild() != null)&&(page != currPage) && (i!=position)) {
			getFocusedChild().clearFocus();
		}
		// The target x uses the display width in pixels, not getWidth(). The listener is called
		// and the state updated even when the target is the current picture.
		final int newX = ((page-1)*4 + i) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
			if (screenChangeListener != null){
				screenChangeListener.quickScreen(page,i);
			}
			currPage = page;
			position = i;
	}

	private void scrollToScreen(int page,int posi) {

		if ((getFocusedChild() != null) && (page != currPage)) {
			getFocusedChild().clearFocus();
		}

		final int newX = ((page-1)*4 + posi)*getWidth();
		final int delta = newX - getScrollX();
		// Duration grows with distance at 2 ms per pixel: one 480-pixel step takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();	
		if(currPage != page || posi!=position){
			if (screenChangeListener !=null){
				// Within one page the direction comes from the positions; across pages it comes
				// from the page numbers.
				if (page == currPage){
					if (posi> position){
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else{
					if (page > currPage){
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds scrollX to the nearest picture index and splits it into page and position, with
		// no clamping to pageCount. Width 480 and scrollX 3500 give (3500+240)/480 = 7, so page 2,
		// position 3.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		
		
		//whichScreen /4+1
		int page = whichScreen/4+1;
		int position = whichScreen%4;
		scrollToScreen(page,position);
	}

	

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null){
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
		// Forward drags stop once currPage reaches pageCount, even with pictures left on that
		// page; backward drags need a positive scrollX.
		if ((distanceX > 0 && currPage < pageCount ) ||
		(distanceX < 0 && getScrollX() > 0 && currPage>0&&position>=0)) {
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
			if (velocityX > 0) {
//				fling to left
				if (currPage <= 0||position<0){
					return true;
				}
				if ( position==0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
					
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page.
					scrollToScreen(position == 0 ? currPage - 1:currPage, position == 0 ? 3:position-1);
				}
			} else if (velocityX < 0) {
//				fling to right
				if (currPage > pageCount ){
					return true;
				}
				// The last picture is position lastPageSize-1 of page pageCount; there only a
				// message is shown, and snapping on release still runs.
				if (currPage == pageCount && position == lastPageSize-1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from position 3 wraps to position 0 of the next page.
					scrollToScreen(position == 3 ? currPage+1 : currPage, position == 3 ? 0 : position+1);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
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
