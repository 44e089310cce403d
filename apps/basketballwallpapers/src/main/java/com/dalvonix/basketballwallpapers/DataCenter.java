/*
 * Fetches remote data over HTTP and turns it into model objects: app settings from a JSON body,
 * and category and wallpaper lists from XML read with a pull parser. The settings and list methods
 * return null when the fetch or parse fails, while LoadPageCount returns 0 instead. Both XML
 * readers follow one pattern. An opening element creates a fresh object, child tags fill it only
 * while one is open, and the matching end tag appends it to the result and clears it.
 */
package com.dalvonix.basketballwallpapers;

import android.util.Xml;

import com.dalvonix.basketballwallpapers.data.DalvonixCategory;
import com.dalvonix.basketballwallpapers.data.DalvonixProp;
import com.dalvonix.basketballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.HttpUtils;
import com.dalvonix.basketballwallpapers.util.StringUtil;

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
	 * The body is parsed as JSON. Any missing key or wrong type falls into the catch, which drops
	 * the whole settings object and returns null rather than a partly filled one. On a device
	 * whose language is "zh", the "cn" variant of each localized text is used, and on any other,
	 * e.g. French, the "en" variant.
	 */
	public static DalvonixProp loadAppProp(){
		String url = "http://settings.wallpapers.example/setting";
		String xml = HttpUtils.requestXML(url);
		if(StringUtil.isNull(xml))
			return null;
		String lang = Locale.getDefault().getLanguage();
		DalvonixProp prop = new DalvonixProp();
		try {
			JSONObject jo = new JSONObject(xml);
			prop.setRecommend_app(jo.getString("recommend_app"));
			prop.setRecommend_app_version(jo.getString("recommend_app_version"));
			prop.setRecommend_app_icon(jo.getString("recommend_app_icon"));
			JSONObject rat = jo.getJSONObject("recommend_app_title");
			JSONObject rad = jo.getJSONObject("recommend_app_description");
			if(lang.equals("zh")){
				prop.setRecommend_app_title(rat.getString("cn"));
				prop.setRecommend_app_description(rad.getString("cn"));
			}else{
				prop.setRecommend_app_title(rat.getString("en"));
				prop.setRecommend_app_description(rad.getString("en"));
			}
			prop.setShare_app(jo.getString("share_app"));
			JSONObject sad = jo.getJSONObject("share_app_description");
			JSONObject sat = jo.getJSONObject("share_app_title");
			if(lang.equals("zh")){
				prop.setShare_app_description(sad.getString("cn"));
				prop.setShare_app_title(sat.getString("cn"));
			}else{
				prop.setShare_app_description(sad.getString("en"));
				prop.setShare_app_title(sat.getString("en"));
			}
			JSONObject spt = jo.getJSONObject("share_picture_title");
			JSONObject spd = jo.getJSONObject("share_picture_description");
			if(lang.equals("zh")){
				prop.setShare_picture_description(spd.getString("cn"));
				prop.setShare_picture_title(spt.getString("cn"));
			}else{
				prop.setShare_picture_description(spd.getString("en"));
				prop.setShare_picture_title(spt.getString("en"));
			}
			prop.setRecoment_alert_time(jo.getLong("recomment_alert_time"));
		} catch (Exception e) {
			prop = null;
		}
		return prop;
	}
	/**
	 * Returns null for an empty url or any exception, but an empty list when httpGet yields no
	 * stream.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if(StringUtil.isNull(url)){
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		DalvonixCategory bean = null;
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if(is!=null){
				XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		        parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式
		        int eventType = parser.getEventType();
		        while (eventType != XmlPullParser.END_DOCUMENT) {
			       switch (eventType) {
			       case XmlPullParser.START_DOCUMENT:
			    	   break;
			       case XmlPullParser.START_TAG:
			            if ("picturesource".equals(parser.getName())){
			            	bean = new DalvonixCategory();
			            	// When StringUtil.isNull reports the section attribute as absent, the
			            	// category is put under "Category".
			            	String section = parser.getAttributeValue(null, "section");
			            	if(StringUtil.isNull(section)){
			            		section = "Category";
			            	}
			            	bean.setSection(section);
			            }
			            // Child tags outside a picturesource are ignored because bean is null
			            // there. nextText moves the parser to the child's end tag, so the
			            // following next() continues past it.
			            if(bean!=null){
				            if ("title".equals(parser.getName())){
				            	bean.setTitle(parser.nextText()); 
				            } 
				            else if("description".equals(parser.getName())){
				            	bean.setDescription(parser.nextText());
				            }
				            else if("query".equals(parser.getName())){
				            	bean.setQuery(parser.nextText());
				            }
				            else if("provider".equals(parser.getName())){
				            	bean.setProvider(parser.nextText());
				            }
				            else if("cover".equals(parser.getName())){
				            	bean.setCover(StringUtil.reDoUrl(parser.nextText(),"s48"));
				            } 
				            else if("sourceurl".equals(parser.getName())){
				            	bean.setSourceurl(parser.nextText());
				            } 
				            else if("channelid".equals(parser.getName())){
				            	bean.setChannelid(parser.nextText());
				            } 
			            }
			       break;
			       case XmlPullParser.END_TAG:
			    	   // Each closed picturesource is appended once and bean is cleared, so a
			    	   // later stray child tag cannot write into a finished category.
			    	   if ("picturesource".equals(parser.getName())){
			    		   beans.add(bean);
			    		   bean = null;
			    	   }
			       break;
			       }
			       eventType = parser.next();
		        }
			}
		}catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;
	}
	/**
	 * Only MalformedURLException, XmlPullParserException and IOException are turned into null;
	 * other exceptions reach the caller. A null stream also gives null.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url)
	{
		try {
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper bean = null;
			InputStream is = HttpUtils.httpGet(url);
			if(is==null)
				return null;
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
	        parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
		       switch (eventType) {
		       case XmlPullParser.START_DOCUMENT:
		    	   // The list is created on the START_DOCUMENT event that the first getEventType
		    	   // reports, so a document with no picture elements yields an empty list.
		    	   beans = new ArrayList<DalvonixWallpaper>();
		       break;
		       case XmlPullParser.START_TAG:
		            if ("picture".equals(parser.getName())){
		            	bean = new DalvonixWallpaper();
		            }
		            if(bean!=null){
			            if ("thumbnail".equals(parser.getName())){
			            	// Thumbnails are requested with "s240" and full pictures with "s" plus
			            	// DalvonixApp.DH, e.g. "s720" on a large screen or "s480" on a small
			            	// one. Before DalvonixApp.onCreate has run, that argument is "s0".
			            	bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
			            } 
			            else if("fullpic".equals(parser.getName())){
			            	bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
			            }
		            }
		       break;
		       case XmlPullParser.END_TAG:
		    	   if ("picture".equals(parser.getName())){
		    		   beans.add(bean);
		    		   bean = null;
		    	   }
		       break;
		       }
		       eventType = parser.next();
	        }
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
	 * Fetches a plain-text body and reads it as an integer page count.
	 */
	public static int LoadPageCount(String createUrl) {
		int pageCount = 0;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Only a body shorter than 10 characters is read as the page count, otherwise 0. A short
		// body that is not a number also gives 0.
		if(result!=null&&result.length()<10){
			try {
				// Trimming lets a body such as "12\n" parse as 12.
				pageCount = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				pageCount = 0;
			}
		}
		return pageCount;
	}
}
