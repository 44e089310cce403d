/*
 * Plain mutable holder for one recommended-app record (alert timestamp, name, version, icon,
 * title, description) and for the text used when sharing the app or a picture. Each field has one
 * getter and one setter that read or overwrite it directly, with no checks or copies. A new
 * instance has 0 for the timestamp and null for every string until something fills it.
 */
package com.dalvonix.christmaswallpapers.data;

/**
 * 应用属性值
 */
public class DalvonixProp {
	/**
	 * Stored as a plain long with no unit conversion; the setter keeps whatever value it is given.
	 */
	private long recoment_alert_time;// 时间戳，推荐更新
	private String recommend_app;// 推荐应用
	private String recommend_app_version;// 推荐应用版本
	private String recommend_app_icon;// 推荐应用图标
	private String recommend_app_title;// 推荐应用标题
	private String recommend_app_description;// 推荐应用描述

	/**
	 * The share_app and share_picture fields are independent; nothing links a title to its
	 * description, so callers must set each one.
	 */
	private String share_app;// 分享到app
	private String share_app_description;// 分享到app的描述
	private String share_app_title;// 分享到app的标题
	
	private String share_picture_title;// 分享图片的标题
	private String share_picture_description;// 分享图片的描述
	
	/**
	 * Accessor names copy the field names exactly, underscores and spelling included, so renaming
	 * a field means renaming its getter and setter to match.
	 */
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
	/**
	 * Like every setter here, it stores the reference as given, null included.
	 */
	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}
	
	
}
