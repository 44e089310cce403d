/*
 * Implements a horizontal pager in which each 1-based page holds four slots, so one screen shows a
 * single picture and the scroll position encodes both page and slot. Gestures go through a
 * GestureDetector: onScroll drags, onFling steps one slot and crosses pages at slot boundaries,
 * and a lift without a fling snaps to the nearest slot. Each move animates through Scroller and
 * computeScroll, reports to the OnScreenChangeListener, then records the new currPage and
 * position. pageCount and lastPageSize must be set for the end checks to work.
 */
package com.dalvonix.meganfoxwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.meganfoxwallpapers.R;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements
		GestureDetector.OnGestureListener {

	private OnScreenChangeListener screenChangeListener;

	private Scroller scroller;

	private GestureDetector gestureDetector;
	/**
	 * Number of slots used on the last page; onFling treats slot lastPageSize-1 of that page as
	 * the end, so with the default 1 only slot 0 is reachable there by fling.
	 */
	private int lastPageSize = 1;
	private boolean fling;
	private int currPage;
	private int pageCount;
	private Context context;
	private int position;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 是否超出要加载的页面范围
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		// Only the page distance is compared, so all four slots of pages within one of currPage
		// count as inside.
		int spacing = 1;
		return Math.abs(page - currPage) > spacing;
	}

	/**
	 * 是否超出页数范围
	 */
	public boolean isOutPageRange(int i) {
		return i <= 0 || i > pageCount;
	}

	/**
	 * 是否是当前页
	 */
	public boolean isCurrPage(int i) {
		return i == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < this.getChildCount(); i++) {
			View childView = this.getChildAt(i);
			// 标签格式为 "页_位置"
			String posiStr = (String) childView.getTag();
			String[] pos = posiStr.split("_");
			int page = Integer.parseInt(pos[0]);
			int posi = Integer.parseInt(pos[1]);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Global slot = (page-1)*4 + posi; page 2, posi 1 is slot 5, spanning 5 to 6 widths.
			int start = ((page - 1) * 4 + posi) * getWidth();
			int end = ((page - 1) * 4 + posi + 1) * getWidth();
			childView.layout(start, 0, end, getHeight());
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
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			break;

		case MotionEvent.ACTION_UP:
			// 如果是滑动的话，则不用调整页面的位置。
			if (!fling) {
				snapToDestination();
			}

			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both page and slot differ.
		if (getFocusedChild() != null
				&& (page != currPage && posi != position)) {
			getFocusedChild().clearFocus();
		}
		// Slot width here is the screen width rather than getWidth(), e.g. page 2, posi 1 gives X
		// 1600 on a 320-px screen.
		final int newX = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// This notifies and records the target even when it equals the current slot, unlike
		// scrollToScreen.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}

		final int newX = ((page - 1) * 4 + posi) * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0,
				Math.abs(delta) > 0 ? 2 * Math.abs(delta) : 0);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				// Direction is judged by slot within the same page and by page otherwise.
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

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest global slot, then splits it: width 480 and scrollX 2500 give slot
		// 5, which is page 2, posi 1. No clamp to pageCount is applied here.
		final int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;
		int page = whichScreen / 4 + 1;
		int posi = whichScreen % 4;

		scrollToScreen(page, posi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(event, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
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
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {// 第一页
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from slot 0 lands on slot 3 of the previous page; otherwise
					// the slot decreases on the same page.
					scrollToScreen((position == 0 ? currPage - 1 : currPage),
							(position == 0 ? 3 : position - 1));
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				if (currPage == pageCount && position == lastPageSize - 1) {// 最后页
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from slot 3 moves to slot 0 of the next page.
					scrollToScreen((position == 3 ? currPage + 1 : currPage),
							(position == 3 ? 0 : position + 1));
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
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
