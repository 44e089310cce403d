/*
 * Holds process-wide state for the wallpaper app: shared constants, static caches of downloaded
 * wallpaper pages keyed by page URL, the category tree, and device facts gathered once in
 * onCreate. onCreate has to run before the rest, since it fills the screen size, version, device
 * id and user agent string, and seeds the category tree with a "My" group. Screens set a status,
 * base URL and type. currURL turns these plus a page number into the URL that keys the cache, and
 * currData and getCacheData read pages back from it. Local photo lists are paged in memory by
 * createCurrPageData.
 */
package com.dalvonix.coolcolorwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.coolcolorwallpapers.data.DalvonixCategory;
import com.dalvonix.coolcolorwallpapers.data.DalvonixProp;
import com.dalvonix.coolcolorwallpapers.data.DalvonixWallpaper;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DBOperate;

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
	 * Status codes stored via setStatus; in this class only APP_STATUS_SEARCH changes how currURL
	 * builds a page URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	
	public static final int NO_SEND = 0;
	
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	
	/**
	 * Items per page, used both as the search "per" parameter and as the slice size for local
	 * photos.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keys are page URLs from currURL, so each mode, source and page number has its own entry;
	 * each single call is synchronized on the wrapper.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Kept parallel to categoryChild: the list at index i of categoryChild holds the children of
	 * tag i. onCreate appends "My" with Favorites and History.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * With equal core and maximum sizes the pool never grows past ten threads, so tasks beyond ten
	 * wait in the unbounded queue rather than being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor( 10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>() );
	
	public static String VERSION;
	public static String DEVICEID;
	public static String OS;
	public static String AGENT;
	/**
	 * Target screen size set by initClientWH, either 320x480 or 480x720; DH also picks the full
	 * picture size in DataCenter.GetImageList.
	 */
	public static int DW;
	public static int DH;
	
	public static String CACHE_PATH = "";
	public static String APPID;
	/**
	 * Default used until onCreate replaces it with the app name resource minus its spaces.
	 */
	public static String APPNAME = "WallpaperBox";
	
	private DalvonixProp prop;
	
	private String currUrl;
	private String urlType;
	private int status;
	
	private boolean isAdsense;
	
	private ArrayList<String > localPhotos;
	
	private DBOperate db;
	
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
	
	private String search_url = "http://search.wallpaper-provider.example/search_pics_page.php?";
	
	public void onCreate() {
		super.onCreate();
		// Created first so the database helper exists before any screen can ask for it.
		setDb( new DBOperate( this ) );
		// Runs before AGENT is built, because the agent embeds DW and DH.
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		
		try{
            PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), 0);
            VERSION = info.versionName;
        }catch (PackageManager.NameNotFoundException e){
        	AWLog.e("ini System err :" + e.getMessage() );
        }
        
        CACHE_PATH = getCacheDir().getAbsolutePath();
        
        APPNAME = getString( R.string.app );
        while( APPNAME.indexOf( " ") > 0 ) APPNAME = APPNAME.replace(" ", "");

        APPID = getPackageName();
        
        // Model, SDK level and release joined by underscores.
        OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        
        // The system's desired minimum wallpaper size, recorded in the agent next to the target
        // size.
        int ww = getWallpaperDesiredMinimumWidth();
        int wh = getWallpaperDesiredMinimumHeight();
        
        // Builds "4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
        // <ww>x<wh>; <language>)".
        StringBuffer sb = new StringBuffer();
        sb.append("4P_").append( APPNAME ).append("A/").append( VERSION );
        sb.append( "(" ).append("Android").append( " " );
        sb.append(Build.VERSION.RELEASE).append("; ");
        sb.append(Build.MODEL).append(" ");
        sb.append(Build.VERSION.SDK).append("; ");
        sb.append(DEVICEID).append("; ");
        sb.append(DW).append( "x" ).append(DH).append("; ");
        sb.append(ww).append( "x" ).append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();
        
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory f = new DalvonixCategory();
		f.setTitle("Favorites");
		myCate.add(f);
		DalvonixCategory h = new DalvonixCategory();
		h.setTitle("History");
		myCate.add(h);
		categoryChild.add( myCate );
	}
	
	/**
	 * get current url for the given page
	 * @return String
	 */
	public String currURL( int page ) {
		// Search mode with page 2 and text "cats" gives
		// ...search_pics_page.php?q=cats&page=2&per=4, with the text URL-encoded; otherwise
		// currUrl + urlType + "/page_2".
		String s = null;
		// Search mode reads the query straight from WallpapersBoxActivity.searchtext, so that view
		// has to exist whenever a page URL is built in this mode.
		if( getStatus() == APP_STATUS_SEARCH ) {
			StringBuffer sb = new StringBuffer();
			sb.append( search_url );
			sb.append("q=").append( Uri.encode( WallpapersBoxActivity.searchtext.getText().toString() ) );
			sb.append("&page=").append( page );
			sb.append("&per=").append( VIEW_PAGE_SIZE );
			
			s = sb.toString();
		} else {
			// Other modes rely on setCurrUrl and setUrlType having been called; unset values are
			// concatenated as the text "null".
			s = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return s;
	}
	
	/**
	 * Unlike getCacheData, this returns an empty list or a stored null as found. currURL runs
	 * twice, so search mode reads the search box twice.
	 */
	public ArrayList<DalvonixWallpaper> currData( int page ) {
		if( cache.containsKey( currURL( page ) ) ) {
			return cache.get( currURL( page ) );
		}
		return null;
	}
	
	/**
	 * Pages are 1-based: with 6 photos, page 2 gives subList(4, 6), the last two items, because
	 * the end is clamped to the size. A page below 1, or one whose start (page - 1) * 4 exceeds
	 * the size, makes subList throw IndexOutOfBoundsException. The result is a view over
	 * localPhotos, not a copy.
	 */
	public List<String> createCurrPageData( int page ) {
		return getLocalPhotos().subList( ( page - 1 ) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > getLocalPhotos().size() ? getLocalPhotos().size() : page * VIEW_PAGE_SIZE );
	}
	
	/**
	 * Screens under 500 pixels in both height and width get 320x480, and any other gets 480x720.
	 * For example, a 480x800 screen gets 480x720 because 800 is not under 500. The sizes are read
	 * from the default display as currently oriented.
	 */
	private void initClientWH() {
		WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE) );
        Display d = wm.getDefaultDisplay();
        if( d.getHeight() < 500 && d.getWidth() < 500 ) {
        	DW = 320;
        	DH = 480;
        } else {
        	DW = 480;
        	DH = 720;
        }
            
	}
	
	/**
	 * Returns null for a missing key, a stored null or an empty list, so callers can treat all
	 * three as not yet loaded.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData( int page ) {
		String url = currURL( page );
		ArrayList<DalvonixWallpaper> beans = null;
		if( cache.containsKey( url ) ) {
			beans = cache.get(url);
			if(beans != null && beans.size() > 0 ) {
				return beans;
			}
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

	/**
	 * Changing status switches currURL between the search URL and currUrl plus urlType, which
	 * changes the cache entries that get read.
	 */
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
