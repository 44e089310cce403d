/*
 * Static helpers that fetch remote data through HttpUtils and turn it into model objects: a JSON
 * settings document into a DalvonixProp, XML feeds into lists of categories or wallpapers, and a
 * plain-text total page count. The object and list methods return null on failure, so callers must
 * tell null from an empty list. The XML methods start a new object on each item's start tag, fill
 * it from child tags and add it on the matching end tag. Full-picture URLs take their size token
 * from DalvonixApp.DH, so the application must be initialised first.
 */
package com.dalvonix.festivalwallpapers;

import android.util.Xml;

import com.dalvonix.festivalwallpapers.data.DalvonixCategory;
import com.dalvonix.festivalwallpapers.data.DalvonixProp;
import com.dalvonix.festivalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.HttpUtils;
import com.dalvonix.festivalwallpapers.util.StringUtil;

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
	 * 获取应用配置下载信息
	 * @return
	 */
	public static DalvonixProp loadAppProp() {
		String json = HttpUtils.requestXML("http://wallpapers.example/setting");
		if (StringUtil.isNull(json)) {
			return null;
		} else {
			String lang = Locale.getDefault().getLanguage();
			// 系统中文的语言代码为"zh"，服务器使用"cn"
			if ("zh".equals(lang)) lang = "cn";
			DalvonixProp app = new DalvonixProp();
			try {
				// Every key is required: one missing key or wrong type throws, and the catch turns
				// the whole result into null rather than a partly filled object.
				JSONObject bean = new JSONObject(json);
				String recommend_app = bean.getString("recommend_app");
				String recommend_app_version = bean.getString("recommend_app_version");
				String recommend_app_icon = bean.getString("recommend_app_icon");
				JSONObject recommend_app_titles = bean.getJSONObject("recommend_app_title");
				JSONObject recommend_app_descriptions = bean.getJSONObject("recommend_app_description");
				// Any language other than zh takes the "en" text; e.g. "fr" shows English titles
				// and descriptions.
				String recommend_app_title = lang.equals("cn") ? recommend_app_titles.getString("cn") : recommend_app_titles.getString("en");
				String recommend_app_description = lang.equals("cn") ? recommend_app_descriptions.getString("cn") : recommend_app_descriptions.getString("en");
				app.setRecommend_app(recommend_app);
				app.setRecommend_app_version(recommend_app_version);
				app.setRecommend_app_icon(recommend_app_icon);
				app.setRecommend_app_title(recommend_app_title);
				app.setRecommend_app_description(recommend_app_description);
				
				String share_app = bean.getString("share_app");
				JSONObject share_app_descriptions = bean.getJSONObject("share_app_description");
	            JSONObject share_app_titles = bean.getJSONObject("share_app_title");
	            String share_app_description = lang.equals("cn") ? share_app_descriptions.getString("cn") : share_app_descriptions.getString("en");
	            String share_app_title = lang.equals("cn") ? share_app_titles.getString("cn") : share_app_titles.getString("en");
	            app.setShare_app(share_app);
	            app.setShare_app_description(share_app_description);
	            app.setShare_app_title(share_app_title);
	            
	            JSONObject share_picture_titles = bean.getJSONObject("share_picture_title");
	            JSONObject share_picture_descriptions = bean.getJSONObject("share_picture_description");
	            String share_picture_description = lang.equals("cn") ? share_picture_descriptions.getString("cn") : share_picture_descriptions.getString("en");
	            String share_picture_title = lang.equals("cn") ? share_picture_titles.getString("cn") : share_picture_titles.getString("en");
	            app.setShare_picture_description(share_picture_description);
	            app.setShare_picture_title(share_picture_title);
	            // The alert time must be numeric; it is read last, so a failure here still
	            // discards every field set above.
	            app.setRecoment_alert_time(bean.getLong("recomment_alert_time"));
			} catch (Exception ex) {
				app = null;
			}
			return app;
		}
	}

	/**
	 * 获得每个URL对应的分类列表(TAG以下的集合)
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if(StringUtil.isNull(url)){
			return null;
		}
		// Empty list when httpGet returns no stream; null when parsing throws.
		ArrayList<DalvonixCategory> beans =new ArrayList<DalvonixCategory>();
		try{
			DalvonixCategory bean = null;
			InputStream is = HttpUtils.httpGet(url);
			if(is != null){
				XmlPullParser parser = Xml.newPullParser(); //pull解析器
				parser.setInput(is, "UTF-8");
				for(int event =parser.getEventType();  event!= XmlPullParser.END_DOCUMENT ; event = parser.next()){
					switch(event){
						case  XmlPullParser.START_DOCUMENT:
							break;
						case  XmlPullParser.START_TAG:
							// A picturesource start begins a new category; when StringUtil.isNull
							// reports the section attribute absent, the section defaults to
							// "Category".
							if("picturesource".equals(parser.getName())){
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(null, "section");
								section =StringUtil.isNull(section)?"Category":section;
								bean.setSection(section);
							}
							// Child tags outside a picturesource are ignored because bean is null
							// there; nextText reads the element's text and leaves the parser on
							// its end tag.
							if(bean!=null){
								if("title".equals(parser.getName())){
									bean.setTitle(parser.nextText());
								}else if("description".equals(parser.getName())){
									bean.setDescription(parser.nextText());
								}else if("query".equals(parser.getName())){
									bean.setQuery(parser.nextText());
								}else if("provider".equals(parser.getName())){
									bean.setProvider(parser.nextText());
								}else if("cover".equals(parser.getName())){
									String cover = parser.nextText();
									cover =StringUtil.reDoUrl(cover, "s48");
									bean.setCover(cover);
								}else if("sourceurl".equals(parser.getName())){
									bean.setSourceurl(parser.nextText());
								}else if("channelid".equals(parser.getName())){
									bean.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if("picturesource".equals(parser.getName())){
								// Adding and then clearing on the end tag keeps each category's
								// fields from leaking into the next one.
								beans.add(bean);
								bean=null;
							}
						break;
					}
				}
			}
	    } catch (Exception e) {
	    	AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
	}

	/**
	 * 获取图片集合列表
	 * @param url
	 * @return
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// beans is created only on the START_DOCUMENT event, which the first getEventType reports;
		// a null stream returns null before that point.
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			DalvonixWallpaper bean = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			
			int eventCode = parser.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if(bean !=null){
						if ("thumbnail".equals(parser.getName())) {
							String thumbnail = parser.nextText();
							thumbnail=StringUtil.reDoUrl(thumbnail, "s240");
							bean.thumbnail = thumbnail;
						}else if ("fullpic".equals(parser.getName())) {
							String fullpic = parser.nextText();
							// Full pictures ask for the client height, e.g. DH 720 passes "s720",
							// while thumbnails always pass "s240".
							fullpic=StringUtil.reDoUrl(fullpic, "s"+DalvonixApp.DH);
							bean.fullpic =fullpic;
						}

					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
				}
				eventCode = parser.next();
			}
		} catch (MalformedURLException e) {
			beans = null;
		} catch (XmlPullParserException e) {
			beans = null;
		} catch (IOException e) {
			beans = null;
		}
		return beans;
	}
	
	
	/**
	 * 获取当前url的数据集合总页数
	 * @param createUrl
	 * @return
	 */
	public static int LoadPageCount(String createUrl) {
		int page = 0;
		// The count arrives as plain text, e.g. " 12\n" is 4 characters long and trims to 12.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Only responses under 10 characters are parsed; null or longer text gives 0, and short
		// non-numeric text also gives 0.
		if (result != null && result.length() < 10) {
			try {
				page = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				page = 0;
			}
        }
		return page;
	}
}
