package com.dalvonix.taylorswiftwallpapers.data;

import android.graphics.Bitmap;

/**
 * An upload tag: tag is the name shown, value the text sent, cover the icon URL.
 */
public class DalvonixTags {

	private String tag;
	private String value;
	private String cover;
	private boolean check;
	private Bitmap bitmap;

	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public boolean isCheck() {
		return check;
	}
	public void setCheck(boolean check) {
		this.check = check;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
