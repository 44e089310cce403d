/*
 * Turns horizontal swipes into paging between full-size children, with pages numbered from 1 to
 * pageCount. Every touch goes to a GestureDetector that calls back into this view: onScroll drags
 * the content, and onFling moves one page and sets the fling flag. On finger-up, onTouchEvent
 * snaps to the nearest page unless a fling already moved it. Page moves run through a Scroller
 * that computeScroll advances each frame, and each page change is reported to the
 * OnScreenChangeListener before currPage is updated. initPage or the setters must supply currPage
 * and pageCount first, since layout and the edge checks read them.
 */
package com.dalvonix.coolcolorwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.coolcolorwallpapers.R;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	/** 
	 * when move finger , change page, after change page immediately set this as current page 
	 */
	private int currPage;
	/** all page count	 */
	private int pageCount = 0;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Set by onFling when it starts a page move and cleared on every finger-up, so onTouchEvent
	 * does not also snap.
	 */
	private boolean fling;

	/**
	 * Kept for the toasts shown when a fling hits the first or last page.
	 */
	private Context context;
	
	private OnScreenChangeListener screenChangeListener;
	
	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * Only stores the two values; it neither scrolls nor requests a layout.
	 */
	public void initPage(int currentScreen, int pageCount) {
		this.currPage = currentScreen;
		this.pageCount = pageCount;
	}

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
	
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * True when page is more than two away from currPage; with currPage 5, pages 3 through 7 count
	 * as in range.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - currPage) > 2;
	}
	
	/**
	 * Valid pages run from 1 to pageCount inclusive, so 0 and negative numbers are out.
	 */
	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}
	
	public boolean isCurrPage(int page) {
		return page == currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Each child is forced visible and measured to exactly the group's size before it is
		// placed.
		for (int i = 0 ; i < getChildCount() ; i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			// Child i takes the slot currPage - 1 + i widths from the left; with currPage 3 and
			// width 480, child 0 spans 960–1440 and child 1 spans 1440–1920.
			int start = getWidth() * (this.currPage - 1 + i);
			int end = getWidth() * (this.currPage + i);
			child.layout(start, 0, end, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		// While the scroller is still animating, apply its current x and post another invalidate
		// so this runs again on the next frame; once it finishes, nothing more is posted.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first, so onFling can set fling before the ACTION_UP case
		// below reads it.
		gestureDetector.onTouchEvent(event);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// A drag that ended without a page-changing fling settles on the nearest page; this
			// includes a fling refused at an edge.
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}
	
	/**
	 * Animates over 500 ms to whichScreen times the width, and reports the change as quickScreen
	 * rather than as next or previous.
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null
				&& whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();	// Redraw UI

		// The listener runs while currPage still holds the old page, so getCurrPage inside the
		// callback returns the page being left.
		if (this.currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen,0);
			}
			this.currPage = whichScreen;
		}
	}
	
	/**
	 * Same move as jumpToScreen but over 400 ms, and it reports the direction to the listener.
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null
				&& whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();	// Redraw UI

		if (this.currPage != whichScreen) {
			if (screenChangeListener != null ) {
				// Direction is judged against currPage before currPage is overwritten below.
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen,0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			this.currPage = whichScreen;
		}
	}
	
	/**
	 * Set current screen, automatically compute the current screen according to movement
	 */
	private void snapToDestination() {
		// Rounds to the nearest page at half a width. With width 480 and scrollX 700, (700 + 240)
		// / 480 = 1. A result of 0 is raised to 1, and one past pageCount is lowered to it.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		whichScreen = Math.min(whichScreen, pageCount);
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX is the previous x minus the current x, so a positive value means the finger
		// moved left and the content advances. Forward drags stop on the last page, and backward
		// drags stop at scroll 0 or on page 1. The cast drops fractions, so a 0.8 px move scrolls
		// nothing.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only horizontal flings faster than 150 pixels per second count; slower ones fall through
		// to the snap on finger-up.
		if (Math.abs(velocityX) > 150) {
			// finger moves from left to right
			if (velocityX > 0) {
				// At an edge only a toast is shown and fling stays false, so finger-up still snaps
				// back.
				if (this.currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					// scroll prev
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(this.currPage - 1);
				}
			} else if (velocityX < 0) {
				if (this.currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					// scroll next
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(this.currPage + 1);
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

}
