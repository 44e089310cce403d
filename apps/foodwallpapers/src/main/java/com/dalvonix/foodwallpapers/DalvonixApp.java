/*
 * Holds process-wide state for the wallpaper app. onCreate fills static device and identity values
 * (screen bucket, device id, version, compact app name, user-agent string) and seeds the first
 * category group, while instance fields hold the current browsing mode, source URL and
 * recommendation and share texts set through setters. currURL turns the mode and a page number
 * into the key that currData and getCacheData look up in the static cache, so the same status,
 * currUrl and urlType must be in place when a page is stored and when it is read. The static
 * collections are shared by every activity for the life of the process.
 */
package com.dalvonix.foodwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.foodwallpapers.data.DalvonixCategory;
import com.dalvonix.foodwallpapers.data.DalvonixProp;
import com.dalvonix.foodwallpapers.data.DalvonixWallpaper;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DBOperate;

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
	 * Pool of 10 core and 10 max threads on an unbounded queue: extra tasks wait in the queue
	 * rather than adding threads or being rejected, and the 3-second keep-alive never applies
	 * because no thread exists above the core size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String search_url = "http://search.example/search_pics_page.php?";

	/**
	 * These statics stay empty or null until onCreate runs; APPNAME keeps this default only until
	 * onCreate replaces it with the app string resource without spaces.
	 */
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String VERSION;
	public static String OS;
	public static String AGENT;
	public static String DEVICEID;

	/**
	 * Not the real display size but one of two buckets picked by initClientWH: 320x480 or 480x720.
	 */
	public static int DW;
	public static int DH;

	public static String APPID;

	/**
	 * Browsing modes kept in status; within this class only APP_STATUS_SEARCH changes how currURL
	 * builds its URL, and every other value uses the currUrl plus urlType pattern.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * feedback application key
	 */
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Images per page; used as the per parameter of search URLs and as the slice size in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	public static final int WILL_LOAD_PAGE_COUNT = 2;

	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int CHANGE_ONE = 5;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * The map is wrapped so each single call from pool threads or the UI thread is synchronized;
	 * runUrls, being a Vector, is synchronized per call too, while pageCache, categoryTag and
	 * categoryChild have no locking.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are filled in step, so index i of one names the group whose
	 * entries sit at index i of the other; onCreate puts "My" with Favorites and History at index
	 * 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	private boolean isAdsense;
	private String currUrl;
	private int status ;
	private String urlType;
	private ArrayList<String> localPhotos;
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

	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();
		// The database helper is created first so it already exists when any activity fetches it
		// through getDb.
		this.setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Reading the device id needs the phone-state permission; if it is null, the StringBuffer
		// in AGENT gets the text "null" in its place.
		DEVICEID = mTelephonyMgr.getDeviceId();// deviceId
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, VERSION stays null and AGENT carries "null" as its version.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// replace removes every space in one pass, so "Food Wallpapers" becomes "FoodWallpapers"
		// and the loop ends after one iteration.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		// Model, SDK level and release joined by underscores; model M, SDK 8 and release 2.2 give
		// M_8_2.2.
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK
				+ "_" + android.os.Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// Layout: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceId>; <DW>x<DH>;
		// <wallpaper w>x<h>; <language>). It uses DW and DH, which is why initClientWH is called
		// earlier in onCreate.
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(
				android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(
				android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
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
	 * Search mode URL-encodes the text currently in WallpapersBoxActivity.searchtext, so that view
	 * must exist; "red cake" on page 2 gives ...q=red%20cake&page=2&per=4. Any other mode gives
	 * currUrl + urlType + "/page_" + page, e.g. base B, type T, page 3 gives BT/page_3.
	 */
	public String currURL(int page) {
		String s =  "";
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			s = sb.toString();
		} else {
			s = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return s;
	}

	/**
	 * Unlike getCacheData, a cached empty list is returned as is instead of becoming null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}

	/**
	 * Slices localPhotos into 1-based pages of VIEW_PAGE_SIZE with the end capped at the list
	 * size; 10 photos on page 3 give indices 8 to 10, two items. subList returns a view backed by
	 * localPhotos, not a copy.
	 */
	public List<String> createCurrPageData(int page) {
		return this.getLocalPhotos().subList(
				(page - 1) * VIEW_PAGE_SIZE,
				page * VIEW_PAGE_SIZE > this.getLocalPhotos().size() ? this
						.getLocalPhotos().size() : page * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Only when both sides are under 500 pixels is the small bucket chosen; a 480x800 display
		// has 800 on one side and gets 480x720. Testing both sides makes the result the same in
		// either orientation.
		if (dh < 500 && dw < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Returns null for a missing key and also for a cached null or empty list, so a single null
	 * check tells callers the page still has to be loaded.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(url)) {
			beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
			} else {
				beans = null;
			}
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

	public static final String SAVE_PICTURE = "SavePicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}

}
