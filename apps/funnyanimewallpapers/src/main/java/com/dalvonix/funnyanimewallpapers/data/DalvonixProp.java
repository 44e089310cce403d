/*
 * Holds the app's recommendation and sharing settings as one plain bean. It stores a long alert
 * time for the recommendation, plus strings for the recommended app, its version, icon, title and
 * description, the app-share text and title, and the picture-share title and description. Each of
 * the eleven private fields has a matching getter and setter named after the field, underscores
 * kept.
 */
package com.dalvonix.funnyanimewallpapers.data;

/**
 * 应用的相关一些属性
 *
 */
public class DalvonixProp {
	
	/**
	 * 推荐应用弹出时间
	 */
	private long recoment_alert_time;
	/** 应用推荐 */
	private String recommend_app;
	/** 应用推荐的版本 */
	private String recommend_app_version;
	/** 应用推荐图标 */
	private String recommend_app_icon;
	/** 应用推荐提示的title */
	private String recommend_app_title;
	/** 应用推荐提示的描述 */
	private String recommend_app_description;
	
	/** 应用分享 */
	private String share_app;
	/** 应用分享的描述 */
	private String share_app_description;
	/** 应用分享的title */
	private String share_app_title;
	
	/** 分享照片主题 */
	private String share_picture_title;
	/** 分享照片描述 */
	private String share_picture_description;

	/**
	 * Returns the value exactly as last set; the code gives it no unit, and an unset field reads
	 * as Java's default 0.
	 */
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}

	/**
	 * Any long is accepted, negatives included, and nothing here compares it with the clock.
	 */
	public void setRecoment_alert_time(long recoment_alert_time) {
		this.recoment_alert_time = recoment_alert_time;
	}

	/**
	 * Like every accessor here, it stores or returns the string with no check or trimming, so an
	 * unset field reads as null.
	 */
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
