/*
 * Application object holding process-wide state for the wallpaper screens. onCreate fills static
 * device and identity values (screen class, version, device id, a user-agent string) and seeds the
 * fixed "My" category group. Instance fields hold the current browse mode and source URL, remote
 * settings and local photo paths. currURL turns mode, source and page into a URL. That URL keys
 * the static cache, so currData and getCacheData only hit entries stored under exactly that
 * string. Callers must set status, currUrl and urlType before asking for a page.
 */
package com.dalvonix.christmasfatherpics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.christmasfatherpics.data.DalvonixCategory;
import com.dalvonix.christmasfatherpics.data.DalvonixProp;
import com.dalvonix.christmasfatherpics.data.DalvonixWallpaper;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DBOperate;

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
	 * all init
	 */
	public static String OS;
	public static String VERSION;
	public static String DEVICEID;
	public static String APPID;
	public static String AGENT;
	// size
	public static int DH, DW = 0;

	// cache
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Maps a page URL from currURL to the wallpapers parsed for it. The wrapper synchronizes
	 * single calls only, so a containsKey followed by get is not atomic.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel: the group title at index i in categoryTag owns
	 * the child list at index i in categoryChild.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static String CACHE_PATH = "";

	public static String APPNAME = "WallpaperBox";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Fixed pool of 10 threads with an unbounded queue, so submissions beyond 10 wait in the queue
	 * rather than being rejected. The 3-second keep-alive has no effect on these core threads
	 * unless core timeout is enabled.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private DBOperate db;

	public static final int NO_SEND = 0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE  = 7;
	
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	
	
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int VIEW_PAGE_SIZE = 4;

	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// ga
	public static final String FAV_PICTURE ="FavPicture";	
	public static final String UN_FAV_PICTURE	= "UnFavPicture";
	public static final String SET_PICTURE	= "SetPicture";
	public static final String SAVE_PICTURE	= "SavePicture";
	public static final String VIEW_PICTURE	= "ViewPicture";
	public static final String VIEW_ALBUM	= "ViewAlbum";
	public static final String VIEW_CATEGORY	= "ViewCategory";
	
	private int status; // 1 launcher,2 search,3 favorites,4 history,5 category

	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;

	private String share_app;
	private String share_app_description;
	private String share_app_title;

	private String share_picture_description;
	private String share_picture_title;

	private String urlType;
	private String currUrl;

	private boolean isAdsense;
	
	private DalvonixProp prop;
	
	private ArrayList<String> localPhotos;

	private String search_url = "http://search.example/search_pics_page.php?";
	@Override
	public void onCreate() {
		super.onCreate();

		// Each step below writes static fields, and these are shared by every component in the
		// process.
		this.setDb(new DBOperate(this));

		// Must run before AGENT is built, because AGENT embeds DW and DH.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) this
		.getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageManager pm = this.getPackageManager();

			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			// If the package lookup fails, VERSION stays null and AGENT contains the text "null"
			// in its place.
			DalvonixApp.VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		
		APPNAME = this.getString(R.string.app); 
		
		// The first replace removes every space, so the loop body runs at most once. The spaceless
		// name is later used in AGENT and in the market referrer built by AlertActivity.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
		+ Build.VERSION.RELEASE;

		int wpw = this.getWallpaperDesiredMinimumWidth(); 
		int wph = this.getWallpaperDesiredMinimumHeight();
		// Produces "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wallpaper min w>x<h>; <language>)".
		StringBuffer sbM = new StringBuffer();
		sbM.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sbM.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sbM.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sbM.append(DEVICEID).append("; ");
		sbM.append(DW).append("x").append(DH).append("; ");
		sbM.append(wpw).append("x").append(wph).append("; ");
		sbM.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sbM.toString();

		// Seeds index 0 of the parallel category lists with the "My" group, whose children are
		// Favorites then History.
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
	 * In search mode, text "santa" and page 2 give search_url + "q=santa&page=2&per=4", with the
	 * text URI-encoded. Any other mode gives currUrl + urlType + "/page_2". Search mode reads the
	 * static search field of WallpapersBoxActivity, so that field must be initialised first.
	 */
	public String currURL(int page) {
		String retUrl;
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			retUrl = sb.toString();
		} else {
			retUrl = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return retUrl;
	}
	
	/**
	 * Returns the cached value as stored, including an empty list or null, and returns null for a
	 * missing key.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page))?DalvonixApp.cache.get(currURL(page)):null;
	}
	
	
	/**
	 * page is 1-based and must be at most ceil(size/4). With 10 photos, page=3 gives items 8..9, and page=4
	 * throws IndexOutOfBoundsException. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		return this.localPhotos.subList((page-1)*VIEW_PAGE_SIZE, (page*VIEW_PAGE_SIZE) > localPhotos.size()?localPhotos.size():(page)*VIEW_PAGE_SIZE);
	}

	/**
	 * Picks one of two fixed sizes. The small one is used only when both display sides are under
	 * 500. A 480x800 display has height 800, so it gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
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
	 * Unlike currData, this treats a cached null or empty list the same as a missing key and
	 * returns null.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		ArrayList<DalvonixWallpaper> list = null;
		String url = currURL(page);

		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url);
			if (beans != null && beans.size() > 0) {
				list = beans;
			}

		}
		return list;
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
