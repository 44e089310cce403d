/*
 * Callbacks through which pager views report moves to a page and slot position, and single taps.
 */
package com.dalvonix.snowwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	void quickScreen(int page,int position);
	void scrollToNext(int page,int position);
	void scrollToPrev(int page,int position);
	void onScreenChange(int page, boolean fling);
	void onSingleTapUp(MotionEvent e, int currPage);
}
