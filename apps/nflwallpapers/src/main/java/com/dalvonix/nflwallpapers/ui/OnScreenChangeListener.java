/*
 * Callbacks the two paging views call on taps and page moves; the shown code never calls
 * onScreenChange.
 */
package com.dalvonix.nflwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	void onSingleTapUp(MotionEvent e, int currPage);

	void quickScreen(int screen, int posi);

	void scrollToPrev(int screen, int posi);

	void scrollToNext(int screen, int posi);

	void onScreenChange(int screen, boolean flag);

}
