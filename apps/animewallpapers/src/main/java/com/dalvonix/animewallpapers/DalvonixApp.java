/*
 * Process-wide state for the wallpaper app. onCreate fills static device and client details
 * (target screen size, version, user agent) and seeds the category tables, while instance fields
 * hold the current browsing mode, base URL, URL type and local photo list. currURL turns that mode
 * and a page number into a request URL, and the same string is the key into the static wallpaper
 * cache read by currData and getCacheData. Other fields mirror remote settings (recommend and
 * share texts, ad flag), and tpe is a shared thread pool for background work.
 */
package com.dalvonix.animewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.animewallpapers.data.DalvonixCategory;
import com.dalvonix.animewallpapers.data.DalvonixProp;
import com.dalvonix.animewallpapers.data.DalvonixWallpaper;
import com.dalvonix.animewallpapers.util.AWLog;
import com.dalvonix.animewallpapers.util.DBOperate;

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
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Values are not unique across these groups (WILL_LOAD_PAGE_COUNT and SHOW_IMAGE are both 2),
	 * so a value has meaning only together with the code that sends it.
	 */
	public static final int NO_SEND = 0;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	/**
	 * Modes stored in status; currURL treats only APP_STATUS_SEARCH specially and builds every
	 * other mode's URL from currUrl and urlType.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";
	
	
	public static final int SWIPE_MIN_DISTANCE= 100;
    public static final int SWIPE_MAX_OFF_PATH= 250;
    public static final int SWIPE_THRESHOLD_VELOCITY= 200;
    
    
	public static String DEVICEID;
	public static String VERSION;
	public static String AGENT;
	public static String OS;
	public static String APPID;
	/**
	 * Empty until onCreate sets it to the absolute path of the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * This default holds only until onCreate replaces it with the app string resource;
	 * AlertActivity also puts it into the store referrer.
	 */
	public static String APPNAME = "WallpaperBox";
	/**
	 * A fixed target size chosen by initClientWH, not the real screen size: either 320x480 or
	 * 480x720.
	 */
	public static int DW;
	public static int DH;
    /**
     * Items per page: sent as the per parameter of search requests and used as the slice size in
     * createCurrPageData.
     */
    public static final int VIEW_PAGE_SIZE = 4;
    /**
	 * 查询URL队列
	 */
	public static final Vector<String> runUrls = new Vector<String>();

	/**
	 * 壁纸列表缓存，按URL
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	
    /**
	 * 分类列表缓存，页码
	 */
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	/**
	 * 一级分类
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	/**
	 * 二级分类按照一级分类的顺序
	 * */
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	private String currUrl;
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	/**
	 * Ten core and ten maximum threads over an unbounded queue, so at most ten tasks run at once
	 * and the rest wait. The 3-second keep-alive never takes effect, because the pool never grows
	 * past its core size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, 
			new LinkedBlockingQueue<Runnable>());
	private DalvonixProp prop;
	private DBOperate db;
	
	private boolean isAdsense;
	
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
	
	/**
	 * Base of search requests; currURL appends the q, page and per parameters.
	 */
	private String search_url = "http://search.example/search_pics_page.php?";
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before the agent string is built below, since that string reads DW and DH.
		initClientWH();
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		DEVICEID =mTelephonyMgr.getDeviceId(); 
		try {
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
		    // If the lookup fails, VERSION stays null and StringBuffer writes "null" in its place
		    // in the agent string.
		    VERSION=pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		 
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// When a space occurs after the first character, replace strips every space, so the name
		// can go unbroken into the agent string and the referrer parameter.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		
		APPID = getPackageName();
		// Model, SDK and release joined by underscores, in the form MODEL_SDK_RELEASE.
		OS=android.os.Build.MODEL+"_"+
	     android.os.Build.VERSION.SDK+"_"+
	     android.os.Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sbu=new StringBuffer();
		// With APPNAME "WallpaperBox", version "1.0", DW 480, DH 720 and language "en", this
		// yields "4P_WallpaperBoxA/1.0(Android <release>; <model> <sdk>; <device id>; 480x720;
		// <ww>x<wh>; en)", with no space before the parenthesis.
		sbu.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sbu.append("(Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sbu.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sbu.append(DEVICEID).append("; ");
		sbu.append(DW).append("x").append(DH).append("; ");
		sbu.append(ww).append("x").append(wh).append("; ");
		sbu.append(Locale.getDefault().getLanguage());
		sbu.append(")");
		AGENT = sbu.toString(); 
		// Seeds index 0 of both static category lists. They are read pairwise by index, so the
		// subcategories of tag i sit in categoryChild entry i; here "My" pairs with Favorites and
		// History.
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
	 * In search mode it reads the text of WallpapersBoxActivity.searchtext and encodes it with
	 * Uri.encode. For example, "cat girl" on page 2 gives the search base followed by
	 * "q=cat%20girl&page=2&per=4". In every other mode it concatenates, so currUrl "base/",
	 * urlType "new" and page 3 give "base/new/page_3".
	 */
	public String currURL(int page){
		String url = "";
		if(this.getStatus()==APP_STATUS_SEARCH){
			 StringBuffer sb = new StringBuffer();
		     sb.append(search_url);
		     sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
		     sb.append("&page=").append(page);
		     sb.append("&per=").append(VIEW_PAGE_SIZE);
		     url = sb.toString();
		}else{
			 url = this.getCurrUrl()+this.getUrlType()+"/page_"+page;
		}
		 return url;
	}
	
	public ArrayList<DalvonixWallpaper> currData(int page){
		// Returns whatever is stored for this page's URL, even an empty list, and null if nothing
		// is stored; getCacheData also turns an empty list into null.
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	}
	
	public List<String> createCurrPageData(int page){
		// Page is 1-based and the slice is [(page-1)*4, min(page*4, size)). With 10 photos, page 3
		// gives indices 8 and 9. Page 0, or page 4 and above, give a fromIndex outside 0..size and
		// subList throws IndexOutOfBoundsException. The result is a view backed by localPhotos, so
		// setLocalPhotos must have been called first.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
	} 
	
	/**
	 * 根据屏幕大小设置终端的宽和高
	 * */
	private void initClientWH(){
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// A display is treated as small only when both sides are under 500. A 320x480 display gets
		// 320x480, while 480x800 fails the height test and gets 480x720.
		if(d.getHeight()<500&&d.getWidth()<500){
	    	DW = 320;
	    	DH = 480;
	    }else{
	    	DW=480;
	    	DH=720;
	    }
	}
	
	/**
	 * Returns null for a missing entry, a stored null or an empty list, so a non-null result
	 * always holds at least one wallpaper.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
    	String url = currURL(page);
    	if(cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			return beans!=null&&beans.size()>0?beans:null;
		}
		return null;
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
		// The list is kept by reference; createCurrPageData slices this same list.
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}
	
}
