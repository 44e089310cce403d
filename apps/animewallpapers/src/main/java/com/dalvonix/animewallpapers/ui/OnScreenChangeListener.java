/*
 * Callbacks from MyViewGroup on page moves and taps; pages are 1-based, and MyViewGroup passes 0
 * as position.
 */
package com.dalvonix.animewallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	public void scrollToPrev(int page,int position);

	public void scrollToNext(int page,int position);

	public void quickScreen(int page,int position);
	
	public void onScreenChange(int currentIndex,boolean isShow);
	
	public void onSingleTapUp(MotionEvent e,int index);
}
