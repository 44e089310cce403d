/*
 * Public, mutable pair of picture strings with no accessors or checks.
 */
package com.dalvonix.foodwallpapers.data;

public class DalvonixWallpaper {

	public String thumbnail;
	public String fullpic;

}
