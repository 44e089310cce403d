/*
 * Holds process-wide state for the wallpaper app. onCreate creates the database helper, picks a
 * coarse display size, gathers device and version details into a user-agent string, and seeds the
 * category groups with a "My" group holding Favorites and History. Wallpaper lists fetched per
 * page are kept in a static map keyed by page URL. The instance fields status, currUrl and urlType
 * decide that key through currURL, which currData and getCacheData then use to look entries up.
 * Locally stored photos are paged with the same page size, and message and status codes are shared
 * here as constants.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.cristianoronaldowallpapers.data.DalvonixCategory;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixProp;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixWallpaper;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DBOperate;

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
	private DBOperate db;

	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keyed by the exact string currURL builds for a page, so a lookup only hits when status,
	 * currUrl, urlType (or the search text) match the ones used when the entry was stored. The
	 * synchronized wrapper makes each single call thread-safe.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: categoryTag.get(i) labels the group
	 * categoryChild.get(i). onCreate fills index 0 with "My".
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	public static String CACHE_PATH = "";
    public static final int NO_SEND = 0;
    public static final int WILL_DOWNLOAD_IMAGE = 1;
    public static final int WILL_LOAD_PAGE_COUNT = 2;
    public static final int NO_DATA = 3;
    public static final int HIDE_DIALOG = 4; 
    
    /**
     * These image codes reuse numbers from the set above; SHOW_IMAGE and WILL_LOAD_PAGE_COUNT are
     * both 2.
     */
    public static final int HIDE_IMAGE = 6;
    public static final int CHANGE_ONE = 5;
    public static final int SHOW_IMAGE = 2;
    public static final int CHANGE_PICTURE_STATUE = 7;
    
    /**
     * Stored through setStatus. In the code shown, only APP_STATUS_SEARCH changes behaviour, by
     * switching currURL to the search URL form.
     */
    public static final int APP_STATUS_LAUNCHER = 1;
    public static final int APP_STATUS_SEARCH = 2;
    public static final int APP_STATUS_FAVORITE = 3;
    public static final int APP_STATUS_HISTORY = 4;
    public static final int APP_STATUS_CATEGORY = 5;
    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
  /**
   * Core and maximum size are both 10 and the queue is unbounded, so the pool stays at 10 threads
   * and extra tasks wait in the queue. The 3-second keep-alive does not apply to core threads
   * unless core timeout is enabled.
   */
  public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue());
	
	/**
	 * This default is replaced in onCreate by the app-name string resource with its spaces
	 * removed.
	 */
	public static String APPNAME = "WallpaperBox";
	/**
	 * Set only by initClientWH, to either 320x480 or 480x720. The actual screen size is not kept.
	 */
	public static int DW, DH;
	public static String DEVICEID, VERSION, APPID, OS, AGENT;
	private DalvonixProp prop;

    /**
     * Number of items per page, used both for the search "per" parameter and for paging local
     * photos.
     */
    public static final int VIEW_PAGE_SIZE = 4;
    
    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    private String search_url = "http://search.photo-service.example/search_pics_page.php?";

    @Override  
    public void onCreate() {  
    	super.onCreate();  
    	// The database helper is created first, before any of the other setup steps.
    	setDb(new DBOperate(this));
    	initClientWH();
    	TelephonyManager mTelephonyMgr= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
    	 // If getDeviceId returns null, StringBuffer.append writes the text "null" into AGENT.
    	 DEVICEID = mTelephonyMgr.getDeviceId();
    	try {
	    	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	VERSION = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	AWLog.e("ini System err :" + e.getMessage());
	    }
	    CACHE_PATH = getCacheDir().getAbsolutePath();
	    APPNAME = this.getString(R.string.app);
	    // replace removes every space in one pass, so the loop body runs at most once; "My App"
	    // becomes "MyApp". Because the test is > 0, a name whose only space is at index 0 is left
	    // as it is.
	    while(APPNAME.indexOf(" ") > 0) {
	    	APPNAME = APPNAME.replace(" ", "");
	    }
	    APPID = getPackageName();
	    // Build.VERSION.SDK is the API level as a string. For example, MODEL "X1", SDK "8" and
	    // RELEASE "2.2" give "X1_8_2.2".
	    OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
	    int ww = this.getWallpaperDesiredMinimumWidth();
    	int wh = this.getWallpaperDesiredMinimumHeight();
	    // Produces 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
	    // <DW>x<DH>; <ww>x<wh>; <lang>), for example "...; 480x720; 960x800; en)". initClientWH
	    // must run before this point so that DW and DH are set.
	    StringBuffer sb = new StringBuffer();
	    sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
	    sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
	    sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
	    sb.append(DEVICEID).append("; ");
	    sb.append(DW).append("x").append(DH).append("; ");
	    sb.append(ww).append("x").append(wh).append("; ");
	    sb.append(Locale.getDefault().getLanguage()).append(")");
	    AGENT = sb.toString();
	    // The "My" group is added at index 0 of both lists, with two entries that carry only a
	    // title.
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
     * Must be set through setLocalPhotos before createCurrPageData is called.
     */
    private ArrayList<String> localPhotos;
    private int status;
    private String urlType;
    private String currUrl;
    /**
     * Builds the page URL that also serves as the cache key. In search mode, page 2 gives
     * ...search_pics_page.php?q=<URL-encoded text>&page=2&per=4. Otherwise currUrl + urlType + "/page_" +
     * page, e.g. "<currUrl>hot/page_3".
     */
    public String currURL(int currentPage) {
    	String url_ = "";
    	if(this.getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
    		StringBuffer sb = new StringBuffer();
			sb.append(this.search_url);
			
	    	sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
	    	sb.append("&page=").append(currentPage);
	    	sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
	    	url_ = sb.toString();
    	} else {
    		url_ = this.getCurrUrl() + this.getUrlType() + "/page_" + currentPage ;
    	}
    	return url_;
    }
    /**
     * Returns null only when the key is missing. A stored empty list is returned as it is, whereas
     * getCacheData treats an empty list as a miss.
     */
    public ArrayList<DalvonixWallpaper> currData(int currentPage) {
    	return DalvonixApp.cache.containsKey(this.currURL(currentPage)) ? DalvonixApp.cache.get(this.currURL(currentPage)) : null;
    }
    /**
     * Pages start at 1, and the end index is capped at the list size. With 10 photos, page 2 gives
     * subList(4,8) and page 3 gives subList(8,10). Page 0, or a page whose start index is past the
     * size, throws IndexOutOfBoundsException. The result is a view backed by localPhotos.
     */
    public List<String> createCurrPageData(int currentPage) {
    	return this.localPhotos.subList((currentPage - 1) * DalvonixApp.VIEW_PAGE_SIZE, currentPage * DalvonixApp.VIEW_PAGE_SIZE > this.localPhotos.size() ? this.localPhotos.size() : currentPage * DalvonixApp.VIEW_PAGE_SIZE);
    }
    private void initClientWH() {
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display d = wm.getDefaultDisplay();
    	// The small size is chosen only when both sides are under 500 in the current orientation.
    	// A 320x480 screen gets 320x480, while 480x800 fails the height test and gets 480x720.
    	if(d.getHeight() < 500 && d.getWidth() < 500) {
    		DalvonixApp.DW = 320;
    		DalvonixApp.DH = 480;
    	} else {
    		DalvonixApp.DW = 480;
    		DalvonixApp.DH = 720;
    	}
    }
    public ArrayList<DalvonixWallpaper> getCacheData(int currentPage) {
		String url = this.currURL(currentPage);
		if(DalvonixApp.cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url);
			// A null or empty list counts as a miss, so callers receive either a non-empty list or
			// null.
			if(beans != null && beans.size() > 0) {
				return beans;
			}
		}
		
		return null;
    }
    /**
     * Exposed through the getters and setters below. onCreate leaves them all null.
     */
    private String recommend_app,
    			   recommend_app_version,
    			   recommend_app_icon,
    			   recommend_app_title,
    			   recommend_app_description,
    			   share_app,
    			   share_app_description,
    			   share_app_title,
    			   share_picture_title,
    			   share_picture_description;
    private boolean isAdsense;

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
	/**
	 * Returns the stored list itself, so changes made by the caller show up in later calls to
	 * createCurrPageData.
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
