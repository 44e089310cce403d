/*
 * Two public strings for one wallpaper: thumbnail and full-size picture.
 */
package com.dalvonix.christmaswallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;//缩略图
	public String fullpic;//大图

}
