/*
 * Callbacks through which the pager views report page moves, by direction or by jump, and single
 * taps with the current page.
 */
package com.dalvonix.fractalartwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	public void onScreenChange(int currentScreen, boolean immediate);
	
	public void scrollToPrev(int currentPage, int position);
	
	public void scrollToNext(int currentPage, int position);
	
	public void quickScreen(int currentPage, int position);

	public void onSingleTapUp(MotionEvent evnet, int currPage);
}
