/*
 * Holds process-wide state for the wallpaper app. onCreate fills static device facts (display
 * bucket, device id, version, app name, OS string), assembles them into the AGENT identification
 * string, and then seeds the fixed "My" category group. Activities read browsing state from this
 * instance (status, base URL, URL type, local photo list) along with the server-supplied recommend
 * and share texts. currURL turns that state plus a 1-based page number into a page URL, which is
 * also the key into the shared wallpaper cache read by currData and getCacheData. initClientWH
 * must run before AGENT is built, because AGENT embeds DW and DH.
 */
package com.dalvonix.disneywallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.disneywallpapers.data.DalvonixCategory;
import com.dalvonix.disneywallpapers.data.DalvonixProp;
import com.dalvonix.disneywallpapers.data.DalvonixWallpaper;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DBOperate;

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
     * Items per page: sent as the per= parameter of search URLs and used as the slice width in
     * createCurrPageData.
     */
    public static final int    VIEW_PAGE_SIZE           = 4;

    public static String     APPID;
    public static String     VERSION;
    public static String     AGENT;
    public static String     DEVICEID;
    /**
     * DW and DH hold one of two fixed sizes chosen by initClientWH, not the exact screen size.
     */
    public static int        DW;
    public static int        DH;

    public static final int WILL_DOWNLOAD_IMAGE = 1;

    public static final int WILL_LOAD_PAGE_COUNT = 2;
    
    /**
     * Holds one of the APP_STATUS_* values; currURL only distinguishes APP_STATUS_SEARCH from
     * everything else.
     */
    private int status;
    
    public static final int APP_STATUS_LAUNCHER = 1;
    public static final int APP_STATUS_SEARCH = 2;
    public static final int APP_STATUS_FAVORITE = 3;
    public static final int APP_STATUS_HISTORY = 4;
    public static final int APP_STATUS_CATEGORY = 5;
    
    //用来存放需要运行的URL        
    public static final Vector<String> runUrls = new Vector<String>();   
    //按页面URL缓存壁纸数据
    public static final Map<String,ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper>>());
    //记录分页情况
    public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
    
    public static final int NO_SEND = 0;
    public static final int SHOW_IMAGE = 2;
    public static final int NO_DATA = 3;
    public static final int HIDE_DIALOG = 4;
    public static final int CHANGE_ONE = 5;
    public static final int HIDE_IMAGE = 6;
    public static final int CHANGE_PICTURE_STATUE = 7;
    
    public static final String SET_PICTURE = "SetPicture";
    public static final String FAV_PICTURE = "FavPicture";
    public static final String VIEW_PICTURE = "ViewPicture";
    public static final String VIEW_CATEGORY = "ViewCategory";
    public static final String UN_FAV_PICTURE = "UnFavPicture";
    public static final String VIEW_ALBUM = "ViewAlbum";
    public static final String SAVE_PICTURE = "SavePicture";
    /**
     * onCreate appends the tag "My" and its group together, so the tag at index 0 here labels the
     * group at index 0 of categoryChild.
     */
    public static final ArrayList<String> categoryTag =  new ArrayList<String>();

    public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild =  new ArrayList<ArrayList<DalvonixCategory>>();
    public static String OS;
    private String currUrl;
    
    private ArrayList<String> localPhotos;
    private String urlType;
    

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
    private DalvonixProp prop;
    
    private DBOperate db;
    
    /**
     * Core and maximum size are both 10 and the queue is unbounded, so extra tasks wait in the
     * queue instead of being rejected or adding threads. The 3-second keep-alive only affects
     * threads above the core size, so the ten threads are not reclaimed.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
    
    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

    @Override
    public void onCreate()
    {
        super.onCreate();

        setDb(new DBOperate(this));
        // Must precede the AGENT build below, which appends DW and DH; run later, AGENT would show
        // 0x0.
        initClientWH();
        
        TelephonyManager mTelephonyMgr = (TelephonyManager)   
        getSystemService(Context.TELEPHONY_SERVICE);   
        DEVICEID = mTelephonyMgr.getDeviceId();
        
        try
        {
            // If the lookup fails, VERSION stays null in a fresh process and AGENT contains the
            // text "null".
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION = info.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            AWLog.e("ini System err :" + e.getMessage());
        }

        CACHE_PATH = getCacheDir().getAbsolutePath();
        
        APPNAME = getString(R.string.app);
        
        // String.replace removes every space in one call, so the loop body runs at most once; for
        // example "Wallpaper Box" becomes "WallpaperBox", which keeps the name free of spaces
        // inside the AGENT prefix and the store referrer.
        while(APPNAME.indexOf(" ")>0){
            APPNAME = APPNAME.replace(" ","");
        }
        
        APPID = getPackageName();
        OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        
        int wh = getWallpaperDesiredMinimumWidth();
        int ht = getWallpaperDesiredMinimumHeight();
        
        StringBuffer sb = new StringBuffer();
        // Resulting shape: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
        // <DW>x<DH>; <wallpaper min width>x<height>; <language>).
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
        sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
        sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
        sb.append(DEVICEID).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(wh).append("x").append(ht).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");

        AGENT = sb.toString();
        // Seeds the fixed "My" group with Favorites and History entries that carry only a title.
        categoryTag.add("My");
        
        ArrayList<DalvonixCategory> myCate =  new ArrayList<DalvonixCategory>();
        DalvonixCategory favorites = new DalvonixCategory();
        favorites.setTitle("Favorites");
        myCate.add(favorites);
        DalvonixCategory history = new DalvonixCategory();
        history.setTitle("History");
        myCate.add(history);
        categoryChild.add(myCate);
    }
    
    /**
     * Defaults used until onCreate overwrites them; static initializers run when the class loads,
     * before onCreate, so these assignments do not undo its values.
     */
    public static String CACHE_PATH = "";
    public static String APPNAME = "WallpaperBox";
   
    private String search_url = "http://search.service.example/search_pics_page.php?";
    
    /**
     * Builds the URL for a 1-based page. In search status it reads the live search box text from
     * WallpapersBoxActivity, so that view must exist; for example, query "cat" and page 2 give
     * ...q=cat&page=2&per=4. Otherwise it concatenates currUrl, urlType and "/page_" plus the
     * page, so "base/", "new" and 3 give "base/new/page_3", and any null part appears as the text
     * "null".
     */
    public String currURL(int curPage){
         
        String currURL = null;
        
        if(getStatus()== DalvonixApp.APP_STATUS_SEARCH)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            
            sb.append("&page=").append(curPage);
            sb.append("&per=").append(VIEW_PAGE_SIZE);

            currURL = sb.toString();
        }else{
            currURL = getCurrUrl() + getUrlType() + "/page_" + curPage;
        }
         
        return currURL;
    }
    
    
    public ArrayList<DalvonixWallpaper> currData(int curPage){
        
        // Returns the cached list based only on key presence, so an empty or null entry is passed
        // through; getCacheData instead turns both into null.
        return cache.containsKey(currURL(curPage)) ? cache.get(currURL(curPage)) : null;

    }
    
    /**
     * Slices localPhotos for a 1-based page: with 10 photos, page 1 gives indices 0-3 and page 3
     * gives 8-9. The end is clamped to the list size but the start is not, so page 4 (start 12)
     * throws IndexOutOfBoundsException. The result is a view backed by localPhotos, which must be
     * set first.
     */
    public List<String> createCurrPageData(int curPage){
        
         return  localPhotos.subList((curPage - 1)* VIEW_PAGE_SIZE, curPage*VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() :  curPage*VIEW_PAGE_SIZE);
    }

    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    
    /**
     * Buckets the display: only when both sides are under 500 pixels is 320x480 used, so a 480x800
     * screen gets 480x720.
     */
    private void initClientWH(){
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display dm = wm.getDefaultDisplay();
        
        int height = dm.getHeight();  
        int width =  dm.getWidth();        
        
        if(height < 500 && width < 500){
            DW = 320;
            DH = 480;
        }else{
            DW = 480;
            DH = 720;
        }
    }
    
    
    /**
     * Returns null when the page is not cached or its entry is null or empty, so a non-null result
     * always holds at least one wallpaper.
     */
    public ArrayList<DalvonixWallpaper> getCacheData(int curPage){
        
        ArrayList<DalvonixWallpaper> beans = null;
        
        String key = currURL(curPage);
        
        if(cache.containsKey(key)){
            beans = cache.get(key);

            if(beans == null || beans.size() == 0){
                beans = null;
            }
        }
        return beans;

    }


    public String getRecommend_app()
    {
        return recommend_app;
    }

    public void setRecommend_app(String recommend_app)
    {
        this.recommend_app = recommend_app;
    }

    public String getRecommend_app_version()
    {
        return recommend_app_version;
    }

    public void setRecommend_app_version(String recommend_app_version)
    {
        this.recommend_app_version = recommend_app_version;
    }

    public String getRecommend_app_icon()
    {
        return recommend_app_icon;
    }

    public void setRecommend_app_icon(String recommend_app_icon)
    {
        this.recommend_app_icon = recommend_app_icon;
    }

    public String getRecommend_app_title()
    {
        return recommend_app_title;
    }

    public void setRecommend_app_title(String recommend_app_title)
    {
        this.recommend_app_title = recommend_app_title;
    }

    public String getRecommend_app_description()
    {
        return recommend_app_description;
    }

    public void setRecommend_app_description(String recommend_app_description)
    {
        this.recommend_app_description = recommend_app_description;
    }

    public String getShare_app()
    {
        return share_app;
    }

    public void setShare_app(String share_app)
    {
        this.share_app = share_app;
    }

    public String getShare_app_description()
    {
        return share_app_description;
    }

    public void setShare_app_description(String share_app_description)
    {
        this.share_app_description = share_app_description;
    }

    public String getShare_app_title()
    {
        return share_app_title;
    }

    public void setShare_app_title(String share_app_title)
    {
        this.share_app_title = share_app_title;
    }

    public String getShare_picture_title()
    {
        return share_picture_title;
    }

    public void setShare_picture_title(String share_picture_title)
    {
        this.share_picture_title = share_picture_title;
    }

    public String getShare_picture_description()
    {
        return share_picture_description;
    }

    public void setShare_picture_description(String share_picture_description)
    {
        this.share_picture_description = share_picture_description;
    }

    public boolean isAdsense()
    {
        return isAdsense;
    }

    public void setAdsense(boolean isAdsense)
    {
        this.isAdsense = isAdsense;
    }

    public String getCurrUrl()
    {
        return currUrl;
    }

    public void setCurrUrl(String currUrl)
    {
        this.currUrl = currUrl;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getUrlType()
    {
        return urlType;
    }

    public void setUrlType(String urlType)
    {
        this.urlType = urlType;
    }

    public ArrayList<String> getLocalPhotos()
    {
        return localPhotos;
    }

    public DalvonixProp getProp()
    {
        return prop;
    }

    public void setProp(DalvonixProp prop)
    {
        this.prop = prop;
    }

    public void setLocalPhotos(ArrayList<String> localPhotos)
    {
        this.localPhotos = localPhotos;
    }

    public DBOperate getDb()
    {
        return db;
    }

    public void setDb(DBOperate db)
    {
        this.db = db;
    }
}
