/*
 * Fetches remote data and turns it into model objects. loadAppProp reads a JSON settings reply
 * into a DalvonixProp, choosing per-language texts. getCategoryList and GetImageList stream XML
 * through a pull parser, opening one object at each picturesource or picture start tag, filling it
 * from child tags and adding it at the matching end tag. LoadPageCount reads a short numeric
 * reply. Failure is reported differently: null prop, null or empty lists, or a count of 0.
 */
package com.dalvonix.harrypotterwallpapers;

import android.util.Xml;

import com.dalvonix.harrypotterwallpapers.data.DalvonixCategory;
import com.dalvonix.harrypotterwallpapers.data.DalvonixProp;
import com.dalvonix.harrypotterwallpapers.data.DalvonixWallpaper;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.HttpUtils;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;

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
	 * Each JSON getter throws on a missing key or wrong type, and the catch below turns that into
	 * null. One absent field therefore yields no object at all rather than a partly filled one.
	 */
	public static DalvonixProp loadAppProp() {
		String url = "http://settings.vendor.example/setting";

		String data = HttpUtils.requestXML(url);
		if (StringUtil.isNull(data)) {
			return null;
		}
		DalvonixProp prop = null;
		// Only the code "cn" selects the cn texts; every other language reads the en texts.
		String lg = Locale.getDefault().getLanguage();

		try {
			prop = new DalvonixProp();

			JSONObject jo = new JSONObject(data);

			prop.setRecommend_app(jo.getString("recommend_app"));
			prop.setRecommend_app_version(jo.getString("recommend_app_version"));
			prop.setRecommend_app_icon(jo.getString("recommend_app_icon"));
			JSONObject recommendTitles = jo.getJSONObject("recommend_app_title");
			JSONObject recommendDescriptions = jo.getJSONObject("recommend_app_description");
			if (lg.equals("cn")) {
				prop.setRecommend_app_title(recommendTitles.getString("cn"));
				prop.setRecommend_app_description(recommendDescriptions.getString("cn"));
			} else {
				prop.setRecommend_app_title(recommendTitles.getString("en"));
				prop.setRecommend_app_description(recommendDescriptions.getString("en"));
			}

			prop.setShare_app(jo.getString("share_app"));

			JSONObject shareDescriptions = jo.getJSONObject("share_app_description");
			JSONObject shareTitles = jo.getJSONObject("share_app_title");
			if (lg.equals("cn")) {
				prop.setShare_app_description(shareDescriptions.getString("cn"));
				prop.setShare_app_title(shareTitles.getString("cn"));
			} else {
				prop.setShare_app_description(shareDescriptions.getString("en"));
				prop.setShare_app_title(shareTitles.getString("en"));
			}
			JSONObject pictureTitles = jo.getJSONObject("share_picture_title");
			JSONObject pictureDescriptions = jo.getJSONObject("share_picture_description");

			if (lg.equals("cn")) {
				prop.setShare_picture_description(pictureDescriptions.getString("cn"));
				prop.setShare_picture_title(pictureTitles.getString("cn"));
			} else {
				prop.setShare_picture_description(pictureDescriptions.getString("en"));
				prop.setShare_picture_title(pictureTitles.getString("en"));
			}

			prop.setRecoment_alert_time(jo.getLong("recomment_alert_time"));

		} catch (Exception e) {
			prop = null;
		}
		return prop;
	}
	

	/**
	 * Returns null when StringUtil.isNull(url) holds or on any exception while reading or parsing.
	 * It returns an empty list when httpGet yields no stream, and otherwise one DalvonixCategory
	 * per closed picturesource element, in document order.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		DalvonixCategory bean = null;
		try {
			InputStream is = HttpUtils.httpGet(url);
			// 无数据流时返回空列表
			if (is == null) {
				return beans;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();// 产生第一个事件
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					// A picturesource start tag opens a new bean. Child tags are read only while a
					// bean is open, so a title or cover outside any picturesource is ignored.
					if ("picturesource".equals(parser.getName())) {
						bean = new DalvonixCategory();
						String s = parser.getAttributeValue(null, "section");
						// A missing or empty section attribute falls back to "Category".
						s=StringUtil.isNull(s)?"Category":s;
						bean.setSection(s);
					}
					if (bean != null) {
						if ("title".equals(parser.getName())) {
							// nextText consumes the text and the matching end tag, so these child
							// tags never reach the END_TAG case.
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							String text = parser.nextText();
							// The cover URL is rewritten with size token "s48"; thumbnails below
							// use "s240".
							String link = StringUtil.reDoUrl(text, "s48");
							bean.setCover(link);
						}else if ("sourceurl".equals(parser.getName())) {
							bean.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							bean.setChannelid(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picturesource".equals(parser.getName())) {
						// The bean is cleared after it is added, so tags between two picturesource
						// elements do not modify the finished one.
						beans.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
	}

	/**
	 * Returns null when there is no stream, or on a URL, XML or I/O error. Other exceptions are
	 * not caught here. The list is created at START_DOCUMENT, the first event a fresh parser
	 * reports, before any picture is added.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		DalvonixWallpaper bean = null;

		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();// 产生第一个事件

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							String thumbnail = parser.nextText();
							thumbnail = StringUtil.reDoUrl(thumbnail, "s240");
							bean.thumbnail = thumbnail;
						} else if ("fullpic".equals(parser.getName())) {
							String fullpic = parser.nextText();
							// The size token follows the screen bucket: DH 480 gives "s480", and
							// DH 720 gives "s720".
							fullpic = StringUtil.reDoUrl(fullpic, "s"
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
				event = parser.next();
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

	public static int LoadPageCount(String purl) {
		String data = HttpUtils.requestXML(purl);
		AWLog.i("result:"+data);
		int pageCount = 0;

		// Short replies such as "12" become the count; null, a reply of ten characters or more,
		// or non-numeric text gives 0.
		if (data != null && data.length() < 10) {
			try {
				pageCount = Integer.parseInt(data.trim());
			} catch (NumberFormatException e) {
				pageCount = 0;
			}
		}
		return pageCount;
	}

}
