/*
 * Holds process-wide state for the wallpaper app. onCreate fills static device and identity
 * values: device id, version name, cache directory, a space-free app name, an OS string, a
 * user-agent string and a target screen size. It also seeds the category lists with a "My" group
 * holding Favorites and History. Setters store the current listing URL, URL type and status, and
 * currURL combines them with a page number into the key for the shared wallpaper cache, which
 * currData and getCacheData read. A fixed ten-thread pool is exposed for background work.
 */
package com.dalvonix.illusionpics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.DalvonixProp;
import com.dalvonix.illusionpics.data.DalvonixWallpaper;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DBOperate;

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
	 * Paged by createCurrPageData; within this class only setLocalPhotos assigns it, so it is null
	 * until that is called.
	 */
	private ArrayList<String> localPhotos;
	 
	// 更换壁纸状态
	public final static int CHANGE_PICTURE_STATUE = 7;
	// 更换壁纸成功
	public final static int CHANGE_ONE = 5;

	public static final int VIEW_PAGE_SIZE = 4;// 显示页面尺寸

	// 下载图片
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	/**
	 * WILL_LOAD_PAGE_COUNT and SHOW_IMAGE share the value 2, so a single switch cannot list both
	 * as separate cases.
	 */
	public static final int WILL_LOAD_PAGE_COUNT = 2;

	// 显示图片
	public static final int SHOW_IMAGE = 2;

	public static final int NO_SEND = 0;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int HIDE_IMAGE = 6;

	/**
	 * Both are 0 until onCreate runs initClientWH, which sets them to 320x480 or 480x720.
	 */
	public static int DW;
	public static int DH;

	/**
	 * Values for status; only APP_STATUS_SEARCH changes how currURL builds its key.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String SAVE_PICTURE = "SavePicture";

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static String DEVICEID;// 设备
	public static String VERSION;// 版本
	public static String CACHE_PATH = "";// cache path
	public static String OS;// android version
	/**
	 * Default used only until onCreate replaces it with the app string resource, stripped of
	 * spaces.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String AGENT;

	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keyed by the string currURL returns. The synchronized wrapper locks each get, put or
	 * containsKey on its own, so a containsKey followed by a get is two separate locked calls.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are filled in step, so index i of categoryTag names the group
	 * whose entries sit at index i of categoryChild.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	private String currUrl;
	private int status;
	private String urlType;

	// setting
	private DalvonixProp prop;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;

	// share app
	private String share_app;
	private String share_app_description;
	private String share_app_title;

	// share picture

	private String share_picture_title;
	private String share_picture_description;
	private boolean isAdsense;

	/**
	 * Base for search queries; currURL appends q, page and per after the trailing '?'.
	 */
	private String search_url = "http://images.example/search_pics_page.php?";

	/**
	 * Core and maximum size are both ten and the queue is unbounded, so the pool never grows past
	 * ten threads and extra tasks wait in the queue. The 3-second keep-alive only affects threads
	 * above the core size, and there are none.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before AGENT is built, because the agent string embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, VERSION stays null and the agent string contains the text
			// "null" in its place.
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes spaces so the name can go into the agent string and the store referrer, e.g.
		// "Wallpaper Box" becomes "WallpaperBox".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = android.os.Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		// The wallpaper size the system asks for, written after the screen size in the agent
		// string.
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// The built agent has the shape 4P_<name>A/<version>(Android <release>; <model> <sdk>;
		// <device id>; 480x720; <wallpaper w>x<wallpaper h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ");
		sb.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ");
		sb.append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x");
		sb.append(DH).append("; ");
		sb.append(ww).append("x");
		sb.append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage());
		sb.append(")");
		AGENT = sb.toString();
		// These lists are appended to, not reset, so "My" is at index 0 only when onCreate is the
		// first to fill them.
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
	 * In search mode the key is built from the live search box text, URL-encoded. Searching
	 * "cat" on page 2 gives ...q=cat&page=2&per=4. Otherwise it is currUrl + urlType + "/page_2".
	 */
	public String currURL(int page) {
		String s;
		if (this.getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// This branch reads the search box through a static field of WallpapersBoxActivity, so
			// that field must be set before a search-mode key is built.
			String searchtext = WallpapersBoxActivity.searchtext.getText()
					.toString();
			sb.append("q=").append(Uri.encode(searchtext));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			s = sb.toString();
		} else {
			s = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return s;
	}

	/**
	 * Returns whatever is stored, even an empty list, whereas getCacheData treats empty as a miss.
	 * currURL runs twice here, so in search mode the search box is read twice.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}

	/**
	 * Pages are 1-based and VIEW_PAGE_SIZE long, and only the end index is clamped to the list
	 * size. With 10 photos, page 3 gives subList(8, 10), which is two items. The start is not
	 * clamped, so page must satisfy (page - 1) * 4 <= size or subList throws. The result is a view
	 * backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE,
				(page) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
						.size() : (page) * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 pixels to get the small 320x480 target. A 480x854 screen
		// fails the test and gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DH = 480;
			DW = 320;
		} else {
			DH = 720;
			DW = 480;
		}
	}

	/**
	 * A null or empty cached list counts as a miss and gives null, so callers only ever receive a
	 * non-empty list.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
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
