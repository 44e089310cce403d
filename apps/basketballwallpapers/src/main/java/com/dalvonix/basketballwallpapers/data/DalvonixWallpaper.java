/*
 * Bare pair of public String fields, fullpic and thumbnail, both null until assigned directly.
 */
package com.dalvonix.basketballwallpapers.data;

public class DalvonixWallpaper {
	public String fullpic;
	public String thumbnail;
}
