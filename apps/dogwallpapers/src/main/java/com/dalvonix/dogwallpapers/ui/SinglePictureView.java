/*
 * Horizontal pager over pictures grouped four to a page. Page p (from 1) at position n (0 to 3) is
 * flat index (p-1)*4+n and shows when the scroll offset is that many view widths. Gestures step
 * one picture at a time, crossing into the neighbouring page past positions 0 and 3. Each change
 * reaches the listener with page and position before both fields are updated.
 */
package com.dalvonix.dogwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.dogwallpapers.R;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements
		GestureDetector.OnGestureListener {

	private Scroller scroller;
	private int currPage;
	private GestureDetector gestureDetector;
	private int pageCount;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	private boolean fling;
	/**
	 * Index of the shown picture within currPage, 0 to 3.
	 */
	private int position;
	/**
	 * Number of pictures on the last page. The default of 1 makes position 0 of page pageCount the
	 * end until setLastPageSize is called.
	 */
	private int lastPageSize=1;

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 判断是否超出了要预加载的页面范围
	 */
	public boolean isOutWillLoadPageRange(int page,int posi) {
		// posi is not used here. A page counts as out of range only when it is more than one away
		// from currPage.
		return (Math.abs(page - currPage) > 1);
	}

	/**
	 * 判断要加载的页面是否超出了范围
	 */
	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount);
	}

	public boolean isCurrPage(int page) {
		return (page == currPage);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child's tag must be a String of the form page_position. For example, "2_3"
			// gives index (2-1)*4+3 = 7, so that child spans 7 to 8 view widths.
			String[] tags = ((String) child.getTag()).split("_");
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			int start = ((page-1)*4+posi) * getWidth();
			int end = ((page-1)*4+posi+1) * getWidth();
			child.layout(start, 0, end, getHeight());
		}
	}

	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Run first so onFling can set fling on this same ACTION_UP before the snap check.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
	
			break;
		case MotionEvent.ACTION_UP:

			if (!fling) {
				snapToDestination();
			}

			fling = false;

			break;
		}

		return true;
	}

	/**
	 * 快捷定位,page需要注意,是以手机第一张图的page，第二张类推.其次,position也是从0,1,2,3,...数起,不是1开始.
	 */
	public void jumpToScreen(int page,int posi) {
		if (getFocusedChild() != null && page != currPage&& posi!=position) {
			getFocusedChild().clearFocus();
		}

		//因为每个page有4个
		final int delta = ((page-1)*4+posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(page, posi);
			}
		
		currPage = page;
		position=posi;

	}

	private void scrollToScreen(int page,int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}

		final int delta = ((page-1)*4+posi) * getWidth() - getScrollX();
		// Two milliseconds per pixel, so a one-picture move at width 480 lasts 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0,2*Math.abs(delta));
		invalidate();
		if (currPage != page || posi!=position) {

			if (screenChangeListener != null) {
				//因为每页有4张,所以,如果只是在当前页改变了图片去引起scroller,就if里语句
				//反之,当前页已经到了最后一张或者第一张,需要下一页或上一页项目,触发scrollto的方式,就是去else里语句
				if (page==currPage){
					if (posi > position) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else{
					if (page > currPage) {
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				}
			}

			currPage = page;
			position=posi;
		}

	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		final int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;
		// Index 7 splits into page 7/4+1 = 2 and position 7%4 = 3. Nothing caps the result at
		// pageCount.
		int page=whichScreen/4+1;
		int position=whichScreen%4;
		scrollToScreen(page,position);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e) {

		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0&&position>=0)) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if (Math.abs(velocityX) > 150.0F) {
			AWLog.i("currPage:" + currPage + "position:" + position);
			if (velocityX > 0&&currPage>0&&position>=0) {
				if (position==0&&currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					// From position 0 this goes to position 3 of the previous page, and otherwise
					// to position-1.
					scrollToScreen(position==0?currPage-1:currPage, position==0?3:position-1);
				}

			} else if (velocityX < 0&&currPage<=pageCount) {
				if (currPage == pageCount&&position==lastPageSize-1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Position 3 wraps to position 0 of the next page. The end is position
					// lastPageSize-1 of page pageCount.
					scrollToScreen(position==3?currPage+1:currPage, position==3?0:position+1);

				}

			}
		}

		return true;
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
