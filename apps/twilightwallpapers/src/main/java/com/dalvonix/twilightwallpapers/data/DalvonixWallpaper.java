/*
 * Pairs a thumbnail string with a full-picture string in public fields.
 */
package com.dalvonix.twilightwallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
