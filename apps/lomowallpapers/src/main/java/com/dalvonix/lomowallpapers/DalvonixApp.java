/*
 * onCreate fills the static device facts, builds AGENT from them and adds a My group (Favorites,
 * then History) to the category lists. Page lists live in the static cache, keyed by the URL that
 * currURL builds from status, currUrl and urlType, or from the search box text in search mode.
 * currData and getCacheData therefore find a page only if other code stored it under that exact
 * key while the same mode and URL fields were set. createCurrPageData slices localPhotos into
 * pages of VIEW_PAGE_SIZE. The remaining instance fields are plain values that other code sets and
 * reads.
 */
package com.dalvonix.lomowallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lomowallpapers.data.DalvonixCategory;
import com.dalvonix.lomowallpapers.data.DalvonixProp;
import com.dalvonix.lomowallpapers.data.DalvonixWallpaper;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DBOperate;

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

/**
 * Process-wide state: page caches keyed by request URL, device facts used in AGENT, the current
 * browsing mode, and settings loaded from the server.
 */
public class DalvonixApp extends Application {
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final int HIDE_IMAGE = 6;
	private DalvonixProp prop;
	public static final int CHANGE_ONE = 5;
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	
	/**
	 * Browsing modes kept in status; only APP_STATUS_SEARCH changes how currURL builds its URL.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	
	public static final int NO_DATA = 3;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	/**
	 * Photos per page: sent as per= in search URLs and used as the slice size in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_SEND = 0;
	public static final int HIDE_DIALOG = 4;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Set by initClientWH to 320x480 or 480x720 before AGENT is built.
	 */
	public static int DW;
	public static int DH;
	/**
	 * Filled in onCreate and null until it runs.
	 */
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	public static String APPID;
	public static String AGENT;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Parallel lists: categoryTag.get(i) names the group whose children are categoryChild.get(i);
	 * onCreate appends the My group to each.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * Core and maximum sizes are both 10, so the 3 second keep-alive never applies. Extra tasks
	 * wait in the unbounded queue and are never rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Ends with '?', so currURL appends q= directly.
	 */
	private String search_url = "http://search.picturefinder.example/search_pics_page.php?";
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
	/**
	 * currURL joins currUrl and urlType with no separator: currUrl X and urlType _LATEST give
	 * X_LATEST/page_2 for page 2.
	 */
	private String urlType;
	private String currUrl;
	/**
	 * Paged by createCurrPageData; null until setLocalPhotos is called.
	 */
	private ArrayList<String> localPhotos;
	private boolean isAdsense;
	public static String CACHE_PATH = "";
	private DBOperate db;
	public static String APPNAME = "WallpaperBox";
	/**
	 * Starts at 0, which matches no APP_STATUS value, until setStatus is called.
	 */
	private int status;
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before AGENT is built, because DW and DH go into it.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// DEVICEID is appended to AGENT as read; a null id appends the text null.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the lookup fails, VERSION stays null and AGENT reads null after 'A/'.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		// APPNAME is appended unescaped into the market referrer and the AGENT string, so spaces
		// are stripped from it.
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so the loop body runs at most once.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		// A device with model X, SDK 8 and release 2.2 gives X_8_2.2.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		// The wallpaper minimum size is placed after DW x DH in AGENT.
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Example result: "4P_NameA/1.0(Android 2.2; MODEL 8; DEVICEID; 480x720; 960x800; en)",
		// where 480x720 is DW x DH and 960x800 is the wallpaper minimum size.
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

		// for group
		categoryTag.add("My");
		// Favorites is child 0 and History is child 1 of the My group.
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
	 * In search mode, text 'red car' on page 2 gives search_url + q=red%20car&page=2&per=4. The
	 * text is read from the static WallpapersBoxActivity.searchtext, so that view must already
	 * exist. Otherwise the result is currUrl + urlType + /page_ + page.
	 */
	public String currURL(int page) {
		String s;
		if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			s = sb.toString();
		} else {
			s = new StringBuffer().append(getCurrUrl()).append(getUrlType())
					.append("/").append("page_").append(page).toString();
		}
		return s;
	}

	/**
	 * Returns null when the page is not cached. currURL is computed twice, so status and URL
	 * fields must not change in between.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * page is 1-based, with 4 photos per page. With 10 photos, page 2 gives subList(4, 8) and page
	 * 3 gives subList(8, 10). (page - 1) * 4 must not exceed the list size, or subList throws. The
	 * result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos
				.subList((page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
						page * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
								.size()
								: page * DalvonixApp.VIEW_PAGE_SIZE);
	}

	/**
	 * Both sides under 500 px select 320x480, anything else 480x720. DH later sets the full
	 * picture size token.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// Both sides must be under 500, so a 480x800 screen gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	/**
	 * Unlike currData, a cached but empty list also yields null.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int curr) {
		ArrayList<DalvonixWallpaper> list = null;
		String url = currURL(curr);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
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
