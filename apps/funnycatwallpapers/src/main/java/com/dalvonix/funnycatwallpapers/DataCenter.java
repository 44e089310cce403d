package com.dalvonix.funnycatwallpapers;

import android.util.Xml;

import com.dalvonix.funnycatwallpapers.data.DalvonixCategory;
import com.dalvonix.funnycatwallpapers.data.DalvonixProp;
import com.dalvonix.funnycatwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.HttpUtils;
import com.dalvonix.funnycatwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 *   @activity DataCenter
 *
 *  data center for centralize app datas.
 */
public class DataCenter {

  
  /**
   * get the list of the dalvonix category
   * @param url: the url need to read for response 
   * @return null if is have exceptions happened when reading and parserring
   */
  public static ArrayList<DalvonixCategory>  getCategoryList(String url){

    // There are three outcomes: null for a url StringUtil.isNull rejects or any exception while
    // reading, an empty list when no stream comes back, otherwise the parsed categories.
    if (StringUtil.isNull(url))  return null;
    ArrayList<DalvonixCategory>   list = new ArrayList<DalvonixCategory>();
    

    
    try
    {
      DalvonixCategory   bean = null;

      InputStream   is   =   HttpUtils.httpGet(url);
     
      if (is==null) return list;
      
      XmlPullParser   parser     =   Xml.newPullParser();
      
      parser.setInput(is,   "UTF-8");

      for (int event   =   parser.getEventType();   event   !=   XmlPullParser.END_DOCUMENT;   event   =   parser.next())
      {
        switch   (event)
        {
          case   XmlPullParser.START_TAG:
            if   ( "picturesource".equals(parser.getName())) {
              bean = new DalvonixCategory();
              String section = parser.getAttributeValue(null, "section");
              if(StringUtil.isNull(section)) section ="Category";
              bean.setSection(section);
            }
            // Tags outside a picturesource element are ignored; continue moves on to the next
            // parser event.
            if (bean == null) {
              continue;
            }

            if   ( "title".equals(parser.getName())) {

              bean.setTitle(parser.nextText());

            } else if   ( "description".equals(parser.getName())) {

              bean.setDescription(parser.nextText());

            } else if   ("query".equals(parser.getName())) {

              bean.setQuery(parser.nextText());

            } else if   ("provider".equals(parser.getName())) {

              bean.setProvider(parser.nextText());

            }else if   ("cover".equals(parser.getName())) {
              String cover = parser.nextText();
            bean.setCover(StringUtil.reDoUrl(cover,"s48"));


            } else if   ("sourceurl".equals(parser.getName())) {

              bean.setSourceurl( parser.nextText() );
            }else if   ("channelid".equals(parser.getName())) {

              bean.setChannelid( parser.nextText() );
            }

            break;
          case   XmlPullParser.END_TAG:
            if   ( "picturesource".equals(parser.getName())) {
              // A category is added only on its closing tag, so a picturesource cut off before it
              // is dropped.
              list.add(bean);
              bean = null;
            }
            break;
          default:
            break;
        }
      }

    }
    catch (Exception   e)
    {

    AWLog.e( e.getMessage() );
    list = null;
    }

    return   list; 

   
    
  }

  /***
   * 
   * load image list from the internet by providing the url
   * 
   * @exception   MalformedURLException
    *                  catch this reader the url path
   * @exception   XmlPullParserException
    *                  catch this for xml parsing error for the content of the
    *                  url
   * @exception   IOException
    *                  catch this for i/o stream reader error from the source
    *                  of the url
   * @param path:
    *                  the source http path.
    */

  public static ArrayList<DalvonixWallpaper> GetImageList(String path) {
    // Returns null for a missing stream or for a URL, parse or I/O failure; other runtime
    // exceptions propagate.
    ArrayList<DalvonixWallpaper>   list = null;
    try   {
      DalvonixWallpaper   bean = null;

      InputStream   is   =   HttpUtils.httpGet(path);
      if (is==null) return null;
      XmlPullParser   parser     =   Xml.newPullParser();
      parser.setInput(is,   "UTF-8");

      for (int event   =   parser.getEventType();   event   !=   XmlPullParser.END_DOCUMENT;   event   =   parser.next())
      {
        switch   (event)
        {
          // The list is created at the document start. Falling into START_TAG does nothing here
          // because getName() is null for that event.
          case   XmlPullParser.START_DOCUMENT:
            list   =   new   ArrayList<DalvonixWallpaper>();
          case   XmlPullParser.START_TAG:
            if   ( "picture".equals(parser.getName())) {
              bean = new DalvonixWallpaper();
            }

            if (bean != null) {
              if   ( "thumbnail".equals(parser.getName())) {
                String thumbnail = parser.nextText();
                bean.thumbnail = StringUtil.reDoUrl(thumbnail,"s240");
              } else if   ( "fullpic".equals(parser.getName())) {
                String fullpic = parser.nextText();
                // The size suffix follows DalvonixApp.DH, e.g. "s720" on larger screens or "s480"
                // on small ones. DH is 0 until DalvonixApp.onCreate has run, which gives "s0".
                bean.fullpic= StringUtil.reDoUrl(fullpic,"s"+ DalvonixApp.DH)  ;
              }  
            }

            break;
          case   XmlPullParser.END_TAG:
            if   ( "picture".equals(parser.getName()) ) {
              list.add(bean);
              bean = null;
            }

            break;
        }
      }
    }   catch   (MalformedURLException   e)
    {
      return   null;
    }   catch   (XmlPullParserException   e)
    {
      return   null;
    }   catch   (IOException   e)
    {
      return   null;
    }
    return   list;
  }

  /**
   * load app properties via http location by used network.
   * 
   * @uses HttpUtils to read xml 
   * 
   * @return the app properties.
   */
  public static DalvonixProp loadAppProp() {
    String url = "http://config.example/setting";
    String result = HttpUtils.requestXML(url);
    DalvonixProp prop = null;
    // Returns null for an empty response, or when any required key is missing, since getString and
    // getJSONObject throw on absent keys.
    if (StringUtil.isNull(result)) return prop ;
    
    String language = Locale.getDefault().getLanguage();
    prop = new DalvonixProp();
   try{
    JSONObject obj = new JSONObject(result);
    prop.setRecommend_app(obj.getString("recommend_app"));
    prop.setRecommend_app_version(obj.getString("recommend_app_version"));
    prop.setRecommend_app_icon(obj.getString("recommend_app_icon"));
    
    
    JSONObject recommend_app_title = obj.getJSONObject("recommend_app_title");
    JSONObject recommend_app_description = obj.getJSONObject("recommend_app_description");
    
    // Each localized object needs both "cn" and "en" keys; every language other than "cn" reads
    // "en".
    if (language.equals("cn")){
        prop.setRecommend_app_title(recommend_app_title.getString("cn"));
        prop.setRecommend_app_description(recommend_app_description.getString("cn"));
    }else{
        prop.setRecommend_app_title(recommend_app_title.getString("en"));
        prop.setRecommend_app_description(recommend_app_description.getString("en"));
    }
    
    
    prop.setShare_app(obj.getString("share_app"));
    JSONObject share_app_description = obj.getJSONObject("share_app_description");
    JSONObject share_app_title = obj.getJSONObject("share_app_title");
    if(language.equals("cn")){
        prop.setShare_app_description(share_app_description.getString("cn"));
        prop.setShare_app_title(share_app_title.getString("cn"));
    }else{
        prop.setShare_app_description(share_app_description.getString("en"));
        prop.setShare_app_title(share_app_title.getString("en"));
    }
    

    JSONObject share_picture_title = obj.getJSONObject("share_picture_title");
    JSONObject share_picture_description = obj.getJSONObject("share_picture_description");
    if (language.equals("cn")){
        prop.setShare_picture_description(share_picture_description.getString("cn"));
        prop.setShare_picture_title(share_picture_title.getString("cn"));
    }else{
        prop.setShare_picture_description(share_picture_description.getString("en"));
        prop.setShare_picture_title(share_picture_title.getString("en"));
    }
    
    prop.setRecoment_alert_time(obj.getLong("recomment_alert_time"));
  }catch(Exception e){
    prop = null;
  }
   return prop;
  }

  
  public static int LoadPageCount(String url){
    
    String result = HttpUtils.requestXML(url);
    AWLog.i("result:"+result);
    
    // A body shorter than 10 characters is read as the page count, e.g. "12" gives 12; null,
    // longer bodies and short bodies that are not a number (surrounding whitespace is trimmed)
    // give 0.
    if (result!=null && result.length()<10 ){
      try {
        return Integer.parseInt(result.trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    
    return 0;
  }



}
