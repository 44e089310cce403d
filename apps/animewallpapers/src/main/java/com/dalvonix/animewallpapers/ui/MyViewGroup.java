/*
 * Shows pages side by side as a horizontally scrolling strip with 1-based numbers, page p sitting
 * at scroll offset p times the view width. A GestureDetector calls back into this class: onScroll
 * drags, onFling moves one page, and a release without a fling snaps to the nearest page. Page
 * moves start the Scroller, which computeScroll plays out, and tell the listener before currPage
 * changes.
 */
package com.dalvonix.animewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.animewallpapers.R;
import com.dalvonix.animewallpapers.util.AWLog;
import com.dalvonix.animewallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{

	/**当前调用上下文*/
	private Context context;
	
	/** 滚动控制器 */
	private Scroller scroller;

	/** 手势检测器 */
	private GestureDetector gestureDetector;

	/** 滚动界面监听器 */
	private OnScreenChangeListener screenChangeListener;

	/** fling flag */
	private boolean fling;
	
	/** 当前页面 */
	private int currPage;

	/** 总页面数 */
	private int pageCount = 0;

	/**
	 * Each constructor runs initView so coded and inflated views both get the scroller and
	 * detector.
	 */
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

	/**
	 * 初始化
	 * @param currPage 当前页
	 * @param pageCount 总页数
	 */
	public void initPage(int currPage, int pageCount){
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	
	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 判断加载的View是否在当前屏幕的加载范围内
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page) {
		// With currPage 5, pages 3 to 7 count as in range.
		return Math.abs(page - currPage)>2;
	}

	/**
	 * 判断加载的View是否在总屏幕的范围内
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		// Valid pages run from 1 to pageCount.
		return page <= 0 || page > pageCount;
	}

	/**
	 * 判断否是当前屏幕页的View
	 * 
	 * @param page
	 * @return
	 */
	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childWidth = r - l;
		int childHeight = b - t;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

			// Child i spans from (currPage-1+i) widths, so at scrollX equal to currPage widths
			// child 1 fills the screen; for currPage 3 and width 480 it covers 1440 to 1920.
			int leftOffset = (currPage - 1 + i) * getWidth();
			int rightOffset = (currPage + i) * getWidth();
			child.layout(leftOffset, 0, rightOffset, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// Each drawn frame applies the next Scroller position and asks for another frame until the
		// animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0); // scrollTo的参数是目标scrollerX的绝对位置
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set fling before the ACTION_UP check; returning
		// true keeps the gesture's later events coming here.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		// 按下
		case MotionEvent.ACTION_DOWN:

			break;
		// 移动
		case MotionEvent.ACTION_MOVE:

			break;
		// 抬起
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
	 * 快速跳转
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {
		// Like scrollToScreen but animates for 500 ms and calls quickScreen; the listener runs
		// before currPage changes, so getCurrPage still gives the old page.
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate(); // Redraw the layout
		// 判断是否切换了当前屏幕快照
		if (currPage != whichScreen) {
			if (screenChangeListener != null)
				screenChangeListener.quickScreen(whichScreen,0);
			this.currPage = whichScreen;
		}
	}

	/**
	 * 滚动到指定屏幕
	 * 
	 * @param whichScreen
	 *            要滚动到的屏幕编号
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate(); // Redraw the layout
		// 判断是否切换了当前屏幕快照
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if(whichScreen>currPage){
					screenChangeListener.scrollToNext(whichScreen,0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			this.currPage = whichScreen;
		}
	}

	/**
	 * 重新设置滚动位置
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// With width 480, scrollX 1700 gives (1700+240)/480 = 4 and scrollX 1600 gives 3; the
		// result is capped at pageCount and 0 becomes 1.
		final int whichScreen = Math.min((getScrollX() + (screenWidth / 2)) / screenWidth, pageCount);
		scrollToScreen((whichScreen == 0) ? 1 : whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings under 150 px per second do nothing; positive velocityX goes back a page. At
		// either end only a message shows and fling stays false, so ACTION_UP snaps back.
		if (Math.abs(velocityX) > 150f) {
			if (velocityX > 0f) {
				// fling to left
				if (currPage == 1) {
					// 已经是第一页
					DalvonixTools.tolMessage(context,
							R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX < 0f) {
				// fling to right
				if (currPage == pageCount) {
					// 已经是最后一页
					DalvonixTools.tolMessage(context,
							R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage+1);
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
		// distanceX is positive when the finger moves left; forward drags need a later page,
		// backward drags need currPage above 1 and scrollX above 0.
		if ((distanceX > 0 && currPage < pageCount // 如果向右滚动是即将加载最后一页的下一页，则不用滚动
				|| distanceX < 0 && this.getScrollX() > 0
				&& currPage > 1) // 如果将要向左移动的是第一页，则不用滚动
		) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null)
			screenChangeListener.onSingleTapUp(e, currPage);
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
