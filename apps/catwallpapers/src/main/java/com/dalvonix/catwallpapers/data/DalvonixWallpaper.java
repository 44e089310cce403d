/*
 * Pairs a full-size picture string with its thumbnail string in public fields.
 */
package com.dalvonix.catwallpapers.data;

public class DalvonixWallpaper {
	public  String fullpic;
	public   String thumbnail;

}
