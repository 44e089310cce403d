/*
 * Callbacks through which the pager views report a page reached by a jump, an animated move
 * forward or back, and single taps, passing the target page and a slot within it.
 */
package com.dalvonix.lionelmessiwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void quickScreen(int currPage, int position);
	public void scrollToNext(int currPage, int position);
	public void scrollToPrev(int currPage, int position);
	public void onScreenChange(int currPage, boolean isVibrate);
	public void onSingleTapUp(MotionEvent e, int currPage);
}
