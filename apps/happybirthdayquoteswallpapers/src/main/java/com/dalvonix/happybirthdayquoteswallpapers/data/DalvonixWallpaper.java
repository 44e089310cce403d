/*
 * Holds two public, unchecked string fields, thumbnail and fullpic, with no logic.
 */
package com.dalvonix.happybirthdayquoteswallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
