/*
 * Holds process-wide state for the app. onCreate fills static device facts (screen class, device
 * id, version, OS string, user-agent string) and seeds the category lists with a "My" group.
 * Static caches hold downloaded wallpaper pages keyed by page URL. Instance state (status,
 * currUrl, urlType) tells currURL how to build a page URL, and currData and getCacheData look
 * pages up in the cache by that same URL. Callers must set status, currUrl and urlType before
 * asking for pages, and must call setLocalPhotos before createCurrPageData.
 */
package com.dalvonix.snowwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.snowwallpapers.data.DalvonixCategory;
import com.dalvonix.snowwallpapers.data.DalvonixProp;
import com.dalvonix.snowwallpapers.data.DalvonixWallpaper;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DBOperate;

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

	public static final String SAVE_PICTURE = "SavePicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final int NO_SEND = 0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	// 每页装载页数
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	// 每个页面显示图片数
	public static final int VIEW_PAGE_SIZE = 4;

	// URL下载队列
	public static final Vector<String> runUrls = new Vector<String>();
	// 图片缓存
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	// Url页数缓存
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	// 分类名称列表
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	// 分类子分类列表
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * Values for setStatus. Only APP_STATUS_SEARCH changes how currURL builds a URL; every other
	 * value takes the currUrl/urlType form.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;

	/**
	 * Core size equals max size and the queue is unbounded, so at most 10 tasks run at once, extra
	 * tasks wait, and none are rejected. The 3-second keep-alive only affects threads above the
	 * core size, and this pool never has any.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String search_url = "http://pics.example/search_pics_page.php?";
	private String currUrl;
	/**
	 * These statics are set in onCreate. Until it runs they hold null, 0 or the defaults shown.
	 */
	public static String DEVICEID;
	public static String AGENT;
	public static String CACHE_PATH = "";
	public static int DW;
	public static int DH;
	public static String VERSION;
	public static String APPNAME = "WallpaperBox";
	public static String OS;
	public static String APPID;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	private DBOperate db;
	private DalvonixProp prop;

	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;

	private String share_app;
	private String share_app_title;
	private String share_app_description;

	private String share_picture_title;
	private String share_picture_description;

	private boolean isAdsense;

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before the agent string is built below, since the agent includes DW and DH.
		// DataCenter also reads DH when it rewrites full-picture URLs.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If the id is null, StringBuffer.append writes the text "null" into the agent string.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			// 系统进行初始化
			PackageInfo pi1;
			pi1 = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pi1.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);

		// Strips the spaces from the display name so it fits inside the agent string and the store
		// referrer; for example "Snow Box" becomes "SnowBox".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();

		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;

		int w = getWallpaperDesiredMinimumWidth();
		int h = getWallpaperDesiredMinimumHeight();

		// Produces "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
		// <DW>x<DH>; <wallpaper w>x<h>; <language>)".
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(w).append("x").append(h).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

		// Seeds both parallel lists together at index 0 so they stay aligned: the tag "My" with
		// the children Favorites and History.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory myFav = new DalvonixCategory();
		myFav.setTitle("Favorites");
		myCate.add(myFav);
		DalvonixCategory myHis = new DalvonixCategory();
		myHis.setTitle("History");
		myCate.add(myHis);
		categoryChild.add(myCate);
	}

	/**
	 * In search mode the URL comes from the search base, the text of the static
	 * WallpapersBoxActivity.searchtext (so that widget must exist), the page and VIEW_PAGE_SIZE;
	 * for example the query "snow day" on page 1 gives "...q=snow%20day&page=1&per=4". Otherwise
	 * it is currUrl + urlType + "/page_" + page; for example urlType "winter" and page 3 end in
	 * "winter/page_3".
	 */
	public String currURL(int page) {
		String url;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=" + VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns the cached list as stored, which may be empty, or null when the URL is not cached.
	 * Contrast getCacheData, which also treats empty as missing.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		ArrayList<DalvonixWallpaper> ary = null;
		if (cache.containsKey(currURL(page))) {
			ary = cache.get(currURL(page));
		}
		return ary;
	}

	/**
	 * Pages are 1-based. With 6 photos, page 2 gives start 4 and end min(8, 6) = 6, so the items
	 * at indexes 4 and 5. The result is a subList view of localPhotos. A page past the end makes
	 * start exceed the size, and page 0 makes it negative; either way subList throws.
	 */
	public List<String> createCurrPageData(int page) {
		int start = (page - 1) * VIEW_PAGE_SIZE;
		int end = page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE;
		return localPhotos.subList(start, end);
	}

	/**
	 * Picks one of two fixed target sizes rather than the real screen size: if either side is 500
	 * or more, for example 480x800, the target is 480x720; otherwise it is 320x480.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() >= 500 || d.getWidth() >= 500) {
			DW = 480;
			DH = 720;
		} else {
			DW = 320;
			DH = 480;
		}
	}

	/**
	 * Returns null for a URL that is absent, mapped to null, or mapped to an empty list, so a
	 * non-null result always has at least one wallpaper.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		ArrayList<DalvonixWallpaper> ary = null;
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> piclist = cache.get(url);
			if (piclist != null && piclist.size() > 0)
				ary = piclist;
		}
		return ary;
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
