/*
 * Pages horizontally through full-size children by touch. A GestureDetector sends drags to
 * onScroll and fast swipes to onFling, and a Scroller animates the offset that computeScroll
 * applies each frame. Pages run from 1 to pageCount, and currPage is the state that the range
 * checks, layout and snapping all read. A release that is not a fling snaps to the nearest page.
 * Each page change is reported to the OnScreenChangeListener as a next, previous or quick move.
 */
package com.dalvonix.friendquoteswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.friendquoteswallpapers.R;
import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private int pageCount = 0;
	private int currPage;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;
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
		gestureDetector = new GestureDetector(context, this);
	}
	/**
	 * True when page is more than two away from currPage; with currPage 5, pages 3 to 7 are in
	 * range, and 2 and 8 are out.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - currPage) > 2;
	}
	/**
	 * Valid pages run from 1 to pageCount inclusive, so 0 and anything above pageCount are out of
	 * range.
	 */
	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}
	public boolean isCurrPage(int page) {
		return page == currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			childView.setVisibility(View.VISIBLE); 
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Children sit side by side, starting at the slot for currPage. With currPage 3 and
			// width 480, child 0 spans 960 to 1440 and child 1 spans 1440 to 1920.
			childLeft = (currPage - 1 + i) * getWidth();
			int childRight = (currPage + i) * getWidth();
			childView.layout(childLeft, 0, childRight, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller is still animating, postInvalidate asks for another frame, which
		// calls this method again.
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
			// The flag set by onFling stops a second move on the same release. It is cleared on
			// every ACTION_UP so the next gesture starts fresh.
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		default:
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if(getFocusedChild() != null && whichScreen != currPage) getFocusedChild().clearFocus();
		// The target offset is whichScreen widths from zero. With width 480, whichScreen 2 and
		// scrollX 500, the view animates 460 pixels over 500 ms.
		int delta = getWidth() * whichScreen - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(currPage != whichScreen) {
			if(screenChangeListener != null) 
				screenChangeListener.quickScreen(whichScreen, 0);
			currPage = whichScreen;
		}
	}
	private void scrollToScreen(int whichScreen) {
		if(getFocusedChild() != null && whichScreen != currPage) getFocusedChild().clearFocus();
		int delta = getWidth() * whichScreen - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage != whichScreen) {
			if(screenChangeListener != null) {
				if(whichScreen > currPage) screenChangeListener.scrollToNext(whichScreen, 0);
				else screenChangeListener.scrollToPrev(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		// Adding half a width rounds to the nearest page slot, so scrollX 700 with width 480 gives
		// (700 + 240) / 480 = 1. The result is then clamped to the range 1 to pageCount.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		if(whichScreen == 0) whichScreen = 1;
		if(whichScreen > pageCount) whichScreen = pageCount;
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A positive distanceX means the finger moved left, so the content follows only while a
		// later page exists. A drag back needs a positive offset and a page before the current
		// one.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0 //move to right
				&& this.getScrollX() > 0 && currPage > 1)) {
			scrollBy((int)distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only swipes faster than 150 pixels per second change page. Slower ones fall through to
		// the snap on ACTION_UP. A positive velocity goes back one page, and at either end a toast
		// is shown instead.
		if (Math.abs(velocityX) > 150.0f) {
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				if (currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
				}
			}
		}return true;
	}
 
	@Override
	public boolean onDown(MotionEvent event) {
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
	
}
