/*
 * Pages horizontally through pictures grouped four to a page. Each picture has a 1-based page and
 * a 0-based position, and its slot (page-1)*4+position lies that many view widths from the left.
 * Every touch goes first to a GestureDetector: onScroll drags, onFling steps one picture, and a
 * release without a fling snaps to the nearest slot through the Scroller, which computeScroll
 * advances each frame. pageCount and lastPageSize mark the final picture, and currPage and
 * position change only after the listener is told.
 */
package com.dalvonix.lilwaynewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lilwaynewallpapers.R;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	private int currPage; //当前页
	private int position;//当前页内图片的索引位置
	private OnScreenChangeListener screenChangeListener; //监听者
	private GestureDetector gestureDetector;
	private Scroller scroller;
	private Context context;
	private int pageCount;//总页数
	/**
	 * Picture count of the last page; onFling stops at position lastPageSize-1 on page pageCount,
	 * so the default of 1 ends at position 0.
	 */
	private int lastPageSize=1;
	private boolean fling;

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
	
	private void initView(Context context){
		this.context = context;
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, this); 
	}
	
	
	public boolean isOutWillLoadPageRange(int currPage,int position){
		// Compares pages only: with currPage 4, pages 3 to 5 are in range.
		if(Math.abs(currPage-this.currPage)>1){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isOutPageRange(int currPage){
		if(currPage<=0||currPage>pageCount){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isCurrPage(int currChild){
		if(currChild==this.currPage){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// tag格式为 "页_位置"
			String[] tags = ((String)child.getTag()).split("_");
			// Each child needs a String tag such as 2_3, or the cast or parse throws; 2_3 is slot
			// 7, so with width 720 that child spans 5040 to 5760.
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);// 把所有生成的child都显示出来
			child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			int childLeft = ((page-1)*4+posi) * getWidth();
			int childRight = ((page-1)*4+posi+1) * getWidth();
			child.layout(childLeft, 0, childRight, getHeight());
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
		// The detector runs first so onFling can set fling before ACTION_UP decides whether to
		// snap.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP://手指抬起
			if(!fling){
				snapToDestination();
			};
			fling = false;
			break;
		default:
			break;
		}
		return true;
	}
	
    public void jumpToScreen(int page,int posi) { 
    	// Focus is cleared only when page and position both differ, and quickScreen is sent on
    	// every call, even for the current picture.
    	if(getFocusedChild()!=null&&page!=this.currPage&&posi!=this.position){
			this.getFocusedChild().clearFocus();
		}
    	//目标图片的横向位置减去当前的滚动位置,每页4张
    	int offsetX = ((page-1)*4+posi)*getResources().getDisplayMetrics().widthPixels-getScrollX();
    	// The offset above uses the display's pixel width rather than getWidth, so it lands on a
    	// slot boundary only when the view spans the display.
    	scroller.startScroll(getScrollX(), 0, offsetX, 0, 500);//控件跳动的时长
		invalidate();
		if (this.screenChangeListener != null){
			this.screenChangeListener.quickScreen(page, posi);
		}
		this.currPage = page;
		this.position = posi;
	}
    
    /**
     * According to the position of current layout 
     * scroll to the destination page.
     * 跳到某个页
     */
    private void scrollToScreen(int page,int posi) {
    	if(getFocusedChild()!=null&&page!=this.currPage){
			this.getFocusedChild().clearFocus();
		}
    	//目标图片的横向位置减去当前的滚动位置,每页4张
		int whichScreen = ((page-1)*4+posi)*getWidth();
		// The duration below is two milliseconds per pixel: moving 720 px takes 1440 ms.
		int offsetX = whichScreen-getScrollX();
		//滚动时长随距离变化
		scroller.startScroll(getScrollX(), 0, offsetX, 0, Math.abs(offsetX)*2);
		invalidate();
		// On the same page positions are compared, otherwise page numbers, always against the old
		// state.
		if (this.currPage != page||this.getPosition()!=posi ) {		
			if(this.screenChangeListener!=null){
				if(page==this.currPage){
					if(posi>this.position){
						this.screenChangeListener.scrollToNext(page,posi);
					}else{
						this.screenChangeListener.scrollToPrev(page,posi);
					}
				}else if(page>this.currPage){
					this.screenChangeListener.scrollToNext(page,posi);
				}else{
					this.screenChangeListener.scrollToPrev(page,posi);
				}
			}
			this.currPage = page;
			this.position = posi;
		}
	}
	
	/**
	 * According to the position of current layout 
	 * scroll to the destination page.
	 * 把拖动归定到准确的位置
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest slot and splits it: width 720 and scrollX 5200 give slot 7, so
		// page 2, position 3.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		int page = (whichScreen/4)+1;//1才是第一页
		int position = (whichScreen%4);//0才是第一个图片:position
		scrollToScreen(page,position);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(this.screenChangeListener!=null){
			this.screenChangeListener.onSingleTapUp(e,this.currPage);
		}
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//distanceX是往左的绝对位移
		if(distanceX>0&&this.currPage<this.pageCount){
			scrollBy((int)distanceX, 0);
		}
		
		if(distanceX<0&&this.getScrollX()>0&&this.currPage>0&&this.position>=0){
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
		//滑动速度大于150时才触发翻页
		if(Math.abs(velocityX)>150){
			AWLog.i("currPage:"+currPage+"position:"+position);
			// A rightward swipe steps back, from position 0 to position 3 of the previous page; on
			// page 1 at position 0 only the toast shows and fling stays false, so ACTION_UP snaps
			// back.
			if(velocityX>0&&currPage>0&&position>=0){
				if(position==0&&currPage==1){
					//是第一页就提示
					DalvonixTools.tolMessage(context,R.string.firstpage);
					return true;
				}
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(position==0?currPage-1:currPage, position==0?3:position-1);
			}else if(velocityX<0&&currPage<=pageCount){
				if(currPage==pageCount&&position==(lastPageSize-1)){//如果是最后一页
					//提示这里是最后一页
					DalvonixTools.tolMessage(context,R.string.lastpage);
					return true;
				}
				AWLog.i(">>>>fling to right");
				fling = true;
				scrollToScreen(position==3?currPage+1:currPage, position==3?0:position+1);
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
		// Only logs and stores the count that onFling reads.
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
}
