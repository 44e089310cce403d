/*
 * Horizontal pager that slides one full-width page at a time between pages 1 to pageCount, showing
 * page n at scroll offset n times the view width. Touches go first to the GestureDetector: its
 * onScroll drags the content and its onFling moves exactly one page. On finger lift with no fling,
 * snapToDestination rounds to the nearest page. Both paths end in scrollToScreen, which starts the
 * Scroller animation that computeScroll advances every frame, informs the listener and only then
 * updates currPage. Set currPage and pageCount before layout, because placement and every bound
 * check read them.
 */
package com.dalvonix.lovequoteswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lovequoteswallpapers.R;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private Context context;

	private Scroller scroller;
	private GestureDetector gestureDetector;

	private int currPage;
	private int pageCount = 0;

	/**
	 * Set by onFling once it has started a page change, so the following ACTION_UP skips snapping.
	 * onTouchEvent clears it on every lift.
	 */
	private boolean fling;

	private OnScreenChangeListener screenChangeListener;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * 初始化参数
	 * 
	 * @param currPage
	 * @param pageCount
	 */
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	/**
	 * 当前的分页超过加载范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page) {

		// True when page lies more than two pages from currPage. For example, currPage 5 keeps
		// pages 3 to 7 in range.
		return Math.abs(page - currPage) > 2;
	}
	/**
	 * 当前的分页不在初始大小范围内
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		// Valid pages run from 1 to pageCount.
		return page <= 0 || page > pageCount;
	}
	/**
	 * 判断当前页是否为显示的页面
	 * 
	 * @param page
	 * @return
	 */
	public boolean isCurrPage(int page) {
		return page == currPage;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i starts at (currPage - 1 + i) widths. With width 720 and currPage 3, child 0
			// spans 1440 to 2160 and child 1 spans 2160 to 2880, which is the area shown at page
			// 3's scroll offset of 2160.
			int imgl = (currPage - 1 + i)  * getWidth();
			int imgr = (currPage + i) * getWidth();
			child.layout(imgl, 0, imgr, getHeight());
		}
		
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) { // 判断scroller滚动是否完成
			scrollTo(scroller.getCurrX(), 0);// 调用方法滚动到目标位置
			postInvalidate();// 每次滚动之后 重绘
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 手指移动事件交给gestureDetector处理
		gestureDetector.onTouchEvent(event);

		// The detector runs before this check so that a fling recognised on this same ACTION_UP
		// has already set fling, and the snap is skipped.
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

	/**
	 * 快速到指定分页
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int dx = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();
		if (currPage != whichScreen) {

			if (screenChangeListener != null) {
				// quickScreen fires before currPage changes, so the listener can still read the
				// old page.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	/**
	 * 滑到指定分页
	 */
	private void scrollToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int dx = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// Direction comes from comparing against the old currPage, which is why currPage
				// is assigned only after the callback.
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	/**
	 * 根据手指滚动图片位置确定切换的分页
	 */
	private void snapToDestination() {
		// Adding half a width rounds to the nearest page. With width 720, scroll 1800 gives 2160 /
		// 720 = 3 and scroll 1700 gives 2. A result of 0 is then raised to page 1.
		int n = (getScrollX() + (getWidth() / 2)) / getWidth();
		if (n > pageCount)
			n = pageCount;
		n = n == 0 ? 1 : n;
		scrollToScreen(n);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only flings faster than 150 pixels per second count. A positive velocity (rightward
		// swipe) goes back one page and a negative one goes forward. At either end a toast is
		// shown instead.
		if (Math.abs(velocityX) > 150.0F) {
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
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is positive when the finger moves left. Forward drags are allowed only before
		// the last page, and backward drags only while scrolled past 0 and after the first page.
		if ((distanceX > 0 && (currPage < pageCount))
				|| (distanceX < 0 && getScrollX() > 0 && (currPage > 1))) {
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

}
