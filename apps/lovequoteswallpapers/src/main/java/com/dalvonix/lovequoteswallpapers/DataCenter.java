/*
 * Fetches remote data over HTTP and turns it into model objects through static methods that hold
 * no state. A JSON settings reply becomes a DalvonixProp with texts picked by device language, and
 * a category XML feed becomes DalvonixCategory items. A picture XML feed becomes DalvonixWallpaper
 * items, and a short text reply becomes a page count. Both XML readers follow one pull-parser
 * pattern: the item element's start tag creates an object, its child tags fill it, and its end tag
 * appends it. Caught failures come back as null or 0.
 */
package com.dalvonix.lovequoteswallpapers;

import android.util.Xml;

import com.dalvonix.lovequoteswallpapers.data.DalvonixCategory;
import com.dalvonix.lovequoteswallpapers.data.DalvonixProp;
import com.dalvonix.lovequoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.HttpUtils;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter 
{

	/**
	 * 
	 * Load App Propeties From Server.
	 */
	public static DalvonixProp loadAppProp()
	{
		DalvonixProp prop = null;
		
		// The reply is parsed as JSON below. A reply that StringUtil.isNull rejects ends the call
		// with null.
		String result = HttpUtils.requestXML("http://config-host.example/setting");
		
		if(StringUtil.isNull(result))
			return null;
		
		String language = Locale.getDefault().getLanguage();
		
		prop = new DalvonixProp();
		
		try 
		{
			JSONObject json  = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			
			JSONObject recommend_app_title = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_description = json.getJSONObject("recommend_app_description");
			
			// The "cn" texts are used only when the default locale's language code equals "cn".
			// Every other language takes the "en" texts.
			if(language.equals("cn"))
			{
				prop.setRecommend_app_title(recommend_app_title.getString("cn"));
				prop.setRecommend_app_description(recommend_app_description.getString("cn"));
			}
			else
			{
				prop.setRecommend_app_title(recommend_app_title.getString("en"));
				prop.setRecommend_app_description(recommend_app_description.getString("en"));
			}
			
			prop.setShare_app(json.getString("share_app"));

			JSONObject share_app_description = json.getJSONObject("share_app_description");
			JSONObject share_app_title = json.getJSONObject("share_app_title");
			
			if(language.equals("cn"))
			{
				prop.setShare_app_description(share_app_description.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			}
			else
			{
				prop.setShare_app_description(share_app_description.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}
			
			JSONObject share_picture_title = json.getJSONObject("share_picture_title");
			JSONObject share_picture_description = json.getJSONObject("share_picture_description");
			
			if(language.equals("cn"))
			{
				prop.setShare_picture_description(share_picture_description.getString("cn"));
				prop.setShare_picture_title(share_picture_title.getString("cn"));
			}
			else
			{
				prop.setShare_picture_description(share_picture_description.getString("en"));
				prop.setShare_picture_title(share_picture_title.getString("en"));
			}
			
			// Any missing key or malformed value throws, and the catch turns the whole result into
			// null. As a result, a partly filled prop is never returned.
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));

		}
		catch (Exception e) 
		{
			prop = null;
		}
		
		return prop;
	}
	
	/**
	 * 
	 * Init Cateory.
	 * 
	 * @return category list, or null on error
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url2)
	{
		// A null result means an empty URL or a failure. A stream that fails to open gives an
		// empty list instead.
		if(StringUtil.isNull(url2))
		{
			return null;
		}
		
		ArrayList<DalvonixCategory> list = new ArrayList<DalvonixCategory>();
		DalvonixCategory bean = null;
		
		try 
		{   
			InputStream is = HttpUtils.httpGet(url2);
			
			// no stream yields an empty list
			if( is != null)
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is,"UTF-8");
				
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) 
				{
					switch (event) 
					{
						case XmlPullParser.START_DOCUMENT:
							break;
						
						case XmlPullParser.START_TAG:
							
							// Child tags are read only while bean is set, which is between a
							// picturesource start tag and its end tag, so title or cover elements
							// outside an item are ignored. A missing or empty section attribute
							// becomes "Category".
							if ("picturesource".equals(parser.getName())) 
							{
								bean = new DalvonixCategory();
								
								String section = parser.getAttributeValue(null, "section");
								
								if(StringUtil.isNull(section))
								  section="Category";
								
								bean.setSection(section);
						    }

							if (bean != null) 
							{
								if ("title".equals(parser.getName())) 
								{
									// nextText reads the element's text and stops on that
									// element's end tag. The loop's next() then moves past it, so
									// a child's end tag never reaches the END_TAG case.
									bean.setTitle(parser.nextText());
								} 
								else if ("description".equals(parser.getName())) 
								{						
									bean.setDescription(parser.nextText());	
								}
								else if ("query".equals(parser.getName())) 
								{	
									bean.setQuery(parser.nextText());	
								}
								else if ("provider".equals(parser.getName())) 
								{
									bean.setProvider(parser.nextText());
								}
								else if ("cover".equals(parser.getName())) 
								{
									String url = parser.nextText();
									
									// The cover URL is rewritten with the "s48" token.
									// GetImageList rewrites thumbnails with "s240" and full
									// pictures with "s" plus DH in the same way.
									url = StringUtil.reDoUrl(url, "s48");
									bean.setCover(url);
								}
								else if ("sourceurl".equals(parser.getName())) 
								{
									bean.setSourceurl(parser.nextText());
								}
								else if ("channelid".equals(parser.getName())) 
								{
									bean.setChannelid(parser.nextText());
								}
							}
							
							break;
						
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) 
							{
								// Items are appended at the end tag even when some child elements
								// were absent, and those fields stay unset.
								list.add(bean);
								bean = null;
							}
							break;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception, including a parse error partway through the feed, discards the items
			// read so far.
			AWLog.e(e.getMessage());
			return null;
		}
		
		return list;
	}
	
	
	
	/**
	 * 
	 * accord keywords load resource list.
	 * 
	 * @param url 
	 * @return ArrayList
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url)
	{
		ArrayList<DalvonixWallpaper> list = null;
		DalvonixWallpaper bean = null;
		
		try 
		{
			
			InputStream is = HttpUtils.httpGet(url);
			
			// A null stream returns null here, whereas getCategoryList returns an empty list in
			// that case.
			if( is == null)  return null;
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is,"UTF-8");
			
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) 
			{
				switch (event) 
				{
					case XmlPullParser.START_DOCUMENT:
						
						// The list is created only on START_DOCUMENT, the parser's first event, so
						// it exists before any END_TAG appends to it.
						list = new ArrayList<DalvonixWallpaper>();
						
						break;
					
					case XmlPullParser.START_TAG:
						
						if ("picture".equals(parser.getName())) 
						{
							bean = new DalvonixWallpaper();
					    }

						if (bean != null) 
						{
							if ("thumbnail".equals(parser.getName())) 
							{
								String thumbUrl = parser.nextText();
								
								thumbUrl = StringUtil.reDoUrl(thumbUrl, "s240");
								bean.thumbnail = thumbUrl;
							} 
							else if ("fullpic".equals(parser.getName())) 
							{
								String fullUrl = parser.nextText();
								
								// DH must already be set by DalvonixApp.initClientWH, or the token
								// becomes "s0".
								fullUrl = StringUtil.reDoUrl(fullUrl, "s"+DalvonixApp.DH);
								
								bean.fullpic = fullUrl;
							}
						}
						
						break;
					
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) 
						{
							list.add(bean);
							bean = null;
						}
						break;
				}
				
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
		
		return list;
	}


	/**
	 * The response must be digits only. Under 10 characters means at most 9 digits, so 999999999
	 * still fits an int. A null or longer response gives 0, and so does short non-numeric text.
	 */
	public static int LoadPageCount(String createUrl) 
	{
		String result = HttpUtils.requestXML(createUrl);
		
		AWLog.i("result:"+result);
		
		if(result != null && result.length()<10)
		{
			try {
				// trim runs after the length check, so " 12 " (4 characters) parses to 12, while
				// any padding still counts toward the 10-character limit.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		else
		{
		   return 0;
		}
	}
}
