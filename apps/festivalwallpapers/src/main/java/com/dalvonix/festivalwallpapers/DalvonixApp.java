/*
 * Application object holding process-wide state: device and build identity, a snapped client
 * resolution, a user-agent string, the root of the category tree, a cache of wallpaper pages keyed
 * by request URL, and the current browsing mode. onCreate must run before anything reads the
 * static fields, and within it the client size and version are set before AGENT, which embeds
 * them. currURL turns the mode, current collection URL and page number into the key used both to
 * fetch a page and to find it again in cache through currData and getCacheData.
 */
package com.dalvonix.festivalwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.festivalwallpapers.data.DalvonixCategory;
import com.dalvonix.festivalwallpapers.data.DalvonixProp;
import com.dalvonix.festivalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.DBOperate;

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
	
	public static final String SET_PICTURE = "SetPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	
	public static final int NO_SEND = 0;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;
	/**
	 * Values for status; only APP_STATUS_SEARCH changes how currURL builds an address, every other
	 * value uses currUrl plus urlType.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;		//应用图库
	public static final int APP_STATUS_SEARCH = 2;		//搜索模式
	public static final int APP_STATUS_FAVORITE = 3;		//收藏模式
	public static final int APP_STATUS_HISTORY = 4;		//历史
	public static final int APP_STATUS_CATEGORY = 5;		//下载分类模式
	public static final int WILL_LOAD_PAGE_COUNT = 2; 
	/**
	 * Items per page: sent as the per parameter of search URLs and used as the slice size in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final Vector<String> runUrls=new Vector<String>();
	// 定义一个HashMap用于Cache数据
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * categoryTag and categoryChild are parallel lists: the tag at index i labels the category
	 * list at index i. onCreate puts "My" with Favorites and History at index 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * Fixed pool of 10 threads over an unbounded queue, so extra tasks wait in the queue instead
	 * of being rejected; with core and maximum sizes equal, the 3-second keep-alive never shrinks
	 * the pool.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String DEVICEID;						//设备ID
	public static String VERSION;						//版本号
	public static String CACHE_PATH = "";					//缓存路径
	public static String APPNAME = "WallpaperBox";		//应用名
	public static String APPID;						//包名
	public static String OS;							//OS系统
	
	public static String AGENT;
	/**
	 * DW and DH are not the real screen size: initClientWH snaps them to 320x480 or 480x720.
	 */
	public static int DW;									//客户端宽度
	public static int DH;									//客户端高度
	
	private String currUrl;								//目前访问的集合的URL
	private String urlType;								//当前url对应的类型
	private String search_url = "http://search.example/search_pics_page.php?";

	private int status;									//应用状态
	
	public static final int SWIPE_MIN_DISTANCE = 100;						//最小距离
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private boolean isAdsense;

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
	private ArrayList<String> localPhotos;
	
	private DBOperate db;
	private DalvonixProp prop;
	

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DBOperate(this);
		
		// Runs before AGENT is built below, because AGENT embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		
		try {
			PackageInfo packInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = packInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			AWLog.e("ini System err :"+e.getMessage());
		}
		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// Strips spaces so APPNAME can sit inside the agent string and the store referrer; e.g.
		// "Festival Wallpapers" becomes "FestivalWallpapers".
		while(APPNAME.indexOf(" ")>0)
			APPNAME = APPNAME.replace(" ", "");
		APPID = this.getPackageName();
		
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		// Wallpaper size the launcher asks for, reported in AGENT next to the snapped client size.
		int ww=this.getWallpaperDesiredMinimumWidth();
		int wh=this.getWallpaperDesiredMinimumHeight();
		
		// Result has the form "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <DEVICEID>; 480x720; <ww>x<wh>; en)".
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ")
		.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ")
		.append(DEVICEID).append("; ").append(DW).append("x").append(DH)
		.append("; ").append(ww).append("x").append(wh)
		.append("; ")
		.append(Locale.getDefault().getLanguage()).append(")");
		
		AGENT = sb.toString();
		
		// The lists are static and onCreate runs once per process, so this "My" group is added
		// once and always sits at index 0.
		categoryTag.add("My");
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		DalvonixCategory f = new DalvonixCategory();
		f.setTitle("Favorites");
		myCate.add(f);
		DalvonixCategory h = new DalvonixCategory();
		h.setTitle("History");
		myCate.add(h);
		categoryChild.add(myCate);
	}

	/**
	 * 生成当前集合指定页的URL
	 * @return
	 */
	public String currURL(int page){
		// Search mode, page 2: search_url + "q=<box text, URL-encoded>&page=2&per=4". Other
		// modes: currUrl + urlType + "/page_2".
		String url = "";
		if(getStatus() == DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer sUrl = new StringBuffer();
			sUrl.append(search_url);
			sUrl.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sUrl.append("&page=").append(page);
			sUrl.append("&per=").append(VIEW_PAGE_SIZE);
			url = sUrl.toString();
		}else{
			url = getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return url;
	}
	
	/**
	 * 获取当前集合对应的数据
	 * @return
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		// Null when no page was stored under the URL; otherwise the stored list, which may be
		// empty.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;
	}
	
	public List<String> createCurrPageData(int page){
		// Pages start at 1: with 10 photos, page 2 gives subList(4, 8) and page 3 gives subList(8,
		// 10). Page 0 or a page past the end (page 4 here, start 12 > 10) makes subList throw, and
		// localPhotos must be set first.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page*VIEW_PAGE_SIZE);
	}

	/**
	 * 获取窗口尺寸并修正
	 */
	private void initClientWH(){
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int height = d.getHeight();
		int width = d.getWidth();
		// Both sides must be under 500 for the small size; e.g. a 320x480 display gives 320x480,
		// while 480x800 gives 480x720.
		if(height<500&&width<500){          //小分辨率手机
			DW = 320;
			DH = 480;
		}else{
			DW = 480;
			DH = 720;
		}
	}
	
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		 String url =currURL(page);
		 ArrayList<DalvonixWallpaper> bean=null; 
		 if(cache.containsKey(url)){
             bean = cache.get(url);
        	  // Unlike currData, a stored empty list yields null, so callers treat an empty page
        	  // as not cached; a key mapped to null also yields null.
        	  if( bean ==null || bean.size() >0){
        		  return bean;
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
	 * Changing status switches currURL between the search form and the collection form, and so
	 * changes which cache keys match.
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
