/*
 * Main wallpaper browser. changeAppStatus records the chosen listing in the shared app object: a
 * remote default, category, sort or search URL, or the locally stored favorites or history. It
 * then starts LoadPageCountTask, which fills pageCount and the page labels and jumps to page 1. A
 * pager keeps three recycled page views of four thumbnails each. Its callbacks retag those views
 * and call checkPageFill, which runs list and image loads on the app's thread pool. Those workers
 * hand every slot update to imageHandler, which finds the slot by its string tag on the UI thread.
 */
package com.dalvonix.taylorlautnerwallpapers;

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
import com.dalvonix.taylorlautnerwallpapers.adapter.MyAdapter;
import com.dalvonix.taylorlautnerwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixProp;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorlautnerwallpapers.ui.MyViewGroup;
import com.dalvonix.taylorlautnerwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;
import com.dalvonix.taylorlautnerwallpapers.util.HttpUtils;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {

	/**
	 * Dialog ids
	 */
	public static final int NO_DATA = 0x0002;
	public static final int ALERT_LOAD_DATA = 0x0001;
	/**
	 * Dialog ids are passed to showDialog and matched in onCreateDialog. FLINISH_APP is also sent
	 * as a message to handler, where it means a listing came back empty.
	 */
	public static final int FLINISH_APP=0x0003;
	private static final int UPLOAD_DIALOG=0x0007;
	
	public static final int NO_SEARCH_DATA = 0x0004;
	public static final int NO_FAVORITE_DATA = 0x0005;
	public static final int NO_HISTORY_DATA = 0x0006;
	
	
	
	/**
	 * Every item is added with order 0, so the menu shows them in add order, not by these values.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_SHARE = Menu.FIRST+5;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES =  Menu.FIRST + 3;
	
	
	/**
	 * Sort suffixes stored through app.setUrlType; the latest, popular and random buttons each
	 * pick one.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Read by changeAppStatus to reject an empty search and to label the search event.
	 */
	public static EditText searchtext;// 搜索
	
	/**
	 * Index j of both arrays is slot j of a four-image page; setImageTag pairs each image with the
	 * progress bar at the same index.
	 */
	static final int[] imageViewIds = {R.id.img0,R.id.img1,R.id.img2,R.id.img3};
	static final int[] progressBarIds = {R.id.process0,R.id.process1,R.id.process2,R.id.process3};

	private ViewFlipper viewFlipper;

	private LinearLayout view_menus;
	private RelativeLayout searchview;
	private Gallery categallery;
	private ExpandableListView catelist;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private TextView btn_page;
	// 分类信息
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ProgressBar press_load_category;

	/**
	 * Number of four-image pages in the current listing. LoadPageCountTask writes it on its
	 * background thread, and it is 0 when the listing is empty.
	 */
	public int pageCount;
	/**
	 * Labels for the page picker dialog, one per page; pageCount 3 gives three labels numbered 1
	 * to 3.
	 */
	private String[] pagenum;
	
	MyViewGroup viewGroup;
	public Animation fade_in;
	public Animation fade_out;
	private Context context;
	private DalvonixApp app;// 存在一些全局数据

	public RelativeLayout view1;
	public RelativeLayout view2;

	/**
	 * Runs CacheFileMonitorTimer and is cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	
	/*
	 * Dialogs created in onCreateDialog
	 */
	public ProgressDialog dialog_load_data;
	/**
	 * Each field is set when onCreateDialog first builds that dialog, so handler can dismiss it
	 * later; it stays null until that dialog has been shown once.
	 */
	public  AlertDialog dialog_no_data;
	public  AlertDialog dialog_no_search_data;
	public  AlertDialog dialog_no_favorite_data;
	public  AlertDialog dialog_no_history_data;
	
	
	 // Gesture detection
    public GestureDetector mGestureDetector;
    
    
    //google analysis
    GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		
		app = (DalvonixApp) getApplication();

		// Must come before setContentView, because requestWindowFeature only takes effect before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.wallpaperbox);
		// initView must run first, because the animation listeners, the category task and the page
		// loads all use the views it looks up.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Starts the first load. The launcher status sets the latest sort and the default URL,
		// then goes through startJob's network check.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}
	
	
	/**
	 * App status: 1 default list, 2 search, 3 favorites, 4 history,
	 * 5 category or sort type changed.
	 */
	private void changeAppStatus(int status){
		// An empty search only shows a toast; the status stays as it was.
		if(status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// Every status still reaches its case when it is unchanged, so tapping a sort button again
		// reloads the listing.
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// Each search is recorded with its query text as the event label.
			tracker.trackEvent("Clicks",  // Category
                     "Search",  // Action
                     searchtext.getText().toString(),  // Label
                     0);       // Value
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	        imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
	     	// 3 matches none of the sort button ids, so buttonCheck's default branch shows all
	     	// three as unselected.
	     	buttonCheck(3);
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
		// For a category or sort change the caller has already set the URL and sort type, so only
		// the page count is reloaded.
		case DalvonixApp.APP_STATUS_CATEGORY:
			
			new LoadPageCountTask().execute(0);
			break;
					
		}		
	}
	
	
	 /**
	  * With no active network, a dialog appears whose button exits without the usual confirm,
	  * because isflinish is set first. Otherwise the cache monitor is scheduled every 60000 ms
	  * after a 60000 ms delay, and the page count task and the app setup task start and run
	  * independently.
	  */
	 private void startJob(){
		 ConnectivityManager connec =  
	            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
		 if(connec.getActiveNetworkInfo()==null){
			 new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, 
					 new android.content.DialogInterface.OnClickListener(){
					public void onClick(
							DialogInterface dialog,
							int which) {
						 isflinish=true;
						 WallpapersBoxActivity.this.finish();
					}
				}).show();
		 }else{
			tracker.dispatch();		
			
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 1000*60, 1000*60);
			
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		 }
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 tracker.dispatch();
		 tracker.stop();
		 
		 AWLog.i("onDestory...");
		 
		 // Cancelling stops CacheFileMonitorTimer; a cancelled Timer cannot schedule tasks again.
		 if(timer!=null){
			 timer.cancel();
		 }
	 }
	 
	 /**
	  * Runs on the timer's own thread once a minute. Files whose names start with cate_ are kept.
	  * When more than ten other files exist in the app's files directory, each of them is deleted
	  * for any of the five listed statuses: with 11 such files all 11 go, with 10 none do.
	  */
	 class CacheFileMonitorTimer extends TimerTask{

		@Override
		public void run() {
			String[] files = fileList();
			if(files!=null&&files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				
				int count = 0;
				for(String s:files){
					if(!s.startsWith("cate_")){
						count++;
					}
				}
				
				if(count>10){
					for(String path :files){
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
	
	/*
	 * Action for app
	 *
	 */
	void jumpToPage(int page){
		// page is 1-based. The pager is rebuilt with three fresh views for pages page-1 to page+1
		// before the jump, so page 1 gives views for 0, 1 and 2.
		viewGroup.initPage(page-1, pageCount);
		viewGroup.removeAllViews();
		addChild(page-1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Applies worker results on the UI thread; arg1 carries the page and arg2 the slot, 0 to 3.
	 */
	Handler imageHandler = new Handler(){

	
		@Override
		public void handleMessage(Message msg) {
			int page,position;
			switch(msg.what){
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// load image
				page = msg.arg1;
				position = msg.arg2;
				// Delayed download requests are dropped if, by the time the delay ends, the user
				// has scrolled so the page no longer qualifies.
				if(viewGroup.isOutPageRange(page)){
					return;
				}
				if(viewGroup.isOutWillLoadPageRange(page)){
					return;
				}
				
				app.tpe.execute(new LoadImageThread(page,position));
				break;
			case DalvonixApp.SHOW_IMAGE:
				// show image
				Bitmap image = (Bitmap)msg.obj;
				page = msg.arg1;
				position = msg.arg2;
				
				boolean force = (image==null);
				onShowImage(page, position, force, image);
				break;
			case DalvonixApp.HIDE_IMAGE:
				// hide image
				page = msg.arg1;
				position = msg.arg2;
				onHideImage(page,position);
				break;
			}
		}
		
	};
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case FLINISH_APP:
				// no data for the current status: show the matching dialog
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
				// The no-data dialog closes itself 2000 ms later through the HIDE_DIALOG message.
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// close the no-data dialog after the delay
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
						// Search keeps the current view and returns focus to the box for a new
						// query.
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
			}
		}
		
	};
	
	/**
	 * Used for slots past the end of a page's list, such as slots 2 and 3 on a last page with two
	 * wallpapers. Only a slot still tagged _off is found.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(""+page+"_"+position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);		
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * Once a bitmap is shown, the tag switches to _on. Later show or hide messages for that slot
	 * then no longer find it, and the fill tasks treat it as filled. A null bitmap only clears the
	 * image and leaves the progress bar showing.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(""+page+"_"+position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(""+page+"_"+position+"_on");
			} else {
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
			R.drawable.google_android_market).setAlphabeticShortcut('A');	
		
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		
		
		
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
	
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
			android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
			'P');

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE ) {
				btn_page.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE ) {
				showmenu.setVisibility(View.GONE);
			}
			if (view_menus.getVisibility() == View.VISIBLE) {
				view_menus.setVisibility(View.GONE);
			}
			return true;
		case MENU_UPLOAD:
			// Breaks instead of returning, so the call falls through to super.
			showDialog(UPLOAD_DIALOG); 		
			break;
		case MENU_PREFERENCES:
			Intent it3 = new Intent(this, SettingActivity.class);
			startActivity(it3);
			return true;
		case MENU_SHARE:
			// The share title arrives from InitAppTask; until then this item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
/**
 * Posts a download request for one slot after time ms; callers give the current page 0 ms and its
 * neighbors 500 to 2000 ms.
 */
private void willLoadImage(int page, int posi, int time) {
	Message msg = imageHandler.obtainMessage();
	msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
	msg.arg1 = page;
	msg.arg2 = posi;
	imageHandler.sendMessageDelayed(msg, time);
}

public void initAnimation(){
	fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	// fade_in reveals the menu bar. At start it hides the show-menu icon and the page button; only
	// at the end does it make the bar visible.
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
	
	// fade_out reverses this at the end, hiding the bar and restoring the two controls; the
	// visibility check skips the work when the bar is already hidden.
	fade_out.setAnimationListener(new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			if(view_menus.getVisibility()==View.VISIBLE){
				view_menus.setVisibility(View.GONE);
				
				showmenu.setVisibility(View.VISIBLE);
		
				btn_page.setVisibility(View.VISIBLE);
			}
		}
	});
}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the category view and loads the category lists unless they are already filled.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the 0-based item index, so item 0 jumps to page 1.
							jumpToPage(which+1);
						}
					}).show();
			break;	
		case R.id.btn_home:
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

		// 几个按钮
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		// 底部页数
		btn_page = (TextView) findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		
		// 分类
		press_load_category = (ProgressBar)findViewById(R.id.press_load_category);
		// 搜索
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		
		// categoryChild is indexed like categoryTag, so the group and child positions map straight
		// to one category.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// The Favorites and History entries switch to the stored local lists. Any other
				// entry becomes the current remote URL, sorted by latest.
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
				return false;
			}});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
	            	view.setBackgroundResource(R.drawable.button_all_radius_unselect);
	            	// Gallery positions match list groups because both adapters are built from
	            	// categoryTag.
	            	catelist.setSelectedGroup(position);
	            }  
	  
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {  
	            } 
	        });

	
	}
	/**
	 * 按钮选择后的状态
	 */
	void buttonCheck(int id) {
		switch (id) {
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
			break;
		}
	}


	/**
	 * Set by the exit dialog's OK button and by the no-network dialog, so the next finish call
	 * really closes the activity.
	 */
	private boolean isflinish = false;
	// 退出
	@Override
	public void finish() {
		// The first call only asks for confirmation; the database helper is closed only when
		// leaving for real.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView(){
		
        // Ad configuration is treated as stale after 300000 ms, that is five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

        AdWhirlTargeting.setTestMode(false);

        // Setup the adlayout
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        
        // The banner is 320 by 52 dp converted to pixels with rounding. At density 1.5, 52*1.5+0.5
        // = 78.5 gives 78 px and 320*1.5+0.5 = 480.5 gives 480 px.
        float DENSITY = getResources().getDisplayMetrics().density;

		// Ad banner size in pixels
		int NONIAD_BG_HEIGHT = (int) (52 * DENSITY + 0.5f);
		int NONIAD_BG_WIDTH = (int) (320 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(NONIAD_BG_WIDTH, 
                NONIAD_BG_HEIGHT);
        
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.wallpaperbox);        
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
	}
	
	
	/**
	 * Loads the category catalogue into the static categoryTag and categoryChild lists and binds
	 * them to the list and the gallery, with progress codes driving each UI step. Progress updates
	 * run in publish order on the UI thread, so myAdapter exists before any SHOW_CATEGORY_IMAGE
	 * arrives.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<DalvonixCategory> datas;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Binds whatever lists already exist before any network work.
			this.publishProgress(SHOW_DEFAULT_CATEGORY);
			
			// More than one section means the lists were already filled, so nothing is fetched
			// again.
			if(DalvonixApp.categoryTag.size()>1){
				return true;
			}
			
			datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if(datas==null||datas.size()<=0){
				return true;
			}
			// 先缓存列表: the lists the adapter shows are filled on the UI thread (SHOW_CATEGORY)
			this.publishProgress(SHOW_CATEGORY);
			
			for(int j=0;j<datas.size();j++){
				DalvonixCategory ac = datas.get(j);
				//默认的不下载，从本地获取
				if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))continue;
				String url = ac.getCover();
				// Each cover that loads publishes an update, so the list redraws as each one
				// arrives.
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
				if(bitmap!=null){
					ac.setBitmap(bitmap);
					this.publishProgress(SHOW_CATEGORY_IMAGE);
				}
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch(values[0]){
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				// Another task may have filled the lists meanwhile (the button tapped twice).
				if(DalvonixApp.categoryTag.size()<=1){
					for(DalvonixCategory ac:datas){
						//add the section to the array 
						String key = ac.getSection();
						// Sections keep first-seen order, and categoryChild uses the same index:
						// sections A, B, A give tags [A, B] and children [[first, third],
						// [second]].
						if(!DalvonixApp.categoryTag.contains(key)){
							DalvonixApp.categoryTag.add(key);
						}
						int posi = DalvonixApp.categoryTag.indexOf(key);
						ArrayList<DalvonixCategory> cates ;
						if(posi<DalvonixApp.categoryChild.size()){
							cates = DalvonixApp.categoryChild.get(posi);
						}else{
							cates = new ArrayList<DalvonixCategory>() ;
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(ac);
					}
				}
				 press_load_category.setVisibility(View.GONE);
				 galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag);
				 // The gallery is only shown when there are more than two sections.
				 if(DalvonixApp.categoryTag.size()>2){
					 categallery.setAdapter(galleryAdapter);
				 }else{
					 categallery.setVisibility(View.GONE);
				 }
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// default and loaded categories both rebuild the list adapter
	         myAdapter = new MyAdapter(context, DalvonixApp.categoryTag , DalvonixApp.categoryChild);
	         catelist.setAdapter(myAdapter);
	         // Every group starts expanded.
	         for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
	             catelist.expandGroup(i);
	         }
		}

	}
	

	
	
	/**
	 * showDialog calls this only the first time each id is shown and then reuses the returned
	 * dialog, so each field here is set once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){

		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			return dialog_load_data;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			return dialog_no_data;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			return dialog_no_history_data;
		case FLINISH_APP:
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
			.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog,
						int which) {
					// Marks the exit as confirmed, then calls finish again.
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){}
				}).create();
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)  
            .setTitle(R.string.upload_title)  
            .setMessage(R.string.upload_licensed)  
            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {  

              Intent it = new Intent(context,UploadActivity.class);
              startActivity(it);
                    }  
                })  
                .setNegativeButton(R.string.alert_cancel,  
                        new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int whichButton) {  
                            }
                        }).create();
		default:
			
		}
		// Unknown ids return null.
		return null;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}
	
	
	/**
	 * Adds three page views, for pages page to page+2, each inflated from the four-image layout
	 * and tagged by setImageTag.
	 */
	public void addChild(int page){
		for(int i=page;i<page+3;i++){
			View view = View.inflate(this, R.layout.images_4, null);
			
			this.setImageTag(view, i);
			
			viewGroup.addView(view);
		}
	}
	
	
	/**
	 * Resets a page view for a new page. The view is tagged view plus the page; images get
	 * <page>_<slot>_off and progress bars pb_<page>_<slot>_off, so page 5 slot 2 gives 5_2_off.
	 * Each progress bar becomes visible again.
	 */
	private void setImageTag(View view,int page){
		view.setTag("view"+page);
	
		for(int j=0;j<imageViewIds.length;j++){
			ImageView img = (ImageView)view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag((page)+"_" + j+"_off");
			ProgressBar pb = (ProgressBar)view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}

	@Override
	public void quickScreen(int page,int position) {
		btn_page.setText(page + "/" + this.pageCount);
		// A direct jump retags all three views around page. The current page fills at once, and
		// its neighbors fill after 500 and 1000 ms.
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		
		checkPageFill(page,0);
		checkPageFill(page-1,1000);
		checkPageFill(page+1,500);
	}

	@Override
	public void scrollToNext(int page,int position) {		
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + this.pageCount);
		
		// The three views rotate: the left one, now two pages behind, is retagged for page+1 and
		// moved to the right end, so arriving at page 5 the views become 4, 5, 6.
		View view = viewGroup.getChildAt(0);		
		 setImageTag(view,page+1);
		 viewGroup.removeViewAt(0);
		 viewGroup.addView(view,2);
		
		
		checkPageFill(page,0);
		checkPageFill(page-1,2000);
		checkPageFill(page+1,1000);
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:"+page+">>isPrev");

		btn_page.setText(page + "/" + this.pageCount);
		
		// Mirror of scrollToNext: the right view is retagged for page-1 and moved to the left end.
		View view = viewGroup.getChildAt(2);		
		setImageTag(view,page-1);
		 viewGroup.removeViewAt(2);
		 viewGroup.addView(view,0);
		 
		 checkPageFill(page,0);
			checkPageFill(page-1,1000);
			checkPageFill(page+1,2000);
				
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int currpage) {
		int position = -1;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if(DalvonixApp.cache.containsKey(app.currURL(currpage))){
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currpage));
				if(beans!=null&&beans.size()>0){
					// get4Position maps the touch point to a slot, and taps on empty slots past
					// the list end are ignored.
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
			if(currpage>pageCount){
				return;
			}
			List<String> data = app.createCurrPageData(currpage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size()){
				return;
			}
			break;
		}
		// position stays -1 for a status outside the listed ones, so nothing opens.
		if(position>=0){
			Intent i = new Intent(this,PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currpage);
			startActivity(i);
		}
	
	}

	
	void checkPageFill(int page,int time){
		// Remote listings go through fetchRemote. Local lists skip pages past pageCount and read
		// the page's URLs on the UI thread before handing them to a worker.
		if(viewGroup.isOutPageRange(page)){
			return;
		}
		List<String> localTemp;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
	 		fetchRemote(page,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			if(page>pageCount){
				break;
			}
			localTemp = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, localTemp, time));
			break;
		}
	}
	private void fetchRemote(int page,int time){
		// With no cached list, the four slots are blanked and the list is fetched; a cached list
		// goes straight to FillViewTask.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null){
			for(int i=0;i<4;i++)
				onShowImage(page, i, true, null);
			app.tpe.execute(new LoadImageListThread(page,time));
		}else{
			app.tpe.execute(new FillViewTask(page, beans,time));
		}
		
	}
	
	/**
	 * Fills one page from a cached remote list. Images already stored locally show at once; the
	 * others show blank and get a download scheduled after time ms. Slots past the list end are
	 * hidden.
	 */
	class FillViewTask implements Runnable{
		
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		
		/**
		 * true for slots already tagged _on, which run() skips.
		 */
		private boolean[] filled = new boolean[4];
		
		public FillViewTask(int page,ArrayList<DalvonixWallpaper> beans,int time){
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for(int i=0;i<4;i++){
				filled[i] = viewGroup.findViewWithTag(page+"_"+i+"_on")!=null;
			}
		}
		
		@Override
		public void run() {
				for(int i=0;i<4;i++){
					if(i<beans.size()){
						if(!filled[i]){
							Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
							if(bitmap==null){
								handlerShowImage(page,i,null);
								willLoadImage(page, i,time);
							}else{
				
								
								handlerShowImage(page,i,bitmap);
							}
						}
					}else{
						handlerHideImage(page, i);
					}
				}
		}
	}
	
	/**
	 * Same flow as FillViewTask, but for local photo URLs, each rewritten by StringUtil.reDoUrl
	 * with s240 before the local read.
	 */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] filled = new boolean[4];
		public FillViewWithLocalDataTask(int page,List<String> beans,int time){
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for(int i=0;i<4;i++){
				filled[i] = viewGroup.findViewWithTag(page+"_"+i+"_on")!=null;
			}
		}
		@Override
		public void run() {
			Bitmap bitmap;
			for(int i=0;i<4;i++){
				if(i<beans.size()){
					if(!filled[i]){
						String url = beans.get(i);
						bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url,"s240"));
						if(bitmap==null){
							handlerShowImage(page,i,null);
							willLoadImage(page, i,time);
						}else{
							handlerShowImage(page,i,bitmap);
						}
					}
				}else{
					handlerHideImage(page, i);
				}
			}
		}

	}
	
	/**
	 * Callable from any thread; the message runs onShowImage on the UI thread.
	 */
	void handlerShowImage(int page,int position,Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	void handlerHideImage(int page,int position){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}
	
	
	/**
	 * runUrls marks URLs in flight, so a page list already being fetched is not fetched twice. An
	 * empty or failed result caches and posts nothing, so the slots stay blank until the page is
	 * filled again.
	 */
	class LoadImageListThread implements Runnable {
		
		private int page;
		private int time;
		public LoadImageListThread(int page,int time) {
			this.page = page;
			this.time = time;
		}
		@Override
		public void run() {
			String url = app.currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if(result!=null&&result.size()>0){
					// Cached by URL, so later fills of this page use FillViewTask.
					DalvonixApp.cache.put(url, result);
					//显示
					for(int i=0;i<4;i++){
						if(i<result.size()){
							willLoadImage(page,i,time);
						}else{
							handlerHideImage(page, i);
						}
					}
				}
			}
		}

	}
	
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		
		
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// 如果可见
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			String url = "";
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null && position<bean.size()){
					// Only entered when the page's list is cached and has this slot; a load queued
					// for an earlier listing may ask for a slot past a shorter page.
					url = bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the remote listing may run after a switch to a shorter list.
				List<String> local = app.getLocalPhotos();
				// Page 2, slot 1 needs index (2-1)*4+1 = 5, so at least six stored photos.
				if(local==null || (page-1)*4+position>=local.size()){
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s240");
				break; 
			}
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context,url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// 检查是否超出
					if (viewGroup.isOutWillLoadPageRange(page)) {
						// The page left the range during the download, so the bitmap is freed
						// instead of shown.
						bitmap.recycle();
					} else {

						handlerShowImage(page,position,bitmap);
					}
				}
			}

		}


	}
	
	
	/**
	 * 数据初始化
	 * */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		/**
		 * NEED_INSTALL and NEED_UPDATE both lead to the recommendation notification; the other
		 * outcomes are only logged.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys",  // Category
                    "Open app",  // Action
                   "Open Application:"+DalvonixApp.APPNAME,  // Label
                    -1);       // Value
			
			HttpUtils.requestXML("http://status.example/status.php");
			
			
			// These properties also carry the share title and text that the share menu needs.
			DalvonixProp result = DataCenter.loadAppProp();
			if(result==null){
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// A non-positive alert time turns the recommendation off.
			if(result.getRecoment_alert_time()<=0){
				return NO_ALERT;
			}
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,result.getRecommend_app_icon());
			if(bitmap==null){
				return NET_ERROR;
			}
			
			try {
				// Waits that many seconds on this background thread: 30 gives a 30000 ms pause
				// before the install check and the notification.
				Thread.sleep(result.getRecoment_alert_time()*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
			try {
			    // Finding the package means it is installed, so no notification is shown.
			    getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
			    return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
			   AWLog.e("has not this app");
			}
			return NEED_INSTALL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch(result){
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
					tracker.trackPageView("/viewAlertView");
					DalvonixProp prop = app.getProp();
					 NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					    Notification notification = new Notification(R.drawable.icon_alert,
					    		prop.getRecommend_app_title(), System.currentTimeMillis());

					    notification.contentView = new RemoteViews(getPackageName(),
					                R.layout.notification);

					    notification.contentView.setImageViewBitmap(
					    		R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,prop.getRecommend_app_icon()));
					    // 图标标题
					    notification.contentView.setTextViewText(R.id.notify_title,
					    		prop.getRecommend_app_title());
					    // 内容
					    notification.contentView.setTextViewText(
					    		R.id.notify_message, prop.getRecommend_app_description());
					    // Auto-cancel removes the notification once it is tapped, and the tap
					    // opens the recommended app's store listing with campaign referrer
					    // parameters.
					    notification.flags |= Notification.FLAG_AUTO_CANCEL;
					    
					    StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
					    sb.append(prop.getRecommend_app());
					    sb.append("&referrer=");
					    sb.append("utm_source%3D"+DalvonixApp.APPNAME);
					    sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
					    Uri uri = Uri.parse(sb.toString());
						Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
						// The layout id is also used as the notification id, so a later post
						// replaces this one.
						PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0); 
					    notification.contentIntent = contentIntent;
					    	// 发送任务
					    nm.notify(R.layout.notification, notification);
				
				break;
			}
			
		}
	}
	
	
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// The progress dialog stays until onPostExecute, which runs after page 1 is built or
			// the no-data message is sent.
			showDialog(ALERT_LOAD_DATA);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			ArrayList<String> localTemp;
			String url;
			
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Local favorites or history are read from the database for the current status.
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Ceiling of size/4: 9 photos give 8/4+1 = 3 pages, and 4 photos give 3/4+1 =
					// 1.
					pageCount = (localTemp.size() - 1)/4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				url = app.currURL(0);
				// Remote counts are cached per URL. A zero count is not stored, so that listing is
				// asked for again next time.
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
					break;
				}
				
				pageCount = DataCenter.LoadPageCount(url);
				
				if(pageCount>0){
					DalvonixApp.pageCache.put(url, pageCount);
				}
			
				break;
				
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				
				// jumpToPage touches views, so it runs through the progress update on the UI
				// thread.
				this.publishProgress(0);
			}else{
				// handler shows the status-specific no-data dialog on the UI thread.
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null&&dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();

			}
		}

	}

}
