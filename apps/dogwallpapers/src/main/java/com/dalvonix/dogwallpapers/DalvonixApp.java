/*
 * Process-wide state for the wallpaper app. onCreate computes static device and app facts (size
 * class, device id, version, cache dir, user-agent string) and seeds the category lists with a
 * "My" group. Browsing state (status, currUrl, urlType) decides the page URL that currURL builds.
 * That same URL is the key into the static cache, so currData and getCacheData only find a page if
 * the state is unchanged since it was stored. Server settings, local photo paths and the database
 * helper are held through setters, and a fixed pool of 10 threads is exposed for background work.
 */
package com.dalvonix.dogwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.dogwallpapers.data.DalvonixCategory;
import com.dalvonix.dogwallpapers.data.DalvonixProp;
import com.dalvonix.dogwallpapers.data.DalvonixWallpaper;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application
{
  /**
   * Default only; onCreate replaces it with the R.string.app label with its spaces removed, and it
   * then appears in AGENT and in AlertActivity's referrer.
   */
  public static String APPNAME = "WallpaperBox";
  public static String APPID;
  public static final String FAV_PICTURE = "FavPicture";
  public static final String UN_FAV_PICTURE = "UnFavPicture";
  public static final String SET_PICTURE = "SetPicture";
  public static final String SAVE_PICTURE = "SavePicture";
  public static final String VIEW_CATEGORY = "ViewCategory";
  public static final String VIEW_PICTURE = "ViewPicture";
  public static final String VIEW_ALBUM = "ViewAlbum";
  /**
   * The integer codes from here through HIDE_IMAGE are all distinct, covering 0 to 7 except that
   * no code uses 0 twice.
   */
  public static final int CHANGE_ONE = 5;
  public static final int CHANGE_PICTURE_STATUE = 7;
  public static final int NO_SEND = 0;
  public static final int WILL_DOWNLOAD_IMAGE = 1;
  public static final int SHOW_IMAGE = 2;
  public static final int NO_DATA = 3;
  public static final int HIDE_DIALOG = 4;
  public static final int HIDE_IMAGE = 6;
  /**
   * Values for status; within this class only APP_STATUS_SEARCH changes how currURL builds a URL.
   */
  public static final int APP_STATUS_LAUNCHER = 1;
  public static final int APP_STATUS_SEARCH = 2;
  public static final int APP_STATUS_FAVORITE = 3;
  public static final int APP_STATUS_HISTORY = 4;
  public static final int APP_STATUS_CATEGORY = 5;
  public static final int WILL_LOAD_PAGE_COUNT = 2;
  /**
   * The page size 4 is also written literally in currURL (per=4) and in createCurrPageData, so all
   * three must change together.
   */
  public static final int VIEW_PAGE_SIZE = 4;
  public static final int SWIPE_MAX_OFF_PATH = 250;
  public static final int SWIPE_MIN_DISTANCE = 100;
  public static final int SWIPE_THRESHOLD_VELOCITY = 200;
  /**
   * CACHE_PATH, DW, DH, DEVICEID, VERSION, OS and AGENT are all assigned in onCreate and hold
   * defaults until then.
   */
  public static String CACHE_PATH = "";
  public static int DW;
  public static int DH;
  public static String DEVICEID;
  public static String VERSION;
  public static String OS;
  public static String AGENT;
  public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
  private String recommend_app;
  private String recommend_app_version;
  private String recommend_app_icon;
  private String recommend_app_title;
  private String recommend_app_description;
  private String share_app;
  private String share_app_description;
  private String share_app_title;
  private String share_picture_title;
  private String share_picture_description;
  private boolean isAdsense;
  private String currUrl;
  private int status;
  public static final Vector<String> runUrls = new Vector();
  private String urlType;
  /**
   * Wallpaper pages keyed by the URL from currURL. Each get and put is synchronized, but a check
   * followed by a put is not atomic.
   */
  public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap());
  /**
   * A plain HashMap with no synchronization, unlike cache.
   */
  public static final HashMap<String, Integer> pageCache = new HashMap();
  /**
   * Core and maximum sizes are both 10, so at most 10 tasks run at once and the rest wait in an
   * unbounded queue. The 3-second keep-alive applies only to threads above the core count, of
   * which there are none.
   */
  public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue());
  /**
   * Parallel to categoryChild: the label at index i names the group at index i. onCreate adds the
   * "My" group first.
   */
  public static final ArrayList<String> categoryTag = new ArrayList();
  public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList();
  private ArrayList<String> localPhotos;
  private String search_url = "http://search.example/search_pics_page.php?";
  private DalvonixProp prop;
  private DBOperate db;

  /**
   * Order matters here: initClientWH and the VERSION lookup must run before AGENT is built,
   * because AGENT reads DW, DH and VERSION.
   */
  public void onCreate()
  {
    super.onCreate();
    setDb(new DBOperate(this));
    initClientWH();
    TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // This can be null on devices without telephony, and AGENT then contains the text "null".
    DEVICEID = mTelephonyMgr.getDeviceId();
    try
    {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      VERSION = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      AWLog.e("ini System err :" + e.getMessage());
    }
    CACHE_PATH = getCacheDir().getAbsolutePath();
    APPNAME = getString(R.string.app);
    // Strips the spaces from the label, so "Dog Wallpapers" becomes "DogWallpapers".
    while (APPNAME.indexOf(" ") > 0) {
      APPNAME = APPNAME.replace(" ", "");
    }
    APPID = getPackageName();
    // Model, SDK level and release joined with underscores.
    OS = android.os.Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

    int ww = getWallpaperDesiredMinimumWidth();
    int wh = getWallpaperDesiredMinimumHeight();
    StringBuffer sb = new StringBuffer();
    // Example result: "4P_DogWallpapersA/1.0(Android 2.2; MODEL 8; DEVICEID; 480x720; 960x800;
    // en)". The first size is the DW x DH class and the second is the desired wallpaper minimum.
    sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
    sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
    sb.append(android.os.Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
    sb.append(DEVICEID).append("; ");
    sb.append(DW).append("x").append(DH).append("; ");
    sb.append(ww).append("x").append(wh).append("; ");
    sb.append(Locale.getDefault().getLanguage()).append(")");
    AGENT = sb.toString();
    // Fixed "My" group holding Favorites and History entries that carry a title only.
    DalvonixApp.categoryTag.add("My");
    ArrayList myCate = new ArrayList();
    DalvonixCategory favorites = new DalvonixCategory();
    favorites.setTitle("Favorites");
    myCate.add(favorites);
    DalvonixCategory history = new DalvonixCategory();
    history.setTitle("History");
    myCate.add(history);
    DalvonixApp.categoryChild.add(myCate);
  }

  /**
   * Builds the URL of a 1-based page, which also serves as the cache key. In search mode it is
   * search_url plus q, page and per=4. Otherwise currUrl "B/" with urlType "dogs" and page 3 gives
   * "B/dogs/page_3". A null base or type is concatenated as the text "null".
   */
  public String currURL(int page)
  {
    String url;
    StringBuffer sb;
    if (getStatus() == APP_STATUS_SEARCH) {
      sb = new StringBuffer();
      sb.append(this.search_url);
      // The query text is appended URL-encoded. It is read from the activity's static view, so that
      // view must already exist.
      sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
      sb.append("&page=").append(page);
      sb.append("&per=4");
      url = sb.toString();
    } else {
      url = getCurrUrl() + getUrlType() + "/page_" + page;
    }
    return url;
  }

  /**
   * Returns the cached list as stored, which may be null or empty.
   */
  public ArrayList<DalvonixWallpaper> currData(int page) {
    return (ArrayList)cache.get(currURL(page));
  }

  /**
   * Slices localPhotos into 1-based pages of 4, cutting the last page short. With 10 photos, page
   * 3 gives subList(8, 10), which is 2 items, while page 4 has fromIndex 12 > 10 and subList
   * throws. The result is a view backed by localPhotos, so localPhotos must be set and must not be
   * structurally changed while the view is used.
   */
  public List<String> createCurrPageData(int page)
  {
    return this.localPhotos.subList((page - 1) * 4, page * 4 > this.localPhotos.size() ? this.localPhotos.size() : page * 4);
  }

  private void initClientWH() {
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Both sides must be under 500 for the small class, so orientation does not matter. For
    // example, a 480x800 display has height 800 and gets 480x720.
    if ((display.getHeight() < 500) && (display.getWidth() < 500)) {
      DW = 320;
      DH = 480;
    } else {
      DW = 480;
      DH = 720;
    }
  }

  /**
   * Same lookup as currData, except that null here covers both a missing page and an empty one.
   */
  public ArrayList<DalvonixWallpaper> getCacheData(int page)
  {
    String url = currURL(page);
    ArrayList beans = (ArrayList)cache.get(url);
    // an empty cached page counts as missing
    return beans != null && beans.size() > 0 ? beans : null;
  }

  public String getRecommend_app()
  {
    return this.recommend_app;
  }

  public void setRecommend_app(String recommend_app) {
    this.recommend_app = recommend_app;
  }

  public String getRecommend_app_version() {
    return this.recommend_app_version;
  }

  public void setRecommend_app_version(String recommend_app_version) {
    this.recommend_app_version = recommend_app_version;
  }

  public String getRecommend_app_icon() {
    return this.recommend_app_icon;
  }

  public void setRecommend_app_icon(String recommend_app_icon) {
    this.recommend_app_icon = recommend_app_icon;
  }

  public String getRecommend_app_title() {
    return this.recommend_app_title;
  }

  public void setRecommend_app_title(String recommend_app_title) {
    this.recommend_app_title = recommend_app_title;
  }

  public String getRecommend_app_description() {
    return this.recommend_app_description;
  }

  public void setRecommend_app_description(String recommend_app_description) {
    this.recommend_app_description = recommend_app_description;
  }

  public String getShare_app() {
    return this.share_app;
  }

  public void setShare_app(String share_app) {
    this.share_app = share_app;
  }

  public String getShare_app_description() {
    return this.share_app_description;
  }

  public void setShare_app_description(String share_app_description) {
    this.share_app_description = share_app_description;
  }

  public String getShare_app_title() {
    return this.share_app_title;
  }

  public void setShare_app_title(String share_app_title) {
    this.share_app_title = share_app_title;
  }

  public String getShare_picture_title() {
    return this.share_picture_title;
  }

  public void setShare_picture_title(String share_picture_title) {
    this.share_picture_title = share_picture_title;
  }

  public String getShare_picture_description() {
    return this.share_picture_description;
  }

  public void setShare_picture_description(String share_picture_description) {
    this.share_picture_description = share_picture_description;
  }

  public boolean isAdsense() {
    return this.isAdsense;
  }

  public void setAdsense(boolean isAdsense) {
    this.isAdsense = isAdsense;
  }

  /**
   * Base prefix that currURL uses outside search mode; urlType is appended after it.
   */
  public String getCurrUrl()
  {
    return this.currUrl;
  }

  public void setCurrUrl(String currUrl) {
    this.currUrl = currUrl;
  }

  public int getStatus() {
    return this.status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getUrlType() {
    return this.urlType;
  }

  public void setUrlType(String urlType) {
    this.urlType = urlType;
  }

  public ArrayList<String> getLocalPhotos() {
    return this.localPhotos;
  }

  /**
   * Settings loaded elsewhere, for example via DataCenter.loadAppProp; null until set.
   */
  public DalvonixProp getProp() {
    return this.prop;
  }

  public void setProp(DalvonixProp prop) {
    this.prop = prop;
  }

  /**
   * Keeps the given list itself, so later changes by the caller show up in createCurrPageData.
   */
  public void setLocalPhotos(ArrayList<String> localPhotos) {
    this.localPhotos = localPhotos;
  }

  public DBOperate getDb() {
    return this.db;
  }

  public void setDb(DBOperate db) {
    this.db = db;
  }
}
