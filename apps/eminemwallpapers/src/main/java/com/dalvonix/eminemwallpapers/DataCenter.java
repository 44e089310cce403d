/*
 * Fetches remote data and turns it into model objects. loadAppProp reads a JSON settings body and
 * picks "cn" or "en" strings by device language. getCategoryList and GetImageList stream-parse
 * XML, starting a bean on its opening element, filling it from child elements and adding it to the
 * result on the closing tag. LoadPageCount reads a short numeric body. Failures return null or 0
 * instead of throwing, so callers must check the result.
 */
package com.dalvonix.eminemwallpapers;

import android.util.Xml;

import com.dalvonix.eminemwallpapers.data.DalvonixCategory;
import com.dalvonix.eminemwallpapers.data.DalvonixProp;
import com.dalvonix.eminemwallpapers.data.DalvonixWallpaper;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.HttpUtils;
import com.dalvonix.eminemwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	public static DalvonixProp loadAppProp(){
		String s = HttpUtils.requestXML("http://settings.wallbox.example/setting");
		// An empty settings response gives null without any parsing.
		if(StringUtil.isNull(s)){
			return null;
		}
		// Only a language code equal to "cn" selects the "cn" strings; every other language uses
		// "en".
		String locale = Locale.getDefault().getLanguage();
		try {
			DalvonixProp app = new DalvonixProp();
			
			// Any missing key makes getString, getJSONObject or getLong throw. The catch below
			// then returns null for the whole settings object, never a partly filled one.
			JSONObject json = new JSONObject(s);
			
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
			
			app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			return app;
		} catch (Exception e) {
			return null;
		}
	}
	
	 /**
	  * A blank url gives null, a null stream gives an empty list, and any exception during reading
	  * gives null.
	  */
	 public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if(StringUtil.isNull(url)){
			return null;
		}
	    ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean = null;
			InputStream inputstream = HttpUtils.httpGet(url);
			if (inputstream != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputstream, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String s;
					switch (event) {
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category. A missing section
						// attribute falls back to "Category".
						if("picturesource".equals(parser.getName())){
							bean = new DalvonixCategory();
							s = parser.getAttributeValue(null, "section");
							if(StringUtil.isNull(s)){
								s = "Category";
							}
							bean.setSection(s);
						}
						// Child elements met outside a picturesource are ignored because no bean
						// is open.
						if(bean == null){
							break;
						}
						if ("title".equals(parser.getName())){
							// nextText reads up to the child's own end tag, so the END_TAG case
							// only ever sees picturesource ends.
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())){
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())){
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())){
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())){
							// Cover URLs are rewritten with the "s48" size tag, while thumbnails
							// in GetImageList use "s240".
							s = StringUtil.reDoUrl(parser.nextText(),"s48");
							bean.setCover(s);
						} else if ("sourceurl".equals(parser.getName())){
							bean.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())){
							bean.setChannelid(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())){
							beans.add(bean);
							bean = null;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}

		return beans;
	}

	 
	/**
	 * Unlike getCategoryList, a null stream gives null here. Only URL, XML and IO exceptions are
	 * caught, so other exceptions reach the caller.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url){
		DalvonixWallpaper bean = null;
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			InputStream inputstream = HttpUtils.httpGet(url);
			if (inputstream == null) {
				return beans;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputstream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
				        // getEventType reports START_DOCUMENT first, so the list exists before any
				        // picture element is added.
				        beans = new ArrayList<DalvonixWallpaper>();
				        break;
					case XmlPullParser.START_TAG:
						if("picture".equals(parser.getName())){
							bean = new DalvonixWallpaper();
						}
						if(bean == null){
							break;
						}
						if ("thumbnail".equals(parser.getName())){
							// Thumbnails use a fixed "s240" tag, while fullpic below uses "s" plus
							// DalvonixApp.DH, for example "s720" in the large bucket.
							bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
						} else if ("fullpic".equals(parser.getName())){
							// full picture sized to the device height
							bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
						}
						break;
					case XmlPullParser.END_TAG:
						// Each picture is added to the list when its closing tag is reached.
						if ("picture".equals(parser.getName())){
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
	 * Bodies shorter than 10 characters are parsed as the page count. Nine digits always fit in an
	 * int. A null or longer body gives 0, and so does a short non-numeric body.
	 */
	public static int LoadPageCount(String createUrl) {
		// The length check runs before trim, so surrounding whitespace counts toward the limit.
		// For example, " 12\n" has length 4 and gives 12.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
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
