/*
 * Shows pictures in a horizontal strip, each one screen wide, with four slots to a page, and
 * animates moves between slots with a Scroller. Every touch goes to a GestureDetector. A drag
 * shifts the content with scrollBy, a fast fling steps one slot left or right through
 * scrollToScreen, and a slow release snaps to the nearest slot. currPage (1-based) and position
 * (slot 0..3) change when a scroll starts or through the setters, and the listener hears each move
 * and single tap. pageCount and lastPageSize must be set by the caller so the end-of-list checks
 * in onFling and onScroll work.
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

/**
 * 横向滚动多张图片的控件,一屏最多4张图片
 * 
 *
 */
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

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

	/** 总页面数 */
	private int pageCount;

	/** 当前页面 */
	private int currPage;

	/** 当前Position */
	private int position;

	/** 最后一页的图片数 */
	private int lastPageSize = 1;

	/**
	 * Every constructor ends in initView, so the Scroller and GestureDetector exist before the
	 * first touch or computeScroll.
	 */
	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		// Passing this as the listener routes onDown, onScroll, onFling and onSingleTapUp back
		// into this view.
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 判断加载的View是否在当前屏幕的加载范围内
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		// Only the page distance counts, so the current page and one neighbour on each side are in
		// range: with currPage 3, pages 2 to 4 give false and pages 1 or 5 give true.
		return Math.abs(page - currPage) > 1;
	}

	/**
	 * 判断加载的View是否在总屏幕的范围内
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		// Pages are 1-based, so with pageCount 5, pages 0 and 6 are out of range and pages 1 to 5
		// are in range.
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

	/**
	 * tag 格式 "page_posi"，按 (page-1)*4+posi 依次横向排列
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childWidth = r - l;
		int childHeight = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			// Each child's tag must be a String "page_posi"; a null tag or one of another shape
			// throws here.
			String[] tags = ((String) child.getTag()).split("_");
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(childWidth, childHeight);

			// The slot index times the view width gives the left edge: tag "2_1" is slot (2-1)*4+1
			// = 5, so at width 480 the child spans x 2400 to 2880.
			int leftOffset = ((page - 1) * 4 + posi) * getWidth();
			int rightOffset = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(leftOffset, 0, rightOffset, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while a startScroll animation runs; each frame jumps to
		// the animation's current x and posts another redraw, which calls this again until the
		// animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0); // scrollTo的参数是目标scrollerX的绝对位置
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so onFling has already set the fling flag by the
		// time the ACTION_UP case reads it.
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
			// A fling has already started its own scrollToScreen, so the snap runs only for slow
			// releases; the flag is then reset for the next gesture.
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
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage
				&& posi != this.position) {
			getFocusedChild().clearFocus();
		}
		// The target is the slot's left edge in display pixels: page 2, slot 1 on a 480-px display
		// scrolls to 2400 from wherever it is, and the move always takes 500 ms.
		final int delta = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate(); // Redraw the layout
		// The listener is told before currPage and position change, so getCurrPage still gives the
		// old page during quickScreen.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}

		this.currPage = page;
		this.position = posi;
	}

	/**
	 * 滚动到指定屏幕
	 * 
	 * @param page
	 *            要滚动到的屏幕编号
	 */
	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		// The duration in ms is twice the distance in pixels, so 240 px to go animates for 480 ms.
		final int delta = ((page - 1) * 4 + posi) * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);

		invalidate(); // Redraw the layout
		// 判断是否切换了当前屏幕快照
		if (currPage != page || position != posi) {
			// Direction is judged by page first, then by slot within the same page; an unchanged
			// page and slot send nothing, though the scroll back to the slot edge still runs.
			if (screenChangeListener != null) {
				if (page == currPage) {// 同一页滚到
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				} else if (page > currPage) {
					screenChangeListener.scrollToNext(page, posi);
				} else {// page < this.currPage
					screenChangeListener.scrollToPrev(page, posi);
				}
			}
			this.currPage = page;
			this.position = posi;
		}
	}

	/**
	 * 重新设置滚动位置
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Adding half a width rounds to the nearest slot: at width 480, scrollX 1000 gives
		// (1000+240)/480 = 2, which is page 1, slot 2; scrollX 1300 gives slot 3.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int page = (whichScreen) / 4 + 1;
		int position = (whichScreen) % 4;
		scrollToScreen(page, position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The value returned here only passes back through the detector's onTouchEvent, which this
		// view ignores, so onScroll and onFling still arrive.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal speeds above 150 px/s count; if no slot step starts, fling stays false
		// and the release snaps instead.
		if (Math.abs(velocityX) > 150f) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0f 
					&& currPage>0&&position >= 0// 向右滑动
					) {
				// fling to left
				// 查看是否为第一页第一位
					if (position == 0
							&& currPage == 1 ) {
					// 已经是第一页
					DalvonixTools.tolMessage(context,
							R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					// Page 3, slot 0 goes to page 2, slot 3; page 3, slot 2 goes to page 3, slot
					// 1.
					fling = true;
					// 滑动到当前快照上一页的最后一个 或 当前快照和位置 -1
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0f  && currPage<=pageCount// 向左滑动
					) {
				// fling to right
					if (currPage == pageCount
							// position 从0开始计数
							&& position == lastPageSize - 1) {
					// 已经是最后一页
					DalvonixTools.tolMessage(context,
							R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					// Slot 3 goes to slot 0 of the next page; on page pageCount the end is slot
					// lastPageSize-1, so with lastPageSize 2 it stops at slot 1.
					fling = true;
					// 滑动到当前快照上下一页的第一张 或 当前快照和位置 +1
					scrollToScreen(position == 3 ? currPage + 1 : currPage,
							position == 3 ? 0 : position + 1);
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
		// A positive distanceX moves toward later slots and is allowed only while currPage is
		// below pageCount; moving back needs a positive scrollX; the release then settles on a
		// slot.
		if ((distanceX > 0 && currPage < pageCount // 如果向右滚动是即将加载最后一页的下一页，则不用滚动
				|| distanceX < 0 && this.getScrollX() > 0
				&& currPage > 0 && position >= 0) // 如果将要向左移动的是第一页，则不用滚动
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
		// The listener gets the current page, not the slot.
		if (screenChangeListener != null)
			screenChangeListener.onSingleTapUp(e, currPage);
		return false;
	}

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Sets only the state, not the scroll offset; the next scrollToScreen measures its delta from
	 * the actual scrollX.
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLastPageSize() {
		return lastPageSize;
	}

	/**
	 * lastPageSize starts at 1 and counts pictures, so the last reachable slot is one less.
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}
}
