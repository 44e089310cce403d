/*
 * Horizontal pager that shows one full-width page at a time, with pages numbered from 1 and page n
 * at scroll offset n times the width. A GestureDetector receives every touch: drags move the
 * content directly, fast flings animate to the neighbouring page, and a release without a fling
 * snaps to the nearest page. computeScroll advances the Scroller animation, and each page change
 * updates currPage and notifies the OnScreenChangeListener. Child placement depends on currPage,
 * so initPage has to run before layout.
 */
package com.dalvonix.basketballwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.basketballwallpapers.R;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Set by onFling while the detector handles ACTION_UP and read right after in onTouchEvent, so
	 * a fling suppresses the snap; it is reset on every ACTION_UP.
	 */
	private boolean fling;
	private int currPage;
	private int pageCount=0;
	private Context context;
	
	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	
	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}

	/**
	 * True when page is more than two pages from currPage; with currPage 5, pages 3 to 7 count as
	 * in range.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		return Math.abs(page-currPage)>2?true:false;
	}
	
	public boolean isOutPageRange(int page) {
		return page<=0||page>pageCount?true:false;
	}
	
	public boolean isCurrPage(int page) {
		return page==currPage?true:false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			
			// Child i goes to slot currPage-1+i; with currPage 3 and width 720, child 0 spans 1440
			// to 2160 and child 1 spans 2160 to 2880, the offset that page 3 scrolls to.
			int noStart = currPage-1+i;//第几个View
			int left_x = noStart*getWidth();
			int right_x = (noStart+1)*getWidth();
			childView.layout(left_x, 0, right_x, getHeight());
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
		// The detector must see the event first: on ACTION_UP it may call onFling, which sets
		// fling before the switch below checks it.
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

	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen*getWidth()-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// The listener is called before currPage changes, so getCurrPage still returns the old
		// page during the callback; nothing fires when the page is unchanged.
		if(currPage!=whichScreen) {
			if(screenChangeListener!=null) {
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}
	
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen*getWidth()-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if(currPage!=whichScreen) {
			if(screenChangeListener!=null) {
				if(whichScreen>currPage) {
					screenChangeListener.scrollToNext(whichScreen,0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
		}
	}
	
	private void snapToDestination() {
		// Rounds to the nearest page: width 720 and scroll 1100 give (1100+360)/720 = 2; a result
		// of 0 becomes 1 and anything above pageCount becomes pageCount.
		int whichScreen = (getScrollX()+(getWidth()/2))/getWidth();
		whichScreen = whichScreen==0?1:whichScreen;//防止往第一页滚的时候结束在0屏，这个时候就不能使用本事件了
		whichScreen = Math.min(whichScreen, pageCount);
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null) {
			screenChangeListener.onSingleTapUp(e,currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Dragging forward is allowed only before the last page, and dragging back only past
		// offset 0 and after page 1.
		if((distanceX>0&&currPage<pageCount)||(distanceX<0&&getScrollX()>0&&currPage>1)) {
			scrollBy((int)distanceX, 0);
		}
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only flings faster than 150 count; positive velocity goes back a page and negative goes
		// forward, while at either end a toast shows and fling stays false, so ACTION_UP still
		// snaps.
		if(Math.abs(velocityX)>150) {
			if(velocityX>0) {
				if(currPage==1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);
				}
			} else if(velocityX<0) {
				if(currPage==pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage+1);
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
}
