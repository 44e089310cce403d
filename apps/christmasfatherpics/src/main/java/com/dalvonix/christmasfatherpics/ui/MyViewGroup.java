/*
 * Provides a horizontal pager whose pages are numbered from 1 and placed one view width apart, so
 * page p is shown at scroll offset p times the width. Touch events go through a GestureDetector. A
 * drag moves the content directly within the first and last page, a fast fling moves one page, and
 * a release without a fling snaps to the nearest page. Both kinds of page move animate through one
 * Scroller that computeScroll advances frame by frame. Each move then tells the
 * OnScreenChangeListener and updates currPage. Children are laid out around currPage, so initPage
 * should set currPage and pageCount before layout.
 */
package com.dalvonix.christmasfatherpics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.christmasfatherpics.R;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;

/**
 * 
 *         主要是用来定义viewgroup在用到的特殊情况,如：用scroller滑动等
 * 
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	/**
	 * Current page, counted from 1. It changes only when a page move starts, not while a drag is
	 * in progress.
	 */
	private int currPage;
	private int pageCount = 0;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling when it starts a page move, so the ACTION_UP branch skips its own snap for
	 * that gesture.
	 */
	private boolean fling;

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

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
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
	
	public boolean isOutWillLoadPageRange(int page){
		// True when the page is more than two pages from currPage; with currPage 3, page 6 is out
		// of range and page 5 is not.
		return Math.abs(page - currPage) > 2;
	}
	
	public boolean isOutPageRange(int page){
		return page <= 0 || page > pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int x = 0; x < getChildCount(); x++) {
			View view = getChildAt(x);
			view.setVisibility(View.VISIBLE);
			view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child x fills slot currPage - 1 + x, so child 0 is the page before the current one.
			// With currPage 3 and width 480, child 0 spans 960 to 1440, and child 1, shown at
			// offset 1440, is the current page.
			int w = (currPage - 1 + x ) * getWidth();
			int wb = (currPage + x ) * getWidth();
			view.layout(w, 0, wb, getHeight());

		}
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the scroller's next position and asks for another redraw until the
		// animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector runs before the switch, so a fling found on this same ACTION_UP has already
		// set fling when it is checked below.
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
			// Reset here so the next gesture starts without the flag.
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (this.getFocusedChild() != null && whichScreen != currPage) {
			this.getFocusedChild().clearFocus();
		}
		final int scrollX = this.getScrollX();
		// The target offset is whichScreen times the width, and the scroller animates the
		// difference from the current offset over 500 ms.
		final int delta = whichScreen * getWidth() - scrollX;
		scroller.startScroll(scrollX, 0, delta, 0, 500);
		invalidate();

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The listener is called before currPage changes. It receives the new page, with
				// position 0.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (this.getFocusedChild() != null && whichScreen != currPage) {
			this.getFocusedChild().clearFocus();
		}
		final int scrollX = this.getScrollX();
		final int delta = whichScreen * getWidth() - scrollX;
		scroller.startScroll(scrollX, 0, delta, 0, 400);
		invalidate();

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The direction is decided against the old currPage, before currPage is
				// overwritten.
				if (whichScreen > currPage)
					screenChangeListener.scrollToNext(whichScreen,0);
				else
					screenChangeListener.scrollToPrev(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		int currentXscreen = getScrollX();
		// Rounds to the nearest page boundary. With width 480, offset 1000 gives (1000 + 240) /
		// 480 = 2, and offset 100 gives 0.
		int whichScreen = (currentXscreen + getWidth() / 2) / getWidth();
		whichScreen = Math.min(whichScreen, pageCount);
		// The page is capped at pageCount, and 0 is turned into 1 because pages start at 1.
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * 滑动时要控制在第一页与最后一页
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
		// distanceX is positive when the finger moves left, which scrolls toward higher pages;
		// that is allowed only before the last page. Backward scrolling needs a positive offset
		// and a current page above 1.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && this.getScrollX() > 0 && currPage > 1)) {
			this.scrollBy((int) distanceX, 0);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,
						   float velocityX, float velocityY) {
		// A fling must exceed 150 pixels per second. A slower fling leaves fling false, so the
		// release snaps instead.
		if (Math.abs(velocityX) > 150) {
			// A positive velocity is a swipe to the right and goes back one page. On page 1 only a
			// toast is shown, and the release then snaps.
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
		}
		return true;
	}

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

}
