/*
 * Receives page-change and tap callbacks from MyViewGroup and SinglePictureView, with pageNumber
 * the target page and position a slot within it; MyViewGroup always passes 0.
 */
package com.dalvonix.graffitiwallpapers.ui;

import android.view.MotionEvent;

/**
* @ClassName: OnScreenChangeListener 
* @Description: 屏幕切换
*/
public interface OnScreenChangeListener {
	public void scrollToNext(int pageNumber,int position);
	public void scrollToPrev(int pageNumber,int position);
	public void quickScreen(int pageNumber,int position);
	public void onScreenChange(int pageNumber,boolean auto);
	public void onSingleTapUp(MotionEvent e,int pageNumber);
}
