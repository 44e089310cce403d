/*
 * Bundles two public strings, thumbnail and fullpic, with no checks.
 */
package com.dalvonix.nflwallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;
	public String fullpic;

}
