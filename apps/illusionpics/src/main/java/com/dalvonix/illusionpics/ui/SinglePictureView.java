/*
 * Pages through slots grouped four to a page, each slot one view width, by scrolling its own
 * content. A slot is addressed by currPage (1-based) and position (0 to 3), so its index is
 * (currPage - 1) * 4 + position and its x offset is that index times the width. Drags move freely,
 * flings step one slot and wrap across page edges, and a release without a fling snaps to the
 * nearest slot. A Scroller animates each move through computeScroll, and the listener hears of
 * each change.
 */
package com.dalvonix.illusionpics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.illusionpics.R;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements
	GestureDetector.OnGestureListener {

	private Scroller scroller;

	private int currPage;// 当前页码
	private int position;// 0,1,2,3
	private int pageCount;

	/**
	 * Slot count on the last page, 1 until set; onFling uses it to stop forward flings at the
	 * final slot.
	 */
	private int lastPageSize;

	private OnScreenChangeListener screenChangeListener;
	private GestureDetector gestureDetector;

	private Context context;
	private boolean fling;

	public void setScreenChangeListener(
		OnScreenChangeListener screenChangeListener) {
	this.screenChangeListener = screenChangeListener;
	}

	public SinglePictureView(Context context) {
	super(context);
	lastPageSize = 1;
	initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs) {
	super(context, attrs);
	lastPageSize = 1;
	initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	lastPageSize = 1;
	initView(context);
	}

	private void initView(Context context) {
	this.context = context;
	scroller = new Scroller(context);
	gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * posi is not read; the result is true when page is more than one away from currPage.
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
	if (Math.abs(page - currPage) > 1) {
		return true;
	}
	return false;
	}

	public boolean isOutPageRange(int page) {
	if (page <= 0 || page > pageCount) {
		return true;
	}
	return false;
	}

	public boolean isCurrPage(int page) {
	if (page == currPage) {
		return true;
	}
	return false;
	}

	// 注意：本函数的四个参数和 child 的某一个属性有关
	protected void onLayout(boolean changed, int left, int top, int right,
		int bottom) {

	for (int i = 0; i < getChildCount(); i++) {
		View c = getChildAt(i);

		// tag is "page_position"
		String[] pageTag = ((String) c.getTag()).split("_");
		int page = Integer.parseInt(pageTag[0]);
		int posi = Integer.parseInt(pageTag[1]);

		c.setVisibility(View.VISIBLE);
		c.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));

		// Page 3, slot 2, width 480 gives index 10, so the child spans 4800 to 5280.
		int childleft = ((page - 1) * 4 + posi) * getWidth();
		int childright = ((page - 1) * 4 + posi + 1) * getWidth();

		c.layout(childleft, 0, childright, getHeight());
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

	public void jumpToScreen(int page, int i) {
	View focusedChild = getFocusedChild();
	// Focus is cleared only when both the page and the slot differ.
	if (focusedChild != null && (page != currPage && i != position)) {
		focusedChild.clearFocus();
	}

	// One screen width per slot: page 2 with i 1 on a 320-px screen gives x 1600.
	final int delta = ((page - 1) * 4 + i) * getResources().getDisplayMetrics().widthPixels - getScrollX();
	scroller.startScroll(getScrollX(), 0, delta, 0, 500);
	invalidate();
	// quickScreen fires on every call, even when the page and slot are unchanged.
	if (screenChangeListener != null) {
		screenChangeListener.quickScreen(page, i);
	}
	currPage = page;
	position = i;
	}

	private void scrollToScreen(int page, int posi) {
	View focusedChild = getFocusedChild();
	if (focusedChild != null && page != currPage) {
		focusedChild.clearFocus();
	}
	final int delta = (((page - 1) * 4 + posi) * getWidth())
		- getScrollX();
	// The duration is two milliseconds per pixel, so a 480-px move lasts 960 ms.
	scroller.startScroll(getScrollX(), 0, delta, 0,
		Math.abs(delta) * 2);
	invalidate();
	if (currPage != page || posi != position) {
		if (screenChangeListener != null) {
			// Within one page the direction comes from the slot; across pages it comes from the
			// page number.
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

	private void snapToDestination() {
	// Rounds to the nearest slot index and splits it into page and slot: width 480 and scrollX
	// 2000 give (2000 + 240) / 480 = 4, which is page 2, slot 0. No clamp to pageCount or
	// lastPageSize is applied.
	int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
	final int newcurrpage = whichScreen / 4 + 1;
	final int newposi = whichScreen % 4;
	scrollToScreen(newcurrpage, newposi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

	if (screenChangeListener != null) {
		screenChangeListener.onSingleTapUp(e, currPage);
	}

	return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {
	// Forward drags need currPage below pageCount, so on the last page only flings move forward.
	if (distanceX > 0 && currPage < pageCount
		|| distanceX < 0 && getScrollX() > 0 && currPage > 0
		&& position >= 0) {
		scrollBy((int) distanceX, 0);
	}

	return true;
	}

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
			} else {// 上一页
				AWLog.i(">>>>fling to left");
				fling = true;
				// Slot 0 wraps to slot 3 of the page before, so page 3 slot 0 goes to page 2 slot
				// 3.
				final int posi = position == 0 ? 3 : position - 1;
				final int page = position == 0 ? currPage - 1 : currPage;
				scrollToScreen(page, posi);
			}
		} else if (velocityX < 0 && currPage <= pageCount) {// 下一页
			// With lastPageSize 2 on page 5 of 5, slot 1 is the end. The message shows, fling
			// stays false and the release snaps back.
			if (currPage == pageCount && position == lastPageSize - 1) {
				DalvonixTools.tolMessage(context, R.string.lastpage);
			} else {
				AWLog.i(">>>>fling to right");
				fling = true;
				// Slot 3 wraps to slot 0 of the next page.
				final int posi = position == 3 ? 0 : position + 1;
				final int page = position == 3 ? currPage + 1 : currPage;
				scrollToScreen(page, posi);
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
	// No range check. Since onFling steps position only between 0 and 3, values outside 1 to 4
	// never match its end test.
	this.lastPageSize = lastPageSize;
	}

}
