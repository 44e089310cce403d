/*
 * Horizontal pager that lays its children side by side at full view size. It sends touches through
 * a GestureDetector to drag the content, then either follows a fling or snaps to the nearest page
 * on release. Pages are numbered from 1 to pageCount, and every method reads currPage, so initPage
 * or the setters must supply both values first. Moves animate through a Scroller that
 * computeScroll advances, and the listener is called before currPage changes.
 */
package com.dalvonix.ladygagawallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.ladygagawallpapers.R;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;

/**<br>
 * <pre>
 * 基于Viewgroup的自定义控件，
 * 功能：拥有控件内左右滑动时候响应效果，可每次跳通过递进变页,具备
 * 手势响应代码部分
 * </pre>
 *
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	/** 变页控制类 */
	private Scroller scroller;
	/** 手势响应类 */
	private GestureDetector gestureDetector;
	/** 当前屏幕位置 */
	private int currPage;
	/** 总共页数 */
	private int pageCount = 0;
	/** 是否在快速变页中 */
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

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public void initPage(int currPosition, int totalPage) {
		this.currPage = currPosition;
		this.pageCount = totalPage;
	}

	private void initView(Context context) {
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	public boolean isOutWillLoadPageRange(int pageIndex) {
		// Example: with currPage 5, pages 2 and 8 give true, while 3 through 7 give false.
		return (Math.abs(pageIndex - currPage) > 2);
	}

	public boolean isOutPageRange(int pageIndex) {
		// Pages are 1-based, so 0, negatives and anything above pageCount all fall outside.
		return (pageIndex <= 0 || pageIndex > pageCount);
	}

	// !当前页显示状态
	public boolean isCurrPage(int pageIndex) {
		return (pageIndex == currPage);
	}

	// 重载
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i fills column currPage-1+i. With currPage 3 and width 480, the first child
			// spans 960 to 1440.
			int left = (currPage - 1 + i) * getWidth();
			int right = (currPage + i) * getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}

	// 重载
	public void computeScroll() {
		// The Scroller only computes positions. Each frame copies its X into the scroll offset and
		// requests another redraw until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	// 手势响应
	public boolean onTouchEvent(MotionEvent event) {

		// The detector runs first so onFling can set fling before the ACTION_UP check below;
		// otherwise the snap would replace the fling's target.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		}

		return true;
	}

	// 直接快速定位到某一位置,同时同步设置成员变量值
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// The target X is page times width, so page 2 on a 480-px view scrolls to 960.
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		if (currPage != whichScreen) {
			if (this.screenChangeListener != null) {
				// The callback fires before currPage changes, so getCurrPage still returns the old
				// page inside it.
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}

	// 执行变页
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();

		if (currPage != whichScreen) {
			if (this.screenChangeListener != null) {
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen,0);
				}
				else{
				screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
		}
	}

	// 根据当前拖动位置定位到合适的屏
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page. With width 480, scrollX 700 gives (700+240)/480 = 1 and
		// scrollX 800 gives 2. The result is capped at pageCount, and 0 becomes 1.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		whichScreen = Math.min(whichScreen, pageCount);
		if (whichScreen == 0)
			whichScreen = 1;
		scrollToScreen(whichScreen);
	}

	// 单击触发事件
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (this.screenChangeListener != null) {
			this.screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A positive distanceX means the finger moved left. Content may then advance only below
		// the last page; moving back needs a positive offset and a page above 1.
		if ((distanceX > 0 && currPage < this.pageCount)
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
		// velocityX每秒x方向上移动的像素数量

		if (Math.abs(velocityX) > 150) {
			// A positive velocity goes to the previous page. On page 1, only the firstpage string
			// goes to tolMessage, fling stays false, and the release still snaps.
			if (velocityX > 0) {
				if(currPage==1)
				{
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}
				else{
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(currPage - 1);
				}
			}
			else if (velocityX < 0) {
				if(currPage==pageCount)
				{
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}
				else{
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
