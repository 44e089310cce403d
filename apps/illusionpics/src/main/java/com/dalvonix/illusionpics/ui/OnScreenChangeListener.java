/*
 * Callbacks a pager view fires on page moves and taps; MyViewGroup passes offset 0, and
 * SinglePictureView passes the slot position.
 */
package com.dalvonix.illusionpics.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	public void onScreenChange(int screenOffset, boolean immediate);

	public void quickScreen(int currpage, int offset);

	public void scrollToNext(int currpage, int offset);

	public void scrollToPrev(int currpage, int offset);

	public void onSingleTapUp(MotionEvent e, int currpage);
}
