/*
 * Holds process-wide state for the picture browser. onCreate opens the database, fixes a target
 * screen size, collects device and version details into static fields and a user-agent string, and
 * seeds the category lists with a "My" group. Instance fields track the active screen (status),
 * the current base URL and URL type, and local photo paths. currURL turns these plus a page number
 * into the key for the static URL-keyed cache, which currData and getCacheData read. The remaining
 * getters and setters carry share and recommendation texts set elsewhere.
 */
package com.dalvonix.funnypics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnypics.data.DalvonixCategory;
import com.dalvonix.funnypics.data.DalvonixProp;
import com.dalvonix.funnypics.data.DalvonixWallpaper;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DBOperate;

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
	 * Fixed pool of 10 threads. The queue is unbounded, so tasks beyond 10 wait instead of being
	 * rejected, and the 3-second keep-alive never shrinks the pool because core and maximum sizes
	 * are equal.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	// -----------------全局静态数据
	// 主要用于获取已经加载的数据,如果在此不存在,则需重新加载
	public static final int NO_SEND = 0;
	// 用于加载图片
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	// 显示图片
	public static final int SHOW_IMAGE = 2;
	// 加载过了,但是却没有数据
	public static final int NO_DATA = 3;
	// 隐藏dialog, 错误信息等
	public static final int HIDE_DIALOG = 4;
	// 更换一批
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * 图片缓存
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	// 获取属性配置
	private DalvonixProp prop;
	// ---------------获取服务器端的默认数据
	// 初始化分类
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	/**
	 * Parallel to categoryTag: entry i holds the categories of the group named categoryTag.get(i),
	 * and onCreate appends to both lists together.
	 */
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	// device info
	public static String DEVICEID, VERSION;
	/**
	 * These are not the real screen size: initClientWH sets one of two fixed pairs, 320x480 or
	 * 480x720.
	 */
	public static int DW, DH;// device width and height;
	public static String AGENT, CACHE_PATH = "";
	/**
	 * Replaced in onCreate by the app label with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	/**
	 * VIEW_PAGE_SIZE is the number of pictures per page, used as the search per= value and as the
	 * slice size in createCurrPageData.
	 */
	public static final int SWIPE_MIN_DISTANCE = 100, SWIPE_MAX_OFF_PATH = 250,
			SWIPE_THRESHOLD_VELOCITY = 200, VIEW_PAGE_SIZE = 4;
	public static String APPID;// 标识这个应用
	public static String OS;// 操作系统,用来推荐应用程序
	// 程序当前的url
	private String currUrl;
	// feedback key;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	// 用来设置程序当前正在处理的页面,主要程序列表和我的最爱以及历史记录
	private int status;
	/**
	 * app启动
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * 搜索
	 */
	public static final int APP_STATUS_SEARCH = 2;
	/**
	 * 喜欢
	 */
	public static final int APP_STATUS_FAVORITE = 3;
	/**
	 * 历史
	 */
	public static final int APP_STATUS_HISTORY = 4;
	/**
	 * 分类
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	// 追加url的搜索类型,用来区别追加搜索的关键字,类别,以及图片还是控制动作
	private String urlType;
	// 用来存放本地的图片，主要用在喜欢和历史当中
	private ArrayList<String> localPhotos;
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_title;
	private String share_picture_description;
	private String recommend_app;
	private String recommend_app_title;
	private String recommend_app_description;
	private String recommend_app_version;
	private String recommend_app_icon;
	// 这个放在调整
	private boolean isAdsense;
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	private DBOperate db;
	private String search_url = "http://search.picsource.example/search_pics_page.php?";
	public static final String SAVE_PICTURE = "SavePicture", SET_PICTURE = "SetPicture",
			FAV_PICTURE = "FavPicture", VIEW_CATEGORY = "ViewCategory", VIEW_ALBUM = "ViewAlbum",
			VIEW_PICTURE = "ViewPicture";

	@Override
	public void onCreate() {
		super.onCreate();
		// 创建数据库
		this.setDb(new DBOperate(this));
		// Must run before the agent string below is built, since the agent reads DW and DH.
		initClientWH();
		final TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		// 载入版本信息
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On this failure VERSION stays null, and the agent string below then contains the
			// text "null" in its place.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so the loop body runs at most once; for example
		// "Funny Pics" becomes "FunnyPics".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE; // 操作系统
		int wallpapperW = this.getWallpaperDesiredMinimumWidth();
		int wallpapperH = this.getWallpaperDesiredMinimumHeight();
		StringBuffer agent = new StringBuffer();
		// Builds 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
		// <wallpaper width>x<wallpaper height>; <language>). The DWxDH part is the fixed pair from
		// initClientWH, not the measured screen.
		agent.append("4P_").append(DalvonixApp.APPNAME).append("A/")
				.append(VERSION)
				.append("(")
				.append("Android")
				.append(" ")
				.append(android.os.Build.VERSION.RELEASE)
				.append("; ")
				.append(android.os.Build.MODEL)
				.append(" ")
				.append(android.os.Build.VERSION.SDK)
				.append("; ")
				.append(DEVICEID)
				.append("; ")
				.append(DW)
				.append("x")
				.append(DH)
				.append("; ")
				.append(wallpapperW)
				.append("x")
				.append(wallpapperH)
				.append("; ")
				.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = agent.toString();
		// Adds the built-in "My" group, whose children are two locally made categories, Favorites
		// then History, keeping categoryTag and categoryChild the same length.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory fav = new DalvonixCategory();
		fav.setTitle("Favorites");
		myCate.add(fav);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);
		categoryChild.add(myCate);

	}

	/**
	 * 返回当前列表应该显示的url
	 * 
	 * @param page
	 * @return
	 */
	public String currURL(int page) {
		// Search status builds a query URL from the search box text. Every other status gives
		// currUrl + urlType + "/page_" + page, so currUrl "base/", urlType "hot" and page 3 give
		// "base/hot/page_3".
		String createUrl = null;
		if (this.getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer url = new StringBuffer();
			url.append(search_url);
			// Uri.encode escapes the typed text so spaces or & in it cannot break the query; "red
			// car" becomes "red%20car".
			url.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			url.append("&page=").append(page);
			url.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			createUrl = url.toString();
		} else {
			createUrl = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return createUrl;
	}

	/**
	 * 根据当前的url和页数返回当前是数据
	 * 
	 * @param page
	 * @return
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		// The page URL doubles as the cache key. An entry whose value is null returns null, while
		// an empty list is returned as is; getCacheData treats both as missing.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * 创建当前页的数据 一次显示4
	 * 
	 * @return
	 */
	public List<String> createCurrPageData(int page) {
		// Returns a view of localPhotos, not a copy, covering items (page-1)*4 up to page*4, cut
		// at the list end: with 10 photos, page 3 gives indexes 8 and 9. localPhotos must be set,
		// page must be at least 1, and (page-1)*4 must not exceed the size, or subList throws.
		return this.getLocalPhotos().subList(
				(page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
				page * DalvonixApp.VIEW_PAGE_SIZE > this.getLocalPhotos().size() ? this
						.getLocalPhotos().size()
						: page * DalvonixApp.VIEW_PAGE_SIZE);
	}

	@SuppressWarnings("deprecation")
	private void initClientWH() {
		// 获取客户端尺寸
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Both sides must be under 500 pixels to get the small pair; a 480x800 display has height
		// 800, so it gets 480x720.
		if (display.getHeight() < 500
				&& display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * 获取缓存数据
	 * 
	 * @param page
	 * @return
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> data = null;
		// A cached null or empty list counts as no data, so callers get null for a missing, null
		// or empty entry alike.
		if (cache.containsKey(url)) {
			data = cache.get(url);
			if (data == null || data.size() <= 0) {
				data = null;
			}
		}
		return data;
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
