/*
 * Callbacks through which MyViewGroup and SinglePictureView report moves to a next or previous
 * item, direct jumps and single taps, with the target page and position.
 */
package com.dalvonix.michaeljacksonwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	/**
	 * 滑动监听接口
	 * 
	 * @param screen
	 * @param toLeft
	 */
	public void onScreenChange(int screen, boolean toLeft);

	public void scrollToNext(int currPage, int position);

	public void scrollToPrev(int currPage, int position);

	public void onSingleTapUp(MotionEvent e, int currPage);

	public void quickScreen(int page, int position);
}
