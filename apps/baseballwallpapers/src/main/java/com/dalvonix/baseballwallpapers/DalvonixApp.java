/*
 * Process-wide application object that holds state shared by the screens. onCreate computes device
 * and app identity strings once, picks the 320x480 or 480x720 image size and seeds the category
 * lists with a "My" group. Static maps and lists cache loaded pages by the URL that currURL
 * derives. currURL derives that URL from the current mode (status), currUrl and urlType, which
 * callers set before asking for page data. The remaining setters store recommendation and sharing
 * text plus other shared objects for later reads.
 */
package com.dalvonix.baseballwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.baseballwallpapers.data.DalvonixCategory;
import com.dalvonix.baseballwallpapers.data.DalvonixProp;
import com.dalvonix.baseballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DBOperate;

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
	/**
	 * Fixed pool of 10 threads with an unbounded queue, so at most 10 tasks run at once and the
	 * rest wait in order.
	 */
	public ThreadPoolExecutor tpe=new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private boolean isAdsense;
	public static final String SET_PICTURE="SetPicture";
	public static final String SAVE_PICTURE="SavePicture";
	public static final String VIEW_PICTURE="ViewPicture";
	public static final String VIEW_ALBUM="ViewAlbum";
	public static final String FAV_PICTURE="FavPicture";
	public static final String UN_FAV_PICTURE="UnFavPicture";
	public static final String VIEW_CATEGORY="ViewCategory";
	public static final String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
	public static final int APP_STATUS_LAUNCHER=1;
	public static final int APP_STATUS_SEARCH=2;
	public static final int APP_STATUS_FAVORITE=3;
	public static final int APP_STATUS_HISTORY=4;
	public static final int APP_STATUS_CATEGORY=5;	
	/**
	 * Distinct message codes (0 to 7) shared by senders and receivers of handler messages, so each
	 * value must stay unique within that set.
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int NO_DATA=3;
	public static final int HIDE_IMAGE = 6;
	public static final int SHOW_IMAGE=2; 
	public static final int HIDE_DIALOG = 4;
	public static final int CHANGE_ONE = 5;
	public static final int CHANGE_PICTURE_STATUE = 7;
	public static final int NO_SEND=0;
	public static final int WILL_LOAD_PAGE_COUNT=2;
	public static final int VIEW_PAGE_SIZE=4;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Target image width and height, set by initClientWH before anything else in onCreate reads
	 * them.
	 */
	public static int DW,DH;
	private int status;
	private ArrayList<String> localPhotos;
	private String recommend_app,recommend_app_version,recommend_app_icon,recommend_app_title,recommend_app_description,
	share_app,share_app_title,share_app_description,share_picture_title,
	share_picture_description,search_url="http://images.example/search_pics_page.php?";
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	public static String AGENT;
	public static String CACHE_PATH="";
	public static String APPID;
	public static String APPNAME="WallpaperBox";
	private DalvonixProp prop;
	private String urlType;
	private String currUrl;
	private DBOperate db;	

	/**
	 * Static, so they outlive any one activity. cache is synchronized for access from pool
	 * threads, but pageCache is a plain HashMap.
	 */
	public static final Vector<String> runUrls = new Vector<String>();
	public static final Map<String,ArrayList<DalvonixWallpaper>>
	cache = Collections.synchronizedMap(new HashMap<String,ArrayList<DalvonixWallpaper>>());
	public static final HashMap<String,Integer>
	pageCache = new HashMap<String,Integer>();
	/**
	 * Parallel lists: categoryTag.get(i) names the group whose entries are categoryChild.get(i).
	 * onCreate fills index 0 with "My" → Favorites, History.
	 */
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();	
	@Override
	public void onCreate() {
		super.onCreate();
		// initClientWH must run before the agent string is built, because it sets the DW and DH
		// values appended there.
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)
		this.getSystemService(Context.TELEPHONY_SERVICE); 
		DEVICEID = mTelephonyMgr.getDeviceId(); 
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo
			(this.getPackageName(), 0);   
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		
		CACHE_PATH=this.getCacheDir().getAbsolutePath();
		APPNAME=this.getString(R.string.app);
		// Strips spaces from the app name, because the name goes unencoded into the referrer URL.
		// replace removes every space in one pass, and the loop exits once none remain past the
		// first character.
		while(APPNAME.indexOf(" ")>0){
			APPNAME=APPNAME.replace(" ","");
			}
		APPID=this.getPackageName();
		OS=android.os.Build.MODEL + "_" + 
		android.os.Build.VERSION.SDK + "_"
		+ android.os.Build.VERSION.RELEASE;
		
		int mininumWidth=this.getWallpaperDesiredMinimumWidth();
		int mininumHeight=this.getWallpaperDesiredMinimumHeight();
		// Builds the user-agent as 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceId>; <DW>x<DH>; <minW>x<minH>; <lang>). On a large screen this yields e.g. "...;
		// 480x720; ...".
		StringBuffer agentSB=new StringBuffer();
		agentSB.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		agentSB.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		agentSB.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		agentSB.append(DEVICEID).append("; ");
		agentSB.append(DW).append("x").append(DH).append("; ");
		agentSB.append(mininumWidth).append("x").append(mininumHeight).append("; ");		
		agentSB.append(Locale.getDefault().getLanguage()).append(")");
		AGENT=agentSB.toString();
		categoryTag.add("My");		
		ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
		DalvonixCategory temp=new DalvonixCategory();
		temp.setTitle("Favorites");	
		myCate.add(temp);
		temp=new DalvonixCategory();
		temp.setTitle("History");	
		myCate.add(temp);
		categoryChild.add(myCate);
	}
	
	/**
	 * In search mode, builds the search query from the text in WallpapersBoxActivity.searchtext,
	 * URL-encoded, with page and per=4. Otherwise it concatenates with no separator added: currUrl
	 * "<base>/", urlType "hot" and page 3 give "<base>/hot/page_3". The result is the key used by
	 * cache.
	 */
	public String currURL(int page){
		String url="";
		if(getStatus()==APP_STATUS_SEARCH){
			StringBuffer sb=new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);			
			url=sb.toString();
		}else{
			url=getCurrUrl()+this.getUrlType()+"/page_"+page;
		}
		return url;
	}
	
	/**
	 * Returns the cached list as stored, which may be empty. getCacheData instead treats an empty
	 * list as missing.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page){
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	}
	
	/**
	 * Pages are 1-based and 4 items long: with 6 photos, page 2 gives subList(4, 6). A page whose
	 * start lies past the end throws IndexOutOfBoundsException.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList(
		(page-1)*DalvonixApp.VIEW_PAGE_SIZE
		, 
		page*DalvonixApp.VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*DalvonixApp.VIEW_PAGE_SIZE);
	}
	
	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
         // Only when both sides are under 500 px is the small 320x480 size chosen. A 480x800
         // screen has height 800, so it gets 480x720.
         if (display.getHeight() < 500&& display.getWidth() < 500) {
        	 DW=320;
        	 DH=480;
         }else{
        	 DW=480; 
        	 DH=720;
          }
	}
	
	/**
	 * Returns null for a missing key, a null value or an empty list, so callers can treat any null
	 * as "fetch this page".
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		 String url=currURL(page);
		 ArrayList<DalvonixWallpaper> beans=null;
		 if(cache.containsKey(url)){
			 beans=cache.get(url);
			 if(beans==null || beans.size()<=0){
				 beans=null;
			 }
		 }
		 return beans;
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
