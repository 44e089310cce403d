/*
 * Plain holder with two public strings, thumbnail and fullpic, assigned directly.
 */
package com.dalvonix.ladygagawallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;
	public String fullpic;
}
