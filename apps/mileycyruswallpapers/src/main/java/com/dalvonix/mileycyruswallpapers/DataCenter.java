/*
 * Fetches remote data over HTTP and turns it into model objects: a JSON settings document into a
 * DalvonixProp, XML feeds into lists of DalvonixCategory and DalvonixWallpaper, and a plain-text
 * body into a page count. All methods are static and keep no state. The image parser reads
 * DalvonixApp.DH, so initClientWH must have run first for full-size URLs to use the chosen screen
 * height. Network and parse failures mostly come back as null or 0 instead of being thrown.
 */
package com.dalvonix.mileycyruswallpapers;

import android.util.Xml;

import com.dalvonix.mileycyruswallpapers.data.DalvonixCategory;
import com.dalvonix.mileycyruswallpapers.data.DalvonixProp;
import com.dalvonix.mileycyruswallpapers.data.DalvonixWallpaper;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.HttpUtils;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;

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
	 * Every listed key is required: a single missing key or wrong type throws inside the try, and
	 * the whole result becomes null rather than a partly filled prop. Only the language "cn"
	 * selects the "cn" texts; every other language gets "en".
	 */
	public static DalvonixProp loadAppProp(){
		DalvonixProp prop = null;
		String url = "http://settings.wallpapers.example/setting";
		String result = HttpUtils.requestXML(url);
		if( StringUtil.isNull(result))
			return null;
		String locale = Locale.getDefault().getLanguage();
		try{
        	JSONObject json = new JSONObject(result);
    		prop = new DalvonixProp();
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
			if(locale.equals("cn")){
				prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			}else{
				prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
			prop.setShare_app(json.getString("share_app"));
			JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");
			if(locale.equals("cn")){
				prop.setShare_app_description(share_app_descriptions.getString("cn"));
				prop.setShare_app_title(share_app_titles.getString("cn"));
			}else{
				prop.setShare_app_description(share_app_descriptions.getString("en"));
				prop.setShare_app_title(share_app_titles.getString("en"));
			}
			JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
			if(locale.equals("cn")){
				prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
				prop.setShare_picture_title(share_picture_titles.getString("cn"));
			}else{
				prop.setShare_picture_description(share_picture_descriptions.getString("en"));
				prop.setShare_picture_title(share_picture_titles.getString("en"));
			}
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		}catch (Exception e) {
			return null ;
		}
		return prop;
	}
	/**
	 * Returns null for an empty url or on any exception, but an empty list when httpGet returns no
	 * stream.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url))
			return null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		XmlPullParser parser;
		try {
			DalvonixCategory  bean = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				String section;
				int event = parser.getEventType();
				String cover;
				// Each picturesource start tag opens a new bean and its end tag appends it. Child
				// tags are read only while a bean is open, so matching tags outside a
				// picturesource are ignored.
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							section = parser.getAttributeValue(null, "section");
							if(StringUtil.isNull(section)){
								section = "Category";
							}
							bean.setSection(section);
						}
						if(bean != null){
							if ("title".equals(parser.getName())) {
								// nextText consumes the element's text and leaves the parser on
								// that element's end tag, so the next() at the bottom of the loop
								// moves past it.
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
								// The cover link is passed through StringUtil.reDoUrl with "s48",
								// whereas thumbnails in GetImageList use "s240".
								cover = StringUtil.reDoUrl(parser.nextText(),"s48");
								bean.setCover(cover);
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
						if ("picturesource".equals(parser.getName())) {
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
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		
		return beans;
	}
	/**
	 * The list is created only at START_DOCUMENT. So this returns null when httpGet gives no
	 * stream, and an empty list for a feed that has no picture elements.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		DalvonixWallpaper  bean = null;
		XmlPullParser parser;
		try {
			
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				String attrValue;
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						beans = new ArrayList<DalvonixWallpaper>();
						break;
					case XmlPullParser.START_TAG:

						if ("picture".equals(parser.getName())) {
							bean = new DalvonixWallpaper();
						}
						if (bean != null) {
							if ("thumbnail".equals(parser.getName())) {
								attrValue = parser.nextText();
								bean.thumbnail = StringUtil.reDoUrl(attrValue,
										"s240");
							}
							if ("fullpic".equals(parser.getName())) {

								attrValue = parser.nextText();
								// The size token follows the screen class set by initClientWH:
								// "s720" on larger screens and "s480" on small ones.
								bean.fullpic = StringUtil.reDoUrl(attrValue,
										"s" + DalvonixApp.DH);

							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					case XmlPullParser.TEXT:
						break;
					default:
						break;
					}
					event = parser.next();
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
	 * The body must be an integer: null or 10+ characters gives 0, and so does a shorter
	 * non-numeric body; surrounding whitespace such as "5\n" is trimmed. Nine digits always fit in
	 * an int.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
