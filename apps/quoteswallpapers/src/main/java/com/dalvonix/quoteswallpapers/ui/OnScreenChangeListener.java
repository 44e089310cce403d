package com.dalvonix.quoteswallpapers.ui;

import android.view.MotionEvent;

/**
 * Callbacks from the paging views. Pages are 1-based. position is the slot within a page, 0 to 3,
 * from SinglePictureView, and is always 0 from MyViewGroup.
 */
public interface OnScreenChangeListener {

	/**
	 * quickly change screen
	 * 
	 * @param page
	 * @param position
	 */
	void quickScreen(int page, int position);

	/**
	 * scroll to previous
	 * 
	 * @param onscreen
	 * @param position
	 */
	void scrollToPrev(int onscreen, int position);

	/**
	 * scroll to next
	 * 
	 * @param onscreen
	 * @param position
	 */
	void scrollToNext(int onscreen, int position);
	
	/**
	 * single tap call back
	 * 
	 * @param e
	 * @param page
	 */
	void onSingleTapUp(MotionEvent e,int page);
	
	/**
	 * screen change call back
	 * 
	 * @param onscreen
	 * @param isNext
	 */
	void onScreenChange(int onscreen, boolean isNext);

}
