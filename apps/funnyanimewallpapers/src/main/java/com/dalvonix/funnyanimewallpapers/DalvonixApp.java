/*
 * Holds process-wide state for the app. Static fields carry a screen size class, device, version
 * and agent strings, page lists cached by URL, and the parallel category tag and child lists.
 * Instance fields track the current browsing mode (status), base URL and type, local photo list
 * and remote config. onCreate fills the statics once. After that, currURL turns a page number into
 * a URL from the current mode, and currData and getCacheData look that URL up in the shared cache.
 */
package com.dalvonix.funnyanimewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnyanimewallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimewallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimewallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DBOperate;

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
	// SETTINGS
	// *************************************************************************************************************
	public static int DH;
	/**
	 * DW and DH hold a coarse size class chosen by initClientWH, always either 320x480 or 480x720,
	 * not the real display size; DataCenter also reads DH to build the fullpic size tag.
	 */
	public static int DW;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String DEVICEID;
	public static String AGENT;
	public static String VERSION;
	public static String CACHE_PATH = "";
	public static String APPID;
	public static String APPNAME = "WallpaperBox";
	public static String OS;
	public static final int VIEW_PAGE_SIZE = 4;
	public static final String SET_PICTURE = "SetPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";

	public static final int APP_STATUS_CATEGORY = 5;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keyed by the full URL from currURL, so a search page and a category page with the same
	 * number never share an entry; the synchronized wrapper locks each single call, so a
	 * containsKey followed by get is two separate locked calls.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel by index: the tag at index i names the group
	 * whose categories sit at index i of categoryChild; onCreate puts the My group, holding
	 * Favorites and History, at index 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so at most ten tasks run at
	 * once and the rest wait in the queue; the 3-second keep-alive only applies to threads above
	 * the core size, so all ten stay once started.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private ArrayList<String> localPhotos;

	public static final int NO_SEND = 0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final int SHOW_IMAGE = 2;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	// *************************************************************************************************************

	private DalvonixProp prop;

	private String currUrl;

	private String urlType;

	/**
	 * Holds one of the APP_STATUS_* codes; within this class only APP_STATUS_SEARCH changes
	 * behaviour, by switching currURL to the search form.
	 */
	private int status;

	private String search_url = "http://search.example/search_pics_page.php?";

	private boolean isAdsense;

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

	public void onCreate() {
		super.onCreate();
		db = new DBOperate(this);
		// Must come before the agent string is built below, because that string embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the lookup fails, VERSION stays unset and appending it to the agent adds the text
			// null.
			VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Spaces are stripped because APPNAME goes into the agent string and into AlertActivity's
		// referrer query; a name like "A B C" becomes "ABC".
		while (APPNAME.indexOf(" ") > 0)
			APPNAME = APPNAME.replace(" ", "");
		APPID = this.getPackageName();
		// Model, SDK level and release are joined with underscores.
		OS = "" + Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int wallWidth = getWallpaperDesiredMinimumWidth();
		int wallHeight = getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// Gives the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wall width>x<wall height>; <language>), for example with a size class of
		// 480x720 in the fourth slot.
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		sb.append("(");
		sb.append("Android").append(" ").append(Build.VERSION.RELEASE)
				.append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(wallWidth).append("x").append(wallHeight).append("; ");
		sb.append(Locale.getDefault().getLanguage());
		sb.append(")");
		AGENT = sb.toString();
		// Adds the My group first, so it always sits at index 0 ahead of any groups added later.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favCate = new DalvonixCategory();
		favCate.setTitle("Favorites");
		myCate.add(favCate);
		favCate = new DalvonixCategory();
		favCate.setTitle("History");
		myCate.add(favCate);
		categoryChild.add(myCate);
	}

	/***
	 * currURL : if search use search_url else use currUrl, and use urlType
	 */
	public String currURL(int page) {
		String url;
		// Search mode reads the query live from WallpapersBoxActivity.searchtext, so that view
		// must exist; for page 2 and the text cat dog, the result is the search base followed by
		// q=cat%20dog&page=2&per=4.
		if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		} else
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		return url;
	}

	public ArrayList<DalvonixWallpaper> currData(int page) {
		// Returns whatever is stored for the page's URL, which may be an empty list; unlike
		// getCacheData, it does not turn an empty list into null.
		return DalvonixApp.cache.containsKey(currURL(page)) ? DalvonixApp.cache
				.get(currURL(page)) : null;
	}

	public List<String> createCurrPageData(int page) {
		// Pages are 1-based with VIEW_PAGE_SIZE 4: with 10 photos, page 1 gives indices 0 to 4 and
		// page 3 gives 8 to 10, which is two items. page must be between 1 and the last page, or
		// subList throws. The result is a view backed by localPhotos.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Only when both sides are under 500 does the small 320x480 class apply; a 480x800 display
		// has height 800, so it gets 480x720.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		// Returns null in three cases: the URL is absent, it maps to null, or it maps to an empty
		// list. Callers therefore see null for any page with nothing to show.
		if (DalvonixApp.cache.containsKey(url))
			if ((beans = DalvonixApp.cache.get(url)) == null
					|| beans.size() <= 0) {
				beans = null;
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

	/**
	 * Set this before calling currURL, currData or getCacheData, since all three derive their URL
	 * from it.
	 */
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
