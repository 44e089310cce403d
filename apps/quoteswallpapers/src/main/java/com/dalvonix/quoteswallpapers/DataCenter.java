/*
 * Fetches remote data over HTTP through HttpUtils and turns it into app objects: a JSON settings
 * record, an XML category list, a plain-text page count and an XML image list. The four static
 * methods share no state and can be called in any order. Each method returns null or 0 when the
 * fetch or parse fails, so callers must check. PhotoActivity calls GetImageList from a pool task
 * and caches the returned list under the page URL.
 */
package com.dalvonix.quoteswallpapers;

import android.util.Xml;

import com.dalvonix.quoteswallpapers.data.DalvonixCategory;
import com.dalvonix.quoteswallpapers.data.DalvonixProp;
import com.dalvonix.quoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.HttpUtils;
import com.dalvonix.quoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//data load and so on
public class DataCenter {
	
	/**
	 * 下载软件推荐程序的信息
	 */
	public static DalvonixProp loadAppProp() {
		// The settings arrive as JSON text, although the helper is named requestXML.
		String url="http://config.example/setting";
		String result=HttpUtils.requestXML(url);
		DalvonixProp prop=null;
		if(!StringUtil.isNull(result)){
			// The "cn" texts are used only when the default locale's language code equals "cn";
			// any other language gets the "en" texts.
			String currLang = Locale.getDefault().getLanguage();
			prop=new DalvonixProp();
			try {
				JSONObject data=new JSONObject(result);
				prop.setRecommend_app(data.getString("recommend_app"));
				prop.setRecommend_app_version(data.getString("recommend_app_version"));
				prop.setRecommend_app_icon(data.getString("recommend_app_icon"));
				
				JSONObject recommend_app_title=data.getJSONObject("recommend_app_title");
				JSONObject recommend_app_description=data.getJSONObject("recommend_app_description");
				if(currLang.equals("cn")){
					prop.setRecommend_app_title(recommend_app_title.getString("cn"));
					prop.setRecommend_app_description(recommend_app_description.getString("cn"));
				}else{
					prop.setRecommend_app_title(recommend_app_title.getString("en"));
					prop.setRecommend_app_description(recommend_app_description.getString("en"));
				}
				
				
				prop.setShare_app(data.getString("share_app"));
				JSONObject share_app_description=data.getJSONObject("share_app_description");
				JSONObject share_app_title=data.getJSONObject("share_app_title");
				if(currLang.equals("cn")){
					prop.setShare_app_description(share_app_description.getString("cn"));
					prop.setShare_app_title(share_app_title.getString("cn"));
				}else{
					prop.setShare_app_description(share_app_description.getString("en"));
					prop.setShare_app_title(share_app_title.getString("en"));
				}
				JSONObject share_picture_title=data.getJSONObject("share_picture_title");
				JSONObject share_picture_description=data.getJSONObject("share_picture_description");
				if(currLang.equals("cn")){
					prop.setShare_picture_description(share_picture_description.getString("cn"));
					prop.setShare_picture_title(share_picture_title.getString("cn"));
				}else{
					prop.setShare_picture_description(share_picture_description.getString("en"));
					prop.setShare_picture_title(share_picture_title.getString("en"));
				}
				
				prop.setRecoment_alert_time(data.getLong("recomment_alert_time"));
			} catch (Exception e) {
				prop=null;
			}
		}
		
		return prop;
	}
	
	
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		// A null or empty URL gives null, but a null stream from httpGet gives an empty list.
		if(StringUtil.isNull(url))return null;
		ArrayList<DalvonixCategory> beans=
			new ArrayList<DalvonixCategory>();
		try {
			InputStream is=
				HttpUtils.httpGet(url);

			if(is!=null){
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(is, "UTF-8");
			int eventType = pullParser.getEventType();
			DalvonixCategory bean=null;
			
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category, whose section
						// attribute defaults to "Category" when absent or empty.
						if ("picturesource".equals(pullParser.getName())) {
							bean=new DalvonixCategory();
							String section=pullParser.getAttributeValue(null, "section");
							if(StringUtil.isNull(section)){
								section="Category";
							}
								bean.setSection(section);
						}
						// Child tags are read only inside a picturesource element, so title or
						// cover tags outside one are ignored.
						if(bean==null)break;
						
						if ("title".equals(pullParser.getName())) {
							bean.setTitle(pullParser.nextText());
						}else
						if ("description".equals(pullParser.getName())) {
							bean.setDescription(pullParser.nextText());
						}else
						if ("query".equals(pullParser.getName())) {
							bean.setQuery(pullParser.nextText());
						}else
						if ("provider".equals(pullParser.getName())) {
							bean.setProvider(pullParser.nextText());
						}else
						if ("cover".equals(pullParser.getName())) {
							String cover=pullParser.nextText();
							// The cover URL is rewritten with the size token "s48" before it is
							// stored.
							cover=StringUtil.reDoUrl(cover,"s48");
							
							bean.setCover(cover);
							
						}else
						if ("sourceurl".equals(pullParser.getName())) {
							bean.setSourceurl(pullParser.nextText());
						}else
						if ("channelid".equals(pullParser.getName())) {
							bean.setChannelid(pullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if("picturesource".equals(pullParser.getName())){
							 // The category is stored only at its closing tag, so an element cut
							 // off by a parse error never reaches the list.
							 beans.add(bean);
							 bean=null;
						}
						break;
				}
				eventType = pullParser.next();
				}
			}
		} catch (Exception e) {
			// Any failure, including a parse error midway, drops every category parsed so far.
			AWLog.e(e.getMessage());
			return null;
		}	
		return beans;
	}
	
	 public static int LoadPageCount(String createUrl) {
	        String result;
	        result = HttpUtils.requestXML(createUrl);
	        AWLog.i("result:" + result);
	        // Only a reply under ten characters is parsed. At most nine digits stay below
	        // Integer.MAX_VALUE, so parseInt cannot overflow: " 12\n" gives 12, while null, longer
	        // or non-numeric text gives 0.
	        if (result!=null&&result.length() < 10) {
	            try {
	                return Integer.parseInt(result.trim());
	            } catch (NumberFormatException e) {
	                return 0;
	            }
	        }
	        return 0;
	    }

	
	
	
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		 
			try {

				InputStream is =HttpUtils.httpGet(url);
				
				if(is==null){
					return null;
				}
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(is, "UTF-8");
				int eventType = pullParser.getEventType();
				DalvonixWallpaper bean=null;
				// The list is created at START_DOCUMENT, which is the first event getEventType
				// reports, so it exists before any picture tag is added.
				ArrayList<DalvonixWallpaper> beans=null;
				 
				 while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							beans=new ArrayList<DalvonixWallpaper>();
							break;
						case XmlPullParser.START_TAG:
							if ("picture".equals(pullParser.getName())) {
								bean=new DalvonixWallpaper();
							}
							if(bean==null)break;
						
							if ("thumbnail".equals(pullParser.getName())) {
								String thumbnail=pullParser.nextText();
								// Thumbnails are rewritten to size "s240" and full pictures to "s"
								// plus DalvonixApp.DH, so a DH of 800 gives "s800".
								thumbnail=StringUtil.reDoUrl(thumbnail,"s240");
								bean.thumbnail=thumbnail;
								
							}else
							if ("fullpic".equals(pullParser.getName())) {
								
								String fullpic=pullParser.nextText();
								fullpic=StringUtil.reDoUrl(fullpic,"s"+DalvonixApp.DH);
								bean.fullpic=fullpic;
							}
							
							break;
						case XmlPullParser.END_TAG:
							if("picture".equals(pullParser.getName())){
								// A picture element is added at its closing tag, even if it lacked
								// a thumbnail or fullpic child.
								beans.add(bean);
								bean=null;
							}
							break;
						default:
							break;
					}
					eventType = pullParser.next();
				}
				// A document with no picture elements yields an empty list rather than null.
				return beans;
				
			} catch (MalformedURLException e1) {
				return null;
			} catch (XmlPullParserException e2) {
				return null;
			} catch (IOException e3) {
				return null;
			}

		}

}
