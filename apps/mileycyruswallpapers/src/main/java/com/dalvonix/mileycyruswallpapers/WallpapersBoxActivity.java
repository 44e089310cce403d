/*
 * Main wallpaper browsing screen: it shows paged grids of four thumbnails in a three-child pager,
 * with a category list on a second ViewFlipper screen, sort buttons, a search bar, an options
 * menu, an ad banner and a startup recommendation notification. changeAppStatus records the
 * listing mode in the shared DalvonixApp, and LoadPageCountTask then works out pageCount and calls
 * jumpToPage(1). The pager callbacks (quickScreen, scrollToNext, scrollToPrev) re-tag the recycled
 * child views and call checkPageFill, which queues runnables on app.tpe for remote lists, cached
 * lists or local favorites/history. Those runnables never touch views themselves; they post
 * SHOW_IMAGE, HIDE_IMAGE and WILL_DOWNLOAD_IMAGE messages to imageHandler, which finds slots by
 * string tags such as "3_1_off". State shared across threads lives in DalvonixApp: status, current
 * URL and sort type, and the static pageCache, cache, runUrls and category lists.
 */
package com.dalvonix.mileycyruswallpapers;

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
import com.dalvonix.mileycyruswallpapers.adapter.MyAdapter;
import com.dalvonix.mileycyruswallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.mileycyruswallpapers.data.DalvonixCategory;
import com.dalvonix.mileycyruswallpapers.data.DalvonixProp;
import com.dalvonix.mileycyruswallpapers.data.DalvonixWallpaper;
import com.dalvonix.mileycyruswallpapers.ui.MyViewGroup;
import com.dalvonix.mileycyruswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;
import com.dalvonix.mileycyruswallpapers.util.HttpUtils;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity handles its own button clicks and receives page changes and taps from MyViewGroup
 * through OnScreenChangeListener.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {

	// Index j in this array and in progressBarIds is the same slot of a four-slot page;
	// setImageTag relies on the pairing to tag each image with its spinner.
	static final int[] imageViewIds = new int[] {R.id.img0, R.id.img1, R.id.img2, R.id.img3};
	static final int[] progressBarIds = new int[] {R.id.process0, R.id.process1, R.id.process2, R.id.process3};

	@SuppressWarnings("unused")
	private static final int MENU_INFO 		 = Menu.FIRST;
	private static final int MENU_APP    	 = Menu.FIRST + 1;
	private static final int MENU_SEARCH   	 = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES= Menu.FIRST + 3;
	private static final int MENU_UPLOAD  	 = Menu.FIRST + 4;
	private static final int MENU_SHARE   	 = Menu.FIRST + 5;
	
	// Shares the onCreateDialog id space with the dialog ids 1 to 6 below, so it must stay
	// distinct from them.
	private static final int UPLOAD_DIALOG  = 7;

	// Sort suffixes handed to app.setUrlType; the launcher and the latest, popular and random
	// buttons each pick one before reloading.
	private static final String LATEST  = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM  = "_RANDOM";
	GoogleAnalyticsTracker tracker;

	// Runs CacheFileMonitorTimer off the main thread; onDestroy cancels it so pruning stops with
	// the activity.
	Timer timer = new Timer(); 

	// These ids are used as showDialog ids and are resolved in onCreateDialog.
	public static final int ALERT_LOAD_DATA    = 1;
	public static final int NO_DATA            = 2;
	public static final int FLINISH_APP        = 3;
	public static final int NO_SEARCH_DATA     = 4;
	public static final int NO_FAVORITE_DATA   = 5;
	public static final int NO_HISTORY_DATA    = 6;


	// Written by LoadPageCountTask on its background thread and read on the main thread; 0 means
	// the current listing has no pages.
	public int pageCount;

	private DalvonixApp app;
	MyViewGroup viewGroup;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private TextView btn_page;
	private ImageView showmenu;
	private ProgressBar press_load_category;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	public static EditText searchtext;
	private LinearLayout view_menus;
	private RelativeLayout searchview;
	// Labels for the page-picker dialog, rebuilt whenever a positive pageCount is loaded; the
	// entry at index i is page i + 1.
	private String[] pagenum;
	private Context context;

	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public RelativeLayout view1;
	public RelativeLayout view2;
	public Animation fade_in;
	public Animation fade_out;
	public GestureDetector mGestureDetector;


	// The setup order matters: the window features come before setContentView, the views are found
	// before anything uses them, and changeAppStatus runs last because it reads searchtext and the
	// sort buttons.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X",this);
		app = ((DalvonixApp)getApplication());

		// Android requires window features to be requested before content is added, so these two
		// lines must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		initMainView();

		// Launcher status checks the network and starts the first load through startJob.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);

	}

	// Records the new listing mode and starts the matching load; LoadPageCountTask and the fill
	// tasks later read the mode back through app.getStatus().
	private void changeAppStatus(int status)
	{
		// An empty query is rejected before the status is stored, so the previous listing mode and
		// its pages stay in effect.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status)
			app.setStatus(status);

		switch(app.getStatus())
		{
		case DalvonixApp.APP_STATUS_LAUNCHER: // main list
			// Launcher mode always resets the sort to latest and the URL to the default listing.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH: // search
			// An empty query was refused above, before the status changed; only a toast shows.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));				
			}else{
				tracker.trackEvent("Clicks","Search",searchtext.getText().toString(), 0);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// The id passed matches no sort-button case, so buttonCheck takes its default
				// branch and shows all three buttons unselected.
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE: // favorites
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY: // history
			buttonCheck(3);	
			new LoadPageCountTask().execute(0);
			break;
		// The caller has already set the sort type, and for a category pick the URL as well, so
		// only the page count needs reloading.
		case DalvonixApp.APP_STATUS_CATEGORY: // category or sort order
			new LoadPageCountTask().execute(0);
			break;
		}

	}

	// Without an active network, the dialog sets isflinish before calling finish(), so the app
	// closes without the exit confirmation.
	private void startJob()
	{
		ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isflinish = true;
					finish();
				}
			}).show();
		}else{
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();  
			// The first pruning pass runs 60 s after launch, then one every 60 s.
			timer.schedule(task,60000,60000); 
			new LoadPageCountTask().execute(0);
			// Loads the remote app properties in parallel with the first page count; the share
			// menu and the recommendation notification depend on that result.
			new InitAppTask().execute(0);
		}
	}

	// Runs on the Timer thread. It counts the app's private files that do not start with "cate_"
	// (category covers are kept); when there are more than 10, every such file is deleted. For
	// example, 12 thumbnails plus 3 covers leaves only the 3 covers, while 10 thumbnails are all
	// kept.
	class CacheFileMonitorTimer extends TimerTask { 

		@Override 
		public void run() { 
			String[] fileList = fileList();
			if (fileList != null && fileList.length > 0)
			{
				AWLog.i("curr cache file count :" + fileList.length);
				int count = 0;
				for (String file : fileList) {
					if (!file.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10)
				{
					for (String file : fileList) {
						if (file.startsWith("cate_"))
							continue;
						// Each status listed here deletes the file, so pruning happens in every
						// listing mode.
						switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_CATEGORY:
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_SEARCH:
							deleteFile(file);		
							break;
						case DalvonixApp.APP_STATUS_FAVORITE:
						case DalvonixApp.APP_STATUS_HISTORY:
							deleteFile(file);	
							break;
						}
					}					
				}
			}
		} 
	} 

	// Sends any queued analytics hits before stopping the tracker, and cancels the timer so no
	// pruning task runs after the activity is gone.
	public void onDestroy() {
		super.onDestroy();		
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	// Takes a 1-based page. It rebuilds the pager with three fresh children tagged page-1, page
	// and page+1, then moves to the requested screen; jumpToPage(1) creates children for pages 0,
	// 1 and 2.
	void jumpToPage(int page)
	{
		viewGroup.initPage(page - 1,pageCount);
		viewGroup.removeAllViews();
		addChild(page -1);	
		viewGroup.jumpToScreen(page);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');	return true;
	}



	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_APP:
			// Opens the platform store's publisher search through a market: URI.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
			return true;
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_SEARCH:
			// Showing the search bar hides the page label, the menu toggle and the open menus.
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
			return true;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title arrives with the remote properties from InitAppTask; until it has
			// loaded, Share does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title()))
			{
				Intent intent=new Intent(Intent.ACTION_SEND);   
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());   
				intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description()); 
				intent.setType("text/plain");
				startActivity(intent);   
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	// The delay staggers downloads; the pager callbacks pass 0 for the visible page and 500 to
	// 2000 ms for its neighbours.
	private void willLoadImage(int page, int posi,int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	// Created with the activity on the main thread, so every message from the worker runnables is
	// handled on the UI thread, where views may be changed.
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // load image
				int willLoadPage = msg.arg1;
				// Checked again at delivery because the user may have paged away during the delay;
				// only pages still in range get a LoadImageThread on the shared executor.
				if (!viewGroup.isOutPageRange(willLoadPage) && !viewGroup.isOutWillLoadPageRange(willLoadPage))
				   app.tpe.execute(new LoadImageThread(msg.arg1,msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE: // show image
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2,bitmap == null?true:false, bitmap);		
				break;
			case DalvonixApp.HIDE_IMAGE: // hide image
				onHideImage(msg.arg1,msg.arg2);
				break;
			}
		}
	};


	// Only a slot still tagged "_off" matches. A slot beyond the end of the list loses its
	// placeholder background and spinner, so it shows as empty.
	private void onHideImage(int page,int position)
	{
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page + "_" + position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position+"_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	// Looks the slot up by its "_off" tag. A real bitmap hides the spinner and retags the image
	// "_on", so the fill tasks, which check "_on" tags, skip it from then on; a null bitmap only
	// clears the image and leaves the spinner and tag as they are.
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap)
	{
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page + "_" + position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position+"_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null)
			{
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);				
				imageview.setTag(page + "_" + position+"_on");
			}else
			{
				imageview.setImageBitmap(null);
			}
		}
	}


	public void initAnimation()
	{
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Fading the menu in hides the page label and menu toggle at the start and makes the menu
		// visible at the end; fade_out reverses this once it finishes.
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


	// Each sort button sets the URL type and then reloads with status CATEGORY, keeping whatever
	// URL is current.
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// Starts loading categories and flips to the category list screen.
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
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num).setIcon(R.drawable.book)
			.setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The dialog reports a 0-based row, and jumpToPage expects a 1-based page.
					jumpToPage(which + 1);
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

	// Looks up and wires every view the rest of the activity uses, so it must run before any other
	// init method or status change.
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
		searchview = (RelativeLayout)findViewById(R.id.searchview);		

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition, int childPosition, long id) {
				// Flips back to the pager before starting the load. The titles "Favorites" and
				// "History" switch to the local database listings; any other entry loads its
				// source URL sorted by latest.
				viewFlipper.showNext();
				// categoryChild is indexed by group and then by child, matching the adapter built
				// from categoryTag and categoryChild in LoadCategorysTask.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if ("Favorites".equals(ac.getTitle())) 
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				else if ("History".equals(ac.getTitle()))
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				else
				{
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
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery and the list are both built from categoryTag, so a gallery position
				// is also the matching list group.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// Shows the three sort buttons as a segmented control: the chosen one gets its select
	// background and white text, the others unselected backgrounds and black text; any other id
	// unselects all three.
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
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

	// Back presses and menu exits reach finish(). The first call only shows the FLINISH_APP
	// confirmation; its OK button sets this flag and calls finish again, which closes the database
	// helper and really finishes.
	private boolean isflinish = false;
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else 
			showDialog(FLINISH_APP);
	}

	public void initAdView() {
		// 1000 * 60 * 5 ms keeps the fetched ad configuration for five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
	    // Converts the 320x52 dp banner to pixels with rounding; at density 1.5 that gives 480.5
	    // to 480 and 78.5 to 78 px.
	    final int scaledWidth = (int) (320 * DENSITY + 0.5f);
	    final int scaledHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth,scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}


	// Shows the loading dialog, works out pageCount in the background for the current status, then
	// jumps to page 1 on the main thread or reports no data through handler.
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
				// Remote page counts are cached under the URL of page 0, and only positive counts
				// are stored, so a failed or empty lookup is tried again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url))
				{
					pageCount = DalvonixApp.pageCache.get(url);
				}else
				{
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
				if (localTemp != null && localTemp.size() > 0) {
					// Stored in the app so createCurrPageData and LoadImageThread can slice the
					// local list into pages of four.
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (8/4)+1 = 3 pages, and 8
					// give (7/4)+1 = 2.
					pageCount = ((localTemp.size() -1)/4)+1;
				}else
					pageCount = 0;
				break;
			}				
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String pageTitle = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = pageTitle+" "+(i + 1);
				}
				// jumpToPage touches views, so it runs through onProgressUpdate on the UI thread
				// instead of here.
				publishProgress(0);
			}else
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}	

	// NO_DATA shows the notice for the current status and schedules HIDE_DIALOG 2000 ms later.
	// HIDE_DIALOG dismisses that notice and flips back to the category screen, or returns focus to
	// the search box in search mode; the status is read again at delivery time.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.NO_DATA: // no data found: show a notice
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
					break;
				} 
				
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG: // close the notice
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();	
					}
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				
				break;
			}
		}
	};

	// Activity calls this only the first time each id is shown and reuses the dialog afterwards,
	// so the dialog fields are assigned once. The exit and upload dialogs are returned without
	// being kept in a field.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case FLINISH_APP:
			return new AlertDialog.Builder(this)
			.setMessage(R.string.flinishapp)
			.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
			}).create();
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					Intent it = new Intent(context, UploadActivity.class);
					startActivity(it);
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}
			}).create();
		}
		return dialog;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}
	
	
	// Inflates three four-slot page views for pages page, page+1 and page+2; jumpToPage passes
	// page-1, so the requested page ends up in the middle.
	public void addChild(int page) {
		for (int i = page; i < 3 + page; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view,i);
			viewGroup.addView(view);
		}
	}
	
	// Resets a child so it can be reused for another page: placeholder background, no bitmap,
	// spinner visible, and tags rebuilt from the page number. Page 5 slot 2 gets "5_2_off" on the
	// image and "pb_5_2_off" on its spinner.
	private void setImageTag(View view,int page)
	{
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			 ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			 img.setBackgroundResource(R.drawable.imageback);
			 img.setImageBitmap(null);
			 img.setTag(page + "_" + j + "_off");
			 ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			 pb.setTag("pb_" + page + "_" + j + "_off");			
			 pb.setVisibility(View.VISIBLE);
		}
	}
	
	
	

	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}

	// After a direct jump, all three children are retagged around the new page; the visible page
	// loads at once, the next after 500 ms and the previous after 1000 ms.
	@Override
	public void quickScreen(int page,int to) {
		btn_page.setText(page+"/"+pageCount);		
		setImageTag(viewGroup.getChildAt(0),page - 1);
		setImageTag(viewGroup.getChildAt(1),page);
		setImageTag(viewGroup.getChildAt(2),page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}


	// Moving forward recycles the leftmost child as the new right neighbour. If the children held
	// pages 2, 3 and 4 on arrival at 4, the child for 2 becomes page 5, giving 3, 4, 5.
	@Override
	public void scrollToNext(int page,int to) {	
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		
		btn_page.setText(page+"/"+pageCount);
		View v0 = viewGroup.getChildAt(0);
		setImageTag(v0,page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(v0,2);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}


	// The mirror of scrollToNext. Arriving at page 3 with children 3, 4 and 5, the child for 5
	// becomes page 2 and moves to the front, giving 2, 3, 4.
	@Override
	public void scrollToPrev(int page,int to) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		
		AWLog.i("page:"+page+">>isPrev");
		btn_page.setText(page+"/"+pageCount);		
		View v2 = viewGroup.getChildAt(2);
		setImageTag(v2,page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(v2,0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}



	// A tap is mapped to a grid slot by DalvonixTools.get4Position, and a slot is opened only if
	// it holds a wallpaper. For remote listings that needs the page's list in DalvonixApp.cache;
	// local listings take the page's slice from createCurrPageData.
	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
				if (beans != null && beans.size() > 0) {
					position =  DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size())
						return;
				}else
					return;
			}else
				return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			List<String> beans = app.createCurrPageData(page);				
			position =  DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size())
				return;	
			break;
		}
		
		// position stays -1 unless one of the listed statuses set it; PhotoActivity receives the
		// slot, the total page count and the 1-based page.
		if (position >= 0)
		{
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);			
			startActivity(i);
		}
	}


	// Pages outside the pager range are skipped. Remote modes go through fetchRemote, and local
	// modes queue the page's slice on the shared executor with the given delay.
	void checkPageFill(int page,int time)
	{
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
				fetchRemote(page,time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:				
				if (page > pageCount) {
					break;
				}
				List<String> beans = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page,beans,time));
				break;
			}
		}
	}


	/**
	 * fetch remote image data
	 * 
	 * @param page
	 */
	private void fetchRemote(int page,int time) {
		// With no cached list, the four slots are cleared and the list download is queued; with a
		// cached list, FillViewTask fills the slots from it.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page,time));
		} else {
			app.tpe.execute(new FillViewTask(page,beans,time));
		}
	}

	
	// Called from worker threads; sendToTarget queues the message on imageHandler, so the view
	// change happens on the main thread.
	void handlerShowImage(int page,int position,Bitmap image)
	{
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	void handlerHideImage(int page,int position)
	{
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}
	
	// Fills one page of local favorites or history. Each slot takes the page URL rewritten by
	// StringUtil.reDoUrl with "s240". Slots past the list end are hidden, slots already tagged
	// "_on" are left alone, and a miss in the local image file clears the slot and schedules a
	// download after the given delay.
	class FillViewWithLocalDataTask implements Runnable{

		private int page;		
		private List<String> beans;
		private int time;
		
		private ImageView[] onViews = new ImageView[4];
		
		public FillViewWithLocalDataTask(int page,List<String> beans,int time)		
		{
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the "_on" lookups read the view tree here.
			for (int i = 0; i < 4; i++) {
				// The constructor runs on the main thread before the task is queued, so the "_on"
				// lookups read the view tree on the UI thread.
				onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_" + i+"_on");
			}
		}
		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					ImageView imageView = onViews[i];
					if (imageView == null) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
						if (bitmap == null)
						{
							handlerShowImage(page,i,null);
							willLoadImage(page, i, time);
						}
						else
						   handlerShowImage(page,i,bitmap);
					}
				}else
				{
					handlerHideImage(page,i);
				}
			}			
		}
	}

	// Downloads one page's wallpaper list. DalvonixApp.runUrls serves as the set of URLs currently
	// being fetched, so a URL already in progress on another thread is skipped here.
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
			// lock url run
			// until afer return has-result set cache
			if (!DalvonixApp.runUrls.contains(url))
			{
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty result is not cached and posts nothing, so the slots keep their
				// spinners. With 3 results, slots 0 to 2 are queued for download and slot 3 is
				// hidden.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// until image set cache
					for (int i = 0; i < 4; i++) {
						if (i < result.size()) {
							willLoadImage(page, i,time);
						}else
						{
							handlerHideImage(page,i);
						}
					}					
				}
			}							
		}
	}


	/**
	 * 
	 * FillView
	 * 
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		private ImageView[] onViews = new ImageView[4];

		/**
		 * Takes the page's cached remote list; the "_on" lookups below run on the main thread like
		 * those of FillViewWithLocalDataTask.
		 */
		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the "_on" lookups read the view tree here.
			for (int i = 0; i < 4; i++) {
				onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_" + i+"_on");
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					ImageView imageView = onViews[i];
					if (imageView == null) {
						// Tries the thumbnail file already stored on the device; a miss shows an
						// empty slot and queues a network load after the delay.
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if (bitmap == null)
						{
							handlerShowImage(page,i,null);
							willLoadImage(page, i, time);
						}
						else
						   handlerShowImage(page,i,bitmap);
					}
				}else
				{
					handlerHideImage(page,i);
				}
			}			
		}
	}


	/**
	 * Thread for load cache image files
	 * 
	 * 
	 */
	private class LoadImageThread implements Runnable {

		/**
		 * Page and slot of the single thumbnail this runnable fetches.
		 */
		private int page;		
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			
			// The executor may start this well after it was queued, so the page is checked against
			// the pager's load range again before any work.
			if (!viewGroup.isOutWillLoadPageRange(page)) {						
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);	
					if (bean != null && position < bean.size())
						url = bean.get(position).thumbnail; 
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:				
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// The local index is (page - 1) * 4 + position; page 2 slot 1 is index 5 and
					// needs at least 6 local photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url =StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				}			
				
				// Two threads never fetch the same thumbnail URL at once; a skipped request posts
				// nothing.
				if (!DalvonixApp.runUrls.contains(url))
				{	
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// If the user paged away during the download, the bitmap is recycled
						// instead of being posted to a view that now shows another page.
						if (viewGroup.isOutWillLoadPageRange(page))
							bitmap.recycle();
						else
						    handlerShowImage(page,position,bitmap);
					}	
				}							
			}
		}
	}

	// Loads the remote app properties. They supply the share text, and when the alert time is
	// positive the task caches the recommended app's icon, waits that many seconds and checks
	// whether the app is installed. onPostExecute posts a notification only for NEED_INSTALL or
	// NEED_UPDATE.
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys","Open app","Open Application:"+DalvonixApp.APPNAME, -1);
			// The response is not read; only the request is sent.
			HttpUtils.requestXML("http://status.example/status.php");

			Integer result;
			DalvonixProp prop = DataCenter.loadAppProp();			
			if (prop == null)
				result = NET_ERROR;
			else
			{
				app.setProp(prop);
				app.setShare_app_title(prop.getShare_app_title());
				app.setShare_app_description(prop.getShare_app_description());
				if (prop.getRecoment_alert_time() <= 0)
					result = NO_ALERT;
				else
				{
					if (DalvonixTools.cacheCategoryImage(context,prop.getRecommend_app_icon()) == null)
						result = NET_ERROR;
					else
					{
						try {
							// The alert time is in seconds, so 30 means a 30000 ms wait; it runs
							// on the AsyncTask thread and does not block the UI.
							Thread.sleep(prop.getRecoment_alert_time() * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent, and that is how a missing recommended app is detected.
							context.getPackageManager().getPackageInfo(prop.getRecommend_app(), 0);
							result = ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							result = NEED_INSTALL;
						}
					}
				}
			}
			
			return result;
		}

		protected void onPostExecute(Integer result) {			
			switch(result){
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());	
				// Auto-cancel removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				// The referrer query string is URL-encoded ("%3D" for "=", "%26" for "&") so it
				// travels as one parameter of the store link.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW,uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// The layout id doubles as the notification id, so a later recommendation replaces
				// an earlier one.
				nm.notify(R.layout.notification, notification);
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}
	}

	// Fills the category screen. It downloads the category list, groups entries by section in
	// first-seen order, installs the groups into the shared lists on the UI thread, then downloads
	// each cover and refreshes the list after every one that arrives.
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tagList;
		private ArrayList<ArrayList<DalvonixCategory>> childList;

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

			// More than one section means a previous run already merged the downloaded list, so
			// only the default step runs and the adapter is rebuilt from the existing lists.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;									
			
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0)
			{
				// The sections are gathered in copies; SHOW_CATEGORY puts them into the shared
				// lists on the main thread, where the list adapter reads them.
				tagList = new ArrayList<String>(DalvonixApp.categoryTag);
				childList = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> cs : DalvonixApp.categoryChild) {
					childList.add(new ArrayList<DalvonixCategory>(cs));
				}
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tagList.contains(section)) {
						tagList.add(section);
					}
					// A new section is appended to tagList, so its index equals childList's size
					// and a new group is added. For sections B, A, B with tagList [A], B gets
					// index 1 and a new group, A joins group 0, and the second B joins group 1.
					int posi = tagList.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < childList.size())
						cates = childList.get(posi);
					else
					{
						cates = new ArrayList<DalvonixCategory>();
						childList.add(cates);
					}
					cates.add(dalvonixCategory);
				}		
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < childList.size(); i++) {
					ArrayList<DalvonixCategory> acs = childList.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// no load Favorites and History
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if (bitmap != null) {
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
			// SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY both continue to the adapter rebuild below;
			// SHOW_CATEGORY_IMAGE only refreshes the existing adapter, which must already have
			// been created by one of the other two steps.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:				
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tagList);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childList);
				galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag);
				// The section gallery is shown only when there are more than two sections;
				// otherwise it is hidden.
				if (DalvonixApp.categoryTag.size() > 2) 
				   categallery.setAdapter(galleryAdapter);
				else 
					categallery.setVisibility(View.GONE);
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;
			}
			
			// The adapter holds the shared static lists themselves, and every group is expanded so
			// all categories show at once.
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}
}
