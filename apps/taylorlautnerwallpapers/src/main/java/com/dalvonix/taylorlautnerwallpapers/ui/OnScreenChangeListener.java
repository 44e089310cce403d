/*
 * Callbacks the pager views fire on taps, direct jumps and step scrolls, each given a page and an
 * in-page position.
 */
package com.dalvonix.taylorlautnerwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	void onSingleTapUp(MotionEvent e,int page);
	void quickScreen(int page,int position);
	void scrollToNext(int page,int position);
	void scrollToPrev(int page,int position);
	void onScreenChange(int whichScreen,boolean isNext);
}
