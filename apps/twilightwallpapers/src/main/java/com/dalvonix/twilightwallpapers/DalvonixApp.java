/*
 * Holds process-wide state for the wallpaper app: target image sizes, a client description string,
 * category groups, and wallpaper lists cached by request URL, plus per-instance settings such as
 * the browsing status and remote properties. onCreate fills the statics once per process, and
 * initClientWH has to run before AGENT is built because the agent embeds DW and DH. currURL turns
 * a page number into the request URL for the current mode, and currData and getCacheData look that
 * URL up in cache, so status, currUrl and urlType must be set before paging. createCurrPageData
 * slices the local photo list into pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.twilightwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.twilightwallpapers.data.DalvonixCategory;
import com.dalvonix.twilightwallpapers.data.DalvonixProp;
import com.dalvonix.twilightwallpapers.data.DalvonixWallpaper;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DBOperate;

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

	public final static Vector<String>							runUrls			= new Vector<String>();
	/**
	 * DW and DH are target image sizes picked by initClientWH, not the real display size; they
	 * stay 0 until onCreate runs.
	 */
	public static int											DW				= 0;
	public static int											DH				= 0;
	/**
	 * Page size for createCurrPageData; the search URL in currURL sends per=4 as a literal, not
	 * through this constant.
	 */
	public static final int										VIEW_PAGE_SIZE	= 4;
	/**
	 * Keys are the exact URLs from currURL, so the same page number under another status, category
	 * or query is a separate entry. Each single call on this map is synchronized.
	 */
	public final static Map<String, ArrayList<DalvonixWallpaper>>	cache			= Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());
	public final static HashMap<String, Integer>				pageCache		= new HashMap<String, Integer>();
	/**
	 * categoryTag and categoryChild are parallel lists: the name at index i belongs to the group
	 * of categories at index i, which is why onCreate adds "My" and its Favorites/History list
	 * together.
	 */
	public final static ArrayList<String>						categoryTag		= new ArrayList<String>();

	public final static ArrayList<ArrayList<DalvonixCategory>>			categoryChild	= new ArrayList<ArrayList<DalvonixCategory>>();
	public final static String									FEEDBACK_KEY	= "YOUR_FEEDBACK_KEY";
	public final static String									FAV_PICTURE		= "FavPicture";
	public final static String									SAVE_PICTURE	= "SavePicture";
	public final static String									SET_PICTURE		= "SetPicture";
	public final static String									VIEW_PICTURE	= "ViewPicture";
	public final static String									VIEW_ALBUM		= "ViewAlbum";
	public final static String									VIEW_CATEGORY	= "ViewCategory";
	public final static String									UN_FAV_PICTURE	= "UnFavPicture";
	public static String										CACHE_PATH		= "";
	public static String										APPNAME		= "WallpaperBox";
	public static String										APPID;
	public static String										OS;
	public static String										VERSION;
	public static String										AGENT;
	public static String										DEVICEID;
	

	public static final int										WILL_DOWNLOAD_IMAGE	= 1;
	public static final int										WILL_LOAD_PAGE_COUNT	= 2;
	public static final int										NO_SEND				= 0;
	public static final int										NO_DATA				= 3;
	public static final int										SHOW_IMAGE				= 2;
	public static final int										HIDE_DIALOG			= 4;
	public static final int										CHANGE_ONE			= 5;
	public static final int										HIDE_IMAGE			= 6;

	private ArrayList<String>									localPhotos;

	private String												share_app;
	private String												share_app_title;
	private String												share_app_description;

	private String												recommend_app;
	private String												recommend_app_title;
	private String												recommend_app_description;
	private String												recommend_app_icon;
	private String												recommend_app_version;
	
	/**
	 * Holds one of the APP_STATUS_* values; only APP_STATUS_SEARCH changes how currURL builds page
	 * URLs, and the default 0 matches none of them.
	 */
	private int													status;

	private boolean												isAdsense;

	private String												currUrl;

	/**
	 * currURL appends the q, page and per parameters straight after the trailing '?'.
	 */
	private String												search_url		=	"http://lookup.example/search_pics_page.php?";

	private String												urlType;

	private String												share_picture_title;
	private String												share_picture_description;
	public static final int										CHANGE_PICTURE_STATUE	= 7;
	
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static final int	SWIPE_MAX_OFF_PATH		= 250;
	public static final int	SWIPE_MIN_DISTANCE		= 100;
	public static final int	SWIPE_THRESHOLD_VELOCITY	= 200;
	
	/**
	 * Ten threads at most; the LinkedBlockingQueue has no capacity bound, so extra tasks wait in
	 * the queue instead of being rejected.
	 */
	public ThreadPoolExecutor tpe=new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue());
		
	private DalvonixProp prop;
	
	private DBOperate db;
	
	/**
	 * Builds the request URL for a 1-based page. Example: searching "blue sky" for page 2 gives
	 * search_url + "q=blue%20sky&page=2&per=4"; otherwise urlType "abc" and page 3 give currUrl +
	 * "abc/page_3", with no separator added between currUrl and urlType.
	 */
	public String currURL(int page){
		String url=null;
		if(getStatus()==APP_STATUS_SEARCH){
			StringBuffer sb=new StringBuffer();
			sb.append(this.search_url);
			// Search mode requires WallpapersBoxActivity.searchtext to be set. Its text is
			// appended URL-encoded.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(4);
			url=sb.toString();
		}else{
			url = this.getCurrUrl() + this.getUrlType() + "/" + "page_"	+ page;
		}
		return url;
	 }
	
	/**
	 * Returns the cached list for this page's URL, or null when that URL has no entry; unlike
	 * getCacheData it hands back an empty list unchanged.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){	
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	 }
	
	 /**
	  * Pages are 1-based and the end index is clamped to the list size. With 10 photos, page 1
	  * gives subList(0, 4) and page 3 gives subList(8, 10); the result is a view backed by
	  * localPhotos.
	  */
	 public List<String> createCurrPageData(int page){		 
		 return this.localPhotos.subList((page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
	 }
	
	 @Override
	public void onCreate() {
		super.onCreate();
		// The database helper is created before anything else, so getDb returns it to any code
		// running after startup.
		this.setDb(new DBOperate(this));
		// Must run before AGENT is built below, since the agent string includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			// If the lookup fails, VERSION keeps its earlier value (null at first start), which
			// the StringBuffer then writes as "null" in AGENT.
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// APPNAME goes into AGENT and into the store referrer in AlertActivity; when a space
		// appears after the first character, the single replace call removes every space in the
		// name.
		while(APPNAME.indexOf(" ") > 0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		// Model, SDK level and release joined by underscores, e.g. MODEL_8_2.2.
		OS = android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		// The launcher's desired wallpaper size, added to AGENT right after the DW x DH pair.
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Result has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <ww>x<wh>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		// Adds the built-in "My" group, with Favorites then History, ahead of any group added
		// later in the process.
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
	 * Picks one of two target sizes: 320x480 only when both display sides are under 500 pixels,
	 * otherwise 480x720. A 480x800 display gets 480x720 because its height is not under 500.
	 */
	private void initClientWH()
	{
		 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		 Display d = wm.getDefaultDisplay();
		 if(d.getHeight()<500&&d.getWidth()<500){
			 DW=320;
			 DH=480;
		 }else{
			 DW=480;
			 DH=720;
		 }		 
		
	}
	
	/**
	 * Returns null both when the current page's URL is not cached and when its cached list is null
	 * or empty, so a non-null result always has at least one wallpaper.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page)
	{
		String url = this.currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		if (cache.containsKey(url))
		{
			beans = cache.get(url);
			if (beans == null || beans.size() <= 0)
			{
				return null;
			}
		}
		return beans;

	}

	/**
	 * @return the recommend_app
	 */
	public String getRecommend_app()
	{
		return recommend_app;
	}

	/**
	 * @param recommend_app
	 *            the recommend_app to set
	 */
	public void setRecommend_app(String recommend_app)
	{
		this.recommend_app = recommend_app;
	}

	/**
	 * @return the recommend_app_version
	 */
	public String getRecommend_app_version()
	{
		return recommend_app_version;
	}

	/**
	 * @param recommend_app_version
	 *            the recommend_app_version to set
	 */
	public void setRecommend_app_version(String recommend_app_version)
	{
		this.recommend_app_version = recommend_app_version;
	}

	/**
	 * @return the recommend_app_icon
	 */
	public String getRecommend_app_icon()
	{
		return recommend_app_icon;
	}

	/**
	 * @param recommend_app_icon
	 *            the recommend_app_icon to set
	 */
	public void setRecommend_app_icon(String recommend_app_icon)
	{
		this.recommend_app_icon = recommend_app_icon;
	}

	/**
	 * @return the recommend_app_title
	 */
	public String getRecommend_app_title()
	{
		return recommend_app_title;
	}

	/**
	 * @param recommend_app_title
	 *            the recommend_app_title to set
	 */
	public void setRecommend_app_title(String recommend_app_title)
	{
		this.recommend_app_title = recommend_app_title;
	}

	/**
	 * @return the recommend_app_description
	 */
	public String getRecommend_app_description()
	{
		return recommend_app_description;
	}

	/**
	 * @param recommend_app_description
	 *            the recommend_app_description to set
	 */
	public void setRecommend_app_description(String recommend_app_description)
	{
		this.recommend_app_description = recommend_app_description;
	}

	/**
	 * @return the share_app
	 */
	public String getShare_app()
	{
		return share_app;
	}

	/**
	 * @param share_app
	 *            the share_app to set
	 */
	public void setShare_app(String share_app)
	{
		this.share_app = share_app;
	}

	/**
	 * @return the share_app_description
	 */
	public String getShare_app_description()
	{
		return share_app_description;
	}

	/**
	 * @param share_app_description
	 *            the share_app_description to set
	 */
	public void setShare_app_description(String share_app_description)
	{
		this.share_app_description = share_app_description;
	}

	/**
	 * @return the share_app_title
	 */
	public String getShare_app_title()
	{
		return share_app_title;
	}

	/**
	 * @param share_app_title
	 *            the share_app_title to set
	 */
	public void setShare_app_title(String share_app_title)
	{
		this.share_app_title = share_app_title;
	}

	/**
	 * @return the share_picture_title
	 */
	public String getShare_picture_title()
	{
		return share_picture_title;
	}

	/**
	 * @param share_picture_title
	 *            the share_picture_title to set
	 */
	public void setShare_picture_title(String share_picture_title)
	{
		this.share_picture_title = share_picture_title;
	}

	/**
	 * @return the share_picture_description
	 */
	public String getShare_picture_description()
	{
		return share_picture_description;
	}

	/**
	 * @param share_picture_description
	 *            the share_picture_description to set
	 */
	public void setShare_picture_description(String share_picture_description)
	{
		this.share_picture_description = share_picture_description;
	}

	/**
	 * @return the isAdsense
	 */
	public boolean isAdsense()
	{
		return isAdsense;
	}

	/**
	 * @param isAdsense
	 *            the isAdsense to set
	 */
	public void setAdsense(boolean isAdsense)
	{
		this.isAdsense = isAdsense;
	}

	public String getCurrUrl()
	{
		return currUrl;
	}

	public void setCurrUrl(String currUrl)
	{
		this.currUrl = currUrl;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getUrlType()
	{
		return urlType;
	}

	public void setUrlType(String urlType)
	{
		this.urlType = urlType;
	}

	/**
	 * @return the localPhotos
	 */
	public ArrayList<String> getLocalPhotos()
	{
		return localPhotos;
	}

	/**
	 * @return the prop
	 */
	public DalvonixProp getProp() {
		return prop;
	}

	/**
	 * @param prop the prop to set
	 */
	public void setProp(DalvonixProp prop) {
		this.prop = prop;
	}

	/**
	 * @param localPhotos
	 *            the localPhotos to set
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos)
	{
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}

}
