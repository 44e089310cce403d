/*
 * Pages through single pictures, four slots to a page; slot (page - 1) * 4 + position sits that
 * many view widths from the left. onLayout reads each child's page_position tag to place it. A
 * GestureDetector drags content in onScroll and moves one slot in onFling, and ACTION_UP snaps to
 * the nearest slot unless a fling already moved. currPage and position together name the shown
 * slot, and the move methods update them after notifying the OnScreenChangeListener. pageCount and
 * lastPageSize bound the last slot a fling may reach.
 */
package com.dalvonix.snowwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.snowwallpapers.R;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	private int currPage;
	/**
	 * The slot within the current page, 0 to 3; flings wrap it across page boundaries.
	 */
	private int position;
	private int pageCount;
	/**
	 * The number of slots on the final page. Forward flings stop at position lastPageSize - 1 of
	 * page pageCount, so the default of 1 stops them at position 0.
	 */
	private int lastPageSize = 1;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;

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

	private OnScreenChangeListener screenChangeListener;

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
	 * Compares pages only: with currPage 3, pages 2 to 4 are in range.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		return Math.abs(page - this.currPage) > 1;
	}

	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}

	public boolean isCurrPage(int page) {
		return page == this.currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// 简单的布局，把视图逐一摆在相应位置
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			// Child tags have the form "page_position", four positions per page
			String tag = (String) childView.getTag();
			String[] strings = tag.split("_");
			int page = Integer.parseInt(strings[0]);
			int posi = Integer.parseInt(strings[1]);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Example: tag 2_3 with width 480 gives slot 1 * 4 + 3 = 7, spanning 3360 to 3840.
			int startX = ((page - 1) * 4 + posi) * getWidth();
			int endX = ((page - 1) * 4 + posi + 1) * getWidth();
			childView.layout(startX, 0, endX, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// 如果滚动操作已经结束，則不处理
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
		}
		return true;
	}

	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both page and posi differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// Each slot counts as one screen width here, while layout and snapping use getWidth().
		int delta = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Unlike scrollToScreen, this notifies the listener even when page and posi are unchanged,
		// and it does so before currPage and position are updated.
		if (this.screenChangeListener != null) {
			this.screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		// The target offset uses getWidth, matching onLayout and snapToDestination.
		int delta = ((page - 1) * 4 + posi) * getWidth() - getScrollX();
		// 这里利用 Scroller 实现平滑滚屏效果，也可以用 View 的 startAnimation()
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || posi != position) {
			if (this.screenChangeListener != null) {
				// Direction comes from position within the same page and from the page otherwise,
				// so moving from 2_3 to 3_0 reports scrollToNext.
				if (page == currPage) {
					if (posi > position) {
						this.screenChangeListener.scrollToNext(page, posi);
					} else {
						this.screenChangeListener.scrollToPrev(page, posi);
					}
				} else {
					if (page > currPage) {
						this.screenChangeListener.scrollToNext(page, posi);
					} else {
						this.screenChangeListener.scrollToPrev(page, posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest slot and splits it into page and position. Offset 3400 with width
		// 480 gives slot 7, which is page 2, position 3; offset 0 gives page 1, position 0.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		int page = whichScreen / 4 + 1;
		int position = whichScreen % 4;
		scrollToScreen(page, position);
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (this.screenChangeListener != null) {
			this.screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent,
	 *      android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Forward drags are allowed while currPage is below pageCount. Backward drags need a
		// positive offset, currPage above 0 and a position that is not negative.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent,
	 *      android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// A rightward fling steps one slot back, wrapping from position 0 to position 3 of the
			// previous page, so 2_0 goes to 1_3. At 1_0 only the firstpage message is shown.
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
				// On the last page, forward flings stop at slot lastPageSize - 1; elsewhere
				// position 3 wraps to position 0 of the next page.
				if (currPage == pageCount && position == lastPageSize - 1) {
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
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
