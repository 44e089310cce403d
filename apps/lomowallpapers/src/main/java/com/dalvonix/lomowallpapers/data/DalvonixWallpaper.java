/*
 * Plain holder pairing a full-size picture string with its thumbnail string.
 */
package com.dalvonix.lomowallpapers.data;

public class DalvonixWallpaper {
	public String fullpic;
	public String thumbnail;	
}
