/*
 * Holds process-wide state that the app's screens share: a worker pool, page caches, the category
 * lists and device facts gathered once in onCreate. onCreate picks a target image size from the
 * display, reads device and package details, builds AGENT from them and seeds the category lists
 * with the "My" group. Screens set status, currUrl and urlType, then call currURL, currData or
 * getCacheData, which key into the static cache by the URL currURL builds for a page. Local photos
 * are paged by createCurrPageData in groups of VIEW_PAGE_SIZE.
 */
package com.dalvonix.ladygagawallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.ladygagawallpapers.data.DalvonixCategory;
import com.dalvonix.ladygagawallpapers.data.DalvonixProp;
import com.dalvonix.ladygagawallpapers.data.DalvonixWallpaper;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DBOperate;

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

/**
 * the whole application's infomation
 * 
 */
public class DalvonixApp extends Application {

	/**
	 * Fixed pool of 10 threads over an unbounded queue, so extra tasks wait instead of being
	 * rejected. Core and maximum sizes are equal, so the 3-second keep-alive never shrinks the
	 * pool.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Holds one of the APP_STATUS_* values; only APP_STATUS_SEARCH changes how currURL builds its
	 * URL.
	 */
	private int status;
	
	private ArrayList<String> localPhotos;
	
	/**
	 * Base for search requests; currURL appends the q, page and per parameters to it.
	 */
	private String search_url = "http://search.provider.example/search_pics_page.php?";
	
	/**
	 * currURL joins currUrl and urlType for every non-search page URL.
	 */
	private String currUrl;
	
	private String urlType;
	
    public static final String VIEW_PICTURE = "ViewPicture";
    
    //Set wallpaper
    public static final String SET_PICTURE = "SetPicture";
    
    public static final String VIEW_ALBUM = "ViewAlbum";
    
	//search resul tpage
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	
	//view category
    public static final String VIEW_CATEGORY = "ViewCategory";
    
    public static final String FAV_PICTURE = "FavPicture";
    
    //save picture
    public static final String SAVE_PICTURE = "SavePicture";
    
    //unFavorite picture
    public static final String UN_FAV_PICTURE = "UnFavPicture";
    
    //will download image
    public static final int WILL_DOWNLOAD_IMAGE = 1;
    
    //will load page count
    public static final int WILL_LOAD_PAGE_COUNT = 2;
    
    //show image  
    public static final int SHOW_IMAGE = 2;
    
    public static final int NO_DATA = 3;
    
    public static final int HIDE_DIALOG = 4;
    
    public static final int CHANGE_ONE = 5;
    
    public static final int HIDE_IMAGE = 6;
    
    public static final int CHANGE_PICTURE_STATUE = 7;
    
    public static final int NO_SEND = 0;
    
    private boolean isAdsense;
    
    /**
     * Photos per page for createCurrPageData; the search request in currURL asks for the same
     * count with per=4.
     */
    public static final int VIEW_PAGE_SIZE = 4;
        
    /**
     * Target image height and width, set by initClientWH before the rest of onCreate reads them;
     * DataCenter builds the full-size picture token from DH.
     */
    public static int DH;
    
    public static int DW;
    
    public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    
    /**
     * Recommendation and share texts, with the same field names as the DalvonixProp that
     * DataCenter.loadAppProp fills.
     */
    private String recommend_app;
	//应用版本
	private String recommend_app_version;
	//应用图片
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_title;
	private String share_picture_description;
	
	private DBOperate db;
	
	public final static Vector<String> runUrls = new Vector<String>();
		
	/**
	 * Page results, keyed by the URL that currURL returns. Each single call is synchronized, but a
	 * containsKey followed by get, as in currData, is two separate calls.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	
    /**
     * Unlike cache, a plain HashMap with no synchronization.
     */
    public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
    
	/**
	 * categoryTag and categoryChild are parallel lists: the group name at index i goes with the
	 * child list at index i. onCreate puts "My", with Favorites and History, at index 0.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";
    
    public static String AGENT;
    public static String DEVICEID;
    public static String VERSION;
    /**
     * Default only until onCreate replaces it with the R.string.app text, spaces removed.
     */
    public static String APPNAME = "WallpaperBox";
    public static String OS;
    public static String APPID;
    
    private DalvonixProp prop;
    
    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    		
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.setDb(new DBOperate(this));
		
		// Must run before AGENT is built below, because AGENT embeds DW and DH.
		initClientWH();

        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        DEVICEID = mTelephonyMgr.getDeviceId();
        
        // If the lookup fails, VERSION stays null and the append below writes "null" into AGENT.
        try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
        CACHE_PATH = getCacheDir().getAbsolutePath();
        
        APPNAME = getString(R.string.app);		
        // Strips spaces; APPNAME later goes into the referrer string in AlertActivity.
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
		}
        
        APPID = this.getPackageName();
                
        OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        
        // The launcher's desired wallpaper size, reported in AGENT next to the DW x DH target.
        int ww = getWallpaperDesiredMinimumWidth();
        int wh = getWallpaperDesiredMinimumHeight();

        StringBuffer sb = new StringBuffer();
        // Gives "4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
        // <ww>x<wh>; <language>)".
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
        sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE)
        	.append("; ");
        sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ")
        	.append(DEVICEID).append("; ");
        sb.append(DW).append("x").append(DH).append("; ")
        	.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");
            
        AGENT= sb.toString();
        
        // Application.onCreate runs once per process, so the "My" group is added once, at index 0.
        categoryTag.add("My");
        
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
	 * Builds the request URL for a 1-based page; the result is also the key into cache. In search
	 * status it URL-encodes the search box text: "red car" on page 2 gives
	 * q=red%20car&page=2&per=4 after search_url. Otherwise it returns currUrl + urlType + "/page_"
	 * + page, so "base/" and "top" on page 3 give "base/top/page_3".
	 */
	public String currURL(int page) {
		String _currUrl;
		
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);					
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText()
					.toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");

			_currUrl = sb.toString();					
		} else {
			_currUrl = this.getCurrUrl()
			+ this.getUrlType()
			+ "/page_" + page;
		}
		return _currUrl;
	}
	
	/**
	 * Returns the cached list for the page, or null when there is none; an empty cached list is
	 * returned as is, unlike in getCacheData.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null; 
	}
	
	/**
	 * Returns the slice of localPhotos for a 1-based page, as a view backed by that list;
	 * setLocalPhotos must have been called first. With 10 photos, page 2 gives indices 4 to 8 and
	 * page 3 gives 8 to 10, the end clipped to the size. Page 4 would start at 12, past the end,
	 * and subList throws.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
					       page * DalvonixApp.VIEW_PAGE_SIZE > localPhotos
							.size() ? localPhotos.size() : page
					       * DalvonixApp.VIEW_PAGE_SIZE);
	}
		
	/**
	 * Picks one of two fixed sizes: 320x480 only when both display sides are under 500 pixels,
	 * otherwise 480x720. A 480x800 screen has height 800, so it gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}
	
	/**
	 * Like currData, but a missing, null or empty entry all give null, so any non-null result has
	 * at least one item.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String _url = currURL(page);
		
		ArrayList<DalvonixWallpaper> data = null;
		
		if (cache.containsKey(_url)) {
			data = cache.get(_url);
			if (null == data || data.size() <= 0) {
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
