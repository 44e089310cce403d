/*
 * Holds process-wide state for the wallpaper app. Static caches are keyed by request URL, and a
 * category tree, screen-size buckets and device and user-agent strings are filled once in
 * onCreate. Each instance also keeps browse state (status, base URL, URL type) and server-supplied
 * texts. currURL turns that browse state into a page URL, and currData and getCacheData look that
 * URL up in the shared cache, so status, currUrl and urlType (or the search box text) must be set
 * before a page is requested. A pool of 10 threads over an unbounded queue runs at most 10 tasks
 * at once and queues the rest.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.harrypotterwallpapers.data.DalvonixCategory;
import com.dalvonix.harrypotterwallpapers.data.DalvonixProp;
import com.dalvonix.harrypotterwallpapers.data.DalvonixWallpaper;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DBOperate;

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
 * 应用程序全局数据管理,用于存放公共属性(版本号，DeviceID等)
 * 
 * 获取方法AppwillApp.xxx
 */
public class DalvonixApp extends Application {

	/**
	 * Vector synchronizes each single add or remove, so separate threads can queue URLs without
	 * their own locking.
	 */
	public static final Vector<String> runUrls = new Vector<String>();// 将要执行的连接

	/**
	 * Maps a page URL produced by currURL to the wallpapers fetched for it. Each get or put is
	 * synchronized, but the containsKey-then-get pairs below are two separate calls.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	/**
	 * Unlike cache, this map is a plain HashMap with no synchronization.
	 */
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * initClientWH sets these to one of two fixed sizes, not the real display size. GetImageList
	 * uses DH as the full-picture size token.
	 */
	public static int DW, DH;// 分别为屏幕宽度和高度像素

	public static final int SWIPE_MIN_DISTANCE = 100;

	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * categoryTag and categoryChild are parallel lists: the label at index i heads the category
	 * list at index i. onCreate seeds index 0 with "My" and its Favorites and History entries.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();// 类别

	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * These defaults hold until onCreate replaces them. APPNAME becomes the app string resource
	 * with its spaces removed.
	 */
	public static String AGENT, CACHE_PATH = "", DEVICEID, VERSION, OS, APPNAME = "WallpaperBox",
			// 应用名称
 APPID;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public final static int WILL_DOWNLOAD_IMAGE = 1;
	public final static int WILL_LOAD_PAGE_COUNT = 2;
	public final static int SHOW_IMAGE = 2;
	public final static int CHANGE_ONE = 5;
	public final static int NO_SEND = 0;
	public final static int NO_DATA = 3;
	public final static int HIDE_DIALOG = 4;
	public final static int HIDE_IMAGE = 6;
	public final static int CHANGE_PICTURE_STATUE = 7;

	/**
	 * Takes one of the APP_STATUS_* values. currURL only tests for APP_STATUS_SEARCH; every other
	 * value uses the currUrl/urlType form.
	 */
	private int status; // 状态标志 (1:首页,2:搜索,3:收藏,4:最近,5:类别)
	private String urlType;

	@Override
	public void onCreate() {
		super.onCreate();
		// The database helper is created first, so getDb returns it once the application has been
		// created.
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is later embedded in AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId();
		// If the package lookup fails, VERSION stays null, and the AGENT built below then contains
		// the text "null" in its place.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// replace strips every space in one pass, so this loop runs at most once whenever a space
		// appears after the first character.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = this.getPackageName();

		// Built as model_sdk_release, for example "MODEL_8_2.2".
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int wWidth = this.getWallpaperDesiredMinimumWidth();
		int wHeight = this.getWallpaperDesiredMinimumHeight();

		// AGENT has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper width>x<height>; <language>), for example "...; 480x720;
		// 960x800; en)".
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/")
				.append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE)
				.append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(wWidth).append("x").append(wHeight).append("; ");
		sb.append(Locale.getDefault().getLanguage())
				.append(")");
		AGENT = sb.toString();

		// Seeds the fixed "My" group before any server categories are added, so it always sits at
		// index 0.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory myfav = new DalvonixCategory();
		myfav.setTitle("Favorites");
		myCate.add(myfav);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);

		categoryChild.add(myCate);

	}

	/**
	 * Page size used for the per= value of search URLs and for slicing localPhotos in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	private DalvonixProp prop;
	private String currUrl;
	private DBOperate db;

	/**
	 * Builds the URL of one page for the current mode, and that URL is also the cache key. In
	 * search mode, text "harry potter" with page 2 becomes q=harry%20potter&page=2&per=4 after the
	 * search prefix. Otherwise, for example, currUrl "base/" + urlType "new" + page 3 gives
	 * "base/new/page_3". A null currUrl or urlType becomes the text "null" inside the URL.
	 */
	public String currURL(int page) {
		String url = "";
		if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns the cached list, which may be empty, or null when there is no entry. currURL is
	 * evaluated twice here.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * Pages are 1-based. With 10 local photos and a page size of 4, page 3 gives subList(8, 10),
	 * the last two. The result is a view backed by localPhotos, and page must be at least 1 with
	 * (page-1)*4 not past the list size.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE);
	}

	/**
	 * 通过WindowManager获得客户端宽高
	 */
	private void initClientWH() {
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = manager.getDefaultDisplay();

		// Only when both sides are under 500 is 320x480 chosen. Any larger screen, such as
		// 480x800, is treated as 480x720.
		if (dis.getHeight() < 500 && dis.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * 获取当前缓存数据
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		// Returns null both when the URL is absent and when its list is empty, so callers treat an
		// empty page the same as an unfetched one.
		ArrayList<DalvonixWallpaper> beans = null;
		String url = currURL(page);
		if (cache.containsKey(url)) {
			beans = cache.get(url);
		}

		if (beans != null && beans.size() > 0) {
			return beans;
		}
		return null;
	}

	private String recommend_app;
	private String recommend_app_title;
	private String recommend_app_description;
	private String recommend_app_version;
	private String recommend_app_icon;

	private String share_app;
	private String share_app_title;
	private String share_app_description;

	private String share_picture_title;
	private String share_picture_description;

	/**
	 * Stays null until setLocalPhotos is called, and createCurrPageData slices it.
	 */
	private ArrayList<String> localPhotos;
	/**
	 * False until setAdsense is called.
	 */
	private boolean isAdsense;
	/**
	 * The prefix ends in '?', so currURL appends "q=" directly after it.
	 */
	private String search_url = "http://search.vendor.example/search_pics_page.php?";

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

	// 控制最大线程池数目为10
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue());

}
