/*
 * Callbacks from the paging views: taps with the current page, and jumps or scrolls to a target
 * page plus a position within it (MyViewGroup passes 0).
 */
package com.dalvonix.drostewallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currentScreen,boolean isSlideShowMode);
	public void onSingleTapUp(MotionEvent e, int currentScreen);
	
	public void quickScreen(int whichScreen,int from);
	public void scrollToNext(int whichScreen,int from);
	public void scrollToPrev(int whichScreen,int from);
}
