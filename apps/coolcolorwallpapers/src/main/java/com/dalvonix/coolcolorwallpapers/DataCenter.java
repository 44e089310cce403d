/*
 * Static loaders fetch remote data and turn it into app objects. A JSON settings document becomes
 * a DalvonixProp with Chinese or English texts chosen by the device language. Category XML becomes
 * DalvonixCategory items, picture XML becomes DalvonixWallpaper items with resized image URLs, and
 * a plain-text response becomes a page count. The XML parsers walk pull events, open an object at
 * its start tag, fill fields from known child tags and append it at the matching end tag. Failures
 * the methods catch come back as null or 0 rather than as exceptions.
 */
package com.dalvonix.coolcolorwallpapers;

import android.util.Xml;

import com.dalvonix.coolcolorwallpapers.data.DalvonixCategory;
import com.dalvonix.coolcolorwallpapers.data.DalvonixProp;
import com.dalvonix.coolcolorwallpapers.data.DalvonixWallpaper;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.HttpUtils;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;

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
	 * All-or-nothing: a missing key or malformed JSON anywhere returns null rather than a partly
	 * filled DalvonixProp.
	 */
	public static DalvonixProp loadAppProp() {
		// A response that StringUtil.isNull rejects returns null before any parsing.
		String result = HttpUtils.requestXML("http://settings.wallpaper-provider.example/setting");
		if (StringUtil.isNull(result))
			return null;
		// Only the language "cn" selects the "cn" entries; every other language reads the "en"
		// ones.
		String locale = Locale.getDefault().getLanguage();
		DalvonixProp app = new DalvonixProp();
		try {
			JSONObject json = new JSONObject(result);
			app.setRecommend_app(json.getString("recommend_app"));
			app.setRecommend_app_version(json.getString("recommend_app_version"));
			app.setRecommend_app_icon(json.getString("recommend_app_icon"));
			// Each localized field is an object keyed by language code, such as {"cn": ..., "en":
			// ...}, and a missing key for the chosen language fails the whole load.
			JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
			if (locale.equals("cn")) {
				app.setRecommend_app_title(recommend_app_titles.getString("cn"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			} else {
				app.setRecommend_app_title(recommend_app_titles.getString("en"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
			app.setShare_app(json.getString("share_app"));
			JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");
			if (locale.equals("cn")) {
				app.setShare_app_description(share_app_descriptions.getString("cn"));
				app.setShare_app_title(share_app_titles.getString("cn"));
			} else {
				app.setShare_app_description(share_app_descriptions.getString("en"));
				app.setShare_app_title(share_app_titles.getString("en"));
			}
			JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
			if (locale.equals("cn")) {
				app.setShare_picture_description(share_picture_descriptions.getString("cn"));
				app.setShare_picture_title(share_picture_titles.getString("cn"));
			} else {
				app.setShare_picture_description(share_picture_descriptions.getString("en"));
				app.setShare_picture_title(share_picture_titles.getString("en"));
			}
			// Read as a long; org.json also accepts a numeric string here.
			app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return app;
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url))
			return null;
		// Made before the request, so a null stream gives an empty list while a caught exception
		// gives null.
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean = null;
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
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							// When StringUtil.isNull reports the section attribute, it falls back
							// to "Category".
							String section = parser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							bean.setSection(section);
						}
						// Child tags count only inside an open picturesource; nextText reads the
						// text and moves the parser to the child's end tag.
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
								// The cover URL gets the "s48" size token through
								// StringUtil.reDoUrl, while picture thumbnails use "s240".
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
							// Appending and then clearing bean means tags between two
							// picturesource elements are ignored.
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

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		DalvonixWallpaper bean = null;
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The parser's first event is START_DOCUMENT, so the list exists before any
					// picture tag, and a response with no picture elements yields an empty list.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							bean.thumbnail = StringUtil.reDoUrl(
									parser.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The size token follows the screen, e.g. "s720" or "s480", so
							// DalvonixApp.onCreate must have set DH first.
							bean.fullpic = StringUtil.reDoUrl(
									parser.nextText(), "s" + DalvonixApp.DH);
						}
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
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return beans;
	}

	/**
	 * A body under 10 characters holds at most 9 digits, which always fits in an int; null,
	 * longer or short non-numeric bodies give 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		// The length test runs before trim, so padding counts: " 42" passes and parses to 42,
		// while any 10-character body gives 0 without parsing.
		AWLog.i("result:" + result);
		try {
			return result != null && result.length() < 10 ? Integer
					.parseInt(result.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
