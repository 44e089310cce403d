/*
 * Fetches remote data over HTTP and turns it into model objects: a page count from a short text
 * body, wallpaper and category lists from XML, and app properties from JSON. Failures come back as
 * 0, as null or, for a category request with no stream, as an empty list, rather than as
 * exceptions. The XML methods build one object per enclosing element and read child elements only
 * while that object is open.
 */
package com.dalvonix.ladygagawallpapers;

import android.util.Xml;

import com.dalvonix.ladygagawallpapers.data.DalvonixCategory;
import com.dalvonix.ladygagawallpapers.data.DalvonixProp;
import com.dalvonix.ladygagawallpapers.data.DalvonixWallpaper;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.HttpUtils;
import com.dalvonix.ladygagawallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Connection center for getting data.
 * 
 */
public class DataCenter {
	/**
	 * Load the page count from the given URL.
	 */
	public static int LoadPageCount(String createUrl) {
		// A body of 10 or more characters counts as 0 pages, and so does a shorter body that is
		// not a number.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		try {
			// A null body gives 0. The length test uses the untrimmed text, so "12\n" passes and
			// parses to 12 after trim.
			return result == null ? 0 : result.length() < 10 ? Integer
					.parseInt(result.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * getting xml resouce. and then to parse the XML to model lists
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String createUrl) {
		// Stays null unless the parser reports START_DOCUMENT, which is the first event after
		// setInput.
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			DalvonixWallpaper bean = null;
			InputStream is = HttpUtils.httpGet(createUrl);
			// A null stream gives null, the same result as a parse or I/O failure.
			if (is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					// Each picture element starts a new bean; thumbnail and fullpic tags outside a
					// picture are ignored because bean is null there.
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}

					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							// nextText consumes the element's text and stops on its end tag, so
							// the next() at the bottom of the loop moves past this element.
							String smlPhoto = StringUtil.reDoUrl(parser
									.nextText(), "s240");
							bean.thumbnail = smlPhoto;
						} else if ("fullpic".equals(parser.getName())) {
							// The size token follows the display target: DH 720 gives "s720".
							// Thumbnails use the fixed "s240".
							String origPhoto = StringUtil.reDoUrl(parser
									.nextText(), "s" + DalvonixApp.DH);
							bean.fullpic = origPhoto;
						}
					}

					break;
				case XmlPullParser.END_TAG:
					// The bean is stored only when its picture element closes, then cleared so
					// stray tags before the next picture are skipped.
					if ("picture".equals(parser.getName())) {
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
	 * get the category list. and there are full information
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// A URL that StringUtil.isNull flags gives null. A null stream gives an empty list, and
		// any exception while parsing gives null.
		if (StringUtil.isNull(url))
			return null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();

		try {
			DalvonixCategory bean = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
		
							break;
						case XmlPullParser.START_TAG:
							// Each picturesource element opens a new category; when
							// StringUtil.isNull flags the section attribute, it defaults to
							// "Category".
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(
										null, "section");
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
		
									// The cover uses the "s48" size token, smaller than the "s240"
									// used for wallpaper thumbnails.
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
		
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			beans = null;
		}

		return beans;
	}

	/**
	 * get app's properties
	 */
	public static DalvonixProp loadAppProp() {
		DalvonixProp app;
		// The body is parsed as JSON below; a body that StringUtil.isNull flags gives null.
		String result = HttpUtils.requestXML("http://config.provider.example/setting");
		if (StringUtil.isNull(result))
			app = null;
		else {
			// Only the language code "cn" selects the "cn" texts; any other language uses the "en"
			// entry of each localized object.
			String locale = Locale.getDefault().getLanguage();
			app = new DalvonixProp();
			try {
				// getString, getJSONObject and getLong throw when a key is missing, so a single
				// absent field makes the whole result null rather than partly filled.
				JSONObject json = new JSONObject(result);
				app.setRecommend_app(json.getString("recommend_app"));
				app.setRecommend_app_version(json
						.getString("recommend_app_version"));
				app.setRecommend_app_icon(json.getString("recommend_app_icon"));

				JSONObject recommend_app_titles = json
						.getJSONObject("recommend_app_title");

				JSONObject recommend_app_descriptions = json
						.getJSONObject("recommend_app_description");
				if (locale.equals("cn")) {
					app.setRecommend_app_title(recommend_app_titles
							.getString("cn"));
					app.setRecommend_app_description(recommend_app_descriptions
							.getString("cn"));
				} else {
					app.setRecommend_app_title(recommend_app_titles
							.getString("en"));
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
					app.setShare_picture_title(share_picture_titles
							.getString("cn"));
				} else {
					app.setShare_picture_description(share_picture_descriptions
							.getString("en"));
					app
							.setShare_picture_title(share_picture_titles
									.getString("en"));
				}

				app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			} catch (Exception e) {
				app = null;
			}
		}
		return app;
	}
}
