/*
 * Pages through pictures laid out in one row of slots, four slots per page, with each child's
 * place taken from its "page_position" tag. As in a pager, a GestureDetector calls onScroll to
 * drag and onFling to step one slot and set fling. Finger-up snaps to the nearest slot unless a
 * fling already moved. currPage and position together name the visible slot. Each move computes
 * that slot's x and starts the Scroller that computeScroll advances; it then notifies the
 * OnScreenChangeListener and only afterwards stores the new page and position. pageCount and
 * lastPageSize bound forward movement.
 */
package com.dalvonix.coolcolorwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.coolcolorwallpapers.R;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Scroller scroller;
	/** 
	 * when move finger , change page, after change page immediately set this as current page 
	 */
	private int currPage;
	/** all page count	 */
	private int pageCount;
	/** current position in current page	 */
	private int position;

	private GestureDetector gestureDetector;
	
	/**
	 * Set when a fling starts a slot move and cleared on every finger-up, so the snap in
	 * onTouchEvent is skipped for that gesture.
	 */
	private boolean fling;

	private Context context;
	
    /**
     * Number of slots on the last page; a forward fling stops once position reaches lastPageSize -
     * 1, so with 2 it stops at position 1.
     */
    private int lastPageSize = 1;
    
	private OnScreenChangeListener screenChangeListener;
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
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
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * posi is ignored; the result is true when page is more than one away from currPage.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		return Math.abs(page - currPage) > 1;
	}
	
	/**
	 * Valid pages run from 1 to pageCount inclusive.
	 */
	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}
	
	public boolean isCurrPage(int page) {
		return page == currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0 ; i < getChildCount() ; i++) {
			View child = getChildAt(i);
			// child tag is "page_position"
			String[] tags = ((String)child.getTag()).split("_");
			int pag = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			// The slot index is (page - 1) * 4 + position; tag "2_1" at width 320 gives slot 5,
			// spanning 1600–1920.
			int start = getWidth() * ((pag - 1) * 4 + posi);
			int end = getWidth() * ((pag - 1) * 4 + posi + 1);
			child.layout(start, 0, end, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		// While the scroller runs, apply its x and post another frame; this stops once the
		// animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector goes first so that onFling can set fling before ACTION_UP is checked.
		gestureDetector.onTouchEvent(event);
		switch(event.getAction()) {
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
	
	/**
	 * Animates over 500 ms, and it always reports quickScreen and stores page and posi, even when
	 * they equal the current values.
	 */
	public void jumpToScreen(int page, int posi) {
		// Focus is cleared only when both page and posi differ from the current ones.
		if (getFocusedChild() != null
				&& page != currPage
				&& posi != position) {
			getFocusedChild().clearFocus();
		}
		// Uses one screen width per slot, not getWidth(). Page 2, posi 1 on a 320-px screen gives 1600.
		final int newX = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();	// Redraw UI

		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page,posi);
		}
		this.currPage = page;
		this.position = posi;
	}
	
	/**
	 * Duration grows with distance at 2 ms per pixel, so one 320 px slot takes 640 ms and a zero
	 * move takes 0 ms.
	 */
	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null
				&& page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((page - 1) * 4 + posi) * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();	// Redraw UI

		if (this.currPage != page || posi != this.position ) {
			if (screenChangeListener != null ) {
				//翻页
				if(page == currPage){
					if (posi > position) {
						screenChangeListener.scrollToNext(page,posi);
					} else {
						screenChangeListener.scrollToPrev(page,posi);
					}
				} else {
					if (page > currPage) {
						screenChangeListener.scrollToNext(page,posi);
					} else {
						screenChangeListener.scrollToPrev(page,posi);
					}
				}
			}
			// State changes only after the listener has run, so callbacks still see the slot being
			// left.
			this.currPage = page;
			this.position = posi;
		}
	}
	
	/**
	 * Set current screen, automatically compute the current screen according to movement
	 */
	private void snapToDestination() {
		// Rounds to the nearest slot at half a width, and the float steps then split it like
		// division and remainder by 4. With scrollX 1700 and width 320 this gives slot 5, which is
		// page 2, position 1.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		int pag = (int)((float)whichScreen / 4) + 1;
		int posi = (int)(((float)whichScreen / 4 - (int)((float)whichScreen / 4)) * 4);
		scrollToScreen(pag,posi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			// Only the page is passed; the position within it is not.
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Forward drags stop once currPage reaches pageCount, whatever the position; backward
		// drags need a scroll above 0.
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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:" + currPage + "position:" + position );
			// finger moves from left to right
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if ((position == 0) && (currPage == 1)) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					// scroll prev
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position == 0 ? currPage -1 : currPage, position == 0 ? 3 : position - 1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// Forward moves wrap from position 3 to position 0 of the next page; on the last
				// page they stop at position lastPageSize - 1 with a toast, and fling stays false
				// so finger-up snaps.
				if (currPage == pageCount && position == lastPageSize - 1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					// scroll next
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position == 3 ? currPage + 1 : currPage, position == 3 ? 0 : position + 1);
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
