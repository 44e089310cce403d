/*
 * Fetches and parses the app's remote data through HttpUtils: a JSON settings document into a
 * DalvonixProp, XML category and wallpaper lists into beans, and a plain-text page count. Each
 * method is static and returns null or 0 for the failures it catches instead of throwing, so
 * callers must check the result. Both XML parsers walk pull-parser events: they open a bean on its
 * start tag, fill it from child tags, and add it to the list on its end tag.
 */
package com.dalvonix.meganfoxwallpapers;

import android.util.Xml;

import com.dalvonix.meganfoxwallpapers.data.DalvonixCategory;
import com.dalvonix.meganfoxwallpapers.data.DalvonixProp;
import com.dalvonix.meganfoxwallpapers.data.DalvonixWallpaper;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.HttpUtils;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;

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
	 * @describe success return Object or false null
	 * @return the loaded settings, or null on failure
	 */
	public static DalvonixProp loadAppProp() {
		// Any missing key or wrong type throws inside the try and leaves bean null, so a
		// half-filled DalvonixProp is never returned.
		DalvonixProp bean = null;
		String url = "http://wallpapers.example/setting";
		String result = HttpUtils.requestXML(url);
		if (!StringUtil.isNull(result)) {
			DalvonixProp prop = new DalvonixProp();
			JSONObject obj;
			String lg = Locale.getDefault().getLanguage();
			try {
				obj = new JSONObject(result);
				prop.setRecommend_app(obj.getString("recommend_app"));
				prop.setRecommend_app_version(obj
						.getString("recommend_app_version"));
				prop.setRecommend_app_icon(obj.getString("recommend_app_icon"));
				JSONObject jtit = obj.getJSONObject("recommend_app_title");
				JSONObject jdes = obj.getJSONObject("recommend_app_description");
				
				// Only the language code "cn" selects the cn texts; every other locale reads en,
				// and the chosen key must exist.
				if (lg.equals("cn")) {
					prop.setRecommend_app_title(jtit.getString("cn"));
					prop.setRecommend_app_description(jdes.getString("cn"));
				} else {
					prop.setRecommend_app_title(jtit.getString("en"));
					prop.setRecommend_app_description(jdes.getString("en"));
				}
				prop.setShare_app(obj.getString("share_app"));
				JSONObject jdesApp = obj.getJSONObject("share_app_description");
				JSONObject jtitApp = obj.getJSONObject("share_app_title");

				if (lg.equals("cn")) {
					prop.setShare_app_description(jdesApp.getString("cn"));
					prop.setShare_app_title(jtitApp.getString("cn"));
				} else {
					prop.setShare_app_description(jdesApp.getString("en"));
					prop.setShare_app_title(jtitApp.getString("en"));
				}
				
				JSONObject jtitPicture = obj
						.getJSONObject("share_picture_title");
				JSONObject jdesPicture = obj
						.getJSONObject("share_picture_description");

				if (lg.equals("cn")) {

					prop.setShare_picture_description(jdesPicture
							.getString("cn"));
					prop.setShare_picture_title(jtitPicture.getString("cn"));
				} else {
					prop.setShare_picture_description(jdesPicture
							.getString("en"));
					prop.setShare_picture_title(jtitPicture.getString("en"));
				}
				// Read last, as a long. getLong also accepts a numeric string.
				prop.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
				bean = prop;
			} catch (Exception e) {
				// incomplete or malformed settings: return null
			}
		}
		return bean;
	}

	/**
	 * @describe parses the category list at the given url
	 * @param url
	 * @return the categories, or null on failure
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// A url that StringUtil.isNull rejects gives null before any request is made.
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> array = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory category = null;
			InputStream is = HttpUtils.httpGet(url);
			// A null stream skips parsing and returns the empty list rather than null. Only a
			// caught exception gives null.
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(is, "UTF-8"); // 设置输入流
												// 并指明编码方式
				int eventType = parser.getEventType();
				String name = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// section falls back to "Category" when StringUtil.isNull rejects the
						// attribute, as with a bare <picturesource>.
						if ("picturesource".equals(parser.getName())) {
							category = new DalvonixCategory();
							 name =parser.getAttributeValue(null,"section");
							  if(StringUtil.isNull(name)){
								  name ="Category";
							  }
							category.setSection(name);
							 
						}
						// Child tags are read only between a picturesource start tag and its end
						// tag. nextText consumes the text and stops on the child's end tag, so
						// that END_TAG never reaches the switch.
						if (category != null) {
							if ("title".equals(parser.getName())) {
								category.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								category.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								category.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								category.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// name is reused here to hold the cover text, which is then
								// rewritten by reDoUrl with "s48".
								name = parser.nextText();
								name = StringUtil.reDoUrl(name,
										"s48");
								category.setCover(name);
							} else if ("sourceurl".equals(parser.getName())) {
								category.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								category.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// Adds the finished category and clears it, so child tags after it are
							// ignored until the next picturesource.
							array.add(category);
							category = null;
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			array = null;
		}
		return array;
	}

	/**
	 * Parses the wallpaper list at the given url; returns null on failure.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> list = null;
		DalvonixWallpaper bean = null;
		InputStream is = null;
		XmlPullParser parser = null;
		try {
			is = HttpUtils.httpGet(url);
			// Unlike getCategoryList, a null stream here returns null.
			if (is == null) {
				return null;
			}
			parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created on START_DOCUMENT, the first event, so it exists before
					// any picture end tag adds to it.
					list = new ArrayList<DalvonixWallpaper>();

					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					// Tags outside a picture element are skipped.
					if (bean == null) {
						break;
					}
					if ("thumbnail".equals(parser.getName())) {
						bean.thumbnail = StringUtil.reDoUrl(
								parser.nextText(), "s240");
						break;
					}
					if ("fullpic".equals(parser.getName())) {
						// The size token is "s" plus DH, for example "s720" in the 480x720 class
						// or "s480" in the small class. Thumbnails use a fixed "s240".
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(),
								"s" + DalvonixApp.DH);
						break;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						list.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
			}
			// Only the three checked exceptions below are caught; runtime exceptions reach the
			// caller.
			return list;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 
	 * @return the page count, or 0 if the response is missing or too long
	 * 
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Text other than digits gives 0. Under 10 characters means at most 999999999, which fits
		// in an int; e.g. "12" returns 12.
		if (result != null && result.length() < 10) {
			try {
				// trim runs after the length check, so whitespace counts toward the limit: "12\n"
				// passes and parses to 12.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}


}
