/*
 * Pages through single pictures grouped four per page, so each item has a page from 1 up and a
 * position from 0 to 3. Slot index (page - 1) * 4 + position, multiplied by the width, gives both
 * a child's left edge and the scroll target. Gestures work as in MyViewGroup: drags scroll, a
 * fling steps one item and wraps position across page boundaries, and ACTION_UP snaps to the
 * nearest slot when no fling happened. lastPageSize marks where flinging forward stops on the
 * final page.
 */
package com.dalvonix.nflwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.nflwallpapers.R;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	private int pageCount;
	private Context context;
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Position 0 to 3 within currPage; updated together with currPage whenever a move starts.
	 */
	private int position;
	/**
	 * Number of items on the last page; the default of 1 makes position 0 of page pageCount the
	 * final item for flings.
	 */
	private int lastPageSize = 1;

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
	 * 是否超出可加载范围
	 */
	public boolean isOutWillLoadPageRange(int page, int position) {
		boolean flag = false;
		// Only the page distance is checked: with currPage 3, pages 2 to 4 give false and pages 1
		// and 5 give true.
		flag = Math.abs(page - currPage) > 1 ;
		return flag;
	}

	/**
	 * 是否超出界面的总页数范围
	 */
	public boolean isOutPageRange(int index) {
		return index <= 0 || index > pageCount ? true : false;
	}

	/**
	 * 比对当前页
	 */
	public boolean isCurrPage(int index) {
		return index == currPage ? true : false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag format: "page_position"
			String[] pa = ((String) child.getTag()).split("_");
			final int tagPage = Integer.parseInt(pa[0]);
			final int tagPosition = Integer.parseInt(pa[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			// With tag "2_1" and width 720, slot 1 * 4 + 1 = 5 spans 3600 to 4320.
			int start = ((tagPage - 1) * 4 + tagPosition) * getWidth();
			int end = ((tagPage - 1) * 4 + tagPosition + 1) * getWidth();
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

	public void jumpToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage
				&& posi != this.position) {
			getFocusedChild().clearFocus();
		}
		// The target uses the display's pixel width rather than getWidth(), so it lines up with
		// the slots from onLayout when the view is as wide as the screen.
		final int newX = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels;
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// Unlike scrollToScreen, this reports quickScreen and stores the page and position even
		// when the target equals the current item.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		this.currPage = page;
		this.position = posi;

	}

	private void scrollToScreen(int page, int posi) {

		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((page - 1) * 4 + posi) * getWidth();
		int delta = newX - getScrollX();
		// The duration is twice the distance in pixels, so moving one 720-pixel slot takes 1440
		// ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || posi != this.position) {
			if (screenChangeListener != null) {

				// Direction on the same page compares positions; across pages it compares page
				// numbers.
				if (page == currPage) {
					if (posi > this.position)
						screenChangeListener.scrollToNext(page, posi);
					else
						screenChangeListener.scrollToPrev(page, posi);
				} else if (page > currPage) {
					screenChangeListener.scrollToNext(page, posi);
				} else
					screenChangeListener.scrollToPrev(page, posi);
			}

			this.currPage = page;
			this.position = posi;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest slot, then splits it into page and position: scrollX 3800 with
		// width 720 gives (3800 + 360) / 720 = 5, which is page 2, position 1. Nothing here clamps
		// against pageCount or lastPageSize.
		int index = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int page = index / 4 + 1;
		int posi = index % 4;

		scrollToScreen(page, posi);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Forward drags stop once currPage reaches pageCount, even before the last item; backward
		// drags need a positive scrollX.
		if ((distanceX > 0 && currPage < pageCount)
				|| ((distanceX < 0 && getScrollX() > 0) && currPage > 0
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
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {// 向左滑动
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page: page
					// 2, position 0 goes to page 1, position 3.
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {// 向右滑动

				// The final item is position lastPageSize - 1 on page pageCount: with lastPageSize
				// 2, a fling forward stops at position 1.
				if ((currPage == pageCount && position == lastPageSize - 1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from position 3 wraps to position 0 of the next page.
					scrollToScreen(
							position == 3 ? currPage + 1 : currPage,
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

	/**
	 * Logs and stores the value; it should be set with pageCount, because the last-item check in
	 * onFling reads both.
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
