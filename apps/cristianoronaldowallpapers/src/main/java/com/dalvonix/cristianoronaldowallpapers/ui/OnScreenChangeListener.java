/*
 * Callbacks through which the paging views report taps and page moves, passing a page number and a
 * position within it.
 */
package com.dalvonix.cristianoronaldowallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	public void onSingleTapUp(MotionEvent e,int currPage);
	public void scrollToPrev(int page,int posi);
	public void scrollToNext(int page,int posi);
	public void quickScreen(int page,int posi);
	public void onScreenChange(int currPage,boolean isDown);
}
