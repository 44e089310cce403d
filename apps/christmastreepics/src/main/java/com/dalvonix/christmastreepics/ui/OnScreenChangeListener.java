package com.dalvonix.christmastreepics.ui;

import android.view.MotionEvent;

/**
 * 描述：监听滑全变化的接口 
 */
public interface OnScreenChangeListener {
    /**
     * 屏幕切换时
     * @param currentScreen 当前的屏幕
     * @param isAnimation 是否有动画
     */
    public void onScreenChange(int currentScreen,boolean isAnimation);
    
    /**
     * 屏幕切换到下一页
     * @param currentScreen 当前屏幕
     * @param defPosi 当前组图中的位置
     */
    public void scrollToNext(int currentScreen,int defPosi);
    
    /**
     * 屏幕切换到上一页
     * @param currentScreen 当前屏幕
     * @param defPosi 当前组图中的位置
     */
    public void scrollToPrev(int currentScreen,int defPosi);
    
    /**
     * 单击
     * @param e
     * @param currentScreen 当前屏幕
     */
    public void onSingleTapUp(MotionEvent e,int currentScreen);
    
    /**
     * 快速切换到第几页
     * @param currentScreen 当前页
     * @param defPosi 当前组图中的位置
     */
    public void quickScreen(int currentScreen,int defPosi);
}
