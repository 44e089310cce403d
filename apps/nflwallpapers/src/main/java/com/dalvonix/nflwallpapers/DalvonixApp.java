/*
 * Holds process-wide state for the wallpaper app: device and build facts gathered once at startup,
 * a user-agent string, screen-size classes, a shared worker pool and static caches of wallpaper
 * pages and category groups. Startup must set DW and DH before AGENT is built, since the agent
 * embeds them. Browse state (status, currUrl, urlType) decides how currURL forms a page address,
 * and that address is the key for the lookups in currData and getCacheData. Local photo paths are
 * paged in blocks of VIEW_PAGE_SIZE by createCurrPageData.
 */
package com.dalvonix.nflwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.nflwallpapers.data.DalvonixCategory;
import com.dalvonix.nflwallpapers.data.DalvonixProp;
import com.dalvonix.nflwallpapers.data.DalvonixWallpaper;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DBOperate;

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

	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static String AGENT;
	public static String APPID;
	public static String VERSION;
	public static String OS;
	public static String DEVICEID;
	// 屏宽
	public static int DW;
	// 屏高
	public static int DH;

	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 2;

	/**
	 * Items per page: both the per= search parameter in currURL and the block size in
	 * createCurrPageData use it.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int NO_SEND = 0;

	private DalvonixProp prop;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static String APPNAME = "WallpaperBox";
	public static String CACHE_PATH = "";

	// when running
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Because the LinkedBlockingQueue is unbounded, the pool never grows past its 10 core threads
	 * and extra tasks wait in the queue; the 3-second keep-alive applies only to threads above the
	 * core count, so no thread times out.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Wallpaper lists keyed by the full URL string that currURL builds for a page.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the tag at index i names the group at the
	 * same index of categoryChild, and onCreate adds both entries for the "My" group together to
	 * keep them aligned.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	private ArrayList<String> localPhotos;
	private String currUrl;
	/**
	 * Compared with the APP_STATUS_* constants; in this class only APP_STATUS_SEARCH changes
	 * behaviour, switching currURL to the search address, while urlType is placed between currUrl
	 * and "/page_N" in browse addresses.
	 */
	private int status;
	private String urlType;
	/**
	 * Ends in ? so currURL can append the q= parameter directly.
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	private DBOperate db;

	// share app
	private String share_app;
	private String share_app_title;
	private String share_app_description;

	// share picture
	private String share_picture_title;
	private String share_picture_description;

	// recommend app
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;

	private boolean isAdsense;

	public void onCreate() {
		super.onCreate();
		this.setDb(new DBOperate(this));

		// 初始化客户端的屏宽屏高
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();

		// If the package lookup fails, VERSION stays null and StringBuffer.append writes the text
		// "null" into AGENT.
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);

		// Spaces are removed because APPNAME goes raw into AGENT and into the market referrer in
		// AlertActivity; replace drops every space in one pass, e.g. "Wallpaper Box" becomes
		// "WallpaperBox".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = this.getPackageName();

		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();

		// Builds the agent as 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper min width>x<height>; <language>), where DW and DH are the
		// size classes from initClientWH, not the real pixel size.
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

		// 初始化自己的收藏与历史分类的文件夹
		categoryTag.add("My");

		// The "My" group holds two placeholder categories, Favorites then History, with only a
		// title set.
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites = new DalvonixCategory();
		favorites.setTitle("Favorites");
		myCate.add(favorites);

		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);

		categoryChild.add(myCate);
	}

	/**
	 * The result also serves as the cache key. In search mode, page 3 gives search_url +
	 * "q=<search box text, URL-encoded>&page=3&per=4", read from
	 * WallpapersBoxActivity.searchtext. Otherwise page 3 gives currUrl + urlType + "/page_3".
	 */
	public String currURL(int page) {
		String url = "";
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns the stored list for the page's URL even when that list is empty, and null only when
	 * the key is absent; getCacheData instead treats an empty or null entry as absent.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(currURL(page))) {
			beans = cache.get(currURL(page));
		}
		return beans;
	}

	/**
	 * Pages are 1-based and the end index is clamped to the list size: with 10 local photos, page
	 * 3 gives subList(8, 10), two items. (page - 1) * VIEW_PAGE_SIZE must not exceed the size, so
	 * page 4 of 10 photos (start 12) or page 0 throws IndexOutOfBoundsException; the result is a
	 * view backed by localPhotos.
	 */
	public List<String> createCurrPageData(final int page) {

		return localPhotos.subList(
				(page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
				(page) * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
						.size() : (page) * DalvonixApp.VIEW_PAGE_SIZE);
	}

	/**
	 * Chooses one of two fixed size classes rather than the real resolution: only when both
	 * display sides are under 500 does it pick 320x480, so a 480x800 screen (height 800) gets
	 * 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) DalvonixApp.this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	/**
	 * Returns null both when the URL has no entry and when its list is null or empty, so a
	 * non-null result always holds at least one wallpaper.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(url)) {
			beans = cache.get(url);
			if (beans == null || beans.size() <= 0) {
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
