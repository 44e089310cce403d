/*
 * Fetches remote data and turns it into app objects. A page count comes as plain text, wallpaper
 * and category lists as XML read with a pull parser, and the app settings as JSON. Each method is
 * static and stateless, and reports failure by returning null or 0 instead of throwing.
 * GetImageList reads DalvonixApp.DH, so the app's onCreate must run before it.
 */
package com.dalvonix.funnyanimewallpapers;

import android.util.Xml;

import com.dalvonix.funnyanimewallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimewallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimewallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.HttpUtils;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;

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
	 * A body shorter than 10 characters is read as a bare integer count. A null or longer body
	 * gives 0, and so does a short body that is not a number.
	 */
	public static int LoadPageCount(String url) {
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);
		if (result != null && result.length() < 10) {
			try {
				// trim lets a body such as " 12\n" (length 4) parse to 12.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			int eventType;
			InputStream is;
			XmlPullParser parser;
			ArrayList<DalvonixWallpaper> contents = null;
			DalvonixWallpaper bean = null;
			// A null stream from httpGet returns null before any parsing starts.
			if ((is = HttpUtils.httpGet(url)) == null)
				return null;
			parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// picture element closes.
					contents = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					// Tags outside a picture element are skipped, because bean stays null until a
					// picture tag opens.
					if (bean == null)
						break;
					if ("thumbnail".equals(parser.getName())) {
						bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),
								"s240");
					} else if ("fullpic".equals(parser.getName())) {
						// Thumbnails always get the tag s240, while fullpic follows the size
						// class: with DH 720 the tag is s720.
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						// Each closed picture is added even if it had no thumbnail or fullpic
						// child; those fields then stay unset.
						contents.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return contents;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		// Parse and I/O errors give null, while a document with no picture elements gives an empty
		// list.
		return null;
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// A blank url gives null, but a null stream further on gives an empty list, so callers see
		// two different empty results.
		if (StringUtil.isNull(url))
			return null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			DalvonixCategory bean = null;
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section = parser.getAttributeValue(null,
									"section");
							// A picturesource without a section attribute is filed under Category.
							if (StringUtil.isNull(section))
								section = "Category";
							bean.setSection(section);
						}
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
								// Cover images are always requested with the s48 tag.
								String cover = StringUtil.reDoUrl(parser
										.nextText(), "s48");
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
			// Any exception discards the categories parsed so far and returns null, not a partial
			// list.
			beans = null;
		}
		return beans;
	}

	public static DalvonixProp loadAppProp() {
		String result = HttpUtils.requestXML("http://config.example/setting");
		if (StringUtil.isNull(result))
			return null;
		String lang = Locale.getDefault().getLanguage();
		DalvonixProp prop = new DalvonixProp();
		try {
			JSONObject json_title, json_description;
			JSONObject json = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			json_title = json.getJSONObject("recommend_app_title");
			json_description = json.getJSONObject("recommend_app_description");
			// Only the zh language picks the cn strings; every other language, including ones with
			// no entry, falls back to en.
			if (lang.equals("zh")) {
				prop.setRecommend_app_title(json_title.getString("cn"));
				prop.setRecommend_app_description(json_description.getString("cn"));
			} else {
				prop.setRecommend_app_title(json_title.getString("en"));
				prop.setRecommend_app_description(json_description.getString("en"));
			}
			prop.setShare_app(json.getString("share_app"));
			json_description = json.getJSONObject("share_app_description");
			json_title = json.getJSONObject("share_app_title");
			if (lang.equals("zh")) {
				prop.setShare_app_description(json_description.getString("cn"));
				prop.setShare_app_title(json_title.getString("cn"));
			} else {
				prop.setShare_app_description(json_description.getString("en"));
				prop.setShare_app_title(json_title.getString("en"));
			}
			json_title = json.getJSONObject("share_picture_title");
			json_description = json.getJSONObject("share_picture_description");
			if (lang.equals("zh")) {
				prop.setShare_picture_description(json_description.getString("cn"));
				prop.setShare_picture_title(json_title.getString("cn"));
			} else {
				prop.setShare_picture_description(json_description.getString("en"));
				prop.setShare_picture_title(json_title.getString("en"));
			}	
			// getString, getJSONObject and getLong throw when a key is missing or of the wrong
			// type, so one absent field makes the whole prop null through the catch below.
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			prop = null;
		}
		
		return prop;

	}
}
