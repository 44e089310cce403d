package com.dalvonix.calendar2011wallpaper.data;

/**
 * Plain holder for the recommend and share strings plus an alert time. Nothing is validated, so
 * each String getter returns null until its setter runs.
 */
public class DalvonixProp {

	/**
	 * Recommend group: the app, its version, icon, title and description, stored exactly as given.
	 */
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	/**
	 * Share group for the app; stored as given, with no checks between the three fields.
	 */
	private String share_app;
	private String share_app_description;
	private String share_app_title;

	/**
	 * Share texts for a picture; these are independent of the share_app fields above.
	 */
	private String share_picture_title;
	private String share_picture_description;
	
	/**
	 * Defaults to 0 until set. No unit is fixed here, so the code that sets it and the code that
	 * reads it must agree on one.
	 */
	private long recoment_alert_time;
	
	/**
	 * @return the recoment_alert_time
	 */
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}

	/**
	 * @param recoment_alert_time the recoment_alert_time to set
	 */
	public void setRecoment_alert_time(long recoment_alert_time) {
		this.recoment_alert_time = recoment_alert_time;
	}

	/**
	 * @return the recommend_app
	 */
	public String getRecommend_app() {
		return recommend_app;
	}

	/**
	 * @param recommend_app the recommend_app to set
	 */
	public void setRecommend_app(String recommend_app) {
		this.recommend_app = recommend_app;
	}

	/**
	 * @return the recommend_app_version
	 */
	public String getRecommend_app_version() {
		return recommend_app_version;
	}

	/**
	 * @param recommend_app_version the recommend_app_version to set
	 */
	public void setRecommend_app_version(String recommend_app_version) {
		this.recommend_app_version = recommend_app_version;
	}

	/**
	 * @return the recommend_app_icon
	 */
	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}

	/**
	 * @param recommend_app_icon the recommend_app_icon to set
	 */
	public void setRecommend_app_icon(String recommend_app_icon) {
		this.recommend_app_icon = recommend_app_icon;
	}

	/**
	 * @return the recommend_app_title
	 */
	public String getRecommend_app_title() {
		return recommend_app_title;
	}

	/**
	 * @param recommend_app_title the recommend_app_title to set
	 */
	public void setRecommend_app_title(String recommend_app_title) {
		this.recommend_app_title = recommend_app_title;
	}

	/**
	 * @return the recommend_app_description
	 */
	public String getRecommend_app_description() {
		return recommend_app_description;
	}

	/**
	 * @param recommend_app_description the recommend_app_description to set
	 */
	public void setRecommend_app_description(String recommend_app_description) {
		this.recommend_app_description = recommend_app_description;
	}

	/**
	 * @return the share_app
	 */
	public String getShare_app() {
		return share_app;
	}

	/**
	 * @param share_app the share_app to set
	 */
	public void setShare_app(String share_app) {
		this.share_app = share_app;
	}

	/**
	 * @return the share_app_description
	 */
	public String getShare_app_description() {
		return share_app_description;
	}

	/**
	 * @param share_app_description the share_app_description to set
	 */
	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	/**
	 * @return the share_app_title
	 */
	public String getShare_app_title() {
		return share_app_title;
	}

	/**
	 * @param share_app_title the share_app_title to set
	 */
	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}

	/**
	 * @return the share_picture_title
	 */
	public String getShare_picture_title() {
		return share_picture_title;
	}

	/**
	 * @param share_picture_title the share_picture_title to set
	 */
	public void setShare_picture_title(String share_picture_title) {
		this.share_picture_title = share_picture_title;
	}

	/**
	 * @return the share_picture_description
	 */
	public String getShare_picture_description() {
		return share_picture_description;
	}

	/**
	 * @param share_picture_description the share_picture_description to set
	 */
	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

}
