/*
 * Holds the process-wide state the screens share. onCreate fills static device facts (screen
 * bucket, device id, version, model string, agent string) and seeds the category lists, while
 * instance fields track the current browsing mode and URL parts. currURL turns that mode and a
 * page number into the request URL, and currData and getCacheData look that URL up in the static
 * cache, so status, currUrl and urlType must be set before a page is requested. Locally stored
 * photos are paged separately through createCurrPageData, and other classes read the statics
 * directly, depending on onCreate having run.
 */
package com.dalvonix.calendar2011wallpaper;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.calendar2011wallpaper.data.DalvonixCategory;
import com.dalvonix.calendar2011wallpaper.data.DalvonixProp;
import com.dalvonix.calendar2011wallpaper.data.DalvonixWallpaper;
import com.dalvonix.calendar2011wallpaper.util.AWLog;
import com.dalvonix.calendar2011wallpaper.util.DBOperate;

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
	 * With an unbounded LinkedBlockingQueue the pool never grows past its 10 core threads; extra
	 * tasks wait in the queue without limit, and the 3-second keep-alive does not retire core
	 * threads by default.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * DW and DH hold a screen bucket chosen by initClientWH, not the real display size; they go
	 * into AGENT, and DH also becomes the full-picture size token in DataCenter.
	 */
	public static int DW;
	public static int DH;
	public static String OS;
	public static String DEVICEID;
	public static String VERSION;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	/** user agent string, built in onCreate */
	public static String AGENT;

	/** 存放下载路径 **/
	public static final Vector<String> runUrls = new Vector<String>();

	/** 存储每个url请求页码 **/
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	/**
	 * Page results are keyed by the full URL that currURL builds, so the same page number under a
	 * different mode, category or search text gets its own entry. Each single call on this map is
	 * synchronized.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	
	/**缓存类别tag*/
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	/**缓存类别XML信息*/
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	//cache data
	private ArrayList<String> localPhotos;//store the latest loading pictures
	private DBOperate db;
	/**
	 * Message codes. Values repeat across groups (SHOW_IMAGE, WILL_LOAD_PAGE_COUNT and
	 * APP_STATUS_SEARCH are all 2), so a code only has meaning together with the group it is
	 * compared against.
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 0x001;
	public static final int SHOW_IMAGE = 0x002;
	public static final int NO_DATA = 0x003;
	public static final int HIDE_DIALOG = 0x004;
	public static final int CHANGE_ONE = 0x005;
	public static final int HIDE_IMAGE = 0x006;
	//store local data
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	//notify user picture status
	public static final int CHANGE_PICTURE_STATUE = 0x007;
	
	public static final int WILL_LOAD_PAGE_COUNT = 0x002;
	//app status
	public static final int APP_STATUS_LAUNCHER = 0x001;
	/**
	 * The status picks the URL form in currURL: only APP_STATUS_SEARCH builds a search query, and
	 * every other value uses currUrl and urlType.
	 */
	public static final int APP_STATUS_SEARCH = 0x002;
	public static final int APP_STATUS_FAVORITE = 0x003;
	public static final int APP_STATUS_HISTORY = 0x004;
	public static final int APP_STATUS_CATEGORY = 0x005;
	
	/**
	 * Four items per page, used both as the per parameter of search requests and as the slice size
	 * of localPhotos.
	 */
	public static final int VIEW_PAGE_SIZE = 0x004;
	private String urlType;
	private String currUrl;
	/**
	 * For a search on page 2 the result is search_url followed by q=<encoded text>&page=2&per=4;
	 * otherwise, with currUrl "base/" and urlType "new", page 2 gives "base/new/page_2".
	 */
	public String currURL(int page){
		String url = "";
		if (getStatus() == APP_STATUS_SEARCH) {
			final StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append(search_url);
			// The search text is percent-encoded before it is appended. WallpapersBoxActivity.searchtext must
			// be set before a search page is requested.
			urlBuffer.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			urlBuffer.append("&page=").append(page);
			urlBuffer.append("&per=").append(VIEW_PAGE_SIZE);
			url = urlBuffer.toString();
		}else {
			url = getCurrUrl()+getUrlType()+"/page_"+page;
		}
		return url;
	}
	/**
	 * Unlike getCacheData this returns a cached empty list as it is, so null means only that no
	 * entry exists. currURL is computed twice, so the mode and URL parts must not change between
	 * the two calls.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
		
	}
	
	private String search_url = "http://pics.host-a.example/search_pics_page.php?";
	/**
	 * Starts at 0, which matches no APP_STATUS constant, so currURL takes the non-search branch
	 * until setStatus is called.
	 */
	private int status;
	
	/**
	 * Pages are 1-based with VIEW_PAGE_SIZE 4, so with 10 photos page 3 is subList(8, 10). page
	 * must run from 1 to the last page or subList throws. The result is a view over localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size(): page * VIEW_PAGE_SIZE);
	}
	/**
	 * Default name, replaced in onCreate by the app string resource with spaces removed;
	 * AlertActivity and FeedBack read it when building their URLs.
	 */
	public static String APPNAME = "WallpaperBox";
	@Override
	public void onCreate() {
		super.onCreate();
		
		setDb(new DBOperate(this));
		
		// The screen bucket must be set before the agent string below is built, because that
		// string embeds DW and DH.
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the lookup fails VERSION stays null, and the agent string then contains the text
			// "null" in its place.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// For example "Wallpaper Box" becomes "WallpaperBox"; a single replace call already
		// removes every space it finds.
		while(APPNAME.indexOf(" ") > 0){
			
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS = android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		int width = getWallpaperDesiredMinimumWidth();
		int height = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Resulting form: 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wallpaper width>x<wallpaper height>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(")
		.append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ")
		.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ")
		.append(DEVICEID).append("; ")
		.append(DW).append("x").append(DH).append("; ")
		.append(width).append("x").append(height).append("; ")
		.append(Locale.getDefault().getLanguage())
		.append(")");
		AGENT = sb.toString();
		// categoryTag and categoryChild are parallel lists: index 0 becomes the "My" group holding
		// Favorites and History, and later groups are appended after it.
		categoryTag.add("My");
		//My category
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory fav = new DalvonixCategory();
		fav.setTitle("Favorites");
		myCate.add(fav);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);
		categoryChild.add(myCate);
	}

	private DalvonixProp prop;
	/**
	 * Returns null until setLocalPhotos has been called; createCurrPageData needs this list to be
	 * set.
	 */
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	public DalvonixProp getProp() {
		return prop;
	}

	public void setProp(DalvonixProp prop) {
		this.prop = prop;
	}



	/** 设置本地图片 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;	
	}
	
	/**
	 * The small 320x480 bucket is used only when both sides are under 500 pixels: a 320x480 or
	 * 480x320 display gets 320x480, while 480x800 gets 480x720.
	 */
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
	
	/** 获得缓存 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		// A missing key, a null value and an empty list all give null, so null covers every case
		// where no items for this page are cached.
		final String url = currURL(page);
		if (cache.containsKey(url)) {
			final ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
				return beans;
			}
		}
		return null;
		
	}
	/**
	 * The recommend_app and share fields mirror the ones parsed into DalvonixProp; this class
	 * keeps only what its setters are given.
	 */
	private String recommend_app;

	public String getRecommend_app() {
		return recommend_app;
	}

	public void setRecommend_app(String recommend_app) {
		this.recommend_app = recommend_app;
	}

	private String recommend_app_version;

	public String getRecommend_app_version() {
		return recommend_app_version;
	}

	public void setRecommend_app_version(String recommend_app_version) {
		this.recommend_app_version = recommend_app_version;
	}

	private String recommend_app_icon;

	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}

	public void setRecommend_app_icon(String recommend_app_icon) {
		this.recommend_app_icon = recommend_app_icon;
	}

	private String recommend_app_title;

	public String getRecommend_app_title() {
		return recommend_app_title;
	}

	public void setRecommend_app_title(String recommend_app_title) {
		this.recommend_app_title = recommend_app_title;
	}

	private String recommend_app_description;

	public String getRecommend_app_description() {
		return recommend_app_description;
	}

	public void setRecommend_app_description(String recommend_app_description) {
		this.recommend_app_description = recommend_app_description;
	}

	private String share_app;

	public String getShare_app() {
		return share_app;
	}

	public void setShare_app(String share_app) {
		this.share_app = share_app;
	}

	private String share_app_description;

	public String getShare_app_description() {
		return share_app_description;
	}

	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	private String share_app_title;

	public String getShare_app_title() {
		return share_app_title;
	}

	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}

	private String share_picture_title;

	public String getShare_picture_title() {
		return share_picture_title;
	}

	public void setShare_picture_title(String share_picture_title) {
		this.share_picture_title = share_picture_title;
	}

	private String share_picture_description;

	public String getShare_picture_description() {
		return share_picture_description;
	}

	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

	private boolean isAdsense = false;

	public boolean isAdsense() {
		return isAdsense;
	}

	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	public static final int NO_SEND = 0;
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Empty until onCreate stores the absolute path of the app cache directory.
	 */
	public static  String CACHE_PATH = "";
	public static  String APPID;
	
	
	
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
	public DBOperate getDb() {
		return db;
	}
	public void setDb(DBOperate db) {
		this.db = db;
	}
}
