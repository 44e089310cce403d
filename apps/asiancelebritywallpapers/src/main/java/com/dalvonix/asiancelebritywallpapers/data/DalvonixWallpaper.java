package com.dalvonix.asiancelebritywallpapers.data;

/**
 * 
 * 1. Thumbnail of wallpaper 2. full pic of wallpaper
 * 
 */
public class DalvonixWallpaper {

	/*
	 * wallpaper thumbnail
	 */
	public String thumbnail;

	/*
	 * wallpaper full picture
	 */
	public String fullpic;

}
