/*
 * Pages horizontally through pictures four to a page, addressing each by a page from 1 and a
 * position from 0 to 3; slot (page-1)*4+position, times the width, is its scroll offset. Children
 * are placed by parsing their tags, and touches pass through a GestureDetector: a fast fling steps
 * one slot, wrapping across page edges, and other releases snap to the nearest slot.
 * scrollToScreen runs the Scroller that computeScroll plays back and reports direction to the
 * OnScreenChangeListener. Forward moves are bounded by pageCount and lastPageSize, which start at
 * 0 and 1.
 */
package com.dalvonix.graffitiwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.graffitiwallpapers.R;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;

/**
* @ClassName: SinglePictureView 
* @Description: 单张图片显示的ViewGroup
 */
public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{

	private OnScreenChangeListener screenChangeListener;
	
	private int currPage;//当前页
	private int position;//当前页所在的位置
	private int pageCount;//总页数
	/**
	 * The last-page fling check stops at position lastPageSize-1, so the default 1 allows only
	 * position 0 there.
	 */
	private int lastPageSize=1;//最后一页的数据
	
	private Scroller scroller;
	private Context context;
	private boolean fling;
	private GestureDetector gestureDetector; 
	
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

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	private void initView(Context context){

		this.context=context;
		scroller = new Scroller(context);
		gestureDetector=new GestureDetector(context,this);
	}
	
	public boolean isOutWillLoadPageRange(int page,int posi) {
		// Compares pages only and ignores posi; a page more than one away from currPage is out.
		if (Math.abs(page - currPage) > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isOutPageRange(int pageNumber) {
		if (pageNumber <= 0 || pageNumber > pageCount) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isCurrPage(int pageNumber) {
		if (pageNumber == currPage) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each tag must be a String of two integers joined by an underscore, such as 2_3,
			// which at width 720 fills slot 7, from 5040 to 5760; a missing or malformed tag
			// throws here.
			String str=(String) child.getTag();
			String[] arr=str.split("_");
			int page=Integer.parseInt(arr[0]);
			int posi=Integer.parseInt(arr[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(right-left, bottom-top);
			int l = ((page-1)*4+posi)*getWidth();
			int r = ((page-1)*4+posi+1)*getWidth();
			child.layout(l, 0, r, getHeight());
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
			if(!fling){
				snapToDestination();		
			}
			fling=false;
			break;
		}

		return true;
	}
	
	public void jumpToScreen(int pageNum,int posi) {

		if (getFocusedChild() != null && pageNum != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}

		// The offset uses the display's pixel width, not getWidth as onLayout and scrollToScreen
		// do; the listener, currPage and position are updated even when the target equals the
		// current slot.
		int delta = ((pageNum-1)*4+posi)*getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(pageNum, posi);
		}
		currPage = pageNum;
		position=posi;
	}
	
	private void scrollToScreen(int pageNum,int posi) {
		if(getFocusedChild()!=null&& pageNum != currPage){
			getFocusedChild().clearFocus();
		}
		int delta = ((pageNum-1)*4+posi)*getWidth()-getScrollX();
		// Duration is two milliseconds per pixel of travel: a 720-pixel move animates for 1440 ms,
		// and a zero move ends at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		
		if (currPage != pageNum || posi != position) {

			if(screenChangeListener != null){
				// Within a page the position decides direction and across pages the page does,
				// which together follows slot order.
				if (pageNum == currPage) {
					//当前页
					if (posi > position) {
						//后翻
						screenChangeListener.scrollToNext(pageNum, posi);
					} else {
						screenChangeListener.scrollToPrev(pageNum, posi);
					}
				} else {
					//页码不同
					if (pageNum>currPage) {
						screenChangeListener.scrollToNext(pageNum, posi);
					} else {
						screenChangeListener.scrollToPrev(pageNum, posi);
					}
				}
			}
			currPage = pageNum;
			position=posi;
		}		
	}
	
	private void snapToDestination(){
	    // Rounds to the nearest slot and splits it: width 720 and scrollX 5000 give slot 7, so
	    // page 2, position 3; no clamp to pageCount is applied.
	    int whichScreen=(getScrollX()+(getWidth()/2))/getWidth();
	    int pageNum=whichScreen/4+1;
	    int posi=whichScreen%4;
	    scrollToScreen(pageNum, posi);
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
		// Forward drags stop once currPage reaches pageCount, even if that page has more
		// positions; backward drags need scrollX above 0.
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
		
		if(Math.abs(velocityX)>150){
			AWLog.i("currPage:"+currPage+"position:"+position);
			if (velocityX > 0&&currPage>0&&position>=0) {
				if(position==0&&currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
					return true;
				}else{
					AWLog.i(">>>>fling to left");
					fling=true;
					// Stepping back from position 0 wraps to position 3 of the previous page.
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
			} else if (velocityX < 0&&currPage<=pageCount) {
				// With lastPageSize 2, a forward fling from position 1 on page pageCount is
				// refused.
				if(currPage==pageCount&&position==lastPageSize-1){
					DalvonixTools.tolMessage(context, R.string.lastpage);
					return true;
				}else{
					AWLog.i(">>>>fling to right");
					fling=true;
					// Stepping forward from position 3 wraps to position 0 of the next page.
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
