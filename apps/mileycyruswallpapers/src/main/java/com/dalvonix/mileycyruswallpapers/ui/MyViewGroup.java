/*
 * Horizontal pager that shows one full-size child per page, with pages numbered 1 to pageCount and
 * page n in view when scrollX is n times the view width. Touch events go to a GestureDetector
 * whose callbacks either drag the content (onScroll) or start an animated move one page over
 * (onFling); on finger-up, if no fling started, snapToDestination rounds to the nearest page. A
 * Scroller that computeScroll advances on each redraw animates every move. Each page change is
 * reported to the OnScreenChangeListener before currPage is updated, and initPage should set
 * currPage and pageCount before layout, since child positions depend on currPage.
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

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling when it has already started a page move, so the following ACTION_UP does not
	 * snap a second time; cleared on every ACTION_UP.
	 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private int currPage;
	private int pageCount = 0;
	private Context context;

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

	public void setScreenChangeListener(OnScreenChangeListener listener) {
		this.screenChangeListener = listener;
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
	 * True when pageNum is more than two pages from currPage; with currPage 5, pages 3 to 7 are
	 * inside and pages 2 or 8 are outside.
	 */
	public boolean isOutWillLoadPageRange(int pageNum) {
		if(Math.abs(pageNum - currPage)>2) {
			return true;
		}
		return false;
	}
	
	public boolean isOutPageRange(int pageNum) {
		if(pageNum<=0||pageNum>pageCount) {
			return true;
		}
		return false;
	}
	
	public boolean isCurrPage(int pageNum) {
		if(pageNum==currPage)
			return true;
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 设置孩子视图的位置
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			
			// Child i takes the slot of page currPage - 1 + i, so with currPage 3 and width 480,
			// child 0 spans 960 to 1440 and child 1 spans 1440 to 1920, which is the area shown
			// when scrollX is 1440.
			int cl = (currPage - 1 + childIndex) * getWidth();
			int cr = (currPage + childIndex) * getWidth();
			
			child.layout(cl, 0, cr, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// Runs during each redraw; while the Scroller animation is unfinished it moves to the
		// interpolated x and posts another redraw, which keeps the animation going.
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

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null
				&& whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// The listener is called before currPage changes, so inside quickScreen getCurrPage still
		// returns the old page.
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null&& whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();// 滚动的X坐标
		final int delta = newX - getScrollX();// 滚动的距离
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);// 滑动的时间，时间越大速度越慢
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
		// Rounds to the nearest page. With width 480, scrollX 700 gives (700+240)/480 = 1 and
		// scrollX 730 gives 2. Page 0 does not exist, so it becomes 1, and a long drag past the
		// last page stops at pageCount.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		if (whichScreen == 0) {
			whichScreen = 1;
		}
		scrollToScreen(whichScreen);// 滚动到XX屏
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
		// distanceX is positive when the finger moves left; the content follows the finger only
		// while a later page exists, or, going back, while scrollX is above 0 and an earlier page
		// exists.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 1)) {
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
		// Flings slower than 150 pixels per second are ignored here and left to the snap on
		// finger-up; a positive velocity is a swipe to the right, which goes to the previous page.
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
				if ( currPage == pageCount) {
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
