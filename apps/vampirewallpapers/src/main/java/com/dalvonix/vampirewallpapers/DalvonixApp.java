/*
 * Holds process-wide state for the wallpaper app. It has static device and identity fields, static
 * caches of fetched wallpaper pages keyed by request URL, and static category lists, plus
 * per-instance browsing state: status, base URL, URL type, local photos and fetched settings.
 * onCreate must run before the static fields are read, because it sizes DW/DH from the screen,
 * reads the device id and version, builds AGENT from them, and seeds the "My" category group.
 * currURL turns a page number into a request URL according to status. currData and getCacheData
 * look that URL up in cache, while createCurrPageData slices localPhotos into pages of
 * VIEW_PAGE_SIZE.
 */
package com.dalvonix.vampirewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.vampirewallpapers.data.DalvonixCategory;
import com.dalvonix.vampirewallpapers.data.DalvonixProp;
import com.dalvonix.vampirewallpapers.data.DalvonixWallpaper;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DBOperate;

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

	public static final String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
	
	/**
	 * DW/DH are set only by initClientWH to 320x480 or 480x720; DataCenter also uses DH as the
	 * full-picture size token.
	 */
	public static int DW;// 背景图宽度
	public static int DH; // 背景图高度
	public static String APPID;
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	/**
	 * User-agent style string assembled in onCreate from APPNAME, VERSION, device id, DW/DH and
	 * the wallpaper size.
	 */
	public static String AGENT;

	public static final int CHANGE_ONE=5;//换一个
	public static final int HIDE_DIALOG = 4;// 隐藏Dialog
	public static final int HIDE_IMAGE = 6;// 隐藏图片
	public static final int NO_DATA = 3;// 无数据
	public static final int SHOW_IMAGE = 2;// 显示图片
	public static final int WILL_DOWNLOAD_IMAGE = 1;// 预示下一页的数据和缩略图下载

	public static final int NO_SEND = 0;// 未发起请求
	
	/**
	 * Values held in status; of these, only APP_STATUS_SEARCH changes how currURL builds its URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1; // 首页
	public static final int APP_STATUS_SEARCH = 2; // 搜索
	public static final int APP_STATUS_FAVORITE = 3; // 收藏
	public static final int APP_STATUS_HISTORY = 4; // 历史
	public static final int APP_STATUS_CATEGORY = 5; // 分类
	
	//设置全局页码
	public static final int WILL_LOAD_PAGE_COUNT=2;

	public static final int CHANGE_PICTURE_STATUE=7;
	//每个页面的图片数
	public static final int VIEW_PAGE_SIZE = 4;
	
	public static final Vector<String> runUrls = new Vector<String>();// 正在运行的url
	/**
	 * Keyed by the exact string currURL returns, so the same page requested under a different
	 * status or search text is a separate entry; a stored value may be null or empty, which
	 * getCacheData treats as missing.
	 */
	public static final Map<String,  ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String,  ArrayList<DalvonixWallpaper>>());// 缓存的数据
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();// 缓存的页数

	/**
	 * categoryTag and categoryChild are parallel lists: the tag at index i heads the children at
	 * index i, and onCreate puts "My" with Favorites and History at index 0.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();//分类标题
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild=new ArrayList<ArrayList<DalvonixCategory>>();//二级目录

	public static String CACHE_PATH = "";// 缓存目录

	/**
	 * Default only; onCreate replaces it with the app name resource stripped of spaces, and
	 * AlertActivity puts it in the store referrer.
	 */
	public static String APPNAME = "WallpaperBox";

	public static final int SWIPE_MIN_DISTANCE = 100;// 滑动的最小距离
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;// 滑动的最小速度

	private DalvonixProp prop;//运行属性

	//THUMBNAIL和查看大图用户缓存
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Paged by createCurrPageData, so setLocalPhotos must be called before that.
	 */
	private ArrayList<String> localPhotos;//本地额外的收藏照片或者历史照片

	/**
	 * Path segment placed between currUrl and "/page_N" when not searching.
	 */
	private String urlType;

	private int status;//运行状态
	
	private boolean isAdsense;
	
	public static final String SAVE_PICTURE="SavePicture";
	
	public static final String SET_PICTURE="SetPicture";
	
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
	
	public static final String FAV_PICTURE="FavPicture";
	
	public static final String UN_FAV_PICTURE="UnFavPicture";
	
	public static final String VIEW_CATEGORY="ViewCategory";
	
	public static final String VIEW_ALBUM="ViewAlbum";
	
	public static final String VIEW_PICTURE="ViewPicture";
	
	private DBOperate db;

	
	/**
	 * In search mode the text is read from WallpapersBoxActivity.searchtext and URL-encoded, e.g.
	 * "red rose", page 2 gives search_url + "q=red%20rose&page=2&per=4", where per=4 matches
	 * VIEW_PAGE_SIZE. Otherwise currUrl "A/", urlType "new", page 3 gives "A/new/page_3".
	 */
	public String currURL(int pageNum){
		String curr=null;
		if(getStatus()==DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer sb=new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(pageNum);
			sb.append("&per=4");			
			curr=sb.toString();			
		}else{
			curr=getCurrUrl()+getUrlType()+"/page_"+pageNum;
		}
		return curr;
	}
	
	/**
	 * Unlike getCacheData, an empty cached list is returned as is; currURL runs twice here, so
	 * both calls read the same status and search text only if nothing changes between them.
	 */
	public ArrayList<DalvonixWallpaper> currData(int pageNum){
		return cache.containsKey(currURL(pageNum))?cache.get(currURL(pageNum)):null;
	}
	
	
	/**
	 * Pages are 1-based: with 10 photos, page 1 gives indices 0 to 4 and page 3 gives 8 to 10.
	 * Page 4 would ask for subList(12, 10) and page 0 for subList(-4, 0), and both throw
	 * IndexOutOfBoundsException. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int pageNum) {
		return localPhotos.subList((pageNum - 1) * VIEW_PAGE_SIZE, (pageNum * VIEW_PAGE_SIZE)>localPhotos.size()?localPhotos.size():(pageNum * VIEW_PAGE_SIZE));		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// initClientWH must come before the AGENT build below, which embeds DW and DH.
		initClientWH();
		
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If this fails, VERSION stays null and AGENT carries the text "null" in its place.
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace already removes every space, so the loop makes one pass, e.g. "Vampire
		// Wallpapers" becomes "VampireWallpapers". A name whose only space is at index 0 fails the
		// > 0 test and keeps it.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		// Form is MODEL_SDK_RELEASE.
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK+ "_" + android.os.Build.VERSION.RELEASE;
		
		int width = getWallpaperDesiredMinimumWidth();
		int height = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// AGENT takes the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper w>x<wallpaper h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");		
		sb.append(width).append("x").append(height).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		// Appended, not set, so each onCreate adds one more "My" group to the static lists.
		categoryTag.add("My");
		ArrayList<DalvonixCategory>  myCate=new ArrayList<DalvonixCategory>();
		DalvonixCategory fc=new DalvonixCategory();
		fc.setTitle("Favorites");
		myCate.add(fc);
		DalvonixCategory hc=new DalvonixCategory();
		hc.setTitle("History");
		myCate.add(hc);
		categoryChild.add(myCate);
	}
	
	/**
	 * Only a screen under 500 in both dimensions gets 320x480, e.g. 320x480 stays 320x480, but
	 * 480x800 gets 480x720 because 800 is not under 500. The test uses both sides, so it gives the
	 * same result in either orientation.
	 */
	private void initClientWH() {
		Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dis.getHeight() < 500 && dis.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<DalvonixWallpaper> getCacheData(int pageNum) {
		String url=currURL(pageNum);
		// Null for a missing key, a null value or an empty list, e.g. a page cached as an empty
		// list reads as no data.
		return cache.containsKey(url)?(cache.get(url)==null?null:(cache.get(url).size()>0?cache.get(url):null)):null;		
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

	private String currUrl;
	
	/**
	 * Ends in "?", so currURL appends "q=" directly.
	 */
	private String search_url="http://search.picture-service.example/search_pics_page.php?";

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
	 * Returns the field itself, so callers share and can change the same list that
	 * createCurrPageData pages over.
	 */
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
