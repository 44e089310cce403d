package com.dalvonix.creativewallpapers.ui;

import android.view.MotionEvent;

/**滑动事件监听接口
 * 类作用：MyViewGroup和SinglePictureView的翻页及单击回调
 */
public  interface OnScreenChangeListener {
	/**向前翻页
	 * @param newPage 前一页
	 * @param newPosition 上一页中的第几位
	 */
	public void	scrollToPrev(int	newPage, int newPosition);
	
	/**向后翻页
	 * @param newPage 下一页
	 * @param newPosition 下一页中的第几位
	 */
	public void	scrollToNext(int	newPage, int newPosition);
	
	/** 翻页
	 * @param newPage 新的一页
	 * @param newPosition 新一页中的第几位
	 */
	public void	quickScreen(int newPage, int newPosition);
	
	/**
	 * 单击时回调
	 * @param currPage 当前页
	 */
	public void onSingleTapUp(MotionEvent e,int currPage);
	
	/** 滑动中的操作事件
	 * @param newPage 新的页数
	 */
	public void onScreenChange(int newPage, boolean isPreview);
}
