/*
 * Static loaders that fetch data over HTTP and turn it into model objects. loadAppProp reads a
 * JSON settings document into a DalvonixProp, choosing "cn" or "en" text for each localized field.
 * getCategoryList and GetImageList pull-parse XML feeds into category and wallpaper lists, passing
 * image URLs through StringUtil.reDoUrl with a size token. LoadPageCount reads a short numeric
 * reply. Each loader handles the failures it catches by returning null or 0 instead of throwing.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.util.Xml;

import com.dalvonix.cristianoronaldowallpapers.data.DalvonixCategory;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixProp;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixWallpaper;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.HttpUtils;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	public static DalvonixProp loadAppProp() {
		String json = HttpUtils.requestXML("http://setting.photo-service.example/setting");
		// If the response is null or empty, nothing is parsed.
		if(StringUtil.isNull(json)) return null;
		// Only the language code "cn" selects the "cn" variants; every other language gets the
		// "en" text.
		String locale = Locale.getDefault().getLanguage();
		DalvonixProp app = new DalvonixProp();
		try {
			// Every key is required. A missing key or a wrong type throws, and the catch below
			// discards the whole result and returns null.
			JSONObject obj = new JSONObject(json);
			app.setRecommend_app(obj.getString("recommend_app"));
			app.setRecommend_app_version(obj.getString("recommend_app_version"));
			app.setRecommend_app_icon(obj.getString("recommend_app_icon"));
			JSONObject recommend_app_titles = obj.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = obj.getJSONObject("recommend_app_description");
			if(locale.equals("cn")) {
				app.setRecommend_app_title(recommend_app_titles.getString("cn"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			} else {
				app.setRecommend_app_title(recommend_app_titles.getString("en"));
				app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
			app.setShare_app(obj.getString("share_app"));
			JSONObject share_app_descriptions = obj.getJSONObject("share_app_description");
			JSONObject share_app_titles = obj.getJSONObject("share_app_title");
			if(locale.equals("cn")) {
				app.setShare_app_description(share_app_descriptions.getString("cn"));
				app.setShare_app_title(share_app_titles.getString("cn"));
			} else {
				app.setShare_app_description(share_app_descriptions.getString("en"));
				app.setShare_app_title(share_app_titles.getString("en"));
			}
			JSONObject share_picture_titles = obj.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = obj.getJSONObject("share_picture_description");
			if(locale.equals("cn")) {
				app.setShare_picture_description(share_picture_descriptions.getString("cn"));
				app.setShare_picture_title(share_picture_titles.getString("cn"));
			} else {
				app.setShare_picture_description(share_picture_descriptions.getString("en"));
				app.setShare_picture_title(share_picture_titles.getString("en"));
			}
			// Read as a long from the key "recomment_alert_time". A non-numeric value voids the
			// whole object.
			app.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
		} catch (Exception e) {
			return null;
		}
		return app;
	}
   /**
    * 读取分类信息内容　XML
    * 
    * @param url
    * @return
    */
   public static ArrayList<DalvonixCategory> getCategoryList(String url){
			   
			   // A blank URL gives null. A failed connection, by contrast, gives an empty list,
			   // because the parse is skipped when the stream is null.
			   if(StringUtil.isNull(url)){return null;}
			   
			   ArrayList<DalvonixCategory> list = new ArrayList<DalvonixCategory>();
			   DalvonixCategory item = null;
			   
			   try {
				   
				   InputStream is = HttpUtils.httpGet(url);
				   
				   //服务器链接失败　或者返回空			 
				   if(is != null)
				   {
					   XmlPullParser xppar = Xml.newPullParser();
					   xppar.setInput(is, "UTF-8");
					   int eventCode = xppar.getEventType();
					   while(eventCode != XmlPullParser.END_DOCUMENT){
						   switch(eventCode){
						   
							   case XmlPullParser.START_DOCUMENT :
								   break;
							   case XmlPullParser.START_TAG : 							   
								   // Each picturesource element starts a new item. A missing or
								   // blank section attribute falls back to "Category".
								   if("picturesource".equals(xppar.getName())){
									  item = new DalvonixCategory();
									  String section = xppar.getAttributeValue(null,"section");
									  section = !StringUtil.isNull(section) ? section : "Category";
									  item.setSection(section);			 
								   }
								   
								   // Child tags are recorded only inside a picturesource element.
								   // nextText consumes the text and stops on the child's end tag,
								   // so the loop's next() moves past that end tag without it
								   // reaching the switch.
								   if(item != null ){
									  if("title".equals(xppar.getName())){
										  item.setTitle(xppar.nextText());
									  }else if("description".equals(xppar.getName())){
										  item.setDescription(xppar.nextText());
									  }else if("query".equals(xppar.getName())){
										  item.setQuery(xppar.nextText());
									  }else if("provider".equals(xppar.getName())){
										  item.setProvider(xppar.nextText());
									  }else if("cover".equals(xppar.getName())){
										  // The cover URL is rewritten with the "s48" size token.
										  item.setCover(StringUtil.reDoUrl(xppar.nextText(),"s48"));
							    	  }else if("sourceurl".equals(xppar.getName())){
							    		  item.setSourceurl(xppar.nextText());
							    	  }else if("channelid".equals(xppar.getName())){
							    		  item.setChannelid(xppar.nextText());
							    	  }
								  }								  								  								   						   						   							   						   
									   break;
							   case XmlPullParser.END_TAG : 
								   
								   // The item is added when its closing tag is reached and then
								   // cleared, so any tags between picturesource blocks are
								   // ignored.
								   if("picturesource".equals(xppar.getName())){
									   list.add(item);
									   item = null;		 
								   }							   
								   break;							   						   						   
						   }
						   
						   eventCode = xppar.next();
					   } 
				   }
				   
				   
			   } catch (Exception e) {
				   // Any failure logs the message and returns null, discarding categories that
				   // were already parsed.
				   AWLog.e(e.getMessage());
				   return null;
			   }
			   
			   return list;
	}

	
   /**
    * 读取picture内容　XML
    * 连接服务器接口读取返回XML
    *  
    * @param url
    * @return
    */
  public static ArrayList<DalvonixWallpaper> GetImageList(String url){
		 try {
			   // The list is created on the START_DOCUMENT event, which is the parser's first
			   // event, so a document with no picture elements yields an empty list.
			   ArrayList<DalvonixWallpaper> listImage = null;
			   DalvonixWallpaper item = null;
			   
			   InputStream is = HttpUtils.httpGet(url);
			   
			   //服务器链接失败　或者返回空
			   if(is == null){ return null; }
			   
			   XmlPullParser xppar = Xml.newPullParser();
			   xppar.setInput(is, "UTF-8");
			   
			   int eventCode = xppar.getEventType();
			   
			   while(eventCode != XmlPullParser.END_DOCUMENT){ 
				   switch(eventCode){
					   case XmlPullParser.START_DOCUMENT :
						   listImage = new ArrayList<DalvonixWallpaper>();
						   break;
					   case XmlPullParser.START_TAG : 							   
						   if("picture".equals(xppar.getName())){
							  item = new DalvonixWallpaper();
						   }
						   
						   if(item != null ){
							  if("thumbnail".equals(xppar.getName())){
								  // Thumbnails use the "s240" size token. Full pictures use "s"
								  // plus DH, for example "s720" when DH is 720.
								  item.thumbnail = StringUtil.reDoUrl(xppar.nextText(), "s240");
							  }else if("fullpic".equals(xppar.getName())){
								  item.fullpic = StringUtil.reDoUrl(xppar.nextText(), "s" + DalvonixApp.DH);
					    	  }
						  }								  								  								   						   						   							   						   
							   break;
					   case XmlPullParser.END_TAG : 
						   
						   // A picture is added when its closing tag is reached, carrying
						   // whichever of thumbnail and fullpic were present.
						   if("picture".equals(xppar.getName())){							
							   listImage.add(item);
							   item = null;		 
						   }							   
						   break;							   						   						   
				   }
				   
				   eventCode = xppar.next();
			   }
			   
			   return listImage;
		   } catch (MalformedURLException e) {
			   return null;
		   } catch (XmlPullParserException e) {
			   return null; 
		   } catch (IOException e) {
			   return null;
		   }
	}


  /**
   * A response under 10 characters is parsed as the count. A null or longer response, or short
   * non-numeric text, gives 0.
   */
  public static int LoadPageCount(String strURL){
	   int icount = 0;
	   
	   String result = HttpUtils.requestXML(strURL);
	   AWLog.i("result:" + result);
	   // The length check runs before trim, so surrounding whitespace counts toward the
	   // 10-character limit. After trimming, "12\n" parses as 12.
	   if(result != null && result.length() < 10){
		   try {
			   icount = Integer.parseInt(result.trim());
		   } catch (NumberFormatException e) {
			   icount = 0;
		   }
	   }
	   
	   return icount;
  }
}
