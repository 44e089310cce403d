/*
 * Application object holding process-wide state. onCreate fills the static device fields (screen
 * class, device ID, version, cache path, space-free app name, OS and user-agent string) and seeds
 * the category lists with a "My" group. Until onCreate runs, these fields keep their defaults. At
 * run time, status, currUrl and urlType decide which page URL currURL builds. That URL is the key
 * into the shared wallpaper cache read by currData and getCacheData. Local photos are paged
 * separately, in slices of VIEW_PAGE_SIZE.
 */
package com.dalvonix.nbawallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.nbawallpapers.data.DalvonixCategory;
import com.dalvonix.nbawallpapers.data.DalvonixProp;
import com.dalvonix.nbawallpapers.data.DalvonixWallpaper;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DBOperate;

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

	private DBOperate db;

	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";

	public static final int SHOW_IMAGE = 2;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;

	/**
	 * The value 4 is also written out directly as per=4 in currURL; change both together.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	public static final int NO_SEND = 0;

	/**
	 * Set only by initClientWH, to 320x480 or 480x720. DataCenter.GetImageList uses DH to size
	 * full pictures.
	 */
	public static int DW;
	public static int DH;
	public static String VERSION;
	public static String DEVICEID;
	/**
	 * User-agent string built at the end of onCreate from the other device fields.
	 */
	public static String AGENT;
	public static String OS;

	public static String APPID;// 包名
	private String currUrl;
	private String urlType;

	public static final Vector<String> runUrls = new Vector<String>();

	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so extra tasks wait in the
	 * queue instead of being rejected. The 3-second keep-alive never applies, because no thread
	 * exceeds the core size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Keyed by the page URL that currURL returns. The map is synchronized so pool threads and the
	 * UI can read and write it together.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

	private String search_url = "http://search.wallpaper-app.example/search_pics_page.php?";

	// 缓存页码
	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Parallel to categoryChild: tag i labels the category list at index i. onCreate adds "My" and
	 * its list together so the two stay aligned.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();

	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static String CACHE_PATH = "";

	private boolean isAdsense;

	private ArrayList<String> localPhotos;

	/**
	 * currURL only tests for APP_STATUS_SEARCH. Every other value, including the initial 0, uses
	 * the category URL form.
	 */
	public final static int APP_STATUS_LAUNCHER = 1;
	public final static int APP_STATUS_SEARCH = 2;
	public final static int APP_STATUS_FAVORITE = 3;
	public final static int APP_STATUS_HISTORY = 4;
	public final static int APP_STATUS_CATEGORY = 5;

	private int status;

	/**
	 * Default until onCreate replaces it with the app string resource with its spaces removed.
	 * AlertActivity puts it in the referrer.
	 */
	public static String APPNAME = "WallpaperBox";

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

	private DalvonixProp prop;

	public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	// touch 左右滑动翻页
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public void onCreate() {
		super.onCreate();

		// Created first so the database helper is available before the rest of the startup work.
		db = new DBOperate(this);

		// Must run before AGENT is built, since AGENT includes DW and DH.
		initClientWH();

		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If the device reports no ID, DEVICEID is null and the text "null" ends up in AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// On a lookup failure VERSION stays null, and AGENT then contains "null".
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so the body runs at most once. For example,
		// "NBA Wallpapers" becomes "NBAWallpapers".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();

		// Model, SDK level and release joined by underscores.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		// 获取当前设定的壁纸尺寸信息（系统属性值）
		int desiredWidth = getWallpaperDesiredMinimumWidth();
		int desiredHeight = getWallpaperDesiredMinimumHeight();

		// The result has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceId>; <DW>x<DH>; <wallpaper width>x<height>; <language>).
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ").append(DW).append("x").append(DH)
				.append("; ");
		sb.append(desiredWidth).append("x").append(desiredHeight).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

		// Seeds the first group with Favorites and History entries, which carry only a title.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favor = new DalvonixCategory();
		favor.setTitle("Favorites");
		myCate.add(favor);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);

		categoryChild.add(myCate);

	}

	public String currURL(int page_num) {
		String url;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page_num);
			sb.append("&per=4");
			url = sb.toString();
		} else {

			url = getCurrUrl() + getUrlType() + "/page_" + page_num;
		}
		return url;
	}

	/**
	 * Returns the cached list for the current page, which may be empty, or null when the URL is
	 * absent. The URL is built twice, so status and the search text must not change in between.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page_num) {
		ArrayList<DalvonixWallpaper> obj = null;
		// 判断当前数据是否在缓存中
		if (cache.containsKey(currURL(page_num))) {
			obj = cache.get(currURL(page_num));
		}
		return obj;

	}

	/**
	 * Pages are 1-based. With 10 photos, page 3 gives subList(8, 10). Page 4, or page 0, gives an
	 * out-of-range start and throws. The result is a view backed by localPhotos, and
	 * setLocalPhotos must have been called first.
	 */
	public List<String> createCurrPageData(int pageNum) {
		return localPhotos.subList((pageNum - 1) * VIEW_PAGE_SIZE, pageNum
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : pageNum * VIEW_PAGE_SIZE);
	}

	/**
	 * A display under 500 pixels on both sides counts as 320x480. Anything larger, such as
	 * 480x800, is treated as 480x720.
	 */
	private void initClientWH() {

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// HVGA 320*480
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}

	}

	/**
	 * Like currData, but an empty or null cached list is also reported as null so the caller loads
	 * the page again.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page_num) {
		ArrayList<DalvonixWallpaper> obj = null;
		String cUrl = currURL(page_num);
		if (cache.containsKey(cUrl)) {
			obj = cache.get(cUrl);
			if (obj == null || obj.size() < 1) {
				obj = null;
			}
		}
		return obj;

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
