/*
 * Pages horizontally through numbered screens starting at 1, where page p sits at scroll offset p
 * times the view width. Touches go first to a GestureDetector: onScroll drags the content, a fast
 * onFling moves one page, and any other release snaps to the nearest page. Flings and snaps both
 * end in scrollToScreen, which starts the Scroller that computeScroll plays back frame by frame
 * and reports the direction to the OnScreenChangeListener. currPage and pageCount bound dragging,
 * flinging and snapping, so initPage or setPageCount must run before touches.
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

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{

	private OnScreenChangeListener screenChangeListener;
	
	private int currPage;
	private int pageCount;
	
	private Scroller scroller;
	private Context context;
	private boolean fling;
	private GestureDetector gestureDetector; 
	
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

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}
	
	public void initPage(int currPage,int pageCount) {
		this.currPage=currPage;
		this.pageCount=pageCount;
	}
	
	private void initView(Context context){
		// With 0 pages, forward drags are refused and a snap targets page 0 until a page count is
		// set.
		pageCount = 0;
		this.context=context;
		scroller = new Scroller(context);
		gestureDetector=new GestureDetector(context,this);
	}
	
	public boolean isOutWillLoadPageRange(int pageNumber) {
		// True when the page is more than two from currPage; with currPage 5, pages 3 through 7
		// are inside.
		if (Math.abs(pageNumber - currPage) > 2) {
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
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(right-left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom-top, MeasureSpec.EXACTLY));
			// Child i takes slot currPage-1+i, so child 1 lines up with the current page's scroll
			// target: with currPage 3 and width 720, child 0 spans 1440 to 2160 and child 1 spans
			// 2160 to 2880.
			int l = (currPage-1+i)*getWidth();
			int r = (currPage+i)*getWidth();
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
		// The detector runs before the ACTION_UP check so onFling can set fling first and skip the
		// snap; returning true keeps MOVE and UP events coming even though onDown returns false.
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
	
	public void jumpToScreen(int whichScreen) {

		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		// whichScreen is used without range checks; the listener gets quickScreen before currPage
		// changes, so getCurrPage still returns the old page inside the callback.
		int delta = whichScreen*getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		if (currPage != whichScreen) {
			if(screenChangeListener != null){
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}
	
	private void scrollToScreen(int whichScreen) {
		if(getFocusedChild()!=null&& whichScreen != currPage){
			getFocusedChild().clearFocus();
		}
		int delta=whichScreen*getWidth()-getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		
		if (currPage != whichScreen) {

			if(screenChangeListener != null){
				if (whichScreen > currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				} else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
		
	}
	
	private void snapToDestination(){
	    // Adding half a width rounds to the nearest slot: at width 720 and scrollX 2000,
	    // (2000+360)/720 gives 3. Slot 0 becomes page 1, the result is capped at pageCount, and
	    // the width must be nonzero because it is the divisor.
	    int whichScreen=(getScrollX()+(getWidth()/2))/getWidth();
	    scrollToScreen(Math.min(whichScreen==0?1:whichScreen, pageCount));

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
		// distanceX is previous minus current x, so a positive value advances; that is allowed
		// only before the last page, and moving back only while scrollX and currPage stay above
		// their lower ends.
		if((distanceX>0&&currPage<pageCount)||(distanceX<0&&getScrollX()>0&&currPage>1)){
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
			if (velocityX > 0) {
				if(currPage==1){
					// At an end page only the message is shown; fling stays false, so the release
					// still snaps to the nearest page.
					DalvonixTools.tolMessage(context, R.string.firstpage);
					return true;
				}else{
					AWLog.i(">>>>fling to left");
					fling=true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX < 0) {
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
					return true;
				}else{
					AWLog.i(">>>>fling to right");
					fling=true;
					scrollToScreen(currPage+1);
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
