/*
 * Horizontal pager that shows one picture per screen, with pictures grouped four to a page and
 * addressed by a page number from 1 and a position from 0 to 3. Each child is placed from its
 * "page_position" tag at index (page - 1) * 4 + position, times the width. Gestures take the same
 * path as a page pager: onScroll drags, onFling steps one picture and wraps across page
 * boundaries, finger-up without a fling snaps to the nearest picture, and a Scroller animates
 * every move. currPage, position, pageCount and lastPageSize together decide where flings stop.
 */
package com.dalvonix.twilightwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.twilightwallpapers.R;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private int currPage;
	private int pageCount;
	private boolean fling;
	private Context context;
	private int position;
	/**
	 * Number of pictures on the last page; right flings stop at position lastPageSize - 1 on page
	 * pageCount.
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
	 * Only the page is compared and posi does not affect the result; pages more than one away from
	 * currPage are out of range.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		if (Math.abs(page - currPage) > 1) {
			return true;
		}
		return false;
	}

	public boolean isOutPageRange(int page) {
		if (page <= 0 || page > pageCount) {
			return true;
		}
		return false;
	}

	public boolean isCurrPage(int page) {
		if (page == currPage) {
			return true;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			// child tags have the form "page_position", four pictures per page
			String tag = (String) child.getTag();
			// Every child must carry a String tag of two integers joined by an underscore, or
			// parsing throws during layout. Tag "2_3" at width 480 gives index 7, spanning 3360 to
			// 3840.
			String[] parts = tag.split("_");
			int page = Integer.parseInt(parts[0]);
			int posi = Integer.parseInt(parts[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			int left = ((page - 1) * 4 + posi) * getWidth();
			int right = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(left, 0, right, getHeight());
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
		}
		return true;
	}

	public void jumpToScreen(int page, int posi) {
		if ((getFocusedChild() != null) && (page != currPage)
				&& (posi != position)) {
			getFocusedChild().clearFocus();
		}

		int newX = (page - 1) * 4 + posi;
		// Uses the display width in pixels rather than the view width, so the target lines up with
		// layout only when the view fills the screen width.
		newX *= getResources().getDisplayMetrics().widthPixels;
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Unlike scrollToScreen, the listener is notified even when page and position are
		// unchanged.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if ((getFocusedChild() != null) && (page != currPage)) {
			getFocusedChild().clearFocus();
		}

		int newX = (page - 1) * 4 + posi;
		newX *= getWidth();
		int delta = newX - getScrollX();
		// Duration is twice the distance in milliseconds: a one-picture move at width 480 takes
		// 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, 2 * Math.abs(delta));
		invalidate();
		if ((currPage != page) || (posi != position)) {
			if (screenChangeListener != null) {
				// Within one page the position decides the direction; across pages the page number
				// does.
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
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

		// Splits the nearest picture index into page and position: scrollX 3300 at width 480 gives
		// (3300 + 240) / 480 = 7, so page 2, position 3.
		int page = whichScreen / 4 + 1;
		int posi = whichScreen % 4;

		scrollToScreen(page, posi);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if ((velocityX > 0) && (currPage > 0) && (position >= 0)) {
				if ((position == 0) && (currPage == 1)) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page.
					int page = position == 0 ? (currPage - 1) : currPage;
					int posi = position == 0 ? 3 : position - 1;
					scrollToScreen(page, posi);
				}
			} else if ((velocityX < 0) && (currPage <= pageCount)) {
				// With lastPageSize 2, right flings stop at position 1 of the last page.
				if ((currPage == pageCount) && (position == lastPageSize - 1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from position 3 wraps to position 0 of the next page.
					int page = position == 3 ? (currPage + 1) : currPage;
					int posi = position == 3 ? 0 : position + 1;
					scrollToScreen(page, posi);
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
		// Forward drags stop once currPage reaches pageCount; backward drags need some scroll
		// offset left.
		if (((distanceX > 0) && (currPage < pageCount))
				|| ((distanceX < 0) && (getScrollX() > 0) && (currPage > 0) && (position >= 0))) {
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
