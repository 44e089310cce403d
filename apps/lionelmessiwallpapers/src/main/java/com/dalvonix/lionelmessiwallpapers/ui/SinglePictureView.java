/*
 * Pages horizontally through pictures grouped four per page, addressing each by page (from 1) and
 * slot position 0 to 3, so the flat slot index is (page - 1) * 4 + position and its scroll x is
 * that index times the width. Children carry their page and slot in a tag that onLayout reads to
 * place them; touch flows through a GestureDetector for drags, flings and taps, and a release
 * without a fling snaps to the nearest slot. Moves animate through the Scroller driven by
 * computeScroll and update currPage and position after the listener is notified.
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

public class SinglePictureView extends ViewGroup implements GestureDetector.OnGestureListener {
	
    private Scroller scroller;

    private boolean fling;

    private GestureDetector gestureDetector;

    private int currPage;  
    
    /**
     * Slot within currPage, 0 to 3.
     */
    private int position;  

    private Context context;
    
    private OnScreenChangeListener screenChangeListener;

    /**
     * Number of slots used on the last page; a forward fling stops at slot lastPageSize - 1 there.
     */
    private int lastPageSize = 1;
    
    private int pageCount;
    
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

	/**
     * 初始化
     */
    private void initView(Context context) {
        this.context = context;
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, this);
    }
    
    /**
     * posi plays no part; with currPage 4, pages 3 to 5 are in range.
     */
    public boolean isOutWillLoadPageRange(int page, int posi) {
    	return (Math.abs(page - currPage) > 1);
    }

    public boolean isOutPageRange(int page) {
    	return page <= 0 || page > pageCount;
    }
    
    public boolean isCurrPage(int page) {
    	return page == currPage;
    }
    
    /**
     * 布局
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Each child must carry a String tag of two underscore-separated integers, or the cast or
    	// parse throws during layout.
    	for (int i=0; i < getChildCount(); i++) {
    		View child = getChildAt(i);
    		// tag 格式: "页码_位置"
    		String[] tags = ((String)child.getTag()).split("_");
    		int page = Integer.parseInt(tags[0]);
    		int posi = Integer.parseInt(tags[1]);
    		child.setVisibility(VISIBLE);
    		child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
    				MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
    		// With width 480, page 2 slot 1 is slot 5 and spans 2400 to 2880.
    		int left_layout = ((page - 1) * 4 + posi) * getWidth();
    		int right_layout = ((page - 1) * 4 + posi + 1) * getWidth();
    		child.layout(left_layout, 0, right_layout, getHeight());
    	}
    }

    /**
     * 滚动基础,复写方法，实现滚动动画,系统计算
     */
    @Override
    public void computeScroll() {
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
        return true;
    }

    /**
     * 滚动,不带立即显示效果
     */
    public void jumpToScreen(int page, int posi) {
        // Focus is cleared only when both page and slot differ from the current ones.
        if (getFocusedChild() != null && page != currPage && posi != position) {
            getFocusedChild().clearFocus();
        }
        // Offset to slot (page - 1) * 4 + posi, counting one screen width per slot.
        final int newX = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels - getScrollX();
        scroller.startScroll(getScrollX(), 0, newX, 0, 500);
        invalidate();
    	// Unlike scrollToScreen, the listener and fields are updated even when the target equals
    	// the current slot.
    	if (screenChangeListener != null) 
    		screenChangeListener.quickScreen(page, posi);
        currPage = page;
        position = posi;
    }

    /**
     * 滚动动画效果
     */
    private void scrollToScreen(int page, int posi) {
        if (getFocusedChild() != null && page != currPage) {
            getFocusedChild().clearFocus();
        }
        final int newX = ((page - 1) * 4 + posi) * getWidth() - getScrollX();
        // Duration is two milliseconds per pixel moved, so 480 px takes 960 ms and a zero distance
        // ends at once.
        scroller.startScroll(getScrollX(), 0, newX, 0, Math.abs(newX) * 2);
        invalidate();

        if (currPage != page || posi != position) {
        	if (screenChangeListener != null) {
        		// Direction compares slots when the page is unchanged and pages otherwise, so page
        		// 2 slot 0 counts as after page 1 slot 3.
        		if (page == currPage) {
        			if (posi > position) {
    	    			screenChangeListener.scrollToNext(page, posi);
    	    		} else{
    	    			screenChangeListener.scrollToPrev(page, posi);
    	    		}
        		} else {
        			if (page > currPage) {
        				screenChangeListener.scrollToNext(page, posi);
        			} else {
        				screenChangeListener.scrollToPrev(page, posi);
        			}
        		}
        	}
            currPage = page;
            position = posi;
        }
    }

    /**
     * 滚动到整数倍频幕宽度
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds to the nearest slot: width 480 and scrollX 2700 give 2940 / 480 = 6.
        final int whichScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        // Slot 6 splits into page 2, slot 2.
        int page = whichScreen / 4 + 1;
        int posi = whichScreen % 4;
        scrollToScreen(page, posi);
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
        // A positive distanceX means the finger moved left and the content advances; forward drags
        // are allowed only before the last page.
        if (distanceX > 0 && currPage < pageCount ||
                distanceX < 0 && getScrollX() > 0 && currPage > 0 && position >= 0) {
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

            AWLog.i("currPage:" + currPage + "position:" + position);
        	// A right swipe steps back one slot; on page 1 slot 0 it only shows a message and
        	// fling stays false, so the release snaps back.
        	if (velocityX > 0 && currPage > 0 && position >= 0) {
                if (position == 0 && currPage == 1) {
                	DalvonixTools.tolMessage(context, R.string.firstpage);
                }
                else {
                	AWLog.i(">>>>fling to left");
                    fling = true;
                    // Slot 0 wraps to slot 3 of the previous page; page 3 slot 0 goes to page 2
                    // slot 3.
                    scrollToScreen(position == 0 ? currPage - 1: currPage, position == 0 ? 3 : position - 1);
                }
            } else if (velocityX < 0 && currPage <= pageCount) {
                // With pageCount 3 and lastPageSize 2, the last fling target is page 3 slot 1.
                if (currPage == pageCount && position == lastPageSize - 1) {
                	DalvonixTools.tolMessage(context, R.string.lastpage);
                }
                else {
                	AWLog.i(">>>>fling to right");
                    fling = true;
                    // Slot 3 wraps to slot 0 of the next page.
                    scrollToScreen(position == 3 ? currPage + 1: currPage, position == 3 ? 0 : position + 1);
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
	 * This setter and the others below change their field only, with no scroll or layout.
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
		AWLog.i("lastPageSize:" + lastPageSize);
		this.lastPageSize = lastPageSize;
	}
	
}
