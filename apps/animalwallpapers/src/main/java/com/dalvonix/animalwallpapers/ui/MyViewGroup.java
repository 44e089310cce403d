/*
 * Horizontal pager with pages numbered from 1, where page p spans x from p*width to (p+1)*width.
 * Touches feed a GestureDetector: onScroll drags with the finger, onFling moves one page, and an
 * ACTION_UP without a fling snaps to the nearest page. Each page change starts a Scroller
 * animation that computeScroll advances, and the listener is notified before currPage changes.
 * Layout places the children around currPage, so set it through initPage first.
 */
package com.dalvonix.animalwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.animalwallpapers.R;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	private Context context;
	private int currPage;
	private int pageCount = 0;
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private boolean fling;
	
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public void initPage(int pageCur, int pageSum){
		currPage = pageCur;
		pageCount = pageSum;
	}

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

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * True when page is more than two pages from currPage; with currPage 5, page 7 gives false and
	 * page 8 gives true.
	 */
	public boolean isOutWillLoadPageRange(int page){
		return Math.abs(page-currPage)>2;
	}
	
	public boolean isOutPageRange(int page){
		return page<=0||page>pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page==currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			childView.setVisibility(View.VISIBLE);
			childView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Child i goes to page currPage+i-1, so children 0, 1 and 2 cover the previous,
			// current and next page; with currPage 3 and width 480, child 0 spans 960 to 1440.
			int start = (currPage+i-1) * getWidth();
			int end = (currPage+i) * getWidth();
			childView.layout(start, 0, end, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// Returns false once the animation ends, which stops the postInvalidate redraw loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first because it calls onFling on ACTION_UP, which sets fling before
		// the switch below reads it.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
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
	 * 跳至屏上
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		// The target offset is whichScreen*width, so delta is measured from the current scroll
		// position, not from currPage.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(currPage!=whichScreen){
			if (screenChangeListener!=null) {
				// The listener gets the new page while currPage still holds the old one; position
				// is always 0 here.
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	/**
	 * 跳至屏上
	 * 
	 * @param whichScreen
	 */
	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();
		// Direction is judged against the old currPage, which is overwritten only after the
		// callback.
		if(currPage!=whichScreen){
			if (screenChangeListener!=null) {
				if (whichScreen>currPage) {
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else {
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		int scrollX = getScrollX();
		// Rounds to the nearest page: width 480 and scrollX 1000 give (1000+240)/480 = 2. Results
		// above pageCount are clamped, and 0 becomes page 1.
		int whichScreen = (scrollX + (getWidth() / 2)) / getWidth();
		if (whichScreen > pageCount) {
			whichScreen = pageCount;
		}
		scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener!=null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		// Positive distanceX drags forward and is allowed only before the last page; negative
		// distanceX drags back only while scrollX > 0 and currPage > 1. && binds tighter than ||.
		if(distanceX>0&&currPage<pageCount||distanceX<0&&getScrollX()>0&&currPage>1){
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// Flings at or below 150 px/s leave fling false, so ACTION_UP snaps instead. A positive
		// velocity is a rightward swipe toward the previous page; at either end only a toast is
		// shown, so the content snaps back.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if(currPage==1){
					DalvonixTools.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage-1);
				}
			} else if (velocityX < 0) {
				if(currPage==pageCount){
					DalvonixTools.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage+1);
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
}
