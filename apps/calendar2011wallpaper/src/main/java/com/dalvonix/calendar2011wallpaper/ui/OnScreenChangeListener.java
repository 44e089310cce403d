/*
 * Callbacks a pager sends when its page changes by jump, by scroll forward or back, or on a single
 * tap.
 */
package com.dalvonix.calendar2011wallpaper.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	void onScreenChange(int page,boolean left);
	void quickScreen(int page,int position);
	void scrollToNext(int page,int position);
	void scrollToPrev(int page,int position);
	void onSingleTapUp(MotionEvent e, int currPage);
}
