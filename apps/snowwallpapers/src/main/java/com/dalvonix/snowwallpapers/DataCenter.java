/*
 * Fetches remote data over HTTP through HttpUtils and turns it into the app's data objects. A JSON
 * settings document becomes a DalvonixProp with texts picked by language, an XML category feed
 * becomes DalvonixCategory objects, an XML picture feed becomes DalvonixWallpaper objects, and a
 * short text response becomes a page count. Failures give null, or 0 for the page count.
 * GetImageList reads DalvonixApp.DH, so the Application's onCreate must already have run.
 */
package com.dalvonix.snowwallpapers;

import android.util.Xml;

import com.dalvonix.snowwallpapers.data.DalvonixCategory;
import com.dalvonix.snowwallpapers.data.DalvonixProp;
import com.dalvonix.snowwallpapers.data.DalvonixWallpaper;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.HttpUtils;
import com.dalvonix.snowwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	// 设置
	public static DalvonixProp loadAppProp() {
		// An empty or null response gives null before any parsing.
		String str = HttpUtils.requestXML("http://config.example/setting");
		if (StringUtil.isNull(str))
			return null;
		DalvonixProp prop = null;

		String lan = Locale.getDefault().getLanguage();
		prop = new DalvonixProp();
		// Any missing key or bad JSON throws inside this block, and the catch then discards the
		// whole object, so callers get either a fully filled prop or null.
		try {
			JSONObject mainJson = new JSONObject(str);
			prop.setRecommend_app(mainJson.getString("recommend_app"));
			prop.setRecommend_app_version(mainJson.getString("recommend_app_version"));
			prop.setRecommend_app_icon(mainJson.getString("recommend_app_icon"));

			JSONObject recommendTitle = mainJson.getJSONObject("recommend_app_title");
			JSONObject recommendDesc = mainJson.getJSONObject("recommend_app_description");
			// Only the language code "cn" takes the "cn" texts; every other language reads the
			// "en" entries.
			if (lan.equals("cn")) {
				prop.setRecommend_app_title(recommendTitle.getString("cn"));
				prop.setRecommend_app_description(recommendDesc.getString("cn"));
			} else {
				prop.setRecommend_app_title(recommendTitle.getString("en"));
				prop.setRecommend_app_description(recommendDesc.getString("en"));
			}
			prop.setShare_app(mainJson.getString("share_app"));
			JSONObject shareTitle = mainJson.getJSONObject("share_app_description");
			JSONObject shareDesc = mainJson.getJSONObject("share_app_title");
			if (lan.equals("cn")) {
				prop.setShare_app_description(shareTitle.getString("cn"));
				prop.setShare_app_title(shareDesc.getString("cn"));
			} else {
				prop.setShare_app_description(shareTitle.getString("en"));
				prop.setShare_app_title(shareDesc.getString("en"));
			}
			JSONObject sharePicTitle = mainJson.getJSONObject("share_picture_title");
			JSONObject sharePicDesc = mainJson.getJSONObject("share_picture_description");
			if (lan.equals("cn")) {
				prop.setShare_picture_description(sharePicDesc.getString("cn"));
				prop.setShare_picture_title(sharePicTitle.getString("cn"));
			} else {
				prop.setShare_picture_description(sharePicDesc.getString("en"));
				prop.setShare_picture_title(sharePicTitle.getString("en"));
			}

			// Read last, so it is set only when every text field above parsed.
			prop.setRecoment_alert_time(mainJson.getLong("recomment_alert_time"));
		} catch (Exception e) {
			prop = null;
		}
		return prop;
	}

	/**
	 * The str argument is the feed URL. A null or empty URL gives null.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String str) {
		if (StringUtil.isNull(str))
			return null;

		ArrayList<DalvonixCategory> rets = new ArrayList<DalvonixCategory>();
		DalvonixCategory category = null;
		try {
			InputStream in = HttpUtils.httpGet(str);
			if (in != null) {

				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element opens a new category, and its section
						// attribute defaults to "Category" when absent or empty.
						if ("picturesource".equals(parser.getName())) {
							category = new DalvonixCategory();
							String section = parser.getAttributeValue(null, "section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							category.setSection(section);
						}
						// Child tags are read only while a category is open, so matching tags
						// outside a picturesource are ignored.
						if (category != null) {
							if ("title".equals(parser.getName())) {
								// nextText reads the element's text and moves the parser to its
								// end tag, so the END_TAG case sees that child's end and not the
								// parent's.
								category.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								category.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								category.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								category.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								String cover = parser.nextText();
								cover = StringUtil.reDoUrl(cover, "s48");
								category.setCover(cover);
							} else if ("sourceurl".equals(parser.getName())) {
								category.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								category.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// The category joins the list only when its closing tag is seen.
							rets.add(category);
							category = null;
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			rets = null;
		}
		return rets;
	}

	/**
	 * The str argument is the feed URL. A null stream or a parse or IO error gives null. Other
	 * runtime exceptions are not caught here and reach the caller.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String str) {
		ArrayList<DalvonixWallpaper> rets = null;
		DalvonixWallpaper pic = null;
		try {
			InputStream in = HttpUtils.httpGet(str);
			if (in == null)
				return null;
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at the start of the document, before any picture can be
					// added to it.
					rets = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName()))
						pic = new DalvonixWallpaper();
					// Tags outside a picture element are skipped until the next picture tag opens
					// one.
					if (pic == null)
						break;
					if ("thumbnail".equals(parser.getName())) {
						String thumbnail = parser.nextText();
						// Thumbnails always get the "s240" size token, while full pictures get one
						// based on the screen height.
						thumbnail = StringUtil.reDoUrl(thumbnail, "s240");
						pic.thumbnail = thumbnail;
					} else if ("fullpic".equals(parser.getName())) {
						String fullpic = parser.nextText();
						// Depends on DalvonixApp.DH being set in onCreate, which gives "s720" or
						// "s480".
						fullpic = StringUtil.reDoUrl(fullpic, "s" + DalvonixApp.DH);
						pic.fullpic = fullpic;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						rets.add(pic);
						pic = null;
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

		return rets;
	}

	/**
	 * A response shorter than 10 characters is read as the page count, for example "12" gives 12.
	 * A null or longer response gives 0, and so does a short non-numeric body.
	 */
	public static int LoadPageCount(String url) {
		String result = HttpUtils.requestXML(url);
		// 返回结果小于10标示只有页数
		int count = 0;
		AWLog.i("result:" + result);
		if (result != null) {
			if (result.length() < 10) {
				try {
					// Trimming lets a body such as "12\n" parse as 12.
					count = Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					count = 0;
				}
			}
		}
		return count;
	}
}
