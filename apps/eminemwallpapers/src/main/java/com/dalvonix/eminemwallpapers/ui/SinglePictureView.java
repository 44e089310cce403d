/*
 * A horizontal pager where each screen shows one picture, addressed by a 1-based page and a
 * position from 0 to 3 within that page. The flat screen index is (page − 1) × 4 + position, and
 * its scroll offset is that index × width. Children are placed from their "page_position" tags.
 * Drags, flings and snaps all move through scrollToScreen, which tells the listener the direction
 * and then updates currPage and position together. The last screen is page pageCount at position
 * lastPageSize − 1.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	private int currPage;
	private int position;
	/**
	 * Number of pictures on the last page. It is 1 until setLastPageSize is called, and it bounds
	 * forward flings.
	 */
	private int lastPageSize = 1;
	private int pageCount;

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;

	private boolean fling;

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/** 判断某页的距离是否超过一页的距离 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		// posi is ignored: only page distance counts, and anything more than one page away returns
		// true.
		return Math.abs(page - currPage) > 1;
	}

	/** 判断某页是否不在可以正常显示的范围内 */
	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount) ? true : false;
	}

	/** 判断某个页是否是当前的页 */
	public boolean isCurrPage(int page) {
		return (page == currPage) ? true : false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag 格式为 "页_位置"
			String[] tags = ((String) child.getTag()).split("_");
			int loadPage = Integer.parseInt(tags[0]);
			int loadPosi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);

			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			// With tag "2_3" and width 480, the flat index is 1 × 4 + 3 = 7, so the child spans
			// 3360 to 3840.
			int startLoc = ((loadPage - 1) * 4 + loadPosi) * getWidth();
			int endLoc = ((loadPage - 1) * 4 + loadPosi + 1) * getWidth();

			child.layout(startLoc, 0, endLoc, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			scrollTo(x, 0);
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
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return true;
	}

	public void jumpToScreen(int pageId, int posi) {
		// Focus is cleared only when both the page and the position differ from the current ones.
		if (getFocusedChild() != null && pageId != currPage
				&& posi != position) {
			getFocusedChild().clearFocus();
		}
		// The offset uses the display width, not the view's width. It matches the layout offsets
		// only when this view spans the full screen width.
		int delta = ((pageId - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		if (screenChangeListener != null) {
			// The listener is called on every jump, even to the screen already shown.
			screenChangeListener.quickScreen(pageId, posi);
		}
		currPage = pageId;
		position = posi;
	}

	private void scrollToScreen(int pageId, int posi) {
		if (getFocusedChild() != null && pageId != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = ((pageId - 1) * 4 + posi) * getWidth() - getScrollX();
		// The duration is 2 ms per pixel: a one-screen move of 480 px takes 960 ms, and a zero
		// move takes 0 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();

		if (currPage != pageId || posi != position) {
			if (screenChangeListener != null) {
				// On the same page, the direction comes from the position; across pages, the page
				// alone decides it.
				if (pageId == currPage) {
					if (posi > position) {
						screenChangeListener.scrollToNext(pageId, posi);
					} else {
						screenChangeListener.scrollToPrev(pageId, posi);
					}
				} else {
					if (pageId > currPage) {
						screenChangeListener.scrollToNext(pageId, posi);
					} else {
						screenChangeListener.scrollToPrev(pageId, posi);
					}

				}
			}
			currPage = pageId;
			position = posi;
		}
	}

	/** 滚动到离当前位置最近的一屏 */
	private void snapToDestination() {
		// Rounds to the nearest flat index and splits it into page and position. With width 480
		// and scrollX 3500, (3500 + 240) / 480 = 7, which gives page 2 at position 3.
		int whichScreen = (getScrollX() + getWidth() / 2) / getWidth();
		int pageId = whichScreen / 4 + 1;
		int posi = whichScreen % 4;
		scrollToScreen(pageId, posi);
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
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
			scrollBy((int) distanceX, 0);
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/** 滑动速度处理，速度足够时翻到前一张或后一张 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// Stepping back from position 0 wraps to position 3 of the previous page; otherwise
			// the position drops by one. Page 2 at position 0 goes to page 1 at position 3.
			if (velocityX > 0 && currPage > 0 && position >= 0) {// left side;
				// Page 1 at position 0 is the first screen, so only a message is shown. fling
				// stays false, and ACTION_UP snaps back.
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3 : position - 1);

				}
			} else if (velocityX < 0 && currPage <= pageCount) {// right side;
				// The end is reached at the last page's final picture, given by lastPageSize.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Position 3 wraps to position 0 of the next page; any other position moves up
					// by one on the same page.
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

	/**
	 * This only stores the value; no scroll or listener call follows, and the same holds for
	 * setCurrPage.
	 */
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
