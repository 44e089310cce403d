/*
 * Static loaders that fetch remote data through HttpUtils and turn it into app objects. They read
 * a page count from plain text, app settings from JSON into a DalvonixProp, and category and
 * wallpaper lists from XML using a pull parser. On the failure paths handled here, callers get
 * null, or 0 for the page count, so results must be checked.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.util.Xml;

import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixProp;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.HttpUtils;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 数据中心 处理所有外部数据加载 
 *
 */
public class DataCenter{
	/**
	 * 获取列表页面总数
	 * @param url
	 * @return
	 */
	public static int LoadPageCount(String url){
		// Expects the server to answer with the page count as bare text; for example, a reply of
		// 12 followed by a newline parses to 12 after trim.
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:"+result);
		// Only replies shorter than 10 characters are parsed; null or longer replies give 0. A
		// short non-numeric reply also gives 0.
		if (result!=null&&result.length()<10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
	/**
	 * All fields are read inside one try, so a missing key, wrong type or bad JSON discards the
	 * whole result and returns null, as a blank reply does. Only a language code exactly equal to
	 * cn selects the cn texts; any other code, such as fr, uses en.
	 */
	public static DalvonixProp loadAppProp(){
		DalvonixProp prop = null;
		String result = HttpUtils.requestXML("http://settings.wallpapers.example/setting");
		if(StringUtil.isNull(result)){
			return null;
		}
		
		String lang = Locale.getDefault().getLanguage();
		
		prop = new DalvonixProp();
		try{
			JSONObject json = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
			if(lang.equals("cn")){
				prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			}else{
				prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}

			prop.setShare_app(json.getString("share_app"));
			JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");
			if(lang.equals("cn")){
				prop.setShare_app_description(share_app_descriptions.getString("cn"));
				prop.setShare_app_title(share_app_titles.getString("cn"));
			}else{
				prop.setShare_app_description(share_app_descriptions.getString("en"));
				prop.setShare_app_title(share_app_titles.getString("en"));
			}

			JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
			if(lang.equals("cn")){
				prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
				prop.setShare_picture_title(share_picture_titles.getString("cn"));
			}else{
				prop.setShare_picture_description(share_picture_descriptions.getString("en"));
				prop.setShare_picture_title(share_picture_titles.getString("en"));
			}
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		}catch (Exception e) {
			prop = null;
		}
		return prop;
	}
	/**
	 * Returns null for a blank url or on any exception, but an empty list when httpGet gives no
	 * stream. Each picturesource element becomes one DalvonixCategory, added when its end tag is
	 * reached.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if(StringUtil.isNull(url)){
			return null;
		}
		ArrayList<DalvonixCategory> category = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			if(is!=null){
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int type = parser.getEventType();
				DalvonixCategory bean = null; 
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:
						break;
						
					case XmlPullParser.START_TAG: 
						// A picturesource tag opens a new bean; its section falls back to Category
						// when StringUtil.isNull flags the attribute value.
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section = parser.getAttributeValue(null, "section");
							if(StringUtil.isNull(section)){
								section = "Category";
							}
							bean.setSection(section);
						}
						// Child tags are read only while a bean is open, so title or cover tags
						// outside a picturesource are skipped. nextText consumes the element's
						// text and moves on to its end tag.
						if(bean!=null){
							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							}else if ("description".equals(parser.getName())) {
								bean.setDescription(parser.nextText());
							}else if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							}else if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							}else if ("cover".equals(parser.getName())) {
								// Cover URLs pass through StringUtil.reDoUrl with the size token
								// s48; thumbnails below use s240.
								String cover = StringUtil.reDoUrl(parser.nextText(),"s48");
								bean.setCover(cover);
							}else if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							}else if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							}
						}
						break; 
					case XmlPullParser.END_TAG: 
						if ("picturesource".equals(parser.getName())) {
							// Adds the finished bean and clears it, so the next entry's fields
							// start fresh.
							category.add(bean);
							bean = null;
						}
						break; 
					} 
					type = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			category = null;
		}
		return category;
	}

	/**
	 * 获取具体地址下面的所有 图片列表
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// Stays null unless parsing reaches START_DOCUMENT, which is the parser's first event, so
		// a readable stream yields a list, empty when it holds no picture elements. A null stream,
		// or a URL, XML or IO error, returns null; other exceptions are not caught here.
		ArrayList<DalvonixWallpaper> wallpapers=null;
		try {
				InputStream is = HttpUtils.httpGet(url);
				if(is==null){
					return null;					
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int type = parser.getEventType();
				DalvonixWallpaper bean = null; 
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:
						wallpapers = new ArrayList<DalvonixWallpaper>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							bean = new DalvonixWallpaper();
						}
						if(bean!=null){
							if ("thumbnail".equals(parser.getName())) {
								String thumbnailSize = "s240";
								bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),thumbnailSize);
							}else if ("fullpic".equals(parser.getName())) {
								// The full picture size token follows DH, e.g. s720 for the
								// 480x720 bucket or s480 for 320x480, so initClientWH must have
								// run first.
								String fullpicSize = "s"+DalvonixApp.DH;
								bean.fullpic = StringUtil.reDoUrl(parser.nextText(),fullpicSize);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							// Added at the matching end tag. A picture element without thumbnail
							// or fullpic still adds a bean with those fields unset.
							wallpapers.add(bean);
							bean = null;
						}
						break;
					}
					type = parser.next();
				}
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return wallpapers;
	}
}
