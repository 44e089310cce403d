/*
 * Callbacks through which the paging views report page moves and taps, passing the new page and a
 * position within it.
 */
package com.dalvonix.carwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	void onScreenChange(int currentIndex, boolean isScrollToLeft);

	void scrollToPrev(int page, int position);

	void scrollToNext(int page, int position);

	void quickScreen(int page, int position);

	void onSingleTapUp(MotionEvent mv, int currPage);


}
