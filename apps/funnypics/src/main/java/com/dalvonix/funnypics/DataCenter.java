/*
 * Fetches server data over HTTP through HttpUtils and turns it into the app's beans; every method
 * is static and keeps no state. loadAppProp reads a JSON settings document and picks the "cn" or
 * "en" texts by device language. getCategoryList and GetImageList pull-parse XML, starting a bean
 * at each opening picturesource or picture element, filling it from child elements and adding it
 * at the matching closing tag. LoadPageCount reads a bare number, and failures end in null or, for
 * the page count, 0.
 */
package com.dalvonix.funnypics;

import android.util.Xml;

import com.dalvonix.funnypics.data.DalvonixCategory;
import com.dalvonix.funnypics.data.DalvonixProp;
import com.dalvonix.funnypics.data.DalvonixWallpaper;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.HttpUtils;
import com.dalvonix.funnypics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	// 根据解析的数据以及需求评估，确定如下的URL标签
	private static final String S_DESCRIPTION = "description", S_PROVIDER = "provider",
			S_TITLE = "title", S_QUERY = "query", S_THUMBNAIL = "thumbnail", S_SOURCEURL = "sourceurl",
			S_PICTURE = "picture", S_PICTURESOURCE = "picturesource", S_CHANNELID = "channelid",
			S_FULLPIC = "fullpic", S_COVER = "cover";

	/**
	 * 读取服务端App默认配置
	 * 
	 * @return DalvonixProp
	 */
	public static DalvonixProp loadAppProp() {
		// Despite the xml name, the body is parsed as JSON. Any missing key or bad value lands in
		// the catch, and the whole result is null rather than a partial DalvonixProp.
		String createUrl = "http://settings.picsource.example/setting";
		String xml = HttpUtils.requestXML(createUrl);
		if (StringUtil.isNull(xml)) {
			return null;
		} else {
			// 希望比较正确的读取
			String language = Locale.getDefault().getLanguage();
			DalvonixProp defaultProp = new DalvonixProp();
			try {
				JSONObject j = new JSONObject(xml);
				defaultProp.setRecommend_app(j.getString("recommend_app"));
				defaultProp.setRecommend_app_version(j
						.getString("recommend_app_version"));
				defaultProp.setRecommend_app_icon(j
						.getString("recommend_app_icon"));
				JSONObject recommend_app_titles = j
						.getJSONObject("recommend_app_title");
				JSONObject recommend_app_descriptions = j
						.getJSONObject("recommend_app_description");
				// Only the language code "cn" selects the cn texts; every other code falls back to
				// en.
				if (language.equals("cn")) {
					defaultProp.setRecommend_app_title(recommend_app_titles
							.getString("cn"));
					defaultProp.setRecommend_app_description(recommend_app_descriptions
							.getString("cn"));
				} else {
					defaultProp.setRecommend_app_title(recommend_app_titles
							.getString("en"));
					defaultProp.setRecommend_app_description(recommend_app_descriptions
							.getString("en"));
				}
				defaultProp.setShare_app(j.getString("share_app"));
				JSONObject share_app_descriptions = j
						.getJSONObject("share_app_description");
				JSONObject share_app_titles = j
						.getJSONObject("share_app_title");
				if (language.equals("cn")) {
					defaultProp.setShare_app_description(share_app_descriptions
							.getString("cn"));
					defaultProp.setShare_app_title(share_app_titles
							.getString("cn"));
				} else {
					defaultProp.setShare_app_description(share_app_descriptions
							.getString("en"));
					defaultProp.setShare_app_title(share_app_titles
							.getString("en"));
				}
				JSONObject share_picture_titles = j
						.getJSONObject("share_picture_title");
				JSONObject share_picture_descriptions = j
						.getJSONObject("share_picture_description");
				if (language.equals("cn")) {
					defaultProp
							.setShare_picture_description(share_picture_descriptions
									.getString("cn"));
					defaultProp.setShare_picture_title(share_picture_titles
							.getString("cn"));
				} else {
					defaultProp
							.setShare_picture_description(share_picture_descriptions
									.getString("en"));
					defaultProp.setShare_picture_title(share_picture_titles
							.getString("en"));
				}
				// The JSON key is spelled recomment_alert_time and is read as a long.
				defaultProp.setRecoment_alert_time(j
						.getLong("recomment_alert_time"));
			} catch (Exception e) {
				defaultProp = null;
			}
			return defaultProp;
		}
	}

	/**
	 * 读去分类信息
	 * 
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		} else {
			// Returned even when httpGet gives no stream, so a null stream yields an empty list
			// while a null url or any exception yields null.
			ArrayList<DalvonixCategory> alist = new ArrayList<DalvonixCategory>();
			DalvonixCategory bean = null;
			try {
				InputStream is = HttpUtils.httpGet(url);
				if (is != null) {
					XmlPullParser xpp = Xml.newPullParser();
					xpp.setInput(is, "UTF-8");
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:

							break;
						case XmlPullParser.START_TAG:
							// A picturesource element opens a new category; its section attribute
							// becomes "Category" when StringUtil.isNull reports it as empty.
							if (S_PICTURESOURCE.equals(xpp.getName())) {
								bean = new DalvonixCategory();
								String section = xpp.getAttributeValue(null,
										"section");
								if (StringUtil.isNull(section)) {
									section = "Category";
								}
								bean.setSection(section);
							}
							// Child elements are read only while a category is open, so such tags
							// outside picturesource are ignored. nextText leaves the parser on the
							// element's end tag, which the next() at the bottom then steps past.
							if (bean != null) {
								if (S_TITLE.equals(xpp.getName())) {
									bean.setTitle(xpp.nextText());
								} else if (S_DESCRIPTION.equals(xpp.getName())) {
									bean.setDescription(xpp.nextText());
								} else if (S_QUERY.equals(xpp.getName())) {
									bean.setQuery(xpp.nextText());
								} else if (S_PROVIDER.equals(xpp.getName())) {
									bean.setProvider(xpp.nextText());
								} else if (S_COVER.equals(xpp.getName())) {
									String tempUrl = xpp.nextText();
									// The cover URL is passed through StringUtil.reDoUrl with
									// "s48" before storing, where thumbnails in GetImageList use
									// "s240".
									tempUrl = StringUtil.reDoUrl(tempUrl,
											"s48");
									bean.setCover(tempUrl);
								} else if (S_SOURCEURL.equals(xpp.getName())) {
									bean.setSourceurl(xpp.nextText());
								} else if (S_CHANNELID.equals(xpp.getName())) {
									bean.setChannelid(xpp.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// Closing picturesource adds the category and clears bean, so tags
							// after it are skipped until the next picturesource opens.
							if (S_PICTURESOURCE.equals(xpp.getName())) {
								alist.add(bean);
								bean = null;
							}
							break;
						}
						eventType = xpp.next();
					}
				}
				return alist;
			} catch (Exception e) {
				// Any exception, including a parse error partway through, drops the categories
				// read so far and returns null after logging the message.
				AWLog.e(e.getMessage());
				return null;
			}
		}
	}

	/**
	 * 获取列表服务器端返回的图片列表
	 * 
	 * @param url
	 * @return ArrayList<DalvonixWallpaper>
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			InputStream is = HttpUtils.httpGet(url);
			// Unlike getCategoryList, no stream gives null here rather than an empty list.
			if (is == null)
				return null;
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			DalvonixWallpaper bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) { // 如果没到这个xml文档的末端
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so beans exists before any
					// picture element closes.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if (S_PICTURE.equals(xpp.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if (S_THUMBNAIL.equals(xpp.getName())) {
							String tmpUrl = xpp.nextText();
							tmpUrl = StringUtil.reDoUrl(tmpUrl, "s240");
							bean.thumbnail = tmpUrl;
						} else if (S_FULLPIC.equals(xpp.getName())) {
							String tmpUrl = xpp.nextText();
							// Full pictures use the fixed height from DalvonixApp: DH 720 gives
							// the tag "s720", and DH 480 gives "s480".
							tmpUrl = StringUtil.reDoUrl(tmpUrl, "s"
									+ DalvonixApp.DH);
							bean.fullpic = tmpUrl;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (S_PICTURE.equals(xpp.getName())) {
						// A picture element with no thumbnail or fullpic child is still added,
						// with those fields left unset.
						beans.add(bean);
						bean = null;
					}
					break;
				}
				eventType = xpp.next(); // 读取下一个节点
			}
			// Only the three exception types below are caught, so a runtime exception from parsing
			// propagates to the caller.
			return beans;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 返回分类页数
	 * 
	 * @param createUrl
	 * @return
	 */
	public static int LoadPageCount(String createUrl) {
		int totlePage = 0;
		// The response is expected to hold only the page count, possibly padded with whitespace; "
		// 12\n" gives 12.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Under 10 characters means at most 9 digits, so a numeric body of up to 999,999,999 fits
		// in an int. A null, longer or non-numeric body gives 0.
		if (result != null && result.length() < 10) {
			try {
				totlePage = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				totlePage = 0;
			}
		}
		return totlePage;
	}
}
