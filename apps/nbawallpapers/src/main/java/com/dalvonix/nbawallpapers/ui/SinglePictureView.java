/*
 * Pages horizontally through single pictures grouped four per page, addressed by page (from 1) and
 * position (0 to 3). Each child's tag "page_position" fixes its slot, which is (page-1)*4+position
 * screen widths from the left. Touch events go to a GestureDetector: drags scroll freely, a fling
 * moves one slot and crosses page boundaries, and lifting the finger otherwise snaps to the
 * nearest slot. The Scroller animates every move, and computeScroll steps it frame by frame.
 * currPage, pageCount, position and lastPageSize must be set before gestures so the bounds checks
 * work.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;
	/**
	 * 当前页
	 */
	private int currPage;

	/**
	 * 总页数
	 */
	private int pageCount;

	/**
	 * 当前页的位置
	 */
	private int position;

	private OnScreenChangeListener screenChangeListener;
	private boolean fling;

	/**
	 * The number of slots used on the last page, 1 unless set; a leftward fling stops at slot
	 * lastPageSize-1 of page pageCount.
	 */
	private int lastPageSize=1;

	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * posi is not read; with currPage 4, pages 3 to 5 are inside and pages 2 and 6 are outside.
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
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// child tags have the form "page_position"
			String[] tags=((String) child.getTag()).split("_");
			int page=Integer.parseInt(tags[0]);
			int posi=Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// A child tagged "2_3" at width 320 takes slot 1*4+3 = 7, so it spans 2240 to 2560.
			int start = ((page - 1) * 4 + posi) * getWidth();
			int end = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(start, 0, end, getHeight());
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
			// The detector call above runs onFling first, so a fling on this gesture has already
			// set the flag.
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return (true);
	}

	/**
	 * Unlike scrollToScreen, this always calls quickScreen and stores page and position, even when
	 * neither changes; focus is cleared only when both differ.
	 */
	public void jumpToScreen(int page, int position) {
		if (getFocusedChild() != null && page != currPage
				&& position != this.position) {
			getFocusedChild().clearFocus();
		}
		// Uses one screen width per slot, so this target matches onLayout when the view is as
		// wide as the screen.
		final int newX = ((page - 1) * 4 + position) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, position);
		}
		this.currPage = page;
		this.position = position;
	}

	private void scrollToScreen(int page, int position) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		
		// Measures with getWidth, the same unit onLayout uses.
		final int newX = ((page - 1) * 4 + position) * getWidth();
		final int delta = newX - getScrollX();
		// The duration is 2 ms per pixel, so one 320-pixel slot takes 640 ms and a zero delta ends
		// at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || position != this.position) {
			if (screenChangeListener != null) {
				// Within one page the direction follows position; across pages it follows the page
				// number alone.
				if (page == currPage) {
					if (position > this.position) {
						screenChangeListener.scrollToNext(page, position);
					} else {
						screenChangeListener.scrollToPrev(page, position);
					}
				} else {
					if (page > currPage) {
						screenChangeListener.scrollToNext(page, position);
					} else {
						screenChangeListener.scrollToPrev(page, position);
					}
				}
			}
			this.currPage = page;
			this.position = position;
		}
	}

	private void snapToDestination() {

		// Rounds to the nearest slot: with width 320 and scrollX 2300, (2300+160)/320 = 7, which
		// becomes page 2, position 3. Nothing clamps the result to pageCount or lastPageSize.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();

		int page = (whichScreen / 4)+1;
		int position =whichScreen%4;

		scrollToScreen(page, position);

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
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A forward drag is allowed only while currPage < pageCount, so on the last page no
		// forward drag moves at all; a backward drag also needs scrollX > 0.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0
						&& position >= 0)) {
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
			AWLog.i("currPage:"+currPage+"position:"+position);
			// A rightward fling moves back one slot. From position 0 it wraps to slot 3 of the
			// page before, so page 3 position 0 becomes page 2 position 3; slot 0 of page 1 only
			// shows a message.
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// A leftward fling moves forward one slot, and position 3 wraps to slot 0 of the
				// next page, so page 2 position 3 becomes page 3 position 0.
				if (currPage == pageCount && position == lastPageSize-1) {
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
		// Logs each new value before storing it; the value is not range-checked.
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	

}
