/*
 * Shows one picture at a time from a horizontal strip in which each page, numbered from 1, holds
 * positions 0 to 3, so page p, position q has global index (p-1)*4+q and is in view at scrollX
 * equal to that index times the width. Drags scroll the strip, flings over 150 pixels per second
 * step one position across page boundaries unless at the first or last picture, and a release
 * without a fling snaps to the nearest index. Each step animates through a Scroller driven by
 * computeScroll, and the listener is called before currPage and position are updated.
 */
package com.dalvonix.cristianoronaldowallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.cristianoronaldowallpapers.R;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements 
		GestureDetector.OnGestureListener {

	private int pageCount=0;
	private int currPage;
	private int position;
	private Scroller scroller;
	
	private GestureDetector gestureDetector;
	private Context context;
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private int lastPageSize=1;//最后一页图片的个数
	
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
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener){
		this.screenChangeListener=screenChangeListener;
	}
	
	
	private void initView(Context context){
		this.context=context;
		scroller=new Scroller(context);
		gestureDetector=new GestureDetector(context,this);
	}
	 
	/**
	 * Only the page is compared and posi is ignored, so with currPage 4 pages 3 to 5 count as in
	 * range.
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
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			// tag format: "<page>_<position>"
			String tag=(String)child.getTag();
			// A missing tag, or one lacking two integer parts, makes these lines throw and stops
			// the layout.
			String[] arr=tag.split("_");
			int page=Integer.parseInt(arr[0]);
			int posi=Integer.parseInt(arr[1]);

			child.setVisibility(View.VISIBLE);
			child.measure(View.MeasureSpec.makeMeasureSpec(r-l, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(b-t, View.MeasureSpec.EXACTLY));
			
			// The slot is the global index times the width: tag 2_1 gives index 5, so with width
			// 480 the child spans 2400 to 2880.
			int left=((page-1)*4+posi)*getWidth();
			int right=((page-1)*4+posi+1)*getWidth();
			int top=0;
			int bottom=getHeight();
			child.layout(left, top, right, bottom);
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
			if (!fling) {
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
	 * Target x is the global index times the display width in pixels, the move takes 500 ms, and
	 * quickScreen is called even when page and position are unchanged.
	 */
	public void jumpToScreen(int page,int posi){
		if (getFocusedChild() != null && page!= currPage&&posi!=position) {
			getFocusedChild().clearFocus();
		}
		
		final int newX = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		
		if(screenChangeListener!=null)this.screenChangeListener.quickScreen(page,posi);
		this.currPage=page;
		this.position=posi;
	}
	
	private void scrollToScreen(int page,int posi) {
		
		if (getFocusedChild() != null && page!= currPage) {
			getFocusedChild().clearFocus();
		}
		int newX =((page-1)*4+posi) * getWidth();
		int delta = newX - getScrollX();
		// Duration is 2 ms per pixel moved: a full 480-pixel step takes 960 ms and a 100-pixel
		// snap back 200 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		
		if(this.currPage!=page||this.position!=posi){
			if(screenChangeListener!=null){
				// On the same page the direction comes from comparing positions, otherwise from
				// comparing pages, so page 3 position 0 reached from page 2 position 3 counts as
				// next.
				if(page==currPage){
					if(posi>position)this.screenChangeListener.scrollToNext(page,posi);	
					else this.screenChangeListener.scrollToPrev(page,posi);
				}else{
					if(page>currPage)this.screenChangeListener.scrollToNext(page, posi);
					else this.screenChangeListener.scrollToPrev(page, posi);
				}
			}
			this.currPage=page;
			this.position=posi;
		}
	}
	
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds scrollX to the nearest index: width 480 and scrollX 2500 give (2500+240)/480 = 5,
		// which is page 2, position 1.
		int index=(getScrollX() + (screenWidth / 2)) / screenWidth;
		int page=index/4+1;
		int posi=index%4;
		scrollToScreen(page,posi);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(this.screenChangeListener!=null)this.screenChangeListener.onSingleTapUp(e,currPage);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(distanceX>0&&currPage<pageCount)scrollBy((int)distanceX, 0);
		else if(distanceX<0 && getScrollX()>0&&currPage>0&&position>=0) scrollBy((int)distanceX, 0);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		
		if(Math.abs(velocityX)>150){
			AWLog.i("currPage:"+currPage+"position:"+position);
		if (velocityX > 0&&currPage>0&&position>=0) {
			if(position==0&&currPage==1)DalvonixTools.tolMessage(context, R.string.firstpage);
			else{
				AWLog.i(">>>>fling to left");
				fling = true;
				// Stepping back from position 0 wraps to position 3 of the previous page, so page
				// 2 position 0 goes to page 1 position 3; stepping forward from 3 wraps to 0 of
				// the next page.
				scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
			}
		} else if (velocityX < 0&&currPage<=pageCount) {
			// The last picture is page pageCount at position lastPageSize-1; with lastPageSize 2,
			// a leftward fling at position 1 only shows the message.
			if(currPage==pageCount&&position==(lastPageSize-1))DalvonixTools.tolMessage(context, R.string.lastpage);
			else{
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
