/*
 * Holds two public string fields for one wallpaper, which callers read and write directly.
 */
package com.dalvonix.taylorswiftwallpapers.data;

public class DalvonixWallpaper {
	
	//缩略图
	public String thumbnail;
	
	//原图
	public String fullpic;
}
