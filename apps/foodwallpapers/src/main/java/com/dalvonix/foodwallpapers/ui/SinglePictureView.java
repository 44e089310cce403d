/*
 * A horizontal pager that lays its children in one row, each one screen wide, and addresses each
 * screen by a page number counted from 1 and a position 0 to 3 inside that page, read from the
 * child's tag of the form "page_position". Touches feed a GestureDetector: drags move the scroll
 * directly, a fast fling steps one screen, and lifting the finger without a fling snaps to the
 * nearest screen. Scrolls run through a Scroller whose offset computeScroll applies each frame.
 * currPage and position track the screen shown and are reported to the OnScreenChangeListener.
 */
package com.dalvonix.foodwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.foodwallpapers.R;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private int currPage;
	private int position;
	private int pageCount;
	/**
	 * Number of screens on the final page; a forward fling stops at position lastPageSize - 1 of
	 * page pageCount.
	 */
	private int lastPageSize = 1;
	private Scroller scroller;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	private GestureDetector gestureDetector;
	/**
	 * Set when onFling starts a scroll so the following ACTION_UP skips snapping; cleared on every
	 * ACTION_UP.
	 */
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
	 * Only the page distance counts; posi is ignored, so with currPage 3 a page of 5 is out of
	 * range but 4 is not.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		return (Math.abs(page - this.currPage) > 1);
	}

	public boolean isOutPageRange(int page) {
		// Valid pages run from 1 to pageCount.
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return (page == this.currPage);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			String tag = (String) child.getTag();
			String[] tagInfo = tag.split("_");
			int vpage = Integer.parseInt(tagInfo[0]);
			int posi = Integer.parseInt(tagInfo[1]);

			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Each page spans four screens, so page 2 position 1 gives index (1*4+1) = 5 and a
			// left edge of 5 widths.
			int left = ((vpage - 1) * 4 + posi) * getWidth();
			int right = ((vpage - 1) * 4 + posi + 1) * getWidth();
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
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	public void jumpToScreen(int whichvPage, int whichPosi) {

		// Focus is cleared only when both the page and the position differ from the current ones.
		if (getFocusedChild() != null && whichvPage != currPage
				&& whichPosi != position) {
			getFocusedChild().clearFocus();
		}

		// Uses the display width rather than getWidth(), with a fixed 500 ms scroll, and notifies
		// quickScreen before currPage and position change.
		int newX = ((whichvPage - 1) * 4 + whichPosi) * getResources().getDisplayMetrics().widthPixels;

		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (screenChangeListener != null)
			screenChangeListener.quickScreen(whichvPage, whichPosi);

		currPage = whichvPage;
		position = whichPosi;
	}

	private void scrollToScreen(int whichvPage, int whichPosi) {

		if (getFocusedChild() != null && (whichvPage) != currPage) {
			getFocusedChild().clearFocus();
		}

		int newX = ((whichvPage - 1) * 4 + whichPosi) * getWidth();
		int delta = newX - getScrollX();
		// Duration is twice the pixel distance, so a 540 px move takes 1080 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// Same page compares positions to pick the direction; otherwise the page numbers decide.
		if ((currPage) != (whichvPage) || whichPosi != position) {
			if (screenChangeListener != null) {
				if (whichvPage == currPage) {
					if (whichPosi > position) {
						screenChangeListener
								.scrollToNext(whichvPage, whichPosi);
					} else {
						screenChangeListener
								.scrollToPrev(whichvPage, whichPosi);
					}
				} else {
					if ((whichvPage) > currPage) {
						screenChangeListener
								.scrollToNext(whichvPage, whichPosi);
					} else {
						screenChangeListener
								.scrollToPrev(whichvPage, whichPosi);
					}

				}
			}
			currPage = whichvPage;
			position = whichPosi;
		}
	}

	private void snapToDestination() {
		// Adding half a width rounds to the nearest screen: with width 1000, scrollX 4400 gives
		// index 4, which is page 2 position 0.
		int index = (getScrollX() + (getWidth() / 2)) / getWidth();
		int whichvPage = index / 4 + 1;
		int whichPosi = index % 4;
		scrollToScreen(whichvPage, whichPosi);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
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

		// Positive distanceX drags forward; backward drags stop once scrollX reaches 0.
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0
				&& this.getScrollX() > 0 && currPage > 0 && position >= 0)) {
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

		// Flings slower than 150 px/s fall through to the snap on ACTION_UP; positive velocity
		// steps back.
		if (Math.abs(velocityX) > 150) {
			// velocityX<0,left=======>right//velocityX>0,right=======>left
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
					return true;
				}
				AWLog.i(">>>>fling to left");
				fling = true;
				// Stepping back from position 0 wraps to position 3 of the previous page.
				scrollToScreen(position == 0 ? (currPage - 1) : currPage,
						position == 0 ? 3 : (position - 1));
			} else if (velocityX < 0 && currPage <= pageCount) {
				if (currPage == pageCount && position == (lastPageSize - 1)) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
					return true;
				}
				AWLog.i(">>>>fling to right");
				fling = true;
				// Stepping on from position 3 wraps to position 0 of the next page.
				scrollToScreen(position == 3 ? (currPage + 1) : currPage,
						position == 3 ? 0 : (position + 1));
			}
		}
		return true;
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
