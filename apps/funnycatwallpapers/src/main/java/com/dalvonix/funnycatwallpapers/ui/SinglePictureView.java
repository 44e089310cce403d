/*
 * Horizontal pager whose screens are slots addressed by a 1-based page and a 0–3 position, four
 * slots per page, so slot (page, posi) sits at screen index (page-1)*4+posi. Each child carries a
 * "page_position" tag that fixes where onLayout puts it. A drag scrolls directly, a fling moves
 * one slot and wraps across page boundaries, and a release without a fling snaps to the nearest
 * slot. Listener callbacks fire before currPage and position are updated.
 */
package com.dalvonix.funnycatwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnycatwallpapers.R;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private int currPage;
	private int position;
	private int pageCount;
	/**
	 * Number of slots on the last page, used to stop forward flings. It stays 1 until
	 * setLastPageSize is called.
	 */
	private int lastPageSize = 1;
	private Context context;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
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

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	public boolean isOutWillLoadPageRange(int page, int posi) {
		// Ignores posi and compares pages only: true when the page is more than one page away from
		// currPage.
		return Math.abs(page - currPage) > 1;
	}
	
	public boolean isOutPageRange(int page ) {
		return page <= 0 || page > pageCount;
	}

	public boolean isCurrPage(int page ) {
		return page == currPage ;
	}

	/**
	 * Lays each child out by its "page_position" tag, four positions per page.
	 */ 
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = getChildAt(i);
			//tag:page_position
			String[] pageAndpostion=((String)child.getTag()).split("_");
			int page=Integer.parseInt(pageAndpostion[0]);
			int posi=Integer.parseInt(pageAndpostion[1]);

			child.setVisibility(View.VISIBLE);
			child.measure(r - l, b - t); // 布局并测量
			int start = ((page - 1) * 4 + posi) * getWidth();
			int end = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate(); // 通知系统更新界面
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();

			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// Unlike scrollToScreen, this offset uses the display width instead of the view width.
		final int newX = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate(); // Redraw the layout

		// The listener is told even when page and position are unchanged, and the state is then
		// overwritten unconditionally.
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

		// Duration grows with distance at 2 ms per pixel, so a 720 px move takes 1440 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0,
				Math.abs(delta) * 2);
		invalidate(); // Redraw the layout   
		if (currPage != page || posi != position) {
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
		// Finds the nearest screen index and splits it into page and slot. With width 720, scrollX
		// 2600 gives (2600+360)/720 = 4, which is page 2, position 0. No cap against pageCount is
		// applied here.
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		final int page = whichScreen / 4 + 1;
		final int position = whichScreen % 4;
		scrollToScreen(page, position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	// single touch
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
		// A backward drag needs scrollX above 0, and a forward drag is allowed only while currPage
		// is below pageCount.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0))
			scrollBy((int) distanceX, 0);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	private static final float SNAP_VELOCITY = 150;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (Math.abs(velocityX) > SNAP_VELOCITY) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0  && currPage == 1) {
					DalvonixTools.tolMessage(context,
							R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// A backward fling steps back one slot, wrapping from position 0 to slot 3 of
					// the previous page. At page 1, position 0, the first-page toast is shown
					// instead.
					scrollToScreen(position == 0 ?currPage - 1:currPage, position==0?3:position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The end is slot lastPageSize-1 of page pageCount. A forward fling wraps from
				// slot 3 to slot 0 of the next page.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context,
							R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position == 3 ? currPage + 1 : currPage , position == 3 ? 0: position + 1);
				}
			}
		}
		return true;
	}

	// get currpage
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
