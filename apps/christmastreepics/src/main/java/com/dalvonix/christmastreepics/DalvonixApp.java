/*
 * Holds process-wide state for the wallpaper app: static device and build details, message and
 * action constants, shared caches and category lists. It also keeps per-instance browsing state
 * such as the current URL, status and URL type. onCreate fills the statics and seeds the "My"
 * category group, and Application.onCreate runs before any activity is created, so activities can
 * read those values. currURL builds the page URL that is also the key into cache, so getCacheData
 * and currData find a page only under the exact URL for the current status, base URL, type and
 * page number.
 */
package com.dalvonix.christmastreepics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.christmastreepics.data.DalvonixCategory;
import com.dalvonix.christmastreepics.data.DalvonixProp;
import com.dalvonix.christmastreepics.data.DalvonixWallpaper;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DBOperate;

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
     * Fixed pool of 10 threads with an unbounded queue, so once all 10 are busy further tasks wait
     * in the queue instead of being rejected. The 3-second keep-alive never shrinks the pool,
     * because core and maximum sizes are equal.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    public static String AGENT;
    public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    
    /**
     * Values for setStatus. Within this class only APP_STATUS_SEARCH changes behaviour, switching
     * currURL to the search endpoint.
     */
    public static final int APP_STATUS_LAUNCHER = 1;
    public static final int APP_STATUS_SEARCH = 2;
    public static final int APP_STATUS_FAVORITE = 3;
    public static final int APP_STATUS_HISTORY = 4;
    public static final int APP_STATUS_CATEGORY = 5;
    
    public static final int NO_DATA = 3;
    public static final int CHANGE_ONE = 5;
    public static final int HIDE_IMAGE = 6;
    public static final int CHANGE_PICTURE_STATUE = 7;
    public static final int HIDE_DIALOG = 4;
    public static final int WILL_LOAD_PAGE_COUNT = 2;
    public static final int WILL_DOWNLOAD_IMAGE = 1;
    public static final int SHOW_IMAGE = 2;
    public static final int NO_SEND = 0;

    public static final String VIEW_CATEGORY = "ViewCategory";
    public static final String VIEW_ALBUM = "ViewAlbum";
    public static final String VIEW_PICTURE = "ViewPicture";
    public static final String SET_PICTURE = "SetPicture";
    public static final String SAVE_PICTURE = "SavePicture";
    public static final String FAV_PICTURE = "FavPicture";
    public static final String UN_FAV_PICTURE = "UnFavPicture";
    
    // saved that have viewed url
    public final static Vector<String> runUrls;
    // saved pic list cache,for history
    public final static Map<String, ArrayList<DalvonixWallpaper>> cache;
    public final static HashMap<String, Integer> pageCache;
    
    /**
     * categoryTag and categoryChild are filled in step: onCreate puts the tag "My" at index 0 of
     * one and its Favorites/History group at index 0 of the other.
     */
    public final static ArrayList<String> categoryTag;
    public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild;

    // every page num
    public static final int VIEW_PAGE_SIZE = 4;
    
    /**
     * Target width and height chosen by initClientWH, either 320x480 or 480x720. DH also becomes
     * the size argument for full pictures in DataCenter.GetImageList.
     */
    public static int DH=0;
    public static int DW=0;
    public static String CACHE_PATH="";
    /**
     * Holds this default until onCreate replaces it with the app-name string resource minus
     * spaces. It is used in the user-agent and in the referrer that AlertActivity sends.
     */
    public static String APPNAME="WallpaperBox";
    public static String VERSION;
    public static String APPID;
    public static String OS;
    public static String DEVICEID;

    static {
        runUrls = new Vector<String>();
        // cache is wrapped so that each single call on it is synchronized; its keys are page URLs
        // produced by currURL.
        cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
        pageCache = new HashMap<String, Integer>();
        categoryTag = new ArrayList<String>();
        categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
    }

    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private String share_app;
    private String share_app_description;
    private String share_app_title;
    private String share_picture_title;
    private String share_picture_description;
    private boolean isAdsense;

    private String currUrl;
    private int status;
    private String urlType;
    
    /**
     * The list that createCurrPageData pages through in VIEW_PAGE_SIZE slices. It stays null until
     * setLocalPhotos is called, and createCurrPageData needs it set.
     */
    private ArrayList<String> localPhotos;
    
    private DBOperate db;
    /**
     * Search endpoint base. It already ends with "?", so currURL appends q= directly.
     */
    private String search_url = "http://search.picfinder.example/search_pics_page.php?";

    private DalvonixProp prop;
    
    @Override
    public void onCreate() {
        super.onCreate();
        setDb(new DBOperate(this));
        
        initClientWH();
        // Reading the device id requires the phone-state permission. The id goes into DEVICEID and
        // into the user-agent.
        String deviceId = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE)).getDeviceId();
        DEVICEID=deviceId;
        // If the package lookup fails, VERSION stays null and the user-agent then carries the text
        // "null" in its place.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }
        
        CACHE_PATH=this.getCacheDir().getAbsolutePath();
        APPNAME=this.getString(R.string.app);
        // Strips spaces from the app name, e.g. "My App" becomes "MyApp", before it is embedded in
        // the user-agent and the referrer.
        while (APPNAME.indexOf(" ")>0) {
        	APPNAME=APPNAME.replace(" ","");
		}
        
        APPID=this.getPackageName();
        OS = android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
        int w=this.getWallpaperDesiredMinimumWidth();
        int h=this.getWallpaperDesiredMinimumHeight();
        // User-agent layout: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceId>;
        // <DW>x<DH>; <wallpaper min width>x<height>; <language>). initClientWH has already run by
        // this point, so DW and DH hold the chosen size bucket rather than 0.
        StringBuffer sb = new StringBuffer();
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION).append("(")
            .append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ")
            .append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ")
            .append(deviceId).append("; ").append(DW).append("x").append(DH).append("; ")
            .append(w).append("x").append(h).append("; ")
            .append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();

        // Seeds the first category group with the built-in Favorites and History entries.
        // Application.onCreate runs once per process, so this group is added once.
        categoryTag.add("My");

        ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
        DalvonixCategory fav = new DalvonixCategory();
        fav.setTitle("Favorites");
        myCate.add(fav);
        
        DalvonixCategory his = new DalvonixCategory();
        his.setTitle("History");
        myCate.add(his);
        categoryChild.add(myCate);
    }
    
    /** serach url or url */
    public String currURL(int page) {
        // Search mode example: text "snow" and page 2 give the search base followed by
        // q=snow&page=2&per=4. The text is read live from WallpapersBoxActivity.searchtext and
        // URI-encoded.
        if (getStatus() == APP_STATUS_SEARCH) {
            StringBuffer url = new StringBuffer();
            url.append(search_url);
            url.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            url.append("&page=").append(page);
            url.append("&per=").append(VIEW_PAGE_SIZE);
            return url.toString();
        } else {
            // Other modes join the parts with only "/page_" between them. For example, base
            // "base/", urlType "new" and page 3 give "base/new/page_3", so currUrl has to carry
            // any slash it needs.
            return getCurrUrl()+getUrlType()+"/page_"+page;
        }
    }
    
    /** get page data */
    public ArrayList<DalvonixWallpaper> currData(int page) {
        // Returns null when no entry exists for the URL. Unlike getCacheData, it passes an empty
        // cached list through as is.
        return (cache.containsKey(this.currURL(page)))?cache.get(this.currURL(page)):null;
    }
    
    /**
     * Returns a subList view of localPhotos for a 1-based page, clipping the end to the list size.
     * With 10 items, page 2 gives indexes 4–7 and page 3 gives 8–9. page must be at least 1 and
     * (page-1)*4 must not exceed the size, or subList throws IndexOutOfBoundsException. Because
     * the result is a view, structural changes to localPhotos afterwards invalidate it.
     */
    public List<String> createCurrPageData(int page) {
        return localPhotos.subList(
                (page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
                (page * DalvonixApp.VIEW_PAGE_SIZE <= localPhotos.size())
                        ? page * DalvonixApp.VIEW_PAGE_SIZE
                        : localPhotos.size());
    }
    
    private void initClientWH() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        // 最小宽高
        if (dis.getHeight() < 500 && dis.getWidth() < 500) {
            // Displays with both sides under 500 pixels (e.g. 320x480) get 320x480. Any other
            // display, e.g. 480x800, gets 480x720, since one side reaching 500 is enough.
            DalvonixApp.DW = 320;
            DalvonixApp.DH = 480;
        } else {
            DalvonixApp.DW = 480;
            DalvonixApp.DH = 720;
        }
    }

    /**
     * Looks up the page for the current mode by its currURL key and treats a missing entry, a null
     * value and an empty list alike. It returns null in each case, so callers need only one check.
     */
    public ArrayList<DalvonixWallpaper> getCacheData(int pageNum) {
        String url = this.currURL(pageNum);
        ArrayList<DalvonixWallpaper> data;
        if (DalvonixApp.cache.containsKey(url)) {
            data = DalvonixApp.cache.get(url);
            if (data != null && data.size() > 0) {
                return data;
            } else {
                data = null;
            }
        } else {
            data = null;
        }
        return data;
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

    /**
     * These recommendation fields, like the share fields, mirror the ones DataCenter.loadAppProp
     * sets on a DalvonixProp. In this class they are read and written only through their
     * accessors.
     */
    private String recommend_app;
    private String recommend_app_version;
    private String recommend_app_icon;
    private String recommend_app_title;
    private String recommend_app_description;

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

    /** 当前view要显示的URL */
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

    /**
     * Returns the stored list itself rather than a copy, so changes made by callers show up in
     * later createCurrPageData pages.
     */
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
