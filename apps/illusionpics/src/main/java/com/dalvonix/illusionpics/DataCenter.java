/*
 * Fetches remote data and turns it into app objects: a page count from a short numeric reply, a
 * settings object from JSON, and category and wallpaper lists from XML read with a pull parser.
 * The methods are static and catch their parse and I/O errors, returning 0 or null instead of
 * throwing them. Both XML readers open a bean on the element's start tag, fill it from child tags
 * and add it to the list when the element closes. Image URLs pass through StringUtil.reDoUrl with
 * a size token.
 */
package com.dalvonix.illusionpics;

import android.util.Xml;

import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.DalvonixProp;
import com.dalvonix.illusionpics.data.DalvonixWallpaper;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.HttpUtils;
import com.dalvonix.illusionpics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Only a non-null reply under ten characters that parses as an int is used, so "12" gives 12.
	 * Longer text, "abc" or no reply all give 0, the same value as zero pages.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		// not found
		return 0;
	}

	/**
	 * All or nothing: any missing key, wrong type or empty response returns null, never a partly
	 * filled DalvonixProp.
	 */
	public static DalvonixProp loadAppProp() {
		String result = HttpUtils
				.requestXML("http://config.example/setting");
		if (StringUtil.isNull(result)) {
			return null;
		} else {
			// Only the language code "cn" selects the cn strings; any other language reads the en
			// entries of each localized object.
			String locale = Locale.getDefault().getLanguage();
			DalvonixProp app = new DalvonixProp();
			try {
				JSONObject json = new JSONObject(result);

				// recommend app
				app.setRecommend_app(json.getString("recommend_app"));
				app.setRecommend_app_version(json
						.getString("recommend_app_version"));
				app.setRecommend_app_icon(json.getString("recommend_app_icon"));
				JSONObject recommend_app_titles = json
						.getJSONObject("recommend_app_title");
				JSONObject recommend_app_descriptions = json
						.getJSONObject("recommend_app_description");
				if (locale.equals("cn")) {
					app.setRecommend_app_title(recommend_app_titles
							.getString("cn"));
					app.setRecommend_app_description(recommend_app_descriptions
							.getString("cn"));
				} else {
					app.setRecommend_app_title(recommend_app_titles
							.getString("en"));
					app.setRecommend_app_description(recommend_app_descriptions
							.getString("en"));
				}
				// share app
				app.setShare_app(json.getString("share_app"));
				JSONObject share_app_descriptions = json
						.getJSONObject("share_app_description");
				JSONObject share_app_titles = json
						.getJSONObject("share_app_title");
				if (locale.equals("cn")) {
					app.setShare_app_description(share_app_descriptions
							.getString("cn"));
					app.setShare_app_title(share_app_titles.getString("cn"));
				} else {
					app.setShare_app_description(share_app_descriptions
							.getString("en"));
					app.setShare_app_title(share_app_titles.getString("en"));
				}

				// share picture
				JSONObject share_picture_titles = json
						.getJSONObject("share_picture_title");
				JSONObject share_picture_descriptions = json
						.getJSONObject("share_picture_description");
				if (locale.equals("cn")) {
					app.setShare_picture_description(share_picture_descriptions
							.getString("cn"));
					app.setShare_picture_title(share_picture_titles
							.getString("cn"));
				} else {
					app.setShare_picture_description(share_picture_descriptions
							.getString("en"));
					app.setShare_picture_title(share_picture_titles
							.getString("en"));
				}
				app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
				return app;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean = null;
			// A null stream skips parsing and returns an empty list, not null, so only an
			// exception or a null url gives null here.
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// A picturesource start tag opens a new bean. Its section attribute
						// becomes "Category" when StringUtil.isNull reports it missing.
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							// 捕捉section
							String section = parser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}

							bean.setSection(section);
						}
						// Child tags seen outside a picturesource element are ignored, because
						// bean is null there.
						if (bean == null) {
							break;
						}
						if ("title".equals(parser.getName())) {
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							String cover = parser.nextText();
							// Cover URLs get the size token s48, while wallpaper thumbnails get
							// s240.
							cover = StringUtil.reDoUrl(cover, "s48");
							bean.setCover(cover);
						} else if ("sourceurl".equals(parser.getName())) {
							bean.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							bean.setChannelid(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						// The bean is added on its closing tag and then cleared, so tags between
						// elements cannot change an added bean.
						if ("picturesource".equals(parser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
					event = parser.next();
				}

			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;
	}

	/**
	 * Unlike getCategoryList, a null stream here returns null. The list itself is only created on
	 * the START_DOCUMENT event.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			DalvonixWallpaper bean = null;
			ArrayList<DalvonixWallpaper> beans = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean == null) {
						break;
					}
					if ("thumbnail".equals(parser.getName())) {
						String thumbnail = StringUtil.reDoUrl(parser.nextText(),
								"s240");
						bean.thumbnail = thumbnail;
					} else if ("fullpic".equals(parser.getName())) {
						String fullpic = parser.nextText();
						// Sized to the chosen screen height, so "s480" or "s720". If DalvonixApp
						// has not started, DH is still 0 and the token becomes "s0".
						fullpic = StringUtil.reDoUrl(fullpic, "s" + DalvonixApp.DH);
						bean.fullpic = fullpic;
					}
					break;
				case XmlPullParser.END_TAG:
					// A picture element with no thumbnail or fullpic child is still added, with
					// those fields left null.
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}
			return beans;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

	}

}
