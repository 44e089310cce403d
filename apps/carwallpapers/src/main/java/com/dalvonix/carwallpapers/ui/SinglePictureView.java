/*
 * Horizontal pager that shows one picture at a time, with pictures grouped four to a page and
 * addressed by a 1-based page and a 0-based position. Each picture maps to the linear screen index
 * (page - 1) * 4 + position. That index fixes both where onLayout places a child, read from its
 * "page_position" tag, and the scroll x used to reach it. Touch handling drags and flings through
 * a GestureDetector and snaps on ACTION_UP; scrollToScreen tells the OnScreenChangeListener before
 * it updates currPage and position. lastPageSize bounds forward flings on the final page.
 */
package com.dalvonix.carwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.carwallpapers.R;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	private GestureDetector gestureDetector;

	private int currPage;// 当前页
	private int pageCount;// 总页数

	private int position;// page内的索引，从0开始

	/**
	 * Defaults to 1, so until it is set the last fling target is position 0 of the last page.
	 */
	private int lastPageSize=1;//最后一页的图片数量

	private OnScreenChangeListener screenChangeListener;
	private Context context;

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

	/**
	 * Only the page distance counts: pages more than one away from currPage give true.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi) {
		return Math.abs(page-currPage)>1;
	}

	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0, size = getChildCount(); i < size; i++) {
			View childView = getChildAt(i);
			// child tags are "page_position"
			String tag=(String) childView.getTag();
			// A child without a String tag of the form number_number makes this layout throw.
			String[] arr=tag.split("_");
			int page=Integer.parseInt(arr[0]);
			int posi=Integer.parseInt(arr[1]);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			
			// Tag 2_1 with width 480 gives screen index 5, so that child spans 2400-2880.
			int left0 = ((page - 1) * 4 + posi) * getWidth();
			int right0 = ((page - 1) * 4 + posi + 1) * getWidth();
			childView.layout(left0, 0, right0, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int page, int i) {
		if (getFocusedChild() != null && page != currPage
				&& i != position) {
			getFocusedChild().clearFocus();
		}
		// Unlike scrollToScreen, the target uses the display width rather than the view width, and
		// quickScreen fires even when page and position do not change.
		final int newX = ((page - 1) * 4 + i) * getResources().getDisplayMetrics().widthPixels;
		final int delta = (newX - getScrollX());

		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, i);
			
		}
		currPage = page;
		position = i;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = (((page - 1) * 4 + posi) * getWidth());
		final int delta = newX - getScrollX();
		// The duration grows with distance at 2 ms per pixel: a 480-pixel move takes 960 ms, and a
		// zero move ends at once.
		scroller.startScroll(getScrollX(), 0, delta, 0,Math.abs(delta)*2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				if (page == currPage) {
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				} else if (page > currPage) {
					screenChangeListener.scrollToNext(page, posi);
				} else {
					screenChangeListener.scrollToPrev(page, posi);
				}

			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds scroll x to the nearest picture and then splits it: width 480 and scroll x 2000
		// give index (2000 + 240) / 480 = 4, which is page 2, position 0.
		final int whichScreen = (getScrollX() + (screenWidth / 2))/ screenWidth;
		int page = whichScreen / 4 + 1;
		int posi = whichScreen % 4;
		scrollToScreen(page, posi);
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
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0)) {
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
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page; page
					// 1 at position 0 shows the first-page message instead.
					scrollToScreen(position == 0 ? currPage - 1 : currPage,
							position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The end is the last page at position lastPageSize - 1: with lastPageSize 2,
				// position 1 of the last page shows the last-page message.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping on from position 3 wraps to position 0 of the next page.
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
