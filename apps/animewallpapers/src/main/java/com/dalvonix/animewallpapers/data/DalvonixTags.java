/*
 * Holds one upload-screen tag: its shown name, upload value, icon URL, checked flag and bitmap,
 * each read and set through plain accessors with no checks.
 */
package com.dalvonix.animewallpapers.data;

import android.graphics.Bitmap;

/**
 * One tag offered on the upload screen
 * 
 *
 */
public class DalvonixTags {

	/**name shown*/
	private String tag;

	/**value sent with the upload*/
	private String value;

	/**icon URL*/
	private String cover;

	/**
	 * New tags start unchecked until setCheck(true) is called.
	 */
	private boolean check = false;

	/**
	 * Stays null until setBitmap is called; this class never loads it from cover.
	 */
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
