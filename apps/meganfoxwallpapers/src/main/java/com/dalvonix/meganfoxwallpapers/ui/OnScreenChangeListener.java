/*
 * Callbacks from the pagers: a target page and slot after a swipe or jump, and a tap with the
 * current page.
 */
package com.dalvonix.meganfoxwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	void onScreenChange(int currentIndex,boolean scroll);
	
	void scrollToPrev(int currentIndex,int poistion);
	
	void scrollToNext(int currentIndex,int poistion);
	
	void quickScreen(int currentIndex, int poistion);
	
	void onSingleTapUp(MotionEvent event,int currentPage);
}
