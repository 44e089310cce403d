/*
 * Pairs a thumbnail string and a full-picture string for one wallpaper, as public fields.
 */
package com.dalvonix.coolcolorwallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
