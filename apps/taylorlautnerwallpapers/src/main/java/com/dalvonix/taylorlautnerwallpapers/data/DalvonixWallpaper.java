/*
 * Pairs a thumbnail string with a full-picture string as public fields, both null until assigned.
 */
package com.dalvonix.taylorlautnerwallpapers.data;

public class DalvonixWallpaper {
	
	public String thumbnail;
	public String fullpic;

}
