/*
 * Fetches and parses remote data for the app: loadAppProp reads the JSON settings document,
 * getCategoryList and GetImageList read XML feeds with a pull parser, and LoadPageCount reads a
 * bare number. The methods are static and share no state; each one opens its own request through
 * HttpUtils. Failures come back as return values rather than exceptions: null or 0, and for
 * getCategoryList an empty list when no stream comes back.
 */
package com.dalvonix.funnyquotespics;

import android.util.Xml;

import com.dalvonix.funnyquotespics.data.DalvonixCategory;
import com.dalvonix.funnyquotespics.data.DalvonixProp;
import com.dalvonix.funnyquotespics.data.DalvonixWallpaper;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.HttpUtils;
import com.dalvonix.funnyquotespics.util.StringUtil;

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
	 * Returns null when the response is empty or when any expected key is missing or has the wrong
	 * type, because the single catch throws away the half-filled object.
	 */
	public static DalvonixProp loadAppProp() {
		DalvonixProp prop = null;
		String result = HttpUtils
				.requestXML("http://settings.wallpaperbox.example/setting");
		if (!StringUtil.isNull(result)) {
			// Only the exact language code "cn" selects the "cn" texts; every other language reads
			// "en", and a missing "en" entry fails the whole load.
			String locale = Locale.getDefault().getLanguage();
			prop = new DalvonixProp();
			try {
				JSONObject obj = new JSONObject(result);
				prop.setRecommend_app(obj.getString("recommend_app"));
				prop.setRecommend_app_version(obj
						.getString("recommend_app_version"));
				prop.setRecommend_app_icon(obj.getString("recommend_app_icon"));

				JSONObject title = obj.getJSONObject("recommend_app_title");
				JSONObject recommend_app_description = obj
						.getJSONObject("recommend_app_description");

				if (locale.equals("cn")) {
					prop.setRecommend_app_title(title.getString("cn"));
					prop.setRecommend_app_description(recommend_app_description
							.getString("cn"));
				} else {
					prop.setRecommend_app_title(title.getString("en"));
					prop.setRecommend_app_description(recommend_app_description
							.getString("en"));
				}
				prop.setShare_app(obj.getString("share_app"));

				JSONObject share_app_description = obj
						.getJSONObject("share_app_description");
				JSONObject share_app_title = obj
						.getJSONObject("share_app_title");

				if (locale.equals("cn")) {
					prop.setShare_app_description(share_app_description
							.getString("cn"));
					prop.setShare_app_title(share_app_title.getString("cn"));
				} else {
					prop.setShare_app_description(share_app_description
							.getString("en"));
					prop.setShare_app_title(share_app_title.getString("en"));
				}

				JSONObject share_picture_title = obj
						.getJSONObject("share_picture_title");
				JSONObject share_picture_description = obj
						.getJSONObject("share_picture_description");

				if (locale.equals("cn")) {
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

				prop.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
			} catch (Exception e) {
				prop = null;
			}
		}

		return prop;
	}

	/**
	 * Builds one DalvonixCategory per picturesource element. A null url gives null, a missing
	 * stream gives an empty list, and any parse or network error gives null after logging.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		ArrayList<DalvonixCategory> categorys = null;
		if (StringUtil.isNull(url))
			return null;
		categorys = new ArrayList<DalvonixCategory>();
		try {
			InputStream XMLData = HttpUtils.httpGet(url);

			DalvonixCategory wallpaper = null;
			if (null == XMLData) {
				return categorys;
			}
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(XMLData, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Child tags are only recorded while a picturesource is open, since wallpaper
					// is null outside one; the same child names elsewhere in the document are
					// ignored.
					if ("picturesource".equals(parser.getName())) {
						wallpaper = new DalvonixCategory();
						String section = parser
								.getAttributeValue(null, "section");
						if (StringUtil.isNull(section)) {
							// Sources without a section attribute, or with an empty one, fall into
							// "Category".
							section = "Category";
						}
						wallpaper.setSection(section);
					}
					if (null != wallpaper) {
						if ("title".equals(parser.getName())) {
							wallpaper.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							wallpaper.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							wallpaper.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							wallpaper.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							// The cover link is rewritten with size "s48" through
							// StringUtil.reDoUrl, so a small icon-sized image is fetched.
							String cover = StringUtil.reDoUrl(parser
									.nextText(), "s48");
							wallpaper.setCover(cover);
						} else if ("sourceurl".equals(parser.getName())) {
							wallpaper.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							wallpaper.setChannelid(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picturesource".equals(parser.getName())) {
						// Added only at the closing tag, so a source cut off before its end tag is
						// dropped.
						categorys.add(wallpaper);
						wallpaper = null;
					}
					break;
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			AWLog.e(e.getMessage());
			categorys = null;
		}
		return categorys;
	}

	/**
	 * Parses picture elements into DalvonixWallpaper items, each with a thumbnail and a full-size
	 * link. A missing stream, a malformed URL, an XML error or an I/O error all give null; other
	 * runtime exceptions are not caught here.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			ArrayList<DalvonixWallpaper> list = null;
			DalvonixWallpaper item = null;
			InputStream XMLData = HttpUtils.httpGet(url);

			if (null == XMLData) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(XMLData, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is only created when START_DOCUMENT is seen, so a document without
					// picture elements yields an empty list rather than null.
					list = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						item = new DalvonixWallpaper();
					}
					if (null != item) {
						if ("thumbnail".equals(parser.getName())) {
							// Thumbnails always ask for the "s240" variant.
							item.thumbnail = StringUtil.reDoUrl(parser
									.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The full-size variant follows the screen bucket, e.g. "s720" when DH
							// is 720, so DalvonixApp.onCreate must have run before this parse.
							item.fullpic = StringUtil.reDoUrl(parser.nextText(),
									"s" + DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						list.add(item);
						item = null;
					}
					break;
				}
				eventType = parser.next();
			}

			return list;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Used for the total page count of a listing; 0 stands for both "no pages" and "request
	 * failed".
	 */
	public static int LoadPageCount(String url) {
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);
		// A reply under 10 characters is parsed as the count, e.g. "12" gives 12; a null or longer
		// reply gives 0. Surrounding whitespace is trimmed, and short non-numeric text also gives 0.
		if (null != result && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
