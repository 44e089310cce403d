/*
 * Fetches remote data through HttpUtils and turns it into app objects: a settings JSON object into
 * a DalvonixProp, category XML into DalvonixCategory lists, picture XML into DalvonixWallpaper
 * lists, and a plain-text reply into a page count. Each method reports the failures it catches
 * with null or 0 instead of throwing. The two XML parsers follow the same pull-parser pattern. A
 * start tag creates the current bean, child tags fill it only while it exists, and the matching
 * end tag adds it to the list and clears it.
 */
package com.dalvonix.hellokittywallpapers;

import android.util.Xml;

import com.dalvonix.hellokittywallpapers.data.DalvonixCategory;
import com.dalvonix.hellokittywallpapers.data.DalvonixProp;
import com.dalvonix.hellokittywallpapers.data.DalvonixWallpaper;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.HttpUtils;
import com.dalvonix.hellokittywallpapers.util.StringUtil;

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
     * 获取应用参数设置
     */
    public static DalvonixProp loadAppProp() {
        String jsonStr = HttpUtils.requestXML("http://settings.example/setting");
        if (StringUtil.isNull(jsonStr)) {
            return null;
        }
        // The language is read once. Only "cn" selects the cn strings, and every other language
        // falls back to the en strings.
        String language = Locale.getDefault().getLanguage();
        DalvonixProp result = new DalvonixProp();
        try {
            // Every key is required, because getString, getJSONObject and getLong throw when a key
            // is missing. The catch below then discards the whole result, so one missing key
            // yields null.
            JSONObject json = new JSONObject(jsonStr);
            result.setRecommend_app(json.getString("recommend_app"));
            result.setRecommend_app_version(json.getString("recommend_app_version"));
            result.setRecommend_app_icon(json.getString("recommend_app_icon"));
            JSONObject titles = json.getJSONObject("recommend_app_title");
            JSONObject descriptions = json.getJSONObject("recommend_app_description");
            if (language.equals("cn")) {
                result.setRecommend_app_title(titles.getString("cn"));
                result.setRecommend_app_description(descriptions.getString("cn"));
            } else {
                result.setRecommend_app_title(titles.getString("en"));
                result.setRecommend_app_description(descriptions.getString("en"));
            }
            result.setShare_app(json.getString("share_app"));
            descriptions = json.getJSONObject("share_app_description");
            titles = json.getJSONObject("share_app_title");
            if (language.equals("cn")) {
                result.setShare_app_description(descriptions.getString("cn"));
                result.setShare_app_title(titles.getString("cn"));
            } else {
                result.setShare_app_description(descriptions.getString("en"));
                result.setShare_app_title(titles.getString("en"));
            }
            titles = json.getJSONObject("share_picture_title");
            descriptions = json.getJSONObject("share_picture_description");
            if (language.equals("cn")) {
                result.setShare_picture_description(descriptions.getString("cn"));
                result.setShare_picture_title(titles.getString("cn"));
            } else {
                result.setShare_picture_description(descriptions.getString("en"));
                result.setShare_picture_title(titles.getString("en"));
            }
            // The JSON key and the setter name are spelled exactly as the server data and
            // DalvonixProp define them.
            result.setRecoment_alert_time(json.getLong("recomment_alert_time"));
        } catch (Exception e) {
            result = null;
        }

        return result;
    }


    /**
     * 获得当前网络的类别列表
     */
    public static ArrayList<DalvonixCategory> getCategoryList(String url) {
        // Three outcomes: null for an empty URL or a parse failure, an empty list when no stream
        // comes back, and the parsed list otherwise.
        if (StringUtil.isNull(url))
            return null;
        boolean done = false;
        ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();

        try {
            InputStream in = HttpUtils.httpGet(url);
            if (in == null)
                return beans;

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            DalvonixCategory currentBean = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("picturesource".equals(parser.getName())) {
                            currentBean = new DalvonixCategory();
                            // A picturesource with no section attribute is put under "Category".
                            String section = parser.getAttributeValue(null, "section");
                            if (StringUtil.isNull(section))
                                section = "Category";
                            currentBean.setSection(section);
                        }
                        // Child tags are recorded only between a picturesource start and end.
                        // Matching tags outside one are ignored. nextText consumes the element
                        // through its end tag, so the switch never sees that end tag.
                        if (currentBean != null) {
                            if ("title".equals(parser.getName())) {
                                currentBean.setTitle(parser.nextText());
                            } else if ("description".equals(parser.getName())) {
                                currentBean.setDescription(parser.nextText());
                            } else if ("query".equals(parser.getName())) {
                                currentBean.setQuery(parser.nextText());
                            } else if ("provider".equals(parser.getName())) {
                                currentBean.setProvider(parser.nextText());
                            } else if ("cover".equals(parser.getName())) {
                                String url2 = StringUtil.reDoUrl(parser.nextText(), "s48");
                                currentBean.setCover(url2);
                            } else if ("sourceurl".equals(parser.getName())) {
                                currentBean.setSourceurl(parser.nextText());
                            } else if ("channelid".equals(parser.getName())) {
                                currentBean.setChannelid(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        // A bean is added to the list only when its closing picturesource tag is
                        // reached.
                        if ("picturesource".equals(parser.getName())) {
                            beans.add(currentBean);
                            currentBean = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Set only after END_DOCUMENT, so a document that breaks partway returns null instead
            // of a partial list.
            done = true;
        } catch (Exception e) {
            AWLog.e(e.getMessage());
        }
        return done ? beans : null;
    }

    /**
     * 获取图片信息列表
     */
    public static ArrayList<DalvonixWallpaper> GetImageList(String url) {

        try {
            InputStream in = HttpUtils.httpGet(url);
            if (in == null)
                return null;
            ArrayList<DalvonixWallpaper> beans = null;

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            DalvonixWallpaper currentBean = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The parser starts on START_DOCUMENT, so the list exists before the first
                        // picture tag is handled.
                        beans = new ArrayList<DalvonixWallpaper>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("picture".equals(parser.getName())) {
                            currentBean = new DalvonixWallpaper();
                        }
                        if (currentBean != null) {
                            if ("thumbnail".equals(parser.getName())) {
                                currentBean.thumbnail = StringUtil.reDoUrl(parser.nextText(),
                                        "s240");
                            } else if ("fullpic".equals(parser.getName())) {
                                // The size argument follows the screen bucket: "s720" on large
                                // screens and "s480" on small ones. The thumbnail always uses
                                // "s240".
                                currentBean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"
                                        + DalvonixApp.DH);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        if ("picture".equals(parser.getName())) {
                            beans.add(currentBean);
                            currentBean = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
            return beans;
        } catch (MalformedURLException e) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return null;
    }


    /**
     * 加载页面总页数
     */
    public static int LoadPageCount(String createUrl) {
        // Returns 0 when the response is null or 10 or more characters long. The length limit
        // keeps the value within int range (at most "999999999"). A short non-numeric body gives
        // 0.
        String text = HttpUtils.requestXML(createUrl);
        AWLog.i("result:" + text);
        int n = 0;
        // The trim happens after the length check, so surrounding whitespace counts toward the
        // limit. A signed value such as "-5" parses and is returned as it is.
        if (text != null && text.length() < 10) {
            try {
                n = Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                n = 0;
            }
        }
        return n;
    }
}
