/*
 * Pairs a full picture string with a thumbnail string in public fields.
 */
package com.dalvonix.quoteswallpapers.data;

public class DalvonixWallpaper {

	public String fullpic;
	public String thumbnail;

}
