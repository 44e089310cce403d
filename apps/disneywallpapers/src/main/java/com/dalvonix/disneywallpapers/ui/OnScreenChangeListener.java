/*
 * Callbacks the pager views send for page moves and taps; in MyViewGroup every position argument
 * is 0.
 */
package com.dalvonix.disneywallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currentScreen,boolean isToWill);
	public void onSingleTapUp(MotionEvent event,int currentScreen);
	public void scrollToPrev(int currentScreen,int position);
	public void scrollToNext(int currentScreen,int position);
	public void quickScreen(int screen,int position);
}
