/*
 * Holds process-wide state for the wallpaper app. onCreate fills static device and build strings
 * (DEVICEID, VERSION, APPNAME, OS, AGENT), picks a target image size and seeds the category lists
 * with a My group. Instance fields track the current browsing mode (status, currUrl, urlType).
 * currURL turns that mode and a page number into the key of the shared wallpaper cache, which
 * currData and getCacheData read. Local photos are paged by createCurrPageData in groups of
 * VIEW_PAGE_SIZE, while the remaining fields hold settings and recommend or share texts set by
 * callers.
 */
package com.dalvonix.lilwaynewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lilwaynewallpapers.data.DalvonixCategory;
import com.dalvonix.lilwaynewallpapers.data.DalvonixProp;
import com.dalvonix.lilwaynewallpapers.data.DalvonixWallpaper;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DBOperate;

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

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static final Vector<String> runUrls = new Vector<String>();
	
	/**
	 * Maps a page URL built by currURL to that page's wallpapers. synchronizedMap serializes
	 * single get and put calls from several threads; pageCache beside it is a plain HashMap.
	 */
	public static final Map<String, ArrayList<DalvonixWallpaper>> cache = Collections.synchronizedMap(new HashMap<String, ArrayList<DalvonixWallpaper>>());;
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * categoryTag and categoryChild are parallel lists: the tag at index i names the group whose
	 * categories sit at index i of categoryChild.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * These statics are filled in onCreate and read elsewhere without the Application instance.
	 * APPNAME keeps its default only until onCreate replaces it with R.string.app.
	 */
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	public static String AGENT;
	
	/**
	 * Target image size chosen by initClientWH, either 320x480 or 480x720. DH also sets the size
	 * token requested for full pictures in DataCenter.GetImageList.
	 */
	public static int DH, DW;

	/**
	 * Ten fixed threads. Because the LinkedBlockingQueue has no bound, extra tasks wait in the
	 * queue instead of adding threads beyond the core ten.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();

		setDb(new DBOperate(this));
		// initClientWH must run before AGENT is built below, because AGENT includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		
		// If the package lookup fails, VERSION stays null and AGENT shows the text null after the
		// slash.
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = null;
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Spaces are removed because APPNAME is embedded in the store referrer and in AGENT. Once
		// the loop is entered, one replace drops every space.
		while(APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		
		// OS joins the model, the SDK string and the release with underscores, for example
		// MODEL_10_2.3.3.
		OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+ Build.VERSION.RELEASE;
		
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		// AGENT has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper min width>x<height>; <language>), for example ending in ;
		// 480x720; 960x800; en).
		StringBuffer buffer = new StringBuffer();
		buffer.append("4P_").append(APPNAME).append("A/").append(VERSION);
		buffer.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		buffer.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		buffer.append(DEVICEID).append("; ");
		buffer.append(DW).append("x").append(DH).append("; ");
		buffer.append(ww).append("x").append(wh).append("; ");
		buffer.append(Locale.getDefault().getLanguage());
		buffer.append(")");
		
		AGENT = buffer.toString();
		
		
		// The lists are static, so this My group with Favorites and History is appended at the
		// next free index. In a fresh process that index is 0.
		this.categoryTag.add("My");
		
		ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
		
		DalvonixCategory f = new DalvonixCategory();
		f.setTitle("Favorites");
		myCate.add(f);
		
		DalvonixCategory h = new DalvonixCategory();
		h.setTitle("History");
		myCate.add(h);
		
		this.categoryChild.add(myCate);
	}

	private boolean isAdsense;
	private String currUrl;
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	private DalvonixProp prop;
	
	/**
	 * Builds the address for one page of the current view, and that address also serves as the
	 * cache key. In APP_STATUS_SEARCH it encodes the text of WallpapersBoxActivity.searchtext and
	 * appends, for example, q=lil%20wayne&page=2&per=4 to the search base. In any other status it
	 * is currUrl + urlType + /page_N, so currUrl X/ with urlType top and page 2 gives
	 * X/top/page_2.
	 */
	public String currURL(int pageIndex) {
		String url = "";
		
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(search_url);
			buffer.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			buffer.append("&page=").append(pageIndex);	
			buffer.append("&per=").append(VIEW_PAGE_SIZE);
			url = buffer.toString();
		} else {
			url = this.getCurrUrl() + this.getUrlType() + "/page_"+ pageIndex;
		}
		
		return url;
	}

	/**
	 * Returns whatever the cache holds under the page's URL, an empty list included, or null when
	 * the key is absent. getCacheData differs only in also turning an empty list into null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int pageIndex) {
		ArrayList<DalvonixWallpaper> curr = null;
		
		if(this.cache.containsKey(this.currURL(pageIndex))){
			curr = this.cache.get(this.currURL(pageIndex));
		}
		
		return curr;
	}
	
	/**
	 * Pages are numbered from 1, with VIEW_PAGE_SIZE photos each: with 10 photos, index 3 gives
	 * subList(8, 10). An index below 1, or a start past the end, makes subList throw
	 * IndexOutOfBoundsException, and the returned view is backed by localPhotos.
	 */
	public List<String> createCurrPageData(int index) {
		return this.localPhotos.subList((index-1) *VIEW_PAGE_SIZE, index*VIEW_PAGE_SIZE > this.localPhotos.size() ? this.localPhotos.size() : index*VIEW_PAGE_SIZE);
	}
	

	private String recommend_app, recommend_app_version, recommend_app_icon,
			recommend_app_title, recommend_app_description;
	private String share_app, share_app_description, share_app_title;
	private String share_picture_title, share_picture_description;
	private String search_url = "http://search.example/search_pics_page.php?";

	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int SHOW_IMAGE = 2;
	public static final int NO_DATA = 3;
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int NO_SEND = 0;
	public static final int WILL_LOAD_PAGE_COUNT = 2;
	public static final int HIDE_IMAGE = 6;
	public static final int CHANGE_PICTURE_STATUE = 7;

	/**
	 * Viewpager simultaneous number of images loaded to the memory
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	/**
	 * The distance in pixels a touch can wander before we think the user is
	 * scrolling a page
	 */
	public static final int SWIPE_MIN_DISTANCE = 100;

	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;


	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";

	/**
	 * Modes stored through setStatus. currURL treats only APP_STATUS_SEARCH specially and builds
	 * every other mode's URL from currUrl and urlType.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;

	public static final int APP_STATUS_SEARCH = 2;

	public static final int APP_STATUS_FAVORITE = 3;

	public static final int APP_STATUS_HISTORY = 4;

	public static final int APP_STATUS_CATEGORY = 5;
	
	/**
	 * A display counts as small only when both sides are under 500. A 320x480 display gives
	 * 320x480, while 480x800 has a height of 800 and so gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}
	/**
	 * Returns the cached wallpapers of the given page, or null if none are cached.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int pageIndex) {
		String currURL = this.currURL(pageIndex);
		ArrayList<DalvonixWallpaper> arr = null;
		if(this.cache.containsKey(currURL)){
			ArrayList<DalvonixWallpaper> temp  = this.cache.get(currURL);
			// An empty cached list is treated like an absent key, so null is returned in both
			// cases.
			if(temp != null && temp.size() > 0){
				arr = temp;
			}
		}
		
		return arr;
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
