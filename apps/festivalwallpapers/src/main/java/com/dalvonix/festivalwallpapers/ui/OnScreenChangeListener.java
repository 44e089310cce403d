package com.dalvonix.festivalwallpapers.ui;

import android.view.MotionEvent;

/**
 * Pages are 1-based. position is the slot within a page: always 0 from MyViewGroup and 0 to 3 from
 * SinglePictureView.
 */
public interface OnScreenChangeListener {

	/**
	 * 切换至下一页回调
	 * @param whichScreen
	 */
	public void scrollToNext(int whichScreen,int position);

	/**
	 * 切换至上一页
	 * @param whichScreen
	 */
	public void scrollToPrev(int whichScreen,int position);
	
	/**
	 * 快捷切换
	 * @param whichScreen
	 */
	public void quickScreen(int whichScreen,int position);

	/**
	 * whichScreen is the page current at the tap. No slot is passed.
	 */
	public void onSingleTapUp(MotionEvent e, int whichScreen);

	/**
	 * 当前页改变时在此设置
	 * @param whichScreen
	 * @param isInitFlag  标识是否是初始化
	 */
	void onScreenChange(int whichScreen, boolean isInitFlag);
}
