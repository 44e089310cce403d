package com.dalvonix.happybirthdayquoteswallpapers.ui;

import android.view.MotionEvent;

/**
 * Callbacks the paging views use to report swipes to the previous or next page, direct jumps, and
 * single taps.
 */
public interface OnScreenChangeListener {

	public void onScreenChange(int currentScreen,boolean code);

	public void scrollToPrev(int page, int position);

	public void scrollToNext(int page, int position);

	public void quickScreen(int page, int position);

	public void onSingleTapUp(MotionEvent e, int currPage);
}
