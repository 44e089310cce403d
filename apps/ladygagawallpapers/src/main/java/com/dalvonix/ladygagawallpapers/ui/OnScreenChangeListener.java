/*
 * Callback interface for the paging views. They call quickScreen on jumps, scrollToNext or
 * scrollToPrev on snaps and flings, and onSingleTapUp on taps.
 */
package com.dalvonix.ladygagawallpapers.ui;

import android.view.MotionEvent;

/**<pre>
 * 
 * 实现变页等操作的触发监听等
 *
 */
public interface OnScreenChangeListener {

	/**实现屏幕变化监听事件 */
	void onScreenChange(int currentIndex,boolean loadNext);
	
	/**强制转页 */
	void quickScreen(int currentPage,int position);
	
	void onSingleTapUp(MotionEvent e,int currentIndex);
	
	
	void scrollToNext(int page,int position);
	
	void scrollToPrev(int page,int position);
}
