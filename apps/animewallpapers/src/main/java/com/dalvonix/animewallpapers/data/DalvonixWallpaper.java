package com.dalvonix.animewallpapers.data;

/**
 * 壁纸信息类
 * 
 *
 */
public class DalvonixWallpaper {

	/**缩略图地址*/
	public String thumbnail;
	
	/**原图地址*/
	public String fullpic;
}
