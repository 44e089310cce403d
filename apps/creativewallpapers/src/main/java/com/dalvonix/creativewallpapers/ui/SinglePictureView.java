/*
 * Horizontal pager over pictures grouped four to a page, where each picture is addressed by a page
 * from 1 to pageCount and a position from 0 to 3 within that page. Slot (page-1)*4+position sits
 * at scroll x equal to that slot times the view width, and each child's tag names the slot it
 * fills. Touch goes through a GestureDetector: drags move the content, flings step one slot, and
 * lifting the finger without a fling snaps to the nearest slot. Each move starts a Scroller
 * animation that computeScroll plays out, and reports the new page and position to the
 * OnScreenChangeListener before they are stored.
 */
package com.dalvonix.creativewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.creativewallpapers.R;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	
	private int currPage;

	private int pageCount;
	
	/**
	 * Slot within currPage, from 0 to 3. Together with currPage it gives the slot index used for
	 * scrolling.
	 */
	private int position;
	
	/**
	 * Number of pictures on the last page, 1 by default. A forward fling stops at position
	 * lastPageSize-1 of page pageCount.
	 */
	private int lastPageSize=1;
	
	private Context context;
	
	private Scroller scroller;
	
	private boolean fling;
	
	private GestureDetector gestureDetector;
	
	private OnScreenChangeListener screenChangeListener;
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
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
		
	private void initView(Context context){
		this.context=context;
		scroller=new Scroller(context);
		gestureDetector=new GestureDetector(context, this);
	}

	/**
	 * Compares pages only: true when page is more than one away from currPage, whatever posi is.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi) {
		return Math.abs(page-currPage)>1;
	}
	
	public boolean isOutPageRange(int page) {
		return page<=0||page>pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page==currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child tag must be a non-null string of the form number_number, or the cast or
		// parse throws. For example, tag 2_1 at width 480 gives slot 5, which spans 2400 to 2880.
		// Placement does not depend on currPage, so children may come in any order.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag is "page_position"; each page holds 4 pictures side by side
			String[] temp=((String)child.getTag()).split("_");
			int page=Integer.parseInt(temp[0]);
			int posi=Integer.parseInt(temp[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(r-l, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(b-t, View.MeasureSpec.EXACTLY));
			int childleft=((page-1)*4+posi)*getWidth();
			int childright=((page-1)*4+posi+1)*getWidth();
			child.layout(childleft, 0, childright, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Feeding the detector first lets onFling set fling before the ACTION_UP check, and fling
		// is cleared after every lift.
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
	
	/**
	 * Animates over 500 ms and reports quickScreen every time, even to the same slot, before
	 * storing the new page and position. The target x uses the display width, so it matches
	 * onLayout only when the view is as wide as the display. Focus is cleared only when both the
	 * page and the position differ.
	 */
	public  void jumpToScreen(int whichScreen,int position) {
		if(getFocusedChild() != null&&whichScreen!=currPage&&position!=this.position) {
			getFocusedChild().clearFocus();
		}
		int newX=((whichScreen-1)*4+position) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(screenChangeListener!=null){
			screenChangeListener.quickScreen(whichScreen, position);
		}
		currPage=whichScreen;
		this.position=position;
	}
	
	/**
	 * Duration in ms is twice the distance in pixels, so one slot of 480 px takes 960 ms. Within
	 * the same page a higher position counts as next; across pages the page number decides the
	 * direction. Nothing is reported or stored when neither value changes.
	 */
	private  void scrollToScreen(int whichScreen,int position) {
		if(getFocusedChild() != null&&whichScreen!=currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((whichScreen-1)*4+position) * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if(currPage!=whichScreen||position!=this.position){
			if(screenChangeListener!=null){
				if(whichScreen==currPage){
					if(position>this.position){
						screenChangeListener.scrollToNext(whichScreen, position);
					} else {
						screenChangeListener.scrollToPrev(whichScreen, position);
					}
				} else {
					if(whichScreen>currPage){
						screenChangeListener.scrollToNext(whichScreen, position);
					}else {
						screenChangeListener.scrollToPrev(whichScreen, position);
					}
				}		
			}
			currPage=whichScreen;
			this.position=position;
		}
	}
	
	/**
	 * Rounds scroll x to the nearest slot, then splits it into a page and a position. Scroll x
	 * 2500 at width 480 gives (2500+240)/480 = 5, which is page 2, position 1. The result is not
	 * clamped, so it depends on onScroll keeping scroll x in range, and the width must be nonzero.
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		int whichScreen=(getScrollX()+ (screenWidth/2))/screenWidth;
		int whichSinglePage=whichScreen/4+1;
		int whichPosi=whichScreen%4;
		scrollToScreen(whichSinglePage,whichPosi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Passes only the page at the time of the tap, not the position.
		if(screenChangeListener!=null ){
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
		// Positive distanceX drags toward later slots and is allowed only while currPage is before
		// the last page. Backward drags also need scroll x above 0.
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
		final int minVelocity=150;
		// A positive velocity steps back one slot, wrapping from position 0 to position 3 of the
		// previous page. A negative velocity steps forward, wrapping from position 3 to position 0
		// of the next page, so page 2 position 3 goes to page 3 position 0. At the first picture,
		// or at the last page's last picture, a toast is shown and fling stays false, so ACTION_UP
		// snaps back.
		if(Math.abs(velocityX) > minVelocity){	
        	AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX>0&&currPage>0&&position>=0) {
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling=true;
					scrollToScreen(position==0?(currPage-1):currPage,position==0?3:position-1);
				}
			} else if (velocityX<0&&currPage<=pageCount) {
				if(currPage==pageCount&&position==(lastPageSize-1)){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling=true;
					scrollToScreen(position==3?(currPage+1):currPage,position==3?0:(position+1));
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

	/**
	 * Logged and stored as given; it takes effect at the next forward fling on the last page.
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
}
