/*
 * Holds process-wide state for the app. onCreate fills static client facts (device id, version
 * name, cache path, a space-free app name, OS and user-agent strings, a bucketed screen size) and
 * seeds the category lists with a My group. Wallpaper pages are cached in a static map keyed by
 * the page URL; currURL derives that key from the launch status, the current category URL and the
 * URL type, and currData and getCacheData read the map back. Instance fields hold server-supplied
 * texts and the local photo list that createCurrPageData pages through. A fixed pool of ten
 * threads is shared for background work.
 */
package com.dalvonix.friendquoteswallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.friendquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.friendquoteswallpapers.data.DalvonixProp;
import com.dalvonix.friendquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.DBOperate;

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

	
	/** 操作数据库对象 */
	private DBOperate db;
	
	public static final String VIEW_CATEGORY = "ViewCategory";
	
	public static final String VIEW_ALBUM = "ViewAlbum";
	
	public static final String VIEW_PICTURE = "ViewPicture";
	
	public static final String SET_PICTURE = "SetPicture";
	
	public static final String FAV_PICTURE = "FavPicture";
	
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	
	public static final String SAVE_PICTURE = "SavePicture";

	/** 
	 * 启动方式 1
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	
	/** 
	 * 启动方式 2
	 */
	public static final int APP_STATUS_SEARCH = 2;
	
	/** 
	 * 启动方式 3
	 */
	public static final int APP_STATUS_FAVORITE = 3;
	
	/** 
	 * 启动方式 4
	 */
	public static final int APP_STATUS_HISTORY = 4;
	
	/** 
	 * 启动方式 5
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	
	
	/** 
	 * 当前启动方式
	 */
	private int status;
	
	/** 
	 * 配置文件
	 */
	private DalvonixProp prop;
	
	
	/**
	 * Holds one of the APP_STATUS_ codes. setStatus does not check the value, and currURL only
	 * tells APP_STATUS_SEARCH apart from every other value.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	/** 读取到本地的文件夹 */  
	private ArrayList<String> localPhotos;
	
	
	/** 运行中的图片集合 */
	public final static Vector<String> runUrls = new Vector<String>();
	
	/** 当前类型（标示分类的URL地址或者是 本地） */
	private String currUrl;
	
	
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

	public String getShare_app() {
		return share_app;
	}

	public void setShare_app(String share_app) {
		this.share_app = share_app;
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

	public static final int HIDE_IMAGE = 6;
	
	public static final int NO_DATA = 3;
	
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	public static final int CHANGE_ONE = 5;
	
	public static final int HIDE_DIALOG = 4;
	
	/**
	 * Sets the items per page for createCurrPageData. The search URL in currURL writes the literal
	 * 4 for its per parameter, so changing this constant alone leaves search pages at four.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	
	public static final int NO_SEND = 0;
	
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	
	public static final int SHOW_IMAGE = 2;
	
	/** 缓存桌面图片Cache */
	public final static Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	/**
	 * Runs parallel to categoryChild: the label at index i names the group whose categories are
	 * categoryChild.get(i). Entries must be added to both lists in the same order, as onCreate
	 * does for the My group.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static String DEVICEID;
	public static String VERSION;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String OS;
	public static String AGENT;
	
	/**
	 * Holds a target size picked by initClientWH, not the display's real size; GetImageList uses
	 * DH to choose the full picture size.
	 */
	public static int DW;
	public static int DH;

    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_MIN_DISTANCE = 100;
    
    
    /**
     * Core and maximum size are both 10 and the queue is unbounded, so at most ten tasks run at
     * once and the rest wait. The 3-second keep-alive only affects threads beyond the core size,
     * and the pool never creates any.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    
    /** 搜索url地址 */
    private String search_url = "http://search.example/search_pics_page.php?";
    
    
    /** URL的类型 */
    private String urlType;

	public boolean isAdsense() {
		return isAdsense;
	}

	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	/**
	 * 取得当前URL
	 * @param page
	 * @return
	 */
	public String currURL(int page) {
		String cur_url = "";
		// Search mode builds a query URL from the URI-encoded text in
		// WallpapersBoxActivity.searchtext, the page, and a fixed page size of 4. Every other
		// status appends the type and page, e.g. currUrl "cat", urlType "/new" and page 3 give
		// "cat/new/page_3". A null currUrl or urlType is concatenated as the text null.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(4);
			cur_url = sb.toString();
		} else {
			cur_url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return cur_url;
	} 
	
	public ArrayList<DalvonixWallpaper> currData(int page) {
		ArrayList<DalvonixWallpaper> list;
		// Returns null only when this page's URL is not a cache key. Unlike getCacheData, it
		// returns a stored empty or null list as it is.
		if (cache.containsKey(currURL(page))) {
			list = cache.get(currURL(page));
		} else {
			return null;
		}
		return list;
	}
	
	/**
	 * 组装当前图片集合
	 * @return
	 */
	public List<String> createCurrPageData(int page) {
		// Slices four-item pages out of localPhotos and clips the end at the list size: with 6
		// photos, page 1 is indices 0–3 and page 2 is 4–5. Page must be at least 1 and (page − 1)
		// × 4 must not exceed the list size, or subList throws. The result is a view backed by
		// localPhotos.
		return getLocalPhotos().subList((page - 1) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > getLocalPhotos().size()? getLocalPhotos().size(): page * VIEW_PAGE_SIZE);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
	    // Must run before AGENT is built below, because AGENT embeds DW and DH.
	    initClientWH();
		
		// 初始化设备id
		TelephonyManager mTelephonyMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		DEVICEID = mTelephonyMgr.getDeviceId(); 
		
		// 初始化客户端版本号
	    try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // On failure VERSION keeps its previous value, null in a fresh process, and AGENT then
		    // shows it as null.
		    VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		// 本地缓存路径
		CACHE_PATH = getCacheDir().getAbsolutePath();
		
		// 获取应用程序标示
		APPNAME = this.getString(R.string.app);
		// replace drops every space in one pass, so the loop runs at most once. Because the test
		// is > 0, a name that begins with a space is left unchanged.
		while(APPNAME.indexOf(" ") > 0){
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;

		int wpw = getWallpaperDesiredMinimumWidth();
		int wph = getWallpaperDesiredMinimumHeight();		
		
		StringBuffer sb = new StringBuffer();
		// Builds the user-agent in the form 4P_<name>A/<version>(Android <release>; <model> <sdk>;
		// <device id>; <DW>x<DH>; <wallpaper width>x<height>; <language>). On a small screen the
		// fourth slot reads 320x480.
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(wpw).append("x").append(wph).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		
		// Seeds a category group labelled My with two entries titled Favorites and History, and
		// adds the label and its children together so both lists stay aligned.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory fav = new DalvonixCategory();
		fav.setTitle("Favorites");
		myCate.add(fav);
		DalvonixCategory his = new DalvonixCategory();
		his.setTitle("History");
		myCate.add(his);
		categoryChild.add(myCate);
	}
	
	private void initClientWH() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// A display with both sides under 500 pixels, such as 320x480 or 480x320, gets the 320x480
		// bucket. One side of 500 or more, as in 480x800, gives 480x720.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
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

	/**
	 * 当前类型
	 * @return
	 */
	public String getCurrUrl() {
		return currUrl;
	}

	/**
	 * 当前类型
	 */
	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}

	public String getUrlType() {
		return urlType;
	}

	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	
	

	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String key = currURL(page);
		ArrayList<DalvonixWallpaper> itemList = null;
		if (cache.containsKey(key)) {
			itemList = cache.get(key);
			// Treats a missing key, a stored null and an empty list alike and returns null for
			// each, so callers only ever get a non-empty list.
			if (itemList == null || itemList.size() <= 0) {
				itemList = null;
			}
		}
		return itemList;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}

}
