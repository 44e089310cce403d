package com.dalvonix.mileycyruswallpapers.data;

/**
 * 图片信息
 * 
 */
public class DalvonixWallpaper {
	// 略缩图
	public String thumbnail;
	// 大图
	public String fullpic;
}
