/*
 * Pages content horizontally, with pages numbered from 1, and page p is shown when the scroll
 * offset is p times the view width. Touches go to a GestureDetector: onScroll drags the content
 * and onFling moves one page. On finger-up the view snaps to the nearest page unless a fling
 * already moved it. Every move runs through the shared Scroller, which computeScroll steps on each
 * frame. The move methods update currPage after notifying the OnScreenChangeListener, and
 * pageCount must be set through initPage or setPageCount for the paging limits to hold.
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

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	/**
	 * The current page, 1-based; jumpToScreen and scrollToScreen change it only after the listener
	 * call.
	 */
	private int currPage;
	private int pageCount = 0;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * onFling sets this during the detector call, and ACTION_UP reads it in the same event, so a
	 * fling suppresses the snap.
	 */
	private boolean fling;

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private OnScreenChangeListener screenChangeListener;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * Only stores the two values; it neither moves the scroll offset nor requests a layout.
	 */
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * True when page is more than two pages from currPage; with currPage 5, pages 3 to 7 are
	 * inside the range.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - this.currPage) > 2;
	}

	/**
	 * Valid pages run from 1 to pageCount, so with pageCount 0 every page is out of range.
	 */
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
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Child i sits in slot currPage - 1 + i. With currPage 3 and width 480, child 0 spans
			// 960-1440 and child 1 spans 1440-1920, which is the slot shown at offset 3 * 480.
			int startX = (currPage - 1 + i) * getWidth();
			int endX = (currPage + i) * getWidth();
			childView.layout(startX, 0, endX, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// 如果滚动操作已经结束，則不处理
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Requesting another draw makes computeScroll run again for the next animation step.
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so onFling can set the fling flag before the ACTION_UP check
		// below reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Returns true whatever the detector or onDown report, so the view keeps receiving the
		// rest of the gesture.
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Moves the content from the current offset to whichScreen * width over 500 ms; a jump to
		// the current page still animates back into its slot.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			if (this.screenChangeListener != null) {
				// The listener runs before currPage is updated, so getCurrPage inside the callback
				// still returns the old page.
				this.screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		// 这里利用 Scroller 实现平滑滚屏效果，也可以用 View 的 startAnimation()
		int delta = whichScreen * getWidth() - getScrollX();
		// Uses the same target as jumpToScreen but runs for 400 ms. The listener gets scrollToNext
		// or scrollToPrev by comparing the target with the old currPage.
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (this.screenChangeListener != null) {
				if (whichScreen > currPage) {
					this.screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					this.screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		// Snap to the nearest page; page 0 is not a valid page
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		whichScreen = whichScreen == 0 ? 1 : whichScreen;
		// Clamping to the last page makes a drag past the end snap back.
		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		scrollToScreen(whichScreen);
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
		// Positive distanceX means the finger moved left. Forward drags are allowed before the
		// last page; backward drags only above page 1 and while the offset is above 0.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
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
		// Only horizontal speeds above 150 pixels per second count as flings; slower releases fall
		// through to the snap on ACTION_UP.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				// At page 1 this only shows the firstpage message and leaves fling false, so
				// ACTION_UP still snaps.
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				// At the last page the lastpage message is shown instead, and the snap on
				// ACTION_UP still runs.
				if (currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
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
}
