/*
 * Pages through pictures one view width at a time, grouped four to a page. Position p (0 to 3) of
 * page n sits in slot (n-1)×4+p and is in view at scrollX = slot × width. Children carry their
 * page and position in their tag and are laid out at that slot. Drags, flings and the finger-up
 * snap move between slots through the shared Scroller, with currPage and position together naming
 * the slot shown. The listener hears of each move before both values are updated.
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

public class SinglePictureView extends ViewGroup implements
		GestureDetector.OnGestureListener {
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int currPage;//当前页
	private int pageCount ;
	/**
	 * Number of pictures on the last page: a rightward fling stops at position lastPageSize-1 of
	 * page pageCount, so with the default 1 it stops at position 0.
	 */
	private int lastPageSize = 1;
	//该页的元素位置
	private int position;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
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

	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
    
	public boolean isOutWillLoadPageRange(int page, int posi)
	{
	    // With currPage 4, pages 3 to 5 return false and any other page returns true.
	    if (Math.abs(page - this.currPage) > 1)
	      return  true;
	    return false;
	}

	/**
	 * 页码处于超出 有效页面访问 区间
	 * @param page
	 */
	public boolean isOutPageRange(int page)
	{
		if(page<=0||page>pageCount)
		{
			return true;
		}
		return false;
	}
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
		View childView = null;
		int childStartX = 0;
		int childEndX = 0;
		String[] pageposition = null;
		int childPage = 0;
		int childPosition = 0;
		  for(int i = 0 ;i<getChildCount();i++)
		  {
			  childView = getChildAt(i);
			  //取得该元素中存储的页码和位置信息
			  pageposition = ((String)childView.getTag()).split("_");
			  childPage = Integer.parseInt(pageposition[0]);
			  childPosition = Integer.parseInt(pageposition[1]);
			  childView.setVisibility(VISIBLE);
			  childView.measure(right-left, bottom-top);
			  childStartX = ( (childPage-1)*4 + childPosition)*getWidth();
			  childEndX = ((childPage-1)*4 + childPosition + 1)*getWidth();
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
	
	public void jumpToScreen(int page, int posi)
	{
		if (getFocusedChild() != null && page!=currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// Uses the display width in pixels as the slot width, where snapping and flinging use
		// getWidth. The listener always gets quickScreen, and both values are stored even when the
		// target is unchanged.
		int distanceScroll = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();//每次必须计算
		scroller.startScroll(getScrollX(), 0, distanceScroll, 0, 500);
		invalidate();
		
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		//保存切换后的页码和位置
		currPage = page;
		position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page!=currPage) {
			getFocusedChild().clearFocus();
		}
		// The duration is twice the distance in ms, so a 480-pixel slot takes 960 ms and an
		// already aligned view gets a zero-length scroll.
		int distanceScroll = ((page-1)*4+posi) * getWidth() - getScrollX();//每次必须计算
		//在横向上使用Math绝对值保证切换时的速度统一
		scroller.startScroll(getScrollX(), 0, distanceScroll, 0, Math.abs(distanceScroll)*2);
		invalidate();
		if (currPage != page || posi != position) {// 页位置切换了
			if (screenChangeListener != null) {
				// Within one page the position decides the direction; across pages the page number
				// alone decides it.
				if(page == currPage)
				{
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {// 向前滚
						screenChangeListener.scrollToPrev(page, posi);// 否则向前滚
					}						
				}else
				{
					if(page > currPage) {
						screenChangeListener.scrollToNext(page, posi);
					} else {// 向前滚
						screenChangeListener.scrollToPrev(page, posi);// 否则向前滚
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}
	
	private void snapToDestination()
	{
		final int screenWidth = getWidth();
		// Rounds to the nearest slot and splits it: width 480 and scrollX 5000 give (5000+240)/480
		// = 10, so page 10/4+1 = 3 and position 10%4 = 2.
		int which = (getScrollX()+screenWidth/2)/screenWidth;
		int currScrollPage = which / 4 + 1;
		int currScrollPosi = which % 4;
		scrollToScreen(currScrollPage,currScrollPosi);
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
		//distanceX>0是向左，distanceX<0是向右 ，这里是单差跟版，不用无限滚动 
		if(distanceX > 0 && currPage < pageCount) {
			scrollBy((int)distanceX, 0);
		}else if(distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0){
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
			AWLog.i("currPage:" + currPage + "position:"+position);
			if (velocityX > 0 && currPage > 0 && position >= 0) {
				// Going back from position 0 wraps to position 3 of the previous page, e.g. page 2
				// position 0 goes to page 1 position 3. Page 1 position 0 only shows the
				// first-page toast and leaves fling false, so the finger-up snaps.
				if(position == 0 && currPage == 1)
				{
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else
				{
					AWLog.i(">>>>fling to left");
					fling = true;
					//页位置切换
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
			} else if (velocityX < 0 && currPage <= pageCount) {
				// Going forward from position 3 wraps to position 0 of the next page. The last
				// slot a fling can reach is position lastPageSize-1 of page pageCount.
				if(currPage == pageCount && position == (lastPageSize - 1))
				{
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else
				{
					AWLog.i(">>>>fling to right");
					fling = true;
					//页位置切换
					scrollToScreen(position==3?currPage+1:currPage,position==3?0:position+1);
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
