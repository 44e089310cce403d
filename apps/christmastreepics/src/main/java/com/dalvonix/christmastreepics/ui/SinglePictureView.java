/*
 * Shows pictures in one horizontal row, one view-width per child and four children per page, and
 * moves between them by scrolling. Each child is tagged "page_position" and placed by onLayout. A
 * drag scrolls freely; on lifting the finger the view either snaps to the nearest child or, after
 * a fast fling, steps exactly one child. Programmatic moves run through the Scroller, which
 * computeScroll advances frame by frame. currPage and position track the current child, and
 * scrollToScreen updates them after telling the listener the direction.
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
 * 描述：逐张横向滑动的图片视图，每页4张
 */
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	private Context context;
	/** 当前页 */
	private int currPage;
	/** 总共页数 */
	private int pageCount;
	/** 当前页内的位置 */
	private int position;
	/** 最后一页的图片数 */
	private int lastPageSize=1;
	/** 滑动Scrooler */
	private Scroller scroller;
	/** 手势检测 */
	private GestureDetector gestureDetector;
	/** 手势是不是fling */
	private boolean fling;
	/** 屏幕改变接口 */
	private OnScreenChangeListener screenChangeListener;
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
	private void initView(Context context){
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector=new GestureDetector(context, this);
	}
	/**
	 * True when page is more than one page away from the current one; posi does not affect the
	 * result.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi){
		return Math.abs(page-currPage)>1?true:false;
	}
	/**
	 * Pages are numbered from 1, so the valid pages are 1 to pageCount inclusive.
	 */
	public boolean isOutPageRange(int page){
		return (page<=0||page>pageCount)?true:false;
	}
	public boolean isCurrPage(int page){
		return page==currPage?true:false;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i=0;i<getChildCount();i++){
			View child = getChildAt(i);
			// tag 格式为 "页码_页中位置"
			String tags[]= ((String) child.getTag()).split("_");
			int page=Integer.parseInt(tags[0]);
			int posi=Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// A child's index in the row is (page-1)*4+posi; for example, page 2, posi 1 is index
			// 5, so at a width of 1080px the child spans 5400 to 6480.
			int left=((page-1)*4+posi)*getWidth();
			int right=((page-1)*4+posi+1)*getWidth();
			child.layout(left, 0, right, getHeight());
		}
	}
	public void computeScroll() {
		// While the Scroller runs, each draw moves to its current x and posts another redraw until
		// the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 // The detector must see the event first, because on ACTION_UP it may call onFling, which
		 // sets fling and skips the snap; the flag is then cleared for the next gesture.
		 gestureDetector.onTouchEvent(event);
		 switch (event.getAction()) {
		 case MotionEvent.ACTION_UP:
			 if(!fling){
				 snapToDestination();
			 }
			 fling=false;
			 break;
		 }
		 return true;
	}
	public void jumpToScreen(int page,int posi) {
		if (getFocusedChild() != null&&page!=currPage&&posi!=position) {
			getFocusedChild().clearFocus();	
		}
		// This offset uses the display width rather than the view's width, and the scroll has a
		// fixed 500 ms duration; the listener gets quickScreen before currPage and position
		// change.
		int delta=getResources().getDisplayMetrics().widthPixels*((page-1)*4+posi)-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta,0,500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page, posi);
		}
		currPage = page;
		position = posi;
	}
	/**
	 * 
	 * @param page 页码
	 * @param posi 页中位置
	 */
	private void scrollToScreen(int page,int posi) {
		if (getFocusedChild() != null&&page!=currPage) {
			getFocusedChild().clearFocus();
		}
		int delta=getWidth()*((page-1)*4+posi)-getScrollX();
		// The duration is twice the distance in pixels, so a 300px move takes 600 ms.
		scroller.startScroll(getScrollX(), 0, delta,0,Math.abs(delta)*2);
		invalidate();
		// Within one page the direction comes from comparing positions; across pages it comes from
		// comparing page numbers.
		if (currPage != page||position!=posi) {
			if (screenChangeListener != null) {
				if(page==currPage){
					if(posi>position){
						screenChangeListener.scrollToNext(page,posi);
					}else{
						screenChangeListener.scrollToPrev(page,posi);
					}
				}else{
					if(page>currPage){
						screenChangeListener.scrollToNext(page,posi);
					}else{
						screenChangeListener.scrollToPrev(page,posi);
					}
				}
			}
			currPage=page;
			position=posi;
		}
    }
	private void snapToDestination() {
		// Adding half a width rounds to the nearest child: scrollX 5700 at width 1080 gives
		// 6240/1080 = 5, which is page 2, position 1.
		int whichScreen=(getScrollX() + (getWidth() / 2)) / getWidth();
		int page=whichScreen / 4+1;
		int posi=whichScreen % 4;
		scrollToScreen(page, posi);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		// 未到最后一页时可往后拉，未到最左端时可往前拉
		if ((distanceX > 0 && currPage < pageCount) || (distanceX < 0 && getScrollX() > 0&&currPage>0&&position>=0)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Slower swipes leave fling false, so the snap on ACTION_UP handles them.
		if (Math.abs(velocityX)>150.0F) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			// A positive velocityX means a rightward swipe to the previous child; position 0 wraps
			// to position 3 of the previous page, while page 1, position 0 only shows a toast.
			if (velocityX>0&&currPage>0&&position>=0) {
				if (position==0&&currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling=true;
					scrollToScreen(position==0?currPage-1:currPage, position==0?3:position-1);
				}
			} else if (velocityX<0&&currPage<=pageCount) {
				if (currPage ==pageCount&&position==lastPageSize-1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling=true;
					// Position 3 wraps to position 0 of the next page; the last page's final child
					// shows a toast instead.
					scrollToScreen(position==3?currPage+1:currPage, position==3?0:position+1);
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
