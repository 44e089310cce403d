/*
 * Fetches data from the wallpaper servers and turns it into app objects. Category XML becomes
 * DalvonixCategory lists, wallpaper XML becomes DalvonixWallpaper lists, a JSON settings document
 * becomes a DalvonixProp, and plain text becomes a page count. The handled failures come back as
 * null, or as 0 for the page count. Image URLs get size tokens through StringUtil.reDoUrl.
 */
package com.dalvonix.fractalartwallpapers;

import android.util.Xml;

import com.dalvonix.fractalartwallpapers.data.DalvonixCategory;
import com.dalvonix.fractalartwallpapers.data.DalvonixProp;
import com.dalvonix.fractalartwallpapers.data.DalvonixWallpaper;
import com.dalvonix.fractalartwallpapers.util.AWLog;
import com.dalvonix.fractalartwallpapers.util.HttpUtils;
import com.dalvonix.fractalartwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 负责与后台服务器通讯、交换数据
 * 
 */
public class DataCenter {


	/**
	 * 分类的集合
	 * 
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// Returns null for a url that StringUtil.isNull rejects or for any exception while
		// fetching or parsing, but an empty list when httpGet gives no stream.
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream stream = HttpUtils.httpGet(url);
			DalvonixCategory bean = null;
			if (stream != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(stream, "UTF-8");
				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category, and child tags seen
						// while no element is open are skipped because bean is null. A missing or
						// blank section attribute defaults to "Category".
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section=parser.getAttributeValue(null, "section");
							if(StringUtil.isNull(section)){
								section="Category";
							}
							bean.setSection(section);
						}
						if (bean != null) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the loop's next call moves past that tag.
							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							}
							if ("description".equals(parser.getName())) {
								bean.setDescription(parser.nextText());
							}
							if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							}
							if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							}
							if ("cover".equals(parser.getName())) {
								String t = parser.nextText();
								// Cover URLs get the "s48" size token.
								t = StringUtil.reDoUrl(t, "s48");
								bean.setCover(t);
							}
							if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							}
							if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:

						// The finished category is added only on the closing picturesource tag.
						// After that, child tags are ignored until the next element opens.
						if ("picturesource".equals(parser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;
	}
	
	public static DalvonixProp loadAppProp() {
		String url="http://wallpapers.example/setting";
		DalvonixProp prop=null;
		// The settings text is parsed as one JSON object. Each key read below must be present with
		// the right type, because any getString, getJSONObject or getLong failure makes the method
		// return null.
		String _json=HttpUtils.requestXML(url);
		if(StringUtil.isNull(_json)){
			return null;
		}
		String language=Locale.getDefault().getLanguage();
		try {
			prop=new DalvonixProp();
			JSONObject jsonObject=new JSONObject(_json);
			prop.setRecommend_app(jsonObject.getString("recommend_app"));
			prop.setRecommend_app_version(jsonObject.getString("recommend_app_version"));
			prop.setRecommend_app_icon(jsonObject.getString("recommend_app_icon"));

			JSONObject recommend_app_title=jsonObject.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description=jsonObject.getJSONObject("recommend_app_description");
			
			// Localized strings come from the "cn" entry when the default locale's language code
			// equals "cn", and from "en" otherwise. Only the chosen entry is read, so the other
			// one may be absent.
			if(language.equals("cn")){
				prop.setRecommend_app_title(recommend_app_title.getString("cn"));
				prop.setRecommend_app_description(recommend_app_description.getString("cn"));
			}else{
				prop.setRecommend_app_title(recommend_app_title.getString("en"));
				prop.setRecommend_app_description(recommend_app_description.getString("en"));
			}

			prop.setShare_app(jsonObject.getString("share_app"));
			
			JSONObject share_app_description=jsonObject.getJSONObject("share_app_description");
			JSONObject share_app_title=jsonObject.getJSONObject("share_app_title");
			if(language.equals("cn")){
				prop.setShare_app_description(share_app_description.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			}else{
				prop.setShare_app_description(share_app_description.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}
			
			JSONObject share_picture_title=jsonObject.getJSONObject("share_picture_title");
			JSONObject share_picture_description=jsonObject.getJSONObject("share_picture_description");
			if(language.equals("cn")){
				prop.setShare_picture_description(share_picture_description.getString("cn"));
				prop.setShare_picture_title(share_picture_title.getString("cn"));
			}else{
				prop.setShare_picture_description(share_picture_description.getString("en"));
				prop.setShare_picture_title(share_picture_title.getString("en"));
			}
			prop.setRecoment_alert_time(jsonObject.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		} 
		return prop;
	}
	/**
	 * 图片集合
	 * 
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		InputStream stream = null;
		try {
			DalvonixWallpaper bean = null;
			stream = HttpUtils.httpGet(url);
			if (stream == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, the parser's first event, so a parsed
					// document yields a list even without picture elements.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						// Thumbnail URLs get the "s240" token, and fullpic URLs get a token
						// derived from DH.
						if ("thumbnail".equals(parser.getName())) {
							String t = parser.nextText();
							t = StringUtil.reDoUrl(t, "s240");
							bean.thumbnail=t;
						}
						if ("fullpic".equals(parser.getName())) {
							String t = parser.nextText();
							// Depends on DalvonixApp.onCreate having set DH: 720 gives "s720",
							// while an unset DH gives "s0".
							t = StringUtil.reDoUrl(t, "s" + DalvonixApp.DH);
							bean.fullpic=t;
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
				eventType = parser.next();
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
	
	public static int LoadPageCount(String url) {
		String result = HttpUtils.requestXML(url);
		int pageCount=0;
		AWLog.i("result:"+result);
		// The under-10-characters check limits the value to at most 9 digits, below the int limit
		// 2147483647. Longer or null text gives 0, and so does short non-numeric text.
		if(result!=null&&result.length()<10){
			try {
				pageCount=Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				pageCount=0;
			}
		}
		
		return pageCount;
	}
	
	
}
