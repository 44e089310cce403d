/*
 * Callbacks that the paging views send for forward, backward and direct page moves and for single
 * taps; MyViewGroup always passes 0 as the position.
 */
package com.dalvonix.animalwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currentIndex,boolean preIndex);
	public void scrollToNext(int currentPageIndex,int currentPosiIndex);
	public void scrollToPrev(int currentPageIndex,int currentPosiIndex);
	public void quickScreen(int whichScreen,int position);
	public void onSingleTapUp(MotionEvent e, int currentPageIndex);
}
