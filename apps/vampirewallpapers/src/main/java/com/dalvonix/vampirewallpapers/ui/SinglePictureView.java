/*
 * Pages through pictures grouped four to a page, giving each child its own screen slot and moving
 * one slot at a time on drags and flings. Each child's tag must be a "page_position" string;
 * onLayout parses it and places the child at slot (page - 1) * 4 + position. Touch handling works
 * like MyViewGroup: a GestureDetector drags with scrollBy or flings to a neighbouring slot through
 * a Scroller, and an ACTION_UP without a fling snaps to the nearest slot. Slot changes update
 * currPage and position, then notify an OnScreenChangeListener with both.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	private int currPage;
	/**
	 * Index within currPage; together they name slot (currPage - 1) * 4 + position.
	 */
	private int position; //0-3
	private int pageCount;// 图片总页码
	/**
	 * Number of pictures on the last page; onFling treats position lastPageSize - 1 on page
	 * pageCount as the end.
	 */
	private int lastPageSize = 1;
	private Scroller scroller;
	private boolean fling;
	private Context context;// 上下文, 访问string等资源
	
	private OnScreenChangeListener screenChangeListener;
	
	private GestureDetector gestureDetector;
 

	public SinglePictureView(Context context,AttributeSet attr,int defStyle) {
		super(context,attr,defStyle);
		initView(context);
	}
	
	public SinglePictureView(Context context,AttributeSet attr) {
		super(context,attr);
		initView(context);
	}

	public SinglePictureView(Context context) {
		super(context);
		initView(context);
	}
	
	public void setScreenChangeListener(OnScreenChangeListener onScreenChangeListener){
		this.screenChangeListener = onScreenChangeListener;
	}
 

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * posi is not read; only pages more than one away from currPage count as out of range.
	 */
	public boolean isOutWillLoadPageRange(int pg,int posi){
		return Math.abs(pg - currPage) > 1 ? true : false;
	}
	
	public boolean isOutPageRange(int pg){
		return pg <= 0 || pg > pageCount ? true : false;
	}
	
	
	public boolean isCurrPage(int pg){
		return pg == currPage ? true : false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {// view大小确定后,onLayout自动执行
		for (int i = 0; i < this.getChildCount(); i++) {
			View childView = this.getChildAt(i);
			// tag格式为"页码_位置"
			String tagStr = (String) childView.getTag();
			String[] tags = tagStr.split("_");
			// A tag without "_" makes tags[1] throw, and a non-numeric part makes parseInt throw,
			// so every child needs a well-formed tag before layout.
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			
			// 总是显示
			childView.setVisibility(View.VISIBLE);
			// 指定childView尺寸
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			// childview尺寸确认后, 进行布局
			int startPos = ((page - 1) * 4 + posi) * getWidth();
			// Example: width 480, tag "2_1" gives slot 5, laid out from 2400 to 2880.
			int endPos = ((page - 1) * 4 + posi + 1) * getWidth();

			childView.layout(startPos, 0, endPos, this.getHeight());
		}
	}

 

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			this.scrollTo(scroller.getCurrX(), 0);
			this.postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		gestureDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				this.snapToDestination();
			}
			fling = false;
			break;
		}
		return true;

	}

	/**
	 * 平滑滚动到指定页的指定位置
	 */
	public void jumpToScreen(int page,int posi) {

		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// Example: page 3, posi 2 gives slot 10.
		int screen = ((page - 1) * 4 + posi); //计算屏幕序号
		// Multiplies by the display width rather than getWidth, so the scroll lands on a slot
		// boundary only when this view is as wide as the screen.
		int dx = screen * getResources().getDisplayMetrics().widthPixels  - getScrollX();// 要平滑滚动的距离
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();

			
		// Unlike scrollToScreen, this notifies the listener and updates state even when page and
		// posi equal the current ones.
		if(screenChangeListener != null){
			screenChangeListener.quickScreen(page, posi);
		}
		
		currPage = page;
		position = posi;
		
	}

	private void scrollToScreen(int page,int posi) {
		// 切换页面之前清除子视图的焦点
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		
		int dx = ((page - 1) * 4 + posi)* getWidth() - getScrollX();
		// 2 ms per pixel: a 480-pixel move takes 960 ms, and dx 0 gives a zero-length animation.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);//滚动时长与距离成正比
		invalidate();
		if (currPage != page || posi != position) {
			
			if(screenChangeListener != null){
				// On the same page the position decides the direction; across pages the page
				// number does.
				if(page == currPage){
					if(posi > position ){
						screenChangeListener.scrollToNext(page, posi);
					}else{
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else if(page > currPage){
					screenChangeListener.scrollToNext(page, posi);
				}else{
					screenChangeListener.scrollToPrev(page, posi);
				}
			}
			currPage = page;
			position = posi;
		}
	}
	 

		private void snapToDestination() {
			int whichScreen = (getScrollX() + getWidth() / 2) / getWidth();// 取最近的一屏
			
			// Example: whichScreen 9 gives page 3, posi 1.
			int page  = whichScreen / 4 + 1;
			int posi = whichScreen % 4;
			// No clamp to pageCount or lastPageSize is applied, so the target slot follows
			// wherever the drag left the scroll offset.
			scrollToScreen(page,posi);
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
			// Left drags stop once currPage reaches pageCount whatever the position; right drags
			// need scrollX above 0.
			if((distanceX > 0 &&  currPage < pageCount) || (distanceX < 0 && this.getScrollX() > 0 && currPage > 0 && position >= 0)){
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
			
			if (Math.abs(velocityX) > 150) {
				AWLog.i("currPage:"+currPage + "position:"+position);
				if (velocityX > 0 && currPage > 0 && position >= 0) {// 向左方向滑动
					// Position 0 on page 1 is the first slot and only shows a message; elsewhere
					// position 0 steps back to position 3 of the previous page.
					if(position == 0 && currPage == 1){
						DalvonixTools.tolMessage(context, R.string.firstpage);
					}else{
						AWLog.i(">>>>fling to left");
						fling = true;
						scrollToScreen(position == 0 ? currPage - 1 : currPage, position == 0 ? 3 : position - 1);
					}
				} else if (velocityX < 0 && currPage <= pageCount ) {// 向右方向滑动
					// The end is position lastPageSize - 1 of page pageCount; before that,
					// position 3 moves on to position 0 of the next page.
					if(currPage == pageCount && position == lastPageSize - 1){
						DalvonixTools.tolMessage(context, R.string.lastpage);
					}else{
						AWLog.i(">>>>fling to right");
						fling = true;
						scrollToScreen(position == 3 ? currPage + 1 : currPage, position == 3 ? 0 : position + 1);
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
