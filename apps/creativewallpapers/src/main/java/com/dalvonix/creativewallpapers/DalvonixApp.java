/*
 * Holds process-wide state for the wallpaper app: device and build details gathered in onCreate, a
 * user-agent string built from them, a wallpaper cache keyed by page URL, and the browse mode that
 * decides how page URLs are made. currURL turns a page number into either a search query or a
 * currUrl + urlType path. currData and getCacheData look that exact URL up in the static cache, so
 * setStatus, setCurrUrl and setUrlType must be called before pages are requested. Local photo
 * paging works apart from the network path and slices the list given to setLocalPhotos. The
 * category lists are seeded with a fixed "My" group holding Favorites and History.
 */
package com.dalvonix.creativewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.creativewallpapers.data.DalvonixCategory;
import com.dalvonix.creativewallpapers.data.DalvonixProp;
import com.dalvonix.creativewallpapers.data.DalvonixWallpaper;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DBOperate;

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
	 * CHANGE_PICTURE_STATUE 
	 */
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	/**
	 * HIDE_IMAGE 
	 */
	public static final int HIDE_IMAGE = 6;
	
	/**
	 * CHANGE_ONE 
	 */
	public static final int CHANGE_ONE = 5;
	
	/**
	 * HIDE_DIALOG 
	 */
	public static final int HIDE_DIALOG = 4;

	/**
	 * VIEW_PAGE_SIZE 
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * NO_DATA 
	 */
	public static final int NO_DATA = 3;

	/**
	 * SHOW_IMAGE 
	 */
	public static final int SHOW_IMAGE = 2;

	/**
	 * WILL_DOWNLOAD_IMAGE 
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 1;

	/**
	 * APP_STATUS_CATEGORY value:(int) 5
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * APP_STATUS_HISTORY value:(int) 4
	 */
	public static final int APP_STATUS_HISTORY = 4;
	/**
	 * APP_STATUS_FAVORITE value:(int) 3
	 */
	public static final int APP_STATUS_FAVORITE = 3;

	/**
	 * APP_STATUS_SEARCH value:(int) 2
	 */
	public static final int APP_STATUS_SEARCH = 2;

	/**
	 * APP_STATUS_LAUNCHER value:(int) 1
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	
	/**
	 * Static so other classes can read them without the Application instance; they hold values
	 * only after onCreate has run.
	 */
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	public static String APPID;
	/**
	 * Target image size chosen by initClientWH, always either 320x480 or 480x720.
	 */
	public static int DW;
	public static int DH;
	public static String AGENT;
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private DalvonixProp prop;
	
	/**
	 * NO_SEND value:(int) 0
	 */
	public static final int NO_SEND = 0;
	
	private DBOperate db;

	/**
	 * Ten fixed threads with an unbounded queue, so extra tasks wait instead of being rejected;
	 * the 3-second keep-alive has no effect because core and maximum sizes are equal.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static final Vector<String> runUrls = new Vector<String>();

	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String SET_PICTURE = "SetPicture";

	public static final int WILL_LOAD_PAGE_COUNT = 2;

	private boolean isAdsense;
	
	private ArrayList<String> localPhotos;

	/**
	 * Keyed by the exact string currURL returns, so a page is found again only while status,
	 * currUrl, urlType and, in search mode, the query text are unchanged.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());

	private String search_url = "http://search.example/search_pics_page.php?";
	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Holds one of the APP_STATUS_ constants; here only APP_STATUS_SEARCH changes how URLs are
	 * built.
	 */
	private int status;
	public static String CACHE_PATH = "";
	private String urlType;

	/**
	 * Parallel lists: categoryTag.get(i) names the group whose items are categoryChild.get(i).
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	public static String APPNAME = "WallpaperBox";

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must come before AGENT is built, because AGENT embeds DW and DH.
		DalvonixApp.this.initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, VERSION stays null and AGENT shows the text "null" in
			// its place.
			VERSION=info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// replace removes every space in one call; the stripped name goes into AGENT and into the
		// store referrer in AlertActivity.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID=this.getPackageName();
		
		// Model, SDK level and release joined by underscores.
		OS=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		
		int ww=this.getWallpaperDesiredMinimumWidth();
		int wh=this.getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb=new StringBuffer();
		
		// Produces a string of the form 4P_<name>A/<version>(Android <release>; <model> <sdk>;
		// <device id>; <DW>x<DH>; <wallpaper width>x<wallpaper height>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		
		AGENT=sb.toString();
		
		// The tag "My" at this index pairs with the list holding Favorites and History added to
		// categoryChild below.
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
	 * Builds the URL for one page. In search mode it reads the query from the search field,
	 * URL-encoded, and per=4 matches VIEW_PAGE_SIZE. Otherwise the URL is currUrl + urlType + "/page_" +
	 * page, e.g. "hot" and page 2 give ".../hot/page_2".
	 */
	public String currURL(int page) {
		String s = "";
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb=new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			s=sb.toString();
		} else {
			s = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return s;
	}

	/**
	 * Returns the cached list even when it is empty, unlike getCacheData, and null when the URL
	 * has never been cached; currURL is computed twice here.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}

	/**
	 * Pages start at 1, and the returned view is backed by localPhotos. With 10 photos, page 3
	 * gives indices 8 to 10, which is two items. The end is clamped to the size, but page 0, a
	 * start past the size or an unset list throws.
	 */
	public List<String> createCurrPageData(int page) {

		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE, (page
				* VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
	}

	/**
	 * Picks one of two fixed sizes, and gives 320x480 only when both display sides are under 500
	 * pixels. A 480x800 screen has a height of 800, so it gets 480x720.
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
	 * Treats an empty cached list like a missing one and returns null, so callers see empty pages
	 * as not yet loaded.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans=cache.get(url);
			if(beans!=null&&beans.size()>0){
				return beans;
			}else{
				return null;
			}
		}
		return null;
	}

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

	/**
	 * Base URL for non-search browsing; currURL appends urlType and "/page_N" to it.
	 */
	private String currUrl;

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

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public DalvonixProp getProp() {
		return prop;
	}

	public void setProp(DalvonixProp prop) {
		this.prop = prop;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}
	
	public final static String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
}
