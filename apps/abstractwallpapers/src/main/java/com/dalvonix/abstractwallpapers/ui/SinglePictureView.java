/*
 * Horizontal pager in which each page holds four slots, positions 0 to 3, laid out as one strip: a
 * slot's index is (page-1)*4+position and it is shown at index times the view width. Gesture
 * handling follows MyViewGroup, feeding touches to a GestureDetector and snapping on ACTION_UP
 * unless a fling moved the view, but every move is tracked as a page and position pair.
 * lastPageSize tells onFling how many slots the final page uses, so flinging stops there.
 */
package com.dalvonix.abstractwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.abstractwallpapers.R;
import com.dalvonix.abstractwallpapers.util.AWLog;
import com.dalvonix.abstractwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	/**
	 * Defaults to 1, so until set the last page's final slot is position 0.
	 */
	private int lastPageSize = 1;
	private Context context;
	private GestureDetector gestureDetector;
	private boolean fling;
	private int currPage;// 当前页面
	private int position;// 当前页4个小图位置
	private int pageCount;// 页在总数,从1开始
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;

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

	/**
	 * posi is not consulted: only a page distance above one counts, so with currPage 4 pages 3 to
	 * 5 are in range.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		if (Math.abs(page - currPage) > 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOutPageRange(int page) {
		if (page <= 0 || page > pageCount) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCurrPage(int page) {
		if (page == currPage) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A tag that is not a String or lacks a number after the underscore throws here; tag 2_1 gives
	 * slot 5, so width 480 places it at 2400–2880.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0, len = this.getChildCount(); i < len; i++) {
			View child = getChildAt(i);
			// 子视图的tag格式为 "页_位置"
			String[] tags = ((String) child.getTag()).split("_");
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(r - l, b - t);
			int sw = ((page - 1) * 4 + posi) * getWidth();
			int ew = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(sw, 0, ew, getHeight());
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
		case (MotionEvent.ACTION_UP):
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

	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both page and position differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// The target uses the display's pixel width rather than getWidth(), so it matches
		// scrollToScreen's offset only when the view is as wide as the display; quickScreen fires
		// even when the target equals the current slot.
		int delta = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = ((page - 1) * 4 + posi) * getWidth() - getScrollX();
		// Duration is twice the distance in milliseconds: one 480-pixel slot takes 960 ms, and a
		// zero delta finishes at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				// Within one page the direction comes from the position, across pages from the
				// page number, so going from page 2 position 3 to page 3 position 0 counts as
				// next.
				if(page == currPage){
					if(posi>position){
						screenChangeListener.scrollToNext(page,posi);
					}else{
						screenChangeListener.scrollToPrev(page,posi);
					}
				}else{
					if (page > currPage) {
						screenChangeListener.scrollToNext(page,posi);
					} else {
						screenChangeListener.scrollToPrev(page,posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest slot and splits it into page and position: width 480 and scrollX
		// 2300 give slot 5, page 2, position 1; unlike MyViewGroup there is no cap at pageCount.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int page = whichScreen / 4 + 1;
		int position = (whichScreen % 4);
		scrollToScreen(page, position);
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
		if (distanceX > 0) {
			// Forward drags stop once currPage reaches pageCount, even when later slots remain on
			// that page.
			if (currPage < pageCount) {
				scrollBy((int) distanceX, 0);
			}
		} else if (distanceX < 0) {
			if (getScrollX() > 0
					&& currPage > 0 && position >= 0) {
				scrollBy((int) distanceX, 0);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0) {
				// A rightward swipe steps back one slot, wrapping from position 0 to position 3 of
				// the previous page; page 1 position 0 is the first slot.
				if(currPage > 0 && position >= 0){
					if (position == 0 && currPage == 1) {
						DalvonixTools.tolMessage(context, R.string.firstpage);
					} else {
						AWLog.i(">>>>fling to left");
						fling = true;
						scrollToScreen(position == 0 ? currPage - 1 : currPage,
								position == 0 ? 3 : position - 1);
					}
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The last slot is position lastPageSize-1 on page pageCount; elsewhere position 3
				// wraps to position 0 of the next page.
				if (currPage == pageCount && position == lastPageSize-1) {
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
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
