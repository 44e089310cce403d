/*
 * Horizontal pager over pictures grouped four to a page: a screen's index is (page-1)*4 +
 * position, with pages from 1 and positions 0 to 3, and the screen spans index*width to
 * (index+1)*width. Each child's tag gives its page and position, which fix its layout slot.
 * Touches feed a GestureDetector: onScroll drags with the finger, onFling steps one position
 * across page edges, and an ACTION_UP without a fling snaps to the nearest screen. The listener
 * hears of each move before currPage and position change.
 */
package com.dalvonix.animalwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.animalwallpapers.R;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	private int currPage;
	private int position;
	private int pageCount;
	private int lastPageSize = 1;
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;
	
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
		gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * Only page is compared and posi is ignored; true when page is more than one page from
	 * currPage.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi){
		return Math.abs(page-currPage)>1;
	}
	
	public boolean isOutPageRange(int page){
		return page<=0||page>pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page==currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			// child tag has the form "page_position"
			String tag = (String) childView.getTag();
			// A null tag throws NullPointerException, and a tag without an underscore or with
			// non-numeric parts throws at split[1] or parseInt.
			String[] split = tag.split("_");
			int page = Integer.parseInt(split[0]);
			int posi = Integer.parseInt(split[1]);
			childView.setVisibility(View.VISIBLE);
			childView.measure(r - l, b - t);
			// The tag "2_1" gives index (2-1)*4+1 = 5, so the child spans 5*width to 6*width.
			int start = ((page-1)*4+posi) * getWidth();
			int end =  ((page-1)*4+posi+1) * getWidth();
			childView.layout(start, 0, end, getHeight());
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
	 * 跳至屏上
	 * 
	 * @param pageNum
	 * @param posiNum
	 */
	public void jumpToScreen(int pageNum,int posiNum) {
		if (getFocusedChild() != null && pageNum != currPage&&posiNum!=position) {
			getFocusedChild().clearFocus();
		}
		int whichScreen = (pageNum-1)*4+posiNum;
		// Uses the display width rather than getWidth(), so the target matches the layout only
		// when the view is as wide as the screen.
		int delta = (whichScreen) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// Called even when the target is already the current screen, and before currPage and
		// position are updated.
		if (screenChangeListener!=null) {
			screenChangeListener.quickScreen(pageNum, posiNum);
		}
			currPage = pageNum;
			position = posiNum;
	}

	/**
	 * 跳至屏上
	 * 
	 * @param pageNum
	 * @param posiNum
	 */
	private void scrollToScreen(int pageNum,int posiNum) {
		if (getFocusedChild() != null && pageNum != currPage) {
			getFocusedChild().clearFocus();
		}
		int whichScreen = (pageNum-1)*4+posiNum;
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel, so a 480 px move takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if(currPage!=pageNum||posiNum!=position){
			if (screenChangeListener!=null) {
				// Within the same page, direction follows position; across pages, it follows the
				// page number alone.
				if (pageNum==currPage) {
					if (posiNum>position) {
						screenChangeListener.scrollToNext(pageNum, posiNum);
					}else {
						screenChangeListener.scrollToPrev(pageNum, posiNum);
					}
				}else {
					if (pageNum>currPage) {
						screenChangeListener.scrollToNext(pageNum, posiNum);
					}else {
						screenChangeListener.scrollToPrev(pageNum, posiNum);
					}
				}
			}
			currPage = pageNum;
			position = posiNum;
		}
	}

	private void snapToDestination() {
		int scrollX = getScrollX();
		// Width 480 and scrollX 2300 give (2300+240)/480 = 5, which is page 2, position 1; unlike
		// MyViewGroup, the result is not clamped.
		int whichScreen = (scrollX + (getWidth() / 2)) / getWidth();
		int page = whichScreen / 4+1;
		int position = whichScreen % 4;
		scrollToScreen(page, position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener!=null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		// Forward drags stop once currPage reaches pageCount; backward drags need scrollX > 0.
		if(distanceX>0&&currPage<pageCount||distanceX<0&&getScrollX()>0&&currPage>0&&position>=0){
			scrollBy((int) distanceX, 0);//滑动跟手
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0&&currPage>0&&position>=0) {
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					// Backward from position 0 wraps to position 3 of the previous page, so page 3
					// position 0 goes to page 2 position 3; page 1 position 0 only shows a toast.
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
			} else if (velocityX < 0&&currPage<=pageCount) {
				// The last screen is position lastPageSize-1 on page pageCount; with the default
				// lastPageSize of 1, that is position 0.
				if(currPage==pageCount&&position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
					// Position 3 wraps to position 0 of the next page.
					scrollToScreen(position==3?currPage+1:currPage,position==3?0:position+1);
				}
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

	/**
	 * Number of screens on the last page; onFling treats position lastPageSize-1 there as the end.
	 */
	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
}
