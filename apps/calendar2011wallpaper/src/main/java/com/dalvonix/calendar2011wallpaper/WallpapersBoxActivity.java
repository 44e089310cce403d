/*
 * Shows wallpaper thumbnails four to a page in a three-view horizontal pager. The source can be a
 * remote listing (latest, popular, random, a category or a search) or the locally stored favorites
 * or history. changeAppStatus stores the current listing in the shared application object and
 * starts LoadPageCountTask, which counts pages off the UI thread and then jumps to page 1. Pager
 * callbacks recycle page views and call checkPageFill for the shown page and its neighbours, which
 * fill slots from local files or queue list and image downloads. Worker threads reach the views
 * only through imageHandler messages, finding slots by tags of the form page_position_off that
 * become _on once a bitmap is shown. A timer trims cached files, InitAppTask loads app properties
 * and may post a recommendation notification, and finish asks for confirmation first.
 */
package com.dalvonix.calendar2011wallpaper;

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
import com.dalvonix.calendar2011wallpaper.adapter.MyAdapter;
import com.dalvonix.calendar2011wallpaper.adapter.MyGalleryAdapter;
import com.dalvonix.calendar2011wallpaper.data.DalvonixCategory;
import com.dalvonix.calendar2011wallpaper.data.DalvonixProp;
import com.dalvonix.calendar2011wallpaper.data.DalvonixWallpaper;
import com.dalvonix.calendar2011wallpaper.ui.MyViewGroup;
import com.dalvonix.calendar2011wallpaper.ui.OnScreenChangeListener;
import com.dalvonix.calendar2011wallpaper.util.AWLog;
import com.dalvonix.calendar2011wallpaper.util.DalvonixTools;
import com.dalvonix.calendar2011wallpaper.util.HttpUtils;
import com.dalvonix.calendar2011wallpaper.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
	/**
	 * Suffixes handed to app.setUrlType to choose which remote listing is loaded. LATEST is also
	 * what the launcher and every category selection start with.
	 */
	private final static String POPULAR = "_POPULAR";
	private final static String LATEST = "_LATEST";
	private final static String RANDOM = "_RANDOM";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. FLINISH_APP is also used as a message code in
	 * handler, where it means an empty listing rather than the exit dialog.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP = 3;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_HISTORY_DATA = 6;

	/**
	 * Menu item ids, matched in onOptionsItemSelected. UPLOAD_DIALOG below is a dialog id and
	 * continues after the dialog ids above, so no two dialogs share an id.
	 */
	private final static int MENU_INFO = 1;
	private final static int MENU_APP = 2;
	private final static int MENU_SEARCH = 3;
	private final static int MENU_PREFERENCES = 4;
	private final static int MENU_UPLOAD = 5;
	private final static int MENU_SHARE = 6;
	
	private final static int UPLOAD_DIALOG = 7; 
	
	private Context context;
	
	/**
	 * Runs CacheFileMonitorTimer on its own thread once startJob schedules it. onDestroy cancels
	 * it.
	 */
	Timer timer = new Timer();
	
	private DalvonixApp app;
	
	private ViewFlipper viewFlipper;
	
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	
	private ProgressBar press_load_category;
	
	private ImageButton searchbutton;
	/**
	 * Static, so it always holds the field set by the most recent initView. changeAppStatus reads
	 * it to refuse empty searches and to hide the keyboard.
	 */
	public static EditText searchtext;
	private ImageView showmenu;
	private TextView btn_page;
	private RelativeLayout searchview;
	private LinearLayout view_menus;
	public RelativeLayout view1;
	public RelativeLayout view2;
	
	public Animation fade_in;
	public Animation fade_out;
	
	/**
	 * Each dialog field is assigned only inside onCreateDialog, so it stays null until that dialog
	 * is first shown. The HIDE_DIALOG branch of handler checks for null before dismissing.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	
	GoogleAnalyticsTracker tracker;
	
	
	private Gallery categallery;
	private ExpandableListView catelist;
	
	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;
	
	MyViewGroup viewGroup;
	/**
	 * Written by LoadPageCountTask on a background thread and read by the page label, the page
	 * picker and the local-listing bounds checks. It is 0 after an empty favorites or history
	 * list.
	 */
	public int pageCount;
	public GestureDetector mGestureDetector;
	
	/**
	 * Labels for the page picker dialog, one per page. They are rebuilt only when a positive page
	 * count loads.
	 */
	private String[] pagenum;
	
	/**
	 * Parallel arrays: index j names the image and the spinner of slot j in each four-slot page
	 * layout, so j is also the slot position used in the tags.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int[] progressBarIds={ R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * messages run there. Worker tasks send WILL_DOWNLOAD_IMAGE (delayed), SHOW_IMAGE and
	 * HIDE_IMAGE, always with arg1 as the page and arg2 as the slot.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:{
				int page = msg.arg1;
				// The message may arrive up to two seconds after it was queued. A page the user
				// has scrolled away from by then no longer starts a download.
				if(!viewGroup.isOutPageRange(page)&&!viewGroup.isOutWillLoadPageRange(page)){
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;}
			case DalvonixApp.SHOW_IMAGE:{
				Bitmap bitmap=(Bitmap)msg.obj;
				// A null bitmap makes onShowImage clear the slot's image while its spinner keeps
				// running.
				onShowImage(msg.arg1, msg.arg2, (bitmap==null ? true : false),bitmap);
			break;}
			case DalvonixApp.HIDE_IMAGE:{
				onHideImage(msg.arg1, msg.arg2);
			break;}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// Started before anything else because startJob and onDestroy dispatch through it, and
		// InitAppTask and the search branch send events to it.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		
		app = (DalvonixApp) getApplication();
		
		// requestWindowFeature must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// set the window
		// forFull
		// Screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		
		// initView must run first because every later step uses the views it looks up.
		// initMainView must also come before changeAppStatus, whose page-count task ends in
		// jumpToPage on viewGroup.
		initView();
		
		initAdView();
		
		initAnimation();
		
		initMainView();
		
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
		
	}
	
	// status: 1 default list, 2 search, 3 favorites, 4 history, 5 reload
	private void changeAppStatus(final int status) {
		// An empty search is refused before the status changes, so the shown listing keeps its own.
		if(status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length()==0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives in the application object, and the tasks and handlers read it when they
		// run instead of taking it as a parameter. A load already in flight therefore follows
		// whatever listing is current when it finishes.
		if(app.getStatus() != status){
			app.setStatus(status);
		}
		
		// For example, a tap on "Favorites" arrives here as APP_STATUS_FAVORITE: all three sort
		// buttons go unselected and the page count is rebuilt from the local database. LAUNCHER
		// instead resets the type and address to the defaults and goes through startJob.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:{
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			this.startJob();
			break;}

		case DalvonixApp.APP_STATUS_SEARCH:{
			tracker.trackEvent("Clicks",  // Category
                    "Search",  // Action
                    searchtext.getText().toString(),  // Label
                    0);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),0);
			// Generated view ids are never as small as 3, so buttonCheck takes its default branch
			// and shows all three sort buttons unselected.
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;}
		case DalvonixApp.APP_STATUS_FAVORITE:{
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;}
		case DalvonixApp.APP_STATUS_HISTORY:{
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;}
		case DalvonixApp.APP_STATUS_CATEGORY:{
			new LoadPageCountTask().execute(0);
			break;}
		}
		
	}
	
	private void startJob(){
		ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	// With no active network the only way forward is the dialog's button. It sets isflinish,
    	// so finish closes the activity at once instead of showing the exit confirmation.
    	if(connec.getActiveNetworkInfo()== null){//no net
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).show();
    	}else{//have net
    		tracker.dispatch();
    		CacheFileMonitorTimer task = new CacheFileMonitorTimer();
    		// The first cache trim runs 60 seconds after start, then once every 60 seconds until
    		// onDestroy cancels the timer.
    		timer.schedule(task, 60000L, 60*1000L);
    		// The two tasks are independent. The page count drives the pager, while InitAppTask
    		// only fills the share texts and the recommendation.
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
		// Cancelling stops further cache trims, which would otherwise keep calling into this
		// finished activity from the timer thread.
		if(timer != null){
			timer.cancel();
		}
	}
	
	/**
	 * page is 1-based. The pager gets the 0-based index of the page before it, and addChild
	 * inflates three views for pages page-1, page and page+1, the same layout quickScreen keeps.
	 * For example, jumpToPage(1) builds views for pages 0, 1 and 2.
	 */
	void jumpToPage(int page){
		viewGroup.initPage(page-1, pageCount);
		
		viewGroup.removeAllViews();
		addChild(page-1);
		
		viewGroup.jumpToScreen(page);
	}
	
	/**
	 * Hides a slot past the end of the page's list. It looks only for the _off tag, so a slot
	 * already showing an image is left alone.
	 */
	private void onHideImage(int page, int position){
		ImageView imageview=(ImageView)viewGroup.findViewWithTag(page + "_" + position+"_off");
		ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_" + position+"_off");
		if(imageview!=null&&pbview!=null){
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called on the main thread, either directly or through imageHandler. discolor is not read;
	 * only whether bitmap is null matters.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap){
		ImageView imageview=(ImageView)viewGroup.findViewWithTag(page + "_" + position+"_off");
		ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_" + position+"_off");
		if(imageview!=null&&pbview!=null){
			if(bitmap!=null){
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// The _on tag marks the slot as filled: the fill tasks look for it and skip the
				// slot, and onHideImage and later onShowImage calls no longer find it. setImageTag
				// turns it back to _off when the view is reused.
				imageview.setTag(page + "_" + position+"_on");
			}else{
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Set only by the exit confirmation and the no-network dialog, so the first finish call asks
	 * instead of closing.
	 */
	private boolean isflinish = false;

	/**
	 * Also runs on the main thread. FLINISH_APP comes from LoadPageCountTask when the listing has
	 * no pages: it shows the empty-listing dialog for the current status and then, two seconds
	 * later, HIDE_DIALOG closes it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case FLINISH_APP:{
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:{
							showDialog(NO_DATA);
					break;}
				
				case DalvonixApp.APP_STATUS_SEARCH:{
							showDialog(NO_SEARCH_DATA);
					break;}
					
				case DalvonixApp.APP_STATUS_FAVORITE:{
					showDialog(NO_FAVORITE_DATA);
					break;}
				case DalvonixApp.APP_STATUS_HISTORY:{
					showDialog(NO_HISTORY_DATA);
					break;}
				case DalvonixApp.APP_STATUS_CATEGORY:{
							showDialog(NO_DATA);
					break;}
				}
				
				Message msg1=handler.obtainMessage();
				msg1.what=DalvonixApp.HIDE_DIALOG;
				// The delayed message reads the status again when it runs, so a listing change in
				// those two seconds picks the dialog of the new status.
				handler.sendMessageDelayed(msg1, 2000);
				break;
				
			}case DalvonixApp.HIDE_DIALOG:{
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:{
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();// go home page
					}
					break;}
				case DalvonixApp.APP_STATUS_SEARCH:{
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						// A search stays on the current page with the cursor in the search box so
						// the user can retype. The other statuses flip the view flipper instead.
						searchtext.requestFocus();
					}
					break;}
				case DalvonixApp.APP_STATUS_FAVORITE:{
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();// go home page
					}
					break;}
				case DalvonixApp.APP_STATUS_HISTORY:{
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();// go home page
					}
					break;}
				}
				break;
			}
			
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item uses order 0, so they appear in the order they are added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
			.setIcon(R.drawable.google_android_market)
			.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
		.setIcon(android.R.drawable.ic_menu_upload)
		.setAlphabeticShortcut('U');
		
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
			.setIcon(android.R.drawable.ic_menu_share)
			.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:{
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;}
        case MENU_APP:{
        	Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
        	Intent it = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(it);
        	return true;}
		case MENU_SEARCH:{
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE) {
				btn_page.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE) {
				showmenu.setVisibility(View.GONE);
			}
			if (view_menus.getVisibility() == View.VISIBLE) {
				view_menus.setVisibility(View.GONE);
			}
			return true;}
		case MENU_PREFERENCES:{
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;}
		// Breaks instead of returning, so the result comes from the superclass call after the
		// switch.
		case MENU_UPLOAD:{
			showDialog(UPLOAD_DIALOG);
			break;
		}
		case MENU_SHARE:{
			// The share texts are set only once InitAppTask has loaded the app properties. Before
			// that, or if loading failed, the item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description()); 
				shareIntent.setType("text/plain");
		        startActivity(shareIntent);
			}
        	return true;}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Schedules a slot download after time milliseconds. Callers give the visible page 0 and its
	 * neighbours 500 to 2000, so the visible slots reach the thread pool first.
	 */
	private void willLoadImage(int page, int posi,  int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg,time);
	}

	/**
	 * fade_in runs when the menu toggle is tapped, hiding the toggle and page label at its start
	 * and showing the menu strip at its end. fade_out runs on a page scroll and restores them at
	 * its end. The visibility checks make each listener act only when the strip is in the opposite
	 * state.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (view_menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() != View.VISIBLE) {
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
				if (view_menus.getVisibility() == View.VISIBLE) {
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The sort buttons keep the current address and change only the URL type, then reload as a
	 * category listing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:{
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;}
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			// buttonCheck comes before changeAppStatus, which calls buttonCheck(3) only for
			// search, favorites and history, so here the chosen button stays highlighted.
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
		case R.id.pageText:{
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num)
			.setIcon(R.drawable.book)
			.setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// which is the 0-based row of the picker, while jumpToPage takes a 1-based
					// page.
					jumpToPage(which + 1);
					return;
				}
			}).show();
			break;}
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	public void tolMessage(String message) {
		Toast.makeText(WallpapersBoxActivity.this, message,
				Toast.LENGTH_SHORT).show();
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
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		btn_page = (TextView) findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the pager first, so the loading dialog and the new pages appear
				// over it.
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(
						groupPosition).get(childPosition);
				// Favorites and History are recognised only by their titles and switch to the
				// local listings. Any other entry sets its own source address and starts at its
				// latest wallpapers.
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
			}
	        
	    });
		
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Both adapters are built from DalvonixApp.categoryTag, so the gallery position is
				// also the group index in the list.
				catelist.setSelectedGroup(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	}

	/**
	 * The three sort buttons look like one segmented control. ids names the one to highlight, and
	 * any other value shows all three unselected.
	 */
	void buttonCheck(int ids) {
		switch (ids) {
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
	
	@Override
	public void finish() {
		if(isflinish){
			app.getDb().dbHelper.close();
			super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView(){
		// Ad configuration is kept for 1000 * 60 * 5 = 300000 milliseconds, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		// The ad slot is 320 by 52 density-independent pixels, converted to pixels with rounding.
		// At density 1.5 that gives (int) 480.5 = 480 wide and (int) 78.5 = 78 high.
		float DENSITY=getResources().getDisplayMetrics().density;
		
		final int width=(int) (320.0f*DENSITY+0.5f);
		final int height=(int) (52.0f*DENSITY+0.5f);
		
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog mDialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			mDialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			mDialog = dialog_no_data;
			break;
		case FLINISH_APP:
			mDialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(
					R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(
					R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Returning only lets the dialog close, leaving isflinish false so the
							// next finish asks again.
							return;
						}
					}).create();
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			mDialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			mDialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			mDialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
				mDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.upload_title)
						.setMessage(R.string.upload_licensed)
						.setPositiveButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int whichButton) {
								Intent it = new Intent(context, UploadActivity.class);
								startActivity(it);
							}
						})
						.setNegativeButton(R.string.alert_cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								return;
							}
						}).create();
			break;
		
		default:
			mDialog = null;
		}
		return mDialog;
	}
	
	private void initMainView(){
		viewGroup=(MyViewGroup) findViewById(R.id.myViewGroup);
		
		// From here on the pager reports quickScreen, scrollToNext, scrollToPrev, onScreenChange
		// and onSingleTapUp to this activity.
		viewGroup.setScreenChangeListener(this);
	}
	
	/**
	 * Inflates three consecutive page views starting at page. Each is tagged by setImageTag before
	 * it is added, so a fill task can find its slots.
	 */
	public void addChild(int page){
		for(int i = page;i<page+3;i++ ){
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	
	/**
	 * Readies a page view for a new page: the view gets tag "view"+page, and each slot gets an
	 * empty image with tag page_j_off and a visible spinner with tag pb_page_j_off. Reusing a view
	 * without this would leave the previous page's images and _on tags in place.
	 */
	private void setImageTag(View view, int page){
		view.setTag("view"+page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img=(ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j+"_off");
			ProgressBar pb=(ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_"+page + "_" + j+"_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScreenChange(int currentPage, boolean isNext) {
		AWLog.i("page:"+currentPage+">>isNext:"+isNext);
	}

	@Override
	public void quickScreen(int page, int fromIndex) {
		btn_page.setText(page+"/"+pageCount);
		
		setImageTag(viewGroup.getChildAt(0), page-1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page+1);
		
		// The shown page fills at once, the next page after 500 ms and the previous page after
		// 1000 ms.
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 500);
	}

	@Override
	public void scrollToNext(int page, int fromIndex) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page+"/"+pageCount);

		// Keeps the children in the order previous, current, next. Moving from page 4 to 5, the
		// views hold 3, 4 and 5; child 0 is retagged as 6 and moved to the end, giving 4, 5, 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		
		checkPageFill(page, 0);
		// The next page gets the shorter delay because forward scrolling is expected to continue.
		checkPageFill(page-1, 2000);
		checkPageFill(page+1, 1000);
	}

	@Override
	public void scrollToPrev(int page, int fromIndex) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:"+page+">>isPrev");
		
		btn_page.setText(page+"/"+pageCount);
		
		// Mirror of scrollToNext. Moving from page 6 to 5, the views hold 5, 6 and 7; child 2 is
		// retagged as 4 and moved to the front, giving 4, 5, 6.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 2000);
		
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e, int page){
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:{
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if(page > pageCount){
				return;
			}
			List<String> urls = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position >= urls.size()){
				return;
			}
		break;}
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// For remote listings, the tap is ignored until the page's list is in the shared cache
			// and non-empty.
			if(DalvonixApp.cache.containsKey(app.currURL(page))){
				ArrayList<DalvonixWallpaper> beans=DalvonixApp.cache.get(app.currURL(page));
				if(beans!=null&&beans.size()>0){
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if(position >= beans.size()){
						return;
					}
				}else{
					return;
				}
			}else
				return;
		}

		// position stays -1 for any status not handled above, so nothing opens.
		if(position >= 0){
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Fills one page of a local listing on a pool thread. For each of the four slots it shows the
	 * locally stored thumbnail, or queues its download; slots past the end of the list are hidden.
	 */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private List<String> beans;
		private int time;
		
		public FillViewWithLocalDataTask(int page,List<String> beans, int time) {
			this.page=page;
			this.beans=beans;
			this.time = time;
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if(i<beans.size()){
					ImageView imageView = findSlotOnMainThread(page
							+ "_" + i+"_on");
					if(imageView==null){
						String url = beans.get(i);
						
						// Reads the s240 variant of the address, the same one LoadImageThread
						// downloads for local listings.
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
						
						if(bitmap==null){
							handlerShowImage(page, i, null);
							// No local file yet: the slot is cleared now and its download is
							// queued after time milliseconds.
							willLoadImage(page, i, time);
						}else{
							handlerShowImage(page, i, bitmap);
						}
					}
				}else{
					// Pages with fewer than four photos hide the remaining slots.
					handlerHideImage(page, i);
				}
			}
		}
		
	}
	
	/**
	 * Pages outside the pager's range are skipped. Local listings also skip pages past pageCount,
	 * which covers a pageCount of 0 after an empty list.
	 */
	void checkPageFill(int page, int time){
		if(!viewGroup.isOutPageRange(page)){
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:{
				if(page > pageCount){
					break;
				}
				List<String> urls = app.createCurrPageData(page); 
				app.tpe.execute(new FillViewWithLocalDataTask(page, urls, time));
				break;
			}
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, time);
				break;
			}
		}
	}
	
	/**
	 * Takes the page's list from the app cache when present. Otherwise it clears the four slots
	 * and downloads the list, which then queues the slot downloads itself.
	 */
	private void fetchRemote(int page, int time){
		ArrayList<DalvonixWallpaper> beans=app.getCacheData(page);
		if(beans==null){
			for (int i = 0; i < 4; i++) {
				// discolor is true and the bitmap is null, so each slot that is still _off only
				// loses its image.
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time)); 
		}else{
			app.tpe.execute(new FillViewTask(page, beans, time));	
		}
	}

	/**
	 * Blocks the calling worker until the main thread has run the tag lookup. It must not be
	 * called on the main thread, where get would wait on work queued behind the caller.
	 */
	private ImageView findSlotOnMainThread(final String tag) {
		FutureTask<View> lookup = new FutureTask<View>(new Callable<View>() {
			public View call() {
				return viewGroup.findViewWithTag(tag);
			}
		});
		imageHandler.post(lookup);
		try {
			return (ImageView) lookup.get();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Remote counterpart of FillViewWithLocalDataTask. It reads each slot's thumbnail from local
	 * storage, posting it if present and queueing its download if not.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
		}

		@Override
		public void run() {
			DalvonixWallpaper bean;
			for (int i = 0; i < 4; i++) {
				if(i<beans.size()){
					ImageView imageView=findSlotOnMainThread(page + "_" + i+"_on");
					if(imageView==null){
						bean=beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context, bean.thumbnail);
						if (bitmap == null)  {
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
	 * Posts at once rather than delayed. A null image makes the slot show an empty image with its
	 * spinner still running.
	 */
	void handlerShowImage(int page, int postion, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = postion;
		msg.obj=image;
		msg.sendToTarget();
	}
	
	/**
	 * Only slots still tagged _off are hidden when this message is handled.
	 */
	void handlerHideImage(int page, int postion) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = postion;
		msg.sendToTarget();
	}
	
	/**
	 * Downloads the list of one remote page on a pool thread and, on success, caches it and queues
	 * a download for each slot.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;
		
		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}
		
		@Override
		public void run() {
			final String url = app.currURL(page);
			// runUrls holds addresses being fetched, so a second request for the same page while
			// the first runs does nothing.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty result caches nothing, so the page's spinners stay on and a
				// later checkPageFill for the page tries again.
				if(result!=null && result.size() > 0){
					DalvonixApp.cache.put(url, result);
					for (int i = 0; i < 4; i++) {
						if(i<result.size()){
							willLoadImage(page, i, time);	
						}else{
							handlerHideImage(page, i);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Loads the category sections for the category view. The progress codes below hand each stage
	 * to the UI thread.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;
		
		LoadCategorysTask(){}
		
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
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section means the full list was loaded before, so only the default
			// display step runs.
			if(DalvonixApp.categoryTag.size()>1){
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if(datas!=null&&datas.size()>0){
				// The sections are gathered in copies here and swapped into the shared lists on the
				// UI thread (SHOW_CATEGORY), since the list on screen already shows those lists.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				childs = new ArrayList<ArrayList<DalvonixCategory>>();
				for(ArrayList<DalvonixCategory> list:DalvonixApp.categoryChild){
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				// Example with sections held as [My] and downloaded entries in sections A, B, A: A
				// is appended at index 1 with a new child list, B at index 2, and the second A
				// finds index 1 and joins the first.
				for(DalvonixCategory dalvonixCategory:datas){
					String section = dalvonixCategory.getSection();
					if(!tags.contains(section)){
						tags.add(section);
					}
					// tags and childs are parallel lists: index i of one matches
					// index i of the other. A new section is appended to both at the same moment,
					// so posi always equals childs.size() for a new section.
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if(posi < childs.size()){
						cates = childs.get(posi);
					}else{
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				
				//Get Category Image
				publishProgress(SHOW_CATEGORY);
				// Cover images load one by one after the list is shown, and each success refreshes
				// it. Favorites and History are skipped.
				for(int i = 0; i < childs.size(); i++){
					ArrayList<DalvonixCategory> acs = childs.get(i);
					for(int j = 0; j < acs.size(); j++){
						DalvonixCategory ac = acs.get(j);
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if(bitmap != null){
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// SHOW_DEFAULT_CATEGORY builds the list from the sections already held (the "My" group,
			// or all of them on a later open). SHOW_CATEGORY builds the adapters, and
			// SHOW_CATEGORY_IMAGE only refreshes them.
			switch (values[0]) {
				case SHOW_DEFAULT_CATEGORY:
					myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
					catelist.setAdapter(myAdapter);
					for(int i = 0; i < DalvonixApp.categoryTag.size(); i++){
						catelist.expandGroup(i);
					}
					break;
				case SHOW_CATEGORY:
					press_load_category.setVisibility(View.GONE);
					DalvonixApp.categoryTag.clear();
					DalvonixApp.categoryTag.addAll(tags);
					DalvonixApp.categoryChild.clear();
					DalvonixApp.categoryChild.addAll(childs);
					galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
					myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
					// The gallery only appears when more than two sections exist; otherwise it is
					// hidden.
					if(DalvonixApp.categoryTag.size() > 2){
						categallery.setAdapter(galleryAdapter);
					}else{
						categallery.setVisibility(View.GONE);
					}
					catelist.setAdapter(myAdapter);
					for(int i = 0; i < DalvonixApp.categoryTag.size(); i++){
						catelist.expandGroup(i);
					}
					break;
				case SHOW_CATEGORY_IMAGE:
					myAdapter.notifyDataSetChanged();
					break;
			}
		}
	}
	
	/**
	 * Works out how many pages the current listing has and, when there is at least one, jumps to
	 * page 1. A loading dialog shows while it runs.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:{
				String url = app.currURL(0);
				// The count is cached per address of page 0. Only positive counts are stored, so a
				// failed load is retried next time.
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if(pageCount > 0){
						DalvonixApp.pageCache.put(url, pageCount);	
					}
				}
				break;}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:{
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if(localTemp!=null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give 8 / 4 + 1 = 3 pages, 8 give
					// 7 / 4 + 1 = 2, and 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				}else {
					pageCount = 0;
				}
			}
			}

			// The zero case sends FLINISH_APP to handler, which shows the empty-listing dialog.
			if(pageCount > 0){
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for(int i = 0; i < pageCount; i++){
					pagenum[i] = (page+" "+(i+1));
				}
				// jumpToPage touches views, so it goes through publishProgress to run on the UI
				// thread.
				publishProgress(0);
			}else{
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
			// Dismissed here once the page count is settled, whether or not there are pages.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}
	
	/**
	 * Runs on the timer thread once a minute. Files whose names start with "cate_" are kept; every
	 * other file of the app is counted.
	 */
	class CacheFileMonitorTimer  extends TimerTask{

		@Override
		public void run() {
			String[] files = fileList();
			if(files != null && files.length > 0){
				AWLog.i("curr cache file count :"+files.length);
				int count =0;
				for(String s:files){
					if(!s.startsWith("cate_")){
						count++;
					}
				}
				// More than 10 such files deletes all of them in every status. 12 files are all
				// removed, while 10 are all kept.
				if(count > 10){
					for(String file : files){
						if(!file.startsWith("cate_")){
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:{
								deleteFile(file);
								break;}
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:{
								deleteFile(file);
								break;}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Downloads one slot's thumbnail on a pool thread and posts it through imageHandler.
	 */
	private class LoadImageThread implements Runnable  {
		private int page;
		private int position;
		
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}
		
		@Override
		public void run() {
			// Checked again here because the page may have left the window while this waited in
			// the pool queue.
			if(viewGroup.isOutWillLoadPageRange(page)){
				return;
			}
			String url="";
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:{
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					// The status may have changed since the load was scheduled, so the position is
					// checked against the list of the current one.
					if(bean!=null && position < bean.size()){
						url=bean.get(position).thumbnail;
					}
					break;}
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:{
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// The page's first photo is at (page - 1) * 4. Page 3, slot 2 needs index 10,
					// so at least 11 photos.
					if(local == null || (page - 1) * 4 + position >= local.size()){
						return;
					}
					url=StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;}
			}
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if(bitmap!=null){
					// The page may have left the window during the download. Its bitmap is then
					// recycled instead of being posted to a view that now shows another page.
					if(viewGroup.isOutWillLoadPageRange(page)){
						bitmap.recycle();
					}else{
						handlerShowImage(page,position,bitmap);	
					}
				}
			}
		}
	}

	/**
	 * Loads the app properties at start and decides whether to post a notification recommending
	 * another app. The status codes tell onPostExecute which case happened.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			HttpUtils
					.requestXML("http://wallpapers.example/status.php");
			// A null result means the properties could not be loaded, and neither the share texts
			// nor the recommendation are set.
			DalvonixProp result = DataCenter.loadAppProp();
			Integer status = ALREADY_INSTALL;
			if (result == null) {
				status = NET_ERROR;
			} else {
				// The share texts are what MENU_SHARE sends.
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if (result.getRecoment_alert_time() <= 0) {
					status = NO_ALERT;
				} else {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result
							.getRecommend_app_icon());
					if (bitmap == null) {
						status = NET_ERROR;
					} else {
						try {
							// Waits the configured number of seconds on this background thread
							// before checking, so 30 means 30000 ms.
							Thread.sleep(result.getRecoment_alert_time() * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						//check has this app
						try {
							// getPackageInfo throws NameNotFoundException when the recommended
							// package is not installed, and only then is the notification posted.
							getPackageManager()
									.getPackageInfo(result.getRecommend_app(), 0);
							status = ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							status = NEED_INSTALL;
						}
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. Only NEED_UPDATE and NEED_INSTALL post a notification; the
			// other codes are just logged.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;

			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
				Notification notification = new Notification(R.drawable.icon_alert,  
								prop.getRecommend_app_title(),  
								System.currentTimeMillis());  
				notification.contentView = new RemoteViews(WallpapersBoxActivity.this.getPackageName(),  
						R.layout.notification); 
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				// The notification clears itself when tapped. Tapping opens the recommended app's
				// store page with campaign parameters built below.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
	                
				StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D"+DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				
				Uri uri = Uri.parse(sb.toString());
	            Intent it = new Intent(Intent.ACTION_VIEW, uri);
	            PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
	            notification.contentIntent = contentIntent;
	                
	            // The layout id is used as the notification id, so a later post replaces this one
	            // instead of adding another.
	            nm.notify(R.layout.notification, notification);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
		}
	}
}
