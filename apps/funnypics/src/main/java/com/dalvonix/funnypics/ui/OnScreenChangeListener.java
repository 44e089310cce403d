/*
 * Callbacks through which the paging views report taps and page moves, each with a page and, where
 * used, a slot index.
 */
package com.dalvonix.funnypics.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currentIndex, boolean scroll);

	public void onSingleTapUp(MotionEvent ev, int currentIndex);
	
	public void scrollToNext(int newIndex, int newPos);
	
	public void scrollToPrev(int newIndex, int newPos);
	
	public void quickScreen(int newIndex, int newPos);
}
