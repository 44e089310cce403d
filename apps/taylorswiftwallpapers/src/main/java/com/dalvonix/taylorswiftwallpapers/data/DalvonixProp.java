/*
 * A plain data holder for values with recommend_app, share_app and share_picture prefixes, plus
 * one long named recoment_alert_time. Each field has a getter and setter pair that only returns or
 * stores the value, with no checks or conversion. The class adds no behaviour, keeps no shared
 * state and needs no call order. Unset String fields are null and the long starts at 0, so callers
 * must allow for values that were never filled in.
 */
package com.dalvonix.taylorswiftwallpapers.data;

public class DalvonixProp {
	
	private String recommend_app;
	
	private String recommend_app_version;
	
	private String recommend_app_icon;
	
	private String recommend_app_title;
	
	private String recommend_app_description;
	
	private String share_app;
	
	private String share_app_description;
	
	private String share_app_title;
	
	private String share_picture_title;
	
	private String share_picture_description;

	/**
	 * This is the only field that is not a String. It is kept exactly as given, and this class
	 * sets no unit or range for it.
	 */
	private long recoment_alert_time;
	
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}

	public void setRecoment_alert_time(long recoment_alert_time) {
		this.recoment_alert_time = recoment_alert_time;
	}

	public String getRecommend_app() {
		return recommend_app;
	}

	public void setRecommend_app(String recommend_app) {
		this.recommend_app = recommend_app;
	}

	public String getRecommend_app_version() {
		return recommend_app_version;
	}

	public void setRecommend_app_version(String recommend_app_version) {
		this.recommend_app_version = recommend_app_version;
	}

	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}

	public void setRecommend_app_icon(String recommend_app_icon) {
		this.recommend_app_icon = recommend_app_icon;
	}

	public String getRecommend_app_title() {
		return recommend_app_title;
	}

	public void setRecommend_app_title(String recommend_app_title) {
		this.recommend_app_title = recommend_app_title;
	}

	public String getRecommend_app_description() {
		return recommend_app_description;
	}

	public void setRecommend_app_description(String recommend_app_description) {
		this.recommend_app_description = recommend_app_description;
	}

	public String getShare_app() {
		return share_app;
	}

	public void setShare_app(String share_app) {
		this.share_app = share_app;
	}

	public String getShare_app_description() {
		return share_app_description;
	}

	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	public String getShare_app_title() {
		return share_app_title;
	}

	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}

	public String getShare_picture_title() {
		return share_picture_title;
	}

	public void setShare_picture_title(String share_picture_title) {
		this.share_picture_title = share_picture_title;
	}

	public String getShare_picture_description() {
		return share_picture_description;
	}

	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

}
