/*
 * Fetches remote data and turns it into model objects, reporting failure as null or 0 instead of
 * throwing. `loadAppProp` reads a settings JSON and picks "cn" or "en" strings by the default
 * locale's language. `getCategoryList` and `GetImageList` stream XML through a pull parser: an
 * entity is created on its opening element, filled from child elements, and added to the list on
 * its closing element. `LoadPageCount` turns a short text response into an int. `GetImageList`
 * reads `DalvonixApp.DH`, so it must run after the application has started.
 */
package com.dalvonix.drostewallpapers;

import android.util.Xml;

import com.dalvonix.drostewallpapers.data.DalvonixCategory;
import com.dalvonix.drostewallpapers.data.DalvonixProp;
import com.dalvonix.drostewallpapers.data.DalvonixWallpaper;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.HttpUtils;
import com.dalvonix.drostewallpapers.util.StringUtil;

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
	 * Every key is required: a missing key or malformed JSON throws inside the try and the whole
	 * result becomes null. A response that `StringUtil.isNull` rejects also gives null.
	 */
	public static DalvonixProp loadAppProp() {
		String url = "http://settings.wallpaper-service.example/setting";
		String resultStr = HttpUtils.requestXML(url);
		if (StringUtil.isNull(resultStr)) {
			return null;
		}
		String language = Locale.getDefault().getLanguage();
		DalvonixProp dalvonixProp = new DalvonixProp();
		try {
			JSONObject resultParam = new JSONObject(resultStr);

			dalvonixProp.setRecommend_app(resultParam
					.getString("recommend_app"));
			dalvonixProp.setRecommend_app_version(resultParam
					.getString("recommend_app_version"));
			dalvonixProp.setRecommend_app_icon(resultParam
					.getString("recommend_app_icon"));

			// Localized fields are objects with "cn" and "en" entries; only the language code "cn"
			// selects the first, and every other language gets "en".
			JSONObject recommend_app_title = resultParam
					.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description = resultParam
					.getJSONObject("recommend_app_description");
			if (language.equals("cn")) {
				dalvonixProp.setRecommend_app_title(recommend_app_title
						.getString("cn"));
				dalvonixProp
						.setRecommend_app_description(recommend_app_description
								.getString("cn"));
			} else {
				dalvonixProp.setRecommend_app_title(recommend_app_title
						.getString("en"));
				dalvonixProp
						.setRecommend_app_description(recommend_app_description
								.getString("en"));
			}

			dalvonixProp.setShare_app(resultParam.getString("share_app"));
			JSONObject share_app_description = resultParam
					.getJSONObject("share_app_description");
			JSONObject share_app_title = resultParam
					.getJSONObject("share_app_title");

			if (language.equals("cn")) {
				dalvonixProp.setShare_app_description(share_app_description
						.getString("cn"));
				dalvonixProp.setShare_app_title(share_app_title.getString("cn"));
			} else {
				dalvonixProp.setShare_app_description(share_app_description
						.getString("en"));
				dalvonixProp.setShare_app_title(share_app_title.getString("en"));
			}

			JSONObject share_picture_title = resultParam
					.getJSONObject("share_picture_title");
			JSONObject share_picture_description = resultParam
					.getJSONObject("share_picture_description");
			if (language.equals("cn")) {
				dalvonixProp
						.setShare_picture_description(share_picture_description
								.getString("cn"));
				dalvonixProp.setShare_picture_title(share_picture_title
						.getString("cn"));
			} else {
				dalvonixProp
						.setShare_picture_description(share_picture_description
								.getString("en"));
				dalvonixProp.setShare_picture_title(share_picture_title
						.getString("en"));
			}
			// The key is read as a long and must be present like the others.
			dalvonixProp.setRecoment_alert_time(resultParam
					.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return dalvonixProp;
	}

	/**
	 * Returns null for a rejected URL or any exception. A null stream from `httpGet` returns an
	 * empty list instead.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}

		ArrayList<DalvonixCategory> list = new ArrayList<DalvonixCategory>();
		try {
			InputStream isStream = HttpUtils.httpGet(url);
			if (isStream != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(isStream, "UTF-8");
				int eventType = parser.getEventType();
				DalvonixCategory entity = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category. Its section attribute
						// defaults to "Category" when `StringUtil.isNull` rejects it.
						if ("picturesource".equals(parser.getName())) {
							entity = new DalvonixCategory();
							String section = parser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							entity.setSection(section);
						}
						// Child tags are read only while an entity is open, so matching tags
						// outside a picturesource element are ignored.
						if (entity != null) {
							if ("title".equals(parser.getName())) {
								// `nextText` consumes the text and stops on the matching end tag,
								// which the following `next()` then moves past.
								entity.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								entity.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								entity.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								entity.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// The cover URL is rewritten by `StringUtil.reDoUrl` with "s48"
								// before it is stored.
								String cover = StringUtil.reDoUrl(
										parser.nextText(), "s48");
								entity.setCover(cover);
							} else if ("sourceurl".equals(parser.getName())) {
								entity.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								entity.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// Clearing the entity after adding it ensures later child tags cannot
							// modify a category already in the list.
							list.add(entity);
							entity = null;
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception exception) {
			AWLog.e(exception.getMessage());
			return null;
		}
		return list;
	}

	/**
	 * parse XML file
	 * 
	 * @param url
	 * @return the parsed wallpapers, or null on failure
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// Returns null when the stream is null or when a malformed URL, XML error or I/O error
		// occurs. The list is created on START_DOCUMENT, and each picture element adds one
		// wallpaper.
		try {
			ArrayList<DalvonixWallpaper> list = null;
			DalvonixWallpaper entity = null;
			InputStream isStream = HttpUtils.httpGet(url);
			if (isStream == null) {
				return null;
			} else {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(isStream, "UTF-8");

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						list = new ArrayList<DalvonixWallpaper>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							entity = new DalvonixWallpaper();
						}
						if (entity != null) {
							if ("thumbnail".equals(parser.getName())) {
								// Thumbnails are always rewritten with "s240", independent of
								// screen size.
								entity.thumbnail = StringUtil.reDoUrl(
										parser.nextText(), "s240");
							} else if ("fullpic".equals(parser.getName())) {
								// DH must already be set by DalvonixApp. For example, DH 720 gives
								// "s720".
								entity.fullpic = StringUtil.reDoUrl(
										parser.nextText(), "s" + DalvonixApp.DH);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							list.add(entity);
							entity = null;
						}
						break;
					}
					eventType = parser.next();
				}
				return list;
			}
		} catch (MalformedURLException e) {

		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// Reached only after a `MalformedURLException`, whose catch block is empty, so that
		// failure also yields null.
		return null;
	}

	/**
	 * A null result, or one of 10 or more characters, gives 0. Shorter text is parsed as an int,
	 * and non-numeric text also gives 0.
	 */
	public static int LoadPageCount(String url) {
		int pagecount = 0;
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);
		// Length is checked before trimming, so padding counts toward the limit. For example, "
		// 12\n" (length 4) parses to 12, and "-3" returns -3 unchanged.
		if (result != null && result.length() < 10) {
			try {
				pagecount = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				pagecount = 0;
			}
		}

		return pagecount;

	}

}
