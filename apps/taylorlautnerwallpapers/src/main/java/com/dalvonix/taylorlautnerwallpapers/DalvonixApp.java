/*
 * Holds process-wide state for the wallpaper screens: a shared thread pool, static caches keyed by
 * URL, the category groups, device identity strings, the current browse mode and base URL, server
 * settings, the local photo list and the database helper. onCreate fills the identity statics and
 * adds the fixed My group. currURL turns the mode and a page number into a request URL, and the
 * cache lookups use that URL as their key. Local favorites and history are paged in fours by
 * createCurrPageData.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.taylorlautnerwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixProp;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DBOperate;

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
	 * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once and the rest wait in order. The 3 s keep-alive only applies to threads above the core
	 * size, and this pool never has any.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue());
	/**
	 * URLs whose download is in progress, used as a guard against fetching the same one twice.
	 * Vector synchronizes each call.
	 */
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Page lists keyed by the full URL from currURL. Only non-empty lists are put here by the
	 * image loaders.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Parallel to categoryChild: the group named at index i has its children at categoryChild
	 * index i. In a fresh process onCreate puts My at index 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static final int NO_SEND=0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT=2;
	public static final int SHOW_IMAGE=2;
	public static final int NO_DATA=3;
	public static final int HIDE_DIALOG=4;
	public static final int CHANGE_ONE=5;
	public static final int HIDE_IMAGE=6;
	public static final int CHANGE_PICTURE_STATUE=7;
	public static String CACHE_PATH = "";
	/**
	 * Replaced in onCreate by the app string with its spaces removed.
	 */
	public static String APPNAME="WallpaperBox";
	public static String APPID;
	public static String DEVICEID;
	public static final int VIEW_PAGE_SIZE=4;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final String FAV_PICTURE="FavPicture";
	public static final String UN_FAV_PICTURE="UnFavPicture";
	public static final String SET_PICTURE="SetPicture";
	public static final String SAVE_PICTURE="SavePicture";
	public static final String VIEW_PICTURE="ViewPicture";
	public static final String VIEW_ALBUM="ViewAlbum";
	public static final String VIEW_CATEGORY="ViewCategory";
	public static String AGENT;
	/**
	 * DW and DH are fixed picture sizes chosen by initClientWH, not the real screen size.
	 */
	public static int DW;
	public static int DH;
	public static String VERSION;
	public static String OS;
	// Thresholds for swipe gesture detection
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private String share_app_title;
	private String share_app_description;
	private String share_app;
	private String share_picture_title;
	private String share_picture_description;
	private DalvonixProp prop;
	private boolean isAdsense;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private ArrayList<String> localPhotos;
	private DBOperate db;
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If getDeviceId returns null, AGENT carries the text null, because StringBuffer appends a
		// null string as that word.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// VERSION then stays null and AGENT shows null in its place.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH=getCacheDir().getAbsolutePath();
		APPNAME=getString(R.string.app);
		while(APPNAME.indexOf(" ")>0) APPNAME=APPNAME.replace(" ", "");
		APPID = getPackageName();
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;
		int ww, wh;
		ww = getWallpaperDesiredMinimumWidth();
		wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Layout: 4P_<name>A/<version>(Android <release>; <model> <sdk>; <deviceid>; <DW>x<DH>;
		// <wallpaper w>x<h>; <language>). There is no space before the opening bracket.
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();

		// The My group (Favorites, History) is added after any groups already in these static
		// lists.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
    	DalvonixCategory f = new DalvonixCategory();
		f.setTitle("Favorites");
		myCate.add(f);
		DalvonixCategory h = new DalvonixCategory();
		h.setTitle("History");
		myCate.add(h);
		categoryChild.add(myCate);
	}
	private String search_url="http://search.wallpaper-service.example/search_pics_page.php?";

	/**
	 * Only search mode builds a query URL: the search box text is URL-encoded and per is the page
	 * size, so page 2 for snow gives ...?q=snow&page=2&per=4. In search mode it reads
	 * WallpapersBoxActivity.searchtext, so that view must already exist. Every other mode gives
	 * currUrl + urlType + /page_ + page.
	 */
	public String currURL(int page){
		String url;
		if(getStatus()==APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url=sb.toString();
		}else{
			url=getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}
	/**
	 * Unlike getCacheData, this returns an empty cached list as it is instead of null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}else{
			return null;
		}
	}
	/**
	 * Pages start at 1 and hold four entries. With 10 photos, page 3 gives subList(8, 10), two
	 * entries. The list must be set and (page-1)*4 must not exceed its size, or subList throws.
	 * The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
	}
	/**
	 * Both sides under 500 pick 320x480. Otherwise 480x720 is used, for example on an 800x480
	 * screen because 800 is not under 500.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高用
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}
	/**
	 * Returns null for a missing entry and also for an empty list, so callers can treat null as
	 * not loaded yet.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url);
			if(beans!=null && beans.size()>0){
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
	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds the URL. The other values are read by the
	 * screens that use this class.
	 */
	public static final int APP_STATUS_LAUNCHER=1;
	public static final int APP_STATUS_SEARCH=2;
	public static final int APP_STATUS_FAVORITE=3;
	public static final int APP_STATUS_HISTORY=4;
	public static final int APP_STATUS_CATEGORY=5;

	/**
	 * currUrl and urlType are joined in currURL for every mode except search.
	 */
	private String currUrl;
	private int status;
	private String urlType;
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
	 * Returns the stored list itself, which createCurrPageData slices.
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
