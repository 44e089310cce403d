/*
 * Callbacks for page changes and taps; the pagers pass the new page and a position, which
 * MyViewGroup always sets to 0.
 */
package com.dalvonix.lomowallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int curScreen, boolean isDrag);
	public void scrollToPrev(int curScreen, int position);
	public void scrollToNext(int curScreen, int position);
	public void quickScreen(int curScreen, int position);
	public void onSingleTapUp(MotionEvent e, int currPage);
	
}
