/*
 * Fetches and parses server data through static methods. loadAppProp reads a JSON settings object
 * into DalvonixProp and picks cn or en texts by the device language. getCategoryList and
 * GetImageList stream XML through a pull parser: each opens an object at an item's start tag,
 * fills it from the child tags, and adds it at the matching end tag. LoadPageCount reads a bare
 * number. Failures come back as null or 0, but the two list readers differ on when they return an
 * empty list instead.
 */
package com.dalvonix.friendquoteswallpapers;

import android.util.Xml;

import com.dalvonix.friendquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.friendquoteswallpapers.data.DalvonixProp;
import com.dalvonix.friendquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.HttpUtils;
import com.dalvonix.friendquoteswallpapers.util.StringUtil;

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
	 * 服务器配置
	 * @return
	 */
	public static DalvonixProp loadAppProp() {
		String result = HttpUtils.requestXML("http://wallpapers.example/setting");
		if (StringUtil.isNull(result)) {
			return null;
		}
		
		// Only the exact language code cn selects the cn texts; every other code gets the en
		// texts.
		String language = Locale.getDefault().getLanguage();
		DalvonixProp prop = new DalvonixProp();
		try {
			// Every key below is required, because getString, getJSONObject and getLong throw on a
			// missing or mistyped value. The catch turns that into a null result, so a partly
			// filled DalvonixProp is never returned.
			JSONObject obj = new JSONObject(result);
			// 推荐应用
			
			prop.setRecommend_app(obj.getString("recommend_app"));
			prop.setRecommend_app_version(obj.getString("recommend_app_version"));
			prop.setRecommend_app_icon(obj.getString("recommend_app_icon"));
			
			JSONObject recommend_app_title = obj.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description = obj.getJSONObject("recommend_app_description");
			if (language.equals("cn")) {
				//选择语言   -> 中文
				prop.setRecommend_app_title(recommend_app_title.getString("cn"));
				prop.setRecommend_app_description(recommend_app_description.getString("cn"));
			} else {
				//选择语言   -> 英文
				prop.setRecommend_app_title(recommend_app_title.getString("en"));
				prop.setRecommend_app_description(recommend_app_description.getString("en"));
			}
			
			// 分享应用
			prop.setShare_app(obj.getString("share_app"));
			JSONObject share_app_description = obj.getJSONObject("share_app_description");
			
			JSONObject share_app_title = obj.getJSONObject("share_app_title");
			
			if (language.equals("cn")) {
				//选择语言   -> 中文
				prop.setShare_app_description(share_app_description.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			} else {
				//选择语言   -> 英文
				prop.setShare_app_description(share_app_description.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}
			
			// 分享图片
			JSONObject share_picture_title = obj.getJSONObject("share_picture_title");
			JSONObject share_picture_description = obj.getJSONObject("share_picture_description");
			if (language.equals("cn")) {
				//选择语言   -> 中文
				prop.setShare_picture_description(share_picture_description.getString("cn"));
				prop.setShare_picture_title(share_picture_title.getString("cn"));
			} else {
				//选择语言   -> 英文
				prop.setShare_picture_description(share_picture_description.getString("en"));
				prop.setShare_picture_title(share_picture_title.getString("en"));
			}
			
			prop.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return prop;
	}
	

	/**
	 * 读取分类 
	 * @param url 分类地址
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// Three outcomes besides success: a url that StringUtil.isNull rejects gives null, no
		// stream from httpGet gives an empty list, and any exception while parsing gives null and
		// drops the entries read so far.
		if (StringUtil.isNull(url)) {
			return null;
		}

		ArrayList<DalvonixCategory> categoryList = new ArrayList<DalvonixCategory>();
		XmlPullParser pullParser;
		InputStream is = null;
		DalvonixCategory li = null;
		try {
			// 请求地址 分类
			is = HttpUtils.httpGet(url);
			if (is == null) {
				return categoryList;
			}
			pullParser = Xml.newPullParser();
			// 为Pull解释器设置要解析的XML数据
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					// Each picturesource start tag opens a new category. A section attribute that
					// StringUtil.isNull rejects becomes Category.
					if ("picturesource".equals(pullParser.getName())) {
						li = new DalvonixCategory();
						String section = pullParser.getAttributeValue(null, "section");
						section = StringUtil.isNull(section)?"Category":section;
						li.setSection(section);
					}

					// Child tags are only read while a category is open, so matching tags outside
					// a picturesource are ignored. nextText consumes the text and the element's
					// end tag, so the loop's next() resumes after that element.
					if (li != null) {
						if ("title".equals(pullParser.getName())) {
							String title = pullParser.nextText();
							li.setTitle(title);
						} else if ("description".equals(pullParser.getName())) {
							String description = pullParser.nextText();
							li.setDescription(description);
						} else if ("query".equals(pullParser.getName())) {
							String query = pullParser.nextText();
							li.setQuery(query);
						} else if ("provider".equals(pullParser.getName())) {
							String provider = pullParser.nextText();
							li.setProvider(provider);
						} else if ("cover".equals(pullParser.getName())) {
							String cover =StringUtil.reDoUrl(pullParser.nextText(), "s48");
							li.setCover(cover);
						} else if ("sourceurl".equals(pullParser.getName())) {
							String sourceurl = pullParser.nextText();
							li.setSourceurl(sourceurl);
						} else if ("channelid".equals(pullParser.getName())) {
							String channelid = pullParser.nextText();
							li.setChannelid(channelid);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if ("picturesource".equals(pullParser.getName())) {
						categoryList.add(li);
						li = null;
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return categoryList;
	}

	/**
	 * 读取列表图片
	 * @param url url地址
	 * @return
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// Stays null until the parser reports START_DOCUMENT, which getEventType returns first. A
		// well-formed reply with no picture tags therefore yields an empty list, while a missing
		// stream yields null.
		ArrayList<DalvonixWallpaper> imagelist = null;
		DalvonixWallpaper li = null;
		XmlPullParser pullParser;
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			pullParser = Xml.newPullParser();
			// 为Pull解释器设置要解析的XML数据
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					imagelist = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(pullParser.getName())) {
						li = new DalvonixWallpaper();
					}

					if (li != null) {
						if ("thumbnail".equals(pullParser.getName())) {
							// Thumbnails are requested with the size token s240. Full pictures use
							// s plus the bucket height, e.g. s720 when DH is 720.
							String thumbnail = StringUtil.reDoUrl(pullParser.nextText(), "s240");
							li.thumbnail = thumbnail;
						} else if ("fullpic".equals(pullParser.getName())) {
							// 按屏幕高度取大图
							li.fullpic = StringUtil.reDoUrl(pullParser.nextText(), "s" + DalvonixApp.DH);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if ("picture".equals(pullParser.getName())) {
						// A picture is added only at its end tag, after its thumbnail and fullpic
						// have been read.
						imagelist.add(li);
						li = null;
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (MalformedURLException e) {
			// Only these three checked exceptions are caught; a runtime exception thrown while
			// parsing reaches the caller.
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return imagelist;
	}

	/**
	 * 读取分页总数
	 * @param createUrl
	 * @return
	 */
	public static int LoadPageCount(String createUrl) {
		// Returns 0 for a null reply or one of 10 or more characters. At most 9 digits always fits
		// an int; short non-numeric text also returns 0.
		int pageCount = 0;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		if (result != null) {
			if (result.length() < 10) {
				try {
					// The length test checks the untrimmed reply, and trim then removes
					// surrounding whitespace, so 12 followed by a newline parses to 12. A signed
					// reply such as -5 is accepted as it is.
					pageCount = Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					pageCount = 0;
				}
			}
		}
		return pageCount;
	}

}
