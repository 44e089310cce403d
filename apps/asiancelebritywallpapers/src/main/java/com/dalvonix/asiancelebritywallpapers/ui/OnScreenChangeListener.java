/*
 * Receives MyViewGroup's tap and page-change events; its calls pass the new page number and 0 as
 * posi.
 */
package com.dalvonix.asiancelebritywallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	public void onSingleTapUp(MotionEvent event, int page);

	public void scrollToPrev(int page, int posi);

	public void scrollToNext(int page, int posi);

	public void onScreenChange(int page, boolean fromBottom);

	public void quickScreen(int page, int posi);
	
}
