/*
 * Runs once per process to gather device and build facts into public static fields: device id,
 * version, cache path, space-free app name, model string, target image size and a user-agent
 * string. It also seeds the category tables with a fixed "My" group. Instance fields hold the
 * browsing state shared between screens: base URL, URL type and status. currURL combines that
 * state with a page number into the key for the static page cache, which currData and getCacheData
 * read. createCurrPageData pages the local photo list four items at a time, and tpe is a fixed
 * pool of ten threads for background work.
 */
package com.dalvonix.lovequoteswallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lovequoteswallpapers.data.DalvonixCategory;
import com.dalvonix.lovequoteswallpapers.data.DalvonixProp;
import com.dalvonix.lovequoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DBOperate;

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
 
	public static final String  FEEDBACK_KEY  = "YOUR_FEEDBACK_KEY";
	
	/** handler about tips text. **/
	public static final int NO_SEND 					= 0;
	public static final int WILL_DOWNLOAD_IMAGE 		= 1;
	public static final int SHOW_IMAGE 					= 2;
	public static final int NO_DATA 					= 3;
	public static final int HIDE_DIALOG 				= 4;
	public static final int CHANGE_ONE 					= 5;
	public static final int HIDE_IMAGE 					= 6;
	public static final int CHANGE_PICTURE_STATUE 		= 7;
	public static final int WILL_LOAD_PAGE_COUNT        = 2;
	
	/** define different app status. **/
	public static final int APP_STATUS_LAUNCHER   		= 1;
	public final static int APP_STATUS_SEARCH     		= 2; 
	public final static int APP_STATUS_FAVORITE   		= 3;
	public final static int APP_STATUS_HISTORY    		= 4;
	public final static int APP_STATUS_CATEGORY   		= 5;
	
	/**
	 * Items per page. createCurrPageData slices by this value, and the search URL's "per=4" asks
	 * the server for the same count.
	 */
	public final static int VIEW_PAGE_SIZE              = 4;
	
	/** GoogleAnalyticsTracker action.**/
	public static final String VIEW_CATEGORY            = "ViewCategory";
	public static final String VIEW_ALBUM               = "ViewAlbum";
	public static final String VIEW_PICTURE             = "ViewPicture";
	public static final String FAV_PICTURE              = "FavPicture";
	public static final String UN_FAV_PICTURE           = "UnFavPicture";
	public static final String SAVE_PICTURE             = "SavePicture";
	public static final String SET_PICTURE              = "SetPicture";
	
	
	public static String DEVICEID;
	public static String VERSION;
	public static String AGENT;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String OS;
	/**
	 * Target image size chosen by initClientWH, either 320x480 or 480x720. Both stay zero until
	 * onCreate has run.
	 */
	public static int DW;
	public static int DH;
	
	public final static Vector<String> runUrls = new Vector<String>();	
	/**
	 * Page results keyed by the full URL from currURL. synchronizedMap makes each single get or
	 * put atomic, but the containsKey-then-get pairs in currData and getCacheData are two separate
	 * calls.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache =Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();  
	
	
	/**
	 * Parallel lists: categoryTag.get(i) is a group heading and categoryChild.get(i) holds that
	 * group's entries. onCreate appends the "My" group with Favorites and History.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	
	 public static final int SWIPE_MAX_OFF_PATH = 250;
     public static final int SWIPE_MIN_DISTANCE = 100;
     public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
     /**store right propeties**/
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
	
	private boolean isAdsense;

	private String currUrl;
    /**
     * Holds one of the APP_STATUS_* values. APP_STATUS_SEARCH makes currURL build a search query
     * instead of a path URL.
     */
    private int status;
    private String urlType;
	
	private ArrayList<String> localPhotos;

	/**
	 * Ten core and ten maximum threads with an unbounded queue. At most ten tasks run at once, and
	 * further tasks wait in the queue instead of being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String search_url = "http://search.vendorco.example/search_pics_page.php?";
	private DBOperate db;
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		db = new DBOperate(this);
		
		//create screen W and H.
		initClientWH();
		
		//read DeviceID
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId(); 
		
		PackageInfo info;
		try 
		{
			//read Version
			info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// If the package lookup fails, VERSION stays null and appears as "null" in the agent
			// string.
			VERSION = info.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		//read CACHE
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		
		//read APPNAME without spaces
		APPNAME = this.getString(R.string.app);
		// replace removes every space in one pass, so the loop body runs at most once.
		while(APPNAME.indexOf(" ")>0)
		{
			APPNAME = APPNAME.replace(" ", "");
		}
		
		
		APPID = this.getPackageName();
		// Build.VERSION.SDK is the API level as a string. For example, model "X" on API 8 with
		// release 2.2 gives "X_8_2.2".
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		int dw = this.getWallpaperDesiredMinimumWidth();
		int dh = this.getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb = new StringBuffer();
		// The resulting shape is 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper min w>x<h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION).append("(");
		sb.append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		
		AGENT = sb.toString();
		
		
		// Adds the built-in "My" heading and, at the same position in categoryChild, its two
		// entries Favorites and History.
		categoryTag.add("My");
		
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		
		DalvonixCategory favorites = new DalvonixCategory();
		favorites.setTitle("Favorites");
		
		myCate.add(favorites);
		
		DalvonixCategory historys = new DalvonixCategory();
		historys.setTitle("History");
		
		myCate.add(historys);
		
		categoryChild.add(myCate);
	}
    
	

	
	/**
	 * Builds the page URL, which also serves as the cache key. In search mode it appends the
	 * URI-encoded text of the shared search box, the page number and a page size of four.
	 * Otherwise it concatenates base URL, URL type and "/page_<n>", so base "B/" with type "new"
	 * and page 2 gives "B/new/page_2".
	 */
	public String currURL(int page)
	{
		String currUrl = null;
		
    	if(this.getStatus() == APP_STATUS_SEARCH )
    	{  	
    		StringBuffer sb = new StringBuffer();
    		sb.append(this.search_url);
    		
    		sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
    		sb.append("&page=").append(page);
    		sb.append("&per=4");
    		
    		currUrl = sb.toString();
    	}  
    	else
    	{
    		currUrl = this.getCurrUrl()+this.getUrlType()+"/page_"+page;
    	}  	    
    	
    	return currUrl;
	}
	
	public ArrayList<DalvonixWallpaper> currData(int page)
	{
	
		// Returns the stored list as is, which may be null or empty. getCacheData is the variant
		// that turns both of those into null.
		if(cache.containsKey(this.currURL(page)))
	    {
	    	return cache.get(this.currURL(page));
	    }
		
		return null;
	}
	
	
	
	public List<String> createCurrPageData(int page) 
	{
		// localPhotos must already be set through setLocalPhotos.
		int count = this.localPhotos.size();
		
	    // The slice is [(page-1)*4, min(page*4, count)), so with 10 photos page 3 gives indexes 8
	    // and 9. The page number is 1-based, and its start must not exceed count. subList returns
	    // a view backed by localPhotos.
	    return localPhotos.subList( (page-1)*VIEW_PAGE_SIZE, ((page)*VIEW_PAGE_SIZE)>count?count:((page)*VIEW_PAGE_SIZE) );
	}
	
	/**
	 * 
	 * create client's Width and Height.
	 */
	private void initClientWH() 
	{
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        // The small size applies only when both sides are under 500. A 320x480 display gets
        // 320x480, while a 480x800 display has height 800 and gets 480x720.
        if( display.getHeight()<500 && display.getWidth()<500 ) 
        {
        	DW = 320;
        	DH = 480;    
        }
        else
        {
        	DW = 480;
        	DH = 720;
        }
	}
	
	
	public ArrayList<DalvonixWallpaper> getCacheData(int page)
	{
		ArrayList<DalvonixWallpaper> list = null;
		String url = currURL(page);
		
		if(cache.containsKey(url))
		{
			list = cache.get(url);
			
			// An empty or null entry counts as a miss, so a null result means no usable data is
			// cached for this page.
			if(list == null || list.size()<=0)
			{
				list = null;
			}
		}
		
		return list;
	}
	
	public String getRecommend_app()
	{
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

	public String getRecommend_app_description() 
	{
		return recommend_app_description;
	}

	public void setRecommend_app_description(String recommend_app_description) {
		this.recommend_app_description = recommend_app_description;
	}

	public String getShare_app() 
	{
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

	public String getShare_app_title() 
	{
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
	 * Returns the held list itself, so createCurrPageData and callers share the same instance.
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
