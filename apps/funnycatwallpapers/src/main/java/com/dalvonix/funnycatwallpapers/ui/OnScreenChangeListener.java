/*
 * Callbacks from the pager views: scrollToNext, scrollToPrev and quickScreen receive the target
 * page and position before the view stores them, and onSingleTapUp receives the current page.
 */
package com.dalvonix.funnycatwallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	/**
	 * 
	 * @param currentPage
	 *            current page
	 */
	public abstract void onScreenChange(int currentPage, boolean isInit);

	public abstract void scrollToNext(int currentPage, int position);

	public abstract void scrollToPrev(int currentPage, int position);

	public abstract void quickScreen(int currentPage, int position);

	public abstract void onSingleTapUp(MotionEvent e, int currentPage);

}
