/*
 * Pairs a wallpaper's thumbnail and full-picture strings in public fields.
 */
package com.dalvonix.funnyanimewallpapers.data;

/**
 * 壁纸实体
 */
public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
