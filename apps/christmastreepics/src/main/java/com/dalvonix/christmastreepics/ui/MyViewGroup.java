/*
 * Lays out its children side by side as full-width horizontal pages and moves between them with a
 * Scroller animation, driven by touches passed through a GestureDetector. Pages are numbered from
 * 1, and page n sits at scroll offset n times the width. currPage and pageCount come from initPage
 * or the setters, and onLayout places the children as a window around the current page. A drag
 * scrolls the content directly, a fast fling moves one page, and a release without a fling snaps
 * to the nearest page. Each page change calls the listener before currPage is updated.
 */
package com.dalvonix.christmastreepics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.christmastreepics.R;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;

/**
 * 描述：按页横向滑动的视图组
 */
public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {
	/** 当前页 */
	private int currPage;
	/** 总共页数 */
	private int pageCount=0;
	/** 滑动Scrooler */
	private Scroller scroller;
	/** 手势检测 */
	private GestureDetector gestureDetector;
	/** 手势是不是fling */
	private boolean fling;
	/** 屏幕改变接口 */
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	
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
	public void initPage(int currPage,int pageCount){
		this.currPage=currPage;
		this.pageCount=pageCount;
	}
	private void initView(Context context){
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector=new GestureDetector(context, this);
	}
	/**
	 * True when the page is more than two away from currPage. For example, with currPage 5, pages
	 * 2 and 8 are outside and pages 3 to 7 are inside.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return Math.abs(page-currPage)>2?true:false;
	}
	/**
	 * Valid pages are 1 to pageCount, so 0, negatives and pageCount+1 count as outside.
	 */
	public boolean isOutPageRange(int page){
		return (page<=0||page>pageCount)?true:false;
	}
	public boolean isCurrPage(int page){
		return page==currPage?true:false;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child;
		for(int i=0;i<this.getChildCount();i++){
			child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// With currPage 3 and width 480, child 0 starts at 960 and child 1 at 1440, which
			// equals the scroll offset for page 3, so child 1 shows as the current page.
			int left=(currPage-1+i)*getWidth();
			int right=(currPage-1+i+1)*getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}
	/**
	 * While the Scroller is still running, this moves to its next x and asks for another frame. It
	 * stops once computeScrollOffset returns false.
	 */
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
			// A fling has already started its own page scroll, so a snap here would override it.
			// The flag is then cleared for the next gesture.
			if(!fling){
				snapToDestination();
			}
			fling=false;
			break;
		}
		return true;
	}
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null&&whichScreen != currPage) {
			getFocusedChild().clearFocus();	
		}
		// Distance from the current scroll position to the page's offset, width times whichScreen,
		// animated over 500 ms.
		int delta=getWidth()*whichScreen-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta,0,500);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null&&whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta=getWidth()*whichScreen-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta,0,400);
		invalidate();
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				if (whichScreen>currPage) {
					screenChangeListener.scrollToNext(whichScreen,0);
				}
				else {
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
		}
		
    }
	private void snapToDestination() {
		// Rounds to the nearest page. With width 480 and scrollX 1700, (1700+240)/480 gives 4. The
		// result is capped at pageCount, and 0 becomes page 1.
		int whichScreen=(getScrollX() + (getWidth() / 2)) / getWidth();
		whichScreen=Math.min(whichScreen, pageCount);
		scrollToScreen(whichScreen==0?1:whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		// 未到最后一页时可往后拉，未到第一页时可往前拉
		if ( distanceX > 0 && currPage < pageCount || distanceX < 0 && getScrollX() > 0&&currPage>1) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings at or below 150 in speed are left to the snap on ACTION_UP. A positive velocityX
		// goes to the previous page.
		if (Math.abs(velocityX)>150.0F) {
			if (velocityX>0) {
				if (currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling=true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX<0) {
				if (currPage ==pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling=true;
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
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Reports the tap with the current page. onTouchEvent still consumes the event, since it
		// always returns true.
		if (null!=screenChangeListener) {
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
