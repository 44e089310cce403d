/*
 * Turns horizontal touch gestures into one-page-at-a-time paging across full-width children. Every
 * touch event goes to a GestureDetector: onScroll drags the content with scrollBy, onFling moves
 * one page, and when a finger lifts without a fling the view snaps to the nearest page. Page moves
 * run through the Scroller, and computeScroll applies one step per frame until it finishes. Pages
 * are numbered from 1, and initPage or the setters must supply currPage and pageCount before
 * gestures arrive. The listener hears each page change before currPage is updated.
 */
package com.dalvonix.nbawallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.nbawallpapers.R;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	/**
	 * The animation state that computeScroll reads on every frame; only startScroll calls in this
	 * class start it.
	 */
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;
	/**
	 * The page number, counted from 1, as set by initPage or the most recent page move.
	 */
	private int currPage;
	/**
	 * Stays 0 until initPage or setPageCount runs, and while it is 0 onScroll never moves forward.
	 */
	private int pageCount=0;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Set by onFling so that onTouchEvent's ACTION_UP skips snapping, then cleared on every
	 * ACTION_UP.
	 */
	private boolean fling;
	
	
	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	
	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public void initPage(int currPage,int pageCount){
		this.currPage=currPage;
		this.pageCount=pageCount;
	}

	private void initView(Context context) {
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * With currPage 5, pages 3 to 7 count as inside the range and page 8 does not.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page-currPage)>2;
	}
	
	/**
	 * Valid pages run from 1 to pageCount, so 0 and pageCount+1 both count as outside.
	 */
	public boolean isOutPageRange(int page) {
		return page<=0||page>pageCount;
	}

	public boolean isCurrPage(int page) {
		return page==currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			// Each child is measured to exactly the group's size, so every child fills one page.
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Children sit one width apart, starting at the slot of page currPage-1; with currPage
			// 3 and width 320, child 0 spans 640 to 960 and child 1 spans 960 to 1280.
			int start = ((currPage-1)+i)*getWidth();
			int end = ((currPage)+i)*getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the animation runs, and postInvalidate asks for
		// another frame, which calls computeScroll again.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs before the ACTION_UP check so that onFling can set the fling flag
		// first.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Always returns true so that the view keeps receiving the rest of the gesture.
		return (true);
	}


	/**
	 * Does not clamp whichScreen, animates for 500 ms, and reports the change through quickScreen
	 * rather than next or prev.
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null
				&& whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// For page 2 at width 320 the target is 640, and delta is the remaining distance from the
		// current scroll.
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// The listener gets the new page while getCurrPage still returns the old one.
		if (currPage != whichScreen) {
			
			if(screenChangeListener!=null){
				screenChangeListener.quickScreen(
						whichScreen,0);
			}
			
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null
				&& whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// 400 ms, shorter than jumpToScreen's 500 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			
			if(screenChangeListener!=null){
				// The direction is judged from the page number alone: a higher page calls
				// scrollToNext and a lower one calls scrollToPrev.
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen,0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest page: with width 320 and scrollX 500, (500+160)/320 = 2. A result
		// of 0 becomes 1, so snapping never targets below page 1, and a long drag past the last
		// page stops at pageCount.
		int whichScreen=(getScrollX() + (getWidth() / 2)) / getWidth();
		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		
		scrollToScreen(whichScreen==0?1:whichScreen);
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
		// Forwards taps with the current page; the false return has no effect because onTouchEvent
		// ignores the detector's result.
		if(screenChangeListener!=null){
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is positive when the finger moves left, which advances toward later pages;
		// these bounds use the current page number, not the scroll offset.
		if ((distanceX>0&&currPage < pageCount)||(distanceX<0&&getScrollX()>0&&currPage>1)) {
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
		// x 正 左 负 右
		if (Math.abs(velocityX) > 150) {
			// Positive velocityX means a rightward swipe toward the previous page. On page 1 only
			// a message is shown, and because fling stays false, ACTION_UP snaps back. Swipes at
			// 150 px/s or slower also fall through to that snap.
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) { // right
				// On the last page a leftward swipe shows a message instead of moving.
				if (currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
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
	

}
