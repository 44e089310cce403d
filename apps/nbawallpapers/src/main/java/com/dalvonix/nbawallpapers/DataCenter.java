/*
 * Static helpers that fetch remote data through HttpUtils and parse it. loadAppProp reads a JSON
 * settings object into a DalvonixProp, picking localized strings. getCategoryList and GetImageList
 * walk XML with a pull parser and collect one object per element. LoadPageCount reads a short
 * numeric reply. Failures are reported as null or 0 rather than thrown, except runtime errors that
 * GetImageList does not catch.
 */
package com.dalvonix.nbawallpapers;

import android.util.Xml;

import com.dalvonix.nbawallpapers.data.DalvonixCategory;
import com.dalvonix.nbawallpapers.data.DalvonixProp;
import com.dalvonix.nbawallpapers.data.DalvonixWallpaper;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.HttpUtils;
import com.dalvonix.nbawallpapers.util.StringUtil;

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
	 * 下载推荐应用属性信息
	 */
	public static DalvonixProp loadAppProp() {

		// Any missing key or malformed JSON is caught below and discards the whole object, so the
		// result is either complete or null.
		DalvonixProp prop = null;

		String result = HttpUtils.requestXML("http://wallpapers.example/setting");
		if (StringUtil.isNull(result)) {
			return prop;
		}
		// Localized fields use the "cn" entry only when the language code is "cn", and the "en"
		// entry for every other language.
		String lan = Locale.getDefault().getLanguage();
		try {
			prop = new DalvonixProp();

			JSONObject jObject = new JSONObject(result);

			prop.setRecommend_app(jObject.getString("recommend_app"));

			prop
					.setRecommend_app_version(jObject
							.getString("recommend_app_version"));

			prop.setRecommend_app_icon(jObject.getString("recommend_app_icon"));

			JSONObject recommend_app_title = jObject
					.getJSONObject("recommend_app_title");

			JSONObject recommend_app_description = jObject
					.getJSONObject("recommend_app_description");

			if (lan.equals("cn")) {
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

			prop.setShare_app(jObject.getString("share_app"));

			JSONObject share_app_description = jObject
					.getJSONObject("share_app_description");
			JSONObject share_app_title = jObject
					.getJSONObject("share_app_title");

			if (lan.equals("cn")) {
				prop.setShare_app_description(share_app_description
						.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			} else {
				prop.setShare_app_description(share_app_description
						.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}

			JSONObject share_picture_title = jObject
					.getJSONObject("share_picture_title");

			JSONObject share_picture_description = jObject
					.getJSONObject("share_picture_description");

			if (lan.equals("cn")) {
				prop.setShare_picture_description(share_picture_description
						.getString("cn"));
				prop.setShare_picture_title(share_picture_title
						.getString("cn"));
			} else {
				prop.setShare_picture_description(share_picture_description
						.getString("en"));
				prop.setShare_picture_title(share_picture_title
						.getString("en"));
			}
			
			// A missing or non-numeric recomment_alert_time also makes the whole result null.
			prop.setRecoment_alert_time(jObject.getLong("recomment_alert_time"));

		} catch (Exception e) {
			prop = null;
		}

		return prop;

	}

	/**
	 * 得到所有的分类
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String categoryUrl) {

		if (StringUtil.isNull(categoryUrl)) {
			return null;
		}

		// A null stream from HttpUtils skips parsing and returns this empty list. A parse or read
		// error returns null instead.
		ArrayList<DalvonixCategory> types = new ArrayList<DalvonixCategory>();

		try {

			InputStream inputStream = null;
			inputStream = HttpUtils.httpGet(categoryUrl);

			if (inputStream != null) {

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");

				int eventType = parser.getEventType();
				DalvonixCategory type = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category, and section defaults
						// to "Category" when the attribute is missing or empty.
						if ("picturesource".equals(parser.getName())) {
							type = new DalvonixCategory();
							String section = parser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							type.setSection(section);
						}

						// Child tags are recorded only inside a picturesource element. nextText
						// consumes the element's text and its end tag.
						if (type != null) {
							if ("title".equals(parser.getName())) {
								type.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								type.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								type.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								type.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								String url = parser.nextText();
								url = StringUtil.reDoUrl(url, "s48");
								type.setCover(url);
							} else if ("sourceurl".equals(parser.getName())) {
								type.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								type.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// The category is added when its end tag arrives, then cleared so that
							// tags outside any picturesource element are ignored.
							types.add(type);
							type = null;
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {

			AWLog.e(e.getMessage());
			types = null;
		}
		return types;
	}

	/**
	 * A null stream or a checked parse or read error gives null. Any other exception propagates to
	 * the caller.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		try {

			InputStream in = null;
			in = HttpUtils.httpGet(url);

			if (in == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			DalvonixWallpaper bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at the start of the document, so a feed with no picture
					// elements returns an empty list.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}

					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							bean.thumbnail = StringUtil.reDoUrl(parser
									.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The size token comes from DalvonixApp.DH, for example "s720". Before
							// DalvonixApp.onCreate has run, DH is 0 and the token is "s0".
							bean.fullpic = StringUtil.reDoUrl(parser
									.nextText(), "s" + DalvonixApp.DH);
						}
					}

					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						// A picture is added only at its end tag. Thumbnail and fullpic stay unset
						// if their tags were missing.
						beans.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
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
	 * 加载相关页数
	 */
	public static int LoadPageCount(String url) {
		String result;
		result = HttpUtils.requestXML(url);
		AWLog.i("result:"+result);
		// A reply shorter than 10 characters is parsed as the count, e.g. "12" gives 12. A short
		// non-numeric reply, a null or a longer reply gives 0.
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

}
