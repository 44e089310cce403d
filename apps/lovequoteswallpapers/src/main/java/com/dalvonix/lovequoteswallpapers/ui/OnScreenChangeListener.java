package com.dalvonix.lovequoteswallpapers.ui;

import android.view.MotionEvent;

/**
 * MyViewGroup always passes position 0; SinglePictureView passes the position 0 to 3 within the
 * page.
 */
public interface OnScreenChangeListener {

	public void onScreenChange(int currentIndex, boolean snapAnimation);

	public void onSingleTapUp(MotionEvent e,int page);
	
	/**
	 * 滑屏切换到上一页
	 * @param page
	 * @param position
	 */
	public void scrollToPrev(int page,int position);
	
	/**
	 * 滑屏切换到下一页
	 * @param page
	 * @param position
	 */
	public void scrollToNext(int page,int position);
	
	/**
	 * 快速切到指定页
	 * @param page
	 * @param position
	 */
	public void quickScreen(int page,int position);
}
