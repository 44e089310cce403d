/*
 * Application subclass holding process-wide state shared by the app's screens. onCreate computes
 * device identity values (DW, DH, DEVICEID, VERSION, OS, APPNAME) and combines them into the AGENT
 * string. It also seeds the category lists with a "My" group. Screens set status, currUrl and
 * urlType; currURL combines them into a page URL, and currData and getCacheData use that URL as
 * the key into the static cache. The class also holds configuration texts, a DBOperate helper and
 * a fixed thread pool.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixProp;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DBOperate;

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
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Keys are page URLs as built by currURL, values the wallpapers for that page; the
	 * synchronized wrapper serializes each single get, put or containsKey call.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	/**
	 * Parallel to categoryChild: the tag at index i names the group whose items are
	 * categoryChild.get(i); onCreate adds one matching pair ("My" with Favorites and History).
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * Ten core and ten maximum threads with an unbounded queue, so extra tasks wait in the queue
	 * instead of creating threads; the 3-second keep-alive does not apply to core threads by
	 * default.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	// 图片的单元加载帐数
	public static final int WILL_DOWNLOAD_IMAGE = 0x01;
	// 显示图片
	public static final int SHOW_IMAGE = 0x02;
	// 等待框关闭
	public static final int HIDE_DIALOG = 0x04;
	// 无数据时，提示信息
	public static final int NO_DATA = 0x03;
	// 更换图片
	public static final int CHANGE_ONE = 0x05;
	// 关闭无图片时显示的无图片信息
	public static final int HIDE_IMAGE = 0x06;

	// 设置一屏图片个数
	public static final int VIEW_PAGE_SIZE = 4;
	// 预加载的页数
	public static final int WILL_LOAD_PAGE_COUNT = 2;

	// 侧滑手势支持
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// 0 未发数据状态
	public static final int NO_SEND = 0x00;
	//1-首页（播放滚动）
	public final static int APP_STATUS_LAUNCHER=1;
	//2-搜索
	public final static int APP_STATUS_SEARCH=2;
	//3-收藏夹
	public final static int APP_STATUS_FAVORITE=3;
	//4-历史记录
	public final static int APP_STATUS_HISTORY=4;
	//5-分类列表
	public final static int APP_STATUS_CATEGORY=5;
	
	//操作记录
	public final static String VIEW_CATEGORY="ViewCategory";
	public final static String VIEW_ALBUM="ViewAlbum";
	public final static String VIEW_PICTURE="ViewPicture";
	public final static String SET_PICTURE="SetPicture";
	public final static String SAVE_PICTURE="SavePicture";
	public final static String FAV_PICTURE="FavPicture";
	public final static String UN_FAV_PICTURE="UnFavPicture";

	//切换图片（加载图片）
	public final static int CHANGE_PICTURE_STATUE=7;
	//缓存目录
	public static String CACHE_PATH="";
	/**
	 * Default name until onCreate replaces it with the app string resource stripped of spaces;
	 * AlertActivity writes it into the store referrer and AGENT starts with it.
	 */
	public static String APPNAME = "WallpaperBox";
	//包名
	public static String APPID;
	//版本
	public static String VERSION;
	//客户端宽，高
	public static int DW;
	/**
	 * DW and DH are only ever 320x480 or 480x720, as chosen in initClientWH;
	 * DataCenter.GetImageList uses DH to build the size suffix for full pictures.
	 */
	public static int DH;
	//设备ID
	public static String DEVICEID;
	//os
	public static String OS;
	/**
	 * Base URL of the current listing; currURL appends urlType and "/page_N" to it outside search
	 * mode.
	 */
	private String currUrl;
	//状态
	private int status;
	//图片url类型
	private String urlType;
	
	/**
	 * Client identity string assembled in onCreate from the app, build, device and display values.
	 */
	public static String AGENT;

	/**
	 * Base for search requests; currURL appends q, page and per parameters directly, so it ends
	 * with "?".
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";

	/**
	 * The recommend_*, share_* and isAdsense fields are plain holders, read and written only
	 * through their getters and setters here.
	 */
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

	//本地壁纸
	private ArrayList<String> localPhotos;

	//配置
	private DalvonixProp prop;

	//数据库工具
	private DBOperate db;

	// 反馈KEY
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Order matters: initClientWH must set DW and DH before AGENT is built from them. If the
	 * package lookup fails, VERSION stays null and appears as "null" in AGENT.
	 */
	public void onCreate()
	{
		super.onCreate();
		this.setDb(new DBOperate(this));
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		
	
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// String.replace removes every space in one pass, so the loop body runs at most once, e.g.
		// "Taylor Swift Wallpapers" becomes "TaylorSwiftWallpapers"; because the test is indexOf >
		// 0, a name whose only space is at index 0 keeps it.
		while (APPNAME.indexOf(" ")>0)
		{
			APPNAME = APPNAME.replace(" ","");
		}
		APPID = getPackageName();
		// Produces model_sdk_release, joined with underscores.
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Resulting shape: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wallpaper min width>x<height>; <language>).
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		// Seeds the first group, "My", whose two children are titled Favorites and History.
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
	 * In search mode, builds the search URL from the text currently in
	 * WallpapersBoxActivity.searchtext. For example, "red dress" on page 2 gives
	 * q=red%20dress&page=2&per=4. In every other status it gives currUrl + urlType + "/page_" +
	 * page, e.g. base "X/" with type "new" and page 3 gives "X/new/page_3".
	 */
	public String currURL(int page)
	{		
		String url;
		if (getStatus()==APP_STATUS_SEARCH)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&").append("page=").append(page);
			sb.append("&").append("per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/" + "page_" + page;
		}
		return url;
	}
	
	/**
	 * Returns whatever is cached under the page URL, including an empty list, or null when the key
	 * is absent; currURL runs twice, so both calls must see the same state.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page)
	{
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(currURL(page)))
		{
			beans = cache.get(currURL(page));
		}
		return beans;
	}
	
	/**
	 * Pages are 1-based with four paths each. For example, with 10 photos page 3 covers indexes 8
	 * to 9, two items. A page starting past the end, such as page 4, makes subList throw. The
	 * returned list is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page)
	{
		return localPhotos.subList((page-1)*4, page*4>localPhotos.size()?localPhotos.size():page*4);
	}
	
	/**
	 * Both current display dimensions must be under 500 for the small size. For example, 320x480
	 * gives 320x480, while 480x800 gives 480x720 because its height reaches 500.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d.getHeight() < 500 && d.getWidth() < 500){
			DW = 320; DH = 480;
		}else{
			DW = 480; DH = 720;
		}
	}
	
	/**
	 * Unlike currData, it treats a null or empty cached list the same as a missing entry and
	 * returns null, so callers see only pages that hold wallpapers.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		// ============== 判断是否存在于内存 ===============
		if (cache.containsKey(url)) {
			beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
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
	 * Takes one of the APP_STATUS_* values; only APP_STATUS_SEARCH changes how currURL builds the
	 * page URL.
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
