package com.dalvonix.lovequoteswallpapers.data;

/**
 * 壁纸信息实体类
 * 
 * 
 */
public class DalvonixWallpaper {
	// 大图
	public String fullpic;
	// 缩略图
	public String thumbnail;
}
