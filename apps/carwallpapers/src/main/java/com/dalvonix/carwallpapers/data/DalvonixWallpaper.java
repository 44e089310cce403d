/*
 * Pair of public string fields holding a wallpaper's thumbnail and full-picture values.
 */
package com.dalvonix.carwallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;
	public String fullpic;

}
