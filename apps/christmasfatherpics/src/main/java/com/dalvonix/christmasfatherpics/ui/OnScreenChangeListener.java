/*
 * Callbacks through which the paging views report page moves and taps. Each callback passes the
 * new page and, in the picture view, the slot within it.
 */
package com.dalvonix.christmasfatherpics.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {

	public void onScreenChange(final int currentIndex, boolean fromStarup);

	public void onSingleTapUp(MotionEvent e, int pageIndex);

	public void scrollToNext(final int currentIndex, int posi);

	public void scrollToPrev(final int currentIndex, int posi);

	public void quickScreen(final int currentIndex, int posi);
}
