/*
 * Fetches remote settings and listings through HttpUtils and turns them into app objects.
 * loadAppProp reads a JSON settings body into a DalvonixProp, choosing Chinese or English texts by
 * device language. getCategoryList and GetImageList pull-parse XML into DalvonixCategory and
 * DalvonixWallpaper lists, passing image URLs through StringUtil.reDoUrl with a size token.
 * LoadPageCount reads a bare page count. The methods are static and report the failures they catch
 * as null or 0 rather than throwing.
 */
package com.dalvonix.happynewyearwallpaper;

import android.util.Xml;

import com.dalvonix.happynewyearwallpaper.data.DalvonixCategory;
import com.dalvonix.happynewyearwallpaper.data.DalvonixProp;
import com.dalvonix.happynewyearwallpaper.data.DalvonixWallpaper;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.HttpUtils;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;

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
		DalvonixProp app = null ;
		String result = HttpUtils.requestXML("http://config.sample-host.example/setting");
		if(StringUtil.isNull(result)){
			return null;
		}else{
			// Only the language code "cn" exactly selects the "cn" strings; every other language
			// falls back to "en".
			String locale = Locale.getDefault().getLanguage();
			app = new DalvonixProp();
			try {
				// Every key read below is required: a missing key or a wrong type throws, the
				// catch drops the partly filled object, and the method returns null.
				JSONObject json = new JSONObject(result);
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
				
				// The key name and the setter name are spelled as they stand; the value is read as
				// a long.
				app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			} catch (Exception e) {
				app = null;
			}
		}
		return app;
	}

	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if(StringUtil.isNull(url))
			return null;
		// Created before the fetch, so a null stream yields an empty list, while a parse or
		// network exception yields null.
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean = null ;
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				String content = "";
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {

					switch (event) {
					case XmlPullParser.START_TAG:
						// Each picturesource start tag opens a new category; its "section"
						// attribute falls back to "Category" when StringUtil.isNull reports it
						// missing.
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							content = parser.getAttributeValue(null, "section");
							if(StringUtil.isNull(content)){
								content = "Category";
							}
							bean.setSection(content);
						}
						// Tags outside a picturesource element are skipped.
						if(bean ==null){
							break;
						}
						if ("title".equals(parser.getName())) {
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							content = parser.nextText();
							// Covers use the "s48" token, while thumbnails use "s240" and full
							// pictures "s" plus DH.
							content = StringUtil.reDoUrl(content, "s48");
							bean.setCover(content);
						} else if ("sourceurl".equals(parser.getName())) {
							bean.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							bean.setChannelid(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						// The category is stored only when its closing tag arrives; an unclosed
						// last element is never added.
						if ("picturesource".equals(parser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
					event = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;
	}

	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			ArrayList<DalvonixWallpaper> pictures = null;
			DalvonixWallpaper picture = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			} else {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8"); 
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {

					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the parser's first event, so the list exists before
						// any picture tag is handled.
						pictures = new ArrayList<DalvonixWallpaper>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							picture = new DalvonixWallpaper();
						}
						// Fields outside a picture element are ignored.
						if (picture != null)
							if ("thumbnail".equals(parser.getName())) {
								picture.thumbnail = parser.nextText();
								picture.thumbnail = StringUtil.reDoUrl(
										picture.thumbnail, "s240");
							} else if ("fullpic".equals(parser.getName())) {
								picture.fullpic = parser.nextText();
								// DH comes from DalvonixApp.initClientWH, so the token is "s480"
								// or "s720".
								picture.fullpic = StringUtil.reDoUrl(
										picture.fullpic, "s"+DalvonixApp.DH);
							} 
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							pictures.add(picture);
							picture = null;
						}
						break;
					}
					event = parser.next();
				}
			}
			return pictures;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The body is expected to be a bare integer. A null body, one of 10 or more characters or
	 * non-numeric text gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		
		if(result!=null &&result.length()<10){
			try {
				// The length check counts whitespace before trim, so "12\n" (length 3) parses to
				// 12.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
