/*
 * Static helpers that fetch remote data over HTTP and turn it into model objects: a page count
 * from a short text reply, wallpaper and category lists from XML via a pull parser, and app
 * settings from JSON. Parse and I/O failures come back through the return value (null, 0, or an
 * empty category list when no stream is returned) rather than as checked exceptions, so callers
 * test the result. The two XML readers share one pattern. An item start tag creates the current
 * object, child tags fill it through nextText, and the matching end tag appends it and clears the
 * current reference.
 */
package com.dalvonix.justinbieberwallpapers;

import android.util.Xml;

import com.dalvonix.justinbieberwallpapers.data.DalvonixCategory;
import com.dalvonix.justinbieberwallpapers.data.DalvonixProp;
import com.dalvonix.justinbieberwallpapers.data.DalvonixWallpaper;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.HttpUtils;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;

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
     * A response under 10 characters is taken as the page count, and a longer one (e.g. an HTML
     * error page) gives 0. Surrounding whitespace is ignored, and short non-numeric text gives 0.
     */
    public static int LoadPageCount(String createUrl) {
        String result = HttpUtils.requestXML(createUrl);

        AWLog.i("result:" + result);
        if (result == null) {
            return 0;
        } else {
            if (result.length() < 10) {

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

    /**
     * Returns each picture element in document order, with thumbnail and fullpic read from its
     * child tags; a child that is absent leaves that field unset here. A null stream or any XML or
     * I/O error gives null, while a well-formed document with no pictures gives an empty list.
     */
    public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
        try {
            XmlPullParser parser;
            ArrayList<DalvonixWallpaper> wallpapers = null;
            DalvonixWallpaper wallpaper = null;
            InputStream inputStream = HttpUtils.httpGet(url);
            if (inputStream == null) {
                return null;
            }

            parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // START_DOCUMENT is the parser's first event, so the list exists before
                        // any end tag appends to it.
                        wallpapers = new ArrayList<DalvonixWallpaper>();
                        break;
                    case XmlPullParser.START_TAG:

                        if ("picture".equals(parser.getName())) {
                            wallpaper = new DalvonixWallpaper();
                        }

                        // Tags outside a <picture> are ignored because wallpaper is null there.
                        if (wallpaper != null) {

                            if ("thumbnail".equals(parser.getName())) {
                                // nextText leaves the parser on the element's end tag, so the
                                // loop's next() resumes after it. Both URLs pass through
                                // StringUtil.reDoUrl with a size token: "s240" for thumbnails, and
                                // "s" plus DH for full pictures, e.g. "s720" on the large bucket
                                // or "s480" on the small one.
                                wallpaper.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
                            } else if ("fullpic".equals(parser.getName())) {
                                wallpaper.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("picture".equals(parser.getName())) {
                            // Clearing after the add means a stray start tag between pictures
                            // cannot write into the previous picture.
                            wallpapers.add(wallpaper);
                            wallpaper = null;
                        }
                        break;
                }
                eventType = parser.next();
            }


            return wallpapers;
        } catch (MalformedURLException e) {
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        // A malformed URL falls through its empty catch to here, so every caught exception ends in
        // null.
        return null;

    }


    /**
     * A url rejected by StringUtil.isNull gives null with no request. A null stream gives an empty
     * list, and any exception while parsing gives null, dropping the categories collected so far.
     */
    public static ArrayList<DalvonixCategory> getCategoryList(String url) {
        if (StringUtil.isNull(url)) {
            return null;
        }
        ArrayList<DalvonixCategory> categories = new ArrayList<DalvonixCategory>();
        try {
            InputStream inputStream = HttpUtils.httpGet(url);

            DalvonixCategory category = null;
            if (inputStream != null) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if ("picturesource".equals(parser.getName())) {
                                category = new DalvonixCategory();
                                String section = parser.getAttributeValue(null,
                                        "section");
                                // A section attribute rejected by StringUtil.isNull, including an
                                // absent one, falls back to "Category".
                                if (StringUtil.isNull(section)) {
                                    section = "Category";
                                }
                                category.setSection(section);
                            }

                            if (category != null) {
                                if ("title".equals(parser.getName())) {
                                    category.setTitle(parser.nextText());
                                } else if ("description".equals(parser.getName())) {
                                    category.setDescription(parser.nextText());
                                } else if ("query".equals(parser.getName())) {
                                    category.setQuery(parser.nextText());
                                } else if ("provider".equals(parser.getName())) {
                                    category.setProvider(parser.nextText());
                                } else if ("cover".equals(parser.getName())) {
                                    String cover = parser.nextText();
                                    // Covers use the "s48" size token, smaller than the thumbnail
                                    // token used in GetImageList.
                                    cover = StringUtil.reDoUrl(cover, "s48");
                                    category.setCover(cover);
                                } else if ("sourceurl".equals(parser.getName())) {
                                    category.setSourceurl(parser.nextText());
                                } else if ("channelid".equals(parser.getName())) {
                                    category.setChannelid(parser.nextText());
                                }
                            }

                            break;
                        case XmlPullParser.END_TAG:
                            if ("picturesource".equals(parser.getName())) {
                                // Child tags are applied only between a picturesource start and
                                // end tag; a title outside one is ignored, because category is
                                // null there.
                                categories.add(category);
                                category = null;
                            }
                            break;

                    }
                }
            }
        } catch (Exception e) {
            AWLog.e(e.getMessage());
            return null;
        }
        return categories;

    }


    /**
     * Fetches a JSON settings object and copies it into a new DalvonixProp. The recommend and
     * share texts are per-language objects. The "cn" entry is chosen only when the default
     * locale's language string equals "cn"; any other language takes "en". Every key is read with
     * a throwing getter, so one missing or mistyped key makes the whole call return null rather
     * than a partial prop.
     */
    public static DalvonixProp loadAppProp() {
        String resource = HttpUtils.requestXML("http://config.picture-host.example/setting");

        if (StringUtil.isNull(resource)) {
            return null;
        } else {

            String lc = Locale.getDefault().getLanguage();
            DalvonixProp prop = new DalvonixProp();
            try {
                JSONObject object = new JSONObject(resource);

                prop.setRecommend_app(object.getString("recommend_app"));
                prop.setRecommend_app_version(object.getString("recommend_app_version"));
                prop.setRecommend_app_icon(object.getString("recommend_app_icon"));

                JSONObject jsonRec = object.getJSONObject("recommend_app_title");
                JSONObject jsonRecd = object.getJSONObject("recommend_app_description");

                if (lc.equals("cn")) {
                    prop.setRecommend_app_title(jsonRec.getString("cn"));
                    prop.setRecommend_app_description(jsonRecd.getString("cn"));
                } else {
                    prop.setRecommend_app_title(jsonRec.getString("en"));
                    prop.setRecommend_app_description(jsonRecd.getString("en"));
                }

                prop.setShare_app(object.getString("share_app"));

                JSONObject jsonDescription = object.getJSONObject("share_app_description");
                JSONObject jsonTitle = object.getJSONObject("share_app_title");

                if (lc.equals("cn")) {
                    prop.setShare_app_description(jsonDescription.getString("cn"));
                    prop.setShare_app_title(jsonTitle.getString("cn"));
                } else {
                    prop.setShare_app_description(jsonDescription.getString("en"));
                    prop.setShare_app_title(jsonTitle.getString("en"));
                }

                JSONObject jsonT = object.getJSONObject("share_picture_title");
                JSONObject jsonD = object.getJSONObject("share_picture_description");

                if (lc.equals("cn")) {
                    prop.setShare_picture_description(jsonD.getString("cn"));
                    prop.setShare_picture_title(jsonT.getString("cn"));
                } else {
                    prop.setShare_picture_description(jsonD.getString("en"));
                    prop.setShare_picture_title(jsonT.getString("en"));
                }

                // recomment_alert_time must be a number, or numeric text, that fits a long, or the
                // catch below returns null.
                prop.setRecoment_alert_time(object.getLong("recomment_alert_time"));
            } catch (Exception e) {
                return null;
            }

            return prop;
        }
    }


}
