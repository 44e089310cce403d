/*
 * Static helpers that fetch remote data and turn it into model objects. loadAppProp parses a JSON
 * settings reply into a DalvonixProp and picks localized strings. getCategoryList and GetImageList
 * pull-parse XML streams into category and wallpaper objects, rewriting image URLs with size
 * tokens. LoadPageCount reads a short numeric reply. loadAppProp and getCategoryList catch every
 * Exception and return null. GetImageList catches URL, parser and I/O errors. LoadPageCount
 * answers 0 for input it cannot read.
 */
package com.dalvonix.carwallpapers;

import android.util.Xml;

import com.dalvonix.carwallpapers.data.DalvonixCategory;
import com.dalvonix.carwallpapers.data.DalvonixProp;
import com.dalvonix.carwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.HttpUtils;
import com.dalvonix.carwallpapers.util.StringUtil;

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
	 * Any missing key or wrong type throws inside the try. The whole result is then null, and a
	 * partly filled DalvonixProp is never returned. Only the language code "cn" selects the "cn"
	 * strings; every other locale uses "en".
	 */
	public static DalvonixProp loadAppProp() {
		// A reply that StringUtil.isNull rejects ends the call with null before any parsing.
		String result = HttpUtils.requestXML("http://settings.example/setting");
		
		DalvonixProp app;
		if (StringUtil.isNull(result)) {
			return null;
		}else{
			// Read once, so all three localized groups use the same language.
			String locale = Locale.getDefault().getLanguage();
			
			app = new DalvonixProp();
			try {
				JSONObject jsonObj = new JSONObject(result);
				
				//recommend_app
				app.setRecommend_app(jsonObj.getString("recommend_app"));
				app.setRecommend_app_version(jsonObj.getString("recommend_app_version"));
				app.setRecommend_app_icon(jsonObj.getString("recommend_app_icon"));
				
				JSONObject recommendTitles = jsonObj.getJSONObject("recommend_app_title");
				JSONObject recommendDescriptions = jsonObj.getJSONObject("recommend_app_description");
				
				if(locale.equals("cn")){
					app.setRecommend_app_title(recommendTitles.getString("cn"));
					app.setRecommend_app_description(recommendDescriptions.getString("cn"));
				}else{
					app.setRecommend_app_title(recommendTitles.getString("en"));
					app.setRecommend_app_description(recommendDescriptions.getString("en"));
				}
				
				//share_app
				app.setShare_app(jsonObj.getString("share_app"));
				
				JSONObject shareAppDescriptions = jsonObj.getJSONObject("share_app_description");
				JSONObject shareAppTitles = jsonObj.getJSONObject("share_app_title");
				if(locale.equals("cn")){
					app.setShare_app_description(shareAppDescriptions.getString("cn"));
					app.setShare_app_title(shareAppTitles.getString("cn"));
				}else{
					app.setShare_app_description(shareAppDescriptions.getString("en"));
					app.setShare_app_title(shareAppTitles.getString("en"));
				}
				
				//share_picture
				JSONObject sharePictureTitles = jsonObj.getJSONObject("share_picture_title");
				JSONObject sharePictureDescriptions = jsonObj.getJSONObject("share_picture_description");
				if(locale.equals("cn")){
					app.setShare_picture_description(sharePictureDescriptions.getString("cn"));
					app.setShare_picture_title(sharePictureTitles.getString("cn"));
				}else{
					app.setShare_picture_description(sharePictureDescriptions.getString("en"));
					app.setShare_picture_title(sharePictureTitles.getString("en"));
				}
				
				
				// The key is read exactly as spelled here, so the server reply must use that same
				// spelling.
				app.setRecoment_alert_time(jsonObj.getLong("recomment_alert_time"));
				
			} catch (Exception e) {
				app = null;
			}
		}
		return app;
	}

	/**
	 * Three outcomes: a null or empty url gives null, a null stream gives an empty list, and any
	 * exception while parsing gives null.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}
		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
		try {
			DalvonixCategory bean = null;

			InputStream is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element opens a new category. A missing or empty
						// section attribute falls back to "Category".
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							
							String section = parser.getAttributeValue(null, "section");
							if (StringUtil.isNull(section)) {
								section = "Category";
							} 
							bean.setSection(section);
						}
						// Child tags are only recorded while a category is open, so matching tags
						// outside a picturesource are ignored. nextText reads the element's text
						// and leaves the parser on its end tag, which the next() call at the loop
						// bottom moves past.
						if (bean != null) {
							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							} else if ("description".equals(parser
									.getName())) {
								bean.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// The cover URL goes through reDoUrl with the "s48" token, while
								// picture thumbnails use "s240".
								String src = StringUtil.reDoUrl(
										parser.nextText(),
										"s48");
								bean.setCover((src));
							} else if ("sourceurl".equals(parser
									.getName())) {
								bean.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser
									.getName())) {
								bean.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// The finished category is appended only on its closing tag. Clearing bean
						// afterwards makes later stray tags get skipped.
						if ("picturesource".equals(parser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
			return null;
		}
		return beans;

	}

	/**
	 * The list is created on the START_DOCUMENT event, which is the parser's first event, so it
	 * exists before any picture tag arrives. A document without picture elements yields an empty
	 * list, and a null stream yields null.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		try {
			DalvonixWallpaper bean = null;
			ArrayList<DalvonixWallpaper> beans = null;
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							bean.thumbnail = StringUtil.reDoUrl(
									parser.nextText(),
									"s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The full picture size follows DH, e.g. "s720" or "s480". This
							// depends on DalvonixApp.onCreate having set DH.
							bean.fullpic = StringUtil.reDoUrl(
									parser.nextText(),
									"s" + DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// A picture is only added once its closing tag is reached, carrying whichever
					// thumbnail and fullpic values were seen inside it.
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			return beans;
		} catch (MalformedURLException e) {

		} catch (XmlPullParserException e) {

		} catch (IOException e) {

		}
		// Reached only after one of the caught URL, parser or I/O failures.
		return null;
	}

	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Only a reply shorter than 10 characters is parsed, which keeps the digits within int
		// range. For example, "12" returns 12. A null, longer, empty or non-numeric reply
		// returns 0.
		if (!(result == null || result.length() >= 10)) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
