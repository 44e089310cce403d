/*
 * Pairs a thumbnail string with a full-picture string; both are null until assigned.
 */
package com.dalvonix.hellokittywallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
