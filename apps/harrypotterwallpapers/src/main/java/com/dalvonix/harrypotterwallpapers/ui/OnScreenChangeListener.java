/*
 * Callbacks for page moves and taps; MyViewGroup passes 0 as the position argument in each call it
 * makes.
 */
package com.dalvonix.harrypotterwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	public void scrollToNext(int targetPage,int position);
	
	public void scrollToPrev(int targetPage,int position);
	
	public void quickScreen(int targetPage,int position);
	
	public void onScreenChange(int currPage,boolean isCurrPage);
	
	public void onSingleTapUp(MotionEvent e,int targetPage);
}
