/*
 * Holds a wallpaper's two image references, thumbnail and fullpic, as public mutable String fields
 * with no logic.
 */
package com.dalvonix.michaeljacksonwallpapers.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
