/*
 * Pairs a thumbnail string with a full-picture string in public fields.
 */
package com.dalvonix.lionelmessiwallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail, fullpic;

}
