/*
 * Fetches remote data and turns it into model objects through static methods. loadAppProp reads a
 * JSON settings document and picks cn or en strings by the default locale's language.
 * getCategoryList and GetImageList stream XML with a pull parser. Each builds one object per
 * enclosing element and fills it from child tags, rewriting image URLs through StringUtil.reDoUrl
 * with a size token. LoadPageCount reads a short numeric response.
 */
package com.dalvonix.christmasfatherpics;

import android.util.Xml;

import com.dalvonix.christmasfatherpics.data.DalvonixCategory;
import com.dalvonix.christmasfatherpics.data.DalvonixProp;
import com.dalvonix.christmasfatherpics.data.DalvonixWallpaper;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.HttpUtils;
import com.dalvonix.christmasfatherpics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	public static DalvonixProp loadAppProp() {
		String prop = HttpUtils
				.requestXML("http://settings.example/setting");
		// A response that StringUtil.isNull treats as empty gives null without any parsing.
		if (StringUtil.isNull(prop)) {
			return null;
		} else {
			String currentLanguage = Locale.getDefault().getLanguage();

			DalvonixProp awp = new DalvonixProp();
			try {
				JSONObject jo = new JSONObject(prop);
				awp.setRecommend_app(jo.getString("recommend_app"));
				awp
						.setRecommend_app_version(jo
								.getString("recommend_app_version"));
				awp.setRecommend_app_icon(jo.getString("recommend_app_icon"));
				JSONObject recommend_app_title = jo
						.getJSONObject("recommend_app_title");
				JSONObject recommend_app_description = jo
						.getJSONObject("recommend_app_description");
				// Only the language code "cn" selects the cn strings; any other language,
				// including a missing one, uses en.
				if (currentLanguage.equals("cn")) {
					awp.setRecommend_app_title(recommend_app_title
							.getString("cn"));
					awp.setRecommend_app_description(recommend_app_description
							.getString("cn"));
				} else {
					awp.setRecommend_app_title(recommend_app_title
							.getString("en"));
					awp.setRecommend_app_description(recommend_app_description
							.getString("en"));
				}
				awp.setShare_app(jo.getString("share_app"));
				JSONObject share_app_description = jo
						.getJSONObject("share_app_description");
				JSONObject share_app_title = jo
						.getJSONObject("share_app_title");
				if (currentLanguage.equals("cn")) {
					awp.setShare_app_description(share_app_description
							.getString("cn"));
					awp.setShare_app_title(share_app_title.getString("cn"));
				} else {
					awp.setShare_app_description(share_app_description
							.getString("en"));
					awp.setShare_app_title(share_app_title.getString("en"));
				}
				JSONObject share_picture_title = jo
						.getJSONObject("share_picture_title");
				JSONObject share_picture_description = jo
						.getJSONObject("share_picture_description");
				if (currentLanguage.equals("cn")) {
					awp.setShare_picture_description(share_picture_description
							.getString("cn"));
					awp.setShare_picture_title(share_picture_title
							.getString("cn"));
				} else {
					awp.setShare_picture_description(share_picture_description
							.getString("en"));
					awp.setShare_picture_title(share_picture_title
							.getString("en"));
				}
				// Every key read above is required: any missing key or wrong type throws, and the
				// catch below turns the whole result into null.
				awp.setRecoment_alert_time(jo.getLong("recomment_alert_time"));
			} catch (Exception e) {
				awp = null;
			}
			return awp;
		}
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {

		if (StringUtil.isNull(url)) {
			return null;
		} else {
			ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
			try {
				DalvonixCategory uwb = null;
				InputStream inputStream = HttpUtils.httpGet(url);
				if (inputStream != null) {
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(inputStream, "UTF-8");
					int event = pullParser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_DOCUMENT:

							break;
						case XmlPullParser.START_TAG:

							// Opening a picturesource element starts a new category. Its section
							// attribute defaults to "Category" when StringUtil.isNull treats it as
							// empty.
							if ("picturesource".equals(pullParser.getName())) {
								uwb = new DalvonixCategory();
								String section = pullParser.getAttributeValue(
										null, "section");
								if (StringUtil.isNull(section)) {
									section = "Category";
								}
								uwb.setSection(section);
							}

							// Child tags set fields only while a picturesource element is open.
							// The same tags outside one are skipped because uwb is null there.
							if (uwb != null) {
								if ("title".equals(pullParser.getName())) {
									uwb.setTitle(pullParser.nextText());
								} else if ("description".equals(pullParser
										.getName())) {
									uwb
											.setDescription(pullParser
													.nextText());
								} else if ("query".equals(pullParser.getName())) {
									uwb.setQuery(pullParser.nextText());
								} else if ("provider".equals(pullParser
										.getName())) {
									uwb.setProvider(pullParser.nextText());
								} else if ("cover".equals(pullParser.getName())) {
									String cover = pullParser.nextText();
									if (cover != null) {
										// Covers are rewritten with the "s48" size token;
										// GetImageList uses "s240" for thumbnails.
										cover = StringUtil
												.reDoUrl(cover, "s48");
									}
									uwb.setCover(cover);
								} else if ("sourceurl".equals(pullParser
										.getName())) {
									uwb.setSourceurl(pullParser.nextText());
								} else if ("channelid".equals(pullParser
										.getName())) {
									uwb.setChannelid(pullParser.nextText());
								}
							}

							break;
						case XmlPullParser.END_TAG:
							// Closing the element appends the finished category and resets uwb, so
							// later tags cannot modify an object that is already in the list.
							if ("picturesource".equals(pullParser.getName())) {
								beans.add(uwb);
								uwb = null;
							}

							break;
						}
						event = pullParser.next();
					}
				}
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				beans = null;
			}
			return beans;
		}
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url){
		
		try {
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper uwb = null;
			InputStream inputStream = HttpUtils.httpGet(url);
			if (inputStream == null) {
				return null;
			}
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(inputStream, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at the start-document event. getEventType reports that
					// event before the loop begins, so the list exists before any picture is
					// added.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:

					if ("picture".equals(pullParser.getName())) {
						uwb = new DalvonixWallpaper();
					}
					if (uwb != null) {
						if ("thumbnail".equals(pullParser.getName())) {
							String tumb = pullParser.nextText();
							if (tumb != null) {
								tumb = StringUtil.reDoUrl(tumb, "s240");
							}

							uwb.thumbnail = tumb;
						} else if ("fullpic".equals(pullParser.getName())) {
							String fullpic = pullParser.nextText();
							if (fullpic != null) {
								// The full-size image is rewritten with a token built from the
								// screen height, for example DH=720 gives "s720".
								fullpic = StringUtil.reDoUrl(fullpic,
										"s" + DalvonixApp.DH);
							}
							uwb.fullpic = fullpic;
						}

					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(pullParser.getName())) {

						beans.add(uwb);
						uwb = null;
					}

					break;
				}
				event = pullParser.next();
			}
			return beans;
		} catch (MalformedURLException e) {
			
		} catch (XmlPullParserException e) {
			
		} catch (IOException e) {
			
		}
		
		return null;
	}

	
	/**
	 * A response shorter than 10 characters is parsed as the count, for example "12" gives 12. A
	 * null, longer or non-numeric response gives 0.
	 */
	public static int LoadPageCount(String url) {

		int count = 0;
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);
		// The length check runs on the untrimmed response, so surrounding whitespace counts toward
		// the 10-character limit.
		if (result != null && result.length() < 10) {
			try {
				count = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				count = 0;
			}
		}

		return count;

	}
}
