/*
 * Fetches app settings and remote listings over HTTP and turns them into data objects. loadAppProp
 * reads a JSON settings document, getCategoryList and GetImageList pull-parse XML feeds into
 * category and wallpaper beans, and LoadPageCount reads a short numeric reply. Every method is
 * static and keeps no state. Failure shows up as null (or 0 for the page count) rather than an
 * exception, except for runtime exceptions in GetImageList. GetImageList sizes full pictures from
 * DalvonixApp.DH, so it depends on the application's onCreate having run.
 */
package com.dalvonix.foodwallpapers;

import android.util.Xml;

import com.dalvonix.foodwallpapers.data.DalvonixCategory;
import com.dalvonix.foodwallpapers.data.DalvonixProp;
import com.dalvonix.foodwallpapers.data.DalvonixWallpaper;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.HttpUtils;
import com.dalvonix.foodwallpapers.util.StringUtil;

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
	 * 加载app的参数
	 */
	public static DalvonixProp loadAppProp() {
		// Any missing key or wrong type throws inside the try, which discards the partly filled
		// object and returns null, so callers get every field or none.
		String json = HttpUtils.requestXML("http://settings.example/setting");
		DalvonixProp app = null;
		if (StringUtil.isNull(json)) {
			app = null;
		} else {
			// Only a default language of exactly "cn" selects the cn texts; every other language
			// value takes the en texts.
			String locale = Locale.getDefault().getLanguage();
			app = new DalvonixProp();
			try {
				JSONObject obj = new JSONObject(json);
				app.setRecommend_app(obj.getString("recommend_app"));
				app.setRecommend_app_version(obj
						.getString("recommend_app_version"));
				app.setRecommend_app_icon(obj.getString("recommend_app_icon"));
				JSONObject recommend_app_title = obj
						.getJSONObject("recommend_app_title");
				JSONObject recommend_app_description = obj
						.getJSONObject("recommend_app_description");
				if (locale.equals("cn")) {
					app.setRecommend_app_title(recommend_app_title
							.getString("cn"));
					app.setRecommend_app_description(recommend_app_description
							.getString("cn"));
				} else {
					app.setRecommend_app_title(recommend_app_title.getString("en"));
					app.setRecommend_app_description(recommend_app_description
							.getString("en"));
				}
				app.setShare_app(obj.getString("share_app"));
				JSONObject share_app_description = obj
						.getJSONObject("share_app_description");
				JSONObject share_app_title = obj
						.getJSONObject("share_app_title");
				if (locale.equals("cn")) {
					app.setShare_app_description(share_app_description
							.getString("cn"));
					app.setShare_app_title(share_app_title.getString("cn"));
				} else {
					app.setShare_app_description(share_app_description
							.getString("en"));
					app.setShare_app_title(share_app_title.getString("en"));
				}
				JSONObject share_picture_title = obj
						.getJSONObject("share_picture_title");
				JSONObject share_picture_description = obj
						.getJSONObject("share_picture_description");
				if (locale.equals("cn")) {
					app.setShare_picture_description(share_picture_description
							.getString("cn"));
					app.setShare_picture_title(share_picture_title
							.getString("cn"));
				} else {
					app.setShare_picture_description(share_picture_description
							.getString("en"));
					app.setShare_picture_title(share_picture_title
							.getString("en"));
				}
				app.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
			} catch (Exception e) {
				app = null;
			}
		}
		return app;
	}

	/**
	 * 取Category
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// Null or empty input per StringUtil.isNull returns null; a null stream from httpGet
		// leaves the empty list, so an empty result can mean either no entries or no response.
		ArrayList<DalvonixCategory> beans = null;
		if (StringUtil.isNull(url)) {
			return null;
		}
		beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(is, "UTF-8");
				int eventType = xmlPullParser.getEventType();
				DalvonixCategory bean = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new bean; when StringUtil.isNull
						// reports the section attribute, it is set to "Category".
						if ("picturesource".equals(xmlPullParser.getName())) {
							bean = new DalvonixCategory();
							String section = xmlPullParser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							bean.setSection(section);
						}
						// Tags outside a picturesource element are skipped because bean is null
						// there.
						if (bean == null) {
							break;
						}
						if ("title".equals(xmlPullParser.getName())) {
							// nextText reads the element's text and moves the parser onto its end
							// tag, so the next call to next continues after this element.
							bean.setTitle(xmlPullParser.nextText());
						} else if ("description".equals(xmlPullParser.getName())) {
							bean.setDescription(xmlPullParser.nextText());
						} else if ("query".equals(xmlPullParser.getName())) {
							bean.setQuery(xmlPullParser.nextText());
						} else if ("provider".equals(xmlPullParser.getName())) {
							bean.setProvider(xmlPullParser.nextText());
						} else if ("cover".equals(xmlPullParser.getName())) {
							// Cover URLs get the size token s48 from StringUtil.reDoUrl;
							// thumbnails in GetImageList use s240, and full pictures use s plus
							// DH.
							String cover = StringUtil
									.reDoUrl(xmlPullParser.nextText(), "s48");
							bean.setCover(cover);
						} else if ("sourceurl".equals(xmlPullParser.getName())) {
							bean.setSourceurl(xmlPullParser.nextText());
						} else if ("channelid".equals(xmlPullParser.getName())) {
							bean.setChannelid(xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						// A bean is added only on its closing picturesource tag; any exception
						// during parsing turns the whole result into null.
						if ("picturesource".equals(xmlPullParser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
					eventType = xmlPullParser.next();
				}
			}
		} catch (Exception ex) {
			AWLog.e(ex.getMessage());
			beans = null;
		}
		return beans;
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {

		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}

			XmlPullParser xmlPullParser = Xml.newPullParser();

			xmlPullParser.setInput(is, "UTF-8");

			int eventType = xmlPullParser.getEventType();
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, the parser's first event, so it
					// already exists before any picture end tag adds to it.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(xmlPullParser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean == null) {
						break;
					}
					if ("thumbnail".equals(xmlPullParser.getName())) {
						String thumbnail = StringUtil.reDoUrl(xmlPullParser
								.nextText(), "s240");
						bean.thumbnail = thumbnail;
					} else if ("fullpic".equals(xmlPullParser.getName())) {
						// DH is 480 or 720, so the size token is s480 or s720.
						String fullpic = StringUtil.reDoUrl(xmlPullParser
								.nextText(), "s" + DalvonixApp.DH);
						bean.fullpic = fullpic;
					} 
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(xmlPullParser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				eventType = xmlPullParser.next();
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

	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Replies of 10 or more characters count as no number and give 0, like null and
		// non-numeric text; "12" gives 12 and "abc" gives 0. At most 9 digits means any value fits
		// in an int, since 999999999 is below 2147483647.
		if (result == null || result.length() >= 10) {
			return 0;
		}
		try {
			return Integer.parseInt(result);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
