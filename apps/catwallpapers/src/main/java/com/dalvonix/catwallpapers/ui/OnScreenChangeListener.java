/*
 * Callbacks through which the pager views report a move to a page and in-page position, by
 * direction or as a jump, and single taps.
 */
package com.dalvonix.catwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currentScreen, boolean speedScroll);

	void scrollToNext(int currentScreen, int position);

	void scrollToPrev(int currentScreen, int position);

	void quickScreen(int currentScreen, int position);

	void onSingleTapUp(MotionEvent e, int currentScreen);

}
