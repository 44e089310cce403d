/*
 * Pages horizontally through numbered screens from 1 to pageCount, keeping the current one in
 * currPage. Touch events go to a GestureDetector whose callbacks drag the content with scrollBy,
 * fling one page forward or back, or pass taps to the listener; a release without a fling snaps to
 * the nearest page. Page moves start the Scroller and computeScroll applies its position each
 * frame, while onLayout places the children relative to currPage so page p sits at scroll x of p
 * widths. initPage or the setters must supply currPage and pageCount first, since pageCount starts
 * at 0 and blocks forward drags.
 */
package com.dalvonix.lionelmessiwallpapers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lionelmessiwallpapers.R;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;

/**
 * 自定义ViewGroup，可响应手势事件,实现左右滑动翻页效果
 */

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

    private Scroller scroller;

    /**
     * Set by onFling when it starts a page move so the ACTION_UP that follows skips snapping;
     * cleared on every ACTION_UP.
     */
    private boolean fling;

    private GestureDetector gestureDetector;

    private int currPage;  

    private Context context;
    
    private OnScreenChangeListener screenChangeListener;

    private int pageCount = 0;
    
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

	/**
	 * Sets both fields without scrolling, laying out or calling the listener.
	 */
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

	/**
     * 初始化
     */
    private void initView(Context context) {
        this.context = context;
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, this);
    }
    
    /**
     * With currPage 5, pages 3 to 7 are in range and 2 or 8 are out.
     */
    public boolean isOutWillLoadPageRange(int page) {
    	return Math.abs(page - currPage) > 2;
    }

    /**
     * Valid pages run from 1 to pageCount inclusive.
     */
    public boolean isOutPageRange(int page) {
    	return page <= 0 || page > pageCount;
    }
    
    public boolean isCurrPage(int page) {
    	return page == currPage;
    }
    
    
    /**
     * Each child is measured to exactly the group's size, then child i is placed at (currPage - 1
     * + i) widths; with width 320 and currPage 3, child 0 spans 640 to 960 and child 1 spans 960
     * to 1280, the scroll x of page 3.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { 
    	for (int i = 0; i < getChildCount(); i++) {
    		View child = getChildAt(i);
    		child.setVisibility(VISIBLE);
    		child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
    				MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
    		int left_layout = (currPage - 1 + i) * getWidth();
    		int right_layout = (currPage + i) * getWidth();
    		child.layout(left_layout, 0, right_layout, getHeight()); 
    	}
    }

    /**
     * 滚动基础,复写方法，实现滚动动画,系统计算
     */
    @Override
    public void computeScroll() {
        // While the animation runs, each frame moves to the Scroller's x and requests another
        // redraw; once computeScrollOffset returns false the chain stops.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       
    	// Runs before the ACTION_UP check so a fling detected on this release has already set the
    	// flag.
    	gestureDetector.onTouchEvent(event);
    	
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // 触摸结束时，ViewGroup位移到整数倍的屏幕宽度
                if (!fling) {
                    snapToDestination();
                }
                fling = false;
                break;
        }
        // Consuming every event keeps the whole gesture stream coming to this view.
        return true;
    }

    /**
     * 滚动,不带立即显示效果
     * 
     * @param whichScreen
     */
    public void jumpToScreen(int whichScreen) {
        if (getFocusedChild() != null && whichScreen != currPage) {
            getFocusedChild().clearFocus();
        }
        // startScroll takes a distance, not a target: at width 320 and scrollX 640, jumping to
        // page 5 gives 1600 - 640 = 960.
        final int newX = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, newX, 0, 500);
        invalidate();
        if (currPage != whichScreen) {
        	if (screenChangeListener != null) 
        		screenChangeListener.quickScreen(whichScreen, 0);
            currPage = whichScreen;
        }
    }

    /**
     * 滚动动画效果
     * 
     * @param whichScreen
     */
    private void scrollToScreen(int whichScreen) {
        // Same move as jumpToScreen but with a 400 ms animation and a direction-specific callback.
        if (getFocusedChild() != null && whichScreen != currPage) {
            getFocusedChild().clearFocus();
        }
        final int newX = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, newX, 0, 400);
        invalidate();

        // currPage still holds the old page while the listener runs, so getCurrPage inside the
        // callback returns the page being left.
        if (currPage != whichScreen) {
        	if (screenChangeListener != null) {
        		if (whichScreen > currPage) {
        			screenChangeListener.scrollToNext(whichScreen, 0);
        		} else {
        			screenChangeListener.scrollToPrev(whichScreen, 0);
        		}
        		
        	}
            currPage = whichScreen;
        }
    }

    /**
     * 滚动到整数倍频幕宽度
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds to the nearest page: at width 320, scrollX 1000 gives 1160 / 320 = 3 and scrollX
        // 1150 gives 4. A result of 0 becomes page 1, and one past pageCount becomes pageCount.
        final int whichScreen = Math.min((getScrollX() + screenWidth / 2) / screenWidth, pageCount);
        scrollToScreen(whichScreen == 0 ? 1 : whichScreen);
    }

    /**
     * 收到点击事件
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	if (screenChangeListener != null) {
    		screenChangeListener.onSingleTapUp(e, currPage);
    	}
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * 收到拖动事件
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current one, so a positive value means the finger
        // moved left and the content advances; forward drags are blocked on the last page,
        // backward ones on page 1 or at scroll x 0.
        if (distanceX > 0 && currPage < pageCount ||
                distanceX < 0 && getScrollX() > 0 && currPage > 1) {
            this.scrollBy((int) distanceX, 0);
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * 收到加速滑动事件
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 手动设了一个阙值：150
        if (Math.abs(velocityX) > 150) {
            // Velocity is in pixels per second; a positive value means a swipe to the right,
            // toward the previous page. At either end only a message is shown and fling stays
            // false, so the release snaps back.
            if (velocityX > 0) {
                if (currPage == 1) {
                	DalvonixTools.tolMessage(context, R.string.firstpage);
                }
                else {
                	AWLog.i(">>>>fling to left");
                    fling = true;
                    scrollToScreen(currPage - 1);
                }
            } else if (velocityX < 0) {
                if (currPage == pageCount) {
                	DalvonixTools.tolMessage(context, R.string.lastpage);
                }
                else {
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

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Changes the field only; no scroll, layout or listener call follows.
	 */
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
