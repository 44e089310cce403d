/*
 * Pages through pictures one screen at a time. Pictures are grouped four to a page and addressed
 * by a page from 1 and a position from 0 to 3. Layout, snapping and flings all map that pair to a
 * screen index of (page - 1) * 4 + position. A GestureDetector routes drags to onScroll and swipes
 * to onFling, a Scroller animates the offset, and a release without a fling snaps to the nearest
 * picture. currPage and position change together when a move is reported to the
 * OnScreenChangeListener. lastPageSize marks where the last page ends.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private int pageCount;
	private int lastPageSize = 1;
	private int position;
	private int currPage;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;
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
		gestureDetector = new GestureDetector(context, this);
	}
	/**
	 * Uses only the page distance and ignores posi, so any page more than one away from currPage
	 * is out.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		return Math.abs(page - currPage) > 1;
	}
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
			// child tag is "page_position"; each page holds 4 pictures
			String[] tagParts = ((String)childView.getTag()).split("_");
			int page = Integer.parseInt(tagParts[0]);
			int posi = Integer.parseInt(tagParts[1]);
			childView.setVisibility(View.VISIBLE); 
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Page 2, position 1 is screen index 5, so with width 480 the child spans 2400 to
			// 2880.
			childLeft = (((page - 1) * 4) + posi) * getWidth();
			int childRight = (((page - 1) * 4) + posi + 1) * getWidth();
			childView.layout(childLeft, 0, childRight, getHeight());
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
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		default:
			break;
		}
		return true;
	}

	public void jumpToScreen(int page, int i) {
		if(getFocusedChild() != null && page != currPage && i != position) 
			getFocusedChild().clearFocus();
		// The target is the picture index times the screen width. For example, page 2 with i 1
		// gives 1600 on a 320-px screen.
		int delta = (((page - 1) * 4) + i) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Unlike scrollToScreen, this calls quickScreen and updates the state even when the target
		// is the current picture.
		if(screenChangeListener != null) screenChangeListener.quickScreen(page, i);
		currPage = page;
		position = i;
	}

	private void scrollToScreen(int page, int posi) {
		if(getFocusedChild() != null && page != currPage) getFocusedChild().clearFocus();
		int delta = (((page - 1) * 4) + posi) * getWidth() - getScrollX();
		// The duration grows by 2 ms per pixel of distance, so a one-screen move of 480 pixels
		// lasts 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if(currPage != page || posi != position) {
			if(screenChangeListener != null) {
				// On the same page the direction comes from the position; across pages it comes
				// from the page number alone.
				if(page == currPage) {
					if(posi > position) screenChangeListener.scrollToNext(page, posi);
					else screenChangeListener.scrollToPrev(page, posi);
				}else if(page > currPage) screenChangeListener.scrollToNext(page, posi);
				else screenChangeListener.scrollToPrev(page, posi);
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest screen index and splits it into a page and a position; index 5
		// gives page 2, position 1. No clamp is applied here.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		int page = (whichScreen / 4) + 1;
		int position = whichScreen % 4;

		scrollToScreen(page, position);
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
		// A forward drag is allowed only before the last page. A backward drag needs a positive
		// scroll offset.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0 //move to right
				&& this.getScrollX() > 0 && currPage > 0 && position >= 0)) {
			scrollBy((int)distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150.0f) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// A fling back from position 0 goes to position 3 of the previous page; from
					// any other position it steps back one.
					scrollToScreen((position == 0 ? currPage - 1 : currPage), 
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The final picture is position lastPageSize - 1 of the last page, so with
				// lastPageSize 2 a forward fling stops at position 1 there. From position 3, a
				// forward fling goes to position 0 of the next page.
				if (currPage == pageCount && (position == lastPageSize - 1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen((position == 3 ? currPage + 1 : currPage), 
							position == 3 ? 0 : position + 1);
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
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
}
