/*
 * Implements a horizontal pager of 1-based pages that moves by scrolling the whole view one width
 * at a time, not by moving its children. Touch events go first to a GestureDetector: onScroll
 * drags the content and onFling picks the adjacent page. When the finger lifts after a drag that
 * did not fling, the view snaps to the nearest page. Each page change runs a Scroller animation
 * that computeScroll advances frame by frame, then notifies the OnScreenChangeListener before
 * currPage is updated. Callers set currPage and pageCount through initPage or the setters before
 * use.
 */
package com.dalvonix.meganfoxwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.meganfoxwallpapers.R;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private OnScreenChangeListener screenChangeListener;

	private Scroller scroller;

	private GestureDetector gestureDetector;

	private boolean fling;
	private int currPage;
	private int pageCount = 0;
	private Context context;

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public void initPage(int currPage, int totalPage) {
		this.currPage = currPage;
		this.pageCount = totalPage;
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 是否超出要加载的页面范围
	 */
	public boolean isOutWillLoadPageRange(int i) {
		// Pages more than two away from currPage count as outside the load window; with currPage
		// 5, pages 3 to 7 are inside.
		int spacing = 2;
		return Math.abs(i - currPage) > spacing;
	}
	/**
	 * 是否超出页数范围
	 */
	public boolean isOutPageRange(int i) {
		return i <= 0 || i > pageCount;
	}
	/**
	 * 是否是当前页
	 */
	public boolean isCurrPage(int i) {
		return i == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Child i is placed at slot currPage-1+i, so child 0 is the page before the current one;
		// with currPage 3 and width 480, child 1 spans 1440-1920, exactly where scrollX 3*480
		// lands.
		for (int i = 0; i < this.getChildCount(); i++) {
			View childView = this.getChildAt(i);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			int start = (currPage - 1 + i) * getWidth();
			int end = (currPage + i) * getWidth();
			childView.layout(start, 0, end, getHeight());
		}
	}
	
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		// The detector runs before the switch so that onFling can set fling before the ACTION_UP
		// check reads it.
		gestureDetector.onTouchEvent(event);  
		switch(event.getAction()) {  
		case MotionEvent.ACTION_DOWN:  
			break;  

		case MotionEvent.ACTION_MOVE:  
			break;  

		case MotionEvent.ACTION_UP:  
			//如果是滑动的话，则不用调整页面的位置。  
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

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// Jumps use a fixed 500 ms animation and report quickScreen, where scrollToScreen uses 400
		// ms and reports a direction.
		scroller.startScroll(getScrollX(), 0, delta, 0, 500); 
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			// Updated after the callback, so the listener still sees the old page through
			// getCurrPage.
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		 
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Adding half a width rounds to the nearest slot: width 480 and scrollX 1700 give
		// (1700+240)/480 = 4. Slot 0 is mapped to page 1 because pages start at 1.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		
		scrollToScreen(whichScreen == 0 ? 1:whichScreen);
	}

	
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(event, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}


	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX > 0 means the finger moved left, so content may advance only while a later
		// page exists; moving back needs a positive scroll and a page before the current one.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0&&currPage>1)) {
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
		// Flings slower than 150 px/s horizontally are ignored and left to the snap on lift. At
		// the first or last page only a message is shown and fling stays false, so the lift still
		// snaps back.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				if (currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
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
