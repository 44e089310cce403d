/*
 * Holds process-wide state for the wallpaper app: a shared thread pool, the database helper,
 * remote settings, the current browse or search mode, and the static caches that screens read and
 * fill. Android runs onCreate once per process before any activity. It sets the screen size class,
 * the device and version strings, the user-agent text and the fixed "My" category group. currURL
 * builds page URLs from the status, currUrl and urlType, and these URLs are also the keys of the
 * shared page cache. setStatus, setCurrUrl and setUrlType must therefore be set before a cache
 * lookup will return the intended page.
 */
package com.dalvonix.fractalartwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.fractalartwallpapers.data.DalvonixCategory;
import com.dalvonix.fractalartwallpapers.data.DalvonixProp;
import com.dalvonix.fractalartwallpapers.data.DalvonixWallpaper;
import com.dalvonix.fractalartwallpapers.util.AWLog;
import com.dalvonix.fractalartwallpapers.util.DBOperate;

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
	private DBOperate db;
	/**
	 * Core and maximum sizes are both ten, so at most ten tasks run at once. The
	 * LinkedBlockingQueue is unbounded, so extra tasks wait rather than being rejected. The
	 * three-second keep-alive only affects threads above the core size.
	 */
	public ThreadPoolExecutor tpe = new  ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());   //创建线程排队执行池  
	
	private String recommend_app;
	public String getRecommend_app() {
		return recommend_app;
	}


	public void setRecommend_app(String recommendApp) {
		recommend_app = recommendApp;
	}


	public String getRecommend_app_version() {
		return recommend_app_version;
	}


	public void setRecommend_app_version(String recommendAppVersion) {
		recommend_app_version = recommendAppVersion;
	}


	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}


	public void setRecommend_app_icon(String recommendAppIcon) {
		recommend_app_icon = recommendAppIcon;
	}


	public String getRecommend_app_title() {
		return recommend_app_title;
	}


	public void setRecommend_app_title(String recommendAppTitle) {
		recommend_app_title = recommendAppTitle;
	}


	public String getRecommend_app_description() {
		return recommend_app_description;
	}


	public void setRecommend_app_description(String recommendAppDescription) {
		recommend_app_description = recommendAppDescription;
	}

	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	public String getShare_app() {
		return share_app;
	}


	public void setShare_app(String shareApp) {
		share_app = shareApp;
	}


	public String getShare_app_description() {
		return share_app_description;
	}


	public void setShare_app_description(String shareAppDescription) {
		share_app_description = shareAppDescription;
	}


	public String getShare_app_title() {
		return share_app_title;
	}


	public void setShare_app_title(String shareAppTitle) {
		share_app_title = shareAppTitle;
	}

	/**
	 * 发送图片时的标题和描述
	 */
	public String getShare_picture_title() {
		return share_picture_title;
	}


	public void setShare_picture_title(String sharePictureTitle) {
		share_picture_title = sharePictureTitle;
	}


	public String getShare_picture_description() {
		return share_picture_description;
	}


	public void setShare_picture_description(String sharePictureDescription) {
		share_picture_description = sharePictureDescription;
	}

	private String share_app;
	private String share_app_description;
	private String share_app_title;
	
	private String share_picture_title;
	private String share_picture_description;
	
	
	/**
	 * 判断是否显示广告
	 */
	private boolean isAdsense;

	public boolean isAdsense() {
		return isAdsense;
	}


	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	/**
	 * 设备的屏幕大小，在程序启动时初始化
	 */
	public static int DW, DH;

	/**
	 * 当前平台的User Agent参数
	 */
	public static String AGENT;

	/**
	 * All three are filled in onCreate. VERSION stays null if the package lookup fails, and OS
	 * joins the model, SDK and release with underscores.
	 */
	public static String DEVICEID, VERSION,OS;

	/**
	 * wallpapers的缓存文件路径
	 */
	public static String CACHE_PATH = "";

	/**
	 * 程序的名字
	 */
	public static  String APPNAME = "WallpaperBox";
	public static  String APPID;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * The number of a swipe must travel to be considered a swipe.
	 */
	public static final int SWIPE_MIN_DISTANCE = 100;

	/**
	 * The velocity for which a fling is considered significant.
	 */
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Defines the strictness applied to off-axis movements from start to finish
	 * of a swipe. Larger values will allow more off-axis movements while
	 * remaining recognized as a horizontal swipe.
	 */
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final Vector<String> runUrls= new Vector<String>();
	/**
	 * Page lists are keyed by the URL that currURL builds, and currData and getCacheData look
	 * pages up here. The synchronized wrapper makes each single get or put call synchronized.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the group title at index i owns the
	 * category list at index i. onCreate appends the "My" group, holding Favorites and History, to
	 * both.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	
	
	public static final int APP_STATUS_LAUNCHER=1;
	public static final int APP_STATUS_SEARCH=2;
	/** 收藏夹 **/
	public static final int APP_STATUS_FAVORITE=3;
	
	public static final int APP_STATUS_HISTORY=4;
	/** 分类阅读 **/
	public static final int APP_STATUS_CATEGORY=5;
	
	public static final int NO_DATA = 3;
	public static final int SHOW_IMAGE = 2;
	public static final int HIDE_IMAGE = 6;
	public static final int HIDE_DIALOG = 4;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int CHANGE_ONE = 5;
	
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	

	/** 没有发送动作 **/
	public static final int NO_SEND = 0;
	/** 图片缓冲区域改变动作 **/
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	/**
	 * Number of items per page. createCurrPageData slices localPhotos by it, and currURL's search
	 * query asks for the same count with a literal 4.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	private ArrayList<String> localPhotos; 
	
	private String currUrl;
	private String search_url="http://search.example/search_pics_page.php?";
	
	public String currURL(int page) {
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb=new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(4);
			return sb.toString();
		} else {
			return (getCurrUrl() + getUrlType() + "/page_" + page);
		}
	}
	
	private int status;
	private String urlType;
	public ArrayList<DalvonixWallpaper> currData(int page) {

		// Returns the cached list, which may be empty, or null when no entry exists. currURL is
		// built twice here, so the status, urlType and search text must not change between the two
		// calls.
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}
	public List<String> createCurrPageData(int page) {
		
		// Pages are 1-based and slice localPhotos by VIEW_PAGE_SIZE, with the end clamped to the
		// list size. With 10 photos, page 2 gives indexes 4 to 7 and page 3 gives 8 and 9. The
		// start is not clamped, so page 0, or page 4 (start 12), throws IndexOutOfBoundsException.
		// The result is a subList view backed by localPhotos.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size(): page*VIEW_PAGE_SIZE);
	}

	/**
	 * 检查存在的缓存，如果他的单元可用，那么他就应该在cache里
	 * 
	 * @param page
	 * @return
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		// Unlike currData, a cached list that is null or empty also yields null, so a non-null
		// result holds at least one wallpaper.
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> tmp = null;
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> list = cache.get(url);
			if (list != null && list.size() > 0)
				tmp = list;
		}
		return tmp;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must come before the user-agent text below, because that text includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Strips spaces so the name can go into the user agent and the referrer text; for example
		// "Art Box" becomes "ArtBox".
		while (APPNAME.indexOf(" ")>0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID=getPackageName();
		OS=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		// Builds text such as "4P_ArtBoxA/1.0(Android 2.2; Model 8; <device id>; 480x720; 960x800;
		// en)". The first size pair is the DW by DH class, not the raw display size, and the
		// second is the wallpaper's desired minimum size.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(
				Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		// Android calls Application.onCreate once per process, so the "My" group is appended once.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites=new DalvonixCategory();
		favorites.setTitle("Favorites");
		myCate.add(favorites);
		DalvonixCategory history=new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);
		categoryChild.add(myCate);
	}

	/**
	 * 初始化程序客户端全局宽、高
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Picks one of two size classes, and only a display with both sides under 500 pixels gets
		// 320x480. A 480x854 display has one side of 854, so it gets 480x720.
		if (dh < 500 && dw < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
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
	
	private DalvonixProp prop;

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}
	
	
}
