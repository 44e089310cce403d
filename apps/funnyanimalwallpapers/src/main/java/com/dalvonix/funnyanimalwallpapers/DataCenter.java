/*
 * Fetches remote data through HttpUtils and turns it into app objects: a JSON settings document
 * into a DalvonixProp, category and wallpaper XML feeds into lists by pull parsing, and a
 * plain-text reply into a page count. Each method is static and independent of the others, and
 * failures come back as null or 0 rather than as exceptions. GetImageList reads DalvonixApp.DH, so
 * it relies on the application having started first.
 */
package com.dalvonix.funnyanimalwallpapers;

import android.util.Xml;

import com.dalvonix.funnyanimalwallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.HttpUtils;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <br>类描述: 此类主要用于获取网络数据，包括json、xml，存放到bean然后管理
 *
 */
public class DataCenter {
	
/**
 * 
 * <br>功能简述: 获取远程标记
 * <br>功能详细描述: 主要获取远程图片配置记录的json的属性设置
 */
	public static DalvonixProp loadAppProp() {
		String result =HttpUtils.requestXML("http://settings.wallpaper.example/setting");
		if(StringUtil.isNull(result))return null;
		// Only a language code exactly equal to cn picks the cn strings; any other code, e.g. fr
		// or en, falls back to the en entry of each localized object.
		String loc = Locale.getDefault().getLanguage();		
		DalvonixProp prop = new DalvonixProp();
		// Any missing key or wrong type throws JSONException, which the empty catch swallows, so
		// one absent field discards the whole object and the method returns null rather than a
		// partly filled prop.
		try {
			JSONObject json = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));

			// 标题国际化
			JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
			if (loc.equals("cn")) {
				prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				prop.setRecommend_app_description(recommend_app_descriptions
						.getString("cn"));
			} else {
				prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				prop.setRecommend_app_description(recommend_app_descriptions
						.getString("en"));
			}

			prop.setShare_app(json.getString("share_app"));

			// 标题描述国际化
			JSONObject share_app_descriptions = json
					.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");
			if (loc.equals("cn")) {
				prop.setShare_app_description(share_app_descriptions.getString("cn"));
				prop.setShare_app_title(share_app_titles.getString("cn"));
			} else {
				prop.setShare_app_description(share_app_descriptions.getString("en"));
				prop.setShare_app_title(share_app_titles.getString("en"));
			}

			// 分享国际化
			JSONObject share_picture_titles = json
			.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json
			.getJSONObject("share_picture_description");
			if (loc.equals("cn")) {
				prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
				prop.setShare_picture_title(share_picture_titles.getString("cn"));
			} else {
				prop.setShare_picture_description(share_picture_descriptions.getString("en"));
				prop.setShare_picture_title(share_picture_titles.getString("en"));
			}
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			return prop;
		} catch (Exception e) {
		}
		return null;

	}
	/**
	 * 
	 * <br>功能简述: 获取分类数据
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		
		if(StringUtil.isNull(url))return null;
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean=null;
			InputStream is = HttpUtils.httpGet(url);
			// A null stream yields an empty list, while a parse or read error returns null, so
			// callers see two different failure results.
			if(is==null)return beans;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// A picturesource element opens a new category, and its section attribute
					// becomes Category when StringUtil.isNull rejects it. Child tags are recorded
					// only while a bean is open, so matching tags outside any picturesource are
					// ignored.
					if("picturesource".equals(parser.getName())){
						bean = new DalvonixCategory();
						String section =parser.getAttributeValue(null, "section");
						if(StringUtil.isNull(section))section="Category";
						bean.setSection(section);
						
					}
					if(bean!=null){
						if("title".equals(parser.getName())){
							// nextText reads the element's text and leaves the parser on that
							// element's end tag, which the loop's next call then steps past.
							bean.setTitle(parser.nextText());
						}else if("description".equals(parser.getName())){
							bean.setDescription(parser.nextText());
						}else if("query".equals(parser.getName())){
							bean.setQuery(parser.nextText());
						}else if("provider".equals(parser.getName())){
							bean.setProvider(parser.nextText());
						}else if("cover".equals(parser.getName())){
							String cover = StringUtil.reDoUrl(parser.nextText(), "s48");
							
							bean.setCover(cover);
						}else if("sourceurl".equals(parser.getName())){
							bean.setSourceurl(parser.nextText());
						}else if("channelid".equals(parser.getName())) 
							{
							bean.setChannelid(parser.nextText());
							}
						
					}
					break;
				case XmlPullParser.END_TAG:
					// The bean is added only when its closing tag arrives, then cleared so that
					// later tags are not attached to it.
					if("picturesource".equals(parser.getName())){
						beans.add(bean);
						bean=null;
					}
					break;
				default:
					break;
				}
				event=	parser.next();
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}

		return beans;
	}
	/**
	 * <br>功能简述: 获取图片列表
	 * <br>功能详细描述: 通过XmlPullParser解析数据列表
	 * @param currUrl
	 */

	public static ArrayList<DalvonixWallpaper> GetImageList(String currUrl) {
		try {
			InputStream is = HttpUtils.httpGet(currUrl);
			// Unlike getCategoryList, a null stream here returns null rather than an empty list.
			if (is == null) {
				return null;
			}
			XmlPullParser xpp = Xml.newPullParser();
			// DH must be set by DalvonixApp.onCreate before this runs. Otherwise the full picture
			// asks for "s0" instead of e.g. "s720".
			int wallpaperSize = DalvonixApp.DH;
			xpp.setInput(is, "UTF-8");
			ArrayList<DalvonixWallpaper> list = null;
			DalvonixWallpaper bean = null;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created on START_DOCUMENT, so a well-formed feed with no picture
					// elements returns an empty list, not null.
					list = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(xpp.getName())) {
						bean = new DalvonixWallpaper();
					}

					if (bean != null) {
						if ("thumbnail".equals(xpp.getName())) {
							// Thumbnails always request s240 through StringUtil.reDoUrl, while the
							// full picture requests s plus the screen-class height, e.g. s720 or
							// s480.
							bean.thumbnail = StringUtil.reDoUrl(xpp.nextText(),"s240");
						} else if ("fullpic".equals(xpp.getName())) {
							bean.fullpic = StringUtil.reDoUrl(xpp.nextText(),"s" + wallpaperSize);
						}
					}

					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(xpp.getName())) {
						list.add(bean);
						bean = null;
					}
					break;
				}
				eventType = xpp.next();

			}
			return list;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static int LoadPageCount(String createUrl) {
		int pageCount = 0;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Only replies shorter than 10 characters are parsed, so null or long replies give 0, and
		// so does short non-numeric text.
		if (result != null && result.length() < 10) {
			try {
				// trim runs after the length check, so whitespace counts toward the limit; a reply
				// of 12 followed by a newline has length 3 and parses to 12.
				pageCount = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				pageCount = 0;
			}
		}
		
		return pageCount;
	}
}
