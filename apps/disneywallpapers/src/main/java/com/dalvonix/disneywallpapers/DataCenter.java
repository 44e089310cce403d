/*
 * Fetches remote data over HTTP through HttpUtils and turns it into beans. loadAppProp reads a
 * JSON settings object into a DalvonixProp, getCategoryList and GetImageList stream-parse XML with
 * an XmlPullParser, and LoadPageCount reads a bare number. The methods are static and keep no
 * state. Failures are reported by return value rather than thrown: null for missing or unparsable
 * data, and 0 for the page count. Image URLs are passed through StringUtil.reDoUrl with a size
 * token before being stored.
 */
package com.dalvonix.disneywallpapers;

import android.util.Xml;

import com.dalvonix.disneywallpapers.data.DalvonixCategory;
import com.dalvonix.disneywallpapers.data.DalvonixProp;
import com.dalvonix.disneywallpapers.data.DalvonixWallpaper;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.HttpUtils;
import com.dalvonix.disneywallpapers.util.StringUtil;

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
		
		String AppPropURL = "http://service.example/setting";
		// The response is parsed as JSON below, despite the method name.
		String result = HttpUtils.requestXML(AppPropURL);
		
		if(!StringUtil.isNull(result)){
		     // Every key read below is required: getString, getJSONObject and getLong throw
		     // JSONException when one is absent, the catch swallows it, and the method returns
		     // null instead of a partly filled prop.
		     try
			 {
			     // The language is read once, so all three text pairs use the same choice.
			     String locale = Locale.getDefault().getLanguage();
			     DalvonixProp prop = new DalvonixProp();
		    	 JSONObject respJO = new JSONObject(result);
				 prop.setRecommend_app(respJO.getString("recommend_app"));
				 prop.setRecommend_app_version(respJO.getString("recommend_app_version"));
				 prop.setRecommend_app_icon(respJO.getString("recommend_app_icon"));
				 
				 JSONObject recommendTitles = respJO.getJSONObject("recommend_app_title");
				 
				 JSONObject recommendDescriptions = respJO.getJSONObject("recommend_app_description");
				 // Chinese locales report the ISO language code "zh"; the server keys Chinese texts as "cn"
				 if(locale.equals("zh")){
					 prop.setRecommend_app_title(recommendTitles.getString("cn"));
					 prop.setRecommend_app_description(recommendDescriptions.getString("cn"));
				 }else{
					 prop.setRecommend_app_title(recommendTitles.getString("en"));
					 prop.setRecommend_app_description(recommendDescriptions.getString("en"));
				 }
				 
				 prop.setShare_app(respJO.getString("share_app"));
				 
				 JSONObject shareAppDescriptions = respJO.getJSONObject("share_app_description");
				 JSONObject shareAppTitles = respJO.getJSONObject("share_app_title");
				 if(locale.equals("zh")){
					 prop.setShare_app_description(shareAppDescriptions.getString("cn"));
					 prop.setShare_app_title(shareAppTitles.getString("cn"));
				 }else{
					 prop.setShare_app_description(shareAppDescriptions.getString("en"));
					 prop.setShare_app_title(shareAppTitles.getString("en"));
				 }
				 
				 JSONObject sharePictureTitles = respJO.getJSONObject("share_picture_title");
				 JSONObject sharePictureDescriptions = respJO.getJSONObject("share_picture_description");
				 if(locale.equals("zh")){
					 prop.setShare_picture_description(sharePictureDescriptions.getString("cn"));
					 prop.setShare_picture_title(sharePictureTitles.getString("cn"));
				 }else{
					 prop.setShare_picture_description(sharePictureDescriptions.getString("en"));
					 prop.setShare_picture_title(sharePictureTitles.getString("en"));
				 }
				 
				 prop.setRecoment_alert_time(respJO.getLong("recomment_alert_time"));
				 
				 return prop;

			 }
			 catch(Exception e)
			 {
			     
			 }
			
		}
		
		return null;
	}
	
	/**
	 * Returns null for an empty URL or any parse or IO error, but an empty list when the stream is
	 * null. A bean starts at each picturesource start tag, with section defaulting to "Category",
	 * gathers known child tags, and is added at the matching end tag; child tags outside a
	 * picturesource are ignored because bean is null there.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String xmlUrl)
	{
		ArrayList<DalvonixCategory> beans = null;

		if(StringUtil.isNull(xmlUrl))
		{
			return null;
		}

		beans = new ArrayList<DalvonixCategory>();

		try
		{
			InputStream is = HttpUtils.httpGet(xmlUrl);

			if(is != null)
			{
				XmlPullParser parser = Xml.newPullParser();

				parser.setInput(is, "UTF-8");

				int event = parser.getEventType();

				DalvonixCategory bean = null;

				while(event != XmlPullParser.END_DOCUMENT)
				{
					switch(event)
					{
						case XmlPullParser.START_DOCUMENT:

							break;

						case XmlPullParser.START_TAG:

							if("picturesource".equals(parser.getName()))
							{
								bean = new DalvonixCategory();

								String section = parser.getAttributeValue(null, "section");

								if(StringUtil.isNull(section))
								{
									section = "Category";
								}
								bean.setSection(section);
							}

							if(bean != null)
							{
								if("title".equals(parser.getName()))
								{
									// nextText reads the text and leaves the parser on this
									// element's end tag, so the next parser.next() moves past it
									// and that end tag never reaches the switch.
									bean.setTitle(parser.nextText());
								}
								else if("description".equals(parser.getName()))
								{
									bean.setDescription(parser.nextText());
								}
								else if("query".equals(parser.getName()))
								{
									bean.setQuery(parser.nextText());
								}
								else if("provider".equals(parser.getName()))
								{
									bean.setProvider(parser.nextText());
								}
								else if("cover".equals(parser.getName()))
								{
								    // Covers get the s48 size token; thumbnails and full pictures
								    // below use other tokens.
								    String cover = StringUtil.reDoUrl(parser.nextText(),"s48");
									bean.setCover(cover);
								}
								else if("sourceurl".equals(parser.getName()))
								{
									bean.setSourceurl(parser.nextText());
								}
								else if("channelid".equals(parser.getName()))
								{
									bean.setChannelid(parser.nextText());
								}
							}

							break;

						case XmlPullParser.END_TAG:

							if("picturesource".equals(parser.getName()))
							{
								beans.add(bean);
								
								bean = null;
							}

							break;
					}

					event = parser.next();
				}
			}
		}
		catch(Exception e)
		{
			AWLog.e(e.getMessage());
			beans = null;
		}

		return beans;
	}

	/**
	 * Unlike getCategoryList, a null stream yields null rather than an empty list. The list is
	 * created on START_DOCUMENT, the event a fresh parser reports first, so it exists before any
	 * end tag adds to it.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String xmlUrl)
	{
		ArrayList<DalvonixWallpaper> beans = null;
		InputStream is = null;

		XmlPullParser parser = null;
		
		int event = 0;
		try
		{
			DalvonixWallpaper bean = null;
			is = HttpUtils.httpGet(xmlUrl);
			if(is == null)
			{
				return null;
			}

			parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			event = parser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT)
			{
				switch(event)
				{
				case XmlPullParser.START_DOCUMENT:

					beans = new ArrayList<DalvonixWallpaper>();

					break;

				case XmlPullParser.START_TAG:

					if("picture".equals(parser.getName())){
						bean = new DalvonixWallpaper();
					}

					// Tags outside a picture element are skipped because no bean is open.
					if(bean == null){
						break;
					}

					if("thumbnail".equals(parser.getName()))
					{
					    String thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
						bean.thumbnail = thumbnail;
					}
					else if("fullpic".equals(parser.getName()))
					{
						// The size token follows the display bucket, such as s720 when DH is 720
						// or s480 when it is 480, so DalvonixApp.onCreate must have set DH; before
						// that it is s0.
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
					}

					break;

				case XmlPullParser.END_TAG:

					if("picture".equals(parser.getName())){
						beans.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}
		}
		catch (MalformedURLException e) 
		{ 
			 return null;
		}
		catch (XmlPullParserException e)
		{ 
			 return null;
		}
		catch (IOException e) 
		{ 
			 return null;
		}
		
		return beans;
	}

	/**
	 * Returns 0 for a null response. The length check keeps the text to at most 9 characters,
	 * which always fits an int. Non-numeric text also gives 0.
	 */
	public static int LoadPageCount(String createUrl)
	{
		int result = 0;

		String pageCount = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + pageCount);

		if((pageCount != null) && (pageCount.length() < 10))
		{
			try {
				// The length check runs before trim, so surrounding whitespace counts toward the
				// limit; " 12\n" passes and gives 12, and "-5" gives -5.
				result = Integer.parseInt(pageCount.trim());
			} catch (NumberFormatException e) {
				result = 0;
			}
		}

		return result;
	}
	
}
