/*
 * Holds process-wide state for the wallpaper app: screen-size buckets, device and version strings,
 * a user agent, URL-keyed page caches, a shared thread pool and the category list. Most of this
 * sits in static fields that onCreate fills once when the process starts. Instance fields track
 * the current browsing context (base URL, status, URL type, local photo list) and the server
 * settings. currURL turns that context plus a page number into a URL, and currData and
 * getCacheData use that URL as the key into cache, so status, currUrl and urlType must be set
 * before paging.
 */
package com.dalvonix.michaeljacksonwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.michaeljacksonwallpapers.data.DalvonixCategory;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixProp;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixWallpaper;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DBOperate;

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
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SHOW_IMAGE = 2;
	public static final int HIDE_DIALOG = 4;
	public static final int NO_DATA = 3;
	public static final int NO_SEND = 0;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_ONE = 5;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	/*地址缓存*/
	public static final Vector<String> runUrls = new Vector<String>(); 
	
	/**
	 * Page data keyed by the exact string from currURL. It is wrapped as synchronized so pool
	 * threads and the UI thread can share it; pageCache below is a plain HashMap.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	/*分页缓存*/
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Target wallpaper size chosen by initClientWH, either 320x480 or 480x720. DH also feeds the
	 * full-picture size token in DataCenter.GetImageList.
	 */
	public static int DH;
	public static int DW; 
	
	/**
	 * Parallel to categoryChild: index i of one belongs with index i of the other. onCreate puts
	 * "My" with Favorites and History at index 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static String CACHE_PATH = "";
	/**
	 * Replaced in onCreate by the app name string with its spaces removed. It is also used in the
	 * referrer of AlertActivity's store link.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String VERSION;
	public static String AGENT;
	public static String OS;
	
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int VIEW_PAGE_SIZE = 4;
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String FEEDBACK_KEY = "FEEDBACK_KEY_PLACEHOLDER";
	
	public static String DEVICEID;
	
	private String currUrl;		//当前地址
	private int status;			//当前状态
	private String urlType;		// 辅助地址,搜索数据属于状态
	private ArrayList<String> localPhotos;
	
//	**************************** recommend PROP****************************************//
	private String recommend_app ;
	private String recommend_app_version ;
	private String recommend_app_icon ;
	private String recommend_app_title ;
	private String recommend_app_description ;

	private String share_app ; 
	private String share_app_description ;
	private String share_app_title ;

	private String share_picture_title ;
	private String share_picture_description ;

	private boolean isAdsense;
	
//	****************************requestion section****************************************//
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private String search_url = "http://search-host.example/search_pics_page.php?";
	
	private DalvonixProp prop;
	private DBOperate db;
	
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before AGENT is built below, because the agent embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
        DEVICEID = mTelephonyMgr.getDeviceId();
        
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// Stays null if the package lookup fails, and AGENT then shows "null" in its place.
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		while(APPNAME.indexOf(" ") > 0 ){
			// replace removes every space in one pass, e.g. "Wallpaper Box" becomes
			// "WallpaperBox".
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Builds e.g. "4P_WallpaperBoxA/" + VERSION + "(Android " + release + "; " + model + " " +
		// sdk + "; " + DEVICEID + "; 480x720; " + ww + "x" + wh + "; en)".
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		// Adds the fixed "My" group once per process, as the first entry of both parallel lists.
		categoryTag.add("My");
		 ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		 DalvonixCategory favorites = new DalvonixCategory();
		 favorites.setTitle("Favorites");
		 myCate.add(favorites);
		 DalvonixCategory history = new DalvonixCategory();
		 history.setTitle("History");
		 myCate.add(history);
		 categoryChild.add(myCate);
	}
	/**
	 * <br>功能简述:得到当前地址
	 * @param page
	 * @return
	 */
	public String currURL(int page) {
		String url ;
		// Search mode ignores currUrl and urlType and builds a query from the search box text,
		// e.g. "red car" on page 2 gives q=red%20car&page=2&per=4.
		if(getStatus() == DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer currURL = new StringBuffer();
			currURL.append(search_url);
			currURL.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString())); 
			currURL.append("&page=").append(page);
			currURL.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = currURL.toString();
		}else {
			url = getCurrUrl()+ getUrlType() + "/page_" + page ;
		}
		return url;
	}
	/**
	 * <br>功能简述:当前data数据
	 * @param page
	 * @return
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		// Returns the cached list as stored, even when it is empty; getCacheData is the variant
		// that turns an empty list into null.
		return cache.containsKey(currURL(page))  ? cache.get(currURL(page)) : null;
	}
	
	
	/**
	 * <br>功能简述:设置当前的分页数据
	 * @param page
	 * @return
	 */
	public List<String> createCurrPageData(int page) {
		// page is 1-based and setLocalPhotos must have been called first. With 10 photos, page 2
		// gives indices 4 to 8 and page 3 is clipped to 8 to 10. The result is a view backed by
		// localPhotos.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, page* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page* VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The small size is chosen only when both sides are under 500 pixels. A 480x800 display
		// gets 480x720 because its height is not under 500.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320; DH = 480;
		} else {
			DW = 480; DH = 720;
		}
	}
	/**
	 * <br>功能简述:从缓存中读取数据
	 * @param page 第几页
	 * @return ArrayList<DalvonixWallpaper> 数据
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		ArrayList<DalvonixWallpaper> list = null;
		String url = currURL(page);
		if(cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> beans = cache.get(url);  
			// Treats a missing key, a null entry and an empty list alike as no data, so callers
			// test for null alone.
			list = beans == null || beans.size() <= 0 ? null : beans;
		}
		return list;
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
