/*
 * Callbacks that the paging views use to report taps, one-step swipes and direct jumps, with page
 * and position.
 */
package com.dalvonix.nbawallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currentScreen,boolean isShowing);
	public void scrollToPrev(int currentScreen,int position);
	public void scrollToNext(int currentScreen,int position);
	public void onSingleTapUp(MotionEvent e, int currPage);
	public void quickScreen(int currentScreen, int position);
	
}
