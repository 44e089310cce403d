/*
 * Holds two public strings for one wallpaper: a full picture and its thumbnail.
 */
package com.dalvonix.calendar2011wallpaper.data;

public class DalvonixWallpaper {

	public String fullpic;
	public String thumbnail;

}
