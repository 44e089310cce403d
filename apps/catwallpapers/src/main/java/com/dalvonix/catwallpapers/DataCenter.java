/*
 * Fetches remote data through HttpUtils and turns it into model objects. A JSON settings body
 * becomes a DalvonixProp, XML category feeds become DalvonixCategory lists, XML picture feeds
 * become DalvonixWallpaper lists, and a short text body becomes a page count. Fetch and parse
 * failures mostly come back as null (0 for the page count), so callers must check results. Image
 * URLs are rewritten by StringUtil.reDoUrl with size tokens, and the full-picture token uses
 * DalvonixApp.DH, so the application setup must have run first.
 */
package com.dalvonix.catwallpapers;

import android.util.Xml;

import com.dalvonix.catwallpapers.data.DalvonixCategory;
import com.dalvonix.catwallpapers.data.DalvonixProp;
import com.dalvonix.catwallpapers.data.DalvonixWallpaper;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.HttpUtils;
import com.dalvonix.catwallpapers.util.StringUtil;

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
	 * 取应用配置
	 * 
	 * @return
	 */
	public static DalvonixProp loadAppProp() {
		String text = HttpUtils.requestXML("http://settings.example/setting");
		// A body that StringUtil.isNull rejects yields null before any parsing is attempted.
		if (StringUtil.isNull(text)) {
			return null;
		}
		// Only an exact language code of "cn" selects the "cn" strings; every other code,
		// including "zh", reads the "en" ones.
		String locale=Locale.getDefault().getLanguage();
		DalvonixProp app = new DalvonixProp();
		JSONObject json;
		// A missing key, a wrong type or malformed JSON throws from these getters, and the catch
		// then returns null, never a partly filled object.
		try {
			json = new JSONObject(text);
			app.setRecommend_app(json.getString("recommend_app"));
			app.setRecommend_app_version(json.getString("recommend_app_version"));
			app.setRecommend_app_icon(json.getString("recommend_app_icon"));

			JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
			if(locale.equals("cn")){
				app.setRecommend_app_title(recommend_app_titles.getString("cn"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			}else{
				app.setRecommend_app_title(recommend_app_titles.getString("en"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
			
			app.setShare_app(json.getString("share_app"));
			JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");
			if(locale.equals("cn")){
				app.setShare_app_description(share_app_descriptions.getString("cn"));
				app.setShare_app_title(share_app_titles.getString("cn"));
			}else{
				app.setShare_app_description(share_app_descriptions.getString("en"));
				app.setShare_app_title(share_app_titles.getString("en"));
			}
			JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
			if(locale.equals("cn")){
				app.setShare_picture_description(share_picture_descriptions.getString("cn"));
				app.setShare_picture_title(share_picture_titles.getString("cn"));
			}else{
				app.setShare_picture_description(share_picture_descriptions.getString("en"));
				app.setShare_picture_title(share_picture_titles.getString("en"));
			}

			// The key is read exactly as spelled, "recomment_alert_time", as a long.
			app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}

		return app;
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// A null or empty URL returns null, while a null stream from httpGet returns an empty
		// list.
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

				// cat is the entry being built. Child tags count only between a picturesource
				// start and end tag, and those outside one are ignored.
				DalvonixCategory cat = null;
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next()) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parser.getName())) {
							cat = new DalvonixCategory();
							// When the section attribute is missing or empty, the entry falls
							// under "Category".
							String section = parser.getAttributeValue(null,
									"section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							cat.setSection(section);
						}

						if (cat != null) {
							if ("title".equals(parser.getName())) {
								// nextText consumes the text and its end tag, so the loop's next()
								// resumes after this child.
								cat.setTitle(parser.nextText());
							} else if ("description"
									.equals(parser.getName())) {
								cat.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								cat.setQuery(parser.nextText());
							} else if ("provider"
									.equals(parser.getName())) {
								cat.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// Covers use the "s48" size token; thumbnails in GetImageList use
								// "s240".
								String cover = StringUtil.reDoUrl(
										parser.nextText(), "s48");
								cat.setCover(cover);
							} else if ("sourceurl"
									.equals(parser.getName())) {
								cat.setSourceurl(parser.nextText());
							} else if ("channelid"
									.equals(parser.getName())) {
								cat.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// An entry joins the list only when its closing tag arrives, so an
							// entry left unclosed at end of input is dropped.
							beans.add(cat);
							cat = null;
						}
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception logs its message and discards every category parsed so far.
			AWLog.e(e.getMessage());
			return null;
		}

		return beans;
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// beans stays null until the START_DOCUMENT event, which is the parser's first event,
		// creates the list.
		ArrayList<DalvonixWallpaper> beans = null;
		DalvonixWallpaper bean = null;
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							String thumbnail = StringUtil.reDoUrl(
									parser.nextText(), "s240");
							bean.thumbnail = thumbnail;
						} else if ("fullpic".equals(parser.getName())) {
							// The token follows the height bucket; for example, DH 720 gives
							// "s720".
							String fullpic = StringUtil.reDoUrl(
									parser.nextText(), "s"
											+ DalvonixApp.DH);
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
				}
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
	 * 取得页数
	 * 
	 * @param createUrl
	 * @return
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		int i = 0;
		// Bodies of 10 or more characters are not parsed at all. "12\n" gives 12, while "abc",
		// null or a long body give 0.
		if (result != null && result.length() < 10) {
			try {
				i = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				i = 0;
			}
		}
		return i;
	}

}
