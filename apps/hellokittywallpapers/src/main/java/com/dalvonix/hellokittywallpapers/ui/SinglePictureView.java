/*
 * Pages through single pictures grouped four to a page, where the picture at page p, position i
 * takes slot (p-1)*4+i and sits at scroll offset slot times width. Drags scroll within bounds, a
 * fast fling steps one slot and wraps across page boundaries, and lifting without a fling snaps to
 * the nearest slot. currPage and position together mark the shown slot and are updated after the
 * listener is told the direction. lastPageSize marks how many slots the final page uses.
 */
package com.dalvonix.hellokittywallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.hellokittywallpapers.R;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements
		GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	private int pageCount;
	private int lastPageSize = 1;
	private boolean fling;
	private Context context;
	/**
	 * Slot within currPage, from 0 to 3.
	 */
	private int position;

	private OnScreenChangeListener screenChangeListener;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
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

	/**
	 * posi is not read; the result is true when page is more than one page away from currPage.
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
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			// Tag format: "<page>_<position>"
			String[] st = ((String) child.getTag()).split("_");
			// A child without such a String tag fails here with an exception. Tag 2_1 at width 480
			// takes slot 5, spanning x 2400 to 2880.
			int page = Integer.parseInt(st[0]);
			int posi = Integer.parseInt(st[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			child.layout(((page - 1) * 4 + posi) * getWidth(), 0,
					((page - 1) * 4 + posi + 1) * getWidth(), getHeight());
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
		}
		return true;
	}

	/**
	 * Target offset uses the display's pixel width, not getWidth. This method always calls
	 * quickScreen and stores page and i, even when they match the current slot.
	 */
	public void jumpToScreen(int page, int i) {
		if (getFocusedChild() != null && page != currPage && i != position) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((page - 1) * 4 + i) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (screenChangeListener != null)
			screenChangeListener.quickScreen(page, i);
		currPage = page;
		position = i;
	}

	/**
	 * Duration is 2 ms per pixel, so a 480 px move takes 960 ms. Direction is judged by position
	 * when the page is unchanged, and by page otherwise.
	 */
	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((page - 1) * 4 + posi) * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				if (page == currPage) {
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				} else {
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
	 * There is no pageCount cap: width 480 and scrollX 2500 give slot (2500+240)/480 = 5, which is
	 * page 2, position 1.
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		final int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;
		final int page = whichScreen / 4 + 1;
		final int posi = whichScreen % 4;
		scrollToScreen(page, posi);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150.0F) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// Steps back one slot; page 2 position 0 goes to page 1 position 3. It stops with a
			// message at page 1 position 0.
			if (velocityX > 0.0F && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0.0F && currPage <= pageCount) {
				// The forward end is position lastPageSize-1 of page pageCount; anywhere else,
				// position 3 wraps to position 0 of the next page.
				if (currPage == pageCount && position == (lastPageSize - 1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position == 3 ? currPage + 1 : currPage,
							position == 3 ? 0 : position + 1);
				}
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Forward drags apply only while currPage is below pageCount. Backward drags need a
		// positive scroll offset.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null)
			screenChangeListener.onSingleTapUp(e, currPage);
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
