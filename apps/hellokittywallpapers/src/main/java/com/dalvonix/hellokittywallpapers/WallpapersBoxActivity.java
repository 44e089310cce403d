/*
 * Shows a paged grid of wallpaper thumbnails, four per page, taken either from a remote listing
 * (latest, popular, random, a category or a search) or from locally stored favorites and history,
 * next to a flippable category list, an ad bar and a menu. LoadPageCountTask sets pageCount and
 * jumps the three-view pager (MyViewGroup) to page 1. Scroll callbacks then recycle the outer page
 * view and call checkPageFill for the current page and its neighbours. Filling runs as Runnables
 * on app.tpe, which read cached lists and bitmaps or queue delayed WILL_DOWNLOAD_IMAGE messages,
 * and every view change goes back through imageHandler on the UI thread. Image slots are found by
 * tags of the form page_slot_off, switched to _on once a bitmap is shown, and app.getStatus()
 * decides which source each step reads.
 */
package com.dalvonix.hellokittywallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.hellokittywallpapers.adapter.MyAdapter;
import com.dalvonix.hellokittywallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.hellokittywallpapers.data.DalvonixCategory;
import com.dalvonix.hellokittywallpapers.data.DalvonixProp;
import com.dalvonix.hellokittywallpapers.data.DalvonixWallpaper;
import com.dalvonix.hellokittywallpapers.ui.MyViewGroup;
import com.dalvonix.hellokittywallpapers.ui.OnScreenChangeListener;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.dalvonix.hellokittywallpapers.util.HttpUtils;
import com.dalvonix.hellokittywallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the buttons wired in initView and as the OnScreenChangeListener
 * registered on viewGroup in initMainView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {
	/**
	 * Option menu item ids; onOptionsItemSelected dispatches on these values.
	 */
	private static final int								MENU_INFO				= 1;
	private static final int	MENU_APP				= 2;
	private static final int								MENU_SEARCH				= 3;
	private static final int								MENU_PREFERENCES		= 4;
	private static final int                          MENU_UPLOAD             = 5;
	private static final int								MENU_SHARE				= 6;
	
	/**
	 * Slot ids for the four images and their progress bars in each page layout; index j of both
	 * arrays is the same slot, and the fixed bound 4 in the fill loops matches their length.
	 */
	static final int[]										imageViewIds			= { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int[]										progressBarIds			= { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. FLINISH_APP is also the exit confirmation
	 * dialog and the message code sent to handler when a listing comes back empty.
	 */
	public static final int									ALERT_LOAD_DATA			= 1;
	public static final int									NO_DATA					= 2;
	public static final int									FLINISH_APP				= 3;
	public static final int									NO_SEARCH_DATA			= 4;
	public static final int									NO_FAVORITE_DATA		= 5;
	public static final int									NO_HISTORY_DATA			= 6;
	private static final int UPLOAD_DIALOG           = 7;
	
	/**
	 * Listing type suffixes passed to app.setUrlType; each of the three tab buttons selects one of
	 * them.
	 */
	private static final String								LATEST					= "_LATEST";
	private static final String								POPULAR					= "_POPULAR";
	private static final String								RANDOM					= "_RANDOM";
	
	private LinearLayout				view_menus;
	private ViewFlipper									viewFlipper;
	private TextView										popularbutton;
	private TextView										latestbutton;
	private TextView										randombutton;
	private ImageButton										searchbutton;
	
	/**
	 * Kept so the load task and handler can dismiss dialogs built in onCreateDialog; each field
	 * stays null until its dialog is first shown.
	 */
	public ProgressDialog								dialog_load_data;
	public AlertDialog									dialog_no_data;
	public AlertDialog									dialog_no_search_data;
	public AlertDialog									dialog_no_favorite_data;
	public AlertDialog									dialog_no_history_data;
	
	private ProgressBar										press_load_category;
	private RelativeLayout									searchview;
	/**
	 * Static, so every instance of the class shares this one EditText; changeAppStatus reads the
	 * search term from it.
	 */
	public static EditText									searchtext;
	private ImageView										showmenu;
	private TextView										btn_page;
	
	public Animation										fade_in;
	public Animation										fade_out;
	
	/**
	 * Page count of the current listing, written by LoadPageCountTask on its background thread; it
	 * is 0 after an empty local list.
	 */
	public int												pageCount;
	public RelativeLayout									view1;
	public RelativeLayout									view2;
	
	private ExpandableListView								catelist;
	private Gallery											categallery;
    private MyGalleryAdapter galleryAdapter;
    
    private MyAdapter myAdapter;
    
    /**
     * Labels for the page picker, one per page, rebuilt only when the page count is positive.
     */
    private String[] pagenum;
    
    private DalvonixApp app;
    
    private Context context;
    
    MyViewGroup viewGroup;
	
	public GestureDetector									mGestureDetector;
	
	/**
	 * Runs CacheFileMonitorTimer on its own thread and is cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	
	/**
	 * Created while the activity is built on the UI thread, so its messages are handled there;
	 * worker Runnables post through it rather than touching views directly.
	 */
	Handler imageHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch(msg.what){
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// arg1 is the page and arg2 the slot. The load is dropped when
				// viewGroup.isOutPageRange or isOutWillLoadPageRange reports the page, which
				// filters out loads queued for pages that have since scrolled away.
				int page = msg.arg1;
				if(!viewGroup.isOutPageRange(page)){
					if(viewGroup.isOutWillLoadPageRange(page)){
						return;
					}
					
					app.tpe.execute(new LoadImageThread(page,msg.arg2));
				}
				
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the slot image but keeps its spinner and its _off tag, so
				// the slot can still be filled later.
				onShowImage(msg.arg1, msg.arg2, bitmap==null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
		
	};
	
	GoogleAnalyticsTracker			tracker;
	/**
	 * Set only once leaving is confirmed; finish() reads it to decide between closing and asking.
	 */
	private boolean                 isflinish     = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		tracker=GoogleAnalyticsTracker.getInstance();
		// The tracker is dispatched in startJob and in onDestroy, and stopped in onDestroy.
		tracker.start("UA-XXXXXXXX-X", this);
		app=(DalvonixApp) getApplication();
		
		// The window feature has to be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		
		// initView must run before changeAppStatus, which reads searchtext and the tab buttons,
		// and initMainView must run before any page task touches viewGroup.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		
		// Startup loads the default latest listing.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}
	
	// status: 1 latest, 2 search, 3 favorites, 4 history, 5 category list
	private void changeAppStatus(int newStatus) {
		// An empty search is refused before the status changes, so the shown listing keeps its own.
		if(newStatus==2 && searchtext.getText().length()==0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored before the switch, so the tasks started below see the new value
		// through app.getStatus().
		if(app.getStatus()!=newStatus){
			app.setStatus(newStatus);
		}
		
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launch resets to the default URL with latest ordering. Only this branch checks
			// connectivity and starts the background jobs.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
			// Hides the soft keyboard once the search is submitted.
			InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 is not a tab id, so buttonCheck takes its default branch and shows all three tabs
			// unselected.
			buttonCheck(3);
			// Counts pages for the new status; on success its onProgressUpdate jumps to page 1.
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// Used for tab changes and category picks; the caller has already set the URL and type
		// before this reload.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}
	
	private void startJob() {
		ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connec.getActiveNetworkInfo()==null){ //没有网络连接
			// Without an active network the only path is a dialog that closes the activity.
			// isflinish is set first, so finish() skips its confirmation.
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		}else{
			tracker.dispatch();
			// The cache monitor first runs after 60 s and then every 60 s, until timer.cancel in
			// onDestroy.
			CacheFileMonitorTimer task  = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);
			// The page count task starts first; InitAppTask then fetches app properties and may
			// post a recommendation.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if(timer!=null){
			timer.cancel();
		}
	}
	/**
	 * 跳转到指定页
	 * @param page
	 */
	void jumpToPage(int page){
		// Rebuilds the pager around a 1-based page. For page 1, initPage gets 0, addChild(0)
		// inflates views for pages 0, 1 and 2, and jumpToScreen(1) shows the middle one.
		viewGroup.initPage(page -1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}
	
	private void onHideImage(int page, int position){
		// Only slots still tagged _off are found, so a slot already showing an image is left
		// alone. A slot past the end of a page's list loses its background and spinner here.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if(imageview!= null && pbview!=null){
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}
	
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap){
		// The lookup uses the _off tag, so a slot that has already switched to _on is not found
		// and a late duplicate result is ignored.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if(imageview!= null && pbview!=null){
			if(bitmap!=null){
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Retagging to _on marks the slot as filled; FillViewTask and
				// FillViewWithLocalDataTask skip such slots.
				imageview.setTag(page + "_" + position + "_on");
			}else{
				imageview.setImageBitmap(null);
			}
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		
		// Returning true lets the menu be shown.
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i=new Intent(this,FeedBack.class);
			startActivity(i);
			result = true;
			break;
		case MENU_APP:
			// Opens the store search listing the publisher's apps.
			Uri uri = Uri.parse("market://search?q=pub:SampleDeveloper");     
			Intent it = new Intent(Intent.ACTION_VIEW,uri);     
			startActivity(it);
			result = true;
			break;
		case MENU_SEARCH:
			// Search mode shows the search bar and hides the page counter, the menu toggle and the
			// menu bar.
			searchview.setVisibility(View.VISIBLE);
			if(btn_page.getVisibility() == View.VISIBLE){
	    		btn_page.setVisibility(View.GONE);
	    	}
	    	if(showmenu.getVisibility() == View.VISIBLE){
	    		showmenu.setVisibility(View.GONE);
	    	}
	    	if(view_menus.getVisibility() == View.VISIBLE){
	    		view_menus.setVisibility(View.GONE);
	    	}
	    	result = true;
	    	break;
	    case MENU_PREFERENCES:
	    	Intent it1 =new Intent(this,SettingActivity.class);
	    	startActivity(it1);
	    	result = true;
	    	break;
	    case MENU_UPLOAD:
	    	showDialog(UPLOAD_DIALOG);
		default:
			result = super.onOptionsItemSelected(item);
			break;
	    case MENU_SHARE:
	    	// Sharing needs the title loaded by InitAppTask. Until then, or if that load failed,
	    	// the item does nothing but still reports the event as handled.
	    	if(StringUtil.isNotNull(app.getShare_app_title())){
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,app.getShare_app_title());
	    		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getShare_app_description());
	    		shareIntent.setType("text/plain");
	    		startActivity(shareIntent);
	    	}
	    	result = true;
	    	break;
		}
		return result;
	}
	
	private void willLoadImage(int page,int posi,int time){
		// Queues WILL_DOWNLOAD_IMAGE for one slot after time ms. The fill tasks call it from
		// worker threads, and the message is handled on the UI thread.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	public void initAnimation(){
    	fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    	fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    	// fade_in and fade_out switch between the full menu bar and the compact pair of menu
    	// toggle and page counter. fade_in hides the pair when it starts and shows the bar when it
    	// ends; fade_out hides the bar and shows the pair when it ends.
    	fade_in.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				if(view_menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				if(view_menus.getVisibility()!=View.VISIBLE){
					view_menus.setVisibility(View.VISIBLE);
				}
			}
		});
    	fade_out.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				// The visibility check turns a fade_out run while the bar is already hidden into a
				// no-op.
				if(view_menus.getVisibility()==View.VISIBLE){
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}
			}
		});
    }
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// Categories load in the background while the flipper moves to the category list.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(v.getId());
			// A tab change keeps the current URL, changes only the listing type, and reloads.
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			// Page picker. which is 0-based, so item 0 jumps to page 1. It relies on pagenum
			// already holding labels, which LoadPageCountTask sets only when the count is
			// positive.
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num)
			.setIcon(R.drawable.book)
			.setItems(pagenum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							jumpToPage(which+1);
						}
					}).show();
			break;
		case R.id.btn_home:
			// Flips between the grid and the category list.
			viewFlipper.showNext();
			break;
		}
	}
	
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		showmenu = ((ImageView) findViewById(R.id.showmenu));
		showmenu.setOnClickListener(this);
		btn_page = (TextView) findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist=(ExpandableListView) findViewById(R.id.catelist);
		// The flip back to the grid happens first. Favorites and History are matched by category
		// title and switch to the local listings; any other category sets its source URL with
		// latest ordering and reloads.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// groupPosition and childPosition index the shared categoryChild lists that the
				// adapter displays.
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Selecting a gallery item moves the list to the same section index. The gallery
				// and the list are both built from categoryTag, so their positions line up.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	
		});
	}
	
	/**
	 * Highlights the tab with the given id and unselects the other two; any other id unselects all
	 * three.
	 */
	void buttonCheck(int id){
		switch(id){
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
		}
	}
	
	/**
	 * Overrides finish so that every exit, including Back, first shows the FLINISH_APP
	 * confirmation. Only when isflinish is set does it close the database helper and really
	 * finish.
	 */
	public void finish(){
		if(isflinish){
			((DalvonixApp) getApplication()).getDb().dbHelper.close();
			super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
		
	}
	
	public void initAdView(){
        // Ad configuration expires after 1000*60*5 = 300000 ms, which is five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
      // Convert dp to pixel
      float DENSITY = getResources().getDisplayMetrics().density; // 系统的分辨率级别
      // Converts dp to px, rounded to nearest. At density 1.5, 320*1.5+0.5 = 480.5 gives 480 px
      // wide, and 52*1.5+0.5 = 78.5 gives 78 px high.
      int adWhirlWidth = (int) (320 * DENSITY + 0.5f);
      int adWhirlHeight = (int) (52 * DENSITY + 0.5f);
      RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlWidth, adWhirlHeight);
      // The ad bar is pinned to the bottom centre of the root layout.
      adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
      layout.addView(adWhirlLayout, adWhirlLayoutParams);
      layout.invalidate();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch(id) {
        case ALERT_LOAD_DATA:
            dialog_load_data = new ProgressDialog(this);
            
            dialog_load_data.setMessage(getString(R.string.load_data));
            dialog_load_data.setIndeterminate(true);
            // Cancelable, so the user can close the loading dialog; LoadPageCountTask also
            // dismisses it in onPostExecute if it is still showing.
            dialog_load_data.setCancelable(true);
            dialog = dialog_load_data;
        	break;
        case NO_DATA:
        	dialog_no_data = new AlertDialog.Builder(this)
        	.setMessage(R.string.no_data)
        	.create();
        	dialog = dialog_no_data;
        	break;
        case FLINISH_APP:
        	dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.flinishapp)
            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isflinish = true;
						finish();
						}
			})
            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						}
			})
            .create();
        	break;
        case NO_SEARCH_DATA:
        	dialog_no_search_data = new AlertDialog.Builder(this)
        	.setMessage(R.string.no_search_data)
        	.create();
        	dialog = dialog_no_search_data;
        	break;
        case NO_FAVORITE_DATA:
        	dialog_no_favorite_data = new AlertDialog.Builder(this)
        	.setMessage(R.string.no_favorite_data)
        	.create();
        	dialog = dialog_no_favorite_data;
        	break;
        case NO_HISTORY_DATA:
        	dialog_no_history_data = new AlertDialog.Builder(this)
        	.setMessage(R.string.no_histroy_data)
        	.create();
        	dialog = dialog_no_history_data;
        	break;
        case UPLOAD_DIALOG:
        	dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.upload_title)
            .setMessage(R.string.upload_licensed)
            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						  // context is this activity, so the upload screen is started from here.
						  Intent it = new Intent(context, UploadActivity.class);
					      startActivity(it);
						}
			})
            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						}
			})
            .create();
        	break;
        default:
        	dialog = null;
        }
		return dialog;
	 }

	private void initMainView() {
		viewGroup = (MyViewGroup)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}
	
	public void addChild(int page) {
		// Inflates three page views for page, page+1 and page+2, in that order. jumpToPage passes
		// page-1, so the current page sits in the middle.
		for(int i=page;i<page+3;i++){
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	
	private void setImageTag(View view, int page) {
		// Resets a page view for reuse. Each slot gets the placeholder background, no bitmap, a
		// visible spinner and fresh _off tags with this page number, so results for the page it
		// showed before no longer find it.
		view.setTag("view" + page);
		for(int j=0; j<imageViewIds.length; j++) {
			
			ImageView img = (ImageView)view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			
			ProgressBar pb = (ProgressBar)view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	public void onScreenChange(int page,boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Re-tags all three children for page-1, page and page+1 and fills them: the current page at
	 * once, the next after 500 ms, the previous after 1000 ms. The delays reach only the downloads
	 * queued through willLoadImage.
	 */
	public void quickScreen(int page, int position) {
		
		// Counter text such as 3/12.
		btn_page.setText(page + "/" +pageCount);
		
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 500);
	}
	
	public void scrollToNext(int page, int position){
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		// Scrolling fades out the menu bar if it is showing.
		if(view_menus.getVisibility()==View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		
		btn_page.setText(page + "/" + pageCount);

		// Moving forward, the leftmost view (the old page-1) is retagged as page+1 and moved to
		// the end, so the children stay ordered page-1, page, page+1. For example, going from 4 to
		// 5, the view for 3 becomes the view for 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		
		// The current page fills at once, the next after 1000 ms, and the page just left after
		// 2000 ms.
		checkPageFill(page, 0);
		checkPageFill(page-1, 2000);
		checkPageFill(page+1, 1000);
	}
	
	public void scrollToPrev(int page, int position){
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		if(view_menus.getVisibility()==View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" +pageCount);
		
		// Mirror of scrollToNext: the rightmost view becomes page-1 at the front. Going from 5 to
		// 4, the view for 6 becomes the view for 3.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 2000);
	}
	
	/**
	 * Opens PhotoActivity for the tapped slot only when the current page has a wallpaper there.
	 * For any status not listed, position stays -1 and nothing starts.
	 */
	public void onSingleTapUp(MotionEvent e, int currPage) {
		List<DalvonixWallpaper> beans;
		List<String> data;
		int position=-1;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Remote listings need this page's list in the cache. get4Position maps the touch to a
			// slot index, and a slot at or beyond the list size, such as slot 3 on a page of
			// three, is ignored.
			if(DalvonixApp.cache.containsKey(app.currURL(currPage))){
				beans = DalvonixApp.cache.get(app.currURL(currPage));
				if(beans!=null&&beans.size()>0){
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if(position>=beans.size()){
						return;
					}
				}else{
					return;
				}
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if(currPage>pageCount){
				return;
			}
			// Local pages are sliced from the stored list by createCurrPageData.
			data=app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size()){
				return;
			}
			break;
		}
		if(position>=0){
			// The photo screen receives the slot, the page count and the page.
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position",position);
			i.putExtra("pageCount",pageCount);
			i.putExtra("currPage",currPage);
			startActivity(i);
		}
	}
	
	/**
	 * Fills one page view from the source chosen by the current status, skipping pages outside the
	 * pager's range. time is the delay for any download it queues.
	 */
	void checkPageFill(int page, int time){
		if(!viewGroup.isOutPageRange(page)){
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page , time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Local pages past pageCount have no data; this also covers pageCount 0 after an
				// empty list.
				if(page>pageCount){
					break;
				}
				// The page's slice is read here, on the UI thread, before the work is handed off.
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page,data,time));
				break;
			}
		}
	}
	
	private void fetchRemote(int page, int time) {
		// A cache miss resets all four slots and fetches the list in the background, which then
		// queues each image. A hit goes straight to FillViewTask.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null){
			for(int i=0;i< 4;i++){
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		}else{
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}
	
	/**
	 * Posts a bitmap, or null to clear the image, for one slot to the UI thread.
	 */
	void handlerShowImage(int page, int position, Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	/**
	 * Posts a hide for a slot that has no wallpaper.
	 */
	void handlerHideImage(int page, int position){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}
	
	
	/**
	 * Fills a favorites or history page from locally read images, running on app.tpe.
	 */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private List<String> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page,List<String> beans,int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			String url;
			Bitmap bitmap;

			// For each of the four slots, a slot beyond the list is hidden. A slot not yet showing
			// an image gets the local image; if that cannot be read, the slot is cleared and
			// queued for download after time ms.
			for (int i = 0; i < 4; i++) {
				if(i<beans.size()){
					if(!filled[i]){				
						url = beans.get(i);
						// The stored URL goes through reDoUrl with the same argument that
						// LoadImageThread uses for its download.
						bitmap = DalvonixTools.readImage(context,StringUtil.reDoUrl(url,"s240"));
						if(bitmap==null){
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						}else{
							handlerShowImage(page, i, bitmap);
						}
					}
				}else{
					handlerHideImage(page, i);
				}
			}
		}
	}
	
	/**
	 * Remote counterpart of FillViewWithLocalDataTask: slots come from the cached wallpaper list
	 * and use each item's thumbnail URL.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page,ArrayList<DalvonixWallpaper> beans,int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			String url;
			Bitmap bitmap;

			for (int i = 0; i < 4; i++) {
				if(i<beans.size()){
					if(!filled[i]){				
						url = beans.get(i).thumbnail;
						bitmap = DalvonixTools.readImage(context, url);
						// A null from readImage clears the slot and queues LoadImageThread after
						// time ms.
						if(bitmap==null){
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
							
						}else{
							handlerShowImage(page, i,bitmap);
						}
					}
				}else{
					handlerHideImage(page, i);
				}
			}
		}
	}
	
	/**
	 * Downloads one slot's thumbnail on app.tpe and posts it to the UI thread.
	 */
	private class LoadImageThread implements Runnable {
		private int position;
		private int page;

		public LoadImageThread(int page,int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Rechecked here because the page may have left range between queueing and running.
			if(viewGroup.isOutWillLoadPageRange(page)){
				return;
			}
			
			String url = "";
			Bitmap bitmap;
			ArrayList<DalvonixWallpaper> bean;
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				bean = app.getCacheData(page);
				// The status may have changed since the load was scheduled, so the position is
				// checked against the list of the current one.
				if(bean!=null && position < bean.size()){
					url = bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// For example, page 3, slot 1 maps to index (3-1)*4+1 = 9, so a list of nine items
				// returns here.
				if(local == null || (page - 1) * 4 + position >= local.size()){
					return;
				}
				List<String> urls = app.createCurrPageData(page);
				if(position >= urls.size()){
					return;
				}
				url = StringUtil.reDoUrl(urls.get(position), "s240");
				break;
			}
			
			// runUrls keeps one download per URL at a time: a thread that finds the URL already
			// listed returns, and the thread that added it shows the result.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}else{
				DalvonixApp.runUrls.add(url);
				bitmap = DalvonixTools.cacheImage(context,url);
				DalvonixApp.runUrls.remove(url);
				if(bitmap!=null){
					// If the page scrolled away during the download, the bitmap is recycled
					// instead of shown.
					if(viewGroup.isOutWillLoadPageRange(page)){
						bitmap.recycle();
					}else{
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}
	
	/**
	 * Fetches one page's wallpaper list, caches it under the page URL, then queues each slot's
	 * thumbnail and hides the unused slots.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page,int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {
			ArrayList<DalvonixWallpaper> result;
			String url = app.currURL(page);
			// Same per-URL guard as LoadImageThread, so two fills of one page fetch the list once.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}else{
				DalvonixApp.runUrls.add(url);
				result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// An empty or failed list is not cached, so the next fill of that page tries
				// again.
				if(result!=null&&result.size()>0){
					DalvonixApp.cache.put(url, result);
					for (int i = 0; i < 4; i++) {
						if(i < result.size()){
							willLoadImage(page, i, time);
						}else{
							handlerHideImage(page, i);
						}
					}
				}
			}
		}
	}


	
	/**
	 * Counts pages for the current status, builds the picker labels and jumps to page 1, or
	 * reports an empty listing through handler.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		
		protected void onPreExecute(){
			// The loading dialog stays up until onPostExecute.
			showDialog(WallpapersBoxActivity.ALERT_LOAD_DATA);
		}

		protected Boolean doInBackground(Integer... params) {
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Remote counts are cached per first-page URL in pageCache. A count of 0 or less
				// is not cached, so it is fetched again next time.
				String url = app.currURL(0);
		    	if(DalvonixApp.pageCache.containsKey(url)){
		    		pageCount=DalvonixApp.pageCache.get(url);
		    	}else{
		    		pageCount=DataCenter.LoadPageCount(url);
		    		if(pageCount>0){
		    			DalvonixApp.pageCache.put(url, pageCount);
		    		}
		    	}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
		    case DalvonixApp.APP_STATUS_HISTORY:
		    	// Local lists come from the database for the current status. A non-empty list is
		    	// stored in app for createCurrPageData and LoadImageThread.
		    	ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
		    	if(localTemp!=null&&localTemp.size()>0){
		    		app.setLocalPhotos(localTemp);
		    		// Four per page, rounded up: 9 items give (9-1)/4+1 = 3 pages, 8 give 2, and 1
		    		// gives 1.
		    		pageCount=(localTemp.size()-1)/4 +1;
		    	}else{
		    		pageCount=0;
		    	}
		    	break;
			}
	    	if(pageCount > 0){
	    		pagenum = new String[pageCount];
	    		String page=getString(R.string.page);
	    		for(int i=0;i<pageCount;i++){
	    			pagenum[i] = page + " " + (i + 1);
	    		}
	    		// publishProgress moves jumpToPage onto the UI thread.
	    		publishProgress(0);
	    	}else{
	    		// An empty listing goes to handler, which shows the no-data dialog for the status.
	    		handler.sendEmptyMessage(FLINISH_APP);
	    	}
			return true;
		}
		
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			if(dialog_load_data!=null&&dialog_load_data.isShowing()){
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Runs the empty-listing flow on the UI thread. It shows the no-data dialog for the status,
	 * then 2000 ms later dismisses it and either flips the view or, for search, refocuses the
	 * search box.
	 */
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case FLINISH_APP:
				switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					showDialog(NO_DATA);
					break;
				}
				// HIDE_DIALOG arrives 2000 ms later and closes the dialog shown above.
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				 switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					if(dialog_no_data!=null){
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if(dialog_no_search_data!=null){
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					if(dialog_no_favorite_data!=null){
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					if(dialog_no_history_data!=null){
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Loads app properties and the share text. After the configured wait, it posts a notification
	 * recommending another app unless that app is installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE     = 2;
		static final int NEED_INSTALL    = 3;
		static final int NET_ERROR       = 4;
		static final int NO_ALERT        = 5;
	
		@Override
		protected Integer doInBackground(Integer... params) {
			// 发送打开应用消息统计
						
			tracker.trackEvent("sys", "Open app", "Open Application:"+ DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
		
			DalvonixProp result = DataCenter.loadAppProp();
			if(result==null){
				return NET_ERROR;
			}else{
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// 设置过zero 不提示
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				}
				// 初始化提示图标
				Bitmap b = DalvonixTools.cacheCategoryImage(context, result
						.getRecommend_app_icon());
				if (b == null) { // 没读取到
					return NET_ERROR;
				} else {
					// Waits getRecoment_alert_time() seconds on the background thread, so 30
					// becomes 30000 ms; the 1000L keeps the product in long.
					try {
						// 休眠时间
						Thread.sleep(result.getRecoment_alert_time() * 1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 判断是否安装推荐程序
					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// which leads to NEED_INSTALL.
						getPackageManager().getPackageInfo(
								result.getRecommend_app(), 0);
						return ALREADY_INSTALL;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
					}
				}
			}
			return NEED_INSTALL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only the install case posts anything; the other results just log.
			switch (result) {
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				// Auto-cancel removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// A tap opens the store details page for the recommended package, with a referrer
				// naming this app and this alert.
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Posting under a fixed id replaces any earlier recommendation.
				nm.notify(R.layout.notification, notification);
				break;
			}
		}
	}
	
	/**
	 * Shows the current shared category lists at once and fetches sections only while categoryTag
	 * holds at most one entry. It then loads cover images one by one and refreshes the list after
	 * each.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY         = 1;
		public final int SHOW_CATEGORY_IMAGE   = 2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;

		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		protected Boolean doInBackground(Boolean... param) {
			ArrayList<DalvonixCategory> datas;
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section means an earlier fetch already filled the shared lists, so
			// only the immediate display happens.
			if(DalvonixApp.categoryTag.size()>1){
				return true;
			}else{
				datas = DataCenter.getCategoryList(getString(R.string.category_url));
			}
			
			if(datas!=null&&datas.size()>0){
				// The sections are gathered in copies here and swapped into the shared lists on the
				// UI thread (SHOW_CATEGORY), since the list on screen already shows those lists.
				tags=new ArrayList<String>(DalvonixApp.categoryTag);
				childs=new ArrayList<ArrayList<DalvonixCategory>>();
				for(ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild){
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				String section;
				for(DalvonixCategory ac : datas){
					section=ac.getSection();
					if(!tags.contains(section)){
						tags.add(section);
					}
					// tags index i and childs index i must always describe the same
					// section. The child list is appended when the section is new, and the
					// ExpandableListView relies on that pairing.
					int posi=tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if(posi<childs.size()){
						cates=childs.get(posi);
					}else{
						cates=new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(ac);
				}
				publishProgress(SHOW_CATEGORY);
				
				// Covers load after the swap. Each bitmap is set on the shared category object,
				// and SHOW_CATEGORY_IMAGE redraws the list; Favorites and History are skipped.
				for(int i=0;i<childs.size();i++){
					ArrayList<DalvonixCategory> acs=childs.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac=acs.get(j);
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,url);
						if(bitmap!=null){
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}
		
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				// Shows whatever the shared lists hold right now, with every group expanded.
				myAdapter=new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for(int i=0;i<DalvonixApp.categoryTag.size();i++){
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childs);
				galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag);
				myAdapter=new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
                // The section gallery appears only when there are more than two sections.
                if(DalvonixApp.categoryTag.size()>2){
                	categallery.setAdapter(galleryAdapter);
                }else{
                	categallery.setVisibility(View.GONE);
                }
                
                for(int i=0;i<DalvonixApp.categoryTag.size();i++){
                	catelist.expandGroup(i);
                }
				break;
			case SHOW_CATEGORY_IMAGE:
				// Redraws with the adapter set in the SHOW_CATEGORY step, picking up the new cover
				// bitmap.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	
	/**
	 * Runs on the Timer thread every minute. When more than ten private files lack the cate_
	 * prefix, it deletes all of them and leaves the files whose names start with cate_.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			String[] files = fileList();
			if(files!=null&&files.length>0){
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for(String s:files){
					if(!s.startsWith("cate_")){
						count++;
					}
				}
				// For example, eleven such files are all deleted, while ten are left in place.
				if(count>10){
					for(String path:files){
						if(!path.startsWith("cate_")){
							switch(app.getStatus()){
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(path);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(path);
								break;
							}
						}
					}
				}
			}
		}
	}
	
}
