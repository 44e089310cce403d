/*
 * Accessor-free pair of public strings, thumbnail and fullpic; both start null.
 */
package com.dalvonix.fractalartwallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;
	public String fullpic;

}
