/*
 * Fetches remote app settings and picture catalogs and turns them into data objects. loadAppProp
 * reads a JSON settings document and picks Chinese or English text by the device language.
 * getCategoryList and GetImageList stream XML through a pull parser, creating one object when its
 * enclosing element opens and adding it to the list when that element closes. LoadPageCount parses
 * a short numeric reply. All four fetch through HttpUtils and report the failures they catch as
 * null or 0.
 */
package com.dalvonix.christmaswallpapers;

import android.util.Xml;

import com.dalvonix.christmaswallpapers.data.DalvonixCategory;
import com.dalvonix.christmaswallpapers.data.DalvonixProp;
import com.dalvonix.christmaswallpapers.data.DalvonixWallpaper;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.HttpUtils;
import com.dalvonix.christmaswallpapers.util.StringUtil;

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
	 * Returns null when the reply is judged empty, or when any expected key is missing or of the
	 * wrong type. Every lookup uses the throwing get methods, and one catch covers them all, so
	 * there are no partial results.
	 */
	public static DalvonixProp loadAppProp() {
		DalvonixProp re = null;
		String result = HttpUtils.requestXML("http://config.example/setting");
		if (StringUtil.isNull(result)) {
			return null;
		} else {
	         // Only the language code "zh" selects the "cn" entry of each localized object; every
	         // other language gets "en".
	         String lang =  Locale.getDefault().getLanguage();
            re = new DalvonixProp();
            try {
            JSONObject js = new JSONObject(result);
  
            
                re.setRecommend_app(js.getString("recommend_app"));
                re.setRecommend_app_version(js.getString("recommend_app_version"));
                re.setRecommend_app_icon(js.getString("recommend_app_icon"));
                
                JSONObject recommend_app_titles = js.getJSONObject("recommend_app_title");
                JSONObject recommend_app_descriptions = js.getJSONObject("recommend_app_description");
                if(lang.equals("zh")){
                re.setRecommend_app_title(recommend_app_titles.getString("cn"));
                re.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
                }else{
                   re.setRecommend_app_title(recommend_app_titles.getString("en"));
                    re.setRecommend_app_description(recommend_app_descriptions.getString("en"));
                }
                
                re.setShare_app(js.getString("share_app"));
                
				JSONObject share_app_descriptions = js
						.getJSONObject("share_app_description");
				JSONObject share_app_titles = js.getJSONObject("share_app_title");
                if(lang.equals("zh")){
                   re.setShare_app_description(share_app_descriptions.getString("cn"));
                   re.setShare_app_title(share_app_titles.getString("cn"));
                }else{
                    re.setShare_app_description(share_app_descriptions.getString("en"));
                   re.setShare_app_title(share_app_titles.getString("en"));
                }

                JSONObject share_picture_titles = js.getJSONObject("share_picture_title");
                JSONObject share_picture_descriptions = js.getJSONObject("share_picture_description");
                if(lang.equals("zh")){
                   re.setShare_picture_description(share_picture_descriptions.getString("cn"));
                   re.setShare_picture_title(share_picture_titles.getString("cn"));
                }else{
                    re.setShare_picture_description(share_picture_descriptions.getString("en"));
                   re.setShare_picture_title(share_picture_titles.getString("en"));
                }
                // Read as a long; as with every other key, its absence makes the whole result
                // null.
                re.setRecoment_alert_time(js.getLong("recomment_alert_time"));
            } catch (Exception e) {
                re = null;
            }
        }
        return re;
    }

    /**
     * Returns null for a url that StringUtil.isNull rejects or for an exception during fetch or
     * parsing. It returns an empty list when HttpUtils.httpGet gives no stream. Each picturesource
     * element becomes one DalvonixCategory.
     */
    public static ArrayList<DalvonixCategory> getCategoryList(String url) {
        if (StringUtil.isNull(url)) {
            return null;
        } else {
            String sectionNull = "Category";
            ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();
            try {
                DalvonixCategory bean = null;
                InputStream is = HttpUtils.httpGet(url);
                if (is != null) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if ("picturesource".equals(parser.getName())) {
                                bean = new DalvonixCategory();
                                // When StringUtil.isNull rejects the section attribute, "Category"
                                // is used instead.
                                String section = parser.getAttributeValue(null, "section");
                                if (StringUtil.isNull(section)) {
                                    section = sectionNull;
                                }
                                bean.setSection(section);
                            }
                            // Child tags are read only inside a picturesource element; tags with
                            // the same names elsewhere are ignored because bean is null there.
                            if (bean != null) {
                                if ("title".equals(parser.getName())) {
                                    bean.setTitle(parser.nextText());
                                } else if ("description".equals(parser.getName())) {
                                    bean.setDescription(parser.nextText());
                                } else if ("query".equals(parser.getName())) {
                                    bean.setQuery(parser.nextText());
                                } else if ("provider".equals(parser.getName())) {
                                    bean.setProvider(parser.nextText());
                                } else if ("cover".equals(parser.getName())) {
                                    // Cover URLs are rewritten through StringUtil.reDoUrl with the
                                    // size token "s48"; picture thumbnails use "s240" instead.
                                    String cover = StringUtil.reDoUrl(parser.nextText(), "s48");
                                    bean.setCover(cover);
                                } else if ("sourceurl".equals(parser.getName())) {
                                    bean.setSourceurl(parser.nextText());
                                } else if ("channelid".equals(parser.getName())) {
                                    bean.setChannelid(parser.nextText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("picturesource".equals(parser.getName())) {
                                // Resetting bean after adding keeps tags outside the next
                                // picturesource from being written into the finished object.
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
                return beans;
            } catch (Exception e) {
                AWLog.e(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns null when no stream comes back, or on malformed URL, XML or I/O errors. beans is
     * created at START_DOCUMENT, the first event getEventType reports, so it exists before any
     * picture element closes.
     */
    public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
        try {
            InputStream is = HttpUtils.httpGet(url);
            if (is == null) {
                return null;
            }
            ArrayList<DalvonixWallpaper> beans = null;
            DalvonixWallpaper bean = null;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    beans = new ArrayList<DalvonixWallpaper>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("picture".equals(parser.getName())) {
                        bean = new DalvonixWallpaper();
                    }
                    if (bean != null) {
                        if ("thumbnail".equals(parser.getName())) {
                            bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
                        } else if ("fullpic".equals(parser.getName())) {
                            // The size token follows the height profile from
                            // DalvonixApp.initClientWH: DH 720 gives "s720" and DH 480 gives
                            // "s480". It gives "s0" if onCreate has not set DH yet.
                            bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("picture".equals(parser.getName())) {
                        beans.add(bean);
                        bean = null;
                    }
                    break;
                default:
                    break;
                }
                event = parser.next();
            }
            return beans;
        } catch (MalformedURLException e) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Expects the response body to be an integer, e.g. "12" gives 12; surrounding whitespace is
     * ignored. Short text that is not numeric gives 0.
     */
    public static int LoadPageCount(String createUrl) {
        String result = HttpUtils.requestXML(createUrl);
        AWLog.i("result:" + result);
        // A null reply, or one of ten or more characters, gives 0 without parsing. The length is
        // checked before trimming, so surrounding whitespace counts toward the limit.
        if ((result != null && result.length() < 10)) {
            try {
                return Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
