/*
 * Holds dynamic parameters for recommending another app and for sharing the app or a picture: a
 * reminder interval and ten text fields for links, version, icon, titles and descriptions. It has
 * no logic. Each getter returns its field, and each setter overwrites it without any check.
 * Strings that were never set stay null, and the interval stays 0.
 */
package com.dalvonix.justinbieberwallpapers.data;

/**
 * 动态参数
 */
public class DalvonixProp {
	/**
	 * 推荐提示间隔时间
	 */
	private long recoment_alert_time;
	/**
	 * 推荐应用链接
	 */
	private String recommend_app;
	/**
	 * 推荐应用版本
	 */
	private String recommend_app_version;
	/**
	 * 推荐应用图标
	 */
	private String recommend_app_icon;
	/**
	 * 推荐应用标题
	 */
	private String recommend_app_title;
	/**
	 * 推荐应用描述
	 */
	private String recommend_app_description;
	/**
	 * 分享应用链接
	 */
	private String share_app;
	/**
	 * 分享应用描述
	 */
	private String share_app_description; 
	/**
	 * 分享应用标题
	 */
	private String share_app_title;
	/**
	 * 分享图片标题
	 */
	private String share_picture_title;
	/**
	 * 分享图片描述
	 */
	private String share_picture_description;
	

	/**
	 * The unit of this interval is not fixed here; the getter returns whatever was stored,
	 * including 0 or a negative value.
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
	/**
	 * Setters accept null and empty strings alike, so nothing here tells an unset link from an
	 * empty one.
	 */
	public void setShare_app(String share_app) {
		this.share_app = share_app;
	}
	public String getShare_app_description() {
		return share_app_description;
	}
	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	/**
	 * The app-sharing title and description are separate from the picture-sharing pair, so setting
	 * one pair leaves the other unchanged.
	 */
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
