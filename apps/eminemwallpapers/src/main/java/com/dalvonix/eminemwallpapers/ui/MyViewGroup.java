/*
 * A horizontal pager that places its children side by side at full size and moves between 1-based
 * pages by scrolling. Page p sits at scroll offset p × width. Touch events go to a GestureDetector
 * that calls back into this class: onScroll drags the view, and onFling steps one page. On
 * ACTION_UP without a fling, snapToDestination rounds to the nearest page. A Scroller animates
 * each move, and computeScroll advances it frame by frame. currPage changes only after the
 * listener is told the new page. Call initPage (or the setters) first, because pageCount starts at
 * 0 and currPage at 0.
 */
package com.dalvonix.eminemwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.eminemwallpapers.R;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;

/**
 * 自定义ViewGroup，可以根据页设置初始的view大小及位置，view会根据触摸移动而得到即时刷新。
 * */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	/**
	 * 1-based index of the shown page. Valid values run from 1 to pageCount.
	 */
	private int currPage;
	private int pageCount = 0;

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;

	/**
	 * Set by onFling and cleared on every ACTION_UP, so one fling suppresses exactly one snap.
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

	public void initPage(int currItem, int pageCount) {
		this.currPage = currItem;
		this.pageCount = pageCount;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/** 判断某页的距离是否超过两页的距离 */
	public boolean isOutWillLoadPageRange(int page) {
		// Pages more than two steps away count as out of range. With currPage 5, pages 3 to 7
		// return false and page 2 returns true.
		return Math.abs(page - currPage) > 2;
	}

	/** 判断某页是否不在可以正常显示的范围内 */
	public boolean isOutPageRange(int page) {
		// The valid range is 1 to pageCount. With pageCount 0, every page is out of range.
		return (page <= 0 || page > pageCount) ? true : false;
	}

	/** 判断某个页是否是当前的页 */
	public boolean isCurrPage(int page) {
		return (page == currPage) ? true : false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Placement depends on currPage at layout time. Child 1 lands at offset currPage × width,
		// the offset the scroll methods target for currPage, so child 0 is the page before and
		// child 2 the page after. With width 480 and currPage 3, child 0 spans 960 to 1440.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);

			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			int startLoc = (currPage - 1 + i) * getWidth();
			int endLoc = (currPage + i) * getWidth();

			child.layout(startLoc, 0, endLoc, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller is running, apply its current x and ask for another frame. Once it
		// finishes, computeScrollOffset returns false and the loop stops.
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			scrollTo(x, 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see the event first: on ACTION_UP it may call onFling, which sets
		// fling before the check below reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// The target offset is whichScreen × width. From scrollX 960 at width 480, a jump to page
		// 4 moves 960 px in 500 ms.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The listener hears the new page while currPage still holds the old one; position
				// is always 0 here.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen * getWidth() - getScrollX();
		// This is a 400 ms animation, shorter than the 500 ms jump.
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// The direction is decided against the old currPage, which is why currPage is
				// updated only afterwards.
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	/** 滚动到离当前位置最近的一屏 */
	private void snapToDestination() {
		// This rounds to the nearest page. With width 480, scrollX 700 gives (700+240)/480 = 1,
		// and scrollX 730 gives 2. Page 0 is not valid, so it becomes 1, and a long drag past the
		// last page stops at pageCount.
		int whichScreen = (getScrollX() + getWidth() / 2) / getWidth();

		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		if (whichScreen == 0) {
			whichScreen = 1;
		}

		scrollToScreen(whichScreen);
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

	/** scroll过程中 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// 最大最小值不可再拉，滑动边线处
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
			scrollBy((int) distanceX, 0);
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/** 滑动速度处理，速度足够时翻到前一页或后一页 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Speeds of 150 px/s or less are ignored here and end in a snap on ACTION_UP. Positive
		// velocityX steps back a page and negative steps forward.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {// left side;
				if (currPage == 1) {
					// At either end only a message is shown. fling stays false, so ACTION_UP snaps
					// back into place.
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {// right side;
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
