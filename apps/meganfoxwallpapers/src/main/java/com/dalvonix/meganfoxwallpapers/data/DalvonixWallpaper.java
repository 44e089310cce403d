/*
 * Pairs a thumbnail reference with its full-size picture in two public fields.
 */
package com.dalvonix.meganfoxwallpapers.data;

public class DalvonixWallpaper {
	
	public String thumbnail; //缩略图
	public String fullpic;   //全尺寸图
}
