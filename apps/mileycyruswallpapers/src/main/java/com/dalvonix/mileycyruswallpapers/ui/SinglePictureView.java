/*
 * Horizontal pager that shows one picture per screen and groups pictures four to a page. A screen
 * is named by a page number from 1 and a position from 0 to 3, and it sits at x = ((page - 1) * 4
 * + position) times the width. Each child's tag carries its page and position, which onLayout
 * reads to place it. A GestureDetector drives dragging and one-screen flings, finger-up without a
 * fling snaps to the nearest screen, and a Scroller advanced by computeScroll animates every move;
 * screen changes reach the OnScreenChangeListener before currPage and position are updated.
 */
package com.dalvonix.mileycyruswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.mileycyruswallpapers.R;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private int currPage;
	private int pageCount;
	private Context context;
	private int position;
	/**
	 * Number of pictures on the last page; onFling stops a forward fling at position lastPageSize
	 * - 1 of page pageCount.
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

	public void setScreenChangeListener(OnScreenChangeListener listener) {
		this.screenChangeListener = listener;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * True when pageNum is more than one page from currPage; the position argument does not affect
	 * the result.
	 */
	public boolean isOutWillLoadPageRange(int pageNum, int position) {
		if (Math.abs(pageNum - currPage) > 1) {
			return true;
		}
		return false;
	}

	public boolean isOutPageRange(int pageNum) {
		if (pageNum <= 0 || pageNum > pageCount) {
			return true;
		}
		return false;
	}

	public boolean isCurrPage(int pageNum) {
		if (pageNum == currPage)
			return true;
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 设置孩子视图的位置，tag 格式为 "页码_位置"，每页 4 张
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);
			// Tags must be strings like "2_1"; a null tag, a tag without an underscore, or a
			// non-numeric part throws while laying out.
			String view_id = (String) child.getTag();
			String[] view_ids = view_id.split("_");
			int cPageNum = Integer.parseInt(view_ids[0]);
			int cPosition = Integer.parseInt(view_ids[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			// Tag "2_1" with width 480 gives slot (2 - 1) * 4 + 1 = 5, so the child spans 2400 to
			// 2880.
			int cl = ((cPageNum - 1) * 4 + cPosition) * getWidth();
			int cr = ((cPageNum - 1) * 4 + cPosition + 1) * getWidth();

			child.layout(cl, 0, cr, getHeight());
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

	public void jumpToScreen(int pageNum, int position) {
		if (getFocusedChild() != null && pageNum != currPage && position != this.position) {
			getFocusedChild().clearFocus();
		}
		// Uses the display width rather than getWidth(), so the target lines up with the layout
		// only when the view is as wide as the screen.
		final int newX = ((pageNum - 1) * 4 + position) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// Unlike scrollToScreen, this calls quickScreen even when the page and position are
		// unchanged, and it does so before currPage and position are updated.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(pageNum, position);
		}

		currPage = pageNum;
		this.position = position;
	}

	private void scrollToScreen(int pageNum, int position) {
		if (getFocusedChild() != null && pageNum != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((pageNum - 1) * 4 + position) * getWidth();// 滚动的X坐标
		final int delta = newX - getScrollX();// 滚动的距离
		// Duration grows with distance at 2 ms per pixel: one 480-pixel screen takes 960 ms, and a
		// zero delta ends at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);// 滑动的时间，距离越大时间越长
		invalidate();

		if (currPage != pageNum || position != this.position) {
			if (screenChangeListener != null) {
				if (pageNum == currPage) {
					if (position > this.position) {
						screenChangeListener.scrollToNext(pageNum, position);
					} else {
						screenChangeListener.scrollToPrev(pageNum, position);
					}
				} else {
					if (pageNum > currPage) {
						screenChangeListener.scrollToNext(pageNum, position);
					} else {
						screenChangeListener.scrollToPrev(pageNum, position);
					}
				}
			}
			currPage = pageNum;
			this.position = position;
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest screen, then splits it into page and slot: with width 480 and
		// scrollX 2500, (2500 + 240) / 480 = 5 gives page 2, position 1. The result is not clamped
		// to pageCount or lastPageSize.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		int r1 = whichScreen / 4;
		int r2 = whichScreen % 4;
		int pageNum = r1 + 1;
		int position = r2;
		scrollToScreen(pageNum, position);// 滚动到XX屏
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
		// A forward drag is allowed only while currPage is below pageCount, so on the last page
		// the content does not follow a leftward drag; a backward drag needs scrollX above 0.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
			scrollBy((int) distanceX, 0);// 滚动一点移动的距离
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

			if (velocityX > 0 && currPage > 0 && position >= 0) {// 向左滑
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Going back from position 0 wraps to position 3 of the previous page;
					// otherwise the slot drops by one on the same page.
					int move_toPage = position == 0 ? currPage - 1 : currPage;
					int move_toPosition = position == 0 ? 3 : position - 1;
					scrollToScreen(move_toPage, move_toPosition);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {// 向右滑
				// Forward flings stop at the last picture, position lastPageSize - 1 of the last
				// page; elsewhere position 3 wraps to position 0 of the next page.
				if (currPage == pageCount && position == lastPageSize-1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					int move_toPage = position == 3 ? currPage + 1 : currPage;
					int move_toPosition = position == 3 ? 0 : position + 1;
					scrollToScreen(move_toPage, move_toPosition);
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
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
}
