/*
 * Pairs one wallpaper's full-size picture string with its thumbnail string as two public fields.
 */
package com.dalvonix.funnyanimalwallpapers.data;

public class DalvonixWallpaper {
	public String fullpic;
	public String thumbnail;
}
