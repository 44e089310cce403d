/*
 * Callbacks through which MyViewGroup and SinglePictureView report page moves, direct jumps and
 * single taps.
 */
package com.dalvonix.taylorswiftwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	public void scrollToNext(int page,int index);
	
	public void quickScreen(int page,int index);
	
	public void onScreenChange(int index,boolean isBack);

	public void scrollToPrev(int page, int index);
	
	public void onSingleTapUp(MotionEvent e,int nScreen);

}
