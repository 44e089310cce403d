/*
 * Application object that holds process-wide state for the wallpaper screens: device and build
 * facts gathered once in onCreate, a shared thread pool, static caches keyed by page URL, and the
 * category tree. Screens set status, currUrl and urlType, and currURL(page) turns these into the
 * URL of one page. That URL is also the key that currData and getCacheData look up in cache. Local
 * photos are paged by createCurrPageData in slices of VIEW_PAGE_SIZE, and the recommend and share
 * fields are plain text values behind getters and setters.
 */
package com.dalvonix.mileycyruswallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.mileycyruswallpapers.data.DalvonixCategory;
import com.dalvonix.mileycyruswallpapers.data.DalvonixProp;
import com.dalvonix.mileycyruswallpapers.data.DalvonixWallpaper;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DBOperate;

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

public class DalvonixApp extends Application{
	/**
	 * These are the values for status. Only APP_STATUS_SEARCH changes how currURL builds its URL;
	 * every other value takes the currUrl plus urlType path.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	/**
	 * A fixed pool of 10 threads over an unbounded queue, so extra tasks wait in the queue instead
	 * of being rejected. Because the core and maximum sizes match, the pool never grows past 10
	 * threads, and core threads stay alive unless core timeout is enabled.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Page results keyed by the URL that currURL builds. The map is wrapped as synchronized so
	 * pool threads and the UI thread can read and write it at the same time; pageCache, by
	 * contrast, is a plain HashMap.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	/**
	 * These two lists are parallel: the group title at index i in categoryTag owns the children at
	 * index i in categoryChild. onCreate adds the "My" group to both together.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	public static String DEVICEID;
	/**
	 * The target picture size chosen by initClientWH, either 320x480 or 480x720. It is used in
	 * AGENT and in the size token for full-size image URLs.
	 */
	public static int DW, DH;
	private String currUrl;
	private int status;
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	private String urlType;
	private ArrayList<String> localPhotos;
	public static String CACHE_PATH = "";
	private DalvonixProp prop;
	public static String VERSION;
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String OS;
	public static String AGENT;

	public static final int NO_SEND = 0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int VIEW_PAGE_SIZE = 4;
	
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";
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
	/**
	 * In search mode the query text is read live from WallpapersBoxActivity.searchtext and
	 * URI-encoded, and per=4 matches VIEW_PAGE_SIZE. Otherwise the path form is used: for example,
	 * currUrl "base/", urlType "top" and page 3 give "base/top/page_3".
	 */
	public String currURL(int page){
		String url;
		if(getStatus() == APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			url = sb.toString();
		}else{
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}
	public ArrayList<DalvonixWallpaper> currData(int page){
		// Returns the cached list as stored, even when it is empty, and null only when the URL has
		// no entry. currURL is evaluated twice here, so both calls see whatever search text is
		// current at each call.
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	}
	public List<String> createCurrPageData(int page){
 		// Pages are 1-based, each holds VIEW_PAGE_SIZE (4) items, and the last page is cut at the
 		// end of the list: with 10 photos, page 3 gives subList(8, 10). The result is a view
 		// backed by localPhotos. Page 0, or a page that starts past the end, throws
 		// IndexOutOfBoundsException.
 		return localPhotos.subList((page-1) *VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
	}
	private DBOperate db;
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// This must run before AGENT is built below, because the agent string embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app) ;
		// String.replace strips every space in one pass, so the loop normally ends after one
		// round. The space-free name is later placed inside the market referrer that AlertActivity
		// builds.
		while (APPNAME.indexOf(" ") > 0)
			APPNAME = APPNAME.replace(" ", "");
		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Produces a string such as 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; 480x720; <wallpaper w>x<wallpaper h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android"). append(" ").
		append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		//My category
		categoryTag.add("My");
		// The built-in group with the children Favorites and History is added to both parallel
		// lists at once, which keeps their indexes aligned.
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites = new DalvonixCategory();
		favorites.setTitle("Favorites");
		myCate.add(favorites);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);
		categoryChild.add(myCate);
	}
	

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for the small size. A 320x480 screen gives 320x480, while
		// 480x800 gives 480x720 because its height is 800.
		if (d.getHeight() < 500 & d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}
	/**
	 * Unlike currData, this treats an empty list the same as a missing entry and returns null, so
	 * null covers both cases.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> list = null;
		if(cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if(beans!=null &&  beans.size()>0){
				list = beans;
			}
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
