/*
 * Fetches remote data over HTTP and turns it into the app's model objects, with no state of its
 * own. loadAppProp parses a JSON settings reply into DalvonixProp, picking Chinese or English
 * texts by device language. getCategoryList and GetImageList pull-parse XML into category and
 * wallpaper lists. LoadPageCount reads a bare number. Failures the methods catch come back as
 * null, or 0 for the count, and GetImageList depends on DalvonixApp.DH being set.
 */
package com.dalvonix.vampirewallpapers;

import android.util.Xml;

import com.dalvonix.vampirewallpapers.data.DalvonixCategory;
import com.dalvonix.vampirewallpapers.data.DalvonixProp;
import com.dalvonix.vampirewallpapers.data.DalvonixWallpaper;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.HttpUtils;
import com.dalvonix.vampirewallpapers.util.StringUtil;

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
	 * All keys are required, since any missing one makes getString, getJSONObject or getLong
	 * throw, and the catch then returns null, so a partly filled result is never returned.
	 */
	public static DalvonixProp loadAppProp(){
		String url="http://settings.wallpaper-service.example/setting";
		String json=HttpUtils.requestXML(url);
		if(StringUtil.isNull(json)){
			return null;
		}else{
			String language = Locale.getDefault().getLanguage();
			DalvonixProp result=new DalvonixProp();
			try {
				JSONObject obj=new JSONObject(json);
				result.setRecommend_app(obj.getString("recommend_app"));
				result.setRecommend_app_version(obj.getString("recommend_app_version"));
				result.setRecommend_app_icon(obj.getString("recommend_app_icon"));
				JSONObject r_title=obj.getJSONObject("recommend_app_title");
				JSONObject r_descr=obj.getJSONObject("recommend_app_description");
				// Language "zh" selects the "cn" entries; every other language selects "en".
				if(language.equals("zh")){
					result.setRecommend_app_title(r_title.getString("cn"));
					result.setRecommend_app_description(r_descr.getString("cn"));
				}else{
					result.setRecommend_app_title(r_title.getString("en"));
					result.setRecommend_app_description(r_descr.getString("en"));					
				}
				result.setShare_app(obj.getString("share_app"));
				JSONObject s_descr=obj.getJSONObject("share_app_description");
				JSONObject s_title=obj.getJSONObject("share_app_title");
				if(language.equals("zh")){
					result.setShare_app_description(s_descr.getString("cn"));
					result.setShare_app_title(s_title.getString("cn"));
				}else{
					result.setShare_app_description(s_descr.getString("en"));
					result.setShare_app_title(s_title.getString("en"));
				}
				JSONObject sp_title=obj.getJSONObject("share_picture_title");
				JSONObject sp_descr=obj.getJSONObject("share_picture_description");
				if(language.equals("zh")){
					result.setShare_picture_description(sp_descr.getString("cn"));
					result.setShare_picture_title(sp_title.getString("cn"));
				}else{
					result.setShare_picture_description(sp_descr.getString("en"));
					result.setShare_picture_title(sp_title.getString("en"));
				}
				result.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
			} catch (Exception e) {
				return null;
			}
			return result;
		}
	}
	
	/**
	 * A null url gives null and a parse failure is logged and gives null, but a null stream gives
	 * an empty list.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> result = new ArrayList<DalvonixCategory>();
		DalvonixCategory temp = null;
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category with section defaulting
						// to "Category"; child tags outside such an element are skipped because
						// temp is null.
						if ("picturesource".equals(parser.getName())) {
							temp = new DalvonixCategory();
							String section = parser.getAttributeValue(null, "section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							temp.setSection(section);
						}
						if (temp != null) {
							if ("title".equals(parser.getName())) {
								temp.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								temp.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								temp.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								temp.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// The cover URL goes through reDoUrl with the size token "s48", as
								// thumbnails in GetImageList use "s240".
								String v=StringUtil.reDoUrl(parser.nextText(), "s48");
								 temp.setCover(v);
							} else if ("sourceurl".equals(parser.getName())) {
								temp.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								temp.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// A category is added only when its closing tag arrives.
						if ("picturesource".equals(parser.getName())) {
							result.add(temp);
							temp = null;
						}
						break;
					}
					eventType = parser.next();
				}
			}
			return result;
		} catch (Exception e) {
			AWLog.e(e.getMessage());
		}
		return null;
	}

	/**
	 * Unlike getCategoryList, a null stream gives null here. Only URL, XML and IO exceptions are
	 * caught, so any other exception reaches the caller.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			DalvonixWallpaper temp = null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType(); 
			ArrayList<DalvonixWallpaper> result=null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// A fresh parser's first event is START_DOCUMENT, so the list exists before any
				// picture end tag calls add.
				case XmlPullParser.START_DOCUMENT:
					result = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						temp = new DalvonixWallpaper();
					}
					if (temp != null) {
						if ("thumbnail".equals(parser.getName())) {
							temp.thumbnail = StringUtil.reDoUrl( parser.nextText(),"s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The size token follows DalvonixApp.DH, e.g. DH 720 gives "s720".
							// DalvonixApp.onCreate must therefore have run first.
							temp.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// A picture joins the list only at its end tag, carrying whichever of
					// thumbnail and fullpic appeared inside it.
					if ("picture".equals(parser.getName())) {
						result.add(temp);
						temp = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return result;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A reply under 10 characters is parsed as the page count, e.g. "12" gives 12. A null or
	 * longer reply gives 0, and so does short non-numeric text.
	 */
	public static int LoadPageCount(String url) {
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);
		// Length is checked before trimming, so surrounding whitespace counts toward the 10
		// characters.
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
