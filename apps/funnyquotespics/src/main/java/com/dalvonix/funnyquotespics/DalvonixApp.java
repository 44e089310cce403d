/*
 * Holds process-wide state for the wallpaper browser: onCreate fills static device facts (screen
 * size bucket, device id, app version, User-Agent), the cache directory and the built-in "My"
 * category group, which other classes then read directly. Instance fields hold settings copied in
 * through setters and the current browsing state (status, base URL, type, local photo list).
 * currURL turns that state plus a page number into the URL that serves both as the address to
 * fetch and as the key into the shared page cache, which currData and getCacheData read back. The
 * statics hold their defaults until onCreate has run, so nothing should read them earlier.
 */
package com.dalvonix.funnyquotespics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnyquotespics.data.DalvonixCategory;
import com.dalvonix.funnyquotespics.data.DalvonixProp;
import com.dalvonix.funnyquotespics.data.DalvonixWallpaper;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DBOperate;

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
	 * 屏幕宽度
	 */
	public static int DW;
	/**
	 * 屏幕高度
	 */
	public static int DH;
	/**
	 * 设备唯一标识
	 */
	public static String DEVICEID;
	/**
	 * ANROID手机系统版本
	 */
	public static String OS;
	/**
	 * 手机安装的客户端程序的版本信息
	 */
	public static String VERSION;
	/**
	 * User-Agent
	 */
	public static String AGENT;
	/**
	 * 应用程序唯一标识
	 */
	public static String APPID;
	/**
	 * 缓存文件夹目录
	 */
	public static String CACHE_PATH = "";
	/**
	 * 应用程序名称
	 */
	public static String APPNAME = "WallpaperBox";
	
	/**
	 * Constant value kept as written; nothing in this class reads it.
	 */
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * 快速滑动图片操作的最大偏移
	 */
	public static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * 快速滑动图片操作的最小距离
	 */
	public static final int SWIPE_MIN_DISTANCE = 100;
	/**
	 * 快速滑动图片操作的速度阈值
	 */
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * 用户操作查看图片
	 */
	public static final String VIEW_PICTURE = "ViewPicture";
	/**
	 * 用户操作设置图片操作
	 */
	public static final String SET_PICTURE = "SetPicture";
	/**
	 * 用户操作保存图片操作
	 */
	public static final String SAVE_PICTURE = "SavePicture";
	/**
	 * 用户操作收藏图片操作
	 */
	public static final String FAV_PICTURE = "FavPicture";
	/**
	 * 用户操作取消收藏图片操作
	 */
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	/**
	 * 用户操作选择相册操作
	 */
	public static final String VIEW_ALBUM = "ViewAlbum";
	/**
	 * 用户操作选择分类图片操作
	 */
	public static final String VIEW_CATEGORY = "ViewCategory";

	/**
	 * 无发送状态
	 */
	public static final int NO_SEND = 0;

	/**
	 * 预下载图片form position
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 1;

	/**
	 * 预加载数据page count
	 */
	public static final int WILL_LOAD_PAGE_COUNT = 2;

	/**
	 * 无数据
	 */
	public static final int NO_DATA = 3;
	/**
	 * 显示图片
	 */
	public static final int SHOW_IMAGE = 2;
	/**
	 * 隐藏对话框
	 */
	public static final int HIDE_DIALOG = 4;
	/**
	 * 隐藏图片
	 */
	public static final int HIDE_IMAGE = 6;
	/**
	 * 快翻一张
	 */
	public static final int CHANGE_ONE = 5;
	/**
	 * 改变当前图片的select状态
	 */
	public static final int CHANGE_PICTURE_STATUE = 7;

	/**
	 * 需要下载的连接容器
	 */
	public static final Vector<String> runUrls = new Vector<String>();

	/**
	 * Items per page; the search URL's "per" parameter and the local-photo paging in
	 * createCurrPageData both use it.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * 图片List缓存容器
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

	/**
	 * 初始化状态
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * 搜索状态
	 */
	public static final int APP_STATUS_SEARCH = 2;
	/**
	 * 收藏状态
	 */
	public static final int APP_STATUS_FAVORITE = 3;
	/**
	 * 历史状态
	 */
	public static final int APP_STATUS_HISTORY = 4;
	/**
	 * 列表状态
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	
	/**
	 * 分页缓存
	 */
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	/**
	 * Runs in step with categoryChild: entry i of categoryTag labels group i of categoryChild.
	 * onCreate puts "My" at index 0 with its two fixed entries, so server categories must be
	 * appended after it.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	/**
	 * Fixed pool of 10 threads with an unbounded queue, so extra tasks wait rather than being
	 * rejected; the 3-second keep-alive does nothing because core and maximum sizes are equal.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private DalvonixProp prop;

	private String currUrl;
	/**
	 * Compared against the APP_STATUS_* values; only APP_STATUS_SEARCH changes how currURL builds
	 * its URL.
	 */
	private int status;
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
	
	private boolean isAdsense;
	private String urlType;
	private ArrayList<String> localPhotos;

	private DBOperate db;
	
	private String search_url = "http://search.wallpaperbox.example/"
			+ "search_pics_page.php?";

	@Override
	public void onCreate() {
		super.onCreate();
		// The database helper is created first so it exists for anything that uses getDb after
		// start-up.
		setDb(new DBOperate(this));
		// 获取手机屏幕宽度和高度
		initClientWH();
		/**
		 * 获取手机基本系统信息
		 * */
		// 获取设备唯一信息
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Can be null, for example on devices without telephony; it is then appended to the
		// User-Agent as "null".
		DEVICEID = mTelephonyMgr.getDeviceId();
		// 获取客户端版本信息
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// Stays null if the package lookup fails; the failure is only logged.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes the spaces so the name can be placed unescaped in the User-Agent and in the
		// referrer built by AlertActivity.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		// The launcher's requested wallpaper size, reported in the User-Agent next to the DW x DH
		// bucket.
		int wallpaperWidth = this.getWallpaperDesiredMinimumWidth();
		int wallpaperHeight = this.getWallpaperDesiredMinimumHeight();
		/**
		 * 生成当前客户端的User-Agent:
		 * 4P_APPNAMEA/VERSION(Android RELEASE; MODEL SDK; DEVICEID;
		 * DWxDH; 壁纸宽x壁纸高; Language)
		 */
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(wallpaperWidth).append("x").append(wallpaperHeight).append(
				"; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		// Appended on each onCreate call, which normally happens once per process, so the "My"
		// group stays at index 0.
		categoryTag.add("My");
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
	 * Search status gives the search endpoint with the URL-encoded text from
	 * WallpapersBoxActivity.searchtext, the page and per=VIEW_PAGE_SIZE; any other status gives
	 * currUrl + urlType + "/page_" + page, e.g. "base/" + "new" + page 3 is "base/new/page_3".
	 * Base URL and type must already be set, or the string contains "null".
	 */
	public String currURL(int page) {
		String url = null;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}
	
	/**
	 * Returns a cached list even when it is empty; getCacheData below turns an empty list into
	 * null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache
				.get(currURL(page))
				: null;
	}
	
	/**
	 * Pages start at 1: with 10 local photos, page 3 is subList(8, 10), cut at the list size, and
	 * page 1 is subList(0, 4). A page whose start lies past the end throws, and the result is a
	 * view backed by localPhotos, not a copy.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos
				.subList(
						(page - 1) * VIEW_PAGE_SIZE,
						(page * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos
								.size() : (page * VIEW_PAGE_SIZE));
	}

	@SuppressWarnings("deprecation")
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Null covers both "never loaded" and "loaded but empty", so callers can treat either as
	 * "fetch this page".
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String key = currURL(page);
		ArrayList<DalvonixWallpaper> arrayList = null;
		if (cache.containsKey(key)) {
			ArrayList<DalvonixWallpaper> temp = cache.get(key);
			arrayList = (null != temp && temp.size() > 0) ? temp : null;
		}
		return arrayList;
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
