/*
 * Holds a thumbnail and a fullpic string in public, unchecked fields.
 */
package com.dalvonix.harrypotterwallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;

}
