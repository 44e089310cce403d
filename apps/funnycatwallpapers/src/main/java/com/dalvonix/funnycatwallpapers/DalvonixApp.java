/*
 * Holds process-wide state for the wallpaper app. onCreate fills the static device fields (screen
 * bucket, device id, version, cache path, space-free app name, OS string) and builds the AGENT
 * string from them. It also seeds the category lists with a "My" group. currURL turns the current
 * status, base URL and type into a page URL. That URL is the key into the static cache read by
 * currData and getCacheData, while createCurrPageData pages the local photo list instead. The
 * remaining members are plain getters and setters for recommend and share texts and list state.
 */
package com.dalvonix.funnycatwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnycatwallpapers.data.DalvonixCategory;
import com.dalvonix.funnycatwallpapers.data.DalvonixProp;
import com.dalvonix.funnycatwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DBOperate;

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

/***
 * @activity DalvonixApp
 * 
 *                   appwillapp application entity
 */
public class DalvonixApp extends Application {

	/**
	 * Integer codes kept distinct from one another; HIDE_IMAGE is 6 while CHANGE_ONE takes 5.
	 */
	public final static int NO_SEND = 0;
	public final static int WILL_DOWNLOAD_IMAGE = 1;
	public final static int SHOW_IMAGE = 2;
	public final static int NO_DATA = 3;
	public final static int HIDE_DIALOG = 4;
	public final static int HIDE_IMAGE = 6;

	public final static int CHANGE_ONE = 5;
	public final static int CHANGE_PICTURE_STATUE = 7;

	/**
	 * Items per page; createCurrPageData slices by this, and the search URL's per=4 matches it.
	 */
	public final static int VIEW_PAGE_SIZE = 4;
	public final static int WILL_LOAD_PAGE_COUNT = 2;

	/**
	 * Core and maximum are both 10 and the queue is unbounded, so tasks beyond ten running ones
	 * wait in the queue and no more threads start.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public final static String SAVE_PICTURE = "SavePicture";
	public final static String SET_PICTURE = "SetPicture";
	public final static String VIEW_PICTURE = "ViewPicture";
	public final static String UN_FAV_PICTURE = "UnFavPicture";
	public final static String FAV_PICTURE = "FavPicture";
	public final static String VIEW_ALBUM = "ViewAlbum";
	public final static String VIEW_CATEGORY = "ViewCategory";
	/**
	 * DW and DH stay 0 until initClientWH runs in onCreate; they are then either 320x480 or
	 * 480x720.
	 */
	public static int DW;
	public static int DH;
	/**
	 * Built in onCreate as model_sdk_release.
	 */
	public static String OS;// 获取手机的型号_os版本_sdk版本
	public static String VERSION;// 获取当前的软件的版本号
	public static String DEVICEID;
	public static String APPID;
	public static String AGENT;

	/** 推荐App URL*/
	private String recommend_app;
	/** 推荐App 版本号 */
	private String recommend_app_version;
	/** 推荐App 图标*/
	private String recommend_app_icon;
	/** 推荐App 标题*/
	private String recommend_app_title;
	/** 推荐App 描述*/
	private String recommend_app_description;
	/** 分享App URL*/
	private String share_app;
	/** 分享App 描述*/
	private String share_app_description;
	/** 分享App 标题*/	
	private String share_app_title ;
	
	private String share_picture_title;
	private String share_picture_description;
	

	/** 当前图片列表URL */
	private String currUrl;
	/** 当前列表状态 */
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;

	/**
	 * Wallpaper lists keyed by the full page URL that currURL returns; the map is wrapped with
	 * Collections.synchronizedMap.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	public final static int SWIPE_MIN_DISTANCE = 100;
	public final static int SWIPE_MAX_OFF_PATH = 250;
	public final static int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 *第一层tag，类别
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	/**
	 *第二层内容，所有分类
	 */
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild  = new ArrayList<ArrayList<DalvonixCategory>>();
	/** 属性存储 */
	private DalvonixProp prop;
	private boolean isAdsense;

	/**
	 * 需要进行异步下载的队列
	 */
	public static final Vector<String> runUrls = new Vector<String>();

	private String search_url;
	
	/**
	 *  launcher==1
	search==2
	favorites==3
	history==4
	category==5
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Of these status values, only APP_STATUS_SEARCH changes how currURL builds a URL.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_LAUNCHER = 1;
	
	private DBOperate db;
	
	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	
	/**
	 * Default name, replaced in onCreate by the app string resource with spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	
	public DalvonixApp() {
		search_url = "http://search.example/search_pics_page.php?";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The database helper is created first, before the device fields are read.
		this.setDb(new DBOperate(this));
		// Must run before AGENT is built below, since AGENT includes DW and DH.
		this.initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		DalvonixApp.DEVICEID = mTelephonyMgr.getDeviceId();// 获取手机的唯一标示码

		// If the package lookup fails, the error is logged and VERSION stays null, so AGENT then
		// contains "null" for the version.
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		
		APPNAME = this.getString(R.string.app);
		// replace removes every space in one pass, so the loop runs at most once. It runs only
		// when the first space is past index 0; for example, "Funny Cats" becomes "FunnyCats".
		while (APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();

		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		// Wallpaper size as the system reports it, added to AGENT after the screen bucket.
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		//4P_<AppName>A/<version>(Android <release>; <model> <sdk>; <device id>; <screen WxH>; <wallpaper WxH>; <language>)
		StringBuffer sb = new StringBuffer();
		// For example: 4P_WallpaperBoxA/1.0(Android 2.2; ModelX 8; id; 480x720; 960x800; en).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE)
				.append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		// 屏幕分辨率
		sb.append(DW).append("x").append(DH).append("; ");
		// 壁纸分辨率
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		DalvonixApp.AGENT = sb.toString();
		// The lists are static and only appended to, so after onCreate index 0 is the "My" group
		// holding Favorites then History.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites  = new DalvonixCategory();
		favorites.setTitle("Favorites");
		myCate.add(favorites);
		DalvonixCategory history  = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);
		categoryChild.add(myCate);
	}

	/**
	 * 根据当前的状态获取当前正在查看的页面URL
	 * @param page： 进行定位的页码
	 * @return 完成路径
	 */
	public String currURL(int page) {
		// Outside search status, the URL is currUrl + urlType + "/page_" + page; for example,
		// "base/" with "new" and page 3 gives "base/new/page_3". A null field concatenates as
		// "null". Search status instead encodes the text of WallpapersBoxActivity.searchtext into
		// the query, so that widget must already exist.
		String url = "";
		if (!(getStatus() == APP_STATUS_SEARCH)){
			url = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}else{
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			
			url = sb.toString();
		}
		return url;
	}

	/**
	 * Calls currURL twice. It returns the cached list, which may be empty, or null when no entry
	 * exists for the page.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * Pages start at 1 and the result is a subList view of localPhotos. With 6 photos, page 1
	 * gives indices 0 to 4 and page 2 gives 4 to 6. Page 0, or a page whose start is past the end,
	 * makes subList throw. localPhotos must be set first.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList(
				(page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
				(page * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size()) ? localPhotos
						.size()
						: page * DalvonixApp.VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Only a screen under 500 in both width and height counts as small. A 480x800 screen
		// therefore gets 480x720.
		if ((d.getHeight() < 500) && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * get the cache data by current url
	 * 
	 * @return the arraylist of the cache, null if it doesn't exist or is
	 *         empty.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		// Unlike currData, returns null for a missing entry, a null value or an empty list, so
		// callers need only a null check.
		String url = this.currURL(page);
		ArrayList<DalvonixWallpaper> datas = null;
		if (cache.containsKey(url)) {
			datas = cache.get(url);
			if (datas == null || datas.size() <= 0) {
				datas = null;
			}
		}
		return datas;
	}
	
	public String getRecommend_app() {
	  return recommend_app ;
	}
	
	public void setRecommend_app(String recommend_app) {
	  this.recommend_app = recommend_app;
	}
	
	public String getRecommend_app_version() {
	  return recommend_app_version ;
	}
	
	public void setRecommend_app_version(String recommend_app_version) {
	  this.recommend_app_version = recommend_app_version;
	}
	
	public String getRecommend_app_icon() {
	  return recommend_app_icon ;
	}
	
	public void setRecommend_app_icon(String recommend_app_icon) {
	  this.recommend_app_icon = recommend_app_icon;
	}
	
	public String getRecommend_app_title() {
	  return recommend_app_title ;
	}
	
	public void setRecommend_app_title(String recommend_app_title) {
	  this.recommend_app_title = recommend_app_title;
	}
	
	public String getRecommend_app_description() {
	  return recommend_app_description ;
	}
	
	public void setRecommend_app_description(String recommend_app_description) {
	  this.recommend_app_description = recommend_app_description;
	}
	
	public String getShare_app() {
	  return share_app ;
	}
	
	public void setShare_app(String share_app) {
	  this.share_app = share_app;
	}
	
	public String getShare_app_description() {
	  return share_app_description ;
	}
	
	public void setShare_app_description(String share_app_description) {
	  this.share_app_description = share_app_description;
	}
	
	public String getShare_app_title() {
	  return share_app_title ;
	}
	
	public void setShare_app_title(String share_app_title) {
	  this.share_app_title = share_app_title;
	}
	
	public String getShare_picture_title() {
	  return share_picture_title ;
	}
	
	public void setShare_picture_title(String share_picture_title) {
	  this.share_picture_title = share_picture_title;
	}
	
	public String getShare_picture_description() {
	  return share_picture_description ;
	}
	
	public void setShare_picture_description(String share_picture_description) {
	  this.share_picture_description = share_picture_description;
	}
	
	public boolean isAdsense() {
	  return isAdsense ;
	}
	
	public void setAdsense(boolean isAdsense) {
	  this.isAdsense = isAdsense;
	}
	
	public String getCurrUrl() {
	  return currUrl ;
	}
	
	public void setCurrUrl(String currUrl) {
	  this.currUrl = currUrl;
	}
	
	public int getStatus() {
	  return status ;
	}
	
	public void setStatus(int status) {
	  this.status = status;
	}
	
	public String getUrlType() {
	  return urlType ;
	}
	
	public void setUrlType(String urlType) {
	  this.urlType = urlType;
	}
	
	public ArrayList<String> getLocalPhotos() {
	  return localPhotos ;
	}
	
	public DalvonixProp getProp() {
	  return prop ;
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
