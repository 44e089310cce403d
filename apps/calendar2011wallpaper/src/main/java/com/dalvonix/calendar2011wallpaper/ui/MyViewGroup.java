/*
 * Horizontal pager whose children sit side by side, each one view wide, with pages numbered from
 * 1. Every touch event goes to a GestureDetector: drags move the content through onScroll, a fling
 * faster than 150 px/s moves one page, and lifting the finger without a fling snaps to the nearest
 * page. The Scroller holds each animated move and computeScroll applies it frame by frame. Page
 * changes are reported to the OnScreenChangeListener before currPage is updated. Call initPage
 * before layout, because onLayout places children relative to currPage.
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

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{

	private GestureDetector gestureDetector;

	private Scroller scroller;

	private int currPage;

	private boolean fling;

	private int pageCount = 0;

	private OnScreenChangeListener screenChangeListener;
	
	private Context context;

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * True when the page is more than two pages from the current one, e.g. page 6 while on page 3.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return Math.abs(page-currPage) > 2;
	}
	
	/**
	 * Valid pages run from 1 to pageCount, so 0 and pageCount+1 are both out of range.
	 */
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
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i fills the slot at index currPage-1+i, so the first child sits in the current
			// page's slot; e.g. currPage 3 and a 480-px width put child 0 at 960..1440 and child 1
			// at 1440..1920.
			int cl = (currPage - 1 + i) * getWidth();
			int cr = (currPage + i) * getWidth();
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
		// onFling runs inside this call, so on the same ACTION_UP the fling flag is already set
		// and the snap below is skipped; the flag is then cleared for the next gesture.
		gestureDetector.onTouchEvent(event);
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			if(!fling){
				snapToDestination();
			}
			fling = false;
		}
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}
	
	public void jumpToScreen(int whichScreen) {
		if(getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// The target scroll x is width times the screen number, e.g. screen 2 at a 480-px width is
		// 960.
		final int delta = getWidth()*whichScreen - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		
		// The listener is called while currPage still holds the old page.
		if(currPage != whichScreen){
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;	
		}
	}

	private void scrollToScreen(int whichScreen) {
		if(getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = getWidth()*whichScreen - getScrollX();
		// Same move as jumpToScreen but over 400 ms, and the listener is told the direction
		// instead of a jump.
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage != whichScreen){
			if (screenChangeListener != null) {
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen,0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;	
		}
	}
	
	private void snapToDestination() {
		// Adding half a width rounds to the nearest screen: scrollX 700 at a 480-px width gives
		// (700+240)/480 = 1. The result is then capped at pageCount and raised from 0 to 1.
		int whichScreen = (getScrollX() + (getWidth() /2)) / (getWidth());
		whichScreen = Math.min(whichScreen, pageCount);
		whichScreen = (whichScreen == 0)?1:whichScreen;
		scrollToScreen(whichScreen);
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
	public boolean onScroll(MotionEvent e1, final MotionEvent e2,
			float distanceX, float distanceY) {
		// A positive distanceX means the finger moved left, toward the next page; backward drags
		// need a positive scroll offset and a current page above 1.
		if((distanceX>0 && currPage<pageCount) || (distanceX<0 && getScrollX()>0 && currPage>1)){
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
			// A positive velocityX means the finger moved right, so the previous page is shown; at
			// either end a message is shown instead of scrolling.
			if(velocityX>0) { // to left
				if(currPage == 1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			}else if(velocityX < 0) { // to right
				if(currPage == pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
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
}
