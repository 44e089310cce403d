/*
 * Holds process-wide state for the wallpaper app. onCreate fills static device and identity values
 * (screen size class, version, device ID, app name, user agent) and seeds the fixed "My" category
 * group. Instance fields track the current browsing mode and base URL. currURL turns that mode
 * plus a page number into a URL, and that URL is also the key of the static wallpaper cache read
 * by currData and getCacheData. createCurrPageData pages the local photo list with the same page
 * size.
 */
package com.dalvonix.animalwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.animalwallpapers.data.DalvonixCategory;
import com.dalvonix.animalwallpapers.data.DalvonixProp;
import com.dalvonix.animalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @Description: 全局变量管理
 * @File: DalvonixApp.java
 */
public class DalvonixApp extends Application {
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int HIDE_DIALOG = 4;	
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	public static final int WILL_LOAD_PAGE_COUNT=2;
	public static final int NO_DATA=3;
	public static final int NO_SEND = 0;
	
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	
	/**
	 * These are values for status; currURL treats APP_STATUS_SEARCH specially and handles every
	 * other value the same way.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Number of items per page, used both as the per= parameter of search URLs and as the slice
	 * size in createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	 
	public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    
    /**
     * Screen size class chosen by initClientWH, always either 320x480 or 480x720, not the real
     * display size.
     */
    public static int DW;
    public static int DH;
    
    public static String VERSION;
    public static String APPID;
    public static String DEVICEID;
    public static String AGENT;
    public static String OS;
    
    public static final Vector<String> runUrls=new Vector<String>();
    
    /**
     * Wallpaper lists keyed by the full page URL from currURL, so the same page in another mode or
     * category is a separate entry. Collections.synchronizedMap synchronizes each single call on
     * this map; pageCache has no such wrapper.
     */
    public static final Map<String,ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper> >());   
    public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();   
    
    /**
     * categoryTag and categoryChild are parallel lists: the tag at index i names the group whose
     * entries sit at index i of categoryChild. onCreate adds the "My" group, holding Favorites and
     * History.
     */
    public static final ArrayList<String> categoryTag=new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild=new ArrayList<ArrayList<DalvonixCategory>> ();
    
	//cache目录
	public static String CACHE_PATH="";
	/**
	 * This default holds until onCreate replaces it with the app string resource stripped of
	 * spaces; AlertActivity and FeedBack read it when building URLs.
	 */
	public static String APPNAME="WallpaperBox";
    
	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once and the rest wait in the queue. The 3-second keep-alive only applies to threads beyond
	 * the core size, and this pool never creates any.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	private String search_url="http://search.picsvc.example/search_pics_page.php?";
	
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
	private boolean isAdsense;
	
	/**
	 * Base URL prefix; outside search mode currURL appends urlType and /page_N to it.
	 */
	private String currUrl;
	
	private int status;
	
	private String urlType;
	
	/**
	 * Paged by createCurrPageData, so it must be set through setLocalPhotos before that method is
	 * called.
	 */
	private ArrayList<String> localPhotos;
	
	private DalvonixProp prop;
	
	private DBOperate db;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.setDb(new DBOperate(this));
		// Must run before the user agent is built below, because AGENT includes DW and DH.
		initClientWH();
		
		TelephonyManager mTelephonyMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID=mTelephonyMgr.getDeviceId();
		
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION=pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		CACHE_PATH=this.getCacheDir().getAbsolutePath();
		APPNAME=this.getString(R.string.app);
		// replace removes every space in one pass, so the body runs at most once; for example,
		// "Animal Wallpapers" becomes "AnimalWallpapers". Because the test is > 0, a name whose
		// only space is its first character is left as it is.
		while(APPNAME.indexOf(" ")>0){
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID=this.getPackageName();
	    OS=android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;	    
	    int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb=new StringBuffer();
		// Resulting form: 4P_<APPNAME>A/<version>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wallpaper w>x<h>; <language>). It relies on VERSION, APPNAME and DW/DH being
		// set above; if getPackageInfo failed, VERSION is null and is appended as "null".
		sb.append("4P_").append(APPNAME).append("A/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(java.util.Locale.getDefault().getLanguage())
				.append(")");
		AGENT=sb.toString();
		DalvonixApp.categoryTag.add("My");
	    ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
	    DalvonixCategory f=new DalvonixCategory();
	    f.setTitle("Favorites");
	    myCate.add(f);
	    DalvonixCategory h=new DalvonixCategory();
	    h.setTitle("History");
	    myCate.add(h);
	    DalvonixApp.categoryChild.add(myCate);
	}
	
	/**
	 * In search mode the URL comes from the search box text, which requires
	 * WallpapersBoxActivity.searchtext to exist. Example for page 2: "...q=cat&page=2&per=4". In
	 * every other mode it is currUrl + urlType + "/page_" + page.
	 */
	public String currURL(int page){
		String url;
	     if(this.getStatus()==APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per="+DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		}else {
			// Example: a currUrl ending in a slash, with urlType lions and page 3, gives
			// .../lions/page_3. currUrl and urlType must be set first, or "null" is concatenated
			// into the URL.
			url=this.getCurrUrl()+this.getUrlType()+"/page_"+page;
		}
	    return url;
	}
	
	public ArrayList<DalvonixWallpaper> currData(int page){
		// Returns whatever list is stored for this page's URL, which may itself be empty;
		// getCacheData instead reports an empty list as null.
		return cache.containsKey(currURL(page))? DalvonixApp.cache.get(currURL(page)) : null;
	}

	public List<String> createCurrPageData(int page){
		// Page numbers start at 1. With 6 photos, page 1 gives indexes 0 to 3 and page 2 gives 4
		// to 5, with the end clipped to the list size. The start is not clipped, so page 3 (start
		// 8) makes subList throw IndexOutOfBoundsException. The returned list is a view backed by
		// localPhotos.
		return this.localPhotos.subList((page-1)* DalvonixApp.VIEW_PAGE_SIZE,page*DalvonixApp.VIEW_PAGE_SIZE > this.localPhotos.size() ?
				this.localPhotos.size() : page* DalvonixApp.VIEW_PAGE_SIZE);
	}
	
	private void initClientWH() {
		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d=wm.getDefaultDisplay();
		// Both sides must be under 500 px for the small class. A 320x480 screen gets 320x480,
		// while a 480x800 screen gets 480x720 because its height of 800 fails the test.
		if(d.getHeight()<500 && d.getWidth()<500){
			DW=320;
			DH=480;
		}else{
			DW=480;
			DH=720;
		}
	}
	
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		String url=this.currURL(page);
		if(DalvonixApp.cache.containsKey(url)){
			ArrayList<DalvonixWallpaper>  beans=DalvonixApp.cache.get(url);
			// An empty list is reported as null, the same as a page that was never cached, so one
			// null check covers both cases.
			return beans!=null && beans.size()>0?beans:null;
		}else{
			return null;
		}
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
