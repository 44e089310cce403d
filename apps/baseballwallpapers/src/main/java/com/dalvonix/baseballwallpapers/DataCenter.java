/*
 * Fetches remote data over HTTP and turns it into model objects. loadAppProp parses a JSON
 * settings document into a DalvonixProp and picks the cn or en text for each localized field.
 * getCategoryList and GetImageList stream-parse XML, filling one bean per enclosing element. Image
 * URLs are rewritten with a size token, using DalvonixApp.DH for full pictures. LoadPageCount
 * reads a bare number.
 */
package com.dalvonix.baseballwallpapers;

import android.util.Xml;

import com.dalvonix.baseballwallpapers.data.DalvonixCategory;
import com.dalvonix.baseballwallpapers.data.DalvonixProp;
import com.dalvonix.baseballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.HttpUtils;
import com.dalvonix.baseballwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	private static final String INSTALL_PATH = "http://config.example/setting";

	public static DalvonixProp loadAppProp() {
		 String response = HttpUtils.requestXML(INSTALL_PATH);
		 // A null or empty response gives null without any parsing.
		 if(StringUtil.isNull(response)) return null;
		DalvonixProp install = new DalvonixProp();
		String lang = Locale.getDefault().getLanguage();
		try {
			JSONObject json=new JSONObject(response);
			install.setRecommend_app(json.getString("recommend_app"));
			install.setRecommend_app_version(json.getString("recommend_app_version"));
			install.setRecommend_app_icon(json.getString("recommend_app_icon"));	
			JSONObject recommend_app_title=json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description=json.getJSONObject("recommend_app_description");			
			// Only a language code of exactly "cn" selects the cn strings; every other locale gets
			// en.
			if (lang.equals("cn")) {
				install.setRecommend_app_title(recommend_app_title.getString("cn"));
				install.setRecommend_app_description(recommend_app_description.getString("cn"));
			} else {
				install.setRecommend_app_title(recommend_app_title.getString("en"));
				install.setRecommend_app_description(recommend_app_description.getString("en"));
			}
			install.setShare_app(json.getString("share_app"));
			JSONObject share_app_description=json.getJSONObject("share_app_description");
			JSONObject share_app_title=json.getJSONObject("share_app_title");
			if (lang.equals("cn")) {
				install.setShare_app_description(share_app_description.getString("cn"));
				install.setShare_app_title(share_app_title.getString("cn"));
			} else {
				install.setShare_app_description(share_app_description.getString("en"));
				install.setShare_app_title(share_app_title.getString("en"));
			}	
			JSONObject share_picture_title=json.getJSONObject("share_picture_title");
			JSONObject share_picture_description=json.getJSONObject("share_picture_description");
			if (lang.equals("cn")) {
				install.setShare_picture_description(share_picture_description.getString("cn"));
				install.setShare_picture_title(share_picture_title.getString("cn"));
			} else {
				install.setShare_picture_description(share_picture_description.getString("en"));
				install.setShare_picture_title(share_picture_title.getString("en"));
			}
			install.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return install;
	}

	/**
	 * Initialization web data
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// A null or empty URL returns null, as opposed to an empty list.
		if(StringUtil.isNull(url)) return null;
		ArrayList<DalvonixCategory> category=new ArrayList<DalvonixCategory>();
		try {
			InputStream stream = HttpUtils.httpGet(url);
			// If the request returns no stream, the empty list is returned, not null.
			if(stream!=null){
				XmlPullParser parser = Xml.newPullParser();			
				parser.setInput(stream, "UTF-8");
				int event = parser.getEventType();
				DalvonixCategory bean=null;
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;						
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section=parser.getAttributeValue(null, "section");
							// A picturesource element without a section attribute is filed under
							// "Category".
							if(StringUtil.isNull(section)){
								section="Category";
							}
							bean.setSection(section);
						}
						// Child tags are read only while a picturesource is open, so matching tags
						// outside one are ignored.
						if(bean!=null){
							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							}else if("description".equals(parser.getName())){
								bean.setDescription(parser.nextText());
							}else if("query".equals(parser.getName())){
								bean.setQuery(parser.nextText());
							}else if("provider".equals(parser.getName())){
								bean.setProvider(parser.nextText());
							}else if("cover".equals(parser.getName())){
								bean.setCover(StringUtil.reDoUrl(parser.nextText(),"s48"));
							}else if("sourceurl".equals(parser.getName())){
								bean.setSourceurl(parser.nextText());
							}else if("channelid".equals(parser.getName())){
								bean.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							category.add(bean);
							bean=null;
						}
						break;
					}
					event = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			category=null;
		}
		return category;
	}
	public static ArrayList<DalvonixWallpaper> GetImageList(String url){
		ArrayList<DalvonixWallpaper> loadList = null;
		try {
			InputStream stream = HttpUtils.httpGet(url);
			if(stream==null){
				return null;
			}	
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			int event = parser.getEventType();
			DalvonixWallpaper bean = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created on the first event, so a document that parses without
					// errors returns a list, possibly empty.
					loadList = new ArrayList<DalvonixWallpaper>();
					break;

				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean == null)
						break;
					// Thumbnails always get the "s240" size token. Full pictures use the screen
					// height from DalvonixApp, e.g. "s720" on a large screen.
					if ("thumbnail".equals(parser.getName())) {
						bean.thumbnail =StringUtil.reDoUrl(parser.nextText(),"s240");
					} else if ("fullpic".equals(parser.getName())) {
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH+"");
					}
					break;

				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						loadList.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}
		} catch (MalformedURLException e) {
			loadList = null;
		} catch (XmlPullParserException e) {
			loadList = null;
		} catch (IOException e) {
			loadList = null;
		}

		return loadList;
	}
	/**
	 * Only a response under 10 characters is parsed, so a digits-only reply always fits in an int
	 * (at most 999999999); null or longer text yields 0, and so does short non-numeric text.
	 */
	public static int LoadPageCount(String createUrl) {
		int count=0;
		String response = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+response);
		if(response!=null&&response.length()<10){
			try {
				// trim lets a reply such as "12\n" parse to 12, provided its untrimmed length is
				// under 10.
				count=Integer.parseInt(response.trim());
			} catch (NumberFormatException e) {
				count=0;
			}
		}
		return count;
	}
}
