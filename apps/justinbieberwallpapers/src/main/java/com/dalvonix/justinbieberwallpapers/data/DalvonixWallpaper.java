package com.dalvonix.justinbieberwallpapers.data;

/**
 * 壁纸数据结构
 */
public class DalvonixWallpaper {
	//缩略图
	public String thumbnail;
	//全屏图
	public String fullpic;
}
