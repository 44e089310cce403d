/*
 * Process-wide state for the wallpaper app. `onCreate` opens the database helper, picks a coarse
 * display size, and reads the device id, version and app name. It combines these into the `AGENT`
 * string and seeds the category lists with a "My" group holding Favorites and History. Wallpaper
 * lists are cached in static maps keyed by page URL. `currURL` builds that key from the current
 * status plus `currUrl` and `urlType`, so `getCacheData` and `currData` must be called while the
 * same status and URL fields are set that were used when storing. Local photos are paged in slices
 * of `VIEW_PAGE_SIZE` by `createCurrPageData`.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.asiancelebritywallpapers.data.DalvonixCategory;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixProp;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixWallpaper;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DBOperate;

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

	public static final int CHANGE_ONE = 5;
	public static final int CHANGE_PICTURE_STATUE = 7;

	/**
	 * Values stored through `setStatus`; among these, only `APP_STATUS_SEARCH` changes how
	 * `currURL` builds its URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;// LAUNCH=1入口展示
	public static final int APP_STATUS_SEARCH = 2;// SEARCH=2 查询
	public static final int APP_STATUS_FAVORITE = 3;// FAVOITE=3 FAVOITE主界面
	public static final int APP_STATUS_HISTORY = 4;// HISTORY=4 History主界面
	public static final int APP_STATUS_CATEGORY = 5;// CATEGORY=5 Category主界面
	
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int HIDE_IMAGE = 6;

	public static final int NO_SEND = 0;

	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int WILL_DOWNLOAD_IMAGE = 1;

	/**
	 * Serves both as the `per=` value in search URLs and as the slice size in
	 * `createCurrPageData`.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
	
	public static String APPID;
	/**
	 * Default only; `onCreate` replaces it with the app string resource with its spaces removed.
	 */
	public static String APPNAME="WallpaperBox";
	public static String VERSION;
	public static String OS;
	public static String DEVICEID;
	/**
	 * Set by `initClientWH` to one of two fixed sizes. `DataCenter` uses `DH` to choose the
	 * full-picture size.
	 */
	public static int DW = 0;
	public static int DH = 0;
	public static String AGENT;
	public static String CACHE_PATH="";
	
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keyed by the string `currURL(page)` returns, so a stored list is found again only while
	 * status, `currUrl` and `urlType` are unchanged.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Ten fixed threads with an unbounded queue, so extra tasks wait in the queue instead of being
	 * rejected. Since core equals max, the 3-second keep-alive does not shrink the pool.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private String search_url = "http://search.wallpaper-service.example/search_pics_page.php?";

	/**
	 * Filled together: `categoryTag` entry i names the group whose children sit at `categoryChild`
	 * index i. `onCreate` puts "My" at index 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	private DalvonixProp prop;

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

	private String currUrl;
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before `AGENT` is built, because `AGENT` embeds `DW`x`DH`.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device id needs the READ_PHONE_STATE permission.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If this fails, `VERSION` stays null and `AGENT` then contains the text "null" in its
			// place.
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH=this.getCacheDir().getAbsolutePath();
		APPNAME=getString(R.string.app);
		// One `replace` removes every space, e.g. "My Wall Box" becomes "MyWallBox". The loop only
		// runs when the first space is past index 0.
		while(APPNAME.indexOf(" ")>0)
		{
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

		// The launcher's desired wallpaper size goes into `AGENT` next to the chosen display size.
		int ww=this.getWallpaperDesiredMinimumWidth();
		int wh=this.getWallpaperDesiredMinimumHeight();
		
		// Layout: prefix, app name and "A", "/", version, then in parentheses, separated by
		// semicolons: the Android release, model with SDK, device id, `DW`x`DH`, wallpaper size
		// and language code.
		StringBuffer sb=new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A");
		sb.append("/");
		sb.append(VERSION).append("(");
		sb.append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		
		AGENT=sb.toString();
		
		// Both lists start with the local group at index 0, ahead of any categories added later.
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
	 * In search mode the URL carries the encoded text of `WallpapersBoxActivity.searchtext`, the
	 * page, and `per=4`, so that view must exist. Otherwise `currUrl`, `urlType` and "/page_" plus
	 * the page are joined with no separator: base "B", type "T", page 3 gives "BT/page_3".
	 */
	public String currURL(int page){
		String s;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb=new StringBuffer();
			sb.append(this.search_url)
			.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()))
			.append("&")
			.append("page=").append(page)
			.append("&")
			.append("per=").append(VIEW_PAGE_SIZE);
			s=sb.toString();
		} else {
			s=getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return s;
	}
	
	public ArrayList<DalvonixWallpaper> currData(int page) {
		// Builds the key twice and returns whatever is stored, including an empty list, unlike
		// `getCacheData`.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;
	}

	/**
	 * Pages are 1-based. With 10 photos, page 3 gives `subList(8, 10)`. The result is a view
	 * backed by `localPhotos`. The page must be at least 1 with (page-1)*4 not above the size, or
	 * `subList` throws.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
	}

	/**
	 * Only two buckets: a display under 500 in both dimensions gets 320x480, and anything else,
	 * e.g. 480x800, gets 480x720.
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

	/**
	 * A missing key, a null list and an empty list all come back as null, giving callers a single
	 * "not loaded" value.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(url)) {
			beans = cache.get(url);
			if (beans == null || beans.size() <= 0) {
				beans = null;
			}
		} else {
			beans = null;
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
