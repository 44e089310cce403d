/*
 * Callbacks the pager views use to report a move to a page and in-page position, whether animated
 * or jumped, and a single tap with the current page.
 */
package com.dalvonix.basketballwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	void onScreenChange(int currentIndex, boolean needLoad);
	
	void scrollToPrev(int currentIndex, int position);
	
	void scrollToNext(int currentIndex, int position);
	
	void quickScreen(int currentIndex, int position);
	
	void onSingleTapUp(MotionEvent e, int currentIndex);
}
