/*
 * A horizontal pager that lays its children side by side, one view width each and four slots per
 * page, placing each by a "page_slot" tag. Slot s on page p sits at scroll offset ((p-1)*4+s)
 * widths, and a Scroller animates toward it while computeScroll applies each step. Touches feed a
 * GestureDetector: onScroll drags, onFling moves one slot, and a release without a fling snaps to
 * the nearest slot. currPage and position track the slot shown, pageCount and lastPageSize bound
 * the last slot, and the listener hears each move.
 */
package com.dalvonix.christmaswallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.christmaswallpapers.R;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;
	private int position;
	private int pageCount;
	private int lastPageSize=1;
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private Context context;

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

	
	public void setScreenChangeListener(OnScreenChangeListener listener) {
		screenChangeListener = listener;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * Compares page numbers only: with currPage 3, pages 1 and 5 give true, while 2, 3 and 4 give
	 * false.
	 */
	public boolean isOutWillLoadPageRange(int index,int position1) {
		return Math.abs(index - currPage) > 1;
	}

	/**
	 * Pages count from 1, so only 1 through pageCount are in range.
	 */
	public boolean isOutPageRange(int index) {
		return index <= 0 || index > pageCount;
	}

	public boolean isCurrPage(int index) {
		return index == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag 格式为 "页码_位置"，每页 4 张图片
			String[] idss=((String) child.getTag()).split("_");
			int page=Integer.parseInt(idss[0]);
			
			int position=Integer.parseInt(idss[1]);
			
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			
			// With a width of 480 and tag "2_1", start is (1*4+1)*480 = 2400 and end is 2880.
			int start = (page-1)*4*getWidth()+position*(getWidth());
			int end = (page-1)*4*getWidth()+(position+1)*getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// While the animation runs, postInvalidate brings another computeScroll on the next frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The detector must see the event before the switch, so that onFling can set fling ahead
		// of the ACTION_UP check.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// A fling has already moved one slot, so the snap is skipped; fling is then cleared
			// for the next gesture.
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return true;
	}

	public void jumpToScreen(int npage,int nposition) {
		if (getFocusedChild() != null && npage != currPage && nposition!=position) {
			getFocusedChild().clearFocus();
		}
		// Uses the display width instead of the view width and a fixed 500 ms duration; the
		// listener hears quickScreen before currPage and position change.
		int newX = ((npage-1)*4+nposition)*getResources().getDisplayMetrics().widthPixels;
		
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if (null != screenChangeListener) {
			screenChangeListener.quickScreen(npage, nposition);
		}
		currPage = npage;
		position=nposition;
	}

	private void scrollToScreen(int npage,int nposition) {
		if (getFocusedChild() != null && npage != currPage) {
			getFocusedChild().clearFocus();
		}
		
		final int newX = ((npage-1)*4+nposition)*getWidth();
		final int delta = newX - getScrollX();
		// The duration is 2 ms per pixel, so a one-slot move of 480 px takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0,Math.abs(delta)*2);
		invalidate();
		if (currPage != npage || position != nposition) {
			if (null != screenChangeListener) {
				// Direction compares pages first and then slots; no callback fires when the slot
				// is unchanged.
				if(npage==currPage){
					if(nposition>position){
						screenChangeListener.scrollToNext(npage, nposition);
					}else {
						screenChangeListener.scrollToPrev(npage, nposition);
					}
				}else if(npage>currPage){
					screenChangeListener.scrollToNext(npage, nposition);
				}else {
					screenChangeListener.scrollToPrev(npage, nposition);
				}
			}
			currPage = npage;
			position=nposition;
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest slot: width 480 and scrollX 1700 give (1700+240)/480 = 4, which is
		// page 2, slot 0.
		int destScreen = (getScrollX() + getWidth() / 2) / getWidth();
		int npage = destScreen/4+1;
		int nposition = destScreen%4;
		
		scrollToScreen(npage,nposition);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings slower than 150 px/s change nothing; the gesture still counts as handled.
		if (Math.abs(velocityX) > 150) {
			//(velocityX>0)表示向右滑动，(velocityX<0)是向左滑动，
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0 && currPage > 0 && position>=0) {
				
				if(position == 0 && currPage==1){//表示这是第一张图片
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Going back from slot 0 wraps to slot 3 of the previous page.
					int npage = position==0?currPage-1:currPage;
					int nposition = position==0?3:position-1;
					scrollToScreen(npage,nposition);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// The last slot is lastPageSize-1 on page pageCount; a fling there only shows a
				// message.
				if(currPage==pageCount && position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
					AWLog.i(">>>>fling to right");
					fling = true;
					int npage = position==3?currPage+1:currPage;
					int nposition = position==3?0:position+1;
					
					scrollToScreen(npage,nposition);
				}
			}
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A drag forward needs currPage below pageCount, and a drag back needs scrollX above 0.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && (currPage > 0 && position>=0)))
			scrollBy((int) distanceX, 0);
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (null != screenChangeListener) {
			screenChangeListener.onSingleTapUp(e,currPage);
		}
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


	/**
	 * Defaults to 1, so without this call the last page is taken to hold only slot 0.
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}

}
