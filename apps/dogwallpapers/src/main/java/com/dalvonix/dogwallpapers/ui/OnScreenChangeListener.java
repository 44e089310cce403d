/*
 * Callbacks that the paging views make on taps and page moves, carrying the target page and the
 * position within it.
 */
package com.dalvonix.dogwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int page,boolean next);
	public void onSingleTapUp(MotionEvent e, int currPage);
	public void quickScreen(int page,int position);
	public void scrollToNext(int page,int position);
	public void scrollToPrev(int page,int position);
}
