/*
 * Process-wide application object holding constants, static caches and device facts computed once
 * in `onCreate`. `onCreate` first fixes the screen size bucket in `DW`/`DH`. It then reads the
 * device id, version, app name and OS string and combines them into the `AGENT` string; it also
 * seeds the "My" category group. Browsing state (status, URL type, current URL) decides the page
 * URL that `currURL` builds. That URL is also the key `currData` and `getCacheData` use in the
 * shared cache. `createCurrPageData` pages the local photo list with the same page size that
 * search requests send.
 */
package com.dalvonix.drostewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.drostewallpapers.data.DalvonixCategory;
import com.dalvonix.drostewallpapers.data.DalvonixProp;
import com.dalvonix.drostewallpapers.data.DalvonixWallpaper;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DBOperate;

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

	public static final int CHANGE_ONE = 5;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * A `Vector`, so each single call is synchronized.
	 */
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Wallpaper lists keyed by the page URL from `currURL`. The map is synchronized per call, but
	 * iterating over it still needs manual locking on the map.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	/**
	 * A plain `HashMap`, unlike `cache`, so concurrent writers need their own locking.
	 */
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Fixed pool of 10 threads with an unbounded queue, so extra tasks wait rather than adding
	 * threads. The 3-second keep-alive has no effect because core and maximum sizes are equal.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static final int CHANGE_PICTURE_STATUE = 7;

	/**
	 * Message codes; `SHOW_IMAGE` and `WILL_LOAD_PAGE_COUNT` share the value 2, so a handler must
	 * not test both sets together.
	 */
	public static final int NO_SEND = 0;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int HIDE_IMAGE = 6;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 2;

	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Items per page, used by `createCurrPageData` and sent as `per=` in search URLs.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";

	/**
	 * Parallel to `categoryChild`: the tag at index i names the child list at the same index, so
	 * both are appended together in `onCreate`.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static String APPID;
	public static String APPNAME = "WallpaperBox";
	public static String CACHE_PATH = "";
	public static String DEVICEID;
	public static String VERSION;
	public static String AGENT;
	public static String OS;
	/**
	 * Set by `initClientWH` to 320x480 or 480x720 before anything reads them.
	 */
	public static int DW;
	public static int DH;
	private int status;
	private String urlType;
	private String currUrl;
	private DalvonixProp prop;

	private ArrayList<String> localPhotos;

	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private String recommend_app;
	private String recommend_app_version;

	private String share_app;
	private String share_app_description;
	private String share_app_title;

	private String share_picture_title;
	private String share_picture_description;
	private DBOperate db;

	/**
	 * Ends in "?", so `currURL` appends its parameters directly.
	 */
	private String search_url = "http://search.wallpaper-service.example/search_pics_page.php?";

	private boolean isAdsense;

	@Override
	public void onCreate() {
		super.onCreate();
		this.setDb(new DBOperate(this));
		// Must run before `AGENT` is built, because the agent string includes `DW`x`DH`.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();// 得到手机的系统ID
		PackageInfo packageInfo;
		try {
			packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the lookup fails, `VERSION` stays null and the agent string contains "null".
			VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// `replace` removes every space in one pass, so the body runs at most once; e.g. "Droste
		// Wallpapers" becomes "DrosteWallpapers". Because the test is > 0, a name whose first
		// space is at index 0 is left unchanged.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		// e.g. model "X1", SDK "8" and release "2.2" give "X1_8_2.2".
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		// Format: "4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
		// <wallpaper w>x<h>; <language>)".
		StringBuffer agentb = new StringBuffer();
		agentb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		agentb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		agentb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");

		agentb.append(DEVICEID).append("; ");
		agentb.append(DW).append("x").append(DH).append("; ");
		agentb.append(ww).append("x").append(wh).append("; ");
		agentb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = agentb.toString();

		// Adds the "My" group with Favorites and History at the same time as its tag, keeping the
		// two lists aligned.
		DalvonixApp.categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory cate1 = new DalvonixCategory();
		cate1.setTitle("Favorites");
		myCate.add(cate1);
		DalvonixCategory cate2 = new DalvonixCategory();
		cate2.setTitle("History");
		myCate.add(cate2);
		DalvonixApp.categoryChild.add(myCate);
	}

	/**
	 * In search mode, builds the search URL from the activity's search field text, e.g. text "sky"
	 * and page 2 give "...q=sky&page=2&per=4". Otherwise it concatenates `currUrl`, `urlType` and
	 * "/page_N"; e.g. `urlType` "new" and page 3 end in "new/page_3". Search mode needs
	 * `WallpapersBoxActivity.searchtext` to exist.
	 */
	public String currURL(int pageIndex) {
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer str = new StringBuffer();
			str.append(search_url);
			str.append("q=").append(Uri.encode(
					WallpapersBoxActivity.searchtext.getText().toString()));
			str.append("&page=").append(pageIndex);
			str.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			return str.toString();
		}
		return this.getCurrUrl() + this.getUrlType() + "/page_" + pageIndex;
	}

	/**
	 * Returns the cached list even when it is empty, unlike `getCacheData`; null means no entry
	 * for the URL.
	 */
	public ArrayList<DalvonixWallpaper> currData(int pageIndex) {
		return DalvonixApp.cache.containsKey(currURL(pageIndex)) ? DalvonixApp.cache
				.get(currURL(pageIndex)) : null;
	}

	/**
	 * Pages are 1-based and the end is clamped to the list size; e.g. 10 photos and page 3 give
	 * indexes 8 to 10. The result is a view of `localPhotos`. A page starting past the end, such
	 * as page 4 of 10 photos (start 12), throws `IndexOutOfBoundsException`.
	 */
	public List<String> createCurrPageData(int pageIndex) {
		return this.localPhotos.subList((pageIndex - 1)
				* DalvonixApp.VIEW_PAGE_SIZE,
				(pageIndex * DalvonixApp.VIEW_PAGE_SIZE) > this.localPhotos
						.size() ? this.localPhotos.size()
						: (pageIndex * DalvonixApp.VIEW_PAGE_SIZE));
	}

	private void initClientWH() {
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Only displays under 500 in both dimensions get 320x480; e.g. 480x800 has height ≥ 500
		// and gets 480x720.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	/**
	 * to judge whether there are cache data
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int pageIndex) {
		String url = currURL(pageIndex);
		ArrayList<DalvonixWallpaper> res = null;
		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> pics = DalvonixApp.cache.get(url);
			if (pics != null && pics.size() > 0) {
				res = pics;
			}
		}
		return res;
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
