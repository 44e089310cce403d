/*
 * Holds one wallpaper's thumbnail and full picture strings as public fields.
 */
package com.dalvonix.cristianoronaldowallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
