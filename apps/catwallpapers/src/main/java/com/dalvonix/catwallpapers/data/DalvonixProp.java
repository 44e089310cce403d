/*
 * Holds one set of recommended-app and share settings as plain private fields, each with a getter
 * and a setter that store and return the value unchanged. Nothing here validates, derives or links
 * values, so each String stays null and recoment_alert_time stays 0 until its setter runs.
 */
package com.dalvonix.catwallpapers.data;

/**
 * 推荐app对象
 */
public class DalvonixProp {
	/**
	 * A long with no unit fixed by this class, so callers must agree on what it counts.
	 */
	private long recoment_alert_time;// 推荐周期
	private String recommend_app;// 推荐的APP包名
	private String recommend_app_version;// 推荐的APP的版本
	private String recommend_app_icon;// 推荐的APP的icon
	private String recommend_app_title;// 推荐的APP的title
	private String recommend_app_description;// 推荐的APP的描述

	/**
	 * The share group is independent of the recommend group above, and setting one group leaves
	 * the other untouched.
	 */
	private String share_app;// 分享的APP包名
	private String share_app_description;// 分享的APP描述
	private String share_app_title;// 分享的头部标题
	private String share_picture_title;// 分享的图片头部标题
	private String share_picture_description;// 分享的图片描述

	/**
	 * Accessor names repeat each field name exactly, underscores included, so renaming a field
	 * means renaming its getter and setter too.
	 */
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}

	/**
	 * Accepts any value, zero or negative included, without checks.
	 */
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

	/**
	 * Returns null if setShare_picture_description was never called.
	 */
	public String getShare_picture_description() {
		return share_picture_description;
	}

	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

}
