/*
 * Holds process-wide state for the wallpaper screens. onCreate sets up the database helper, picks
 * a display size class, and fills static identity strings (device id, version, app name, model,
 * user agent) plus the fixed "My" category group. Page data lives in static caches keyed by the
 * URL that currURL builds, either from the browsing status, base URL and type, or from the search
 * box text in search mode. currData and getCacheData look pages up under that same key, so status,
 * currUrl and urlType must be set first. Local photos are paged in blocks of VIEW_PAGE_SIZE by
 * createCurrPageData.
 */
package com.dalvonix.meganfoxwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.meganfoxwallpapers.data.DalvonixCategory;
import com.dalvonix.meganfoxwallpapers.data.DalvonixProp;
import com.dalvonix.meganfoxwallpapers.data.DalvonixWallpaper;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DBOperate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	
	public static final int WILL_DOWNLOAD_IMAGE = 0x1;
	public static final int WILL_LOAD_PAGE_COUNT = 0x2;
	public static final int SHOW_IMAGE = 0x2;
	public static final int HIDE_DIALOG = 0x4;
	public static final int NO_DATA = 0x3;
	public static final int CHANGE_ONE = 0x5;
	public static final int HIDE_IMAGE = 0x6;
	public static final int CHANGE_PICTURE_STATUE = 0x7;
	public static final int NO_SEND = 0x000;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Photos per page in createCurrPageData. The search URL in currURL asks for the same count
	 * through per=4.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	
	public static final int APP_STATUS_LAUNCHER =0x0001;
	public static final int APP_STATUS_SEARCH =0x0002;
	public static final int APP_STATUS_FAVORITE =0x0003;
	public static final int APP_STATUS_HISTORY =0x0004;
	public static final int APP_STATUS_CATEGORY =0x0005;

	/**
	 * Size class set by initClientWH, either 320x480 or 480x720. DH also picks the fullpic size in
	 * DataCenter.GetImageList, and both values go into AGENT.
	 */
	public static int DW;
	public static int DH;

	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Wallpaper pages keyed by the full page URL from currURL. The wrapper synchronizes each
	 * single call, and a containsKey followed by a get, as in currData, is two calls.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the group title at index i belongs with
	 * the child list at index i, as onCreate sets up for the My group.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();

	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static String DEVICEID;
	public static String VERSION;
	public static String CACHE_PATH = "";
	public static String APPID;
	public static String APPNAME="WallpaperBox";
	public static String OS;
	public static String AGENT;
	public static final String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
	

	/**
	 * Ten fixed threads with an unbounded queue, so extra tasks wait in the queue instead of being
	 * rejected. Because the core and maximum sizes are equal, the pool never grows past ten, and
	 * the 3-second keep-alive does not trim core threads.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private DalvonixProp prop;
	private String search_url = "http://search.example/search_pics_page.php?";
	private String urlType;
	private ArrayList<String> localPhotos;
	private String currUrl;
	/**
	 * Holds one of the APP_STATUS_ values. currURL only tests for APP_STATUS_SEARCH; every other
	 * value builds the URL from currUrl and urlType.
	 */
	private int status;
	private boolean isAdsense;
	private DBOperate db;
	
	/**
	 * Builds the key for every cache lookup here. In search mode the box text is URL-encoded as
	 * UTF-8, so "red car" at page 2 gives search_url followed by q=red+car&page=2&per=4. Otherwise
	 * the parts are joined: currUrl "base/", urlType "hot" and page 3 give "base/hot/page_3".
	 */
	public String currURL(int page) {
		String url;
		if (getStatus() == APP_STATUS_SEARCH) {
			String query = WallpapersBoxActivity.searchtext.getText().toString();
			try {
				query = URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available
			}
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(query);
			sb.append("&page=").append(page);
			sb.append("&per=4");
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns the cached list for the page, which may be empty, or null when the key is absent.
	 * currURL runs twice, so in search mode the box text is read twice.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {

		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * page is 1-based. With 6 local photos, page 1 covers indices 0 to 3 and page 2 covers 4 to 5,
	 * with the end clamped to the size. The result is a view over localPhotos. localPhotos must be
	 * set first, and a page whose start lies past the size throws IndexOutOfBoundsException.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE,
				page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
						.size() : page * VIEW_PAGE_SIZE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// DW and DH are set here because AGENT, built below, includes them.
		initClientWH();
		int ww,wh;
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException err) {
			// If the lookup fails, VERSION stays null and AGENT then contains the word null.
			AWLog.e("ini System err :" + err.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME=getString(R.string.app);
		// Strips every space. APPNAME is placed without encoding into the referrer built in
		// AlertActivity and into AGENT.
		while(APPNAME.indexOf(" ")>0){
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID=getPackageName();
		OS=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		ww=this.getWallpaperDesiredMinimumWidth();
		wh=this.getWallpaperDesiredMinimumHeight();
		// The result has the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; 480x720; <wallpaper min w>x<h>; en).
		StringBuffer sb=new StringBuffer();
		sb.append("4P_").append(APPNAME);
		sb.append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT=sb.toString();
		

		DalvonixCategory category;

		// Adds group 0, "My", with Favorites and then History as its children.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> array = new ArrayList<DalvonixCategory>();
		category = new DalvonixCategory();
		category.setTitle("Favorites");
		array.add(category);
		category = new DalvonixCategory();
		category.setTitle("History");
		array.add(category);
		categoryChild.add(array);
	}

	private void initClientWH() {
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The small class is chosen only when both sides are under 500 pixels. A 320x480 display
		// gets 320x480, while 480x800 gets 480x720 because its height is 500 or more.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Unlike currData, an empty cached list also yields null, so callers get either a non-empty
	 * page or null.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int currPage) {
		String url = currURL(currPage);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			return beans != null && beans.size() > 0 ? beans : null;
		}
		return null;
	}

	/**
	 * Recommendation and sharing texts whose names match the settings that DataCenter.loadAppProp
	 * fills on DalvonixProp.
	 */
	private String recommend_app; // 需要推荐的AppID
	private String recommend_app_version; // 需要推荐的版本ID
	private String recommend_app_icon; // 需要推荐的Icon url
	private String recommend_app_title;// 需要推荐的标题
	private String recommend_app_description;// 需要推荐的详细信息

	private String share_app; // 分享App的APPID
	private String share_app_description; // 分享App的信息
	private String share_app_title;// 应用推荐标题

	private String share_picture_title;// 图片分享标题
	private String share_picture_description;// 分享图片的信息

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
