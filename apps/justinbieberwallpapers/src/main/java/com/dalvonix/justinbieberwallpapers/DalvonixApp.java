/*
 * Process-wide application object holding the shared state the screens read: screen-size buckets,
 * device and version strings, a request user agent, static caches of loaded wallpaper pages, and
 * the category lists. onCreate fills the static identity fields in order, because the agent string
 * is built from DW, DH, VERSION and APPNAME computed just before it. The instance fields set
 * through setters (status, currUrl, urlType, localPhotos) decide which URL currURL builds for a
 * page. That URL is also the key into the static cache read by currData and getCacheData. A fixed
 * pool of ten threads is exposed for background work.
 */
package com.dalvonix.justinbieberwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.justinbieberwallpapers.data.DalvonixCategory;
import com.dalvonix.justinbieberwallpapers.data.DalvonixProp;
import com.dalvonix.justinbieberwallpapers.data.DalvonixWallpaper;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DBOperate;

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

    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int NO_SEND = 0; //没有发送网络请求图片
    public static final int WILL_DOWNLOAD_IMAGE = 1;
    public static final int SHOW_IMAGE = 2;
    public static final int NO_DATA = 3;
    public static final int HIDE_DIALOG = 4;
    public static final int CHANGE_ONE = 5;
    public static final int HIDE_IMAGE = 6;
    public static final int CHANGE_PICTURE_STATUE = 7;
    public static final int WILL_LOAD_PAGE_COUNT = 2;

    public static final String FEEDBACK_KEY = "FEEDBACK_KEY_PLACEHOLDER";
    public static final String FAV_PICTURE = "FavPicture";
    public static final String UN_FAV_PICTURE = "UnFavPicture";
    public static final String SET_PICTURE = "SetPicture";
    public static final String SAVE_PICTURE = "SavePicture";

    public static final String VIEW_PICTURE = "ViewPicture";
    public static final String VIEW_ALBUM = "ViewAlbum";
    public static final String VIEW_CATEGORY = "ViewCategory";

    /**
     * Target image size bucket set by initClientWH. DH also forms the size token for full pictures
     * in DataCenter.GetImageList.
     */
    public static int DW;
    public static int DH;

    /**
     * Ten core and ten maximum threads with an unbounded queue: at most ten tasks run at once and
     * the rest wait in order. The three-second keep-alive does not retire core threads, because
     * core time-out is not enabled.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    //请求URL缓存
    public static final Vector<String> runUrls = new Vector<String>();
    //图片数据缓存
    public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
    //分页数字缓存
    public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

    /**
     * Parallel to categoryChild: the tag at index i labels the category group at the same index,
     * so both must be appended together, as onCreate does for "My".
     */
    public static final ArrayList<String> categoryTag = new ArrayList<String>();

    public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();


    /**
     * Absolute path of the app's cache directory, empty until onCreate runs.
     */
    public static String CACHE_PATH = "";


    /**
     * Values for status. Only APP_STATUS_SEARCH changes how currURL builds a page URL; any other
     * value uses currUrl plus urlType.
     */
    public static final int APP_STATUS_LAUNCHER = 1;

    public static final int APP_STATUS_SEARCH = 2;

    public static final int APP_STATUS_FAVORITE = 3;

    public static final int APP_STATUS_HISTORY = 4;

    public static final int APP_STATUS_CATEGORY = 5;


    private String search_url = "http://search.picture-host.example/search_pics_page.php?";

    /**
     * In search mode the query is read live from the search box of WallpapersBoxActivity and
     * URL-encoded, so that view must exist; e.g. text "a b" on page 2 gives
     * ...q=a%20b&page=2&per=4. Otherwise it joins currUrl, urlType and "/page_" plus the page with
     * no separator between the first two, e.g. "u/" and "new" give "u/new/page_3" for page 3.
     */
    public String currURL(int page) {
        if (getStatus() == APP_STATUS_SEARCH) {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            sb.append("&").append("page=").append(page);
            sb.append("&").append("per=").append(VIEW_PAGE_SIZE);
            return sb.toString();
        } else {
            return getCurrUrl() + getUrlType() + "/page_" + page;
        }

    }

    /**
     * Returns whatever is cached under the current page URL, which may be an empty list, and null
     * when the key is absent. getCacheData differs by also treating an empty or null entry as a
     * miss.
     */
    public ArrayList<DalvonixWallpaper> currData(int page) {


        if (cache.containsKey(currURL(page))) {
            return cache.get(currURL(page));
        }
        return null;
    }


    /**
     * Returns a view of localPhotos for a 1-based page of VIEW_PAGE_SIZE items, clipping the end
     * at the list size. With 10 photos, page 1 is indices 0-3 and page 3 is 8-9. The page must be
     * at least 1 and (page-1)*4 no more than the size, or subList throws. The view shares storage
     * with localPhotos.
     */
    public List<String> createCurrPageData(int page) {
        return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
    }


    public static String APPID;
    public static String AGENT;
    public static String VERSION;
    public static String DEVICEID;
    public static String OS;
    /**
     * Default value until onCreate replaces it with the app string resource, stripped of spaces.
     */
    public static String APPNAME = "WallpaperBox";
    /**
     * Items per page, used both for local paging and for the per parameter of search URLs.
     */
    public static final int VIEW_PAGE_SIZE = 4;

    @Override
    public void onCreate() {
        super.onCreate();


        // Created here so the database helper exists before any activity of the process starts.
        setDb(new DBOperate(this));


        // Must precede the agent string below, which embeds DW and DH.
        initClientWH();

        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, which then appears as the text "null" inside AGENT.
        DEVICEID = mTelephonyMgr.getDeviceId();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On this path VERSION stays null, and AGENT carries "null" in its place.
            AWLog.e("ini System err :" + e.getMessage());
        }

        CACHE_PATH = getCacheDir().getAbsolutePath();

        APPNAME = getString(R.string.app);

        // replace removes every space in one pass, e.g. "Wall Box" becomes "WallBox". APPNAME is
        // appended unencoded into AGENT and into the referrer AlertActivity builds.
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
        }

        APPID = getPackageName();

        OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK
                + "_" + android.os.Build.VERSION.RELEASE;

        // Wallpaper manager's desired minimum size, reported in AGENT next to the DW x DH bucket.
        int ww = getWallpaperDesiredMinimumWidth();
        int wh = getWallpaperDesiredMinimumHeight();
        StringBuffer sb = new StringBuffer();


        // Produces 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
        // <DW>x<DH>; <ww>x<wh>; <language>), e.g. ending "; 480x720; 960x800; en)".
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
        sb.append("(").append("Android").append(" ")
                .append(android.os.Build.VERSION.RELEASE).append("; ");
        sb.append(android.os.Build.MODEL).append(" ")
                .append(android.os.Build.VERSION.SDK).append("; ");
        sb.append(DEVICEID).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");

        sb.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");

        AGENT = sb.toString();


        //初始化分类信息
        ArrayList<DalvonixCategory> categorys;
        //首先是收藏品
        categoryTag.add("My");
        // Group 0 is built locally: Favorites, then History, two categories with only a title set,
        // paired with the "My" tag added above.
        categorys = new ArrayList<DalvonixCategory>();

        DalvonixCategory favCategory = new DalvonixCategory();
        favCategory.setTitle("Favorites");
        categorys.add(favCategory);
        DalvonixCategory recCategory = new DalvonixCategory();
        recCategory.setTitle("History");
        categorys.add(recCategory);
        categoryChild.add(categorys);


    }

    /**
     * Remote settings object. The recommend_ and share_ fields below are separate copies set
     * through their own setters, not read from prop.
     */
    private DalvonixProp prop;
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

    /**
     * Together with status and urlType, this chooses the page URL built by currURL.
     */
    private String currUrl;
    private boolean isAdsense;
    private int status;
    private String urlType;

    /**
     * Set by setLocalPhotos; createCurrPageData pages through it and requires it to be non-null.
     */
    private ArrayList<String> localPhotos;

    private DBOperate db;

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

    /**
     * Only when both display dimensions are below 500 is the small 320x480 bucket chosen. A
     * 480x800 display has height 800, so it gets 480x720, and so does a 400x600 display.
     */
    private void initClientWH() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display.getHeight() < 500 && display.getWidth() < 500) {
            DalvonixApp.DW = 320;
            DalvonixApp.DH = 480;
        } else {
            DalvonixApp.DW = 480;
            DalvonixApp.DH = 720;
        }
    }

    /**
     * Uses the same key as currData but treats an empty or null cached list like a miss, so
     * callers can read null as "must load".
     */
    public ArrayList<DalvonixWallpaper> getCacheData(int page) {
        String url = currURL(page);
        if (DalvonixApp.cache.containsKey(url)) {
            ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url);
            if (beans != null && beans.size() > 0) {

                return beans;
            }
        }
        return null;
    }

    public DBOperate getDb() {
        return db;
    }

    public void setDb(DBOperate db) {
        this.db = db;
    }
}
