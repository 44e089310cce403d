/*
 * Carries one category's text fields and an optional decoded Bitmap, all set and read through
 * plain accessors that do no checks. MyAdapter uses the title for the row text and the bitmap for
 * the row icon.
 */
package com.dalvonix.taylorswiftwallpapers.data;

import android.graphics.Bitmap;

/**
 * One category of the category list; section names the group it is shown under.
 */
public class DalvonixCategory {

	/**
	 * Passed straight to setText as the row label, with no fallback when it is null.
	 */
	private String title;
	private String section;
	private String description;
	private String query;
	private String provider;
	private String cover;
	private String sourceurl;
	private String channelid;
	/**
	 * Stays null until setBitmap is called; MyAdapter then draws R.drawable.list_icon instead.
	 */
	private Bitmap bitmap;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSection() {
		return section;
	}
	public void setSection(String section) {
		this.section = section;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getSourceurl() {
		return sourceurl;
	}
	public void setSourceurl(String sourceurl) {
		this.sourceurl = sourceurl;
	}
	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
