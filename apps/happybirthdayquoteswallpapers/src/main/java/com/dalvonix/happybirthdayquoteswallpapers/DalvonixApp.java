/*
 * Application object holding process-wide state for the wallpaper app: device and build strings, a
 * display-size bucket, message and status codes, shared caches and a thread pool. onCreate fills
 * the static strings and seeds the category lists; initClientWH has to run before the user-agent
 * string is built, because that string reads DW and DH. Screens switch modes through setStatus,
 * setCurrUrl and setUrlType. currURL turns that state plus a page number into the key under which
 * cache holds a page of wallpapers, and currData and getCacheData read it back.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixProp;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DBOperate;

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
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String CACHE_PATH="";
	/**
	 * Replaced in onCreate by the app string resource with spaces removed; AlertActivity also
	 * sends it as utm_source.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String OS;
	public static String AGENT;
	public static String DEVICEID;
	public static String APPID;
	public static String VERSION;
	/**
	 * DW and DH are a display-size bucket, not the real screen size: either 320x480 or 480x720, as
	 * chosen by initClientWH.
	 */
	public static int DW;
	public static int DH;
	public static final int WILL_DOWNLOAD_IMAGE=1;//开始加载图片数据
	public static final int WILL_LOAD_PAGE_COUNT=2;//加载页面数目
	public static final int NO_SEND=0;
	public static final int SHOW_IMAGE=2;//显示图片
	public static final int NO_DATA=3;	//显示无数据
	public static final int HIDE_DIALOG=4;	//隐藏加载ProgressBar
	public static final int CHANGE_ONE=5;	//实时改变peopleGridAdapter 
	public static final int HIDE_IMAGE=6;	//隐藏大图ProgressBar
	public static final int CHANGE_PICTURE_STATUE=7;//改变图片状态
	public static final int APP_STATUS_LAUNCHER = 1;//程序加载
	public static final int APP_STATUS_SEARCH = 2;//搜索操作中
	public static final int APP_STATUS_FAVORITE=3;//的喜欢的列表
	public static final int APP_STATUS_HISTORY=4;//最的历史记录
	public static final int APP_STATUS_CATEGORY=5;//分类
	/**
	 * Page size used both for local paging in createCurrPageData and as the per parameter of
	 * search URLs.
	 */
	public static final int VIEW_PAGE_SIZE = 4;//分页大小
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String SAVE_PICTURE="SavePicture";
	public static final String SET_PICTURE="SetPicture";
	public static final String FAV_PICTURE="FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Page lists keyed by the URL from currURL. Each single call is synchronized, but a
	 * containsKey followed by get, as below, is two separate calls. pageCache and categoryTag have
	 * no such wrapping.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the group name at index i has its children
	 * at the same index, starting with the My group added in onCreate.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	/**
	 * Ten fixed threads with an unbounded queue. Because the core and max sizes match, the
	 * 3-second keep-alive never trims threads.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
	
	//launcher wallpaper recommend
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	//search share wallpaper
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	
	//picturebox share albums
	private String share_picture_title;
	private String share_picture_description;
	
	private boolean isAdsense;
	private String search_url="http://search.wallpapers.example/search_pics_page.php?";
	private String currUrl;
	private String urlType;
	
	@Override
	public void onCreate(){
		 super.onCreate();

		 setDb(new DBOperate(this));
		// Must come before AGENT is built below, since AGENT appends DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
        .getSystemService(TELEPHONY_SERVICE);

	    DEVICEID = mTelephonyMgr.getDeviceId();
	    try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, VERSION stays null and AGENT shows null in place of the
			// version.
			AWLog.e("ini System err :"+e.getMessage());
		}
	    
		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME=this.getString(R.string.app);
		
		// replace drops every space in one pass, so the loop body runs at most once. A space found
		// only at index 0 is kept, because indexOf then returns 0.
		while (APPNAME.indexOf(" ")>0) {
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID=this.getPackageName();
		OS=android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight ();
		
		//`APPNAME`A/`APPV`(`PLATFORM` `SV`; `MODEL` `SDKV`; `DEVICEID`; `DW`x`DH`; `WW`x`WH`; `LANG`)
		StringBuffer sb = new StringBuffer();
		// Builds a user agent shaped as 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <device id>; <DW>x<DH>; <wallpaper w>x<wallpaper h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		// Seeds group 0 as My, with Favorites and History children. These static lists are
		// appended to each time onCreate runs and are not reset.
		DalvonixApp.categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites = new DalvonixCategory();
		favorites.setTitle("Favorites");
		myCate.add(favorites);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		myCate.add(history);
		DalvonixApp.categoryChild.add(myCate);
	}
	/**
	 * Search mode queries the search endpoint with the encoded text of
	 * WallpapersBoxActivity.searchtext, the page number and VIEW_PAGE_SIZE. Any other status joins
	 * currUrl, urlType and the page; for example, base x/ with type new and page 3 gives
	 * x/new/page_3.
	 */
	public String currURL(int currPage) {
		String url = "";
		if(getStatus()==DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(currPage);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		}else{
			url = this.getCurrUrl()+this.getUrlType()+"/page_"+(currPage);
		}
		return url;
	}

	/**
	 * Returns the stored list for the current URL even when it is empty, and null only when the
	 * URL has no entry. getCacheData also treats empty lists as missing.
	 */
	public ArrayList<DalvonixWallpaper> currData(int currPage) {
		if(DalvonixApp.cache.containsKey(currURL(currPage))){
			return DalvonixApp.cache.get(currURL(currPage));
		}else{
			return null;
		}
	}
	/**
	 * Pages are 1-based and the end index is clamped to the list size; for example, 6 photos at
	 * page 2 gives subList(4, 6). A page starting past the end makes subList throw. The result is
	 * a view of the list set through setLocalPhotos.
	 */
	public List<String> createCurrPageData(int currPage) {
		return this.localPhotos.subList((currPage-1)*DalvonixApp.VIEW_PAGE_SIZE, currPage*DalvonixApp.VIEW_PAGE_SIZE>this.localPhotos.size()?this.localPhotos.size():currPage*DalvonixApp.VIEW_PAGE_SIZE);
	}
	
	private DalvonixProp prop;
	/**
	 * 获取客户端 密度以及宽高
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Both sides must be under 500 to get the small bucket; for example, a 480x800 display
		// gets 480x720 because its height is 800.
		if(display.getHeight()<500&&display.getWidth()<500){
			DalvonixApp.DW=320;
			DalvonixApp.DH=480;
		}else{
			DalvonixApp.DW=480;
			DalvonixApp.DH=720;
		}
		
	}
	/**
	 * Does the same lookup as currData, but an entry that holds null or an empty list also yields
	 * null.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int currPage) 
	{	
		String url = currURL(currPage);
		if(DalvonixApp.cache.containsKey(url))
		{
			ArrayList<DalvonixWallpaper> wallpapers = DalvonixApp.cache.get(url);
			if(wallpapers==null||wallpapers.size()<=0){
				return null;
			}
			
			return wallpapers;
			
		}else
		{
			return null;
		}
	}

	/**
	 * The recommend and share fields match those that DataCenter.loadAppProp fills into a
	 * DalvonixProp; nothing in this class copies values between the two.
	 */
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
	 * Starts at 0, which matches none of the APP_STATUS constants, so currURL takes the non-search
	 * branch until setStatus is called.
	 */
	private int status;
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

	private ArrayList<String> localPhotos;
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
	private DBOperate db;
	public DBOperate getDb() {
		return db;
	}
	public void setDb(DBOperate db) {
		this.db = db;
	}	
	
}
