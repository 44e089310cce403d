/*
 * Fetches remote settings and catalog data over HTTP and turns them into data objects. loadAppProp
 * parses a JSON settings document, picking Chinese or English text by the device language.
 * getCategoryList and GetImageList stream XML through a pull parser, building one object per
 * picturesource or picture element, and LoadPageCount reads a bare integer. Each method turns the
 * exceptions it catches into a null result, or 0 for the page count, and none keeps state between
 * calls.
 */
package com.dalvonix.christmastreepics;

import android.util.Xml;

import com.dalvonix.christmastreepics.data.DalvonixCategory;
import com.dalvonix.christmastreepics.data.DalvonixProp;
import com.dalvonix.christmastreepics.data.DalvonixWallpaper;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.HttpUtils;
import com.dalvonix.christmastreepics.util.StringUtil;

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

        // requestXML returns the response body as text. When StringUtil.isNull reports that body,
        // the method returns null before any parsing.
        String page = HttpUtils.requestXML("http://wallpaperfeed.example/setting");
        if (StringUtil.isNull(page))
            return null;

        DalvonixProp ap = null;
        // getLanguage gives the language code alone, so every Chinese locale (zh) selects the cn
        // texts and any other language, e.g. fr, falls back to en.
        String language = Locale.getDefault().getLanguage();
        ap = new DalvonixProp();
        try {
            // Parsing is all-or-nothing: a missing key, a wrong type or a missing cn/en entry
            // throws inside this try, and the whole result becomes null rather than a partly
            // filled prop.
            JSONObject json = new JSONObject(page);
            ap.setRecommend_app(json.getString("recommend_app"));
            ap.setRecommend_app_version(json.getString("recommend_app_version"));
            ap.setRecommend_app_icon(json.getString("recommend_app_icon"));

            JSONObject recommend_app_title = json.getJSONObject("recommend_app_title");
            JSONObject recommend_app_description = json.getJSONObject("recommend_app_description");
            if (language.equals("zh")) {
                ap.setRecommend_app_title(recommend_app_title.getString("cn"));
                ap.setRecommend_app_description(recommend_app_description.getString("cn"));
            } else {
                ap.setRecommend_app_title(recommend_app_title.getString("en"));
                ap.setRecommend_app_description(recommend_app_description.getString("en"));
            }

            ap.setShare_app(json.getString("share_app"));
            JSONObject share_app_description = json.getJSONObject("share_app_description");
            JSONObject share_app_title = json.getJSONObject("share_app_title");
            if (language.equals("zh")) {
                ap.setShare_app_description(share_app_description.getString("cn"));
                ap.setShare_app_title(share_app_title.getString("cn"));
            } else {
                ap.setShare_app_description(share_app_description.getString("en"));
                ap.setShare_app_title(share_app_title.getString("en"));
            }

            JSONObject share_picture_title = json.getJSONObject("share_picture_title");
            JSONObject share_picture_description = json.getJSONObject("share_picture_description");
            if (language.equals("zh")) {
                ap.setShare_picture_description(share_picture_description.getString("cn"));
                ap.setShare_picture_title(share_picture_title.getString("cn"));
            } else {
                ap.setShare_picture_description(share_picture_description.getString("en"));
                ap.setShare_picture_title(share_picture_title.getString("en"));
            }
            ap.setRecoment_alert_time(json.getLong("recomment_alert_time"));
        } catch (Exception e) {
            ap = null;
        }
        return ap;
    }

    // Parses the category list served at the given url
    public static ArrayList<DalvonixCategory> getCategoryList(String url) {

        if (StringUtil.isNull(url))
            return null;

        // An empty list, not null, comes back when httpGet yields no stream. Null is reserved for
        // a url that StringUtil.isNull reports and for a parse error.
        ArrayList<DalvonixCategory> catList = new ArrayList<DalvonixCategory>();
        try {
            InputStream is = HttpUtils.httpGet(url);
            if (is != null) {
                DalvonixCategory category = null;

                XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
                parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // A picturesource start tag opens a new category. When
                            // StringUtil.isNull reports its section attribute, the section
                            // defaults to Category.
                            if ("picturesource".equals(parser.getName())) {
                                category = new DalvonixCategory();

                                String section = parser.getAttributeValue(null, "section");
                                if (StringUtil.isNull(section))
                                    section = "Category";
                                category.setSection(section);
                            }
                            // Child tags count only while a category is open, so title or cover
                            // elements outside any picturesource are ignored. nextText reads the
                            // element text and leaves the parser on that element's end tag, so the
                            // parser.next() at the bottom of the loop moves past it.
                            if (category != null) {
                                if ("title".equals(parser.getName()))
                                    category.setTitle(parser.nextText());
                                else if ("description".equals(parser.getName()))
                                    category.setDescription(parser.nextText());
                                else if ("query".equals(parser.getName()))
                                    category.setQuery(parser.nextText());
                                else if ("provider".equals(parser.getName()))
                                    category.setProvider(parser.nextText());
                                else if ("cover".equals(parser.getName())) {
                                    // Cover URLs pass through StringUtil.reDoUrl with s48; below,
                                    // thumbnails use s240 and full pictures use "s" plus
                                    // DalvonixApp.DH.
                                    String cover = StringUtil.reDoUrl(parser.nextText(), "s48");
                                    category.setCover(cover);
                                } else if ("sourceurl".equals(parser.getName()))
                                    category.setSourceurl(parser.nextText());
                                else if ("channelid".equals(parser.getName()))
                                    category.setChannelid(parser.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // The category is added only when its closing tag arrives. It is then
                            // cleared, so later stray child tags are ignored.
                            if ("picturesource".equals(parser.getName())) {
                                catList.add(category);
                                category = null;
                            }
                            break;
                        default:
                            break;
                    }

                    eventType = parser.next();
                }
            }
        } catch (Exception ex) {
            AWLog.e(ex.getMessage());
            return null;
        }
        return catList;
    }

    /**
     * Builds one DalvonixWallpaper per picture element from its thumbnail and fullpic children.
     */
    public static ArrayList<DalvonixWallpaper> GetImageList(String pageQueryUrl) {
        try {
            ArrayList<DalvonixWallpaper> scl = null;
            DalvonixWallpaper wallpaper = null;
            InputStream is = null;
            // 1.打开远程连接
            is = HttpUtils.httpGet(pageQueryUrl);
            if (is == null)
                return null;
            // 2.new XMl解析器 并初始化输入流
            XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
            parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

            // 3.开始解析Xml 先以等到事件类型
            int eventType = parser.getEventType();
            // 4.循环事件类型
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // getEventType reports START_DOCUMENT first, so the list exists before any
                        // picture is added. A document with no picture elements yields an empty
                        // list.
                        scl = new ArrayList<DalvonixWallpaper>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("picture".equals(parser.getName())) {
                            wallpaper = new DalvonixWallpaper();
                        }
                        // Tags outside a picture element, including any before the first one, are
                        // skipped.
                        if (wallpaper == null)
                            break;

                        if ("thumbnail".equals(parser.getName())) {
                            String thumb = parser.nextText();
                            thumb = StringUtil.reDoUrl(thumb, "s240");
                            wallpaper.thumbnail = thumb;
                        } else if ("fullpic".equals(parser.getName())) {
                            String fullpic = parser.nextText();
                            // With DH set to 720 by initClientWH the argument is s720; with 480 it
                            // is s480.
                            fullpic = StringUtil.reDoUrl(fullpic, "s" + DalvonixApp.DH);
                            wallpaper.fullpic = fullpic;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("picture".equals(parser.getName())) {
                            scl.add(wallpaper);
                            wallpaper = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return scl;
        } catch (MalformedURLException ex) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        // Only the three caught exception types become null here; other exceptions reach the
        // caller.
        return null;
    }

    /**
     * The body must be an integer shorter than 10 characters, e.g. "12" gives 12. A null, longer
     * or non-numeric body gives 0; surrounding whitespace such as a trailing newline is ignored.
     */
    public static int LoadPageCount(String url) {
        int pageCount = 0;
        String result = HttpUtils.requestXML(url);
        AWLog.i("result:" + result);
        // The length is checked before trim, so trailing whitespace counts toward the limit:
        // "123456789\n" is 10 characters and gives 0. Under 10 characters leaves at most 9 digits,
        // which always fit in an int, so parseInt cannot overflow.
        if (result != null && result.length() < 10) {
            try {
                pageCount = Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                pageCount = 0;
            }
        }

        return pageCount;
    }

}
