/*
 * Holds one wallpaper's two image Strings as public fields, null until assigned directly.
 */
package com.dalvonix.abstractwallpapers.data;

public class DalvonixWallpaper {

	/**
	 * 缩略图
	 */
	public String thumbnail;
	/**
	 * 全屏大图
	 */
	public String fullpic;
	
	
}
