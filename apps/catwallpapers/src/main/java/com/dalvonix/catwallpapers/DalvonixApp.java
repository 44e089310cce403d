/*
 * Runs once per process to fill static device and app descriptors: device id, version, OS string,
 * screen bucket DW/DH and a user-agent string. It also seeds the category lists with a "My" group
 * holding Favorites and History. Each instance holds navigation state (status, base URL, URL type,
 * local photo list). currURL, currData, getCacheData and createCurrPageData combine that state to
 * build page URLs, look pages up in the static URL-keyed cache and slice local photos. AGENT
 * embeds DW, DH and VERSION, so those must be set before it is built. The recommend and share
 * fields are plain holders.
 */
package com.dalvonix.catwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.catwallpapers.data.DalvonixCategory;
import com.dalvonix.catwallpapers.data.DalvonixProp;
import com.dalvonix.catwallpapers.data.DalvonixWallpaper;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DBOperate;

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

	public static String DEVICEID;

	/**
	 * Stays empty until initApplication sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";

	/**
	 * Replaced in initApplication by R.string.app with its spaces removed. It appears in AGENT and
	 * in the referrer built by AlertActivity.
	 */
	public static String APPNAME = "WallpaperBox";

	public static String VERSION;

	public static String OS;

	public static String APPID;

	public static String AGENT;

	/**
	 * These are not the real screen size but one of two buckets, 320x480 or 480x720, chosen by
	 * initClientWH.
	 */
	public static int DW, DH;

	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once and the rest wait. The 3-second keep-alive only affects threads above the core count,
	 * which this pool never creates.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public final static Vector<String> runUrls = new Vector<String>();

	/**
	 * Keys are the exact strings produced by currURL. A lookup only hits when status, base URL,
	 * type and page all match the values used when the entry was stored.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

	/**
	 * Unlike cache, this is a plain HashMap with no synchronization.
	 */
	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Items per page. createCurrPageData slices by it, and search URLs send it as the per
	 * parameter.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	/**
	 * These codes are not all distinct: WILL_LOAD_PAGE_COUNT and SHOW_IMAGE are both 2, so a
	 * switch over these values treats them as one case.
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int SHOW_IMAGE = 2;
	public static final int HIDE_DIALOG = 4;
	public static final int NO_SEND = 0;
	public static final int NO_DATA = 3;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;

	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";

	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds its result; every other status takes the
	 * base-URL branch.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	private String currUrl;
	/**
	 * Ends in "?" so currURL can append its query pairs directly.
	 */
	private String search_url = "http://search.example/search_pics_page.php?";
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	private DBOperate db;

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

	/**
	 * The two lists run in parallel: the heading at index i of categoryTag belongs to the group at
	 * index i of categoryChild. initApplication adds "My" with Favorites and History as entry 0.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	private boolean isAdsense;

	@Override
	public void onCreate() {
		super.onCreate();
		initApplication();
	}

	private void initApplication() {
		// The database helper is created first so it is available whatever the later setup steps
		// do.
		setDb(new DBOperate(this));

		// This must run before AGENT is built, because the agent embeds DW x DH.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		DalvonixApp.DEVICEID = mTelephonyMgr.getDeviceId();

		// If the package lookup fails, the error is only logged, VERSION stays null and AGENT
		// contains "null" in its place.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			DalvonixApp.VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			AWLog.e("ini System err :" + e1.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so the loop body runs at most once. A name
		// whose only space is at index 0 keeps it, because the test requires an index above 0.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();

		// For example, model "X", SDK "8" and release "2.2" give "X_8_2.2".
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();

		// For example, this builds "4P_WallpaperBoxA/1.0(Android 2.2; X 8; <device id>; 480x720;
		// 960x800; en)". The order of parts is fixed by these appends.
		StringBuffer str = new StringBuffer();
		str.append("4P_").append(APPNAME).append("A/").append(VERSION);
		str.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		str.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		str.append(DEVICEID).append("; ");
		str.append(DW).append("x").append(DH).append("; ");
		str.append(ww).append("x").append(wh).append("; ");
		str.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = str.toString();

		// Application.onCreate runs once per process, so the static lists get exactly one "My"
		// group here.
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
	 * page is used as the page number. In search mode this reads
	 * WallpapersBoxActivity.searchtext, so that view must exist; otherwise base "a/", type "b" and
	 * page 3 give "a/b/page_3".
	 */
	public String currURL(int page) {
		String url = null;
		// The search branch ignores currUrl and urlType. Uri.encode percent-encodes the query, so
		// text "cat" with page 2 gives ...q=cat&page=2&per=4, and "cute cat" becomes "cute%20cat".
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

	public ArrayList<DalvonixWallpaper> currData(int page) {
		// Returns null when the URL is absent or its stored value is null. An empty list is
		// returned as is, unlike getCacheData.
		return cache.containsKey(currURL(page)) ? cache
				.get(currURL(page)) : null;
	}

	/**
	 * Pages are 1-based. With 10 photos, page 2 gives subList(4,8) and page 3 gives subList(8,10),
	 * with the end clamped to the size. Page 0, or a page whose start passes the size, makes
	 * subList throw IndexOutOfBoundsException. localPhotos must be set first, and the result is a
	 * view backed by that list.
	 */
	public List<String> createCurrPageData(int pageNum) {
		return localPhotos.subList((pageNum - 1) * VIEW_PAGE_SIZE, pageNum
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: pageNum * VIEW_PAGE_SIZE);
	}

	/**
	 * ini the client's width and height
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Only when both sides are under 500 is the small bucket used. A 320x480 display gives
		// 320x480, while 480x800 gives 480x720 because its height is 500 or more.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	/**
	 * Returns null both when the URL is missing and when its entry is null or empty, so a non-null
	 * result always has at least one wallpaper.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(url)) {
			beans = cache.get(url);
			if (beans == null || beans.size() <= 0)
				return null;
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
	 * Together with setCurrUrl and setUrlType, this selects what currURL returns and therefore
	 * which cache entries are read.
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
