/*
 * Callbacks that MyViewGroup fires on page changes and taps; MyViewGroup passes 0 as posi in every
 * call shown.
 */
package com.dalvonix.foodwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	void quickScreen(final int page,final int posi);
	
	void scrollToPrev(final int page,final int posi);
	
	void scrollToNext(final int page,final int posi);
	
	void onScreenChange(final int currPage, final boolean isAtLeft);

	void onSingleTapUp(MotionEvent e,final int position);
	
}
