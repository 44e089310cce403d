/*
 * Fetches remote data through HttpUtils and parses it into the app's data objects. JSON settings
 * become a DalvonixProp, and XML feeds become category or wallpaper lists. A short text response
 * becomes a page count. The static methods share no state; picture URLs are sized using
 * DalvonixApp.DH. Failures mostly give null, or 0 for the page count.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.util.Xml;

import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixProp;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.HttpUtils;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;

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
	 * All or nothing: an empty response gives null, and any missing key or malformed JSON is
	 * caught and also gives null. Each localized text is an object with "cn" and "en" entries; the
	 * "cn" entry is taken only when the device language is "zh".
	 */
	public static DalvonixProp loadAppProp() {

		DalvonixProp prop = null;
		String jsonUrl = "http://config.wallpapers.example/setting";
		// 组织Json数据
		String result = HttpUtils.requestXML(jsonUrl);
		
		if (StringUtil.isNull(result)) {
			prop = null;
		} else {
			String local = Locale.getDefault().getLanguage();
			prop = new DalvonixProp();
			try {
				JSONObject mJson = new JSONObject(result);
				//recommend_app
				prop.setRecommend_app(mJson.getString("recommend_app"));
				prop.setRecommend_app_version(mJson.getString("recommend_app_version"));
				prop.setRecommend_app_icon(mJson.getString("recommend_app_icon"));
				JSONObject recommend_app_title = mJson.getJSONObject("recommend_app_title");
				JSONObject recommend_app_description = mJson.getJSONObject("recommend_app_description");
				if(local.equals("zh"))
				{
					prop.setRecommend_app_title(recommend_app_title.getString("cn"));
					prop.setRecommend_app_description(recommend_app_description.getString("cn"));
				}
				else
				{
					prop.setRecommend_app_title(recommend_app_title.getString("en"));
					prop.setRecommend_app_description(recommend_app_description.getString("en"));
				}
				
				prop.setShare_app(mJson.getString("share_app"));
				JSONObject share_app_description = mJson.getJSONObject("share_app_description");
				JSONObject share_app_title = mJson.getJSONObject("share_app_title");
				if(local.equals("zh"))
				{
					prop.setShare_app_description(share_app_description.getString("cn"));
					prop.setShare_app_title(share_app_title.getString("cn"));
				}
				else
				{
					prop.setShare_app_description(share_app_description.getString("en"));
					prop.setShare_app_title(share_app_title.getString("en"));
				}
				
				JSONObject share_picture_title = mJson.getJSONObject("share_picture_title");
				JSONObject share_picture_description = mJson.getJSONObject("share_picture_description");
				if(local.equals("zh"))
				{
					prop.setShare_picture_description(share_picture_description.getString("cn"));
					prop.setShare_picture_title(share_picture_title.getString("cn"));
				}
				else
				{
					prop.setShare_picture_description(share_picture_description.getString("en"));
					prop.setShare_picture_title(share_picture_title.getString("en"));
				}
				
				// Read as a long; a missing or non-numeric value throws into the catch, discarding
				// the whole prop.
				prop.setRecoment_alert_time(mJson.getLong("recomment_alert_time"));
			} catch (Exception e) {
				prop = null;
			}
		}
		return prop;
	}


	/**
	 * A null url gives null, a null stream gives an empty list, and any exception while parsing
	 * gives null. Each picturesource element becomes one DalvonixCategory, filled from its child
	 * tags and added when its end tag is reached.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) return null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {

				// 建立xmlpull解析
				XmlPullParser xml = Xml.newPullParser();
				// 设置输入流并指定编码方式
				xml.setInput(is, "UTF-8");
				// 获取解析事件并开始解析
				int eventType = xml.getEventType();
				DalvonixCategory bean = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(xml.getName()))
						{
							bean = new DalvonixCategory();
							String section=xml.getAttributeValue(null,"section");
							// A picturesource without a section attribute is filed under
							// "Category".
							if (StringUtil.isNull(section)){
								section = "Category";
							}
							bean.setSection(section);
						}
						// Child tags are read only while a picturesource is open; matching tags
						// elsewhere in the document are ignored.
						if (bean != null) {
							if ("title".equals(xml.getName())) {
								bean.setTitle(xml.nextText());
							} else if ("description".equals(xml.getName())) {
								bean.setDescription(xml.nextText());
							} else if ("query".equals(xml.getName())) {
								bean.setQuery(xml.nextText());
							} else if ("provider".equals(xml.getName())) {
								bean.setProvider(xml.nextText());
							} else if ("cover".equals(xml.getName())) {
								String uc = xml.nextText();
								// The cover URL is rewritten by StringUtil.reDoUrl with the "s48"
								// argument before it is stored.
								String cover = StringUtil.reDoUrl(uc,"s48");
								bean.setCover(cover);
							} else if ("sourceurl".equals(xml.getName())) {
								bean.setSourceurl(xml.nextText());
							} else if ("channelid".equals(xml.getName())) {
								bean.setChannelid(xml.nextText());
							} 
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(xml.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
					eventType = xml.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
	}
	

	/**
	 * A null stream returns null. The three checked parse and IO exceptions also return null,
	 * while unchecked exceptions propagate. Each picture element yields one DalvonixWallpaper with
	 * its thumbnail and full-picture URLs rewritten by StringUtil.reDoUrl.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) return null;
			// 建立xmlpull解析
			XmlPullParser xml = Xml.newPullParser();
			// 设置输入流并指定编码方式
			xml.setInput(is, "UTF-8");
			// 获取解析事件并开始解析
			int eventType = xml.getEventType();
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// A fresh parser always reports START_DOCUMENT first, so the list exists
					// before any END_TAG adds to it.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if("picture".equals(xml.getName()))
					{
						bean = new DalvonixWallpaper();
					}
					// Skips tags that appear before the first picture or between pictures.
					if (bean == null) break;
					if ("thumbnail".equals(xml.getName())) {
								String upsSmall = xml.nextText();
								// Thumbnails always get the "s240" argument, independent of the
								// screen.
								String ups = StringUtil.reDoUrl(upsSmall,"s240");
							    bean.thumbnail = ups;
					} else if ("fullpic".equals(xml.getName())) {
						String upBig = xml.nextText();
						// The argument follows the chosen client height, e.g. "s720" when DH is
						// 720 or "s480" when it is 480.
						String up = StringUtil.reDoUrl(upBig,"s"+DalvonixApp.DH);
						bean.fullpic = up;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(xml.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				eventType = xml.next();
			}
			return beans;
		} catch (MalformedURLException e) {
			
		} catch (XmlPullParserException e) {

		} catch (IOException e) {
			

		}
		return null;
	}
	
	/**
	 * The response body is the page count itself. The length check runs before trimming, so "
	 * 12\n" passes, trims to "12" and returns 12.
	 */
	public static int LoadPageCount(String url) {
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:"+result);
		// Only a body under 10 characters is parsed as the page count; null or longer gives 0, and
		// so does a short non-numeric body.
		if (result!=null && result.length() <10)
		{
		    try {
		        return Integer.parseInt(result.trim());
		    } catch (NumberFormatException e) {
		        return 0;
		    }
		}
		return 0;
	}

}
