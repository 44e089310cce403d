/*
 * A horizontal pager that moves one picture at a time through pages of four slots. Slot (page,
 * posi) sits at scroll x = ((page-1)*4 + posi) × width, where pages start at 1 and posi runs from
 * 0 to 3. Gestures work as in MyViewGroup: onScroll drags, onFling moves one slot, and an
 * ACTION_UP without a fling snaps to the nearest slot. The Scroller animates each move.
 * OnScreenChangeListener is told of each change before currPage and position are updated.
 */
package com.dalvonix.taylorswiftwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.taylorswiftwallpapers.R;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{

	private Scroller scroller;
	
	private GestureDetector gestureDetector;
	
	private Context context;
	
	private OnScreenChangeListener screenChangeListener;
	
	private boolean fling;//是否是抖动 而不是放开
	
	private int currPage;//当前页
	
	private int pageCount;//当前总页数
	
	/**
	 * The slot within currPage, from 0 to 3. Together with currPage it identifies the picture on
	 * screen.
	 */
	private int position;//当前位置
	
	/**
	 * The number of slots used on the last page. The last reachable slot is lastPageSize-1 on page
	 * pageCount.
	 */
	private int lastPageSize = 1;//判断最后一页个数
	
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
	

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	private void initView(Context context) {
		this.context = context;
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * 该页是否超出当前页前后一页的预加载范围
	 * @param nScreen 页码
	 * @param posi 页内位置（未使用）
	 * @return 超出范围时为true
	 */
	public boolean isOutWillLoadPageRange(int nScreen,int posi){
		return Math.abs((nScreen-currPage))>1;
	}
	
	public boolean isOutPageRange(int nScreen){
		if(nScreen<=0||nScreen>pageCount)
			return true;
		else
			return false;
	}
	
	public boolean isCurrPage(int nScreen){
		return nScreen==currPage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i=0;i<getChildCount();i++){
			View view = getChildAt(i);
			// 子视图的tag格式为 "页码_位置"，每页4张
			String pageSrc[] = ((String)view.getTag()).split("_");
			// Layout throws here if a tag is not a String, has no '_' separator, or holds parts
			// that are not numbers.
			int page = Integer.parseInt(pageSrc[0]);
			int posi = Integer.parseInt(pageSrc[1]);
			view.setVisibility(View.VISIBLE);
			int width = r - l;  
			int height = b - t;    
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// For example, tag "3_2" with width 1080 gives slot 2*4+2 = 10, which spans 10800 to
			// 11880.
			int left = ((page-1)*4+posi)*getWidth();
			int right = ((page-1)*4+posi+1)*getWidth();
			view.layout(left, 0, right, getHeight());
		}
	}
	
	@Override
	public void computeScroll() {
		if (this.scroller.computeScrollOffset()) {
			scrollTo(this.scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that onFling can set fling before ACTION_UP is checked.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		}
		return true;
	}

	/**
	 * 直接跳转到某屏
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page,int posi) {
		// Focus is cleared only when both the page and the slot differ from the current ones.
		if (getFocusedChild() != null && page != currPage&&posi!=this.position) {
			getFocusedChild().clearFocus();
		}
		// The target is computed from the display width, not getWidth(). It matches onLayout's
		// slot positions when the view is as wide as the display.
		final int newX = ((page-1)*4+posi)*getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		this.scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		// quickScreen is sent on every call, even when the page and slot are unchanged, and it is
		// sent before currPage and position are updated.
		if(screenChangeListener!=null){
			screenChangeListener.quickScreen(page, posi);
		}
		this.currPage = page;
		this.position = posi;
	}
	
	
	private void scrollToScreen(int page,int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		final int newX = ((page-1)*4+posi) * getWidth();
		final int delta = newX - getScrollX();
		// The duration grows with distance at 2 ms per pixel. A one-slot move of 1080 px takes
		// 2160 ms, and a zero delta ends at once.
		this.scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		// Direction is decided by page first, then by slot when the page is the same. The listener
		// still sees the old currPage and position.
		if(!(currPage==page&&posi==this.position)){
			if(screenChangeListener!=null){
				if(page==currPage){
					if(posi>this.position)
						screenChangeListener.scrollToNext(page, posi);
					else
						screenChangeListener.scrollToPrev(page, posi);
				}else if(page>currPage){
					screenChangeListener.scrollToNext(page, posi);
				}else{
					screenChangeListener.scrollToPrev(page, posi);
				}
			}
			this.currPage = page;
			this.position = posi;
		}
	}

	
	/**
	 * 滚动到指定屏 并获取相应索引的图片
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// This finds the nearest slot index and splits it into page and slot. For example, with
		// width 1080 and scrollX 5400, (5400+540)/1080 = 5, which gives page 2, posi 1.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int scrollPage = whichScreen/4+1;
		int scrollPosi = whichScreen%4;
		scrollToScreen(scrollPage,scrollPosi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only the page is reported, not the slot within it.
		if(screenChangeListener!=null)
			screenChangeListener.onSingleTapUp(e,currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Forward dragging is allowed while currPage is below pageCount. Backward dragging is
		// allowed while scroll x is above 0.
		if((distanceX>0&&currPage<pageCount)||(distanceX<0&&getScrollX()>0&&currPage>0&&position>=0)){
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
		if(Math.abs(velocityX)>150.0f){		
			AWLog.i("currPage:"+currPage+"position:"+position);
			// When the finger moves right, the view steps back one slot, wrapping from slot 0 to
			// slot 3 of the previous page. At page 1, slot 0 the firstpage message is shown
			// instead and fling stays false, so ACTION_UP snaps back.
			if(velocityX>0&&currPage>0&&position>=0){//to left
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);					
				}
			}else if(velocityX<0&&currPage<=pageCount){//to right
				if(currPage==pageCount&&position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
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
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
}
