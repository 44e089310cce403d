/*
 * Pairs two public string fields, thumbnail and fullpic, with no methods.
 */
package com.dalvonix.happynewyearwallpaper.data;

public class DalvonixWallpaper {
	public String thumbnail;//缩略图url地址
	public String fullpic;
}
