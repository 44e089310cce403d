/*
 * Fetches remote data over HTTP and turns it into model objects: a settings JSON into a
 * DalvonixProp, XML feeds into lists of categories or wallpapers, and a plain-text reply into a
 * page count. Each method is static and keeps no state between calls. For the exceptions each
 * method catches, failure is reported as null, or 0 for the page count. Both XML parsers follow
 * one pattern: a start tag opens an item, child tags fill its fields via nextText, and the
 * matching end tag appends it to the result.
 */
package com.dalvonix.nflwallpapers;

import android.util.Xml;

import com.dalvonix.nflwallpapers.data.DalvonixCategory;
import com.dalvonix.nflwallpapers.data.DalvonixProp;
import com.dalvonix.nflwallpapers.data.DalvonixWallpaper;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.HttpUtils;
import com.dalvonix.nflwallpapers.util.StringUtil;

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
	 * app属性
	 */
	public static DalvonixProp loadAppProp() {

		String result = HttpUtils
				.requestXML("http://settings.wallpapers.example/setting");

		if (StringUtil.isNull(result)) {
			return null;
		}

		// Only a language code exactly equal to "cn" selects the cn strings; every other language
		// gets the en strings.
		String locale = Locale.getDefault().getLanguage();

		DalvonixProp prop = new DalvonixProp();

		try {

			// The settings object is all-or-nothing: a non-JSON reply or any missing key throws
			// inside the try, and the method returns null instead of a partly filled prop.
			JSONObject json = new JSONObject(result);

			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json
					.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));

			JSONObject recommend_app_titles = json
					.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json
					.getJSONObject("recommend_app_description");

			if (locale.equals("cn")) {
				prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				prop.setRecommend_app_description(recommend_app_descriptions
						.getString("cn"));
			} else {
				prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				prop.setRecommend_app_description(recommend_app_descriptions
						.getString("en"));
			}

			prop.setShare_app(json.getString("share_app"));
			JSONObject share_app_descriptions = json
					.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");

			if (locale.equals("cn")) {
				prop.setShare_app_description(share_app_descriptions
						.getString("cn"));
				prop.setShare_app_title(share_app_titles.getString("cn"));
			} else {
				prop.setShare_app_description(share_app_descriptions
						.getString("en"));
				prop.setShare_app_title(share_app_titles.getString("en"));
			}

			JSONObject share_picture_titles = json
					.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json
					.getJSONObject("share_picture_description");
			if (locale.equals("cn")) {
				prop.setShare_picture_description(share_picture_descriptions
						.getString("cn"));
				prop.setShare_picture_title(share_picture_titles.getString("cn"));
			} else {
				prop.setShare_picture_description(share_picture_descriptions
						.getString("en"));
				prop.setShare_picture_title(share_picture_titles.getString("en"));
			}

			// The long is read from the key "recomment_alert_time" as spelled here; a missing or
			// non-numeric value makes the whole load return null.
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));

		} catch (Exception e) {
			return null;
		}

		return prop;
	}

	/**
	 * 加载符合url的类列表
	 * 
	 * @param url
	 *            地址
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			// A null stream from httpGet yields an empty list, not null; null comes back only for
			// a url that StringUtil.isNull rejects or for an exception during parsing.
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				DalvonixCategory bean = null;
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category; when StringUtil.isNull
						// rejects its section attribute, the section defaults to "Category".
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section = parser.getAttributeValue(null,
									"section");

							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							bean.setSection(section);
						}

						// Child tags are read only while a category is open, so title, cover and
						// the rest outside any picturesource are ignored; nextText moves the
						// parser to the child's end tag, so the END_TAG case never sees those
						// children.
						if (bean != null) {

							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								bean.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// The cover URL goes through StringUtil.reDoUrl with "s48", while
								// wallpaper thumbnails use "s240".
								String cover = StringUtil.reDoUrl(
										parser.nextText(), "s48");
								bean.setCover(cover);
							} else if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							}

						}

						break;
					case XmlPullParser.END_TAG:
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
	 * 通过xml获取图许列表
	 * 
	 * @param strurl
	 *            xml地址
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String strurl) {
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			InputStream is = HttpUtils.httpGet(strurl);
			// beans stays null until the START_DOCUMENT event creates it; unlike getCategoryList,
			// a null stream here returns null rather than an empty list.
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			DalvonixWallpaper bean = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					// Tags before the first picture or between pictures are skipped, because bean
					// is null there.
					if (bean == null) {
						break;
					}

					if ("thumbnail".equals(parser.getName())) {
						bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),
								"s240");
					} else if ("fullpic".equals(parser.getName())) {
						// The full picture uses "s" plus the size-class height, e.g. "s720" when
						// initClientWH picked 480x720 or "s480" for 320x480.
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(),
								"s" + DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}

		} catch (MalformedURLException e) {
			// Only these three exceptions are caught, and each returns null, discarding any
			// pictures parsed so far.
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return beans;
	}

	/**
	 * 通过xml加载总得页码
	 * 
	 * @param strurl
	 *            xml地址
	 */
	public static int LoadPageCount(String strurl) {
		String str = HttpUtils.requestXML(strurl);
		AWLog.i("result:" + str);
		int repage = 0;
		// The reply must be an integer under 10 characters. A null or longer reply gives 0, and
		// so does a short non-numeric one.
		if (str != null && str.length() < 10) {
			try {
				repage = Integer.parseInt(str.trim());
			} catch (NumberFormatException e) {
				repage = 0;
			}
		}
		return repage;
	}

}
