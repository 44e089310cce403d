/*
 * Pages through single pictures laid out in one horizontal strip of slots, four slots to a page.
 * Each child is placed by its tag, written as "page_position". Slot (page - 1) * 4 + position sits
 * that many view widths from the start, so a page and position pair maps to a scroll offset and
 * back. A drag scrolls within limits, a fast fling moves one slot and crosses into the next or
 * previous page at position 3 or 0, and a release without a fling snaps to the nearest slot. Moves
 * animate through a Scroller that computeScroll drives, tell the listener, and then update
 * currPage and position.
 */
package com.dalvonix.christmasfatherpics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.christmasfatherpics.R;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;

/**
 * 
 *         主要是用来定义viewgroup在用到的特殊情况,如：用scroller滑动等
 * 
 */
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	
	/**
	 * Slot within the current page, from 0 to 3.
	 */
	private int position; //view的位置
	private int currPage;
	private int pageCount;
	/**
	 * Number of pictures on the last page. Forward flings stop at that page's final slot.
	 */
	private int lastPageSize = 1; //最后一页的图片个数

	private GestureDetector gestureDetector;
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
	
	public boolean isOutWillLoadPageRange(int page, int posi){
		// True when the page is more than one page from currPage.
		return Math.abs(page - currPage) > 1;
	}
	
	public boolean isOutPageRange(int page){
		return page <= 0 || page > pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int x = 0; x < getChildCount(); x++) {
			View view = getChildAt(x);
			// tag 格式为 "页_位置"，每页4张图片
			String tag[] = ((String) view.getTag()).split("_");
			int page = Integer.parseInt(tag[0]);
			int posi = Integer.parseInt(tag[1]);
			view.setVisibility(View.VISIBLE);
			view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// A tag of "2_3" gives slot (2 - 1) * 4 + 3 = 7, so with width 480 the child spans
			// 3360 to 3840.
			int w = ((page - 1)* 4 + posi ) * getWidth();
			int wb = ((page - 1)* 4 + posi + 1 ) * getWidth();
			view.layout(w, 0, wb, getHeight());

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
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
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

	public void jumpToScreen(int page, int posi) {
		if (this.getFocusedChild() != null && page != currPage && posi != position) {
			this.getFocusedChild().clearFocus();
		}
		final int scrollX = this.getScrollX();
		// The target is measured in display width pixels, while layout and scrollToScreen use the
		// view width.
		final int delta = ((page - 1)* 4 + posi ) * getResources().getDisplayMetrics().widthPixels - scrollX;
		scroller.startScroll(scrollX, 0, delta, 0, 500);

		invalidate();

		// The listener is always told, and currPage and position are set, even when the target
		// equals the current slot.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		
		currPage = page;
		position = posi;
		
	}

	private void scrollToScreen(int page, int posi) {
		if (this.getFocusedChild() != null && page != currPage) {
			this.getFocusedChild().clearFocus();
		}
		final int scrollX = this.getScrollX();
		final int delta = ((page - 1)* 4 + posi ) * getWidth() - scrollX;
		// The duration is twice the distance in milliseconds, so a one-slot move of 480 pixels
		// takes 960 ms.
		scroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 2);
		invalidate();

		if (currPage != page|| posi != position) {
			if (screenChangeListener != null) {
				// On the same page the direction comes from comparing positions; across pages it
				// comes from comparing pages.
				if (page == currPage){
					if ( posi > position)
						screenChangeListener.scrollToNext(page, posi);
					else
						screenChangeListener.scrollToPrev(page, posi);
				} else {
					if ( page > currPage)
						screenChangeListener.scrollToNext(page, posi);
					else
						screenChangeListener.scrollToPrev(page, posi);
				}
			}
			currPage = page;
			position = posi;
		}
	}

	private void snapToDestination() {
		int currentXscreen = getScrollX();
		int whichScreen = (currentXscreen + getWidth() / 2) / getWidth();
		// Splits the rounded slot into page and position. With width 480, offset 3400 gives slot
		// (3400 + 240) / 480 = 7, which is page 2, position 3.
		int page =  whichScreen / 4 + 1;
		int position = whichScreen % 4;
		scrollToScreen(page, position);
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * 滑动时要控制在第一页与最后一页
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

		// Forward drags are allowed only before the last page. Backward drags need a positive
		// scroll offset.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && this.getScrollX() > 0 && currPage > 0 && position >= 0)) {
			this.scrollBy((int) distanceX, 0);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,
						   float velocityX, float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			// A swipe to the right goes back one slot, and position 0 wraps to slot 3 of the
			// previous page. At page 1, position 0 only a toast is shown.
			if ( velocityX > 0 && currPage > 0 && position >= 0 ) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? currPage - 1 : currPage, position == 0 ? 3 :position - 1 );
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// Forward movement ends at the last picture. With lastPageSize 2 that is position
				// 1 of the last page.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Position 3 wraps to slot 0 of the next page; any other position moves one
					// slot forward within the same page.
					scrollToScreen(position == 3 ? currPage + 1 : currPage, position == 3 ? 0 : position + 1 );
				}
			}
		}
		return true;
	}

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
		AWLog.i("lastPageSize:" +lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
