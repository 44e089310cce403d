/*
 * Holds two public, mutable strings, thumbnail and fullpic, with no checks or behaviour.
 */
package com.dalvonix.drostewallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
