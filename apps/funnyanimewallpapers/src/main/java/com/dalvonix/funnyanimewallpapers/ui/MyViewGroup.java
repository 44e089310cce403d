/*
 * Shows pages numbered 1 to pageCount side by side, one view width each, so page n is in view at
 * scrollX = n × width. Touch events go first to a GestureDetector: onScroll drags the content, a
 * fast onFling moves one page, and on finger-up a gesture without a fling snaps to the nearest
 * page. Each move starts the shared Scroller, which computeScroll then plays frame by frame. The
 * listener hears of each page change before currPage is replaced. initPage or the setters must
 * supply currPage and pageCount before gestures matter, because pageCount starts at 0.
 */
package com.dalvonix.funnyanimewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.funnyanimewallpapers.R;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements
		GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;//当前页
	private int pageCount = 0;
	private Context context;
	/**
	 * Set by onFling while the finger-up is handled, so onTouchEvent's ACTION_UP branch skips
	 * snapping; it is cleared on every finger-up.
	 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public void initPage(int currPage, int pageCount)
	{
		this.currPage = currPage;
		this.pageCount = pageCount;
	}
 
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
		
	}
    
	/**
	 * 页码处于需要加载缓冲页的区间以外
	 * @param page
	 */
	public boolean isOutWillLoadPageRange(int page)
	  {
	    if (Math.abs(page - this.currPage) > 2)
	      return  true;
	    return  false;
	  }

	/**
	 * 页码处于超出 有效页面访问 区间
	 * @param page
	 */
	public boolean  isOutPageRange(int page)
	{
		// Valid pages run from 1 to pageCount inclusive, so with pageCount 0 every page is out of
		// range.
		if(page<=0||page>pageCount)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 确定页码属于当前页
	 * @param page
	 */
	public boolean isCurrPage(int page)
	{
		if(page == currPage)
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	    View   childView = null;
	    int childStartX = 0;
	    int childEndX = 0;
		  for(int i = 0 ;i<getChildCount();i++)
		  {
			  childView = getChildAt(i);
			  childView.setVisibility(VISIBLE);
			  childView.measure(MeasureSpec.makeMeasureSpec(right-left, MeasureSpec.EXACTLY),
					  MeasureSpec.makeMeasureSpec(bottom-top, MeasureSpec.EXACTLY));
			  // Child i fills slot currPage-1+i, and slot k is in view at scrollX = k × width, so
			  // child 1 is the current page with child 0 before it; e.g. currPage 3, width 480
			  // puts child 0 at 960–1440 and child 1 at 1440–1920.
			  childStartX = (currPage-1+i)*getWidth();
			  childEndX = (currPage + i)*getWidth();
			  childView.layout(childStartX, 0, childEndX, getHeight());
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
		// The detector must see the event first, because it calls onFling while handling
		// ACTION_UP, and that sets fling before the switch reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if(!fling)
			{
				snapToDestination();
			}
			fling = false;
			break;

		default:
			break;
		}
		return true;
	}
	
	/**
	 * 跳转到某一页
	 * @param which
	 */
	public void jumpToScreen(int which)
	{
		if (getFocusedChild() != null && which!=currPage) {
			getFocusedChild().clearFocus();
		}
		// The move starts from wherever the content is now, mid-drag or mid-animation, and ends at
		// which × width after 500 ms; quickScreen gets 0 as its second value before currPage
		// changes.
		int distanceScroll = which * getWidth() - getScrollX();//每次必须计算
		scroller.startScroll(getScrollX(), 0, distanceScroll, 0, 500);
		invalidate();
		
		if(currPage != which)
		{
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(which, 0);
			}
			currPage = which;
		}
	}

	/**
	 * 显示Page
	 * 
	 * @param which
	 */
	private void scrollToScreen(int which) {
		if (getFocusedChild() != null && which != currPage) {
			getFocusedChild().clearFocus();
		}
		int distanceScroll = which * getWidth() - getScrollX();//每次必须计算
		scroller.startScroll(getScrollX(), 0, distanceScroll, 0, 400);
		invalidate();
		// Direction is judged against the old currPage, so the listener hears scrollToNext or
		// scrollToPrev, with 0 as the second value, before currPage is replaced.
		if (currPage != which) {// 页切换了
			if (screenChangeListener != null) {
				if (which > currPage) {
					screenChangeListener.scrollToNext(which, 0);
				} else {// 向前滚
					screenChangeListener.scrollToPrev(which, 0);// 否则向前滚
				}
			}
			currPage = which;
		}
	}
	
	private void snapToDestination()
	{
		final int screenWidth = getWidth();
		// Rounds to the nearest page: width 480 and scrollX 1700 give (1700+240)/480 = 4. The
		// result is capped at pageCount, and 0 becomes page 1.
		int which = (getScrollX()+screenWidth/2)/screenWidth;
		if (which > pageCount)
			which = pageCount;
		scrollToScreen(which==0?1:which);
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
		//distanceX>0是向左，distanceX<0是向右, 这里是单差跟版，不用无限滚动 
		if(distanceX>0&&currPage<pageCount)
		{
			scrollBy((int)distanceX, 0);
		}else if(distanceX<0&&getScrollX()>0&&currPage>1)
		{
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
		// velocityX>0 向<----执行 ， velocityX<0 向---->执行 ，这里是单差跟版，不用无限滚动 
		if (Math.abs(velocityX) > 150) {
			// A positive velocityX is a rightward swipe, which goes back a page. At a swipe of 150
			// px/s or less, or at an edge page where only a toast shows, fling stays false and the
			// finger-up snaps instead.
			if (velocityX > 0) {
				if(currPage==1)
				{
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else
				{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX < 0) {
				if(currPage==pageCount)
				{
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else
				{
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage+1);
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

}
