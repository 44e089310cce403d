package com.dalvonix.happynewyearwallpaper.ui;

import android.view.MotionEvent;

/**
 * MyViewGroup always passes 0 as position; SinglePictureView passes the picture index 0 to 3
 * within the page.
 */
public interface OnScreenChangeListener {
	/**
	 * 滑动到下一页
	 * 
	 * @param page
	 * @param position
	 */
	public abstract void scrollToNext(int page, int position);

	/**
	 * 滑动到上一页
	 * 
	 * @param page
	 * @param position
	 */
	public abstract void scrollToPrev(int page, int position);

	/**
	 * 快速选择页
	 * 
	 * @param page
	 * @param position
	 */
	public abstract void quickScreen(int page, int position);

	/**
	 * 点击当前页面
	 * 
	 * @param e
	 * @param currPage
	 */
	public abstract void onSingleTapUp(MotionEvent e, int currPage);
	public abstract void onScreenChange(int currPage, boolean fromUser);
}
