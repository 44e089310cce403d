/*
 * Process-wide application object that gathers device and build facts at start-up and holds shared
 * state the screens read. onCreate fills the static fields (bucketed screen size, device id,
 * version, app name, OS string) and combines them into the AGENT client string, then seeds
 * category navigation with a "My" group. Instance fields hold the current browse status, base URL
 * and type. currURL turns these plus a page number into the key under which parsed wallpaper lists
 * live in the static cache, and currData and getCacheData read that cache back. Local photo lists
 * are paged in slices of VIEW_PAGE_SIZE.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lionelmessiwallpapers.data.DalvonixCategory;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixProp;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DBOperate;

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
 * 应用全局对象
 * 
 */
public class DalvonixApp extends Application {
	// 屏幕宽度
	public static int DW;
	// 屏幕高度
	public static int DH;
	// 应用程序版本号
	public static String VERSION;
	// 设备唯一标识，imei
	public static String DEVICEID;
	// 应用程序在market叫什么？
	public static String APPNAME = "WallpaperBox";// 必须跟market名称保持一致
	// 客户端信息
	public static String AGENT;
	// 缓存路径
	public static String CACHE_PATH = "";
	// 应用程序appid
	public static String APPID;
	// 系统版本
	public static String OS;

    public static final String VIEW_CATEGORY = "ViewCategory";
    public static final String VIEW_ALBUM = "ViewAlbum";
    public static final String VIEW_PICTURE = "ViewPicture";
    public static final String SET_PICTURE = "SetPicture";
    public static final String SAVE_PICTURE = "SavePicture";
    public static final String FAV_PICTURE = "FavPicture";
    public static final String UN_FAV_PICTURE = "UnFavPicture";
    
    public static final int CHANGE_ONE = 5;
	// 应用状态（桌面启动、搜索启动、我的最爱、浏览历史、图片分类）
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	// 已下载图片
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	// 显示下载图片
	public static final int SHOW_IMAGE = 2;
	// 等待数据
	public static final int NO_DATA = 3;
	// 隐藏Dialog
	public static final int HIDE_DIALOG = 4;
	// 隐藏图片
	public static final int HIDE_IMAGE = 6;
	// 不在线程池执行图片命令，直接加载图片
	public static final int NO_SEND = 0;
	
	// 缓存Thumbnail Url
	public static final Vector<String> runUrls = new Vector<String>();
	// 缓存解析数据
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	// 缓存分页数据
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	// 分类导航TAG
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	// 分类导航数据
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	/**
	 * Fixed pool of 10 threads over an unbounded queue, so tasks beyond ten wait in the queue
	 * rather than being rejected. Because core and maximum sizes are equal, the 3-second
	 * keep-alive never shrinks the pool.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
	// 每页文件数量
	public static final int VIEW_PAGE_SIZE = 4;
	// 提前下载文件的页数
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	// 搜索地址
	private String search_url = "http://search.wallpaper-search.example/search_pics_page.php?";
	//DB存储
	private DBOperate db;
	private String recommend_app;    
	private String recommend_app_version;  
	private String recommend_app_icon;
	private String recommend_app_title; 
	private String recommend_app_description;
	private String share_app;
	private String share_picture_title;
	private String share_picture_description;
	private String share_app_description;     
	private String share_app_title;  
	private boolean isAdsense;  
	private DalvonixProp prop;
	/**
	 * Holds one of the APP_STATUS_ values. currURL treats only APP_STATUS_SEARCH specially; every
	 * other value uses the currUrl plus urlType form.
	 */
	private int status;   
	/**
	 * Base URL and type that currURL joins with "/page_N" whenever the status is not search.
	 */
	private String currUrl; 
	private String urlType;  
	//current list album
	private ArrayList<String> localPhotos;
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		db = new DBOperate(this);

		// Runs before AGENT is built, because AGENT embeds DW and DH.
		initClientWH();
		// 取得设备唯一标识
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();

		// 取得程序版本号
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the package lookup fails, VERSION keeps its earlier value (null in a fresh
			// process) and AGENT carries that.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		// 取得缓存文件夹路径
		CACHE_PATH = this.getCacheDir().getAbsolutePath();

		// 作品的名字在strings中定义，一定要和market中的名称一样
		APPNAME = this.getString(R.string.app);
		// Removes spaces so the name can go into AGENT and the referrer tag built in
		// AlertActivity; e.g. "My App" becomes "MyApp".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		// 取得实例的APPID
		APPID = this.getPackageName();
		
		//OS
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

		// The launcher's desired wallpaper size, reported in AGENT next to the bucketed screen
		// size.
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer buf = new StringBuffer();
		// AGENT takes the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <ww>x<wh>; <language>).
		buf.append("4P_").append(APPNAME).append("A/").append(VERSION);
		buf.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		buf.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");
		buf.append(DEVICEID).append("; ");
		buf.append(DW).append("x").append(DH).append("; ");
		buf.append(ww).append("x").append(wh).append("; ");
		buf.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = buf.toString();
		
		
		// 初始化选项卡数据
		categoryTag.add("My");
		// categoryTag and categoryChild line up by index: entry 0 is the "My" tag, whose children
		// are the Favorites and History entries.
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
	 * @param page 当前显示页面
	 * @return 返回当前url
	 */
	 public String currURL(int page){
		 // In search mode the query comes from the text currently in
		 // WallpapersBoxActivity.searchtext, so that view has to exist and hold the query. Other
		 // modes append "/page_N" to currUrl plus urlType; e.g. currUrl "base/", urlType "new" and
		 // page 2 give "base/new/page_2". The result is also the key into cache.
		 String url;
		 if (getStatus() == APP_STATUS_SEARCH){
			 StringBuffer buf = new StringBuffer();
			 buf.append(search_url);
			 // Uri.encode percent-escapes the query text, so spaces or '&' in it cannot break the
			 // parameter list.
			 buf.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			 buf.append("&page=").append(page);
			 buf.append("&per=").append(VIEW_PAGE_SIZE);
			 url=buf.toString();
			 
		 }else{
			 url = getCurrUrl() + getUrlType() + "/page_" + page;
		 }
		 return url;
	 }
	
	 /**
	 * @param page 当前显示页面
	 * @return 返回缓存数据
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		 // Returns null when the page was never stored. Unlike getCacheData, it returns an empty
		 // stored list unchanged.
		 return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;
	 }
	 
	 /**
	 * @param page 当前显示页面
	 * @return 本地创建数据
	 */
	public List<String> createCurrPageData(int page){
		 // Pages are 1-based slices of VIEW_PAGE_SIZE (4); e.g. with 10 photos, page 3 covers
		 // indexes 8 up to 10, which is two items. Only the end is clamped to the list size, so
		 // page must be at least 1 and (page - 1) * 4 must not exceed the size, or subList throws.
		 // The result is a view backed by localPhotos.
		 return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE,
				 page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
				.size() : page * VIEW_PAGE_SIZE);
	 }
	 
	 
	/**
	 * 判断客户端的分辨率
	 */
	 private void initClientWH() {
			// 取得实例的屏幕宽和高
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			// Both sides under 500 pixels give 320x480, and anything else gives 480x720. For
			// example, a 480x800 display gets 480x720 because its height is 500 or more. These
			// fixed buckets, not the real display size, are what DW and DH hold.
			if (d.getHeight() < 500 && d.getWidth() < 500) {
				DW = 320;
				DH = 480;
			} else {
				DW = 480;
				DH = 720;
			}
		}
	    
	    /**
	     * 取缓存中得数据
	     * 
	     * @param page
	     */
	    public ArrayList<DalvonixWallpaper> getCacheData(int page) {
			// A missing key, a stored null and an empty list all return null, so callers only ever
			// see a non-empty list.
			String url = currURL(page);
			if (cache.containsKey(url)) {
				ArrayList<DalvonixWallpaper> beans = cache.get(url);
				if (beans != null && beans.size() > 0) {
					return beans;
				} else {
					return null;
				}
			} else {
				return null;
			}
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





		public static final int SWIPE_MIN_DISTANCE = 100;
	    public static final int SWIPE_MAX_OFF_PATH = 250;
	    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
		
}
