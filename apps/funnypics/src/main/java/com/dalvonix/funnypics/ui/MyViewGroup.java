/*
 * Shows full-width child views as horizontal pages numbered from 1, moved by drag, fling or direct
 * jump. Touches go to a GestureDetector whose callbacks either drag the content or start a
 * Scroller animation that computeScroll applies frame by frame. A release without a fling snaps to
 * the nearest page. currPage and pageCount drive every bound check, so initPage should run before
 * touch input.
 */
package com.dalvonix.funnypics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnypics.R;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;

/**
 * 只针对页数相同的View的定制
 * 
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	// 当前页
	private int currPage;
	// 总页数
	private int pageCount = 0;
	// 屏幕切换监听器
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	private Context context;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling during the detector call in onTouchEvent, so the ACTION_UP check that follows
	 * can skip snapping; it is cleared on every release.
	 */
	private boolean fling;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 是否超预加载范围(取绝对值大小)，应该与前后两页的动画周期的时间无缝衔接
	 * 
	 * @param page
	 *            需要初始化的页
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page) {
		// Pages within two of the current one count as in range: with currPage 5, pages 3 to 7
		// return false.
		return Math.abs(page - currPage) > 2;
	}

	/**
	 * 现在是否超页数范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		// Pages are 1-based, so 0 and negatives are out, as is anything past pageCount.
		return page <= 0 || page > pageCount;
	}

	/**
	 * 现在是否是当前页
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
			View v = getChildAt(i);
			v.setVisibility(View.VISIBLE);
			v.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i sits i widths after currPage's slot: at width 480 with currPage 3, child 0
			// spans 960 to 1440 and child 1 spans 1440 to 1920.
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i) * getWidth();
			v.layout(left, 0, right, getHeight());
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
		// The detector must see the event first so a fling can set the flag before ACTION_UP is
		// checked; returning true keeps the gesture's later events coming.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
		}
		return true;
	}

	/**
	 * 跳转到某一页
	 * 
	 * @param whichScreen
	 *            指定页面
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// delta is the distance from the current offset to whichScreen times the width, and the
		// move animates over 500 ms.
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen,0); 
			}
		}
		// Updated only after the listener call, so during the callback the listener still reads
		// the old page through getCurrPage.
		currPage = whichScreen;
	}

	/**
	 * 滚动到某一页
	 * 
	 * @param whichScreen
	 *            指定页面
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if (whichScreen > currPage)
					screenChangeListener.scrollToNext(whichScreen,0); 
				else {
					screenChangeListener.scrollToPrev(whichScreen,0); 
				}
			}
		}
		currPage = whichScreen;
	}

	/**
	 * 获取当前是第几页
	 * 
	 */
	private void snapToDestination() {
		// Rounds the offset to the nearest width, caps it at pageCount and raises 0 to 1: width
		// 480 and scrollX 700 give (700+240)/480 = 1.
		final int whichScreen = Math.min((getScrollX() + (getWidth() / 2)) / getWidth(), pageCount);
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	/**
	 * 单击屏幕时的处理
	 */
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
		// Positive distanceX drags toward later pages and is allowed only before the last page;
		// negative distanceX drags back only while the offset is positive and currPage is above 1.
		// currPage does not change during a drag.
		if (distanceX > 0 && currPage < pageCount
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
		// Flings under 150 pixels per second are ignored, and the release snaps instead. Positive
		// velocity is a rightward swipe and goes to the previous page.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					// At an end the flag stays false, so ACTION_UP still snaps the content back.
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
