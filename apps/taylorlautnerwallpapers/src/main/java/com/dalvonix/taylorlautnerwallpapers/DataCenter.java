/*
 * Static loaders that fetch server data through HttpUtils and turn it into beans. loadAppProp
 * parses a JSON settings document and picks the cn or en text for the device language.
 * getCategoryList and GetImageList pull-parse XML feeds into category and picture beans and
 * rewrite image URLs to fixed sizes. LoadPageCount reads a short numeric reply. On failure they
 * return null or 0 instead of throwing, except for exception types GetImageList does not catch.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.util.Xml;

import com.dalvonix.taylorlautnerwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixProp;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.HttpUtils;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;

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
	 * Any missing key makes a JSONObject getter throw, so one absent field gives null for the
	 * whole settings object, just as an empty reply does.
	 */
	public static DalvonixProp loadAppProp(){
		String result=HttpUtils.requestXML("http://settings.wallpaper-service.example/setting");
		if(StringUtil.isNull(result)){
			return null;
		}else{
			// Only the language zh picks the cn texts. For example, zh_CN gives cn and fr falls
			// back to en.
			String locale = Locale.getDefault().getLanguage();
			DalvonixProp prop=new DalvonixProp();
			try {
				JSONObject json =new JSONObject(result);
				prop.setRecommend_app(json.getString("recommend_app"));
				prop.setRecommend_app_version(json.getString("recommend_app_version"));
				prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
				JSONObject recommend_app_titles=json.getJSONObject("recommend_app_title");
				JSONObject recommend_app_descriptions=json.getJSONObject("recommend_app_description");

				if (locale.equals("zh")) {
					prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
					prop.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
				} else {
					prop.setRecommend_app_title(recommend_app_titles.getString("en"));
					prop.setRecommend_app_description(recommend_app_descriptions.getString("en"));
				}

				prop.setShare_app(json.getString("share_app"));
				JSONObject share_app_descriptions=json.getJSONObject("share_app_description");
				JSONObject share_app_titles=json.getJSONObject("share_app_title");

				if (locale.equals("zh")) {
					prop.setShare_app_description(share_app_descriptions.getString("cn"));
					prop.setShare_app_title(share_app_titles.getString("cn"));
				} else {
					prop.setShare_app_description(share_app_descriptions.getString("en"));
					prop.setShare_app_title(share_app_titles.getString("en"));
				}
				JSONObject share_picture_titles=json.getJSONObject("share_picture_title");
				JSONObject share_picture_descriptions=json.getJSONObject("share_picture_description");
				if (locale.equals("zh")) {
					prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
					prop.setShare_picture_title(share_picture_titles.getString("cn"));
				} else {
					prop.setShare_picture_description(share_picture_descriptions.getString("en"));
					prop.setShare_picture_title(share_picture_titles.getString("en"));
				}
				// The JSON key is spelled recomment_alert_time and is read as a long.
				prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			} catch (Exception e) {
				return null;
			} 
			return prop;
		}
	}
	/**
	 * A null url gives null and a parse or network error gives null. A null stream skips parsing
	 * and returns an empty list.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		if(StringUtil.isNull(url)){
			return null;
		}else{
			ArrayList<DalvonixCategory> beans=new ArrayList<DalvonixCategory>();
			DalvonixCategory cate=null;
			try{
				InputStream is = HttpUtils.httpGet(url);
				if(is!=null){
					XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
					parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if("picturesource".equals(parser.getName())){
								// Each picturesource start opens a new category. A missing section
								// attribute defaults to Category.
								cate=new DalvonixCategory();
								/* <picturesource section="Category"> */
								String section=parser.getAttributeValue(null, "section");
								if(StringUtil.isNull(section)) section="Category";
								cate.setSection(section);
							}
							// Child tags outside a picturesource are ignored, because cate is null
							// there.
							if(null!=cate){
								if("title".equals(parser.getName())){
									cate.setTitle(parser.nextText());
								}else if("description".equals(parser.getName())){
									cate.setDescription(parser.nextText());
								}else if("query".equals(parser.getName())){
									cate.setQuery(parser.nextText());
								}else if("provider".equals(parser.getName())){
									cate.setProvider(parser.nextText());
								}else if("cover".equals(parser.getName())){
									// Category covers are rewritten to the s48 size segment.
									String cover=StringUtil.reDoUrl(parser.nextText(), "s48");
									cate.setCover(cover);
								}else if("sourceurl".equals(parser.getName())){
									cate.setSourceurl(parser.nextText());
								}else if("channelid".equals(parser.getName())){
									cate.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.TEXT:
							break;
						case XmlPullParser.END_TAG:
							if("picturesource".equals(parser.getName())){
								// The category is only added when its closing tag is read, then
								// cleared so stray tags cannot fill it.
								beans.add(cate);
								cate=null;
							}
							break;
						}
						eventType = parser.next();
					}
				}
			}catch(Exception e){
				AWLog.e(e.getMessage());
				return null;
			}
			return beans;
		}
	} 

	/**
	 * Returns null when there is no stream or when one of the three caught exceptions occurs. A
	 * feed with no picture elements gives an empty list.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			InputStream is=HttpUtils.httpGet(url);
			if(null==is) return null;
			DalvonixWallpaper bitmapBean = null;
			ArrayList<DalvonixWallpaper> beans = null;
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// A fresh parser reports START_DOCUMENT first, so beans exists before any
					// picture is added.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bitmapBean = new DalvonixWallpaper();
					}
					if (null == bitmapBean) {
						break;
					}
					if ("thumbnail".equals(parser.getName())) {
						bitmapBean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
					} else if ("fullpic".equals(parser.getName())) {
						// The full picture takes the height chosen in DalvonixApp, so DH 720 gives
						// s720. DH is only set once DalvonixApp.onCreate has run.
						bitmapBean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						beans.add(bitmapBean);
						bitmapBean = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return beans;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return null;
	}
	/**
	 * The length is checked before trimming. A reply of 12 with a newline parses to 12, while a
	 * reply of ten or more characters, null or non-numeric text gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result=HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if(result!=null && result.length()<10){
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
