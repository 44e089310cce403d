/*
 * Pairs a full picture string with its thumbnail string in public fields.
 */
package com.dalvonix.christmasfatherpics.data;

public class DalvonixWallpaper {
	public String fullpic;
	public String thumbnail;
}
