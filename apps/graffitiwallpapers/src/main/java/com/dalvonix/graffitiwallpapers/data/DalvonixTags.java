package com.dalvonix.graffitiwallpapers.data;

import android.graphics.Bitmap;

/**
 * One upload tag: the name shown (tag), the value sent (value), its icon url and whether the user
 * has checked it.
 */
public class DalvonixTags {

	private String tag;
	private String value;
	private String cover;
	private Bitmap bitmap;
	private boolean check = false;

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

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
