package com.dalvonix.eminemwallpapers.ui;

import android.view.MotionEvent;

/**
 * 滚屏调用接口
 * 
 */
public interface OnScreenChangeListener {

	/** 前一页 */
	public void scrollToPrev(int currPage, int position);

	/** 后一页 */
	public void scrollToNext(int currPage, int position);

	/** 快速调到某一页 */
	public void quickScreen(int currPage, int position);

	/**
	 * 触摸事件捕捉
	 * 
	 * @param event
	 *            触摸事件
	 */
	public void onSingleTapUp(MotionEvent event, int currPage);

	/** 当前屏幕刷新 */
	public void onScreenChange(int page, boolean fling);

}
