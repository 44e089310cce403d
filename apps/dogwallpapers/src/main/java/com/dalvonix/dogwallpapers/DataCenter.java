/*
 * Static helpers that fetch remote data through HttpUtils and parse it into model objects.
 * GetImageList and getCategoryList pull-parse XML into DalvonixWallpaper and DalvonixCategory
 * lists, and image URLs are passed through StringUtil.reDoUrl with a size token. LoadPageCount
 * reads a short numeric reply, and loadAppProp parses a JSON settings object, picking the "cn" or
 * "en" strings. Failures they catch come back as null or 0 rather than as exceptions.
 */
package com.dalvonix.dogwallpapers;

import android.util.Xml;

import com.dalvonix.dogwallpapers.data.DalvonixCategory;
import com.dalvonix.dogwallpapers.data.DalvonixProp;
import com.dalvonix.dogwallpapers.data.DalvonixWallpaper;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.HttpUtils;
import com.dalvonix.dogwallpapers.util.StringUtil;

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
  public static ArrayList<DalvonixWallpaper> GetImageList(String url)
  {
    // The list is created on START_DOCUMENT, which is the parser's first event, so a parsed
    // document with no picture elements yields an empty list while a failure yields null.
    ArrayList beans = null;
    try
    {
      DalvonixWallpaper bean = null;

      InputStream is = HttpUtils.httpGet(url);
      // A missing stream returns null, the same result as a parse error.
      if (is == null) return null;

      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(is, "UTF-8");
      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT)
      {
        switch (event)
        {
        case XmlPullParser.START_DOCUMENT:
          beans = new ArrayList();

          break;
        case XmlPullParser.START_TAG:
          // bean is non-null only between a picture start tag and its end tag, so thumbnail or
          // fullpic tags outside a picture are ignored.
          if ("picture".equals(parser.getName())) bean = new DalvonixWallpaper();
          if (bean == null)
            break;
          // nextText consumes the element's text and its end tag. The thumbnail gets size token
          // "s240", and the full picture gets "s" plus DH, for example "s720" when DH is 720.
          if ("thumbnail".equals(parser.getName()))
            bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
          else if ("fullpic".equals(parser.getName()))
            bean.fullpic = StringUtil.reDoUrl(parser.nextText(), new StringBuilder("s").append(DalvonixApp.DH).toString());
          break;
        case XmlPullParser.END_TAG:
          if ("picture".equals(parser.getName()))
          {
            // A picture is added only when its end tag is seen, so a truncated last entry is
            // dropped or triggers a parse error.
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
    } catch (XmlPullParserException e) {
      return null;
    } catch (IOException e) {
      return null;
    }
    return beans;
  }

  public static int LoadPageCount(String createUrl)
  {
    // trim() is applied after the length check, so surrounding whitespace counts toward the
    // 9-character limit; "12\n" is 3 characters and parses to 12.
    String result = HttpUtils.requestXML(createUrl);
    AWLog.i(new StringBuilder("result:").append(result).toString());
    // Only replies of at most 9 characters are parsed, so any numeric reply fits an int (999999999
    // is below 2147483647). Non-numeric text gives 0.
    if ((result != null) && (result.length() < 10)) {
      try {
        return Integer.parseInt(result.trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  public static DalvonixProp loadAppProp() {
    // Stays null when the reply is empty, and is reset to null if any key is missing or mistyped,
    // because getString, getJSONObject and getLong throw and the catch discards the partly filled
    // object.
    DalvonixProp app = null;
    String result = HttpUtils.requestXML("http://settings.example/setting");
    if (StringUtil.isNull(result)) return app;

    // Compared with "cn"; any other language code selects the "en" entries in all three blocks
    // below.
    String locale = Locale.getDefault().getLanguage();
    try {
      app = new DalvonixProp();
      JSONObject json = new JSONObject(result);
      app.setRecommend_app(json.getString("recommend_app"));
      app.setRecommend_app_version(json.getString("recommend_app_version"));
      app.setRecommend_app_icon(json.getString("recommend_app_icon"));

      JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
      JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
      if (locale.equals("cn")) {
        app.setRecommend_app_title(recommend_app_titles.getString("cn"));
        app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
      } else {
        app.setRecommend_app_title(recommend_app_titles.getString("en"));
        app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
      }

      app.setShare_app(json.getString("share_app"));
      JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
      JSONObject share_app_titles = json.getJSONObject("share_app_title");
      if (locale.equals("cn")) {
        app.setShare_app_description(share_app_descriptions.getString("cn"));
        app.setShare_app_title(share_app_titles.getString("cn"));
      } else {
        app.setShare_app_description(share_app_descriptions.getString("en"));
        app.setShare_app_title(share_app_titles.getString("en"));
      }

      JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
      JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
      if (locale.equals("cn")) {
        app.setShare_picture_description(share_picture_descriptions.getString("cn"));
        app.setShare_picture_title(share_picture_titles.getString("cn"));
      } else {
        app.setShare_picture_description(share_picture_descriptions.getString("en"));
        app.setShare_picture_title(share_picture_titles.getString("en"));
      }

      // The key "recomment_alert_time" must hold a number that getLong can read, or the whole
      // result becomes null.
      app.setRecoment_alert_time(json.getLong("recomment_alert_time"));
    } catch (Exception e) {
      app = null;
    }
    return app;
  }

  public static ArrayList<DalvonixCategory> getCategoryList(String url)
  {
    String section;
    // Returns null early when StringUtil.isNull(url) holds.
    if (StringUtil.isNull(url)) return null;
    ArrayList beans = new ArrayList();
    try
    {
      DalvonixCategory bean = null;
      InputStream is = HttpUtils.httpGet(url);
      // Unlike GetImageList, a missing stream here returns the empty list rather than null.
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
            if ("picturesource".equals(parser.getName()))
            {
              bean = new DalvonixCategory();
              // A missing or empty section attribute, as judged by StringUtil.isNull, falls back
              // to "Category".
              section = parser.getAttributeValue(null, "section");
              if (StringUtil.isNull(section)) section = "Category";
              bean.setSection(section);
            }

            if (bean == null)
              break;
            if ("title".equals(parser.getName()))
              bean.setTitle(parser.nextText());
            else if ("description".equals(parser.getName()))
              bean.setDescription(parser.nextText());
            else if ("query".equals(parser.getName()))
              bean.setQuery(parser.nextText());
            else if ("provider".equals(parser.getName()))
              bean.setProvider(parser.nextText());
            else if ("cover".equals(parser.getName())) {
              // Covers use size token "s48", which is smaller than the thumbnail token in
              // GetImageList.
              String cover = StringUtil.reDoUrl(parser.nextText(), "s48");
              bean.setCover(cover);
            }
            else if ("sourceurl".equals(parser.getName()))
              bean.setSourceurl(parser.nextText());
            else {
              // Tags not listed here, including ones inside picturesource, are skipped without
              // reading their text.
              if (!"channelid".equals(parser.getName()))
                break;
              bean.setChannelid(parser.nextText());
            }
            break;
          case XmlPullParser.END_TAG:
            if ("picturesource".equals(parser.getName()))
            {
              // A category is kept only once its closing picturesource tag is reached.
              beans.add(bean);
              bean = null;
            }
            break;
          }
          event = parser.next();
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including a runtime one, is logged and turns the whole result into null, so
      // partial lists are never returned.
      AWLog.e(e.getMessage());
      return null;
    }
    return beans;
  }
}
