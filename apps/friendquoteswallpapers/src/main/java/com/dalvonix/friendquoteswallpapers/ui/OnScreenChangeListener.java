/*
 * Callbacks through which the paging views report page changes, keyed by page and a position
 * within it, and report single taps.
 */
package com.dalvonix.friendquoteswallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int page, boolean onClick);
	public void scrollToPrev(int page, int position);
	public void scrollToNext(int page, int position);
	public void quickScreen(int page, int position);
	public void onSingleTapUp(MotionEvent e, int page);	
}
