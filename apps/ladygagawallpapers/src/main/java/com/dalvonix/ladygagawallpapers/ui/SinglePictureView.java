/*
 * Horizontal pager addressed by page and slot, where each page holds four slots. Each child sits
 * at global slot (page-1)*4 + slot, read from its tag. Drags move the content, a fling steps one
 * slot, and a slow release snaps to the nearest slot. currPage and position together name the
 * shown slot, and each move notifies the listener before updating both. lastPageSize limits
 * forward flings on the last page.
 */
package com.dalvonix.ladygagawallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.ladygagawallpapers.R;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;

/**<br>
 * 基于Viewgroup的自定义控件，
 * 功能：拥有控件内左右滑动时候响应效果，可每次跳通过递进变页,具备
 * 手势响应代码部分
 *
 */
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	/** 变页控制类 */
	private Scroller scroller;
	/** 手势响应类 */
	private GestureDetector gestureDetector;
	/** 当前屏幕位置 */
	private int currPage,position;
	
	/** 总共页数 */
	private int pageCount;
	
	/**
	 * The number of slots on the last page, used only by the end check in onFling. With the
	 * default of 1, the final stop is slot 0 of the last page.
	 */
	private int lastPageSize = 1;
	/** 是否在快速变页中 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private Context context;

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
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	public boolean isOutWillLoadPageRange(int pageIndex,int posi) {
		// Compares pages only: true when pageIndex is more than one page away from currPage.
		return (Math.abs(pageIndex - currPage) >1);
	}

	public boolean isOutPageRange(int pageIndex) {
		return (pageIndex <= 0 || pageIndex > pageCount);
	}

	// !当前页显示状态
	public boolean isCurrPage(int pageIndex) {
		return (pageIndex == currPage);
	}

	// 重载
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			
			// tag 格式为 "页号_位置"
			String[] tag=((String)child.getTag()).split("_");
			
			int pageNo=Integer.parseInt(tag[0]);
			int posit=Integer.parseInt(tag[1]);
			
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Tag 2_1 gives slot (2-1)*4+1 = 5, so on a 320-px view the child spans 1600 to 1920.
			int left = ((pageNo - 1)*4 + posit) * getWidth();
			int right = ((pageNo-1)*4 + posit + 1) * getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}

	// 重载
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	// 手势响应
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so a fling sets its flag before the ACTION_UP check below.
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

	// 直接快速定位到某一位置,同时同步设置成员变量值
	public void jumpToScreen(int pageNo,int posit) {
		// Focus is cleared only when both the page and the slot differ from the current ones.
		if (getFocusedChild() != null && pageNo != currPage&&posit!=position) {
			getFocusedChild().clearFocus();
		}
		// Slot width here is the screen width, not getWidth(). Page 2 slot 1 targets x = 5 * 320 =
		// 1600 on a 320-px screen.
		final int newX = ((pageNo-1)*4 + posit )*  getResources().getDisplayMetrics().widthPixels;
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// The listener is told even when the target equals the shown slot.
		if (this.screenChangeListener != null) {
			screenChangeListener.quickScreen(pageNo,posit);
		}
				
		currPage = pageNo;
		position=posit;
	}

	// 执行变页
	private void scrollToScreen(int pageNo,int posit) {
		if (getFocusedChild() != null && pageNo != currPage) {
			getFocusedChild().clearFocus();
		}
		
		final int newX = ((pageNo-1)*4 + posit) * getWidth();
		final int delta = newX - getScrollX();
		// The duration is twice the distance in milliseconds: a 320-px move takes 640 ms, and no
		// move takes 0.
		scroller.startScroll(getScrollX(), 0, delta, 0, 2 * Math.abs(delta));
		invalidate();
		
		// Direction is decided by page first, then by slot. Page 2 slot 3 to page 3 slot 0 counts
		// as next, and page 2 slot 2 to slot 1 counts as prev.
		if (currPage != pageNo || posit!=position) {
			if (this.screenChangeListener != null) {
				if (pageNo > currPage) {
					screenChangeListener.scrollToNext(pageNo,posit);
				}else if (pageNo ==currPage){
					if(posit>position){
						screenChangeListener.scrollToNext(pageNo,posit);
					}
					else{
					screenChangeListener.scrollToPrev(pageNo,posit);
					}
				}
			
				else{
				screenChangeListener.scrollToPrev(pageNo,posit);
				}
			}
			currPage = pageNo;
			position=posit;
		}
	}

	// 根据当前拖动位置定位到合适的屏
	private void snapToDestination() {
		final int screenWidth = getWidth();
		//应显示位置
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;//左偏，则右侧图片的全部或部分可见
		
		// Example: width 320 and scrollX 1700 give index (1700+160)/320 = 5, which is page 5/4+1 =
		// 2, slot 5%4 = 1.
		int pageNo=whichScreen / 4 +1;
		int posit=whichScreen % 4;
		
		scrollToScreen(pageNo,posit);
	}

	// 单击触发事件
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (this.screenChangeListener != null) {
			this.screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A forward drag needs currPage below pageCount, and a backward drag needs a positive
		// scroll offset.
		if ((distanceX > 0 && currPage < this.pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position>=0)) {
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
		// velocityX每秒x方向上移动的像素数量

		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			// A rightward fling steps back one slot. Only page 1 slot 0 refuses, and it shows the
			// firstpage message.
			if (velocityX > 0 && currPage>0&&position>=0) {
				if(position==0&&currPage==1)
				{
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}
				else{
				AWLog.i(">>>>fling to left");
				
				fling = true;
				// From slot 0 the view wraps to slot 3 of the previous page, so page 3 slot 0 goes
				// to page 2 slot 3.
				scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				
				}
			}
			else if (velocityX < 0&&currPage<=pageCount) {
				// The end is slot lastPageSize-1 of the last page. With lastPageSize 2 and page 5
				// of 5, slot 1 shows the lastpage message.
				if(currPage==pageCount&&position==lastPageSize-1)
				{
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}
				else{
				AWLog.i(">>>>fling to right");
				fling = true;
				// Slot 3 wraps to slot 0 of the next page; any other slot advances by one.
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

	/**
	 * Stores the slot without a range check, but the wrap logic in onFling expects values 0 to 3.
	 */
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
