/*
 * Pages horizontally through single pictures grouped four to a page, addressing each by a 1-based
 * page and an in-page position, with scroll offset ((page-1)*4+position) times the view width.
 * Children are placed by their "page_position" string tags rather than by child order. As in
 * MyViewGroup, touches feed a GestureDetector: onScroll drags, onFling starts an animated move one
 * picture over, crossing into the neighboring page at positions 0 and 3, and finger-up without a
 * fling snaps to the nearest picture. Moves animate through the Scroller in computeScroll, update
 * currPage and position, and report to the OnScreenChangeListener.
 */
package com.dalvonix.catwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.catwallpapers.R;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements
		GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	private int pageCount;
	/**
	 * Number of pictures on the last page, 1 by default, which onFling uses to stop at the final
	 * picture.
	 */
	private int lastPageSize=1;
	/**
	 * position is the slot within currPage, and fling and snap moves give it a value from 0 to 3.
	 */
	private int currPage,position;
	private boolean fling;

	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * True when page is more than one page from currPage; with currPage 3, pages 2 to 4 are
	 * inside.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi) {
		return  Math.abs(page -currPage) >1;
	}

	public boolean isOutPageRange(int page) {
		return page <= 0 || page > pageCount;
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag is "page_position", four pictures per page
			String[] tags=((String) child.getTag()).split("_");
			// A tag that is not a String, lacks the "_" or holds non-integers makes this layout
			// throw.
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Pictures sit in one row in slot order: page 2, position 1 is slot 5 and spans 5 to 6
			// view widths.
			int left =((page-1)*4+posi ) * getWidth();
			int right = ((page-1)*4+posi +1)* getWidth();
			child.layout(left, 0, right, getHeight());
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
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int whichScreen,int position) {
		if (getFocusedChild() != null && whichScreen!= currPage
				&& position!=this.position) {
			getFocusedChild().clearFocus();
		}
		// The target offset uses the display width in pixels, so with width 1080, page 2 position
		// 1 lands at 5400. quickScreen is reported even when page and position are unchanged.
		int newX = ((whichScreen-1)*4+position) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, newX, 0, 500);
		invalidate();
		if (screenChangeListener != null)
			screenChangeListener.quickScreen(whichScreen, position);
		currPage = whichScreen;
		this.position=position;
	}

	private void scrollToScreen(int whichScreen,int position) {
		if (getFocusedChild() != null && whichScreen!= currPage
				) {
			getFocusedChild().clearFocus();
		}
		int newX = ((whichScreen-1)*4+position) * getWidth() - getScrollX();
		// The duration is twice the distance in pixels, so 540 px takes 1080 ms and a zero
		// distance gives a zero duration.
		scroller.startScroll(getScrollX(), 0, newX, 0, Math.abs(newX)*2);
		invalidate();
		if (currPage != whichScreen||position!=this.position) {
			if (screenChangeListener != null) {
				// Within one page the direction comes from position, and across pages it comes
				// from the page number.
				if(whichScreen==currPage){
					if (position > this.position)
						screenChangeListener.scrollToNext(whichScreen, position);
					else
						screenChangeListener.scrollToPrev(whichScreen, position);
				}else{
					if (whichScreen > currPage)
						screenChangeListener.scrollToNext(whichScreen, position);
					else
						screenChangeListener.scrollToPrev(whichScreen, position);
				}
			}
			// Updated after the callbacks, so listeners still see the old page and position
			// through the getters.
			currPage = whichScreen;
			this.position=position;
		}
	}

	private void snapToDestination() {
		// Finds the nearest slot over all pages, then splits it: width 1080 and scroll 5000 give
		// slot (5000+540)/1080 = 5, which is page 2, position 1.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		int page=whichScreen/4+1;
		int position=whichScreen%4;
		scrollToScreen(page,position);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null)
			screenChangeListener.onSingleTapUp(e, currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Forward drags need currPage below pageCount, and backward drags need a positive scroll
		// offset.
		if (distanceX > 0 && currPage < pageCount || distanceX < 0
				&& getScrollX() > 0 && currPage > 0 && position>=0)
			scrollBy((int) distanceX, 0);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0&&currPage>0&&position>=0) {
				if ( position==0&&currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Moves back one slot, from position 0 to slot 3 of the previous page.
					scrollToScreen(position == 0 ? currPage - 1 :currPage,position==0? 3 :position - 1);
				}
			} else if (velocityX < 0&&currPage<=pageCount) {
				 // Stops at the last picture, slot lastPageSize-1 of page pageCount; with
				 // lastPageSize 2 that is position 1.
				 if(currPage == pageCount&&position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					 // Moves forward one slot, from position 3 to slot 0 of the next page.
					 scrollToScreen(position ==3?currPage + 1:currPage,position ==3?0:position +1);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The return value goes unused, because onTouchEvent ignores the detector's result and
		// always returns true.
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
