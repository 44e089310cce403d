/*
 * Receives page changes and taps from the paging views. The second int is 0 from MyViewGroup and
 * the in-page position from SinglePictureView, and it is sent before their stored page is updated.
 */
package com.dalvonix.funnyanimewallpapers.ui;

import android.view.MotionEvent;

public interface OnScreenChangeListener {
	
	/**
	 * 处理滚屏接口
	 */
    void onScreenChange(int index, boolean direct);
    
    /**
     * 向左滚屏
     */
    void scrollToNext(int index, int direct);
    
    /**
     * 向右滚屏
     */
    void scrollToPrev(int index, int direct);
    
    /**
     * 单击
     */
    void onSingleTapUp(MotionEvent e, int currPage);
    
    /**
     * 快速滚动
     */
    void quickScreen(int index, int direction) ;
}
