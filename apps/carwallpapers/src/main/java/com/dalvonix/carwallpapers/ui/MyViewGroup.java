/*
 * Horizontal pager that shows one full-width page at a time, numbered 1 to pageCount, and moves
 * between pages with a Scroller animation. Touch events go first to a GestureDetector: onScroll
 * drags the content and onFling steps one page, and an ACTION_UP without a fling rounds to the
 * nearest page in snapToDestination. The fling and snap paths both end in scrollToScreen, which
 * starts the animation, tells the OnScreenChangeListener and updates currPage, while computeScroll
 * advances the animation frame by frame. Callers set the start page and the count with initPage
 * before the first layout.
 */
package com.dalvonix.carwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.carwallpapers.R;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;

	private int currPage;// 当前页
	private int pageCount = 0;// 总页数

	private OnScreenChangeListener screenChangeListener;
	private Context context;

	/**
	 * onFling sets this during the detector pass and ACTION_UP reads it in the same event, so a
	 * fling is not snapped as well; it is cleared after every ACTION_UP.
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

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public void initPage(int currPage,int totalPageCount) {
		this.currPage = currPage;
		this.pageCount = totalPageCount;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * True for pages more than two away from currPage: with currPage 5, pages 2 and 8 give true,
	 * while 3 and 7 give false.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page - currPage) > 2;
	}

	/**
	 * Valid pages are 1..pageCount, so 0, negatives and anything past the count are out of range.
	 */
	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View childView = getChildAt(i);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));

			// Child i starts (currPage - 1 + i) widths in: with width 480 and currPage 3, child 0
			// spans 960-1440 and child 1 spans 1440-1920, the area shown at scroll x 3 * 480.
			int left0 = ((currPage - 1) + i) * getWidth();
			int right0 = (currPage + i) * getWidth();
			childView.layout(left0, 0, right0, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs before the switch so that onFling can set fling before ACTION_UP is
		// checked.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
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

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Page p is reached at scroll x p * width; this 500 ms move is reported through
		// quickScreen, not through next/prev.
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page and caps it at pageCount: width 480 and scroll x 1000 give
		// (1000 + 240) / 480 = 2; a result of 0 goes to page 1.
		final int whichScreen = Math.min((getScrollX() + (screenWidth / 2))
				/ screenWidth, pageCount);
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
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
		// distanceX is the previous finger x minus the current one, so a positive value drags
		// toward later pages and is allowed only before the last page; a backward drag needs
		// scroll x above 0 and a page after the first.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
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
		// Flings slower than 150 px/s leave fling false, so ACTION_UP snaps instead; positive
		// velocity goes to the previous page, or shows the first-page message on page 1.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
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

	@Override
	public boolean onDown(MotionEvent e) {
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

}
