/*
 * Static network helpers that fetch one URL each through HttpUtils and turn the reply into model
 * objects: a page count, a wallpaper or category list parsed from XML with a pull parser, or a
 * settings object parsed from JSON. Each method catches its parse failures and returns 0 or null
 * instead. Image URLs read from the XML are rewritten by StringUtil.reDoUrl with a size token
 * before they are stored. The full-picture token comes from DalvonixApp.DH, so
 * DalvonixApp.onCreate must have run for it to reflect the target size.
 */
package com.dalvonix.animewallpapers;

import android.util.Xml;

import com.dalvonix.animewallpapers.data.DalvonixCategory;
import com.dalvonix.animewallpapers.data.DalvonixProp;
import com.dalvonix.animewallpapers.data.DalvonixWallpaper;
import com.dalvonix.animewallpapers.util.AWLog;
import com.dalvonix.animewallpapers.util.HttpUtils;
import com.dalvonix.animewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
      
    public static int LoadPageCount(String createUrl){
    	String result=HttpUtils.requestXML(createUrl);
    	AWLog.i("result:"+result);
    	// The reply counts as a page count only when it is non-null and shorter than 10
    	// characters; otherwise, or for a non-numeric reply, the result is 0.
    	if (result != null && result.length() < 10) {
			try {
				// trim drops surrounding whitespace such as a trailing newline. The reply "7\n"
				// passes the length check (2) and yields 7, while "abc" reaches the catch and
				// yields 0.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
    	return 0;
    }
    	    
    /**
     * Returns null when there is no stream or on an XML or I/O error. A well-formed document with
     * no picture elements gives an empty list.
     */
    public static ArrayList<DalvonixWallpaper> GetImageList(String url){
		try {
			XmlPullParser parser = Xml.newPullParser();
			InputStream is=HttpUtils.httpGet(url);
			if(is==null){
				return null;
			}
			parser.setInput(is, "UTF-8");
	    	int event = parser.getEventType();
	    	DalvonixWallpaper bean = null;
	    	ArrayList<DalvonixWallpaper> imglist = null;
	    	
	    	while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {				
				case XmlPullParser.START_DOCUMENT:// 文档开始事件;
					// The parser reports START_DOCUMENT as its first event, so the list exists
					// before any END_TAG adds to it.
					imglist = new ArrayList<DalvonixWallpaper>();
					break;
	
				case XmlPullParser.START_TAG:// 元素开始事件
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					// Child tags count only inside an open picture element; a thumbnail or fullpic
					// outside one is skipped because bean is null.
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							// nextText reads the element's text and leaves the parser on that
							// element's END_TAG, so the following next() resumes after it.
							String th = parser.nextText();
							th = StringUtil.reDoUrl(th,"s240");
							bean.thumbnail = th;
						} else if ("fullpic".equals(parser.getName())) {
							String large = parser.nextText();
							// The size token follows the target height, so DH 720 gives "s720";
							// thumbnails always use "s240".
							large = StringUtil.reDoUrl(large,"s"+DalvonixApp.DH);
							bean.fullpic = large;
						}
					}
					break;
				case XmlPullParser.END_TAG:// 元素结束事件
					if ("picture".equals(parser.getName())) {
						// One wallpaper per closing picture tag; a picture without recognised
						// children is added with its fields unset.
						imglist.add(bean);
						bean = null;
					}
					break;
				}						
				event = parser.next();	
			}
			return imglist;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
    }
    
    /**
     * Returns null for an empty URL (per StringUtil.isNull) or any exception, but an empty list
     * when HttpUtils gives no stream.
     */
    public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if (StringUtil.isNull(url)) {
			return null;
		}
    	XmlPullParser parser;
		try {
			ArrayList<DalvonixCategory> categories=new ArrayList<DalvonixCategory>();
			DalvonixCategory bean = null;
			InputStream is=HttpUtils.httpGet(url);
			if(is==null) return categories;
			parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:// 文档开始事件;
					break;
				case XmlPullParser.START_TAG:// 元素开始事件
					if ("picturesource".equals(parser.getName())) {
						bean = new DalvonixCategory();
						String section = parser.getAttributeValue(null, "section");
						// The section attribute is optional; when it is absent or empty, the
						// category falls under "Category".
						if (StringUtil.isNull(section)) {
							section = "Category";
						}
						bean.setSection(section);
					}
					if (bean != null) {
						if ("title".equals(parser.getName())) {
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							String cover = parser.nextText();
							// Covers are rewritten with the fixed "s48" token.
							cover = StringUtil.reDoUrl(cover,"s48");
							bean.setCover(cover);
						} else if ("sourceurl".equals(parser.getName())) {
							bean.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							bean.setChannelid(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:// 元素结束事件
					if ("picturesource".equals(parser.getName())) {
						categories.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}
			return categories;
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		} 
		
	}
    
	/**
	 * The reply must be a JSON object holding every key read below. A missing key or wrong type
	 * throws inside the try, and the whole result becomes null, so partial settings are never
	 * returned.
	 */
	public static DalvonixProp loadAppProp(){
		String result=HttpUtils.requestXML("http://settings.example/setting");
		if (StringUtil.isNull(result)) {
			return null;
		}
		String locale = Locale.getDefault().getLanguage();
		DalvonixProp prop = new DalvonixProp();
		try {
			JSONObject jobject_all = new JSONObject(result);
			prop.setRecommend_app(jobject_all.getString("recommend_app"));
			prop.setRecommend_app_version(jobject_all.getString("recommend_app_version"));
			prop.setRecommend_app_icon(jobject_all.getString("recommend_app_icon"));
			JSONObject recommend_app_titles = jobject_all.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = jobject_all.getJSONObject("recommend_app_description");
			// Only a language code of "cn" selects the "cn" strings; every other language gets
			// "en". Each of the three text groups repeats this choice.
			if(locale.equals("cn")){
				prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			}else{
				prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
			prop.setShare_app(jobject_all.getString("share_app"));
			JSONObject share_app_descriptions = jobject_all.getJSONObject("share_app_description");
			JSONObject share_app_titles = jobject_all.getJSONObject("share_app_title");
			if(locale.equals("cn")){
				prop.setShare_app_description(share_app_descriptions.getString("cn"));
				prop.setShare_app_title(share_app_titles.getString("cn"));
			}else{
				prop.setShare_app_description(share_app_descriptions.getString("en"));
				prop.setShare_app_title(share_app_titles.getString("en"));
			}
			JSONObject share_picture_titles = jobject_all.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = jobject_all.getJSONObject("share_picture_description");
			if(locale.equals("cn")){
				prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
				prop.setShare_picture_title(share_picture_titles.getString("cn"));
			}else{
				prop.setShare_picture_description(share_picture_descriptions.getString("en"));
				prop.setShare_picture_title(share_picture_titles.getString("en"));
			}
			// Read last, yet a failure here still discards every field set above, since the catch
			// returns null.
			prop.setRecoment_alert_time(jobject_all.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return prop;
	}
}
