/*
 * Holds two public strings for a full picture and its thumbnail.
 */
package com.dalvonix.nbawallpapers.data;

public class DalvonixWallpaper {

	public String fullpic;
	public String thumbnail;
	
}
