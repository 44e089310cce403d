/*
 * Holds process-wide state for the wallpaper app. On creation it opens the database helper, picks
 * a target image size from the screen, gathers device and version details into a user-agent
 * string, and seeds the fixed "My" category group. Screens share the static caches, and the
 * instance fields hold the current browse source, mode and remote settings. currURL turns the
 * current mode and a page number into the key used both to fetch and to look up the page cache. So
 * currData and getCacheData only find a page while status, currUrl, urlType and the search box
 * still hold the values they had when it was stored.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.basketballwallpapers.data.DalvonixCategory;
import com.dalvonix.basketballwallpapers.data.DalvonixProp;
import com.dalvonix.basketballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DBOperate;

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

public class DalvonixApp extends Application{
	public static String VERSION;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final int WILL_DOWNLOAD_IMAGE = 0x01;
	public static final int SHOW_IMAGE = 0x02;
	public static final int NO_DATA = 0x03;
	public static final int HIDE_DIALOG = 0x04;
	public static final int CHANGE_ONE = 0x05;
	public static final int NO_SEND = 0x00;
	public static final int HIDE_IMAGE = 0x06;
	public static final int WILL_LOAD_PAGE_COUNT = 0x02;
	public static final Vector<String> runUrls = new Vector<String>(); 
	/**
	 * Keyed by the URL from currURL; the wrapper synchronizes each single call on the map.
	 */
	public static final Map<String,ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the tag at index i heads the child list at
	 * index i, and onCreate fills index 0 with "My" holding Favorites and History.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * Core and maximum sizes are both 10 and the queue is unbounded, so at most ten tasks run at
	 * once and the rest wait in order.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Holds one of the APP_STATUS_* values; only APP_STATUS_SEARCH changes how currURL builds its
	 * URL.
	 */
	private int status;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * DW and DH stay 0 until initClientWH runs in onCreate; DH also sets the full-size image size
	 * requested by DataCenter.GetImageList.
	 */
	public static int DW = 0;
	public static int DH = 0;
	public static String AGENT;
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	private ArrayList<String> localPhotos;
	private String urlType;
	private String currUrl;
	public static String OS;
	public static String DEVICEID;
	public static final int CHANGE_PICTURE_STATUE = 0x07;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_title;
	private String share_picture_description;
	private DalvonixProp prop;
	private DBOperate db;
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before AGENT is built below, since the agent string embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		// If the package lookup fails, VERSION stays null and StringBuffer.append writes "null"
		// for the version in the agent.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Strips the spaces from the app name, e.g. "Wall Box" becomes "WallBox". The condition is
		// > 0, so a name that begins with a space keeps all its spaces.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer ua = new StringBuffer();
		// Agent layout: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wallpaper min width>x<min height>; <language>).
		ua.append("4P_").append(APPNAME).append("A/").append(VERSION);
		ua.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		ua.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		ua.append(DEVICEID).append("; ").append(DW).append("x").append(DH).append("; ");
		ua.append(ww).append("x").append(wh).append("; ").append(Locale.getDefault().getLanguage()).append(")");
		AGENT = ua.toString();
		// Application.onCreate runs once per process, so the "My" group is added to these static
		// lists a single time.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory myC = new DalvonixCategory();
		myC.setTitle("Favorites");
		myCate.add(myC);
		myC = new DalvonixCategory();
		myC.setTitle("History");
		myCate.add(myC);
		categoryChild.add(myCate);
	}
	/**
	 * Search mode builds a query from the escaped search-box text, the page and a page size of 4,
	 * and needs WallpapersBoxActivity.searchtext to be set. Every other mode appends "/page_<n>"
	 * to currUrl plus urlType, so page 3 gives <currUrl><urlType>/page_3.
	 */
	public String currURL(int page){
		String url = "";
		if(getStatus() == APP_STATUS_SEARCH){
			StringBuffer urlb = new StringBuffer();
			urlb.append(search_url);
			urlb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			urlb.append("&page=").append(page);
			urlb.append("&per=").append(VIEW_PAGE_SIZE);
			url = urlb.toString();
		}else{
			url = getCurrUrl()+getUrlType()+"/page_"+page;
		}
		return url;
	}
	/**
	 * Returns the cached list for the page, even an empty one, or null when that URL has no entry.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	}
	/**
	 * Returns the 1-based page of localPhotos, four at a time and clipped at the end: with 10
	 * photos, page 3 is indices 8 and 9. page must be at least 1 and (page-1)*4 must not exceed
	 * the list size, or subList throws. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
	}
	private void initClientWH(){
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The small 320x480 size is chosen only when both sides are under 500 pixels; a 480x800
        // screen has a height of 800, so it gets 480x720.
        if(display.getHeight()<500&&display.getWidth()<500){
        	DW = 320;
        	DH = 480;
        }else{
        	DW = 480;
        	DH = 720;
        }
	}
	/**
	 * Unlike currData, an entry that is null or empty is reported as null, so an empty page and a
	 * missing one give the same result.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int cpage){
		ArrayList<DalvonixWallpaper> pics = null;
		String url = currURL(cpage);
   		if(cache.containsKey(url)){
   			pics = cache.get(url);
   			if(pics==null||pics.size()<=0)
   				pics = null;
   		}
   		return pics;
	}
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MAX_OFF_PATH = 250;
	private boolean isAdsense;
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
	/**
	 * createCurrPageData reads this list directly, so it must be set before local photos are
	 * paged.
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
