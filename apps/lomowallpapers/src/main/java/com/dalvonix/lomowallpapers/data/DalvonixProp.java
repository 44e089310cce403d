package com.dalvonix.lomowallpapers.data;

/**
 * Plain holder for recommend and share settings with no validation. Every String field starts null
 * and each setter stores whatever it is given, including null or empty values.
 */
public class DalvonixProp {
	/**
	 * Starts at 0 until set. The spelling "recoment" is also part of the accessor names, so
	 * renaming the field means renaming getRecoment_alert_time and setRecoment_alert_time too.
	 */
	private long recoment_alert_time;
	/**
	 * The five recommend_app fields are independent of each other. No setter here checks that they
	 * are set together or agree with one another.
	 */
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	/**
	 * The share_app fields are stored as given. Nothing in this class builds share text from them
	 * or falls back to another field when one is null.
	 */
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	/**
	 * The picture share title and description are kept apart from the app share fields and can be
	 * set on their own.
	 */
	private String share_picture_title;
	private String share_picture_description;
	/**
	 * @return the recoment_alert_time
	 */
	public long getRecoment_alert_time() {
		return recoment_alert_time;
	}
	/**
	 * @param recomentAlertTime the recoment_alert_time to set
	 */
	public void setRecoment_alert_time(long recomentAlertTime) {
		recoment_alert_time = recomentAlertTime;
	}
	/**
	 * @return the recommend_app
	 */
	public String getRecommend_app() {
		return recommend_app;
	}
	/**
	 * @param recommendApp the recommend_app to set
	 */
	public void setRecommend_app(String recommendApp) {
		recommend_app = recommendApp;
	}
	/**
	 * @return the recommend_app_version
	 */
	public String getRecommend_app_version() {
		return recommend_app_version;
	}
	/**
	 * @param recommendAppVersion the recommend_app_version to set
	 */
	public void setRecommend_app_version(String recommendAppVersion) {
		recommend_app_version = recommendAppVersion;
	}
	/**
	 * @return the recommend_app_icon
	 */
	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}
	/**
	 * @param recommendAppIcon the recommend_app_icon to set
	 */
	public void setRecommend_app_icon(String recommendAppIcon) {
		recommend_app_icon = recommendAppIcon;
	}
	/**
	 * @return the recommend_app_title
	 */
	public String getRecommend_app_title() {
		return recommend_app_title;
	}
	/**
	 * @param recommendAppTitle the recommend_app_title to set
	 */
	public void setRecommend_app_title(String recommendAppTitle) {
		recommend_app_title = recommendAppTitle;
	}
	/**
	 * @return the recommend_app_description
	 */
	public String getRecommend_app_description() {
		return recommend_app_description;
	}
	/**
	 * @param recommendAppDescription the recommend_app_description to set
	 */
	public void setRecommend_app_description(String recommendAppDescription) {
		recommend_app_description = recommendAppDescription;
	}
	/**
	 * @return the share_app
	 */
	public String getShare_app() {
		return share_app;
	}
	/**
	 * @param shareApp the share_app to set
	 */
	public void setShare_app(String shareApp) {
		share_app = shareApp;
	}
	/**
	 * @return the share_app_description
	 */
	public String getShare_app_description() {
		return share_app_description;
	}
	/**
	 * @param shareAppDescription the share_app_description to set
	 */
	public void setShare_app_description(String shareAppDescription) {
		share_app_description = shareAppDescription;
	}
	/**
	 * @return the share_app_title
	 */
	public String getShare_app_title() {
		return share_app_title;
	}
	/**
	 * @param shareAppTitle the share_app_title to set
	 */
	public void setShare_app_title(String shareAppTitle) {
		share_app_title = shareAppTitle;
	}
	/**
	 * @return the share_picture_title
	 */
	public String getShare_picture_title() {
		return share_picture_title;
	}
	/**
	 * @param sharePictureTitle the share_picture_title to set
	 */
	public void setShare_picture_title(String sharePictureTitle) {
		share_picture_title = sharePictureTitle;
	}
	/**
	 * @return the share_picture_description
	 */
	public String getShare_picture_description() {
		return share_picture_description;
	}
	/**
	 * @param sharePictureDescription the share_picture_description to set
	 */
	public void setShare_picture_description(String sharePictureDescription) {
		share_picture_description = sharePictureDescription;
	}

	
}
