/*
 * Holds two public, unchecked strings: a full picture and its thumbnail.
 */
package com.dalvonix.eminemwallpapers.data;

public class DalvonixWallpaper {

	public String fullpic;
	public String thumbnail;
}
