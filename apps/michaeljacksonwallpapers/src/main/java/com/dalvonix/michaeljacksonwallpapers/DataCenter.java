/*
 * Fetches remote data over HTTP and turns it into app objects. loadAppProp reads a JSON settings
 * reply into a DalvonixProp, and getCategoryList and GetImageList pull-parse XML feeds into
 * category and wallpaper lists. LoadPageCount reads a bare number. The methods are static and
 * share no state apart from reading DalvonixApp.DH, and the failures they catch reach callers as
 * null or 0.
 */
package com.dalvonix.michaeljacksonwallpapers;

import android.util.Xml;

import com.dalvonix.michaeljacksonwallpapers.data.DalvonixCategory;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixProp;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixWallpaper;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.HttpUtils;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;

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
	 * <br>功能简述:程序属性加载
	 */
	public static DalvonixProp loadAppProp() {
		DalvonixProp info = null;
		// The reply is parsed as JSON below despite the requestXML name. A reply that
		// StringUtil.isNull rejects returns null before any object is made.
		String xmlInfo = HttpUtils.requestXML("http://config-host.example/setting");
		if(StringUtil.isNull(xmlInfo))return null;
		
		String lang = Locale.getDefault().getLanguage();
		info = new DalvonixProp();
		try{
			JSONObject json = new JSONObject(xmlInfo);
		//	**************************** recommend PROP****************************************//
			info.setRecommend_app(json.getString("recommend_app")); 
			info.setRecommend_app_version(json.getString("recommend_app_version"));
			info.setRecommend_app_icon(json.getString("recommend_app_icon"));
			
			JSONObject appTitle = json.getJSONObject("recommend_app_title");
			JSONObject appDesc  = json.getJSONObject("recommend_app_description");
			// Only the language code "cn" picks the cn strings; every other locale falls back to
			// en. Each localized field is an object holding both keys.
			if (lang.equals("cn")) {
				info.setRecommend_app_title(appTitle.getString("cn"));
				info.setRecommend_app_description(appDesc.getString("cn"));
			} else {
				info.setRecommend_app_title(appTitle.getString("en"));
				info.setRecommend_app_description(appDesc.getString("en"));
			}
			info.setShare_app(json.getString("share_app"));
			
			appDesc  = json.getJSONObject("share_app_description");
			appTitle = json.getJSONObject("share_app_title");
			if (lang.equals("cn")) {
				info.setShare_app_description(appDesc.getString("cn"));
				info.setShare_app_title(appTitle.getString("cn"));
			} else {
				info.setShare_app_description(appDesc.getString("en"));
				info.setShare_app_title(appTitle.getString("en"));
			}
			
			appTitle = json.getJSONObject("share_picture_title");
			appDesc  = json.getJSONObject("share_picture_description");
			if (lang.equals("cn")) {
				info.setShare_picture_description(appDesc.getString("cn"));
				info.setShare_picture_title(appTitle.getString("cn"));
			} else {
				info.setShare_picture_description(appDesc.getString("en"));
				info.setShare_picture_title(appTitle.getString("en"));
			}
			
			info.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e) {
			info = null;
		}
		
		return info;
	}
	
	public static  ArrayList<DalvonixCategory> getCategoryList(String url){
		if(StringUtil.isNull(url))return null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try{
			InputStream is = HttpUtils.httpGet(url);
			// no stream yields an empty list
			if (is == null) return beans;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			DalvonixCategory bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// A picturesource start tag opens a new category, and a section attribute that
					// StringUtil.isNull rejects becomes "Category".
					if ("picturesource".equals(parser.getName())) {
						bean = new DalvonixCategory();
						String section = parser.getAttributeValue(null, "section");
						if(StringUtil.isNull(section))section = "Category";
						bean.setSection(section);
					}
					// Child tags seen outside a picturesource element are skipped, because bean is
					// null there.
					if(bean == null)break;
					if ("title".equals(parser.getName())){
						bean.setTitle(parser.nextText());
					}else if("description".equals(parser.getName())){
						bean.setDescription(parser.nextText());
					}else if("query".equals(parser.getName())){
						bean.setQuery(parser.nextText());
					}else if("provider".equals(parser.getName())){
						bean.setProvider(parser.nextText());
					}else if("cover".equals(parser.getName())){
						String cover = parser.nextText();
						// The cover URL goes through StringUtil.reDoUrl with the token "s48";
						// thumbnails in GetImageList use "s240".
						cover = StringUtil.reDoUrl(cover, "s48");
						bean.setCover(cover);
					}else if("sourceurl".equals(parser.getName())){
						bean.setSourceurl(parser.nextText());
					}else if("channelid".equals(parser.getName())){
						bean.setChannelid(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// The category is stored only on its closing tag, and bean is reset so that
					// stray tags after it are ignored.
					if ("picturesource".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
			}
		}catch (Exception e) {
			AWLog.e(e.getMessage());
			// A parse or network failure gives null, which callers can tell apart from the empty
			// list returned for a missing stream.
			beans = null;
		}
		return beans;
	}
	
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		InputStream is = null;
		try{
			is = HttpUtils.httpGet(url);
			if (is == null) return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			DalvonixWallpaper bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, so a readable feed with no picture
					// elements yields an empty list, while a null stream yields null.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if(bean == null)break;
					if ("thumbnail".equals(parser.getName())){
						String text = parser.nextText();
						text = StringUtil.reDoUrl(text, "s240");
						bean.thumbnail = text;
					}else if("fullpic".equals(parser.getName())){
						String text = parser.nextText();
						// The full-picture size follows the screen bucket: with DH 720 the token
						// is "s720", with 480 it is "s480".
						text = StringUtil.reDoUrl(text, "s" + DalvonixApp.DH);
						bean.fullpic = text;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
			}
		}catch (MalformedURLException e) {
			beans = null;
		} catch (XmlPullParserException e) {
			beans = null;
		} catch (IOException e) {
			beans = null;
		}
		return beans;
	}
	
	
	public static int LoadPageCount(String url) {
		String xmlInfo = HttpUtils.requestXML(url);
		AWLog.i("result:"+xmlInfo);
		// A reply under 10 characters is read as the count, e.g. "12" gives 12; null or longer
		// text gives 0, and so does short non-numeric text.
		if(xmlInfo != null && xmlInfo.length() < 10){
			try {
				return Integer.parseInt(xmlInfo.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
	
}
