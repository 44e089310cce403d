/*
 * Pairs two public strings, fullpic and thumbnail, with no methods or checks.
 */
package com.dalvonix.snowwallpapers.data;

public class DalvonixWallpaper {

	public String fullpic;
	public String thumbnail;
}
