/*
 * MyViewGroup and SinglePictureView call every method here except onScreenChange; MyViewGroup
 * always passes position 0.
 */
package com.dalvonix.abstractwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	void onScreenChange(int screen, boolean stopIndicator);
	void scrollToNext(int nextPage,int position);
	void scrollToPrev(int prevPage,int position);
	void onSingleTapUp(MotionEvent e,int currPage);
	void quickScreen(int page, int position);
}
