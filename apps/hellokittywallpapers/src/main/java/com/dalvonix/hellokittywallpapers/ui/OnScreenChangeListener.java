/*
 * Callbacks the pager views fire for taps, which carry the current page, and for jumps or scrolls,
 * which carry the target page and position.
 */
package com.dalvonix.hellokittywallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onSingleTapUp(MotionEvent e, int currPage);

	public void quickScreen(int currPage, int position);

	public void scrollToPrev(int currPage, int position);

	public void scrollToNext(int currPage, int position);

	public void onScreenChange(int currPage, boolean fling);
}
