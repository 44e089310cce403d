/*
 * Holds application-wide state for the wallpaper screens. `onCreate` fills the static device
 * details: screen size class, device id, version, app name without spaces, OS string and HTTP user
 * agent. It also seeds the category lists with a "My" group containing Favorites and History.
 * Listing pages live in the static `cache`, keyed by the URL `currURL` builds from the current
 * status. `currData` and `getCacheData` read that cache for a page, and `createCurrPageData` cuts
 * the local photo list into pages of `VIEW_PAGE_SIZE`. The remaining members hold settings
 * strings, the prop object and the database helper, for any activity to read.
 */
package com.dalvonix.quoteswallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.quoteswallpapers.data.DalvonixCategory;
import com.dalvonix.quoteswallpapers.data.DalvonixProp;
import com.dalvonix.quoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DBOperate;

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

/**
 * Application class used to store global objects.
 * 主要是存放当前的执行状态，和当前的url链接
 */
public class DalvonixApp  extends Application{
	
	/**
	 * 渐进式加载，设置后台预加载几页面的照片
	 */
	public static final int WILL_LOAD_PAGE_COUNT=2;
	/**
	 * 渐进式加载，设置后台预加载几张照片
	 */
	public static final int WILL_DOWNLOAD_IMAGE=1;
	/**
	 * 渐进式加载，在view界面，每页多少张照片
	 */	
	public static final int VIEW_PAGE_SIZE= 4;
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * FAV_PICTURE 用来在观察图片时收藏这个图像
	 */
	public static final String FAV_PICTURE="FavPicture";
	public static final String UN_FAV_PICTURE="UnFavPicture";
	public static final String SET_PICTURE="SetPicture";
	public static final String SAVE_PICTURE="SavePicture";
	
	public static final String VIEW_ALBUM="ViewAlbum";
	public static final String VIEW_CATEGORY="ViewCategory";
	public static final String VIEW_PICTURE="ViewPicture";

	public static final int NO_SEND = 0;
	// 应用程序启动的时候
	public static final int APP_STATUS_LAUNCHER = 1;
	// 应用程序在Search页面的时候
	public static final int APP_STATUS_SEARCH = 2;
	// 应用程序在Favorite的页面的时候
	public static final int APP_STATUS_FAVORITE = 3;
	// 应用程序在History页面的时，本地图片
	public static final int APP_STATUS_HISTORY = 4;
	// 应用程序在Category页面的时候
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * These message codes reuse numbers of the status codes above. `CHANGE_ONE` is 5 like
	 * `APP_STATUS_CATEGORY`, and `NO_DATA` is 3 like `APP_STATUS_FAVORITE`, so a value only has
	 * meaning together with which set it came from.
	 */
	public static final int CHANGE_ONE = 5;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	//	回传的图片数据
	public static final int SHOW_IMAGE = 2;
	//	隐藏正在回传图片数据的标识
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	//反馈信息的KEY
	public static final String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
	
    public final static Vector<String> runUrls =new Vector<String>();
    /**
     * Maps a page URL from `currURL` to that page's wallpapers. The synchronized wrapper makes
     * each single get or put thread-safe.
     */
    public final static Map<String,ArrayList<DalvonixWallpaper>> cache =Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper>>());
    public final static HashMap<String,Integer> pageCache =new HashMap<String,Integer>();
    
    /**
     * Parallel lists: `categoryTag.get(i)` names the group whose entries are
     * `categoryChild.get(i)`. `onCreate` adds "My" at index 0 to both, so the two must always grow
     * together.
     */
    public final static ArrayList<String> categoryTag =new ArrayList<String>();
    public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild =new ArrayList<ArrayList<DalvonixCategory>>();
    
    //最大线程10个
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 
    		10, 3,TimeUnit.SECONDS,
    		new LinkedBlockingQueue<Runnable>());
	/**
	 * `DW` and `DH` hold a size class chosen by `initClientWH`, either 320x480 or 480x720, not the
	 * real display size.
	 */
	public static int DW;	// 屏幕宽
	public static int DH;   // 屏幕高
	public static String DEVICEID; // 设备ID
	public static String VERSION; // 软件版本
	public static String APPNAME="WallpaperBox";// APP名称
	public static String APPID;// APPID
	public static String AGENT; // HTTP Header头请求中的user agent
	public static String OS; // 设备型号、SDK版本和系统版本
	/**
	 * Stays empty until `onCreate` sets it to the app's cache directory.
	 */
	public static String CACHE_PATH="";
	
	/**
	 * Null until `setLocalPhotos` is called, and `createCurrPageData` needs it set.
	 */
	private ArrayList<String> localPhotos;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.db=new DBOperate(this);
        // Must run before the user agent is built, because the agent includes `DW`x`DH`.
        initClientWH();
        
        TelephonyManager mTelephonyMgr;    
        mTelephonyMgr = (TelephonyManager)    
        		getSystemService(TELEPHONY_SERVICE );
        DEVICEID=mTelephonyMgr.getDeviceId();    
        try {
	        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	            VERSION = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, `VERSION` stays null and the agent then reads
			// "…A/null(".
			AWLog.e("ini System err :"+e.getMessage());
		}
        CACHE_PATH=getCacheDir().getAbsolutePath();
        
        APPNAME=getString(R.string.app);
        // `replace` already removes every space, so the loop runs at most once. A name whose only
        // space is at index 0 is left unchanged, since the condition needs `indexOf` > 0.
        while(APPNAME.indexOf(" ")>0){
        	APPNAME=APPNAME.replace(" ", "");
        }
        	APPID=getPackageName();
        	
        OS=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
        
        // The wallpaper's desired minimum size goes into the agent next to the screen class.
        int ww=this.getWallpaperDesiredMinimumWidth();
        int wh=this.getWallpaperDesiredMinimumHeight();
        
    	StringBuffer sb=new StringBuffer();
    	// Agent shape: 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>;
    	// <DW>x<DH>; <ww>x<wh>; <language>).
    	sb.append("4P_").append(APPNAME).append("A/").append(VERSION) ;
    	sb .append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
    	sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
    	sb.append(DEVICEID).append("; ");
    	sb.append(DW).append("x").append(DH).append("; ");
    	sb.append(ww).append("x").append(wh).append("; ");
    	sb.append(Locale.getDefault().getLanguage()).append(")");
    	
    	AGENT=	sb.toString();
        
        // Index 0 of both category lists becomes the built-in "My" group, with Favorites at child
        // 0 and History at child 1.
        categoryTag.add("My");
        ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
        DalvonixCategory fav=new DalvonixCategory();
        fav.setTitle("Favorites");
        myCate.add(fav);
        DalvonixCategory h=new DalvonixCategory();
        h.setTitle("History");
        myCate.add(h);
        categoryChild.add(myCate);
        
	}
	
	public String currURL(int page){
		String searchUrl="";
		if(this.getStatus()==APP_STATUS_SEARCH){
			StringBuffer sb=new StringBuffer()
				.append(search_url)
			.append("q=")
				.append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()))
	    	.append("&page=").append(page)
	    	.append("&per=4");
	    	searchUrl=
	    		sb.toString();
		}else{
			searchUrl=
	    		this.getCurrUrl()+this.getUrlType()+"/page_"+page;
		}
		return searchUrl;
	}
	/**
	 * Returns whatever list is cached for the page, even an empty one. Unlike `getCacheData`, it
	 * does not map an empty list to null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		return cache.containsKey(currURL(page)) ? 
				cache.get(currURL(page)): null;
	}
	
	/**
	 * Pages are 1-based. With 10 photos, page 2 is `subList(4,8)` and page 3 is `subList(8,10)`. A
	 * page past the end or page 0 gives a bad start index and throws `IndexOutOfBoundsException`.
	 * The result is a view backed by `localPhotos`.
	 */
	public  List<String> createCurrPageData(int page){
		return localPhotos.subList((page - 1) * DalvonixApp.VIEW_PAGE_SIZE,
					page * DalvonixApp.VIEW_PAGE_SIZE>
					localPhotos.size()? localPhotos.size():	 	
					page * DalvonixApp.VIEW_PAGE_SIZE);
	}
	
	private void initClientWH(){
        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();
        
        // Only a display under 500 pixels on both sides counts as small. A 480x800 display
        // therefore gets 480x720.
        if ((d.getHeight()< 500)&&(d.getWidth()<500)){
        	  DW=320;
        	  DH=480;
        }else{
          DW=480;
          DH=720;
        }
	}
	
	/**
	 * Returns null both when the page is not cached and when its cached list is empty, so callers
	 * only need one null check.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		String url=currURL(page);
		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans =  DalvonixApp.cache
					.get(url);
			if((beans==null)||(beans.size()<=0))
					beans=null;
			return beans;
		}else{ 
			return null;
		}
	}
	
	
    /**
     * These three fields decide which URL `currURL` builds, so they must be set before any page is
     * read from the cache.
     */
    private String currUrl;
    private int status;
    private String urlType;
     
    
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
    private boolean isAdsense;
    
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
	/**
	 * The base already ends in '?', so `currURL` appends "q=" straight after it.
	 */
	private String search_url="http://search.example/search_pics_page.php?";
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}
	/**
	 * Null until `setProp` is called; tests poll `getProp()` before using settings that depend on
	 * it.
	 */
	private DalvonixProp prop;
	
	public DalvonixProp getProp() {
		return prop;
	}
	public void setProp(DalvonixProp prop) {
		this.prop = prop;
	}
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}
	/**
	 * Created in `onCreate` before anything else runs, so `getDb()` is usable by any activity.
	 */
	private DBOperate db ;
	public DBOperate getDb() {
		return db;
	}
	public void setDb(DBOperate db) {
		this.db = db;
	}


}
