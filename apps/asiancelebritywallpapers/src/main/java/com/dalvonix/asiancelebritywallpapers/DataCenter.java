/*
 * Static helpers that fetch remote data and turn it into model objects. `loadAppProp` reads a JSON
 * settings document into a `DalvonixProp`, choosing "cn" or "en" strings by the device language.
 * `getCategoryList` and `GetImageList` stream XML through a pull parser. They build one object per
 * `picturesource` or `picture` element and rewrite image URLs to a size tag with
 * `StringUtil.reDoUrl`. `LoadPageCount` reads a short numeric body. These methods report failures
 * by returning null or 0 rather than throwing; `GetImageList` is the exception, since it lets
 * unchecked exceptions through.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.util.Xml;

import com.dalvonix.asiancelebritywallpapers.data.DalvonixCategory;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixProp;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixWallpaper;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.HttpUtils;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;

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
		DalvonixProp app = null;

		String url = "http://settings.wallpaper-service.example/setting";

		String result = HttpUtils.requestXML(url);
		// A null or empty response gives a null result.
		if (StringUtil.isNull(result)) {
			app = null;
		} else {
			// Only the language code "cn" selects the Chinese strings; every other language uses
			// the "en" entries.
			String locale = Locale.getDefault().getLanguage();
			app = new DalvonixProp();
			try {
				// `getString`, `getJSONObject` and `getLong` throw when a key is missing. The
				// catch below then nulls the whole result, so every key read here must be present.
				JSONObject json = new JSONObject(result);

				app.setRecommend_app(json.getString("recommend_app"));
				app.setRecommend_app_version(json.getString("recommend_app_version"));
				app.setRecommend_app_icon(json.getString("recommend_app_icon"));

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
				app.setRecoment_alert_time(json.getLong("recomment_alert_time"));

			} catch (Exception e) {
				app = null;
			}
		}
		return app;

	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// A null url gives null, no stream gives an empty list, and a parse failure gives null, so
		// callers can tell these three cases apart.
		if (StringUtil.isNull(url)) {
			return null;
		}

		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return beans;
			}
			DalvonixCategory bean = null;

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					// Each `picturesource` starts a new category. A missing `section` attribute
					// defaults to "Category".
					if ("picturesource".equals(parser.getName())) {
						bean = new DalvonixCategory();
						String section = parser.getAttributeValue(null, "section");
						if (StringUtil.isNull(section)) {
							section = "Category";
						}
						bean.setSection(section);
					}
					// Child tags outside a `picturesource` are ignored, because `bean` is null
					// there.
					if (bean != null) {

						if ("title".equals(parser.getName())) {
							// `nextText` moves the parser to the element's end tag, so the
							// `next()` call at the loop bottom steps past it.
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {

							String cover = parser.nextText();

							// Cover URLs are rewritten to the "s48" size tag.
							cover = StringUtil.reDoUrl(cover, "s48");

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

						// The category is only added once its closing tag is seen, then cleared so
						// stray tags are not attached to it.
						beans.add(bean);
						bean = null;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				event = parser.next();

			}

		} catch (Exception e) {
			AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			InputStream is = HttpUtils.httpGet(url);
			// No stream gives null, just as the three caught exceptions do. Unchecked exceptions
			// are not caught.
			if (is == null) {
				return null;
			}
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper bean = null;

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The parser's first event is `START_DOCUMENT`, so the list exists before any
					// tag is added. A document with no pictures yields an empty list.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:

					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							String image = parser.nextText();

							// Thumbnails are rewritten to "s240". Full pictures are rewritten to
							// "s" plus the display height, e.g. `DH` 720 gives "s720".
							image = StringUtil.reDoUrl(image, "s240");
							bean.thumbnail = image;
						} else if ("fullpic".equals(parser.getName())) {
							String fullpic = parser.nextText();

							fullpic = StringUtil.reDoUrl(fullpic, "s" + DalvonixApp.DH);
							bean.fullpic = fullpic;
						}
					}

					break;
				case XmlPullParser.END_TAG:

					if ("picture".equals(parser.getName())) {

						beans.add(bean);
						bean = null;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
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

	/**
	 * A body under 10 characters is parsed as the count, and a null or longer body gives 0. A
	 * short body that is not a number also gives 0.
	 */
	public static int LoadPageCount(String createUrl) {

		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		if (result != null && result.length() < 10) {
			try {
				// Surrounding whitespace is trimmed first, so a body of "12\n" yields 12.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}

		} else {
			return 0;
		}

	}

}
