/*
 * Pairs a wallpaper's thumbnail string with its full-picture string, both public and mutable.
 */
package com.dalvonix.baseballwallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;
	public String fullpic;

	public DalvonixWallpaper() {
		super();
	}

}
