/*
 * Holds a wallpaper's thumbnail and full picture strings as public fields.
 */
package com.dalvonix.animalwallpapers.data;

public class DalvonixWallpaper { 
	public String thumbnail;
	public String fullpic;
	public DalvonixWallpaper() {
		super();
	}
}
