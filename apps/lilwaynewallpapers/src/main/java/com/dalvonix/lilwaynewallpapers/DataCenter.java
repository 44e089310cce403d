/*
 * Fetches remote data over HTTP through HttpUtils and turns it into model objects. loadAppProp
 * parses a JSON settings document into a DalvonixProp. getCategoryList and GetImageList walk XML
 * with a pull parser to build category and wallpaper lists, and LoadPageCount reads a bare number.
 * The methods are static and keep no state between calls; most failures come back as null, an
 * empty list or 0.
 */
package com.dalvonix.lilwaynewallpapers;

import android.util.Xml;

import com.dalvonix.lilwaynewallpapers.data.DalvonixCategory;
import com.dalvonix.lilwaynewallpapers.data.DalvonixProp;
import com.dalvonix.lilwaynewallpapers.data.DalvonixWallpaper;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.HttpUtils;
import com.dalvonix.lilwaynewallpapers.util.StringUtil;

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
	 * Any missing key or non-JSON body throws inside the try, and the catch discards the
	 * half-filled object. Callers therefore get either a prop with every setter applied or null. A
	 * body that StringUtil.isNull rejects also yields null.
	 */
	public static DalvonixProp loadAppProp() {
		String strxml = HttpUtils.requestXML("http://settings.example/setting");
		
		DalvonixProp prop = null;
		
		if(!StringUtil.isNull(strxml)){
			// Only the language code cn selects the cn texts. Every other language reads the en
			// entries of the three localized objects.
			String lang = Locale.getDefault().getLanguage();
			prop = new DalvonixProp();
			try {
				JSONObject json = new JSONObject(strxml);
				prop.setRecommend_app(json.getString("recommend_app"));
				prop.setRecommend_app_version(json.getString("recommend_app_version"));
				prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
				
				JSONObject recommend_app_title = json.getJSONObject("recommend_app_title");
				JSONObject recommend_app_description = json.getJSONObject("recommend_app_description");
				
				if (lang.equals("cn")) {
					prop.setRecommend_app_title(recommend_app_title.getString("cn"));
					prop.setRecommend_app_description(recommend_app_description.getString("cn"));
				} else {
					prop.setRecommend_app_title(recommend_app_title.getString("en"));
					prop.setRecommend_app_description(recommend_app_description.getString("en"));
				}

				prop.setShare_app(json.getString("share_app"));
				
				JSONObject share_app_description = json.getJSONObject("share_app_description");
				JSONObject share_app_title = json.getJSONObject("share_app_title");
				if (lang.equals("cn")) {
					prop.setShare_app_description(share_app_description.getString("cn"));
					prop.setShare_app_title(share_app_title.getString("cn"));
				} else {
					prop.setShare_app_description(share_app_description.getString("en"));
					prop.setShare_app_title(share_app_title.getString("en"));
				}
				
				JSONObject share_picture_title = json.getJSONObject("share_picture_title");
				JSONObject share_picture_description = json.getJSONObject("share_picture_description");
				
				if (lang.equals("cn")) {
					prop.setShare_picture_description(share_picture_description.getString("cn"));
					prop.setShare_picture_title(share_picture_title.getString("cn"));
				} else {
					prop.setShare_picture_description(share_picture_description.getString("en"));
					prop.setShare_picture_title(share_picture_title.getString("en"));
				}
				prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			} catch (Exception e) {
				prop = null;
			}
		}
		return prop;
	}
	
	
	/**
	 * Returns null for an empty url or for any parse or IO error, but an empty list when
	 * HttpUtils.httpGet yields no stream.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		
		if (StringUtil.isNull(url)) return null;
		
		XmlPullParser parser;
		ArrayList<DalvonixCategory> _DalvonixList = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory tb = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is == null)
				return _DalvonixList;
			parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Each picturesource element starts a new category. A missing or empty section
					// attribute falls back to Category.
					if ("picturesource".equals(parser.getName())) {
						tb = new DalvonixCategory();
						String section = parser.getAttributeValue(null,
								"section");
						if (StringUtil.isNull(section)) {
							section = "Category";
						}
						tb.setSection(section);
					}

					// Child tags are read only while a picturesource is open, so tags outside one
					// are ignored. nextText consumes the element's text and moves to its end tag.
					if (tb != null) {

						if ("title".equals(parser.getName())) {
							tb.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							tb.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							tb.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							tb.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							// The cover URL passes through StringUtil.reDoUrl with the size token
							// s48, while GetImageList uses s240 for thumbnails.
							String cover = StringUtil.reDoUrl(parser
									.nextText(), "s48");
							tb.setCover(cover);
						} else if ("sourceurl".equals(parser.getName())) {
							tb.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							tb.setChannelid(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// A category joins the list only when its closing tag is reached.
					if ("picturesource".equals(parser.getName())) {
						_DalvonixList.add(tb);
						tb = null;
					}
					break;
				}

				eventType = parser.next();
			}
			return _DalvonixList;

		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
	}
	
	

	/**
	 * Parses one page of wallpapers. It returns null when no stream arrives or on a malformed URL,
	 * XML or IO error, and otherwise a list with one entry per picture element.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			DalvonixWallpaper tb = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(is, "UTF-8");
			ArrayList<DalvonixWallpaper> _list = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created on START_DOCUMENT, the first event getEventType reports,
					// so it exists before any picture end tag adds to it.
					_list = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						tb = new DalvonixWallpaper();
					}

					if (tb != null) {

						if ("thumbnail".equals(parser.getName())) {
							String s = StringUtil.reDoUrl(parser
									.nextText(), "s240");
							tb.thumbnail = s;
						} else if ("fullpic".equals(parser.getName())) {
							// Full pictures ask for a size token based on the display height, so
							// DH 720 gives s720 and DH 480 gives s480.
							String s = StringUtil.reDoUrl(parser.nextText(),
									"s" + DalvonixApp.DH);
							tb.fullpic = s;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						_list.add(tb);
						tb = null;
					}

					break;
				}

				eventType = parser.next();
			}
			return _list;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return null;
	}
	

	/**
	 * Returns the number of pages that url reports as plain text, with 0 standing for no answer or
	 * an unreadable one.
	 */
	public static int LoadPageCount(String url) {

		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);

		// Only bodies under 10 characters are parsed, so up to 9 digits always fit in an int, e.g.
		// "12" gives 12. A short body that is not a plain number, a null or a longer body gives 0.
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
