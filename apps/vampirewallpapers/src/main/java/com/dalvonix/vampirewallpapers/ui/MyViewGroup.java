/*
 * Lays out its children side by side as full-width pages and moves between 1-based pages on
 * horizontal drags and flings. Each touch event goes to a GestureDetector. Its callbacks either
 * drag the content with scrollBy or, on a fast fling, start a Scroller toward the neighbouring
 * page. If the finger lifts without a fling, the view snaps to the nearest page, and computeScroll
 * steps the offset each frame. Page changes update currPage and notify an OnScreenChangeListener.
 * Layout reads currPage too, so initPage should set it before children are laid out.
 */
package com.dalvonix.vampirewallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.vampirewallpapers.R;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;

/**
 * 自定义左右拖动的ViewGroup
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	/**
	 * 1-based; page n sits at scroll x = n * width, the target that jumpToScreen, scrollToScreen
	 * and snapToDestination compute.
	 */
	private int currPage;
	private int pageCount = 0;// 图片总页码
	private Scroller scroller;
	/**
	 * Set by onFling when it starts a page change, so the ACTION_UP that follows does not also
	 * snap; every ACTION_UP clears it.
	 */
	private boolean fling;
	private Context context;// 上下文, 访问string等资源
	
	private OnScreenChangeListener screenChangeListener;
	
	private GestureDetector gestureDetector;
 

	public MyViewGroup(Context context,AttributeSet attr,int defStyle) {
		super(context,attr,defStyle);
		initView(context);
	}
	
	public MyViewGroup(Context context,AttributeSet attr) {
		super(context,attr);
		initView(context);
	}

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}
	
	public void setScreenChangeListener(OnScreenChangeListener onScreenChangeListener){
		this.screenChangeListener = onScreenChangeListener;
	}
	
	/**
	 * Only stores the two values; it neither requests layout nor scrolls.
	 */
	public void initPage(int currPg,int pageCount){
		this.currPage = currPg;
		this.pageCount = pageCount;
	}
 

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * True when pg is more than two pages from currPage; with currPage 5, pages 3 to 7 are in
	 * range.
	 */
	public boolean isOutWillLoadPageRange(int pg){
		return Math.abs(pg - currPage) > 2 ? true : false;
	}
	
	/**
	 * Valid pages are 1..pageCount; 0, negatives and anything above pageCount are out of range.
	 */
	public boolean isOutPageRange(int pg){
		return pg <= 0 || pg > pageCount ? true : false;
	}
	
	public boolean isCurrPage(int pg){
		return pg == currPage ? true : false;
	}

	/**
	 * Child i spans currPage-1+i to currPage+i view widths. A page scrolls to currPage widths, so
	 * child 1, tagged for the current page, shows there between the previous and next pages.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {// view大小确定后,onLayout自动执行
		for (int i = 0; i < this.getChildCount(); i++) {
			View childView = this.getChildAt(i);
			// 总是显示
			childView.setVisibility(View.VISIBLE);
			// 指定childView尺寸
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			// childview尺寸确认后, 进行布局
			int startPos = (currPage - 1 + i) * getWidth();
			// Example: width 480, currPage 3: child 0 spans 960..1440 and child 1 spans
			// 1440..1920, which is exactly what scroll x 1440 shows.
			int endPos = (currPage + i) * getWidth();

			childView.layout(startPos, 0, endPos, this.getHeight());
		}
	}

 

	@Override
	public void computeScroll() {
		// computeScrollOffset turns false once the animation ends, so postInvalidate keeps
		// redrawing only while a scroll is running.
		if (scroller.computeScrollOffset()) {
			this.scrollTo(scroller.getCurrX(), 0);
			this.postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The detector sees each event first, so onScroll and onFling run, and can set fling,
		// before the ACTION_UP check below.
		gestureDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				this.snapToDestination();
			}
			fling = false;
			break;
		}
		// Always consumes the event so this view keeps receiving the rest of the gesture.
		return true;

	}

	/**
	 * 平滑滚动到指定页
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// Example: width 480, scrollX 500, whichScreen 3 gives dx 940, ending at 1440.
		int dx = whichScreen * this.getWidth() - getScrollX();// 要平滑滚动的距离
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();

		if (currPage != whichScreen) {
			
			if(screenChangeListener != null){
				// Jumps report through quickScreen with position 0. currPage is updated only after
				// the callback, so during it getCurrPage still returns the old page.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {
		// 切换页面之前清除子视图的焦点
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int dx = whichScreen * this.getWidth() - getScrollX();
		// 400 ms, shorter than the 500 ms used by jumpToScreen.
		scroller.startScroll(getScrollX(), 0, dx, 0, 400);
		invalidate();
		if (currPage != whichScreen) {
			
			if(screenChangeListener != null){
				if(whichScreen > currPage){
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}
	 

		private void snapToDestination() {
			// Rounds to the nearest page: width 480 and scrollX 1700 give (1700 + 240) / 480 = 4.
			int whichScreen = (getScrollX() + getWidth() / 2) / getWidth();// 取最近的一页
			if (whichScreen > pageCount) {
				whichScreen = pageCount;
			}
			// Page 0 becomes 1 and anything above pageCount becomes pageCount, so the target stays
			// in 1..pageCount when pageCount is at least 1.
			scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(screenChangeListener != null){
				screenChangeListener.onSingleTapUp(e,currPage);
			}
			
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Dragging left (distanceX > 0) is allowed only before the last page; dragging right
			// only when scrollX is above 0 and currPage is past 1.
			if((distanceX > 0 &&  currPage < pageCount) || (distanceX < 0 && this.getScrollX() > 0 && currPage > 1)){
				this.scrollBy((int)distanceX, 0);
			}
			
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			 
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Threshold is 150 pixels per second; slower flings change nothing here and ACTION_UP
			// snaps instead.
			if (Math.abs(velocityX) > 150) {
				if (velocityX > 0) {// 向左方向滑动
					if(currPage == 1){
						// fling stays false on this branch, so the following ACTION_UP still snaps
						// back to the nearest page.
						DalvonixTools.tolMessage(context, R.string.firstpage);
					}else{
						AWLog.i(">>>>fling to left");
						fling = true;
						scrollToScreen(currPage - 1);
					}
				} else if (velocityX < 0) {// 向右方向滑动
					if(currPage == pageCount){
						DalvonixTools.tolMessage(context, R.string.lastpage);
					}else{
						AWLog.i(">>>>fling to right");
						fling = true;
						scrollToScreen(currPage + 1);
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
