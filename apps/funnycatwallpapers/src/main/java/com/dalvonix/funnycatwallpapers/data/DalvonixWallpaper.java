/*
 * Holds two public strings, a full picture and its thumbnail, both null until assigned.
 */
package com.dalvonix.funnycatwallpapers.data;

/**
 * Wallpaper
 */
public class DalvonixWallpaper {
	public String fullpic;
	public String thumbnail;
}
