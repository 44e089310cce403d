package com.dalvonix.lilwaynewallpapers.ui;

import android.view.MotionEvent;

/**
 * Pages start at 1. posi is the picture index within a page, and MyViewGroup always passes 0.
 */
public interface OnScreenChangeListener {
	/**
	 * 直接到某一页
	 * @param page
	 */
	void quickScreen(int page,int posi);
	/**
	 * 滚动
	 * @param page
	 */
	void onScreenChange(int page, boolean directionLeft);

	/**
	 * 点击事件
	 * @param event
	 */
	void onSingleTapUp(MotionEvent event,int page);
	
	void scrollToPrev(int page,int posi);
	
	void scrollToNext(int page,int posi);

}
