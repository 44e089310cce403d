/*
 * Horizontal pager of single pictures in which each page holds four slots, so page p, slot posi
 * has screen index (p-1)*4+posi and scrolls to that index times the width. Children are placed by
 * a page_posi string tag, and drags scroll within limits. Flings step one slot and wrap across
 * page boundaries, and a release without a fling snaps to the nearest slot. Each move to a new
 * slot updates currPage and position and tells the OnScreenChangeListener, with lastPageSize
 * marking where the final page ends for flings.
 */
package com.dalvonix.basketballwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.basketballwallpapers.R;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private OnScreenChangeListener screenChangeListener;
	private boolean fling;
	private int currPage;/*当前页*/
	private int position;/*当前页内部位置*/
	private int pageCount;/*总页数*/
	/**
	 * Only the forward fling check reads this; the default 1 means the last page ends at slot 0
	 * until setLastPageSize is called.
	 */
	private int lastPageSize = 1;/*最后一页的数量*/
	private Context context;
	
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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}

	public boolean isOutWillLoadPageRange(int page, int posi) {
		return Math.abs(page-currPage)>1?true:false;
	}
	
	public boolean isOutPageRange(int page) {
		return page<=0||page>pageCount?true:false;
	}
	
	public boolean isCurrPage(int page) {
		return page==currPage?true:false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			
			// Each child's tag must be a String of two integers joined by an underscore, or the
			// parsing below throws; a tag of 2_1 gives index (2-1)*4+1 = 5, so the child spans
			// widths 5 to 6.
			String[] str = ((String)childView.getTag()).split("_");
			int page = Integer.parseInt(str[0]);
			int posi = Integer.parseInt(str[1]);
			childView.setVisibility(View.VISIBLE);
			childView.measure(right - left, bottom - top);
			
			int noStart = (page-1)*4+posi;//第几个View
			int left_x = noStart*getWidth();
			int right_x = (noStart+1)*getWidth();
			childView.layout(left_x, 0, right_x, getHeight());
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
		}
		
		return true;
	}
	
	/*滚动到页*/
	public void jumpToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		int delta = ((page-1)*4+posi)*getResources().getDisplayMetrics().widthPixels-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(screenChangeListener!=null) {
			screenChangeListener.quickScreen(page,posi);
		}
		currPage = page;
		position = posi;
	}
	
	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = ((page-1)*4+posi)*getWidth()-getScrollX();
		// Duration is twice the distance in pixels, in milliseconds: a 720-pixel move lasts 1440
		// ms and a zero move finishes at once.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if(currPage!=page||position!=posi) {
			if(screenChangeListener!=null) {
				// Within one page the direction comes from the slot, and across pages from the
				// page number; page 2 slot 0 to page 1 slot 3 reports scrollToPrev.
				if(page==currPage) {
					if(posi>position) {/*往下一页走*/
						screenChangeListener.scrollToNext(page,posi);
					} else {/*往上一页走*/
						screenChangeListener.scrollToPrev(page,posi);
					}
				} else {
					if(page>currPage) {
						screenChangeListener.scrollToNext(page,posi);
					} else {
						screenChangeListener.scrollToPrev(page,posi);
					}
				}
			}
			currPage = page;
			position = posi;
		}
	}
	
	private void snapToDestination() {
		int whichScreen = (getScrollX()+(getWidth()/2))/getWidth();
		int page = whichScreen/4+1;
		// This local position shadows the field, so scrollToScreen still compares against the old
		// field value; index 5 splits into page 2, slot 1.
		int position = whichScreen%4;
		scrollToScreen(page, position);
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(screenChangeListener!=null) {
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
		
		// && binds tighter than ||, so this reads as forward while currPage is below pageCount, or
		// backward while the offset is positive, currPage is above 0 and position is not negative.
		if(distanceX>0&&currPage<pageCount||distanceX<0&&getScrollX()>0&&currPage>0&&position>=0) {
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
		if(Math.abs(velocityX)>150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			if(velocityX>0&&currPage>0&&position>=0) {
				if(position==0&&currPage==1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// Going back from slot 0 wraps to slot 3 of the previous page, and otherwise
					// the slot drops by one, so page 2 slot 0 goes to page 1 slot 3.
					scrollToScreen(position==0?currPage-1:currPage, position==0?3:position-1);
				}
			} else if(velocityX<0 && currPage<=pageCount) {
				// Forward stops at slot lastPageSize-1 of the last page; elsewhere slot 3 wraps to
				// slot 0 of the next page.
				if(currPage==pageCount&&position==lastPageSize-1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position==3?currPage+1:currPage, position==3?0:position+1);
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
