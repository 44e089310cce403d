/*
 * Pairs two strings, thumbnail and fullpic, as public fields with no checks.
 */
package com.dalvonix.illusionpics.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
