/*
 * Fetches remote app settings as JSON and category and wallpaper lists as XML, turning them into
 * the app's data objects. Every method is static and waits for its HTTP response before returning.
 * Failures are reported as null return values, though GetImageList catches only URL, parser and
 * I/O exceptions.
 */
package com.dalvonix.twilightwallpapers;

import android.util.Xml;

import com.dalvonix.twilightwallpapers.data.DalvonixCategory;
import com.dalvonix.twilightwallpapers.data.DalvonixProp;
import com.dalvonix.twilightwallpapers.data.DalvonixWallpaper;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.HttpUtils;
import com.dalvonix.twilightwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Data loading management
 */
public class DataCenter
{

	/**
	 * load app props
	 */
	public static DalvonixProp loadAppProp()
	{
		// An empty or null response returns null before any JSON parsing is attempted.
		final String url = "http://config.example/setting";
		String result = HttpUtils.requestXML(url);
		if(StringUtil.isNull(result)){
			return null;
		}
		// Only the language code "cn" picks the "cn" texts; every other language gets the "en"
		// entries.
		String locale = Locale.getDefault().getLanguage();
		DalvonixProp prop = new DalvonixProp();
		JSONObject json;
		try
		{
			json = new JSONObject(result);
			prop.setRecommend_app(json.getString("recommend_app"));
			prop.setRecommend_app_version(json.getString("recommend_app_version"));
			prop.setRecommend_app_icon(json.getString("recommend_app_icon"));
			JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
			JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
			if(locale.equals("cn")){
				prop.setRecommend_app_title(recommend_app_titles.getString("cn"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
			}else{
				prop.setRecommend_app_title(recommend_app_titles.getString("en"));
				prop.setRecommend_app_description(recommend_app_descriptions.getString("en"));
			}
		
			prop.setShare_app(json.getString("share_app"));
			JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
			JSONObject share_app_titles = json.getJSONObject("share_app_title");
			if(locale.equals("cn")){
				prop.setShare_app_description(share_app_descriptions.getString("cn"));
				prop.setShare_app_title(share_app_titles.getString("cn"));
			}else{
				prop.setShare_app_description(share_app_descriptions.getString("en"));
				prop.setShare_app_title(share_app_titles.getString("en"));
			}
			
			JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
			JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");

			if(locale.equals("cn")){
				prop.setShare_picture_description(share_picture_descriptions.getString("cn"));
				prop.setShare_picture_title(share_picture_titles.getString("cn"));
			}else{
				prop.setShare_picture_description(share_picture_descriptions.getString("en"));
				prop.setShare_picture_title(share_picture_titles.getString("en"));
			}
			// The JSON key is "recomment_alert_time", which is exactly what the service sends for
			// this setter.
			prop.setRecoment_alert_time(json.getLong("recomment_alert_time"));
		} catch (Exception e)
		{	
			// A missing key or malformed JSON anywhere above discards the whole result, so callers
			// never receive a partly filled prop.
			prop = null;
		}
		return prop;
	}

	/**
	 * get the category
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url)
	{
		// A null or empty URL returns null without any request.
		if (StringUtil.isNull(url))
		{
			return null;
		}
		// If httpGet returns no stream, the loop is skipped and an empty list is returned, whereas
		// a parse or I/O error returns null.
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try
		{
			InputStream is = HttpUtils.httpGet(url);
			if (is != null)
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				DalvonixCategory bean = null;
				while (event != XmlPullParser.END_DOCUMENT)
				{
					switch (event)
					{
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a new category; when it has no section
						// attribute the section defaults to "Category".
						if ("picturesource".equals(parser.getName()))
						{
							bean = new DalvonixCategory();
							String section = parser.getAttributeValue(null, "section");
							if (StringUtil.isNull(section))
							{
								section = "Category";
							}
							bean.setSection(section);
						}
						// Child tags are read only while inside a picturesource element; matching
						// tags elsewhere are ignored because bean is null.
						if (bean != null)
						{
							if ("title".equals(parser.getName()))
							{
								// nextText consumes the element's text and leaves the parser on
								// its END_TAG, which the following next() then moves past.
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

								// The cover URL is passed through reDoUrl with token "s48", while
								// GetImageList uses "s240" for thumbnails and "s" + DH for full
								// pictures.
								String cover = StringUtil.reDoUrl(parser.nextText(), "s48");
								bean.setCover(cover);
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
							// A category is added only when its closing tag is reached; bean is
							// then reset so stray child tags after it are not applied.
							beans.add(bean);
							bean = null;
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}
					event = parser.next();
				}
			}
		} catch (Exception e)
		{
			// Any exception during fetch or parsing discards the partial list and returns null.
			AWLog.e(e.getMessage());
			beans = null;
		}
		return beans;
	}

	/**
	 * get the data list
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url)
	{
		try
		{
			// The list is created only on the START_DOCUMENT event, so it stays null when httpGet
			// returns no stream and null is returned.
			ArrayList<DalvonixWallpaper> beans = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is != null)
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				DalvonixWallpaper bean = null;
				while (event != XmlPullParser.END_DOCUMENT)
				{
					switch (event)
					{
					case XmlPullParser.START_DOCUMENT:
						beans = new ArrayList<DalvonixWallpaper>();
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
								// Thumbnail URLs get the size token "s240" through reDoUrl.
								bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
							}
							else if ("fullpic".equals(parser.getName()))
							{
								// Depends on DalvonixApp.DH having been set. With DH = 720 the
								// token is "s720"; before initialization it is "s0".
								bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
							}							
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName()))
						{
							// The finished picture is appended on its closing tag and bean is
							// cleared, so thumbnail or fullpic tags outside a picture are skipped.
							beans.add(bean);
							bean = null;
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}
					event = parser.next();
				}
			}
			return beans;
		} catch (MalformedURLException e)
		{
		} catch (XmlPullParserException e)
		{
		} catch (IOException e)
		{
		}
		// Reached only after a MalformedURLException, XmlPullParserException or IOException; any
		// other exception passes to the caller.
		return null;
	}

	public static int LoadPageCount(String createUrl)
	{
		int count = 0;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Under 10 characters means at most 9 digits, so the value always fits in an int. A null
		// or longer response gives 0, and so does non-numeric text.
		if (result != null && result.length() < 10)
		{
			try {
				// trim drops surrounding whitespace before parsing, though the length check above
				// counts it; a response of "12\n" has length 3 and yields 12.
				count = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				count = 0;
			}
		}

		return count;
	}

}
