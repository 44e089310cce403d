/*
 * Process-wide application state shared through static fields. It holds message and status codes,
 * swipe thresholds, wallpaper pages cached by request URL, category groups and device-description
 * strings. onCreate fills the device fields, builds the AGENT string and seeds the first category
 * group. Screens set status, currUrl, urlType and localPhotos first. currURL then builds the
 * request for a page, currData and getCacheData look that page up in the cache, and
 * createCurrPageData slices the local photo list into pages.
 */
package com.dalvonix.happynewyearwallpaper;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.happynewyearwallpaper.data.DalvonixCategory;
import com.dalvonix.happynewyearwallpaper.data.DalvonixProp;
import com.dalvonix.happynewyearwallpaper.data.DalvonixWallpaper;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DBOperate;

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

	public final static int WILL_DOWNLOAD_IMAGE = 1;
	public final static int WILL_LOAD_PAGE_COUNT = 2;
	public final static int SHOW_IMAGE = 2;
	public final static int NO_DATA = 3;
	public final static int HIDE_DIALOG =4 ;
	public final static int CHANGE_ONE =5 ;
	public final static int CHANGE_PICTURE_STATUE =7 ;
	public final static int HIDE_IMAGE =6 ;
	public final static int SWIPE_MIN_DISTANCE = 100;
	public final static int SWIPE_MAX_OFF_PATH = 250;
	public final static int SWIPE_THRESHOLD_VELOCITY = 200;
	public final static int NO_SEND = 0;
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Synchronized map from the URL built by currURL to the wallpapers fetched for it, so lookups
	 * must use the same status, base URL, type and page that produced the entry.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public final static HashMap<String,Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Page size used by createCurrPageData; it matches the "per=4" sent in search requests.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	/**
	 * Group labels, with categoryChild holding each group's categories at the same index; onCreate
	 * adds the first pair together ("My" with Favorites and History).
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * The statics below start empty or zero and are filled in onCreate.
	 */
	public static String CACHE_PATH = "";
	public static int DW = 0;
	public static int DH = 0;
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String VERSION;
	public static String OS;
	public static String DEVICEID;
	public static String AGENT;
	/**
	 * Core and maximum sizes are both 10 and the queue is unbounded, so at most 10 threads ever
	 * run and extra tasks wait in the queue; the 3-second keep-alive applies only to threads above
	 * the core size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";

	private String recommend_app;
	private String recommend_app_icon;
	private String recommend_app_version;
	private String recommend_app_title;
	private String recommend_app_description;
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	private String search_url = "http://search.sample-host.example/search_pics_page.php?";
	private boolean isAdsense;
	private String currUrl;
	private DBOperate db;
	private DalvonixProp prop;
	/**
	 * One of the APP_STATUS_* codes; only APP_STATUS_SEARCH changes how currURL builds its URL.
	 */
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;

	@Override
	public void onCreate() {
		super.onCreate();
		
		setDb(new DBOperate(this));
		// Must run before AGENT is built, because AGENT embeds DW and DH.
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		// If the package lookup fails, VERSION stays null and AGENT carries "null" in its place.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// Removes spaces so the name works as a single token in AGENT and in the store referrer
		// that AlertActivity builds.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		// Yields, for example, "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <DEVICEID>; 480x720; <ww>x<wh>; <language>)", with the display bucket first and the
		// wallpaper minimum size second.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		

		// Seeds group 0 so the personal Favorites and History entries come before any other
		// categories.
		DalvonixApp.categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites=new  DalvonixCategory ();
		favorites.setTitle("Favorites");
		myCate.add(favorites);
		DalvonixCategory history=new  DalvonixCategory ();
		history.setTitle("History");
		myCate.add(history);
		DalvonixApp.categoryChild.add(myCate);

	}

	/**
	 * Outside search mode the parts are joined with no separator between base and type: a base of
	 * "base/" with urlType "top" and page 3 gives "base/top/page_3". That string is also the cache
	 * key.
	 */
	public String currURL(int page) {
		String url = "";
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Search mode reads the query straight from the activity's search box, so that view
			// must exist when this runs. The text is percent-encoded.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			// Fixed at 4, the same as VIEW_PAGE_SIZE.
			sb.append("&per=4");
			url = sb.toString();
		} else
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		return url;
	}

	/**
	 * Builds the key twice, and in search mode it reads the search box each time. Unlike
	 * getCacheData, it returns an empty cached list as is rather than as null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		if (DalvonixApp.cache.containsKey(currURL(page))) {
			return DalvonixApp.cache.get(currURL(page));
		}
		return null;
	}
	
	/**
	 * Pages are 1-based; localPhotos must be set first. With 10 photos, page 3 gives indexes 8 to
	 * 10 (two items), while page 4 starts at 12, past the end, and subList throws
	 * IndexOutOfBoundsException. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList((page-1)*DalvonixApp.VIEW_PAGE_SIZE, page*DalvonixApp.VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*DalvonixApp.VIEW_PAGE_SIZE);
	}

	/**
	 * Chooses one of two size buckets. Only when both sides are under 500 is 320x480 used; a
	 * 480x800 display has a height of 500 or more, so it gets 480x720. DataCenter uses DH to size
	 * full pictures.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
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
	 * Treats a missing key, a null entry and an empty list alike by returning null, so a null
	 * result means "fetch this page".
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		ArrayList<DalvonixWallpaper> beans =null;
		String url = currURL(page);
		if (DalvonixApp.cache.containsKey(url)) {
			beans = DalvonixApp.cache.get(url);
			if(beans== null ||beans.size()<=0){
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

	/**
	 * The base prefix for currURL outside search mode; it is concatenated directly with urlType.
	 */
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

	/**
	 * Must be set before createCurrPageData is called.
	 */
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
