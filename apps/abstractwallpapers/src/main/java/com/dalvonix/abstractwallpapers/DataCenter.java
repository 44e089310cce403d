/*
 * Downloads and parses the app's remote data: a JSON settings object into a DalvonixProp, XML
 * feeds into lists of categories or wallpapers, and a plain-text page count. Each method is static
 * and fetches through HttpUtils. Failures the methods catch come back as null, or as 0 for the
 * count, and the exception types caught differ from method to method.
 */
package com.dalvonix.abstractwallpapers;

import android.util.Xml;

import com.dalvonix.abstractwallpapers.data.DalvonixCategory;
import com.dalvonix.abstractwallpapers.data.DalvonixProp;
import com.dalvonix.abstractwallpapers.data.DalvonixWallpaper;
import com.dalvonix.abstractwallpapers.util.AWLog;
import com.dalvonix.abstractwallpapers.util.HttpUtils;
import com.dalvonix.abstractwallpapers.util.StringUtil;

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
	 * Every key must be present: a missing key or malformed JSON throws inside the try, and the
	 * whole result becomes null rather than half filled.
	 */
	public static DalvonixProp loadAppProp(){
		DalvonixProp app = null;
		String createUrl = "http://config.example/setting";
		String result = HttpUtils.requestXML(createUrl);
		if (StringUtil.isNull(result)) {
			app = null;
		}else{

			// Only the language code counts: "zh" selects the "cn" texts, and every other language
			// selects the "en" texts.
			String locale = Locale.getDefault().getLanguage();
			JSONObject j = null;
			try {
				app = new DalvonixProp();
				j = new JSONObject(result);
				app.setRecommend_app(j.getString("recommend_app"));
				app.setRecommend_app_version(j.getString("recommend_app_version"));
				app.setRecommend_app_icon(j.getString("recommend_app_icon"));
				JSONObject recommend_app_titles = j.getJSONObject("recommend_app_title");
				JSONObject recommend_app_descriptions = j.getJSONObject("recommend_app_description");
				if(locale.equals("zh")){
					app.setRecommend_app_title(recommend_app_titles.getString("cn"));
					app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
				}else{
					app.setRecommend_app_title(recommend_app_titles.getString("en"));
					app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
				}

				app.setShare_app(j.getString("share_app"));
				JSONObject share_app_descriptions = j.getJSONObject("share_app_description");
				JSONObject share_app_titles = j.getJSONObject("share_app_title");
				if(locale.equals("zh")){
					app.setShare_app_description(share_app_descriptions.getString("cn"));
					app.setShare_app_title(share_app_titles.getString("cn"));
				}else{
					app.setShare_app_description(share_app_descriptions.getString("en"));
					app.setShare_app_title(share_app_titles.getString("en"));
				}				
				JSONObject share_picture_titles = j.getJSONObject("share_picture_title");
				JSONObject share_picture_descriptions = j.getJSONObject("share_picture_description");
				if(locale.equals("zh")){
					app.setShare_picture_description(share_picture_descriptions.getString("cn"));
					app.setShare_picture_title(share_picture_titles.getString("cn"));
				}else{
					app.setShare_picture_description(share_picture_descriptions.getString("en"));
					app.setShare_picture_title(share_picture_titles.getString("en"));
				}			
				app.setRecoment_alert_time(j.getLong("recomment_alert_time"));
			} catch (Exception e) {
				app = null;
			}
		}
		return app;
	}

	/**
	 * A url that StringUtil.isNull accepts gives null, and a parse error gives null. A null stream
	 * from httpGet gives an empty list, because beans is created before the request.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url){
		ArrayList<DalvonixCategory> beans = null;
		DalvonixCategory bean =null;
		if(StringUtil.isNull(url)){
			beans = null;
		}else{
			beans =  new ArrayList<DalvonixCategory>();
			try{
				InputStream is = HttpUtils.httpGet(url);
				if (is != null)
				{ 
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");
					int event = parser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT)
					{
						switch (event)
						{
						case XmlPullParser.START_DOCUMENT:
							break;

						case XmlPullParser.START_TAG:
							// Each picturesource element starts a new category; a missing section
							// attribute defaults to "Category".
							if("picturesource".equals(parser.getName())){
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(null, "section");
								if(StringUtil.isNull(section)){
									section = "Category";
								}
								bean.setSection(section);
							}
							// Child tags are read only while a category is open, so title or cover
							// tags outside a picturesource are skipped; nextText consumes the
							// element's text and its end tag.
							if(bean !=null){
								if ("title".equals(parser.getName())){
									bean.setTitle(parser.nextText());
								}else if("description".equals(parser.getName())){
									bean.setDescription(parser.nextText());
								}else if("query".equals(parser.getName())){
									bean.setQuery(parser.nextText());
								}else if("provider".equals(parser.getName())){
									bean.setProvider(parser.nextText());
								}else if("cover".equals(parser.getName())){
									// The cover URL goes through StringUtil.reDoUrl with "s48";
									// thumbnails and full pictures below use "s240" and "s" plus
									// DH.
									bean.setCover(StringUtil.reDoUrl(parser.nextText(),"s48"));
								}else if("sourceurl".equals(parser.getName())){
									bean.setSourceurl(parser.nextText());
								}else if("channelid".equals(parser.getName())){
									bean.setChannelid(parser.nextText());
								}
							}

							break;

						case XmlPullParser.END_TAG:
							if("picturesource".equals(parser.getName())){
								beans.add(bean);
								bean = null;
							}
							break;

						}
						event = parser.next();
					}
				}
			}catch(Exception e){
				AWLog.e(e.getMessage());
				beans = null;
			}
		}
		return beans;
	}

	/**
	 * Unlike getCategoryList, a null stream returns null here. The list is created on
	 * START_DOCUMENT, so a document with no picture elements returns an empty list. Only
	 * malformed-URL, XML and I/O exceptions are caught.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		ArrayList<DalvonixWallpaper> beans = null;
		DalvonixWallpaper bean = null;
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT){
				switch (event){
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName()))
						bean = new DalvonixWallpaper();
					if (bean == null){
						break;
					}

					if ("thumbnail".equals(parser.getName())){
						bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
					}

					if ("fullpic".equals(parser.getName())){
						// On screens that DalvonixApp sizes to 480x720 this passes "s720" to
						// reDoUrl, and on smaller ones "s480".
						String picSize =DalvonixApp.DH+""; 
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+picSize);
					}



					break;
				case XmlPullParser.END_TAG:
					// Closing any other tag does nothing; closing a picture adds the finished
					// wallpaper and resets bean, so later tags are skipped until the next picture
					// opens.
					if (!("picture".equals(parser.getName()))){
						break;
					}
					beans.add(bean);
					bean = null;

					break;
				default:
					break;
				}
				event = parser.next();
			}
			return beans;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static int LoadPageCount(String templete) {

		// A body of " 12\n" (5 characters) passes the length check and parses to 12; trim runs
		// after the check, so surrounding whitespace counts toward the limit.
		String result = HttpUtils.requestXML(templete);
		AWLog.i("result:" + result);
		// A body under 10 characters keeps the number within int range (at most 999,999,999). A
		// null, longer or non-numeric response gives 0.
		if (result != null&&result.length()<10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;

	}
}
