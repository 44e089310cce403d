/*
 * Plain data holder for the app's configuration values: one long and ten String fields, each read
 * and written only through a matching getter and setter that store the value unchanged with no
 * checks. Nothing in it validates or copies, so fields that are never set keep Java defaults, null
 * for the Strings and 0 for the long.
 */
package com.dalvonix.abstractwallpapers.data;

/**
 * 应用配置文件结构
 */
public class DalvonixProp {

	
	/**
	 * The only numeric field; it reads as 0 until setRecoment_alert_time is called.
	 */
	private long recoment_alert_time;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	/**
	 * The share_app fields form a group separate from the recommend_app fields above; no method
	 * here links the two groups.
	 */
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	
	
	private String share_picture_title;
	private String share_picture_description;
	
	/**
	 * Accessor names keep the underscored field spelling, e.g. getRecommend_app for recommend_app,
	 * so each accessor pair maps one-to-one onto a field.
	 */
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}
	public void setRecoment_alert_time(long recomentAlertTime) {
		recoment_alert_time = recomentAlertTime;
	}
	public String getRecommend_app() {
		return recommend_app;
	}
	public void setRecommend_app(String app) {
		recommend_app = app;
	}
	public String getRecommend_app_version() {
		return recommend_app_version;
	}
	public void setRecommend_app_version(String appVersion) {
		recommend_app_version = appVersion;
	}
	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}
	public void setRecommend_app_icon(String appIcon) {
		recommend_app_icon = appIcon;
	}
	public String getRecommend_app_title() {
		return recommend_app_title;
	}
	public void setRecommend_app_title(String appTitle) {
		recommend_app_title = appTitle;
	}
	public String getRecommend_app_description() {
		return recommend_app_description;
	}
	public void setRecommend_app_description(String appDescription) {
		recommend_app_description = appDescription;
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
