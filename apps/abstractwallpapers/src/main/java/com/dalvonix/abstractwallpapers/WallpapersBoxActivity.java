/*
 * Main browsing screen. A pager of three page views, each with four thumbnails, shows server lists
 * (latest, search, category) or the local favorites and history from the database, chosen by the
 * app status. changeAppStatus picks the source, and LoadPageCountTask then finds the page count
 * and calls jumpToPage(1). Scrolling recycles one of the three views, and checkPageFill fills
 * pages through workers on app.tpe, which post results back to imageHandler on the main thread.
 * LoadCategorysTask fills a category panel in the ViewFlipper, and tapping a thumbnail opens
 * PhotoActivity for that slot.
 */
package com.dalvonix.abstractwallpapers;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.dalvonix.abstractwallpapers.adapter.MyAdapter;
import com.dalvonix.abstractwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.abstractwallpapers.data.DalvonixCategory;
import com.dalvonix.abstractwallpapers.data.DalvonixProp;
import com.dalvonix.abstractwallpapers.data.DalvonixWallpaper;
import com.dalvonix.abstractwallpapers.ui.MyViewGroup;
import com.dalvonix.abstractwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.abstractwallpapers.util.AWLog;
import com.dalvonix.abstractwallpapers.util.DalvonixTools;
import com.dalvonix.abstractwallpapers.util.HttpUtils;
import com.dalvonix.abstractwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements OnClickListener,OnScreenChangeListener {
	GoogleAnalyticsTracker tracker;
	private Context context;
	private DalvonixApp app;
	private RelativeLayout searchview;
	/**
	 * Slot j of a page view uses imageViewIds[j] and progressBarIds[j]; each array holds four ids,
	 * one per slot.
	 */
	static final int [] imageViewIds={R.id.img0,R.id.img1,R.id.img2,R.id.img3};
	static final int [] progressBarIds={R.id.process0,R.id.process1,R.id.process2,R.id.process3};
	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;
	private Gallery categallery;
	private ExpandableListView catelist;
	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;
	private ImageButton searchbutton;
	private TextView btn_page,popularbutton, latestbutton,randombutton;
	private ImageView showmenu;
	private ProgressBar press_load_category;
	public static EditText searchtext;
	
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;
	public ProgressDialog dialog_load_data;
	
	MyViewGroup viewGroup;
	/**
	 * Dialog ids for onCreateDialog. FLINISH_APP is also a handler message, meaning that a listing
	 * came back empty.
	 */
	public static final int NO_DATA=2,ALERT_LOAD_DATA=1,NO_SEARCH_DATA=4,NO_FAVORITE_DATA=5,NO_HISTORY_DATA=6,FLINISH_APP =3;
	public  GestureDetector mGestureDetector;
	
	public Animation fade_in, fade_out;
	
	public RelativeLayout view1,view2;

	
	/**
	 * Number of pages in the current listing, set by LoadPageCountTask. It is 0 after an empty
	 * local list.
	 */
	public int pageCount;

	/**
	 * Suffixes passed to setUrlType for the three sort tabs.
	 */
	private static final String LATEST = "_LATEST", POPULAR = "_POPULAR",
			RANDOM = "_RANDOM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		tracker=GoogleAnalyticsTracker.getInstance();
		// The tracker started here is dispatched in startJob and stopped in onDestroy.
		tracker.start("UA-XXXXXXXX-X", this);// GAAPI_id
		app=(DalvonixApp)getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// At startup the latest listing is entered, and that runs startJob.
		changeAppStatus(STATUS_LATEST_LIBRARY);
	}
	private void changeAppStatus(int status) {
		// An empty query is refused before the status changes, so the shown list keeps its status.
		if (status == STATUS_SEARCH_LIBRARY && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		
		// The status is stored on the application object, where PhotoActivity also reads it,
		// before any loading starts.
		if(app.getStatus()!=status)
			app.setStatus(status);
		switch(app.getStatus())
		{
		case STATUS_LATEST_LIBRARY:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case STATUS_SEARCH_LIBRARY:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0);// Value
				// Hides the soft keyboard before the search results load.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				
				// No tab case matches 3, so the default branch shows all three tabs unselected.
				this.buttonCheck(3);
				
				new LoadPageCountTask().execute(0);
			}
			
			break;
		case STATUS_FAVORITES_LIBRARY:
			this.buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case STATUS_HISTORY_LIBRARY:
			this.buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case STATUS_CATEGORY_LIBRARY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}
	Timer timer=new Timer();
	/**
	 * With no active network, only an error dialog appears, and its OK leaves the app. Otherwise
	 * it sends pending tracker events, starts the cache monitor, loads the page count and starts
	 * InitAppTask.
	 */
	private void startJob() {
		ConnectivityManager connec =  (ConnectivityManager)getSystemService(
                Context.CONNECTIVITY_SERVICE);
		if(connec.getActiveNetworkInfo()==null)
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure,
		            new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							// Setting isflinish first lets finish() close the database and leave,
							// instead of asking again.
							isflinish=true;
							finish();
						}
		          }).show();
		}else{
			tracker.dispatch();
			CacheFileMonitorTimer task=new CacheFileMonitorTimer();
			// The first run comes after 60 seconds and then every 60 seconds; onDestroy cancels
			// the timer.
			timer.schedule(task, 60000,60000);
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
		if(timer!=null)
			timer.cancel();
	}
	
	/**
	 * page counts from 1, while the pager is initialised with page - 1. addChild(page - 1) adds
	 * views for page - 1, page and page + 1, so the requested page is child 1. Example: page 1
	 * gives views for pages 0, 1 and 2.
	 */
	void jumpToPage(int page)
	{
		viewGroup.initPage(page-1, pageCount);
		viewGroup.removeAllViews();
		addChild(page-1);
		viewGroup.jumpToScreen(page);
	}
	
	/**
	 * Used for slots past the end of a short list. It removes the placeholder background and the
	 * spinner, and the tag stays _off.
	 */
	private void onHideImage(int page,int position)
	{
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if(imageview==null||pbview==null)
			return;
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}
	
	/**
	 * Touches only views still tagged _off for this page and slot, so a view already recycled for
	 * another page is skipped. A null bitmap clears the image but leaves the spinner, and the tag
	 * stays _off so a later load can still find the slot.
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap)
	{
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if(imageview==null||pbview==null)
			return;
		if(bitmap!=null)
		{
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
		}else
		{
			imageview.setImageBitmap(null);
		}
	}

	
	private static final int MENU_APP=2,MENU_SEARCH=3,MENU_INFO=1,MENU_PREFERENCES=4,MENU_UPLOAD=5,MENU_SHARE=6;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
		.setIcon(android.R.drawable.ic_menu_info_details)
		.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
		.setIcon(R.drawable.google_android_market)
		.setAlphabeticShortcut('A');
		menu.add(0,MENU_SEARCH,0,getText(R.string.search))
		.setIcon(android.R.drawable.ic_menu_search)
		.setAlphabeticShortcut('Q');
		menu.add(0,MENU_UPLOAD,0,getText(R.string.upload))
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
		boolean  b;
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, the menu button and the menu bar
			// while it is open.
			searchview.setVisibility(View.VISIBLE);
			if(btn_page.getVisibility()==View.VISIBLE)
			{
				btn_page.setVisibility(View.GONE);
			}
			if(showmenu.getVisibility()==View.VISIBLE)
			{
				showmenu.setVisibility(View.GONE);	
			}
			if(view_menus.getVisibility()==View.VISIBLE)
			{
				view_menus.setVisibility(View.GONE);
			}
			b=true;
			break;
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			b=true;
			break;
		case MENU_SHARE:
			// Share works only after InitAppTask has stored the share title; until then the item
			// does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title()))
			{
				Intent shareIntent = new Intent(
						Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");

				startActivity(shareIntent);

			}
			b=true;
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExampleDeveloper");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			b=true;
			break;
		case MENU_PREFERENCES:
			Intent it1=new Intent(this, SettingActivity.class);
			startActivity(it1);
			b=true;
			break;
		case MENU_UPLOAD:
			// No break follows, so after showing the dialog this case also runs the default branch
			// and returns super's result.
			showDialog(UPLOAD_DIALOG);
		default:
			b= super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}
	/**
	 * Requests a slot load after time ms through LOAD_IMAGE. The handler drops the request if the
	 * page has left the pager's ranges by then, so pages passed over while scrolling quickly are
	 * not loaded.
	 */
	private void willLoadImage(int page,int posi,int time)
	{
		Message msg=imageHandler.obtainMessage();
		msg.what=LOAD_IMAGE;
		msg.arg1=page;
		msg.arg2=posi;
		imageHandler.sendMessageDelayed(msg,time);
	}
	
	/**
	 * fade_in hides the menu button and the page label when it starts, and shows the menu bar when
	 * it ends. fade_out hides the bar and brings the other two back when it ends. The visibility
	 * checks stop a repeated animation from toggling twice.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (view_menus.getVisibility() !=View.VISIBLE ) {
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() !=View.VISIBLE) {
					view_menus.setVisibility(View.VISIBLE);
				}
			}
		});
		fade_out.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() ==View.VISIBLE ) {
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
			// Loads the category panel and flips to it; a child click in the category list or
			// btn_home flips back.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			this.buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			// A tab changes only the sort suffix and keeps the current category URL;
			// changeAppStatus then reloads the page count.
			changeAppStatus(STATUS_CATEGORY_LIBRARY);
			break;
		case R.id.popular:
			this.buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(STATUS_CATEGORY_LIBRARY);
			break;
		case R.id.random:
			this.buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(STATUS_CATEGORY_LIBRARY);
			break;
		case R.id.searchbutton:
			changeAppStatus(STATUS_SEARCH_LIBRARY);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the 0-based index in pagenum, so the first entry
									// jumps to page 1.
									jumpToPage(which + 1);
								}
							}).show();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	/**
	 * Page labels for the page picker, one per page, built by LoadPageCountTask.
	 */
	private String[] pagenum;

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		(this.popularbutton = (TextView) findViewById(R.id.popular))
				.setOnClickListener(this);
		(this.latestbutton = (TextView) findViewById(R.id.latest))
				.setOnClickListener(this);
		(this.randombutton = (TextView) findViewById(R.id.random))
				.setOnClickListener(this);
		
		(this.searchbutton = (ImageButton) findViewById(R.id.searchbutton))
				.setOnClickListener(this);
		(this.showmenu = (ImageView) findViewById(R.id.showmenu))
				.setOnClickListener(this);
		
		(this.btn_page = (TextView) findViewById(R.id.pageText))
				.setOnClickListener(this);

		this.press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = ((EditText) findViewById(R.id.searchtext));
		this.searchview=(RelativeLayout)this.findViewById(R.id.searchview);
		this.catelist=(ExpandableListView)this.findViewById(R.id.catelist);
		this.catelist.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// Favorites and History entries switch to the local lists. Any other entry makes
				// its source URL the current one and starts on the latest tab.
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle()))
					changeAppStatus(STATUS_FAVORITES_LIBRARY);
				else if("History".equals(ac.getTitle()))
					changeAppStatus(STATUS_HISTORY_LIBRARY);
				else
				{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(STATUS_CATEGORY_LIBRARY);
				}
					return false;
			}
		});

		this.categallery = (Gallery) findViewById(R.id.categallery);
		this.categallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Gallery positions match the list's groups, because both are built from
				// categoryTag.
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * Highlights one of the three sort tabs and unhighlights the other two; any other id
	 * unhighlights all three.
	 */
	@SuppressWarnings("deprecation")
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			this.latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			this.latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			this.popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			this.popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			this.randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			this.latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			this.latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			this.popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			this.randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			this.latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			this.popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			this.randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
			this.randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			this.latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			this.popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			this.randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			this.randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Set to true only just before a deliberate finish, by the exit dialog or by the no-network
	 * dialog.
	 */
	private boolean isflinish = false;
	// app status values
	private final static int STATUS_LATEST_LIBRARY=1;
	private final static int STATUS_SEARCH_LIBRARY=2;
	/**
	 * The values 3 and 4 are also the photo type passed to showPhoto; PhotoActivity saves
	 * favorites and history under the same numbers.
	 */
	private final static int STATUS_FAVORITES_LIBRARY=3;
	private final static int STATUS_HISTORY_LIBRARY=4;
	private final static int STATUS_CATEGORY_LIBRARY=5;
	/**
	 * The first call, such as one from the back key, only shows the FLINISH_APP dialog. Its OK
	 * sets isflinish and calls finish again, which closes the database helper and finishes.
	 */
	@Override
	public void finish() {
		if(isflinish)
		{
			app.getDb().dbHelper.close();
			super.finish();
		}
		else
		{
			showDialog(FLINISH_APP);	
		}	
	}

	/**
	 * Same banner setup as in PhotoActivity, placed at the bottom centre of the wallpaperbox
	 * layout.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);
		AdWhirlTargeting.setTestMode(false);
		final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
	    final int scaledWidth = (int) (320 * DENSITY + 0.5f);
	    final int scaledHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	private static final int UPLOAD_DIALOG=7;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(this.getString(R.string.load_data));;
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog=new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish=true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog=new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it1=new Intent(context, UploadActivity.class);
									startActivity(it1);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	/**
	 * Here FLINISH_APP means an empty listing. It shows the no-data dialog for the current status,
	 * and 2 seconds later HIDE_DIALOG dismisses it. For latest, category, favorites and history
	 * the flipper then moves on; for search the text field gets focus again.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP:
				switch (app.getStatus()) {
				case STATUS_LATEST_LIBRARY:
					showDialog(NO_DATA);
					break;
				case STATUS_SEARCH_LIBRARY:
					showDialog(NO_SEARCH_DATA);
					break;
				case STATUS_FAVORITES_LIBRARY:
					showDialog(NO_FAVORITE_DATA);
					break;
				case STATUS_HISTORY_LIBRARY:
					showDialog(NO_HISTORY_DATA);
					break;
				case STATUS_CATEGORY_LIBRARY:
					showDialog(NO_DATA);
					break;
				}
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case STATUS_LATEST_LIBRARY:
				case STATUS_CATEGORY_LIBRARY:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case STATUS_SEARCH_LIBRARY:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case STATUS_FAVORITES_LIBRARY:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case STATUS_HISTORY_LIBRARY:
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
	private void initMainView() {
		viewGroup= (MyViewGroup)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Adds views for page, page + 1 and page + 2 as children 0, 1 and 2. They must be added in
	 * this order so that scrollToNext and scrollToPrev recycle the correct ends.
	 */
	public void addChild(int page) {
		for(int i=page;i<page+3;i++)
		{
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	/**
	 * Resets a view for page: the view gets the tag view<page>, and each slot j gets
	 * <page>_<j>_off on its image and pb_<page>_<j>_off on its spinner. Example: page 5 slot 2
	 * gives 5_2_off and pb_5_2_off. Any shown bitmap is dropped and the spinners appear again.
	 */
	private void setImageTag(View view,int page) {
		view.setTag("view"+page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}
	/**
	 * Retags all three children for page - 1, page and page + 1 and fills them: the current page
	 * at once, the next after 500 ms and the previous after 1000 ms.
	 */
	public void quickScreen(int page,int position) {
		btn_page.setText(page+"/"+pageCount);
		setImageTag(viewGroup.getChildAt(0), page-1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page+1);
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 500);
	}
	/**
	 * page is the new current page. Child 0 is retagged as page + 1 and moved to the end, which
	 * keeps previous, current, next in child order. The previous page is filled last, after 2
	 * seconds.
	 */
	public void scrollToNext(int page,int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0)
			return;
		AWLog.i("page:"+page+">>isNext");
		if(view_menus.getVisibility()==View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page+"/"+pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page+1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		
		checkPageFill(page, 0);
		checkPageFill(page-1, 2000);
		checkPageFill(page+1, 1000);
	}
	/**
	 * Mirror of scrollToNext: child 2 becomes page - 1 and moves to the front.
	 */
	public void scrollToPrev(int page,int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0)
			return;
		if(view_menus.getVisibility()==View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:"+page+">>isPrev");
		btn_page.setText(page+"/"+pageCount);
		View view=viewGroup.getChildAt(2);
		setImageTag(view, page-1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 2000);
	}
	/**
	 * Maps the tap to slot 0 to 3 with get4Position and opens PhotoActivity on it, passing the
	 * extras that PhotoActivity.onCreate reads. A tap on a page whose list is not cached, or on an
	 * empty slot, does nothing.
	 */
	public void onSingleTapUp(MotionEvent e,int page) {
		int  position=-1;
		switch (app.getStatus()) {
		case STATUS_LATEST_LIBRARY:
		case STATUS_SEARCH_LIBRARY:
		case STATUS_CATEGORY_LIBRARY:
			if(DalvonixApp.cache.containsKey(app.currURL(page)))
			{
				ArrayList<DalvonixWallpaper> beans=DalvonixApp.cache.get(app.currURL(page));
				if(beans==null||beans.size()<=0)
					return;
				position= DalvonixTools.get4Position(e.getX(), e.getY());
				if(position>=beans.size())
					return;
			}else
			{
				return;
			}
			break;
		case STATUS_FAVORITES_LIBRARY:
		case STATUS_HISTORY_LIBRARY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if(page>pageCount)
				return;
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size())
				return;
			break;
		}
		
		if(position>=0)
		{
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}
	/**
	 * Remote listings load the page's list or its thumbnails through fetchRemote. Local listings
	 * take the page's slice of the stored list and fill it on a worker. Pages outside the pager's
	 * range, and local pages past pageCount, are skipped.
	 */
	void checkPageFill(int page,int time)
	{	
		if(!viewGroup.isOutPageRange(page))
		{
			switch (app.getStatus()) {
			case STATUS_LATEST_LIBRARY:
			case STATUS_SEARCH_LIBRARY:
			case STATUS_CATEGORY_LIBRARY:
				fetchRemote(page,time);
				break;
			case STATUS_FAVORITES_LIBRARY:
			case STATUS_HISTORY_LIBRARY:
				if(page>pageCount)
					break;
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data,time));
				break;
			}
		}
	}
	/**
	 * Fills the four slots of a remote page from beans. Slots already showing an image are
	 * skipped. The others try readImage on the thumbnail URL, and on null they get a delayed load
	 * request with the task's delay. Slots past the end of the list are hidden; for example, a
	 * last page of 3 hides slot 3.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] filled = new boolean[4];
		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,int time) {
			this.page = page;
			this.beans = beans;
			this.time=time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page,i,time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}

				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}
	/**
	 * Local counterpart of FillViewTask: the URLs come from the stored list and are requested at
	 * the s240 size.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] filled = new boolean[4];
		public FillViewWithLocalDataTask(int page, List<String> beans,int time) {
			this.page = page;
			this.beans = beans;
			this.time=time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page,i,time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}

				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * With no cached list, the images of the four slots are cleared and LoadImageListThread
	 * fetches the list, which then requests each slot. Otherwise FillViewTask fills the slots from
	 * the cached list.
	 */
	private void fetchRemote(int page,int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null)
		{
			for (int i = 0; i < 4; i++) 
				onShowImage(page,i,true,null);
			app.tpe.execute(new LoadImageListThread(page,time));
		}
		else
			app.tpe.execute(new FillViewTask(page,beans,time));
		
	}

    /**
     * Async task that loads the app properties and checks whether the recommended app is installed
     */
	private class InitAppTask extends AsyncTask<Integer, String,Integer> {
		/**
		 * Results of doInBackground. onPostExecute posts a notification only for NEED_INSTALL and
		 * NEED_UPDATE.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL= 3;
		static final int NET_ERROR   = 4;
		static final int NO_ALERT	= 5;

		@Override
		protected Integer doInBackground(Integer...params) {
			tracker.trackEvent("sys",
					"Open app",
					"Open Application:" + DalvonixApp.APPNAME, -1);
			
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result=DataCenter.loadAppProp();
			if(result==null)
				return NET_ERROR;
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			if(result.getRecoment_alert_time()<=0)
				return NO_ALERT;
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result
					.getRecommend_app_icon());
			if (bitmap == null)
				return NET_ERROR;
			// sleep recoment_alert_time
			try {
				// The delay is given in seconds; for example, 30 waits 30000 ms before the install
				// check.
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
	            // getPackageInfo throws NameNotFoundException when the package is absent, and that
	            // is treated as not installed.
	            getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
	            return ALREADY_INSTALL;
	        } catch (PackageManager.NameNotFoundException e) {
	        	AWLog.e("has not this app");
	            return NEED_INSTALL;
	        }
		}
		
		/**
		 * 推荐其他应用安装
		 */
		@Override
		protected void onPostExecute(Integer result) {
			boolean showAlert=false;
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_INSTALL:
				showAlert=true;
				break;
			case NEED_UPDATE:
				showAlert=true;
				break;
			}
			if(!showAlert)
				return;
			tracker.trackPageView("/viewAlertView");
			DalvonixProp prop=app.getProp();
			NotificationManager nm = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon_alert,
					prop.getRecommend_app_title(), System.currentTimeMillis());
			notification.contentView = new RemoteViews(
					getPackageName(), R.layout.notification);
			notification.contentView.setImageViewBitmap(R.id.notify_icon,
					DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,prop.getRecommend_app_icon()));
			notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
			notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Tapping the notification opens the store page for the recommended package. The
			// referrer's inner separators are percent-encoded, so they stay inside that one
			// parameter.
			StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
			sb.append(prop.getRecommend_app());
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
			Uri uri=Uri.parse(sb.toString());
			Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
			notification.contentIntent = contentIntent;
			// The notification id is the layout id, so a later notify with the same id replaces
			// this notification.
			nm.notify(R.layout.notification, notification);
		}
	}
	/**
     * Async Load Categotys
     */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes that doInBackground publishes and onProgressUpdate handles.
		 */
		public final  int SHOW_DEFAULT_CATEGORY=0;
		public final  int SHOW_CATEGORY=1;
		public final  int SHOW_CATEGORY_IMAGE=2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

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
			// More than one tag means the categories were loaded before, so only the lists already
			// held are shown.
			if(DalvonixApp.categoryTag.size()>1)
				return true;
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if(datas==null||datas.size()<=0)
				return true;
			tags = new ArrayList<String>(DalvonixApp.categoryTag);
			children = new ArrayList<ArrayList<DalvonixCategory>>();
			for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild)
				children.add(new ArrayList<DalvonixCategory>(child));
			// Keeps tags and children parallel: the section at index i in tags
			// owns the child list at index i. A new section always gets a new list appended at its
			// index.
			for(DalvonixCategory ac:datas)
			{
				// Example: tags [A] with categories in sections A, B, A give tags [A, B], with two
				// entries in list 0 and one in a new list 1.
				int idx;
				String sec=ac.getSection();
				if(!tags.contains(sec))
					tags.add(sec);
				idx=tags.indexOf(sec);
				ArrayList<DalvonixCategory> cates =null;
				if(idx<children.size())
					cates=children.get(idx);
				else
				{
					cates = new ArrayList<DalvonixCategory>();
					children.add(cates);
				}
				cates.add(ac);
			}
			// The adapter is rebuilt on the new lists in SHOW_CATEGORY, and the image updates that
			// follow refresh that adapter.
			publishProgress(SHOW_CATEGORY);
			for(int i=0;i<children.size();i++)
			{
				ArrayList<DalvonixCategory> acs=children.get(i);
				for(int j=0;j<acs.size();j++)
				{
					DalvonixCategory ac=acs.get(j);
					// Favorites and History entries are skipped. Every other category's cover is
					// loaded, and each success refreshes the list.
					if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))
						continue;
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,url);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY both break to the adapter rebuild below, so
			// the first update shows the lists already held before any loading. The gallery
			// appears only when there are more than two sections.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				if(DalvonixApp.categoryTag.size()>2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for(int i=0;i<DalvonixApp.categoryTag.size();i++)
				catelist.expandGroup(i);
		}

	}
	/**
	 * Fetches a page's list, marking its URL in runUrls while it runs. On a non-empty result the
	 * list is cached under that URL, each slot the list covers gets a delayed load, and the
	 * remaining slots are hidden. A null or empty result changes nothing.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;
		
		public LoadImageListThread(int page,int time) {
			this.page = page;
			this.time=time;
		}

		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if( result != null&&result.size()>0 ){
					DalvonixApp.cache.put(url, result);
					for (int i = 0; i < 4; i++)
					{
						if (i < result.size()) {
							willLoadImage(page,i,time);
						} else {
							handlerHideImage(page, i);
						}
					}
				}
			}
		}
	}

	// message Handler
	private final static int SHOW_IMAGE = 0x02,LOAD_IMAGE=0x01,HIDE_IMAGE=0x06;
	/**
	 * LOAD_IMAGE requests are dropped if the page left the pager's ranges during their delay.
	 * SHOW_IMAGE and HIDE_IMAGE apply worker results on the main thread.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case LOAD_IMAGE:
				int page=msg.arg1;
				if(viewGroup.isOutPageRange(page)||viewGroup.isOutWillLoadPageRange(page))
					return;
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case SHOW_IMAGE:
				Bitmap bitmap=(Bitmap)msg.obj;
				onShowImage(msg.arg1,msg.arg2,bitmap==null,bitmap);
				break;
			case HIDE_IMAGE:
				onHideImage(msg.arg1,msg.arg2);
			}
		}

	};
	/**
	 * Worker threads call this, so only the main thread touches the views.
	 */
	void handlerShowImage(int page,int position,Bitmap image)
	{
		Message msg=imageHandler.obtainMessage();
		msg.what=SHOW_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		msg.obj=image;
		msg.sendToTarget();
	}
	void handlerHideImage(int page,int position)
	{
		Message msg=imageHandler.obtainMessage();
		msg.what=HIDE_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		msg.sendToTarget();
	}

	/**
	 * Loads one thumbnail on a worker, using the remote thumbnail URL or the local URL at s240.
	 * The page's range is checked before and after loading, and a bitmap for a page no longer in
	 * range is recycled instead of shown. runUrls keeps a URL from being loaded twice at the same
	 * time.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}
		public void run() {
			if(viewGroup.isOutWillLoadPageRange(page))
				return;
			String url="";
			switch (app.getStatus()) {
			case STATUS_LATEST_LIBRARY:
			case STATUS_SEARCH_LIBRARY:
			case STATUS_CATEGORY_LIBRARY:
				ArrayList<DalvonixWallpaper> bean=app.getCacheData(page);
				if(bean!=null&&position<bean.size())
					url = bean.get(position).thumbnail;
				break;
			case STATUS_FAVORITES_LIBRARY:
			case STATUS_HISTORY_LIBRARY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local=app.getLocalPhotos();
				// The local index is (page - 1) * 4 + position. Example: page 2 slot 3 is index 7
				// and needs at least 8 photos.
				if(local==null||(page-1)*4+position>=local.size())
					return;
				url=app.createCurrPageData(page).get(position);
				url=StringUtil.reDoUrl(url, "s240");
				break;
			}
			
			if(!DalvonixApp.runUrls.contains(url))
			{
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if(bitmap!=null)
				{
					if(viewGroup.isOutWillLoadPageRange(page))
					{
						bitmap.recycle();
					}else
					{
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}

	/**
	 * Shows the loading dialog, finds pageCount for the current status, builds pagenum and jumps
	 * to page 1, then dismisses the dialog when done.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case STATUS_LATEST_LIBRARY:
			case STATUS_SEARCH_LIBRARY:
			case STATUS_CATEGORY_LIBRARY:
				String url=app.currURL(0);
				// Page counts are cached by first-page URL, and only when positive, so a failed
				// count is fetched again next time.
				if(DalvonixApp.pageCache.containsKey(url))
				{
					pageCount=DalvonixApp.pageCache.get(url);
				}else
				{
					pageCount=DataCenter.LoadPageCount(url);
					if(pageCount>0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case STATUS_FAVORITES_LIBRARY:
			case STATUS_HISTORY_LIBRARY:
				ArrayList<String> localTemp= app.getDb().showPhoto(app.getStatus(),null);
				if (localTemp != null&&localTemp.size()>0) {
					
					app.setLocalPhotos(localTemp);
	        		// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
	        		// and 8 give 2.
	        		pageCount=(localTemp.size()-1)/4+1;
				}else{
					pageCount=0;
				}
				break;

			}
			if (pageCount > 0) {
				pagenum=new String[pageCount];
				String page=getString(R.string.page);
				for(int i=0;i<pageCount;i++)
				{
					pagenum[i]=page+ " "+(i + 1);
				}
			} else {
				// With no pages, the handler shows the no-data dialog for the status and
				// jumpToPage is not called, so the pager keeps what it was showing.
				handler.sendEmptyMessage(FLINISH_APP);
				return true;
			}
			// jumpToPage runs on the main thread through onProgressUpdate, after pageCount and
			// pagenum are set.
			publishProgress(0);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}

	/**
	 * Runs every minute on the timer thread. It counts the files in the app's files directory
	 * whose names do not start with cate_, and when there are more than ten it deletes them all,
	 * leaving the cate_ files.
	 */
	class CacheFileMonitorTimer extends TimerTask{

		@Override
		public void run() {
			String[] files=fileList();
			if(files!=null&&files.length>0)
			{
				AWLog.i("curr cache file count :" + files.length);
				int count=0;
				for(String s:files)
				{
					if(s.startsWith("cate_"))
						continue;
					count+=1;
				}
				// Example: 14 files of which 3 start with cate_ give a count of 11, so those 11
				// are deleted. 13 files with 3 cate_ give 10, and nothing is deleted.
				if(count>10)
				{
					for(String path:files)
					{
						if(path.startsWith("cate_"))
							continue;
						switch (app.getStatus()) {
						case STATUS_LATEST_LIBRARY:
						case STATUS_SEARCH_LIBRARY:
						case STATUS_CATEGORY_LIBRARY:
							deleteFile(path);
							break;
						case STATUS_FAVORITES_LIBRARY:
						case STATUS_HISTORY_LIBRARY:
							deleteFile(path);
							break;
						}
					}
				}
			}
		}
		
	}
}
