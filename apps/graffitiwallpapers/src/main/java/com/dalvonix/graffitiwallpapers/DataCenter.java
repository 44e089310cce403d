/*
 * Fetches remote data over HTTP through HttpUtils and turns it into app objects. A JSON settings
 * body becomes a DalvonixProp, XML feeds become category and wallpaper lists, and a short text
 * body becomes a page count. Failures mostly surface as null, or 0 for the count, so callers must
 * check results. Image URLs are rewritten by StringUtil.reDoUrl to a size tag on the way in: s48
 * for covers, s240 for thumbnails, and "s" + DalvonixApp.DH for full pictures. That last tag ties
 * full-picture size to the bucket DalvonixApp.onCreate chose.
 */
package com.dalvonix.graffitiwallpapers;

import android.util.Xml;

import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;
import com.dalvonix.graffitiwallpapers.data.DalvonixProp;
import com.dalvonix.graffitiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.HttpUtils;
import com.dalvonix.graffitiwallpapers.util.StringUtil;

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
	 * 加载服务器端的配置文件
	 */
	public static DalvonixProp loadAppProp(){  
 		String _result = HttpUtils.requestXML("http://settings.wallpapers.example/setting");
		if(StringUtil.isNull(_result)){
			return null;
		}else{
 			final String language = Locale.getDefault().getLanguage();
			DalvonixProp prop = new DalvonixProp();
			 try {
			 // Every key read below is required. A missing key or a wrong type throws
			 // JSONException, which the catch turns into null, so callers never get a partly
			 // filled prop.
			 JSONObject jsStr = new JSONObject(_result);
 			 
			 prop.setRecommend_app(jsStr.getString("recommend_app"));
			 prop.setRecommend_app_version(jsStr.getString("recommend_app_version"));
			 prop.setRecommend_app_icon(jsStr.getString("recommend_app_icon"));
			 JSONObject recommend_app_titles =jsStr.getJSONObject("recommend_app_title"); 
			 JSONObject recommend_app_descriptions =jsStr.getJSONObject("recommend_app_description"); 
			 
			 // Locale language code for Chinese is "zh"; the server's key is "cn"
			 if(language.equals("zh")){
				 prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				 prop.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			 }else{
				 // Any language other than zh, such as "fr", reads the "en" entry, and the three
				 // share and recommend pairs follow this same rule.
				 prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				 prop.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			 }
			 
			 
			 prop.setShare_app(jsStr.getString("share_app"));
			 JSONObject share_app_descriptions =jsStr.getJSONObject("share_app_description");
			 JSONObject share_app_titles =jsStr.getJSONObject("share_app_title");
			 
			 if(language.equals("zh")){
				 prop.setShare_app_description(share_app_descriptions.getString("cn"));
				 prop.setShare_app_title(share_app_titles.getString("cn"));
			 }else{
				 prop.setShare_app_description(share_app_descriptions.getString("en"));
				 prop.setShare_app_title(share_app_titles.getString("en"));
			 }
 
			 JSONObject share_picture_titles = jsStr.getJSONObject("share_picture_title");
			 JSONObject share_picture_descriptions = jsStr.getJSONObject("share_picture_description");
			 
			 if(language.equals("zh")){
				 prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
				 prop.setShare_picture_title(share_picture_titles.getString("cn"));
			 }else{
				 prop.setShare_picture_description(share_picture_descriptions.getString("en"));
				 prop.setShare_picture_title(share_picture_titles.getString("en"));
			 }
			 
			
			 
			 // The key is read exactly as spelled, "recomment_alert_time", and must hold a number
			 // that fits a long.
			 prop.setRecoment_alert_time(jsStr.getLong("recomment_alert_time"));
			 
			 
			 }catch (Exception e) {
				
				 return null;
			 }
			 return prop;
		}
	}
	
	/**
	 * 从服务器加载Cat
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if(StringUtil.isNull(url)){
			return null;
		}
		// The list is created before the request, so a null stream from HttpUtils yields an empty
		// list, while any exception during reading yields null.
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try{
			InputStream is = HttpUtils.httpGet(url);
			if(is!=null){
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				DalvonixCategory bean = null;
				String nextText = null;
				while(event!=XmlPullParser.END_DOCUMENT){
					switch( event ){
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Each picturesource element opens a new bean, and its section
							// attribute defaults to "Category" when it is missing or
							// StringUtil.isNull rejects it.
							if("picturesource".equals(parser.getName())){
								bean = new DalvonixCategory();
								nextText = parser.getAttributeValue(null,"section");
								if(StringUtil.isNull(nextText)){
									bean.setSection("Category");
								}else{
									bean.setSection(nextText);
								} 
							}
							// Child tags are read only while a bean is open, so title or cover
							// elements outside picturesource are ignored. nextText consumes up to
							// the element's end tag, so the following next() continues after it.
							if(bean!=null){
								if("title".equals(parser.getName())){
									nextText = parser.nextText();
									bean.setTitle(nextText);
								}else if("description".equals(parser.getName())){
									nextText = parser.nextText();
									bean.setDescription(nextText);
								}else if("query".equals(parser.getName())){
									nextText = parser.nextText();
									bean.setQuery(nextText);
								}else if("provider".equals(parser.getName())){
									nextText = parser.nextText();
									bean.setProvider(nextText);
								}else if("cover".equals(parser.getName())){
									nextText = parser.nextText();
									nextText = StringUtil.reDoUrl(nextText,"s48");
									bean.setCover(nextText);
								}else if("sourceurl".equals(parser.getName())){
									nextText = parser.nextText();
									bean.setSourceurl(nextText);
								}else if("channelid".equals(parser.getName())){
									nextText = parser.nextText();
									bean.setChannelid(nextText);
								}
							} 
							break;
						case XmlPullParser.END_TAG:
							if("picturesource".equals(parser.getName())){
								// The bean is added only on the closing tag and then cleared, so
								// each picturesource element adds one entry.
								beans.add(bean);
								bean = null;
							}
							break;
						default:
							break;
					} 
					event = parser.next();
				} 
			 
			}
		}catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;
	}

	
	/**
	 * 计算总页数
	 */
	public static int LoadPageCount(String createUrl){
		
		String _result =HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+_result);
		int _resultInt = 0;
		// Nine digits at most fits in an int, so parseInt cannot overflow. A null or long body
		// gives 0, and so does a short non-numeric body.
		if(_result!=null && _result.length()<10){
			try {
				// trim lets a body such as " 42\n" parse as 42. Since only the length is checked,
				// "-3" parses to -3.
				_resultInt = Integer.parseInt(_result.trim());
			} catch (NumberFormatException e) {
				_resultInt = 0;
			}
		}
		return _resultInt;
	}
	
	/**
	 * 加载xml文件找出图片
	 */
		public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// getEventType reports START_DOCUMENT first for fresh input, so the list is created before
		// any picture can be added.
		ArrayList<DalvonixWallpaper> beans=null;
		try {
			DalvonixWallpaper bean = null;
			InputStream inputStream = HttpUtils.httpGet(url);
			if(inputStream==null){
				return null;
			}
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(inputStream, "UTF-8");
			int eventType = xpp.getEventType();  
		   	while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case (XmlPullParser.START_DOCUMENT): {
						beans = new ArrayList<DalvonixWallpaper>();
						break;
					}
					case (XmlPullParser.START_TAG): {
						// This uses the same open/fill/close scheme as getCategoryList: picture
						// opens a bean, thumbnail and fullpic fill it, and the picture end tag
						// adds it.
						if ("picture".equals(xpp.getName())) {
							bean = new DalvonixWallpaper();
						}
						if(bean!=null){
							if("thumbnail".equals(xpp.getName())){
								 String nextText = xpp.nextText();
								 nextText = StringUtil.reDoUrl(nextText,"s240");
								 bean.thumbnail =nextText;
							}else if("fullpic".equals(xpp.getName())){
								 String nextText = xpp.nextText();
								 // DH comes from DalvonixApp.onCreate, giving "s480" or "s720".
								 // Before that runs, it would be "s0".
								 nextText = StringUtil.reDoUrl(nextText,"s"+DalvonixApp.DH);
								 bean.fullpic =nextText;
							}
						}
						break;
					}
					case (XmlPullParser.END_TAG): {
						if ("picture".equals(xpp.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
				}
			
				eventType = xpp.next();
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
}
