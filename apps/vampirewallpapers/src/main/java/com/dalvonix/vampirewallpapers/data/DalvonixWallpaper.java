/*
 * Pairs one wallpaper's full-image location with its thumbnail location as public mutable strings.
 */
package com.dalvonix.vampirewallpapers.data;

public class DalvonixWallpaper {

	public String fullpic; // 图片地址
	public String thumbnail; // 缩略图地址
	
}
