/*
 * Pairs a thumbnail name with a full-picture name in two public fields that nothing checks.
 */
package com.dalvonix.graffitiwallpapers.data;

public class DalvonixWallpaper{
	public String thumbnail;//缩略图名称
	public String fullpic;//大图名称
}
