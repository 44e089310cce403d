/*
 * Callbacks a pager uses to report page moves and taps; MyViewGroup passes 0 as each position
 * argument.
 */
package com.dalvonix.christmaswallpapers.ui;

import android.view.MotionEvent;

public abstract interface OnScreenChangeListener {
	public abstract void scrollToNext(int npage, int nposition);

	public abstract void scrollToPrev(int npage, int nposition);
	
	public abstract void quickScreen(int npage, int nposition);
	
	public abstract void onScreenChange(int screen,boolean direction);
	
	public abstract void onSingleTapUp(MotionEvent e,int screen);
	
}
