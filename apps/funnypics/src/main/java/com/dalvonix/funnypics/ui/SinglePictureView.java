/*
 * Pages through full-width child views grouped four slots to a page, so each screen is a page and
 * slot pair with linear index (page-1)*4 + slot. Touches feed a GestureDetector: drags move the
 * content directly, flings step one slot, and a release without a fling snaps to the nearest slot.
 * jumpToScreen moves anywhere. Each move starts a Scroller animation applied in computeScroll,
 * notifies the listener where needed, then stores the new currPage and position.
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
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	// 当前页
	private int currPage;
	// 总页数
	private int pageCount;
	/** 最后一页的大小 */
	private int lastPageSize = 1;
	// 当前位置
	private int position;
	// 屏幕切换监听器
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	private Context context;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling inside the detector call, so the ACTION_UP check in onTouchEvent skips
	 * snapping; it is cleared on every release.
	 */
	private boolean fling;

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SinglePictureView(Context context) {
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
	 *            需要初始化的页数
	 * @param posi
	 *            需要初始化的位置
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		// posi is not read; only pages more than one away from currPage count as out of range.
		return Math.abs(page - currPage) > 1;
	}

	/**
	 * 现在是否超页数范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}

	/**
	 * 现在是否是当前页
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
			// 标签格式为 "页_位置"
			String tag = (String) v.getTag();
			// Each child needs a String tag of the form page_slot; a missing tag, or one without
			// an underscore or with non-numeric parts, makes layout throw.
			String[] tagParts = tag.split("_");
			int page = Integer.parseInt(tagParts[0]);
			int posi = Integer.parseInt(tagParts[1]);
			v.setVisibility(View.VISIBLE);
			v.measure(r - l, b - t);
			// At width 320, tag 2_1 places the child at 1600 to 1920, the same linear index the
			// scroll targets use.
			int left = (page - 1) * 4 * getWidth() + posi * getWidth();
			int right = (page - 1) * 4 * getWidth() + posi * getWidth()
					+ getWidth();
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
	 * @param page
	 *            新的页数
	 * @param posi
	 *            新的位置
	 */
	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both the page and the slot differ.
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// One screen width per slot: on a 320-px screen, page 2, slot 1 targets (4+1)*320 = 1600.
		final int delta = (page - 1) * 4 * getResources().getDisplayMetrics().widthPixels + posi * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Unlike scrollToScreen, this notifies the listener even when the target equals the
		// current screen.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page,posi);
		}
		
		currPage = page;
		position = posi;
	}

	/**
	 * 滚动到某一页
	 * 
	 * @param page
	 *            新的页数
	 * @param posi
	 *            新的位置
	 */
	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int delta = (page - 1) * 4 * getWidth() + posi * getWidth() - getScrollX();
		// Duration is two milliseconds per pixel of distance, so a 160-pixel settle takes 320 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				// Within one page the slot decides the direction; across pages the page does.
				if (page == currPage) {
					if (posi > position)
						screenChangeListener.scrollToNext(page, posi); 
					else {
						screenChangeListener.scrollToPrev(page, posi); 
					}
				} else if (page > currPage) { // 赶超了
					screenChangeListener.scrollToNext(page, posi); 
				} else {
					screenChangeListener.scrollToPrev(page, posi); 
				}
			}
		}
		// Stored after the listener call, so the listener still reads the old page and slot
		// through the getters.
		currPage = page;
		position = posi;
	}

	/**
	 * 获取当前是第几页
	 */
	private void snapToDestination() {
		// Rounds to the nearest screen, then splits the index: width 320 and scrollX 1500 give
		// (1500+160)/320 = 5, which is page 2, slot 1.
		final int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		final int page = whichScreen / 4 + 1;
		final int posi = whichScreen % 4;
		scrollToScreen(page, posi);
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Forward drags need currPage below pageCount, and backward drags need a positive offset.
		// Neither currPage nor position changes until the release settles.
		if (distanceX > 0 && currPage < pageCount || distanceX < 0 && getScrollX() > 0
				&& currPage > 0 && position >= 0) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// A rightward swipe steps back one slot, wrapping from slot 0 to slot 3 of the
			// previous page; at page 1, slot 0 it only shows the first-page message.
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					// The flag stays false here, so the release snaps back.
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? (currPage - 1) : currPage,
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The last screen is slot lastPageSize - 1 of the last page, so the default of 1
				// makes slot 0 the end. Otherwise slot 3 wraps to slot 0 of the next page.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position == 3 ? currPage + 1 : currPage,
							position == 3 ? 0 : position + 1);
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
