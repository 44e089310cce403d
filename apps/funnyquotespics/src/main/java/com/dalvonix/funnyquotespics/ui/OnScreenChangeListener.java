/*
 * Callbacks that MyViewGroup uses for page changes and taps; it never calls onScreenChange and
 * always passes 0 as the position.
 */
package com.dalvonix.funnyquotespics.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int page,boolean selected);
	public void quickScreen(int toPage,int position);
	public void scrollToNext(int toPage,int position);
	public void scrollToPrev(int toPage,int position);
	public void onSingleTapUp(MotionEvent event,int currPage);
}
