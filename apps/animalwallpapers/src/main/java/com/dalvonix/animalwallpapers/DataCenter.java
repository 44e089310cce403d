/*
 * Fetches remote data over HTTP and turns it into app objects. A JSON settings body becomes a
 * DalvonixProp. XML category and picture listings are parsed into lists with a pull parser. A
 * plain-text page count becomes an int. The methods are static, share no state and can be called
 * in any order; each makes its own request through HttpUtils and reports failure by returning
 * null, or 0 for the count, so callers must check the result.
 */
package com.dalvonix.animalwallpapers;

import android.util.Xml;

import com.dalvonix.animalwallpapers.data.DalvonixCategory;
import com.dalvonix.animalwallpapers.data.DalvonixProp;
import com.dalvonix.animalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.HttpUtils;
import com.dalvonix.animalwallpapers.util.StringUtil;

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
	 * Either returns a fully filled prop or null. Null means the body was empty, or any key was
	 * missing, or the JSON did not parse.
	 */
	public static DalvonixProp loadAppProp() {
		
		String url = "http://settings.picsvc.example/setting";
		// The body returned here is parsed as JSON below.
		String result = HttpUtils.requestXML(url);
		if (StringUtil.isNull(result)) {
			return null;
		}
		String lang = Locale.getDefault().getLanguage();
		try {
			DalvonixProp prop =new DalvonixProp();
			JSONObject json = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			
			// Each localized field is an object keyed by language. Only the key chosen below is
			// read, so the other key may be absent without failing the parse.
			JSONObject recommend_app_title=json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description=json.getJSONObject("recommend_app_description");
			
			// Only the language code "cn" selects the "cn" strings; every other language gets
			// "en".
			if(lang.equals("cn")){
				prop.setRecommend_app_title(recommend_app_title.getString("cn"));
				prop.setRecommend_app_description(recommend_app_description.getString("cn"));
			}else{
				prop.setRecommend_app_title(recommend_app_title.getString("en"));
				prop.setRecommend_app_description(recommend_app_description.getString("en"));
			}
			
			prop.setShare_app(json.getString("share_app"));
			
			JSONObject share_app_description=json.getJSONObject("share_app_description");
			JSONObject share_app_title=json.getJSONObject("share_app_title");
			if(lang.equals("cn")){
				prop.setShare_app_description(share_app_description.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			}else{
				prop.setShare_app_description(share_app_description.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}
			
			JSONObject share_picture_title=json.getJSONObject("share_picture_title");
			JSONObject share_picture_description=json.getJSONObject("share_picture_description");
			if(lang.equals("cn")){
				prop.setShare_picture_description(share_picture_description.getString("cn"));
				prop.setShare_picture_title(share_picture_title.getString("cn"));
			}else{
				prop.setShare_picture_description(share_picture_description.getString("en"));
				prop.setShare_picture_title(share_picture_title.getString("en"));
			}
			// getLong also accepts a numeric string; a missing or non-numeric value throws and the
			// method returns null.
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
			
			return prop;
		} catch (Exception e) {
			return null;
		}

	}
	
	//取当前分页面的分类列表
	public static ArrayList<DalvonixCategory> getCategoryList(String url)
	{
		if(StringUtil.isNull(url)){
			return null;
		}
		InputStream reader = null;
		// The list is created before the request, so a null stream returns an empty list rather
		// than null.
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			// The bean stays null until a picturesource start tag arrives, so child tags outside
			// such an element are ignored.
			DalvonixCategory bean=null;
			reader = HttpUtils.httpGet(url);
			if (reader != null) {
				 XmlPullParser parser =Xml.newPullParser();
				 parser.setInput(reader, "UTF-8");
				 int event = parser.getEventType();//产生第一个事件   
				 while (event != XmlPullParser.END_DOCUMENT) {
					 switch (event){
					 case XmlPullParser.START_DOCUMENT:
						 break;
					 case XmlPullParser.START_TAG:
						 if("picturesource".equals(parser.getName())){
							 bean=new DalvonixCategory();
							 // The attribute is read with no namespace. When StringUtil.isNull
							 // reports it, the section falls back to "Category".
							 String section=parser.getAttributeValue(null, "section");
							 if(StringUtil.isNull(section)){
								 bean.setSection("Category");
							 }else{
								 bean.setSection(section);
							 }
						 }
						 if(bean!=null){
							 if("title".equals(parser.getName())){
								 // nextText returns the element's text and leaves the parser on
								 // its end tag, so the parser.next call after the switch continues
								 // past the element.
								 bean.setTitle(parser.nextText());
							 }
							 if("description".equals(parser.getName())){
								 bean.setDescription(parser.nextText());
							 }
							 if("query".equals(parser.getName())){
								 bean.setQuery(parser.nextText());
							 }
							 if("provider".equals(parser.getName())){
								 bean.setProvider(parser.nextText());
							 }
							 if("cover".equals(parser.getName())){
								 // The cover URL is rewritten by reDoUrl with the size token
								 // "s48".
								 bean.setCover(StringUtil.reDoUrl(parser.nextText(),"s48"));
							 }
							 if("sourceurl".equals(parser.getName())){
								 bean.setSourceurl(parser.nextText());
							 }
							 if("channelid".equals(parser.getName())){
								 bean.setChannelid(parser.nextText());
							 }						 
						 }
						 break;
					 case XmlPullParser.END_TAG:
						 if("picturesource".equals(parser.getName())){
							 // The bean is added only when its picturesource end tag arrives, so a
							 // truncated element never reaches the list.
							 beans.add(bean);
							 bean=null;
						 }
						 break;
					 }
					 event=parser.next();
				 }
			}
		} catch (Exception e) {
			// Any exception logs its message and returns null, discarding beans already parsed.
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;
	}

	/**
	 * 分析XML，获取图片列表
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		InputStream reader = null;
		// The list stays null until the START_DOCUMENT event, so a null stream makes this method
		// return null, unlike getCategoryList.
		ArrayList<DalvonixWallpaper> beans = null;
		try {
			DalvonixWallpaper bean = null;
			reader = HttpUtils.httpGet(url);
			if (reader != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader, "UTF-8");
				int event = parser.getEventType();// 产生第一个事件
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						// getEventType reports START_DOCUMENT first, so the list is created once,
						// before any picture tag is handled.
						beans = new ArrayList<DalvonixWallpaper>();// 只在第一次初始化
						break;
					case XmlPullParser.START_TAG:
						// Without braces, only the new bean is conditional; the field checks below
						// run for every start tag while a bean is open.
						if ("picture".equals(parser.getName()))
							bean = new DalvonixWallpaper();
						if (bean != null) {
							if ("thumbnail".equals(parser.getName())) {
								// The size token passed depends on the field: "s48" for category
								// covers, "s240" for thumbnails, and "s" + DH for full pictures,
								// which is "s480" or "s720".
								bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
							}
							if ("fullpic".equals(parser.getName())) {
								bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
							}							
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							// The bean is added only at its picture end tag, so a truncated last
							// picture is left out.
							beans.add(bean);
							bean = null;
						}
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

	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Only a body shorter than 10 characters is parsed; null, a longer or a non-numeric body
		// gives 0.
		try {
			// For example, "42\n" has fewer than 10 characters and trims to 42, while "0012345678"
			// has 10 characters and gives 0 without being parsed.
			return (result!=null && result.length()<10)?Integer.parseInt(result.trim()):0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
