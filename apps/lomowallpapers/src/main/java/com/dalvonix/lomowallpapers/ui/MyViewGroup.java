/*
 * Horizontally paged container whose pages are numbered from 1, with page p shown when scrollX
 * equals p times the view width. Touches go to a GestureDetector that calls back into this class.
 * Drags move the content directly, fast flings start a 400 ms Scroller animation to the
 * neighbouring page, and a release without a fling snaps to the nearest page. computeScroll
 * advances the animation frame by frame, and each page change updates currPage and is reported to
 * the optional listener.
 */
package com.dalvonix.lomowallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lomowallpapers.R;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener{
	// Used to transition between screens
	private Scroller scroller;

	private GestureDetector gestureDetector;

	// Which screen is currently displayed?

	private int currPage;

	// There are this many screens, we'll let you set this and we will fill in
	// all the blanks
	private int pageCount = 0;

	/**
	 * Set by onFling, which the detector calls inside onTouchEvent before the ACTION_UP case runs,
	 * so a release that ended in a fling skips snapping; cleared on every ACTION_UP.
	 */
	private boolean fling;
	private Context context;
	private OnScreenChangeListener screenChangeListener;
	public void setScreenChangeListener(OnScreenChangeListener screenChangeListener){
		this.screenChangeListener = screenChangeListener;
	}
	
	

	/**
	 * Sets both values without requesting layout, so children keep their old positions until the
	 * next onLayout.
	 */
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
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

	//TODO:防止内存隔页加载过多
	public boolean isOutWillLoadPageRange(int page){
		// True for pages more than two away from currPage; with currPage 5, pages 3 to 7 are in
		// range.
		return Math.abs(page-currPage) > 2;
	}
	public boolean isOutPageRange(int page){
		return page>0&&page <= pageCount?false:true;
	}
	public boolean isCurrPage(int page){
		return page==currPage;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Layout all child views
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.setVisibility(View.VISIBLE);
			// measure
			child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
			
			// Child i spans (currPage-1+i) to (currPage+i) widths, so child 1 sits at currPage
			// times the width, the scroll target of the current page. With currPage 3 and width
			// 480, children 0, 1 and 2 start at 960, 1440 and 1920.
			childLeft = (currPage-1+i) * getWidth();
			int childRight = (currPage + i) * getWidth();
			child.layout(childLeft, 0, childRight, getHeight());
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
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (!fling) {
				snapToDestination();
			}
			fling = false;
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Animates to the page in 500 ms and reports it through quickScreen with position 0. The
	 * listener runs before currPage is updated, so getCurrPage still returns the old page inside
	 * the callback.
	 */
	public void jumpToScreen(int whichScreen) {
		if ((getFocusedChild() != null)&&(whichScreen != currPage)) {
			getFocusedChild().clearFocus();
		}
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
		if(currPage != whichScreen){
			if (screenChangeListener != null){
				screenChangeListener.quickScreen(whichScreen,0);
			}
			currPage = whichScreen;
		}
	}

	private void scrollToScreen(int whichScreen) {

		if ((getFocusedChild() != null) && (whichScreen != currPage)) {
			getFocusedChild().clearFocus();
		}

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();	
		// The direction is judged against the old currPage, so the comparison must come before
		// currPage is overwritten below.
		if(currPage != whichScreen){
			if (screenChangeListener != null){
				if (whichScreen > currPage){
					screenChangeListener.scrollToNext(whichScreen,0);
				}else{
					screenChangeListener.scrollToPrev(whichScreen,0);
				}
			}
			currPage = whichScreen;
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest page. With width 480, scrollX 700 gives (700+240)/480 = 1, and
		// scrollX 730 gives 2. Screen 0 is raised to 1 because pages start at 1, and one past
		// pageCount is lowered to pageCount.
		int whichScreen = Math.min((getScrollX() + (screenWidth / 2)) / screenWidth, pageCount);
		scrollToScreen(whichScreen==0?1:whichScreen);
	}

	

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (screenChangeListener != null){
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
		// distanceX is the previous minus the current finger x, so a positive value drags toward
		// later pages. Forward drags stop on the last page; backward drags need a positive scrollX
		// and a current page above 1.
		if ((distanceX > 0 && currPage < pageCount ) ||
		(distanceX < 0 && getScrollX() > 0 && currPage>1)) {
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
		// Flings at 150 px per second or less are ignored here and left to snapToDestination on
		// release. A positive velocityX means the finger moved right, which goes back one page.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0) {
				if (currPage == 1) {
					// At either edge the fling only shows a message and leaves fling false, so
					// ACTION_UP still snaps the view back.
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				if (currPage == pageCount) {
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage + 1);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	

	/**
	 * @return the currPage
	 */
	public int getCurrPage() {
		return currPage;
	}

	/**
	 * @param currPage the currPage to set
	 */
	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

	/**
	 * @return the pageCount
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * @param pageCount the pageCount to set
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	

}
