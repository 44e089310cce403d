/*
 * Horizontal pager that shows one picture per view width, addressed as a page of four slots plus a
 * position from 0 to 3, so picture (page, posi) sits at index (page - 1) * 4 + posi. Each child's
 * tag "page_posi" is parsed in onLayout to place it, and scrolling, flinging and snapping move
 * between these indices while keeping currPage and position in step. Touches go through the
 * GestureDetector to onScroll, onFling and onSingleTapUp, and the fling flag stops ACTION_UP from
 * snapping after a fling. The listener hears of each move before currPage and position are
 * overwritten.
 */
package com.dalvonix.fractalartwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.fractalartwallpapers.R;
import com.dalvonix.fractalartwallpapers.util.AWLog;
import com.dalvonix.fractalartwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Context context;

	private int currPage;
	private int pageCount =0;
	/**
	 * 0-based slot within currPage, from 0 to 3.
	 */
	private int position;
	/**
	 * Number of pictures on the final page; defaults to 1, and flinging right stops once position
	 * reaches lastPageSize - 1 there.
	 */
	private int lastPageSize = 1;
	private boolean fling;

	private OnScreenChangeListener screenChangeListener;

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
	 * The result depends on page alone; with currPage 4, pages 3 to 5 are in range.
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

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			
			// Every child needs a String tag of the form page_posi, or parsing fails here. For
			// example, tag 2_3 gives index (2 - 1) * 4 + 3 = 7, so at width 480 the child spans
			// 3360 to 3840.
			String[] idArray = ((String)child.getTag()).split("_");
			int page = Integer.parseInt(idArray[0]);
			int posi = Integer.parseInt(idArray[1]);
		
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			int left = ((page - 1) * 4 + posi)* getWidth() ;
			int right = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(left, 0, right, getHeight());
		}

	}

	@Override
	public void computeScroll() {
		// Advances the Scroller animation one frame at a time until it finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Gestures are detected before ACTION_UP is handled so that a fling can suppress the snap.
		gestureDetector.onTouchEvent(event);

		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return true;
	}

	/**
	 * This method measures with the display width, reports quickScreen even when the target equals
	 * the current slot, and animates for 500 ms.
	 */
	public void jumpToScreen(int currPage, int position) {

		if (getFocusedChild() != null && currPage != this.currPage
				&& position != this.position) {
			getFocusedChild().clearFocus();
		}
		// 滚动长度
		int dx = ((currPage - 1) * 4 + position)
				* getResources().getDisplayMetrics().widthPixels
				- getScrollX();

		// 开始滚动
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();

		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(currPage, position);
		}
		this.currPage = currPage;
		this.position = position;

	}

	/**
	 * The duration is twice the distance in milliseconds, so a 480 px move takes 960 ms; the
	 * listener is called only if the page or slot changes.
	 */
	private void scrollToScreen(int currPage, int position) {

		if (getFocusedChild() != null && currPage != this.currPage) {
			getFocusedChild().clearFocus();
		}
		// 滚动长度
		int dx = ((currPage - 1) * 4 + position)
				* getWidth()
				- getScrollX();

		// 开始滚动
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();

		if (this.currPage != currPage || this.position != position) {
			if (screenChangeListener != null) {
				// A later slot on the same page, or any later page, counts as next; everything
				// else is previous.
				if ((currPage == this.currPage && position > this.position)
						|| currPage > this.currPage) {
					screenChangeListener.scrollToNext(currPage, position);
				} else {
					screenChangeListener.scrollToPrev(currPage, position);
				}
			}

			this.currPage = currPage;
			this.position = position;
		}
	}

	private void snapToDestination() {

		// 整除
		int i = (getScrollX() + getWidth() / 2) / getWidth();
		
		// i is the nearest slot index, split back into page and slot; for example, i = 6 gives
		// page 2, position 2.
		int currPage = (i / 4) + 1;
		int position = i % 4;
		scrollToScreen(currPage, position);

	}

	@Override
	public boolean onDown(MotionEvent arg0) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if (Math.abs(velocityX) > 150){
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0){
				// Moving back from slot 0 wraps to slot 3 of the previous page, so (3, 0) goes to
				// (2, 3); at (1, 0) a first-page toast appears instead.
				if(!(currPage <= 0) && !(position < 0)){
					if (position == 0 && currPage == 1) {
						DalvonixTools.tolMessage(context, R.string.firstpage);
					} else {
						AWLog.i(">>>>fling to left");
						fling = true;
						int currPageNew = position == 0 ? (currPage - 1) : currPage;
						int positionNew = position == 0 ? 3 : position - 1;
						scrollToScreen(currPageNew, positionNew);

					}
				}
			} else if (velocityX < 0){
				if(!(currPage > pageCount)){
					// Moving forward from slot 3 wraps to slot 0 of the next page; on the final
					// page, the move stops at slot lastPageSize - 1 with a last-page toast.
					if (currPage == pageCount
							&& position == lastPageSize - 1) {
						DalvonixTools.tolMessage(context, R.string.lastpage);
					} else {
						AWLog.i(">>>>fling to right");
						fling = true;
						int currPageNew = position == 3 ? (currPage + 1) : currPage;
						int positionNew = position == 3 ? 0 : position + 1;
						scrollToScreen(currPageNew, positionNew);
					}
				}
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A forward drag (distanceX > 0) is allowed only while currPage is below pageCount; a
		// backward drag needs scrollX above 0.
		if (distanceX > 0 && currPage < pageCount
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0))
			scrollBy((int) distanceX, 0);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(event, currPage);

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

	/**
	 * Stored without checks; onFling compares position against lastPageSize - 1.
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}
}
