/*
 * Callbacks through which the pager views report taps and page moves as a page number plus an
 * in-page position.
 */
package com.dalvonix.funnyanimalwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	void onScreenChange(int which,boolean scrollto);
	
	void onSingleTapUp(MotionEvent event,int which);
	
	void quickScreen(int which,int position);
	
	void scrollToNext(int which,int position);
	
	void scrollToPrev(int which,int position);
}
