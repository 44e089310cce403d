/*
 * Pairs a thumbnail string with a fullpic string as public fields, both null until assigned.
 */
package com.dalvonix.disneywallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
