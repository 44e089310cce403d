/*
 * Fetches data over HTTP through HttpUtils and turns it into model objects. Category and wallpaper
 * lists come from pull-parsed XML, the page count from a bare number, and the app settings from
 * JSON. Every method is static and keeps no state, and failure shows as a null result or, for the
 * page count, 0. Image URLs found in the XML pass through StringUtil.reDoUrl with an "s"-prefixed
 * argument before they are stored; the full-picture one depends on DalvonixApp.DH.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.util.Xml;

import com.dalvonix.lionelmessiwallpapers.data.DalvonixCategory;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixProp;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.HttpUtils;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 从网络解析相关数据
 */
public class DataCenter {


	/**
	 * 取得app Category
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		// When StringUtil.isNull accepts the URL, returns null without making a request.
		if (StringUtil.isNull(url)) {
			return null;
		}

		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();

		try {
			// There are three outcomes: no stream gives an empty list, any exception while reading
			// or parsing gives null, and otherwise the list holds one entry per picturesource
			// element.
			InputStream is = HttpUtils.httpGet(url);
			// 无数据时返回空列表
			if (is != null) {

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");

				int event = parser.getEventType();
				DalvonixCategory bean = null;

				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource element starts a fresh bean; a missing section
						// attribute falls back to "Category".
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String section = parser
									.getAttributeValue(null, "section");
							// 父分类
							if (StringUtil.isNull(section)) {
								section = "Category";
							}
							bean.setSection(section);
						}

						// Child tags outside any picturesource element are skipped, because bean
						// is null there.
						if (bean == null) {
							break;
						}

						if ("title".equals(parser.getName())) {
							// nextText reads the element's text and leaves the parser on that
							// element's end tag, so the END_TAG case below only ever acts on
							// picturesource.
							bean.setTitle(parser.nextText());
						} else if ("description".equals(parser.getName())) {
							bean.setDescription(parser.nextText());
						} else if ("query".equals(parser.getName())) {
							bean.setQuery(parser.nextText());
						} else if ("provider".equals(parser.getName())) {
							bean.setProvider(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							String cover = parser.nextText();
							cover = StringUtil.reDoUrl(cover, "s48");
							bean.setCover(cover);
						} else if ("sourceurl".equals(parser.getName())) {
							bean.setSourceurl(parser.nextText());
						} else if ("channelid".equals(parser.getName())) {
							bean.setChannelid(parser.nextText());
						}

						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// A bean is added only when its closing tag is reached, then cleared
							// so that any later stray child tags are ignored.
							beans.add(bean);
							bean = null;
						}
						break;
					default:
						break;
					}
					event = parser.next();
				}
			}

		} catch (Exception e) {
			AWLog.e(e.getMessage());
			beans = null;
		}

		return beans;
	}

	/* 根据URL获取列表 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		// Every failure path returns null: a null stream, parse and I/O errors, and
		// MalformedURLException, whose empty handler falls through to the final return.
		try {
			InputStream is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType(); 
			ArrayList<DalvonixWallpaper> beans = null;
			DalvonixWallpaper bean = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The parser reports START_DOCUMENT first, so the list exists before any
					// picture closes; a document with no picture elements yields an empty list.
					beans = new ArrayList<DalvonixWallpaper>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new DalvonixWallpaper();
					}
					if (bean == null) {
						break;
					}
					// Thumbnails get the argument "s240", while full pictures get "s" plus DH,
					// e.g. "s720" on the 480x720 bucket.
					if ("thumbnail".equals(parser.getName())) {
						String url_thumb = parser.nextText();
						url_thumb = StringUtil.reDoUrl(url_thumb, "s240");
						bean.thumbnail = url_thumb;
					} else if ("fullpic".equals(parser.getName())) {
						String fullpic = parser.nextText();
						// This depends on DalvonixApp.DH, which is only set after the application's
						// onCreate has run.
						fullpic = StringUtil.reDoUrl(fullpic, "s"
								+ DalvonixApp.DH);
						bean.fullpic = fullpic;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				event = parser.next();
			}
			return beans;
		}catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/**
	 * 页面总数
	 */
	public static int LoadPageCount(String createUrl) {
		// The response is expected to be only the count as text; e.g. "12\n" trims to 12. The
		// length test runs before trim, so surrounding whitespace counts toward the limit.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// A text of at most 9 characters parses within int range. Anything that is not a plain
		// integer, a null or a longer response counts as 0 pages.
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	//load app settings
	public static DalvonixProp loadAppProp() {
		// This is all-or-nothing. An empty response or any missing key returns null rather than a
		// partly filled DalvonixProp.
		String result = HttpUtils.requestXML("http://settings.wallpaper-config.example/setting");
        if (StringUtil.isNull(result)) {
            return null;
        } else {
           // Language "zh" selects the "cn" variant of each localized text and any other language
           // the "en" variant, so a device set to French gets the English titles.
           String locale = Locale.getDefault().getLanguage();
           DalvonixProp appprop = new DalvonixProp();
            try {
                JSONObject jsonObject = new JSONObject(result);
                appprop.setRecommend_app(jsonObject.getString("recommend_app"));
                appprop.setRecommend_app_version(jsonObject.getString("recommend_app_version"));
                appprop.setRecommend_app_icon(jsonObject.getString("recommend_app_icon"));
                // Localized fields are nested objects keyed by cn and en, while the other fields
                // are plain top-level values.
                JSONObject recommend_app_titleobject = jsonObject.getJSONObject("recommend_app_title");
                JSONObject recommend_app_descriptionobject = jsonObject.getJSONObject("recommend_app_description");
                if(locale.equals("zh")){
                    appprop.setRecommend_app_title(recommend_app_titleobject.getString("cn"));
                    appprop.setRecommend_app_description(recommend_app_descriptionobject.getString("cn"));
                }else{
                    appprop.setRecommend_app_title(recommend_app_titleobject.getString("en"));
                    appprop.setRecommend_app_description(recommend_app_descriptionobject.getString("en"));
                }             
                appprop.setShare_app(jsonObject.getString("share_app"));
                JSONObject share_app_descriptionobject = jsonObject.getJSONObject("share_app_description");
                JSONObject share_app_titleobject = jsonObject.getJSONObject("share_app_title");
                if(locale.equals("zh")){
                    appprop.setShare_app_description(share_app_descriptionobject.getString("cn"));
                    appprop.setShare_app_title(share_app_titleobject.getString("cn"));
                }else{
                    appprop.setShare_app_description(share_app_descriptionobject.getString("en"));
                    appprop.setShare_app_title(share_app_titleobject.getString("en"));
                }     
                JSONObject share_picture_titleobject = jsonObject.getJSONObject("share_picture_title");
                JSONObject share_picture_descriptionobject = jsonObject.getJSONObject("share_picture_description");
                 if(locale.equals("zh")){
                     appprop.setShare_picture_description(share_picture_descriptionobject.getString("cn"));
                     appprop.setShare_picture_title(share_picture_titleobject.getString("cn"));
                 }else{
                     appprop.setShare_picture_description(share_picture_descriptionobject.getString("en"));
                     appprop.setShare_picture_title(share_picture_titleobject.getString("en"));
                 } 
                 // The alert interval is read as a long, so a value that cannot be read as a
                 // number fails the same way a missing key does.
                 appprop.setRecoment_alert_time(jsonObject.getLong("recomment_alert_time"));
            } catch (Exception e) {
               appprop = null;
            }
            return appprop;
        }
    }
}
