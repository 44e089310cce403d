/*
 * Horizontal pager that shows one child per screen width and moves between pages numbered 1 to
 * pageCount, with page n at scrollX n*width. Touches feed a GestureDetector whose callbacks are
 * this class: onScroll drags, onFling steps one page, and a release without a fling snaps to the
 * nearest page. Page moves start the Scroller, computeScroll replays it, and currPage is updated
 * and reported to the listener. Call initPage before touches, since pageCount starts at 0.
 */
package com.dalvonix.christmaswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.christmaswallpapers.R;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;

@SuppressWarnings("deprecation")
public class MyViewGroup extends ViewGroup implements OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	private int pageCount = 0;
	/**
	 * Set by onFling when it starts a page move, so the following ACTION_UP skips snapping;
	 * cleared on every ACTION_UP.
	 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private Context context;

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public void setScreenChangeListener(OnScreenChangeListener listener) {
		screenChangeListener = listener;
	}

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
	 * With currPage 5, pages 3 to 7 are inside and 2 or 8 are outside.
	 */
	public boolean isOutWillLoadPageRange(int index) {
		return Math.abs(index - currPage) > 2;
	}

	public boolean isOutPageRange(int index) {
		return index <= 0 || index > pageCount;
	}

	public boolean isCurrPage(int index) {
		return index == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));

			// Child 0 is the previous page, child 1 the one shown and child 2 the next; e.g.
			// currPage 3, width 720: child 1 spans 2160 to 2880, matching scrollX 3*720.
			int start = (currPage - 1 + i) * (getWidth());
			int end = (currPage + i) * (getWidth());
			child.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// postInvalidate requests another frame, so the motion continues until computeScrollOffset
		// returns false.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so onFling has already set fling by the time ACTION_UP is
		// handled below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int npage) {
		if (getFocusedChild() != null && npage != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = npage * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != npage) {
			if (null != screenChangeListener) {
				screenChangeListener.quickScreen(npage, 0);
			}
			currPage = npage;
		}
	}

	private void scrollToScreen(int npage) {
		if (getFocusedChild() != null && npage != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = npage * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != npage) {
			if (null != screenChangeListener) {
				if (npage > currPage) {
					screenChangeListener.scrollToNext(npage, 0);
				} else {
					screenChangeListener.scrollToPrev(npage, 0);
				}
			}
			currPage = npage;
		}
	}

	private void snapToDestination() {
		// Adds half a width before dividing to round to the nearest page, then clamps to
		// 1..pageCount; e.g. width 720, scrollX 1500: (1500+360)/720 = 2.
		int destScreen = (getScrollX() + getWidth() / 2) / getWidth();
		destScreen = Math.min(destScreen, pageCount);
		if (destScreen == 0) {
			destScreen = 1;
		}
		scrollToScreen(destScreen);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Positive velocityX (finger moving right) goes back a page and negative goes forward. At
		// either end a toast is shown instead, and fling stays false so ACTION_UP snaps back.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
				}
			}
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A positive distanceX means dragging toward later pages; dragging stops past the last
		// page and before page 1.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1))
			scrollBy((int) distanceX, 0);
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (null != screenChangeListener) {
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Changes only the stored page; no scroll starts and the listener is not called.
	 */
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
