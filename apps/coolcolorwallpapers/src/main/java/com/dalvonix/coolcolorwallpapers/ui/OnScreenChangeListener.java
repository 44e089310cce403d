package com.dalvonix.coolcolorwallpapers.ui;

import android.view.MotionEvent;

// define listener for screen change something
public interface OnScreenChangeListener {

	/**
	 * when screen change event happen, OnScreenChangeListener.onScreenChange will be called
	 */
	public void onScreenChange(int currentScreen, boolean newScreen);
	
	/**
	 * when scroll to previous, this will be called
	 */
	public void scrollToPrev(int currScreen, int position);
	
	/**
	 * when scroll to next, this will be called
	 */
	public void scrollToNext(int currScreen, int position);
	
	/**
	 * Called for a direct jump that changes the page. MyViewGroup always passes position 0;
	 * SinglePictureView passes the slot.
	 */
	public void quickScreen(int currScreen, int position);
	
	/**
	 * when single tapup on screen  called
	 */
	public void onSingleTapUp(MotionEvent event,int currScreen);
}
