/*
 * Pages through pictures, each one view width wide and grouped four to a 1-based page, so a
 * picture sits at flat index (page-1)*4+posi. Children carry their page and slot in their tag, and
 * layout places them by that index alone. The GestureDetector drags the content or flings one
 * picture at a time, ACTION_UP snaps to the nearest picture if no fling moved the view, and the
 * Scroller animates each move through computeScroll. Moves report (page, posi) to the
 * OnScreenChangeListener before currPage and position are updated. pageCount and lastPageSize
 * bound the forward end.
 */
package com.dalvonix.disneywallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.disneywallpapers.R;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener{
	private int pageCount;
	private int currPage;
	private Scroller scroller;
	private Context context;
	private GestureDetector gestureDetector;
	private OnScreenChangeListener screenChangeListener;
	private int position;
	/**
	 * Number of pictures on the last page; onFling stops a forward fling there at position
	 * lastPageSize-1.
	 */
	private int lastPageSize = 1;
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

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
	
	private void initView(Context context){
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,this);
	}
	
	/**
	 * Ignores posi and returns true when page is more than one page away from currPage.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi) {
		if (Math.abs(page - currPage) > 1) {
			return true;
		}
		
		return false;
	}
	
	public boolean isOutPageRange(int page) {
		if (page <= 0 || page > pageCount) {
			return true;
		}
		return false;
	}
	
	public boolean isCurrPage(int page) {
		if (page == currPage) {
			return true;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View cv = getChildAt(i);
			// child tag has the form "page_position", four pictures per page
			String arg = (String)cv.getTag();
			String[] args = arg.split("_");
			// The tag must be a non-null String with two integers around an underscore, or the
			// cast, split index or parse throws.
			int page = Integer.parseInt(args[0]);
			int posi = Integer.parseInt(args[1]);
			
			cv.setVisibility(View.VISIBLE);
			cv.measure(MeasureSpec.makeMeasureSpec(right-left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom-top, MeasureSpec.EXACTLY));
			// Tag "2_3" at width 480 gives index 7 and spans 3360..3840; unlike MyViewGroup,
			// placement does not depend on currPage.
			int cl = getWidth()*((page-1)*4+posi);
			int cr = getWidth()*((page-1)*4+posi+1);
			
			cv.layout(cl, 0, cr, getHeight());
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
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		
		return true;
	}
	
	public void jumpToScreen(int page,int posi) {
		// Focus is cleared only when page and posi both differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi != position) {
			getFocusedChild().clearFocus();
		}
		// Uses one screen width per picture. Page 2, posi 1 on a 320-px screen gives 320*5 = 1600.
		int newX = getResources().getDisplayMetrics().widthPixels*((page-1)*4+posi);
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, SCROLL_DURATION);
		invalidate();
		// Unlike scrollToScreen, quickScreen fires even when the target equals the current
		// picture.
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(page,posi);
		}
		currPage = page;
		position = posi;
	}
	
	private static final int SCROLL_DURATION = 500;
	private void scrollToScreen(int page,int posi) {
		if (getFocusedChild() != null && page != currPage) {
			getFocusedChild().clearFocus();
		}
		
		final int delta = getWidth() * ((page-1)*4+posi) - getScrollX();
		// Duration grows with distance at 2 ms per pixel: a 480-pixel step takes 960 ms, and a
		// zero delta gives 0.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				// Within the same page the direction compares posi, otherwise it compares page;
				// page 2 posi 0 to page 1 posi 3 is reported as previous.
				if (page == currPage) {
					if (posi > position) {
						screenChangeListener.scrollToNext(page,posi);
					}else {
						screenChangeListener.scrollToPrev(page,posi);
					}
				}else {
					if (page > currPage) {
						screenChangeListener.scrollToNext(page,posi);
					}else {
						screenChangeListener.scrollToPrev(page,posi);
					}
				}
				
			}
			currPage = page;
			position = posi;
		}
	}
	
	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Finds the nearest flat index and splits it back into page and 0..3 position: at width
		// 480, scrollX 3500 gives 3740/480 = 7, so page 2, position 3.
		final int whichScreen = (getScrollX() + (screenWidth/2))/screenWidth;
		final int page = whichScreen/4+1;
		final int position = whichScreen%4;
		
		scrollToScreen(page,position);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	private boolean fling;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			// A positive velocityX steps back one picture, wrapping from position 0 to position 3
			// of the previous page; at page 1 position 0 a toast shows instead.
			if (velocityX > 0 && currPage > 0 && position>=0) {//has left
				if (position==0 && currPage == 1) {
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(position==0?currPage-1:currPage,position==0?3:position-1);
				}
				
			}else if (velocityX < 0 && currPage<=pageCount) {//has right
				// The end is the last page at slot lastPageSize-1; otherwise position 3 wraps to
				// position 0 of the next page.
				if (currPage == pageCount && position==lastPageSize-1) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(position==3?currPage+1:currPage,position==3?0:position+1);
				}
			}
		}
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// With && above ||, forward drags need currPage below pageCount, so there is no forward
		// dragging within the last page. Backward drags need a positive scroll offset.
		if (distanceX > 0 && currPage < pageCount || (distanceX < 0 && getScrollX() > 0)&&currPage>0 && position>=0) {
			scrollBy((int)distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null) {
			// Passes only the page; the picture position is not reported to the listener.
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
