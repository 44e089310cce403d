/*
 * Callbacks through which the paging views report jumps, forward and backward scrolls, and single
 * taps, each with a page number and a position within that page.
 */
package com.dalvonix.baseballwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	public void onScreenChange(int currentPage, boolean direction);

	public void quickScreen(int currentPage, int position);

	public void scrollToNext(int currentPage, int position);

	public void scrollToPrev(int currentPage, int position);

	public void onSingleTapUp(MotionEvent e, int currentPage);
}
