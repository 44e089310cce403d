/*
 * Holds process-wide state as an Application subclass: screen-size buckets, device and version
 * data, a user agent string, caches of fetched wallpaper lists keyed by request URL, category
 * groups and a shared thread pool. onCreate fills the static fields in a fixed order, because the
 * user agent string reads DW, DH, VERSION, DEVICEID and APPNAME once it is built. currURL turns
 * the current status, base URL, type and page into a request URL. That URL is the key that
 * currData and getCacheData look up in cache. The remaining members are instance getters and
 * setters for the current browsing mode and for recommendation and share texts.
 */
package com.dalvonix.hellokittywallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.hellokittywallpapers.data.DalvonixCategory;
import com.dalvonix.hellokittywallpapers.data.DalvonixProp;
import com.dalvonix.hellokittywallpapers.data.DalvonixWallpaper;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DBOperate;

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

public class DalvonixApp extends Application {

    /**
     * Browsing modes stored through setStatus. In the code here, only APP_STATUS_SEARCH changes
     * how currURL builds its URL.
     */
    public static final int APP_STATUS_LAUNCHER = 1;

    public static final int APP_STATUS_SEARCH = 2;

    public static final int APP_STATUS_FAVORITE = 3;

    public static final int APP_STATUS_HISTORY = 4;

    public static final int APP_STATUS_CATEGORY = 5;

    public static final String FAV_PICTURE = "FavPicture";

    public static final String UN_FAV_PICTURE = "UnFavPicture";

    public static final String SET_PICTURE = "SetPicture";

    public static final String SAVE_PICTURE = "SavePicture";

    public static final String VIEW_ALBUM = "ViewAlbum";

    public static final String VIEW_CATEGORY = "ViewCategory";

    public static final String VIEW_PICTURE = "ViewPicture";

    /**
     * Eight message codes with distinct values from 0 to 7. The declaration order does not follow
     * the value order.
     */
    public final static int WILL_DOWNLOAD_IMAGE = 1;

    public final static int NO_SEND = 0;

    public final static int NO_DATA = 3;

    public final static int HIDE_DIALOG = 4;

    public final static int CHANGE_ONE = 5;

    public final static int SHOW_IMAGE = 2;

    public final static int HIDE_IMAGE = 6;

    public final static int CHANGE_PICTURE_STATUE = 7;

    /** 客户端屏幕的宽度 */
    public static int DW;

    /** 客户端屏幕的高度 */
    public static int DH;
    
    /** 开始 下一页图片的 数量*/
    public final static int WILL_LOAD_PAGE_COUNT = 2;
    
    /** 客户端OS的信息 */
    public static String OS;

    /** 客户端版本信息 */
    public static String VERSION;

    /** 当前应用的包名称 */
    public static String APPID;

    /** 手机唯一标识,GSM设备变成IMEI，CDMA设备变成MEID */
    public static String DEVICEID;

    /** useragent */
    public static String AGENT;

    /** 运行中的请求 */
    public static final Vector<String> runUrls = new Vector<String>();

    /** 请求回来的数据缓存 */
    public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

    /** 总页数的缓存 */
    public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

    /**
     * Stays empty until onCreate sets it to the app's cache directory path.
     */
    public static String CACHE_PATH = "";

    /**
     * This default is replaced in onCreate by the app name resource with spaces removed. It is
     * then used unencoded in the user agent and in the Market referrer URL.
     */
    public static String APPNAME = "WallpaperBox";

    /**
     * Number of items per page. createCurrPageData slices local photos by this size, and the
     * search URL in currURL asks for per=4 to match.
     */
    public static final int VIEW_PAGE_SIZE = 4;

    private DBOperate db;

    private int status;

    private String urlType;

    private String currUrl;

    /**
     * Base of the search request. currURL appends the q, page and per parameters directly after
     * the trailing "?".
     */
    private String search_url = "http://search.example/search_pics_page.php?";

    private DalvonixProp prop;

    /**
     * A fixed pool of 10 threads with an unbounded queue, so extra tasks wait in the queue instead
     * of being rejected. Because the core and maximum sizes are equal, the 3-second keep-alive
     * does not shrink the pool unless core timeouts are enabled.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Stays null until setLocalPhotos is called. createCurrPageData dereferences it, so it must be
     * set first.
     */
    private ArrayList<String> localPhotos;

    /**
     * Recommendation and share texts. These match the field set that DataCenter.loadAppProp fills
     * on a DalvonixProp.
     */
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

    public static final int SWIPE_MIN_DISTANCE = 100;

    public static final int SWIPE_MAX_OFF_PATH = 250;

    public static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Parallel lists: the label at index i of categoryTag names the group at index i of
     * categoryChild. onCreate puts "My" at index 0, holding Favorites and History.
     */
    public static final ArrayList<String> categoryTag = new ArrayList<String>();

    public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

    private boolean isAdsense;

    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        // The database helper is created before anything else, so it is available as soon as
        // onCreate returns.
        setDb(new DBOperate(this));
        // 获得屏幕尺寸
        initClientWH();

        // 获得设备唯一ID
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // DEVICEID must be set here, before the user agent string below reads it.
        DEVICEID = mTelephonyMgr.getDeviceId();

        // 获得客户端的版本号
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // If the package lookup fails, VERSION stays null, and the user agent then contains
            // the text "null" in its place.
            VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }

        CACHE_PATH = getCacheDir().getAbsolutePath();

        APPNAME = getString(R.string.app);
        // replace removes every space in one pass. For example, "Hello Kitty" becomes
        // "HelloKitty".
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
        }
        APPID = getPackageName();
        // Gives model, SDK and release joined by underscores, for example MODEL_8_2.2.
        OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
                + android.os.Build.VERSION.RELEASE;

        // get UserAgent
        int ww = this.getWallpaperDesiredMinimumWidth();
        int wh = this.getWallpaperDesiredMinimumHeight();
        StringBuffer userAgent = new StringBuffer();
        // Layout: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <DEVICEID>; <DW>x<DH>;
        // <wallpaper w>x<h>; <language>). DW and DH hold the bucket sizes chosen by initClientWH,
        // not the raw display size.
        userAgent.append("4P_").append(DalvonixApp.APPNAME).append("A/").append(DalvonixApp.VERSION)
                .append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE)
                .append("; ").append(android.os.Build.MODEL).append(" ").append(
                        android.os.Build.VERSION.SDK).append("; ").append(DalvonixApp.DEVICEID)
                .append("; ").append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ")
                .append(ww).append("x").append(wh).append("; ").append(
                        Locale.getDefault().getLanguage()).append(")");
        DalvonixApp.AGENT = userAgent.toString();

        // ini category data
        categoryTag.add("My");
        // Builds the fixed "My" group as two categories that have only a title.
        ArrayList<DalvonixCategory> temp = new ArrayList<DalvonixCategory>();
        DalvonixCategory myCategory = new DalvonixCategory();
        myCategory.setTitle("Favorites");
        temp.add(myCategory);
        myCategory = new DalvonixCategory();
        myCategory.setTitle("History");
        temp.add(myCategory);
        categoryChild.add(temp);
    }

    public String currURL(int currPage) {
        String res;
        if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            sb.append("&page=").append(currPage);
            sb.append("&per=4");
            res = sb.toString();
        } else {
            res = getCurrUrl() + getUrlType() + "/page_" + currPage;
        }
        return res;
    }

    /**
     * Returns the cached list as stored, even when it is empty. getCacheData instead maps an empty
     * list to null.
     */
    public ArrayList<DalvonixWallpaper> currData(int currPage) {
        return DalvonixApp.cache.containsKey(currURL(currPage)) ? DalvonixApp.cache.get(currURL(currPage))
                : null;
    }

    /**
     * p is 1-based and the result is a view backed by localPhotos. With 10 photos, p=2 gives
     * indices 4 to 7 and p=3 gives indices 8 and 9. p=0, or a p whose start index is past the list
     * size, makes subList throw IndexOutOfBoundsException.
     */
    public List<String> createCurrPageData(int p) {
        return getLocalPhotos()
                .subList((p - 1) * VIEW_PAGE_SIZE,
                        p * VIEW_PAGE_SIZE > getLocalPhotos().size() ? getLocalPhotos().size() : p
                                * VIEW_PAGE_SIZE);
    }

    /**
     * Sorts the device into one of two target sizes. Only when both sides are under 500 px does it
     * use 320x480. A 480x800 display has a height of 800, so it gets 480x720.
     */
    private void initClientWH() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display.getHeight() < 500 && display.getWidth() < 500) {
            DW = 320;
            DH = 480;
        } else {
            DW = 480;
            DH = 720;
        }
    }

    /**
     * Returns null both when the URL is not cached and when the cached list is null or empty, so
     * callers can treat null as "fetch again".
     */
    public ArrayList<DalvonixWallpaper> getCacheData(int currPage) {
        String url = currURL(currPage);
        ArrayList<DalvonixWallpaper> beans = null;
        if (DalvonixApp.cache.containsKey(url)) {
            beans = DalvonixApp.cache.get(url);
            beans = beans != null && beans.size() > 0 ? beans : null;
        }
        return beans;
    }

    public String getRecommend_app() {
        return recommend_app;
    }

    public void setRecommend_app(String recommend_app) {
        this.recommend_app = recommend_app;
    }

    public String getRecommend_app_version() {
        return recommend_app_version;
    }

    public void setRecommend_app_version(String recommend_app_version) {
        this.recommend_app_version = recommend_app_version;
    }

    public String getRecommend_app_icon() {
        return recommend_app_icon;
    }

    public void setRecommend_app_icon(String recommend_app_icon) {
        this.recommend_app_icon = recommend_app_icon;
    }

    public String getRecommend_app_title() {
        return recommend_app_title;
    }

    public void setRecommend_app_title(String recommend_app_title) {
        this.recommend_app_title = recommend_app_title;
    }

    public String getRecommend_app_description() {
        return recommend_app_description;
    }

    public void setRecommend_app_description(String recommend_app_description) {
        this.recommend_app_description = recommend_app_description;
    }

    public String getShare_app() {
        return share_app;
    }

    public void setShare_app(String share_app) {
        this.share_app = share_app;
    }

    public String getShare_app_description() {
        return share_app_description;
    }

    public void setShare_app_description(String share_app_description) {
        this.share_app_description = share_app_description;
    }

    public String getShare_app_title() {
        return share_app_title;
    }

    public void setShare_app_title(String share_app_title) {
        this.share_app_title = share_app_title;
    }

    public String getShare_picture_title() {
        return share_picture_title;
    }

    public void setShare_picture_title(String share_picture_title) {
        this.share_picture_title = share_picture_title;
    }

    public String getShare_picture_description() {
        return share_picture_description;
    }

    public void setShare_picture_description(String share_picture_description) {
        this.share_picture_description = share_picture_description;
    }

    public boolean isAdsense() {
        return isAdsense;
    }

    public void setAdsense(boolean isAdsense) {
        this.isAdsense = isAdsense;
    }

    public String getCurrUrl() {
        return currUrl;
    }

    public void setCurrUrl(String currUrl) {
        this.currUrl = currUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public ArrayList<String> getLocalPhotos() {
        return localPhotos;
    }

    public DalvonixProp getProp() {
        return prop;
    }

    public void setProp(DalvonixProp prop) {
        this.prop = prop;
    }

    public void setLocalPhotos(ArrayList<String> localPhotos) {
        this.localPhotos = localPhotos;
    }

    public DBOperate getDb() {
        return db;
    }

    public void setDb(DBOperate db) {
        this.db = db;
    }
}
