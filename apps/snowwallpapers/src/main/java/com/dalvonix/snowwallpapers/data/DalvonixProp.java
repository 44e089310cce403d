/*
 * Carries settings for recommending an app, sharing the app and sharing a picture, plus one long
 * value, as private fields. Each field is reached through a plain getter and setter with no
 * validation or side effects.
 */
package com.dalvonix.snowwallpapers.data;

public class DalvonixProp {
	/**
	 * Every String field stays null until its setter runs, and the setters store whatever
	 * reference they are given, including null.
	 */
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
	 * This is the only numeric field and reads 0 until setRecoment_alert_time is called; the code
	 * attaches no unit to it.
	 */
	private long recoment_alert_time;
	
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}
	public void setRecoment_alert_time(long recomentAlertTime) {
		recoment_alert_time = recomentAlertTime;
	}
	public String getRecommend_app() {
		return recommend_app;
	}
	public void setRecommend_app(String recommendApp) {
		recommend_app = recommendApp;
	}
	public String getRecommend_app_version() {
		return recommend_app_version;
	}
	public void setRecommend_app_version(String recommendAppVersion) {
		recommend_app_version = recommendAppVersion;
	}
	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}
	public void setRecommend_app_icon(String recommendAppIcon) {
		recommend_app_icon = recommendAppIcon;
	}
	public String getRecommend_app_title() {
		return recommend_app_title;
	}
	public void setRecommend_app_title(String recommendAppTitle) {
		recommend_app_title = recommendAppTitle;
	}
	public String getRecommend_app_description() {
		return recommend_app_description;
	}
	public void setRecommend_app_description(String recommendAppDescription) {
		recommend_app_description = recommendAppDescription;
	}
	public String getShare_app() {
		return share_app;
	}
	public void setShare_app(String shareApp) {
		share_app = shareApp;
	}
	public String getShare_app_description() {
		return share_app_description;
	}
	public void setShare_app_description(String shareAppDescription) {
		share_app_description = shareAppDescription;
	}
	public String getShare_app_title() {
		return share_app_title;
	}
	public void setShare_app_title(String shareAppTitle) {
		share_app_title = shareAppTitle;
	}
	public String getShare_picture_title() {
		return share_picture_title;
	}
	public void setShare_picture_title(String sharePictureTitle) {
		share_picture_title = sharePictureTitle;
	}
	public String getShare_picture_description() {
		return share_picture_description;
	}	
	public void setShare_picture_description(String sharePictureDescription) {
		share_picture_description = sharePictureDescription;
	}

}
