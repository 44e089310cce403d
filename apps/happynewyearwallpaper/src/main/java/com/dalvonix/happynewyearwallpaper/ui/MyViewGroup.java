/*
 * Horizontal pager whose pages are numbered from 1 to pageCount, with page n reached at scroll
 * offset n times the view width. Touch events feed a GestureDetector that calls back into this
 * class: onScroll drags the content, onFling steps one page, and a lift without a fling snaps to
 * the nearest page. Page changes animate through the Scroller, which computeScroll advances, and
 * are reported to the OnScreenChangeListener.
 */
package com.dalvonix.happynewyearwallpaper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.happynewyearwallpaper.R;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;

/**
 * 自定义ViewGroup，作为图片展示容器， 实现分类图片左右滑动等功能，
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Pages are 1-based; while this is 0, every page is out of range and forward drags are
	 * blocked.
	 */
	private int pageCount = 0;// 总页数
	private int currPage;// 当前页码
	/**
	 * Set when onFling starts a page step so that ACTION_UP skips the snap; cleared on every
	 * ACTION_UP.
	 */
	private boolean fling;// 滑动唯一值
	private Scroller scroller;// 滚动器
	private Context context;
	private GestureDetector gestureDetector;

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

	/**
	 * 设置滚动监听
	 * 
	 * @param screenChangeListener
	 */
	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * 初始化页面信息
	 * 
	 * @param currPage
	 * @param pageCount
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
	 * 是否当前页码是否超出需要加载的页码范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page) {
		// With currPage 5, page 2 is 3 away and returns true, while page 3 returns false.
		return (Math.abs(page - currPage) > 2);
	}

	/**
	 * 当前页码页码是否超出页码范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount);
	}

	/**
	 * 判断当前页码是否是currPage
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
			// Child i spans widths currPage - 1 + i to currPage + i, so child 1 lies at currPage's
			// scroll offset: currPage 3 and width 720 put it at 2160 to 2880.
			int w1 = (currPage - 1 + i) * getWidth();
			int w2 = (currPage + i) * getWidth();
			child.layout(w1, 0, w2, getHeight());

		}

	}

	@Override
	public void computeScroll() {
		// Each frame applies the Scroller's X and requests another frame until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that onFling, fired on the up event, sets fling before the
		// check below.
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

	public void jumpToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int newX = whichScreen * getWidth();
		int delta = newX - getScrollX();
		// The listener gets quickScreen while currPage still holds the old page.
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

		int newX = whichScreen * getWidth();
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		// Direction is judged against the old currPage, so currPage is reassigned only after the
		// listener call.
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				// 控制滑动
				if (whichScreen > currPage) {
					// 通知滚动到下一屏
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		int screenWidth = getWidth();
		// Width 720 and scrollX 1100 give (1100 + 360) / 720 = 2; the result is capped at
		// pageCount, and 0 becomes page 1.
		int whichScreen = Math.min((getScrollX() + (screenWidth / 2)) / screenWidth, pageCount);
		int newCurrPage = whichScreen;
		if (newCurrPage == 0) {
			newCurrPage = 1;
		} else {
			newCurrPage = whichScreen;
		}
		scrollToScreen(newCurrPage);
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

		// Positive distanceX moves toward later pages; forward drags stop at pageCount, and
		// backward ones need a positive offset and a page above 1.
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

		// Slower flings leave fling false, so the lift snaps instead; positive velocityX goes back
		// a page and negative goes forward. At either end nothing scrolls and the lift still
		// snaps.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					// 提示第一页
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}

			} else if (velocityX < 0) {
				if (currPage == pageCount) {
					// 提示最后一页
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
