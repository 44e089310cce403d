/*
 * Two public String fields, thumbnail and fullpic, with no accessors or checks.
 */
package com.dalvonix.creativewallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
