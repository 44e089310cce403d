/*
 * Fetches remote data over HTTP and turns it into app objects: a JSON settings document into one
 * DalvonixProp, XML listings into lists of categories or wallpapers, and a short text body into a
 * page count. The methods are static and share no state, and each one fetches through HttpUtils.
 * Failures they catch come back as null, or as 0 for the count. Both XML readers follow one
 * pattern: an opening element creates a bean, child elements fill it, and the matching closing
 * element adds it to the list.
 */
package com.dalvonix.lomowallpapers;

import android.util.Xml;

import com.dalvonix.lomowallpapers.data.DalvonixCategory;
import com.dalvonix.lomowallpapers.data.DalvonixProp;
import com.dalvonix.lomowallpapers.data.DalvonixWallpaper;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.HttpUtils;
import com.dalvonix.lomowallpapers.util.StringUtil;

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
		String result = HttpUtils
				.requestXML("http://settings.wallpaperhost.example/setting");
		if (StringUtil.isNull(result))
			return null;
		DalvonixProp app = null;
		// Only the language code is compared, so exactly "cn" selects the cn texts and any other
		// language falls back to en.
		String locale = Locale.getDefault().getLanguage();
		app = new DalvonixProp();
		// Every key read below is required, since getString, getJSONObject and getLong throw on a
		// missing key. The catch then sets app to null, so the caller gets either a fully filled
		// object or nothing.
		try {
			JSONObject json = new JSONObject(result);
			app.setRecommend_app(json.getString("recommend_app"));
			app.setRecommend_app_version(json.getString("recommend_app_version"));
			app.setRecommend_app_icon(json.getString("recommend_app_icon"));
			JSONObject recommend_app_titles = json
					.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json
					.getJSONObject("recommend_app_description");
			if (locale.equals("cn")) {
				app.setRecommend_app_title(recommend_app_titles.getString("cn"));
				app.setRecommend_app_description(recommend_app_descriptions
						.getString("cn"));
			} else {
				app.setRecommend_app_title(recommend_app_titles.getString("en"));
				app.setRecommend_app_description(recommend_app_descriptions
						.getString("en"));
			}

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

			JSONObject share_picture_titles = json
					.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json
					.getJSONObject("share_picture_description");
			if (locale.equals("cn")) {
				app.setShare_picture_description(share_picture_descriptions
						.getString("cn"));
				app.setShare_picture_title(share_picture_titles.getString("cn"));
			} else {
				app.setShare_picture_description(share_picture_descriptions
						.getString("en"));
				app.setShare_picture_title(share_picture_titles.getString("en"));
			}
			app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			app = null;
		}
		return app;
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url))
			return null;
		// Created before the fetch, so a null stream from httpGet yields an empty list rather than
		// null. Null comes only from an empty url or a caught exception.
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int evtType = parser.getEventType();
				while (evtType != XmlPullParser.END_DOCUMENT) {
					switch (evtType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// bean is non-null only between a picturesource start and its end, so
						// title or query tags outside one are ignored.
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section = parser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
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
								// The url parameter is reused as scratch space; the cover link is
								// rewritten with the "s48" token before being stored.
								url = parser.nextText();
								String cover = StringUtil.reDoUrl(url, "s48");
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
					evtType = parser.next();
				}
			}
		} catch (Exception e) {
			// Any exception discards the categories parsed so far.
			AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			DalvonixWallpaper bean = null;
			// The list is built on the START_DOCUMENT event, which getEventType reports first for
			// fresh input, so it exists before any picture closes.
			ArrayList<DalvonixWallpaper> beans = null;
			InputStream is = HttpUtils.httpGet(url);
			// Unlike getCategoryList, a missing stream gives null here, not an empty list.
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int evtType = parser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;

				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							url = parser.nextText();
							bean.thumbnail = StringUtil.reDoUrl(url, "s240");
						} else if ("fullpic".equals(parser.getName())) {
							url = parser.nextText();
							// The size token follows DalvonixApp.DH, so a DH of 800 gives "s800".
							bean.fullpic = StringUtil.reDoUrl(url, "s"
									+ DalvonixApp.DH);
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
				evtType = parser.next();
			}
			return beans;
		} catch (MalformedURLException e) {

		} catch (XmlPullParserException e) {

		} catch (IOException e) {

		}
		// Reached only after one of the three caught exception types; any other exception
		// propagates to the caller.
		return null;
	}

	/**
	 * Only a body shorter than 10 characters is parsed, so at most 9 digits, which always fits an
	 * int. A longer body, null or a short non-numeric body gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" +result);
		// The length check counts surrounding whitespace, which trim then removes, so " 12\n"
		// (length 4) parses to 12.
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
