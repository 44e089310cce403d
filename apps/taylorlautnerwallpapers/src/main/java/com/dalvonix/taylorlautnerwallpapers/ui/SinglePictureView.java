/*
 * Horizontal viewer that shows one picture per screen and addresses each by a 1-based page and a
 * position from 0 to 3, four pictures to a page. The pair maps to slot (page-1)*4+posi, whose left
 * edge is the slot times the width. onLayout reads each child's slot from its tag, and jumps,
 * drags, flings and snaps all scroll to that offset through a Scroller. currPage and position are
 * the shared state: flings step from them one slot at a time, and listener callbacks fire before
 * they are updated.
 */
package com.dalvonix.taylorlautnerwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.taylorlautnerwallpapers.R;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private int currPage;
    /**
     * Index of the current picture within currPage, from 0 to 3.
     */
    private int position;
    private int pageCount = 0;
    private boolean fling;
    private Context context;
    private OnScreenChangeListener screenChangeListener;
    /**
     * Number of pictures on the last page. A forward fling stops with a toast at position
     * lastPageSize-1 of page pageCount.
     */
    private int lastPageSize=1;

	

	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}



	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}



	/*
	 * 初始化view
	 */
	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	
	/**
	 * 查询回退页卡是否超出加载范围
	 * @param page
	 * @param posi
	 */
	public boolean isOutWillLoadPageRange(int page,int posi){
		// Ignores posi and compares pages only: with currPage 3, pages 2 to 4 are in range.
		if (Math.abs(page-currPage)>1) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 回退页卡已到第一页或到最后一页
	 * @param pagePosition
	 */
	public boolean isOutPageRange(int pagePosition){
		if (pagePosition <=0  || pagePosition>pageCount) {
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * 是否为当前页卡
	 * @param page
	 */
	public boolean isCurrPage(int page){
		if (page == currPage) {
			return true;
		}else{
			return false;
		}
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		/**
		 * 放置页卡
		 */
		for (int i = 0; i < getChildCount(); i++) {
			
			View child = getChildAt(i);
			// Each child needs a String tag of the form page_posi, and a missing tag, a missing
			// underscore or a non-number throws here. Tag 2_3 gives slot 7, so at width 480 the
			// child spans 3360..3840.
			String tag=(String)child.getTag();
			String[] parts=tag.split("_");
			int page=Integer.parseInt(parts[0]);
			int posi=Integer.parseInt(parts[1]);
			child.setVisibility(VISIBLE);
			/**
			 * 测量图片
			 */
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			
			int leftOfPage=((page-1)*4+posi)*getWidth();
			int rightOfpage=((page-1)*4+posi+1)*getWidth();

			child.layout(leftOfPage, 0, rightOfpage, getHeight());
		}
	}
	

	@Override
	public void computeScroll(){
		if(scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
			
		}		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		gestureDetector.onTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			if(!fling){
				snapToDestination();
			}
			fling = false;
		}
		return true;
	}
	
	
	
	/**
	 * 直接跳转
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page,int posi){
		// Focus is cleared only when both the page and the position differ from the current ones.
		if(getFocusedChild()!=null&&page!=currPage&&posi!=position){
			getFocusedChild().clearFocus();
		}
		// The target uses the display width rather than getWidth(), so it lines up with the layout
		// slots only when the view is as wide as the screen.
		final int newX = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// quickScreen fires on every call, even when the page and position are unchanged.
		if(screenChangeListener!=null){
			screenChangeListener.quickScreen(page, posi);
		}
		currPage=page;
		position=posi;
		
	}
	
	/*
	 * 滚动到指定页卡
	 */
	private void scrollToScreen(int page,int posi){
		if(getFocusedChild()!=null&&page!=currPage){
			getFocusedChild().clearFocus();
		}
		final int newX = ((page-1)*4+posi) * getWidth();
		final int delta = newX - getScrollX();
		// The duration grows with distance at 2 ms per pixel, so one 480-pixel slot takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		
		if(currPage!=page||posi!=position){
			if(screenChangeListener!=null){
				
				// Within the same page the direction comes from the position; across pages it
				// comes from the page number.
				if(page==currPage)
				{
					if (posi>position) {
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else
				{
					if(page>currPage)
					{
							//滑到下一页
							screenChangeListener.scrollToNext(page, posi);
					}else{
							//滑到上一页
							screenChangeListener.scrollToPrev(page, posi);
					}
				}
				
			}
			
			currPage=page;
			position=posi;
		}
	}

	/*
	 * 滚动到相应的位置
	 */
	private void snapToDestination(){
		int centerX=getScrollX()+getWidth()/2;
		// The center point picks the nearest slot, which is then split into page and position:
		// width 480 and scrollX 3500 give center 3740, slot 7, page 2 and position 3.
		int destPage=centerX/getWidth()/4+1;
		int posi=centerX/getWidth()%4;
		scrollToScreen(destPage, posi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		if(screenChangeListener!=null){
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

		// Forward drags are allowed only while currPage is below pageCount. Backward drags need
		// scrollX above 0, a positive currPage and a non-negative position.
		if (((distanceX > 0) &&(currPage<pageCount)) || (distanceX<0 && (getScrollX()>0) && (currPage>0 && position>=0))) {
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
		if(Math.abs(velocityX)>150){
			AWLog.i("currPage:"+currPage+"position:"+position);
		if(velocityX>0){
			// Returning here without setting fling leaves the release to snapToDestination.
			if(currPage <= 0 || position<0)
			{
				return true;
			}else
			{
				if (position == 0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else
				{
					AWLog.i(">>>>fling to left");
					fling = true;
					
					int page,posi;
					
					// Stepping back from position 0 wraps to position 3 of the previous page. At
					// page 1, position 0, the first-page toast shows instead.
					if (position == 0) {
						page=currPage-1;
						posi=3;
					}else
					{
						page=currPage;
						posi=position-1;
					}
					scrollToScreen(page, posi);
				}
				
				
			}
		}else if(velocityX<0){
			if (currPage > pageCount) {
				return true;
			}else
			{
				if (currPage == pageCount && position == (lastPageSize-1)){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else
				{
					AWLog.i(">>>>fling to right");
					fling = true;
					int page,posi;
					// Stepping forward from position 3 wraps to position 0 of the next page.
					if (position == 3) {
						page=currPage+1;
						posi=0;
					}else
					{
						page=currPage;
						posi=position+1;
					}
					scrollToScreen(page, posi);
				}
				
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
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}

	
}
