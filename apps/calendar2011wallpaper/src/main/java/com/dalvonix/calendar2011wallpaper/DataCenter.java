/*
 * Fetches remote data over HTTP and turns it into the app's data objects: a JSON settings document
 * into a DalvonixProp, category XML into DalvonixCategory lists, picture XML into
 * DalvonixWallpaper lists, and a plain-text number into a page count. The methods are static and
 * share no state. Both XML readers follow the same pull-parser pattern: an opening element starts
 * a bean, its child elements fill it, and the matching closing element appends it to the list.
 * Failures the methods catch come back as null or 0 rather than as exceptions.
 */
package com.dalvonix.calendar2011wallpaper;

import android.util.Xml;

import com.dalvonix.calendar2011wallpaper.data.DalvonixCategory;
import com.dalvonix.calendar2011wallpaper.data.DalvonixProp;
import com.dalvonix.calendar2011wallpaper.data.DalvonixWallpaper;
import com.dalvonix.calendar2011wallpaper.util.AWLog;
import com.dalvonix.calendar2011wallpaper.util.HttpUtils;
import com.dalvonix.calendar2011wallpaper.util.StringUtil;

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
	 * Any missing key or malformed JSON ends in the catch and yields null, so callers never get a
	 * partly filled prop. Localized fields use the "cn" entry only when the default language code
	 * is exactly "cn"; every other language reads "en".
	 */
	public static DalvonixProp loadAppProp() {
		// 对应setting文件
		String result = HttpUtils.requestXML("http://config.host-b.example/setting");
		if (StringUtil.isNull(result)) {
			return null;
		}
		String language = Locale.getDefault().getLanguage();
		DalvonixProp prop = new DalvonixProp();
		try {
			JSONObject json = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json
					.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			JSONObject recommend_app_title = json
					.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description = json
					.getJSONObject("recommend_app_description");
			if (language.equals("cn")) {
				prop.setRecommend_app_title(recommend_app_title
						.getString("cn"));
				prop.setRecommend_app_description(recommend_app_description
						.getString("cn"));
			} else {
				prop.setRecommend_app_title(recommend_app_title
						.getString("en"));
				prop.setRecommend_app_description(recommend_app_description
						.getString("en"));
			}

			prop.setShare_app(json.getString("share_app"));
			JSONObject share_app_description = json
					.getJSONObject("share_app_description");
			JSONObject share_app_title = json
					.getJSONObject("share_app_title");
			if (language.equals("cn")) {
				prop.setShare_app_description(share_app_description.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			} else {
				prop.setShare_app_description(share_app_description
						.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}

			JSONObject share_picture_title = json
					.getJSONObject("share_picture_title");
			JSONObject share_picture_description = json
					.getJSONObject("share_picture_description");
			if (language.equals("cn")) {
				prop.setShare_picture_description(share_picture_description.getString("cn"));
				prop.setShare_picture_title(share_picture_title.getString("cn"));
			} else {
				prop.setShare_picture_description(share_picture_description.getString("en"));
				prop.setShare_picture_title(share_picture_title.getString("en"));
			}
			// The interval is read as a long; a value that is not numeric also ends in null
			// through the catch.
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return prop;
	}
	/**
	 * Returns null when StringUtil.isNull accepts the url or on any exception, and an empty list
	 * when HttpUtils returns no stream.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if (StringUtil.isNull(url)) {
			return null;
		}
		DalvonixCategory bean = null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		InputStream is;
		try {
			is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int type = parser.getEventType();
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section = parser.getAttributeValue(null, "section");
							// Without a section attribute the category is grouped under
							// "Category".
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							bean.setSection(section);
						}
						// Child tags are read only while a picturesource element is open; nextText
						// moves the parser to that child's end tag, so the following next call
						// continues after it.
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
								bean.setCover(StringUtil.reDoUrl(parser
										.nextText(),"s48"));
							} else if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// Clearing the bean after adding it makes child tags that appear
							// outside any picturesource element be ignored.
							beans.add(bean);
							bean = null;
						}
						break;
					}
					type = parser.next();
				}
			}
			return beans;
		} catch (Exception e) {
			AWLog.e(e.getMessage());
		}
		return null;
	}
	
	/**
	 * get picture infomation
	 * 
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// The list is created at START_DOCUMENT, so a readable document with no picture elements
		// gives an empty list rather than null. A null stream, a malformed URL, or XML and IO
		// errors give null; other runtime exceptions are not caught here.
		DalvonixWallpaper bean = null;
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			InputStream is;
			is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int type = parser.getEventType();
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:
						beans = new ArrayList<DalvonixWallpaper>();

						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							bean = new DalvonixWallpaper();

						}
						if (bean != null) {
							if ("thumbnail".equals(parser.getName())) {
								// Thumbnails always use the fixed "s240" token, whatever the
								// screen bucket.
								bean.thumbnail = StringUtil.reDoUrl(parser
										.nextText(), "s240");
							} else if ("fullpic".equals(parser.getName())) {
								// The size token follows the screen bucket: DH 720 gives "s720".
								// DalvonixApp.onCreate must therefore have run first.
								bean.fullpic = StringUtil.reDoUrl(parser
										.nextText(), "s" + DalvonixApp.DH);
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
					type = parser.next();
				}
				return beans;
			}
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/**
	 * get total pageCount
	 * 
	 * @param url
	 * @return
	 */
	public static  int LoadPageCount(String url) {
		// Only responses shorter than 10 characters are parsed, so at most 9 digits, which always
		// fits in an int. Null, longer or non-numeric text gives 0.
		String result;
		result = HttpUtils.requestXML(url);
		AWLog.i("result:"+result);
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
