/*
 * Callbacks through which the paging views report page changes and single taps, passing a page
 * number and a slot position.
 */
package com.dalvonix.mileycyruswallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int currPage, boolean snap);
	
	public void scrollToNext(int currPage, int position);
	
	public void scrollToPrev(int currPage, int position);
	
	public void quickScreen(int currPage, int position);
	
	public void onSingleTapUp(MotionEvent e, int currPage);
}
