/*
 * Pairs a thumbnail string with a full-picture string in two public fields.
 */
package com.dalvonix.lilwaynewallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
