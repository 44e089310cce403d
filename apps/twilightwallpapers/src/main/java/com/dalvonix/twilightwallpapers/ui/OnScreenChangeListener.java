/*
 * Callbacks the pager views fire: next or prev for animated swipes, quickScreen for direct jumps,
 * and taps with the current page.
 */
package com.dalvonix.twilightwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int showPage, boolean isFirst);
	public void scrollToNext(int page, int position);
	public void scrollToPrev(int page, int position);
	public void quickScreen(int page, int position);
	public void onSingleTapUp(MotionEvent e, int page);
}
