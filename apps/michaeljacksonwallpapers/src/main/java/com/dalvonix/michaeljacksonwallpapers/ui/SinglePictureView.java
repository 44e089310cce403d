/*
 * Horizontal pager over single pictures grouped four to a page. Each item has a 1-based page and a
 * position 0 to 3, and its slot index is (page-1)*4 + position. Each child's tag names its page
 * and position, and onLayout places it at slot index times the view width, so the scroll offset
 * alone identifies the visible item. As in MyViewGroup, touch goes through a GestureDetector:
 * drags scroll freely, flings step one item across page boundaries, and a lift without a fling
 * snaps to the nearest slot. currPage and position change as each move starts, and the listener is
 * told the direction.
 */
package com.dalvonix.michaeljacksonwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.michaeljacksonwallpapers.R;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private int currPage;
	private int pageCount ;
	/**
	 * Index 0 to 3 of the shown picture within currPage; together with currPage it identifies the
	 * current item.
	 */
	private int position;
	private Scroller scroller;
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private GestureDetector gestureDetector;

	private Context context;
	/**
	 * Number of items on the last page, default 1. onFling uses it to find the final item, so it
	 * has to be set whenever the last page holds more than one picture.
	 */
	private int lastPageSize = 1;//最后一页的数量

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
	 * Only the page distance is checked and posi is not read; with currPage 4, pages 3 to 5 are in
	 * range.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi) {
		return Math.abs(page - currPage) > 1;
	}

	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child's tag must be a String such as "2_1" holding page and position as two
			// integers joined by an underscore, or this cast, split or parse throws during layout.
			String tag = (String)child.getTag();
			String[] pageInfo = tag.split("_");
			int page = Integer.parseInt(pageInfo[0]);
			int posi = Integer.parseInt(pageInfo[1]);
			/* 设置子View的初始化显示为可视的 */
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			/* 发放子View的显示位置 */
			int startLeft = ((page - 1)*4 +posi) * getWidth();
			// With width 480, tag 2_1 gives slot (2-1)*4+1 = 5, so the child spans 2400 to 2880.
			int endLeft =  ((page - 1)*4 +posi+1) * getWidth();
			child.layout(startLeft, 0, endLeft, getHeight());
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
			break;
		}
		return true;
	}

	/**
	 * 快速跳转页
	 * 
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both the page and the position differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// The distance uses the display's width in pixels, not getWidth(), so it reaches the slot
		// onLayout used only while the view is as wide as the screen; quickScreen is sent on every
		// call, even for an unchanged target.
		final int delta = ((page - 1) * 4 + posi)* getResources().getDisplayMetrics().widthPixels- getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (screenChangeListener != null){
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage ) {
			getFocusedChild().clearFocus();
		}
		final int delta = ((page - 1) * 4 + posi)* getWidth() - getScrollX();
		// Duration is twice the distance in milliseconds, so a one-slot move at width 480 takes
		// 960 ms and a zero distance ends at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if (currPage != page || position != posi) {
			if (screenChangeListener != null) {
				// Within one page the direction follows the position, otherwise the page: moving
				// from page 2 position 3 to page 3 position 0 reports scrollToNext.
				if (page == currPage){
					if (posi > position){
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				} else if (page > currPage){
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
		// Rounds the offset to the nearest slot and splits it into page and position: with width
		// 480 and scrollX 2500, (2500+240)/480 = 5 gives page 2, position 1. The result is not
		// clamped here.
		int whichItem = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int page = whichItem/4 + 1;
		int position = whichItem%4;
		scrollToScreen(page,position);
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

		// A positive distanceX drags toward later items while currPage is below pageCount; a
		// negative one drags back while the offset is positive.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >=0)) {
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
		final int velocity = 150;
		if (Math.abs(velocityX) > velocity) {
			AWLog.i("currPage:" + currPage + "position:"+position);
			// A positive velocityX (rightward swipe) moves to the previous item and a negative one
			// to the next; flings under 150 pixels per second fall through to the snap on lift.
			if (velocityX > 0 && currPage >0 && position >=0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Stepping back from position 0 wraps to position 3 of the previous page, so
					// page 3 position 0 goes to page 2 position 3; otherwise the position drops by
					// one.
					scrollToScreen((position==0)?currPage-1:currPage, position==0?3:position-1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The final item is position lastPageSize-1 on page pageCount; reaching it shows a
				// message and leaves fling false, so the lift snaps back.
				if (currPage == pageCount && position == (lastPageSize-1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Stepping forward from position 3 wraps to position 0 of the next page, so
					// page 2 position 3 goes to page 3 position 0.
					scrollToScreen((position==3)?currPage+1:currPage, position==3?0:position+1);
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
