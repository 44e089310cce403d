/*
 * Holds process-wide state for the wallpaper app: static caches, category lists, device and client
 * identity strings, and per-instance browsing state used to build page URLs. onCreate runs at
 * process start and fills the static identity fields. It calls initClientWH first because the
 * AGENT string embeds DW and DH. Browsing code sets status, currUrl and urlType and then calls
 * currURL, whose result getCacheData and currData use as the key into cache. Local photos are
 * paged by createCurrPageData using the same page size. Of the static collections, only cache is
 * wrapped for synchronization.
 */
package com.dalvonix.christmaswallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.christmaswallpapers.data.DalvonixCategory;
import com.dalvonix.christmaswallpapers.data.DalvonixProp;
import com.dalvonix.christmaswallpapers.data.DalvonixWallpaper;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DBOperate;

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

    public final static Vector<String> runUrls = new Vector<String>();

    /**
     * Keyed by the page URL from currURL. The synchronized wrapper serializes single get, put and
     * containsKey calls, but iterating the map still needs a manual lock on it, and a containsKey
     * followed by a get is not atomic.
     */
    public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

    /**
     * A plain HashMap with no synchronization, unlike cache.
     */
    public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

    public final static ArrayList<String> categoryTag = new ArrayList<String>();

    /**
     * Index-aligned with categoryTag: entry i holds the children of group i. onCreate adds the
     * "My" group and its two children at the same position in both lists.
     */
    public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

    public static final int NO_DATA = 3;

    public static final int HIDE_DIALOG = 4;

    public static final int CHANGE_ONE = 5;

    public static final int HIDE_IMAGE = 6;

    public static final int CHANGE_PICTURE_STATUE = 7;

    public static String CACHE_PATH = "";

    public static String APPNAME = "WallpaperBox";

    public static String DEVICEID;

    public static String AGENT;

    public static String VERSION;

    public static String APPID;

    public static String OS;

    public static int DW = 0;

    public static int DH = 0;

    /**
     * Core and maximum size are both 10 and the queue is unbounded. At most ten tasks run at once,
     * extra tasks wait in the queue, and the 3-second keep-alive does not retire core threads by
     * default.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static final int SHOW_IMAGE = 2;

    private String currUrl;

    private String urlType;

    /**
     * Holds one of the APP_STATUS_ values; only APP_STATUS_SEARCH changes how currURL builds its
     * result.
     */
    private int status;

    /**
     * Items per page; it is both the per= value of search URLs and the slice size in
     * createCurrPageData.
     */
    public static final int VIEW_PAGE_SIZE = 4;

    public static final int WILL_LOAD_PAGE_COUNT = 2;

    public static final int WILL_DOWNLOAD_IMAGE = 1;

    public static final String VIEW_PICTURE = "ViewPicture";

    public static final String VIEW_ALBUM = "ViewAlbum";

    public static final String VIEW_CATEGORY = "ViewCategory";

    public static final String SAVE_PICTURE = "SavePicture";

    public static final String SET_PICTURE = "SetPicture";

    public static final String FAV_PICTURE = "FavPicture";

    public static final String UN_FAV_PICTURE = "UnFavPicture";

    public static final int APP_STATUS_LAUNCHER = 1;

    public static final int APP_STATUS_SEARCH = 2;

    public static final int APP_STATUS_FAVORITE = 3;

    public static final int APP_STATUS_HISTORY = 4;

    public static final int APP_STATUS_CATEGORY = 5;

    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

    public static final int NO_SEND = 0;

    public static final int SWIPE_MIN_DISTANCE = 100;

    public static final int SWIPE_MAX_OFF_PATH = 250;

    public static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private String search_url = "http://images.example/search_pics_page.php?";

    private ArrayList<String> localPhotos;

    private DalvonixProp prop;

    private DBOperate db;

    private String recommend_app;

    private String recommend_app_version;

    private String recommend_app_icon;

    private String recommend_app_title;

    private String recommend_app_description;

    private String share_app;

    private String share_app_title;

    private String share_app_description;

    private String share_picture_title;

    private String share_picture_description;

    private boolean isAdsense;

    @Override
    public void onCreate() {
        super.onCreate();
        this.setDb(new DBOperate(this));
        // Must run before AGENT is assembled below, because that string embeds DW and DH.
        initClientWH();
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        DEVICEID = mTelephonyMgr.getDeviceId();
        try {
            PackageInfo pkinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            VERSION = pkinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }
        CACHE_PATH = this.getCacheDir().getAbsolutePath();
        APPNAME = this.getString(R.string.app);
        // replace strips every space in one pass, so the loop body runs at most once. The test is
        // > 0, so a name whose only space is the first character is left unchanged.
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
        }
        APPID = this.getPackageName();
        // Model, SDK level and release are joined with underscores; for example, model M on SDK 8
        // with release 2.2 gives "M_8_2.2".
        OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;
        int ww = this.getWallpaperDesiredMinimumWidth();
        int wh = this.getWallpaperDesiredMinimumHeight();
        StringBuffer sb = new StringBuffer();
        //4P_APPNAMEA/VERSION(Android Release; Model SDK; DeviceID; screenWxscreenH; wallpaperWxwallpaperH; language)
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
        sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
        sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
        sb.append(DEVICEID).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();
        //just for UI category.
        categoryTag.add("My");
        // The "My" group gets two categories with only a title set, one for favorites and one for
        // history.
        ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
        DalvonixCategory f = new DalvonixCategory();
        f.setTitle("Favorites");
        myCate.add(f);
        DalvonixCategory h = new DalvonixCategory();
        h.setTitle("History");
        myCate.add(h);
        categoryChild.add(myCate);

    }

    /**
     * Builds the page address that also serves as the cache key. In search mode, the text from
     * WallpapersBoxActivity.searchtext is URL-encoded, so "red car" on page 2 gives search_url
     * plus "q=red%20car&page=2&per=4". In any other mode the parts are concatenated, so currUrl
     * "A", urlType "B" and page 3 give "AB/page_3".
     */
    public String currURL(int curpage) {
        StringBuffer sb = new StringBuffer();
        if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
            sb.append(search_url).append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            sb.append("&page=").append(curpage).append("&per=").append(VIEW_PAGE_SIZE);
        } else {
            return getCurrUrl() + getUrlType() + "/page_" + curpage;
        }
        return sb.toString();
    }

    /**
     * Returns whatever list is stored, including an empty one; use getCacheData when an empty list
     * should count as missing.
     */
    public ArrayList<DalvonixWallpaper> currData(int curpage) {
        if (DalvonixApp.cache.containsKey(currURL(curpage))) {
            return DalvonixApp.cache.get(currURL(curpage));
        }
        return null;
    }

    /**
     * Pages start at 1 and the end index is capped at the list size. With 10 photos, page 2 gives
     * subList(4, 8) and page 3 gives subList(8, 10). curpage must be at least 1, and its start
     * index must not exceed the size, or subList throws. The result is a view backed by
     * localPhotos, not a copy.
     */
    public List<String> createCurrPageData(int curpage) {
        return localPhotos.subList((curpage - 1) * VIEW_PAGE_SIZE, (curpage * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size() : curpage * VIEW_PAGE_SIZE);
    }

    private void initClientWH() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // A display counts as small only when both sides are under 500 pixels; for example,
        // 480x800 gets the larger 480x720 profile.
        if (d.getHeight() < 500 && d.getWidth() < 500) {
            DW = 320;
            DH = 480;
        } else {
            DW = 480;
            DH = 720;
        }
    }

    /**
     * Unlike currData, treats an empty cached list the same as a missing entry and returns null
     * for both.
     */
    public ArrayList<DalvonixWallpaper> getCacheData(int curpage) {
        String url = currURL(curpage);
        if (DalvonixApp.cache.containsKey(url)) {
            ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url);
            if (beans != null && beans.size() > 0) {
                return beans;
            }
        }
        return null;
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

    /**
     * Stores the list by reference, so createCurrPageData slices this same object.
     */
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
