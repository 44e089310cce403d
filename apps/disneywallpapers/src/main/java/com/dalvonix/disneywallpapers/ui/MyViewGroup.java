/*
 * Pages horizontally through 1-based pages, each one view width wide. Touches go first to a
 * GestureDetector: onScroll drags the content and onFling steps one page. On ACTION_UP,
 * snapToDestination rounds to the nearest page unless a fling already moved the view. Every move
 * animates through the Scroller, which computeScroll replays, and notifies the
 * OnScreenChangeListener before currPage changes. currPage and pageCount must be set through
 * initPage or the setters before layout and touches, since both read them.
 */
package com.dalvonix.disneywallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.disneywallpapers.R;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	/**
	 * Defaults to 0, so until initPage or setPageCount runs, isOutPageRange reports every page as
	 * out of range.
	 */
	private int pageCount = 0;
	private int currPage;
	private Scroller scroller;
	private Context context;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void initPage(int currPage,int pageCount){
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
	
	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * True when page is more than two pages from currPage; with currPage 5, pages 3 to 7 give
	 * false and page 8 gives true.
	 */
	public boolean isOutWillLoadPageRange(int page) {
		if (Math.abs(page - currPage) > 2) {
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

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Child i lands at page currPage-1+i, so child 1 is the current page. With currPage 3 and
		// width 480, child 0 spans 960..1440 and child 1 spans 1440..1920, matching the offset
		// 3*480 that jumpToScreen scrolls to.
		for (int i = 0; i < getChildCount(); i++) {
			View cv = getChildAt(i);
			cv.setVisibility(View.VISIBLE);
			cv.measure(MeasureSpec.makeMeasureSpec(right-left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom-top, MeasureSpec.EXACTLY));
			int cl = (currPage - 1 + i) * getWidth();
			int cr = (currPage + i) * getWidth();
			
			cv.layout(cl, 0, cr, getHeight());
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
		// The detector runs before the action check, so a fling detected on this same ACTION_UP
		// has already set fling and the snap is skipped. Returning true keeps the rest of the
		// gesture arriving even though onDown returns false.
		gestureDetector.onTouchEvent(event);
		final int action = event.getAction();
		switch (action) {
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
		int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, SCROLL_DURATION);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}
	
	private static final int SCROLL_DURATION = 500;
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		
		// This uses a 400 ms animation instead of SCROLL_DURATION. Next or previous is chosen by
		// comparing against the old currPage, so currPage must be assigned only after the
		// callback.
		final int delta = getWidth() * whichScreen - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen,0);
				}else {
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
				
			}
			currPage = whichScreen;
		}
	}
	
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page: at width 480, scrollX 1700 gives (1700+240)/480 = 4. Results
		// above pageCount are clamped, and 0 becomes page 1.
		int whichScreen = (getScrollX() + (screenWidth/2))/screenWidth;
		if (whichScreen > pageCount)
			whichScreen = pageCount;
		scrollToScreen(whichScreen==0?1:whichScreen);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	private boolean fling;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal speeds above 150 pixels per second count. A positive velocityX goes to
		// the previous page, and at page 1 or pageCount a toast appears instead of a move.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {//has left
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);
				}
				
			}else if (velocityX < 0) {//has right
				if (currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage+1);
				}
			}
		}
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Because && binds tighter than ||, forward drags (distanceX > 0) need currPage below
		// pageCount, and backward drags need a positive scroll offset and currPage above 1.
		if (distanceX > 0 && currPage < pageCount || (distanceX < 0 && getScrollX() > 0)&&currPage>1) {
			scrollBy((int)distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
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
	
}
