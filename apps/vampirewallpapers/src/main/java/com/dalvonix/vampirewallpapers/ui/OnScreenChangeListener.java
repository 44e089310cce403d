/*
 * Receives paging events: scrollToNext and scrollToPrev for swipes, quickScreen for direct jumps,
 * onSingleTapUp for taps, each with page and position.
 */
package com.dalvonix.vampirewallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	void onScreenChange(int currScreen, boolean direction);
	
	void scrollToNext(int to,int position);
	
	void scrollToPrev(int to,int position);
	
	void quickScreen(int to,int position);
	
	void onSingleTapUp(MotionEvent e,int currScreen);
	
}
