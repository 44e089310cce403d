/*
 * Holds process-wide state for the wallpaper app. onCreate fills the static device and app fields
 * (screen class, device id, version, cache path, app name, user agent) and seeds the category
 * lists with a fixed "My" group; other code then reads these statics directly. Instance fields
 * track the current browsing mode, base URL and URL type, which currURL turns into a page URL.
 * That URL is the key into the shared wallpaper cache read by currData and getCacheData, and local
 * photos are paged by createCurrPageData with the same page size of four.
 */
package com.dalvonix.funnyanimalwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnyanimalwallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DBOperate;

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
	 * 未发送
	 */
	public static final int NO_SEND = 0;

	/**
	 * 需要一次性图片的数量
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	/**
	 * app名称
	 */
	public static  String APPNAME = "WallpaperBox";

	/**
	 * 应用包名
	 */
	public static String APPID;
	/**
	 * 手机像素宽
	 */
	public static int DW;
	/**
	 * 手机像素高
	 */
	public static int DH;
	/**
	 * 设备id
	 */
	public static String DEVICEID;
	/**
	 * 应用版本
	 */
	public static String VERSION;
	public static final String FAV_PICTURE = "FavPicture";
	/**
	 * @description 反馈服务的key
	 */
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Vector synchronizes each call, as does the wrapped cache map below; pageCache, categoryTag
	 * and categoryChild are plain collections with no locking of their own.
	 */
	public static final Vector<String> runUrls = new Vector<String>();
	
	/**
	 * @description 四条图片的hashMap
	 */
	public static final Map<String,ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper>>());

	/**
	 * @description 分类信息存储
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	/**
	 * Paired with categoryTag by index: onCreate adds the tag "My" and its two-entry child list
	 * together, so both sit at index 0.
	 */
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * @description 数据的总页数hashMap
	 */
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	/**
	 * 重置图片状态
	 */
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;

	/**
	 * @description 显示下载画面
	 */
	public static final int SHOW_IMAGE = 2;
	/**
	 * @description 隐藏
	 */
	public static final int HIDE_DIALOG = 4;

	/**
	 * @description 分页数
	 */
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	/**
	 * @description 下载图片加载
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	/**
	 * @description 一次一个图片
	 */
	public static final int CHANGE_ONE = 5;
	/**
	 * 没有数据
	 */
	public static final int NO_DATA = 3;
	/**
	 * 缓存路径下
	 */
	public static String CACHE_PATH = "";
	/**
	 * 手机规格
	 */
public static String OS;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Core and maximum size are both 10 and the queue is an unbounded LinkedBlockingQueue, so at
	 * most 10 tasks run at once and the rest wait in the queue; the 3-second keep-alive only
	 * affects threads above the core size, and none are created here.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue());

	public static final int APP_STATUS_LAUNCHER = 1;//启动状态
	public static final int APP_STATUS_SEARCH = 2;//搜索状态
	public static final int APP_STATUS_FAVORITE = 3;//收藏状态
	public static final int APP_STATUS_HISTORY = 4;//历史状态
	public static final int APP_STATUS_CATEGORY = 5;//分类状态
	/**
	 * Holds one of the APP_STATUS_ values and stays 0 until setStatus is called; currURL only
	 * checks it against APP_STATUS_SEARCH.
	 */
	private int status;//应用状态

	private String search_url = "http://search.wallpaper.example/search_pics_page.php?";
	private String urlType;//链接类型
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
    public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	
	
    private DalvonixProp prop;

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

	
	private DBOperate db;
	private String currUrl;
	

	private ArrayList<String> localPhotos;
	
 
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Sets DW and DH, which the agent string built below reads, so this call has to come
		// first.
		initClientWH();
		// 获取设备id
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, the catch only logs and VERSION stays null, so the agent string
			// below then contains the text null in its place.
			VERSION=pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}

		

	
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME= this.getString(R.string.app);
		// Strips spaces from the resource app name, e.g. Funny Animal Wallpapers becomes
		// FunnyAnimalWallpapers, before the name goes into the agent string and the market
		// referrer.
		while(APPNAME.indexOf(" ")>0){
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID =this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK+ "_" + Build.VERSION.RELEASE;
		// The launcher's desired wallpaper size is reported alongside the fixed DW x DH class, so
		// the agent carries both pairs.
		int ww=this.getWallpaperDesiredMinimumWidth();
		int wh= this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Produces text of the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; 480x720; <wallpaper w>x<h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");// java Android 2.3.1
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");// java android sdk: HTC Legend 8
		sb.append(DEVICEID ).append("; ");
	
		sb.append(DW).append("x").append(DH ).append("; ");
		sb.append(ww).append("x").append(wh ).append("; ");
		sb.append(Locale.getDefault().getLanguage() ).append(")");
	
		AGENT = sb.toString();
		
		// Seeds the category lists with the built-in My group, which holds Favorites then History;
		// each list gets exactly one entry here, so their indexes stay paired.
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
	 * In search mode this reads the search box text, e.g. page 2 gives the search base followed by
	 * q=<encoded text>&page=2&per=4. Every other status joins currUrl, urlType, "/page_" and the
	 * page number, so currUrl and urlType must be set first or the text null appears in the URL.
	 */
	public String currURL(int page) {
		String url = null;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
	
		} else {
			url = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}

		return url;
	}

	/**
	 * Looks the page up by its URL and returns the stored list as is, which may be null or empty,
	 * or null when the key is absent; getCacheData differs by also treating an empty list as
	 * missing.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {

		return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;

	}

	/**
	 * Returns a subList view of localPhotos for a 1-based page of four, with the end clamped to
	 * the list size: with 10 photos, page 2 gives indexes 4 to 7 and page 3 gives 8 and 9. Pages
	 * below 1 or past the last give an invalid range that subList throws on, and setLocalPhotos
	 * must have been called first.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE );
	   
	}

	/**
	 * 获取当前手机分辩率
	 */
	private void initClientWH() {
		
		WindowManager wm = (WindowManager)this.getSystemService(
		Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay ();
		// Only two size classes exist: both sides under 500 gives 320x480 and anything else gives
		// 480x720. A 480x800 screen therefore gets 480x720, because its height is not under 500.
		if(d.getHeight()<500 && d.getWidth()<500){
			DW= 	320;
			DH= 480;
		}else{
			DW= 	480;
			DH= 720;
		}
	}

	
	/**
	 *<br> 功能简述: 获取cache里的数据
	 *<p>通过url来查找cache数组
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		// Treats a missing key, a null value and an empty list alike and returns null for all
		// three, so callers only need to test for null.
		return cache.containsKey(url) ? ( cache.get(url)!=null && cache.get(url).size()>0? cache.get(url):null ):null;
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

	public static String AGENT ;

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
