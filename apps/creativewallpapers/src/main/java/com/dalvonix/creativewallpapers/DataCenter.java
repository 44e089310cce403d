/*
 * Fetches remote data over HTTP and turns it into app objects. A JSON settings document becomes a
 * DalvonixProp with strings picked by device language. XML category feeds become DalvonixCategory
 * lists, and XML picture feeds become DalvonixWallpaper lists with size tokens rewritten into
 * their image URLs. A short text body becomes a page count. The methods are static, keep no state,
 * and report failure with null or 0, except for exceptions that GetImageList does not catch.
 */
package com.dalvonix.creativewallpapers;

import android.util.Xml;

import com.dalvonix.creativewallpapers.data.DalvonixCategory;
import com.dalvonix.creativewallpapers.data.DalvonixProp;
import com.dalvonix.creativewallpapers.data.DalvonixWallpaper;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.HttpUtils;
import com.dalvonix.creativewallpapers.util.StringUtil;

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
	 * Any missing key or malformed JSON lands in the catch and yields null, so a partly filled
	 * DalvonixProp is never returned.
	 */
	public static DalvonixProp loadAppProp(){
		String result = HttpUtils
		.requestXML("http://settings.example/setting");
		if(StringUtil.isNull(result)){
			return null;
		}
		// Only the exact language code "cn" selects the "cn" strings; every other language uses
		// "en".
		String locale=Locale.getDefault().getLanguage();
		try{
			DalvonixProp app=new DalvonixProp();
			JSONObject json=new JSONObject(result);
			app.setRecommend_app(json.getString("recommend_app"));
			app.setRecommend_app_version(json.getString("recommend_app_version"));
			app.setRecommend_app_icon(json.getString("recommend_app_icon"));
			
			JSONObject recommend_app_titles=json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions=json.getJSONObject("recommend_app_description");
			
			if(locale.equals("cn")){
				app.setRecommend_app_title(recommend_app_titles.getString("cn"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			}else{
				app.setRecommend_app_title(recommend_app_titles.getString("en"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
			
			app.setShare_app(json.getString("share_app"));

			JSONObject share_app_descriptions=json.getJSONObject("share_app_description");
			JSONObject	 share_app_titles=json.getJSONObject("share_app_title");
			if(locale.equals("cn")){
				app.setShare_app_description(share_app_descriptions.getString("cn"));
				app.setShare_app_title(share_app_titles.getString("cn"));
			}else{
				app.setShare_app_description(share_app_descriptions.getString("en"));
				app.setShare_app_title(share_app_titles.getString("en"));
			}
			JSONObject share_picture_titles=json.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions=json.getJSONObject("share_picture_description");
			
			if(locale.equals("cn")){
				app.setShare_picture_description(share_picture_descriptions.getString("cn"));
				app.setShare_picture_title(share_picture_titles.getString("cn"));
			}else{
				app.setShare_picture_description(share_picture_descriptions.getString("en"));
				app.setShare_picture_title(share_picture_titles.getString("en"));
			}
			
			// The key is read as a long; a non-numeric value also ends in null.
			app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			
			return app;
		}catch(Exception e){
			return null;
		}
	}
	
	
	
  /**
   * Returns null for a URL that StringUtil.isNull rejects or on any exception, and an empty list
   * when the request gives no stream.
   */
  public static ArrayList<DalvonixCategory> getCategoryList(String url) {
    	if(StringUtil.isNull(url)){
    		return null;
    	}
    	ArrayList<DalvonixCategory> beans=new ArrayList<DalvonixCategory>();
		
		try {
			DalvonixCategory bean=null;
			InputStream is = HttpUtils.httpGet(url);
			if(is!=null){
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new bean; a section attribute that
						// StringUtil.isNull rejects becomes "Category".
						if ("picturesource".equals(parser.getName())) {
					    	bean=new DalvonixCategory(); 
					    	String section=parser.getAttributeValue(null,"section");
					    	if(StringUtil.isNull(section)){
					    		section="Category";
					    	}
					    	bean.setSection(section);
					    }
						// Child tags count only inside a picturesource, where bean is non-null;
						// the same tag names elsewhere are ignored.
						if(bean!=null){
							if ("title".equals(parser.getName())) {
								// nextText reads the element's text and leaves the parser on its
								// end tag, so the END_TAG case never sees these children.
								bean.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								bean.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// The cover URL gets the "s48" token through StringUtil.reDoUrl.
								String cover=StringUtil.reDoUrl(parser.nextText()
										,"s48");
								bean.setCover(cover);
							} else if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							} 
						}
						
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// Stores the finished bean and clears it, so later tags outside any
							// picturesource are skipped.
							beans.add(bean);
							bean=null;
					}
						break;
					}
					
					event = parser.next();
				}

			}
			
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
    }
	
	/**
	 * Returns null when no stream comes back. The list is created at START_DOCUMENT, so a parsed
	 * feed with no picture elements gives an empty list. Only URL, XML and I/O exceptions become
	 * null; others propagate.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper bean =null;
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						beans = new ArrayList<DalvonixWallpaper>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							bean=new DalvonixWallpaper();
						}
						if(bean!=null){
							// Thumbnails are rewritten with a fixed "s240" token.
							if ("thumbnail".equals(parser.getName())) {
								bean.thumbnail = StringUtil.reDoUrl(
										parser.nextText(), "s240");
							} else if ("fullpic".equals(parser.getName())) {
								// Relies on DalvonixApp.onCreate having set DH, e.g. "s720" on
								// large screens. Before that the token is "s0".
								bean.fullpic = StringUtil.reDoUrl(
										parser.nextText(), 
										"s"+DalvonixApp.DH);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							beans.add(bean);
							bean=null;
						}
						break;
					}
					event = parser.next();
				}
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
	 * A body shorter than 10 characters is parsed as the count; a short non-numeric body, a null
	 * or a longer body gives 0.
	 */
	public static int LoadPageCount(String createUrl) {

		String result = HttpUtils
				.requestXML(createUrl);
		AWLog.i("result:"+result);
		if (result != null&&result.length()<10) {
			try {
				// trim lets a body such as "12\n" parse as 12.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

}
