/*
 * Application subclass that holds process-wide state shared by the screens. onCreate fills static
 * device values once: a display size bucket, device id, version, OS and a user-agent string. It
 * also seeds the category lists with a "My" group. Instance fields carry navigation state (status,
 * base URL, URL type, local photos) and remote settings. currURL turns that state plus a page
 * index into a request URL. currData and getCacheData use that URL as the key into the shared
 * wallpaper cache. createCurrPageData slices the local photo list into pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.carwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.carwallpapers.data.DalvonixCategory;
import com.dalvonix.carwallpapers.data.DalvonixProp;
import com.dalvonix.carwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DBOperate;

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
	 * Base for search requests; currURL appends the q, page and per parameters.
	 */
	private String search_url = "http://search.example/search_pics_page.php?";

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	/**
	 * DEVICEID, VERSION, DW and DH are static and are only set in onCreate, so any read before
	 * that sees null or 0. GetImageList builds its full-picture size from DH.
	 */
	public static String DEVICEID;
	public static String VERSION;
	public static int DW, DH;
	public static final int HIDE_DIALOG = 4;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_ONE = 5;
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keys are page URLs exactly as currURL builds them, so asking for the same page again reaches
	 * the same entry. The synchronized wrapper locks each single call.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are filled in step: onCreate adds the tag "My" and its child
	 * list together, so index 0 of each belongs to the same group.
	 */
	public static final ArrayList<String> categoryTag=new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild=new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * The APPNAME default is replaced in onCreate by the app's string resource with spaces
	 * removed; the referrer in AlertActivity and the user agent both use it.
	 */
	public static String CACHE_PATH = "", APPNAME = "WallpaperBox";
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static String OS;
	public static String APPID;
	public static String AGENT;
	public static final int NO_DATA = 3;
	public static final int NO_SEND = 0;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";

	/**
	 * Fixed pool of 10 threads with an unbounded queue. Extra tasks wait in the queue instead of
	 * being rejected, and because core size equals max size the 3-second keep-alive never shrinks
	 * the pool.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String recommend_app ;
	private String recommend_app_version ;
	private String recommend_app_icon ;
	private String recommend_app_title ;
	private String recommend_app_description ;
	private String share_app ;
	private String share_app_description ;
	private String share_app_title ;
	private String share_picture_title ;
	private String share_picture_description ;
	private boolean isAdsense;

	private String currUrl;
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	private DalvonixProp prop;
	private DBOperate db;
	/**
	 * currURL only tells APP_STATUS_SEARCH apart from the other statuses; every other value uses
	 * the base URL plus URL type.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	@Override
	public void onCreate() {
		super.onCreate();
		db=new DBOperate(this);
		// Runs before the user agent is built, because the agent includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass. For example, "Car Wallpapers" becomes
		// "CarWallpapers", which keeps the name usable inside URL parameters.
		while (APPNAME.indexOf(" ") > 0)
			APPNAME = APPNAME.replace(" ", "");
		APPID = getPackageName();

		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = getWallpaperDesiredMinimumWidth();

		int wh = getWallpaperDesiredMinimumHeight();

		// user agent: app/version, OS, model, device id, screen size, wallpaper size, language
		StringBuffer b = new StringBuffer();
		// Example result: "4P_CarWallpapersA/1.0(Android <release>; <model> <sdk>; <device id>;
		// 480x720; <ww>x<wh>; en)". DW and DH come from initClientWH, and ww and wh are the
		// desired wallpaper size.
		b.append("4P_").append(APPNAME).append("A/").append(VERSION);
		b.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		b.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		b.append(DEVICEID).append("; ");
		b.append(DW).append("x").append(DH).append("; ");
		b.append(ww).append("x").append(wh).append("; ");
		b.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = b.toString();
		// The "My" group always holds Favorites then History. The lists are static, so this adds
		// the group once for each process start.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
		DalvonixCategory f=new DalvonixCategory();
		f.setTitle("Favorites");
		myCate.add(f);
		DalvonixCategory h=new DalvonixCategory();
		h.setTitle("History");
		myCate.add(h);
		categoryChild.add(myCate);
		
	}

	/**
	 * In search mode the typed text from WallpapersBoxActivity.searchtext is URL-encoded, and per
	 * is fixed at VIEW_PAGE_SIZE (4). Otherwise the URL is plain concatenation: base "X/", type
	 * "cars" and index 2 give "X/cars/page_2", so the base must carry any separator it needs.
	 */
	public String currURL(int index) {
		int status = getStatus();
		String url;
		if (status == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));

			sb.append("&page=").append(index);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + index;
		}
		return url;
	}
	/**
	 * Returns the cached list for the current page, or null when none is stored. An empty cached
	 * list is returned as is, unlike in getCacheData.
	 */
	public ArrayList<DalvonixWallpaper> currData(int index) {
		ArrayList<DalvonixWallpaper> list = null;
		if (cache.containsKey(currURL(index))) {
			list = cache.get(currURL(index));
		}
		return list;
	}

	/**
	 * Pages are 1-based over localPhotos, and the end is clamped to the list size. With 10 photos,
	 * page 2 gives indices 4 to 8 and page 3 gives 8 to 10. The result is a view backed by the
	 * list, and subList throws if page is below 1 or starts past the end.
	 */
	public List<String> createCurrPageData(int page) {
		return this.localPhotos.subList((page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
				page * DalvonixApp.VIEW_PAGE_SIZE > this.localPhotos.size() ? this.localPhotos
						.size()
						: page * DalvonixApp.VIEW_PAGE_SIZE);

	}
	/**
	 * Picks one of two size buckets. Only a screen under 500 pixels on both sides gets 320x480; a
	 * 480x800 screen, for example, gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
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
	 * Treats a missing entry and an empty list the same way and returns null for both, so a null
	 * result means the page still has to be fetched.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int index) {
		String url = currURL(index);
		ArrayList<DalvonixWallpaper> list = null;
		if (cache.containsKey(url))

		{
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if (beans != null && beans.size() > 0)
				list = beans;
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

	/**
	 * Holds one of the APP_STATUS values; it decides which branch currURL takes.
	 */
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

	/**
	 * createCurrPageData slices this list, so it must be set before any page is requested.
	 */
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
