/*
 * A horizontal pager that shows one picture per screen. Pictures are grouped four to a page and
 * addressed by a page number starting at 1 and a position from 0 to 3. The screen index is
 * (page-1)*4+position, and both layout and scrolling multiply that index by the width. Drags
 * follow the finger, a fling moves one picture and carries over into the next or previous page,
 * and lifting the finger without a fling snaps to the nearest picture. lastPageSize stops forward
 * flings at the final picture of the last page.
 */
package com.dalvonix.baseballwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.baseballwallpapers.R;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	private int pageCount;
	private boolean fling;
	/**
	 * The picture's position within currPage, from 0 to 3.
	 */
	private int position;
	/**
	 * How many pictures the last page holds. With the default of 1, forward flings on the last
	 * page stop at position 0.
	 */
	private int lastPageSize = 1;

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
	 * posi is not used here: the result is true only when page is more than one page away from
	 * currPage.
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
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// child tags have the form "page_position", four pictures per page
			String tag = (String) child.getTag();
			String[] tags = tag.split("_");
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(right - left, bottom - top);
			// Example: page 2, position 1, width 720 gives index 5, so the child spans 3600..4320.
			int start = ((page - 1) * 4 + posi) * getWidth();
			int end = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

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
		}
		return true;
	}

	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both the page and the position differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// The target is computed from the display width, so it lines up with the layout offsets
		// only when the view is exactly as wide as the display.
		final int delta = (((page - 1) * 4) + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Unlike scrollToScreen, this notifies the listener even when the target is the current
		// picture.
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
		final int delta = (((page - 1) * 4) + posi) * getWidth() - getScrollX();
		// The animation takes 2 ms per pixel of distance: 300 pixels take 600 ms, and 0 pixels
		// take 0 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				// On the same page, the positions decide the direction; otherwise the page numbers
				// decide it.
				if (page == currPage) {
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				} else if (page > currPage) {
					screenChangeListener.scrollToNext(page, posi);
				} else {
					screenChangeListener.scrollToPrev(page, posi);
				}
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		// Example with width 720: offset 2000 gives 2360/720 = 3, which is page 1, position 3;
		// offset 2600 gives 2960/720 = 4, which is page 2, position 0. No clamp to pageCount or
		// lastPageSize is applied here.
		int whichScreen = ((getScrollX() + (getWidth() / 2)) / getWidth());
		int page = (whichScreen / 4) + 1;
		int position = (whichScreen % 4);
		scrollToScreen(page, position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Going back from position 0 lands on position 3 of the previous page. Page 1,
					// position 0 shows the first-page message instead.
					scrollToScreen(position == 0 ? currPage - 1 : currPage, position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// Going forward stops at position lastPageSize-1 of the last page. From position 3
				// it moves to position 0 of the next page.
				if (currPage == pageCount && position == (lastPageSize - 1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position == 3 ? currPage + 1 : currPage, position == 3 ? 0 : position + 1);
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
		// Forward drags move only while currPage is below pageCount, so on the last page they do
		// nothing. Backward drags need a scroll offset above 0.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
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

	/**
	 * Changes only the field: nothing is scrolled.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public int getLastPageSize() {
		return lastPageSize;
	}

	public void setLastPageSize(int lastPageSize) {
		// The new size is logged before it is stored.
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
