/*
 * Mutable pair of public string fields, both null until assigned.
 */
package com.dalvonix.christmastreepics.data;

/**
 * 描述：壁纸图片地址
 */
public class DalvonixWallpaper {
	public String thumbnail;//缩略图地址
	public String fullpic;// 全屏图片地址
}
