/*
 * Horizontal pager showing one picture per view width and four pictures per page, with each child
 * placed by a "page_posi" tag at index (page - 1) * 4 + posi. A GestureDetector calls back into
 * this class: drags move the content, flings step one picture, and a lift without a fling snaps to
 * the nearest picture. Moves animate through the Scroller, which computeScroll advances, and are
 * reported to the OnScreenChangeListener with both page and position.
 */
package com.dalvonix.happynewyearwallpaper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.happynewyearwallpaper.R;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;

public class SinglePictureView  extends ViewGroup implements GestureDetector.OnGestureListener {
	private OnScreenChangeListener screenChangeListener;
	/**
	 * Number of pictures on the last page; onFling treats position lastPageSize - 1 on page
	 * pageCount as the end.
	 */
	private int lastPageSize = 1;// 最后一页图片数量
	private int pageCount;// 总页数
	private int currPage;// 当前页码
	/**
	 * Picture index within currPage; flings and snaps keep it between 0 and 3.
	 */
	private int position;// 当前页面图片位置
	private boolean fling;// 滑动唯一值
	private Scroller scroller;// 滚动器
	private Context context;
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

	/**
	 * 设置滚动监听
	 * 
	 * @param screenChangeListener
	 */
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
	 * 当前页码页码是否超出需要加载的页码范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutWillLoadPageRange(int page, int posi) {
		// posi is ignored; only pages more than one away from currPage count.
		return (Math.abs(page - currPage) > 1);
	
	}

	/**
	 * 当前页码页码是否超出页码范围
	 * 
	 * @param page
	 * @return
	 */
	public boolean isOutPageRange(int page) {
		return (page <= 0 || page > pageCount);
	}
	
	/**
	 * 判断当前页码是否是currPage
	 * 
	 * @param page
	 * @return
	 */
	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			String tag = (String) child.getTag();
			// Each child's tag must be a String of two integers joined by an underscore; otherwise
			// the cast, split or parse below throws.
			String[] tags = tag.split("_");

			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);

			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));

			// Tag "2_3" gives index (2 - 1) * 4 + 3 = 7, so with width 720 the child spans 5040 to
			// 5760.
			int w1 = ((page - 1) * 4 + posi) * getWidth();
			int w2 = ((page - 1) * 4 + posi + 1) * getWidth();
			child.layout(w1, 0, w2, getHeight());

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
	/**
	 * 快速选择某一页，并显示该页面某个位置的图片
	 * @param page
	 * @param posi
	 */
	public void jumpToScreen(int page, int posi) {

		// Focus is cleared only when both page and posi differ from the current ones.
		if (getFocusedChild() != null && page != currPage && posi !=position) { 
			getFocusedChild().clearFocus();
		}
		// Unlike layout and scrollToScreen, this measures the target in display widths rather than
		// in the view's width.
		int newX = ((page - 1) * 4 + posi) * getResources().getDisplayMetrics().widthPixels;
		int delta = newX - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
			// The listener and the state are updated even when page and posi are unchanged.
			if (screenChangeListener != null) {
				screenChangeListener.quickScreen(page, posi);
			}
			currPage = page;
			position = posi;
	}

	private void scrollToScreen(int page, int posi) {
		if (getFocusedChild() != null && page != currPage ) {
			getFocusedChild().clearFocus();
		}
		int newX = ((page - 1) * 4 + posi) * getWidth();
		int delta = newX - getScrollX();
		// Duration grows by 2 ms per pixel of distance: a 720-pixel step takes 1440 ms, and a zero
		// delta takes none.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		invalidate();
		// Direction compares positions when the page is the same and pages otherwise, using the
		// old values, which are overwritten only after the call.
		if (currPage != page ||  position !=posi) {
			if (screenChangeListener != null) {
				// 控制滑动
				if(page==currPage){
					if (posi > position) {
						// 通知滚动到下一屏
						screenChangeListener.scrollToNext(page, posi);
					} else {
						screenChangeListener.scrollToPrev(page, posi);
					}
				}else{
					if (page > currPage) {
						// 通知滚动到下一屏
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

	private void snapToDestination() {
		int screenWidth = getWidth();
		// scrollX 5000 with width 720 gives (5000 + 360) / 720 = 7, which is page 7 / 4 + 1 = 2
		// and position 7 % 4 = 3.
		int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

		int newCurrPage = whichScreen / 4 + 1;
		int position = whichScreen % 4;

		scrollToScreen(newCurrPage, position);
	}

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

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Forward drags need currPage below pageCount, so on the last page only flings move
		// between its pictures; backward drags need a positive offset.
		if ((distanceX > 0 && currPage < pageCount)
				|| (distanceX < 0 && getScrollX() > 0 && currPage > 0 && position>=0)) {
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

		// Flings at or below 150 pixels per second leave fling false, so the lift snaps instead.
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			// Positive velocityX steps back one picture, wrapping position 0 to position 3 of the
			// previous page: page 2, position 0 goes to page 1, position 3.
			if (velocityX > 0 && currPage > 0 && position>=0) {
				if (position==0&&currPage == 1) {
					// 提示第一页
					DalvonixTools.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					fling = true;
					scrollToScreen((position==0?currPage-1:currPage), (position==0?3:position-1));
				}

			} else if (velocityX < 0 && currPage<=pageCount) {
				if (currPage == pageCount && position == lastPageSize - 1) {
					// 提示最后一页
					DalvonixTools.tolMessage(context, R.string.lastpage);
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					// Position 3 wraps to position 0 of the next page; other positions advance by
					// one.
					scrollToScreen((position==3?currPage+1:currPage), position==3?0:position+1);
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
