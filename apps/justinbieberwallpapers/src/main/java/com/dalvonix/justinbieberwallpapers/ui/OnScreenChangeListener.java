/*
 * Callbacks through which the pager views report taps and page moves: quickScreen for jumps, and
 * scrollToNext or scrollToPrev for moves in one direction.
 */
package com.dalvonix.justinbieberwallpapers.ui;

import android.view.MotionEvent;

/**
 * ViewGroup切换事件处理接口
 */
public interface OnScreenChangeListener {

	public void onScreenChange(int currentIndex, boolean isFristChange);

	void onSingleTapUp(MotionEvent event, int currentIndex);

	void quickScreen(int whichScreen,int pos);

	void scrollToPrev(int whichScreen,int pos);

	void scrollToNext(int whichScreen,int pos);

}
