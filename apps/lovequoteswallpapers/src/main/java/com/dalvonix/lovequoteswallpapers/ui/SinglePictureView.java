/*
 * Horizontal pager over single pictures grouped four to a page. Each picture occupies slot (page -
 * 1) * 4 + position and is shown at scroll offset slot times the width. onLayout places each child
 * from its "page_position" tag. The GestureDetector drags the content or flings one slot. On a
 * lift without a fling, snapToDestination rounds to the nearest slot and splits it back into page
 * and position. scrollToScreen animates with the Scroller, reports the direction to the listener,
 * then updates currPage and position, which later gestures read.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private Context context;

	private Scroller scroller;
	private GestureDetector gestureDetector;

	private int currPage;
	private int pageCount;
	private int position;
	/**
	 * Number of pictures on the last page. It starts at 1, so until it is set, a forward fling
	 * stops at position 0 of the last page.
	 */
	private int lastPageSize = 1;

	private boolean fling;

	private OnScreenChangeListener screenChangeListener;

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 当前的分页超过加载范围
	 * 
	 * @param page
	 * @param position
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page, int position) {

		// Only page is compared. Pages within one of currPage, such as 2 to 4 for currPage 3, are
		// in range.
		return Math.abs(page - currPage) > 1;
	}

	/**
	 * 当前的分页不在初始大小范围内
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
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
			// tag 格式为 "分页_位置"
			String tag = (String) child.getTag();
			// Each tag must be a String of two integers joined by an underscore, or the cast,
			// split or parse throws. Tag "2_1" with width 720 gives slot 5, spanning 3600 to 4320.
			String[] pagepostion = tag.split("_");
			int page = Integer.parseInt(pagepostion[0]);
			int posi = Integer.parseInt(pagepostion[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			int imgl = ((page - 1) * 4 + posi)
					* getWidth();
			int imgr = ((page - 1) * 4 + posi + 1)
					* getWidth();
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
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page, int posi) {

		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// This offset uses the display width while layout uses the view width, so it lands on a
		// slot edge only when the view spans the whole display. The listener call and the state
		// update happen even when the target is the current slot.
		int dx = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}

	/**
	 * 滑到指定位置分页
	 * 
	 * @param page
	 * @param posi
	 */
	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		int dx = ((page - 1) * 4 + posi) * getWidth() - getScrollX();

		// Duration is 2 ms per pixel, so a one-slot move of 720 pixels takes 1440 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0,
				Math.abs(dx) * 2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				// Within one page the direction follows position. Across pages it follows page
				// alone.
				if (page == currPage) {
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				} else {
					if (page > currPage) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}

	/**
	 * 根据手指滚动图片位置确定切换的分页
	 */
	private void snapToDestination() {
		// Rounds to the nearest slot, then splits it. With width 720, scroll 5200 gives slot 7,
		// which is page 2, position 3.
		int n = (getScrollX() + (getWidth() / 2)) / getWidth();
		int page = n / 4 + 1;
		int position = n % 4;
		scrollToScreen(page, position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150.0F) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// A rightward fling steps back one slot, wrapping from position 0 to position 3 of the
			// previous page, so page 2 position 0 goes to page 1 position 3. A leftward fling
			// steps forward, wrapping from position 3 to position 0 of the next page.
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3
									: position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The last slot is position lastPageSize - 1 of page pageCount. There a toast
				// replaces the move.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position == 3 ? currPage + 1
							: currPage,
							position == 3 ? 0
									: position + 1);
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
		// Forward drags need currPage below pageCount, so on the last page a finger drag cannot
		// move forward. Backward drags need a positive scroll offset.
		if ((distanceX > 0 && (currPage < pageCount))
				|| (distanceX < 0 && getScrollX() > 0 && (currPage > 0) && position >= 0)) {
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLastPageSize() {
		return lastPageSize;
	}

	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}
}
