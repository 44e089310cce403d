/*
 * Holds process-wide state for the app. onCreate fills static device facts (a display size bucket,
 * device id, version, OS string and a user-agent line) and seeds the "My" category group. Instance
 * fields carry the browsing mode, base URL, URL type and local photo list. currURL turns the mode
 * plus a page number into a URL, and that exact string is the key into the static cache. So
 * currData and getCacheData find a page only if it was stored under the URL currURL builds now,
 * and setStatus, setCurrUrl and setUrlType must be set before a page is requested.
 */
package com.dalvonix.graffitiwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;
import com.dalvonix.graffitiwallpapers.data.DalvonixProp;
import com.dalvonix.graffitiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DBOperate;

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
	 * These are distinct integer codes 0 to 6, and CHANGE_PICTURE_STATUE continues the same run at
	 * 7.
	 */
	public static final int NO_SEND = 0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	/**
	 * These are mode values stored through setStatus. currURL singles out only APP_STATUS_SEARCH
	 * and treats every other value alike.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * createCurrPageData slices localPhotos in runs of four, and search URLs ask for four items
	 * per page through the per parameter.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	private String urlType ;
	private ArrayList<String> localPhotos;
	
	private DalvonixProp prop;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	private boolean isAdsense;
	private int status;

	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	


	/* url*/
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Maps a page URL built by currURL to its parsed wallpapers. Access through this wrapper is
	 * synchronized, unlike pageCache below, which is a plain HashMap.
	 */
	public static final Map<String,ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the tag at index i names the group whose
	 * children sit at index i of categoryChild.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int SWIPE_MIN_DISTANCE = 100;  
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    
	
	/**
	 * This is the base of search requests; currURL appends q, page and per to it.
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";  
	/**
	 * Stays empty until onCreate sets it to the app's cache directory path.
	 */
	public static String CACHE_PATH ="";
	
	public final static String SAVE_PICTURE = "SavePicture";
	public final static String SET_PICTURE = "SetPicture";
	public final static String VIEW_PICTURE = "ViewPicture";
	public final static String VIEW_ALBUM = "ViewAlbum";
	public final static String VIEW_CATEGORY = "ViewCategory";
	public final static String FAV_PICTURE = "FavPicture";
	public final static String UN_FAV_PICTURE = "UnFavPicture";
	
	/**
	 * DW and DH hold the size bucket chosen by initClientWH, not the real display size. DH also
	 * picks the full-picture size tag in DataCenter.GetImageList.
	 */
	public  static int DW;
	public  static int DH;
	public  static String DEVICEID;
	public  static String VERSION;
	public  static String AGENT;
	public  static String APPID;
	public static String APPNAME = "WallpaperBox";
	public  static String OS;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
 
	/**
	 * The pool has ten core and ten maximum threads over an unbounded queue, so at most ten tasks
	 * run at once and the rest wait. Because core equals maximum, the 3-second keep-alive does not
	 * retire threads by default.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
 
	private String currUrl;
	private DBOperate db;
 
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		 
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, VERSION stays null and AGENT carries "null" in its
			// version slot.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) { 
			AWLog.e("ini System err :"+e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace drops every space in one pass, so the body runs at most once. The result is used
		// without spaces in AGENT and in the store referrer built by AlertActivity.
		while(APPNAME.indexOf(" ")>0){
			APPNAME =APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		
		OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb=new StringBuffer();
		// AGENT reads "4P_" + APPNAME + "A/" + VERSION + "(Android <release>; <model> <sdk>;
		// <device id>; DWxDH; <wallpaper min width>x<height>; <language>)". For example, the small
		// bucket contributes "320x480; ".
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION).append("(");
		sb.append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; "); 
		sb.append(DW).append("x").append(DH).append("; ");  
		sb.append(ww).append("x").append(wh).append("; ");  
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	
		// Application.onCreate runs before any activity, so the "My" group lands at index 0 of
		// both parallel lists. Favorites and History are categories with only a title set.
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
	 * In search mode, page 2 gives search_url + "q=<encoded text>&page=2&per=4", with the text
	 * read from WallpapersBoxActivity.searchtext. Any other mode gives currUrl + urlType +
	 * "/page_" + page, so page 3 ends in "/page_3". A null currUrl or urlType shows up as "null"
	 * in the URL.
	 */
	public String currURL(int page) {
		String url;
		if(this.getStatus()==DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer sb=new StringBuffer();
			sb.append(search_url);
			// Uri.encode percent-encodes spaces and reserved characters so the search text stays a
			// single q value.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		}else{
			url = this.getCurrUrl()+this.getUrlType()+"/page_"+page;
		}
		return url;
	}

	/**
	 * Returns the entry cached under this page's URL, or null if that URL was never stored. A
	 * stored empty list comes back as it is, unlike in getCacheData.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		if(DalvonixApp.cache.containsKey(this.currURL(page))){
			return DalvonixApp.cache.get(this.currURL(page));
		}else{
			return null;
		}
	}
	/**
	 * Page p covers indexes (p-1)*4 up to min(p*4, size). With 10 photos, page 1 is 0..4 and page
	 * 3 is 8..10. p must be at least 1 and (p-1)*4 at most the size, or subList throws. The result
	 * is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1)
				* DalvonixApp.VIEW_PAGE_SIZE, page * DalvonixApp.VIEW_PAGE_SIZE > localPhotos
				.size() ? localPhotos.size() : page * DalvonixApp.VIEW_PAGE_SIZE);
	}

	private void initClientWH(){
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d=wm.getDefaultDisplay();
		// Both sides must be under 500 to get the small bucket. A 320x480 display maps to 320x480,
		// but 480x800 maps to 480x720 because its height is 800.
		if(d.getHeight()<500 && d.getWidth()<500){ 
			DW = 320;
			DH = 480;
		}else{ 
			DW = 480;
			DH = 720;
		}
	}
	/**
	 * Does the same lookup as currData, but a stored null or empty list also counts as missing. A
	 * null result therefore means the page still has to be loaded.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = this.currURL(page);
		if(cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if(beans!=null && beans.size()>0){
				return beans;
			}
			return null;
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
