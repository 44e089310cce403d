/*
 * Plain holder of two public strings, fullpic and thumbnail, which both start null.
 */
package com.dalvonix.festivalwallpapers.data;

public class DalvonixWallpaper {

	public String fullpic;
	public String thumbnail;
	
}
