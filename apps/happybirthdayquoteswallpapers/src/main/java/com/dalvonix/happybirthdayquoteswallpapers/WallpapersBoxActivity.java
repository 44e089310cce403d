/*
 * Runs the main wallpaper browser: a three-child pager (MyViewGroup) shows pages of four thumbnail
 * slots, filled from remote listings in the launcher, category and search modes, or from local
 * photo lists in favorites and history. changeAppStatus picks the mode and starts
 * LoadPageCountTask, which counts the pages and calls jumpToPage to rebuild the pager; pager
 * callbacks then recycle the three children and call checkPageFill for the current page and its
 * neighbours. Filling runs as Runnables on app.tpe that post SHOW_IMAGE, HIDE_IMAGE and delayed
 * WILL_DOWNLOAD_IMAGE messages to imageHandler, so all view changes happen on the UI thread. Slot
 * views are found by string tags "page_slot_off", which flip to "_on" once an image is shown, and
 * the app object's static cache, pageCache and runUrls are shared by all these tasks. Side jobs
 * load the category list, load app properties and may post a recommended-app notification, add a
 * banner ad, and prune cached files every minute.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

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
import com.dalvonix.happybirthdayquoteswallpapers.adapter.MyAdapter;
import com.dalvonix.happybirthdayquoteswallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixProp;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.happybirthdayquoteswallpapers.ui.MyViewGroup;
import com.dalvonix.happybirthdayquoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;
import com.dalvonix.happybirthdayquoteswallpapers.util.HttpUtils;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the toolbar views and as the screen-change listener that
 * MyViewGroup calls back on page moves, taps and jumps.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,OnScreenChangeListener{
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Passed to app.setUrlType by the three tab buttons; LATEST is also the value restored on
	 * launch and whenever a category is picked from the list.
	 */
	private static final String LATEST="_LATEST";
	private static final String POPULAR="_POPULAR";
	private static final String RANDOM="_RANDOM";
	private TextView btn_page;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private TextView popularbutton,latestbutton,randombutton;
	private RelativeLayout searchview;
	private DalvonixApp app;
	private Context context;
	private LinearLayout view_menus;	
	/**
	 * Set by onCreateDialog the first time each id is shown and kept so that the HIDE_DIALOG
	 * message can dismiss the same instance later.
	 */
	public AlertDialog dialog_no_data;	
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public ProgressDialog dialog_load_data;
	/**
	 * Read by changeAppStatus to reject an empty search and to label the search analytics event.
	 */
	public static EditText searchtext;
	private ProgressBar press_load_category;
	/**
	 * Written by LoadPageCountTask on its worker thread and read by the pager callbacks, by tap
	 * handling and by PhotoActivity through an extra; it is 0 after an empty local list.
	 */
	public int pageCount;
	/**
	 * Dialog ids for showDialog; FLINISH_APP is also used as a handler message code, where it
	 * means "no data" rather than the exit prompt it builds as a dialog id.
	 */
	public static final int ALERT_LOAD_DATA=1;
	public static final int NO_DATA=2;	
	public static final int NO_SEARCH_DATA=4;
	public static final int NO_FAVORITE_DATA=5;
	public static final int NO_HISTORY_DATA=6;
	public static final int FLINISH_APP=3;
	private static final int UPLOAD_DIALOG=7;
	public Animation fade_in;
	public Animation fade_out;
	public RelativeLayout view1,view2;
	private ViewFlipper viewFlipper;
	GoogleAnalyticsTracker tracker;
	public GestureDetector mGestureDetector;  
	MyViewGroup viewGroup;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	private Gallery categallery;	
	/**
	 * Runs CacheFileMonitorTimer and is cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;	
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		
		app=(DalvonixApp)getApplication();
		// requestWindowFeature has to come before setContentView, or the platform rejects it once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.wallpaperbox);			
		initView();		
		initAdView();		
		initAnimation();
		initMainView();
		// Comes last because the launcher path reads the views, the tracker and viewGroup set up
		// by the calls above.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}
	
	// status: 1 latest, 2 search, 3 favorites, 4 history, 5 normal
	private void changeAppStatus(int status){
		// An empty search only toasts and keeps the current status.
		if(status==DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length()==0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// Every later branch reads the status back from app, so it must be stored before the
		// switch.
		if(app.getStatus()!=status)
			app.setStatus(status);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:	
			// Launch always resets to the latest tab type and the default listing URL before the
			// network check.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent(
					"Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0);       // Value
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 is not one of the three tab ids, so buttonCheck takes its default branch and shows
			// all tabs unselected.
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
		// The caller has already set the URL type and, for list picks, the current URL, so only
		// the page count is reloaded.
		case DalvonixApp.APP_STATUS_CATEGORY:
			
			new LoadPageCountTask().execute(0);
			break;	
		}
	}
	
	private void startJob(){			
		ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// With no active network the only way out is the dialog; its OK sets isflinish first so
		// the finish override closes the database and exits instead of asking again.
		if (connec.getActiveNetworkInfo() == null) {	
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish=true;
									finish();
								}
							}).show();
			return;
		}
				tracker.dispatch();
				CacheFileMonitorTimer task=new CacheFileMonitorTimer();
				// First run after one minute, then once a minute until onDestroy cancels the
				// timer.
				timer.schedule(task, 60*1000L, 60*1000L);
				// Both tasks are started together; the page count builds the pager while
				// InitAppTask loads properties for sharing and the recommendation.
				new LoadPageCountTask().execute(0);
				new InitAppTask().execute(0);		
	}
	
	@Override
	public void onDestroy() {	     
	   // Flushes pending analytics hits before stopping the tracker, and cancels the timer so
	   // pruning stops with the activity.
	   super.onDestroy();
	   tracker.dispatch();
	   tracker.stop();
	   AWLog.i("onDestory...");	   
	   if(timer!=null)
		    timer.cancel();
	}	
	
	/**
	 * Takes a 1-based page; for page 1 the pager is rebuilt with children tagged for pages 0, 1
	 * and 2, and jumpToScreen(1) puts page 1 in the middle child.
	 */
	void jumpToPage(int page){//跳转到page	
		viewGroup.initPage(page-1, pageCount);
		viewGroup.removeAllViews();
		addChild(page-1);		
		viewGroup.jumpToScreen(page);			
	}
	
	/**
	 * Only slots still tagged "_off" are found, so a slot that already shows an image is left
	 * alone.
	 */
	private void onHideImage(int page,int position){		
		ImageView imageview=(ImageView)viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_" + position + "_off");		
		if(imageview!=null && pbview!=null){
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null bitmap clears the image but keeps the "_off" tag and the progress bar, so the slot
	 * can still be filled by a later download.
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){//一张图片加载成功后执行
		ImageView imageview=(ImageView)viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_" + position + "_off");
		
		if(imageview!=null && pbview!=null){
			if(bitmap!=null){
				pbview.setVisibility(View.GONE);	
				imageview.setImageBitmap(bitmap);
				// Switching the tag to "_on" makes the Fill tasks skip this slot and makes later
				// "_off" lookups miss it until setImageTag resets it.
				imageview.setTag(page + "_" + position + "_on");
			}else{				
	    	    imageview.setImageBitmap(null);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');	
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut(
				'A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
	            android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
		android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean res=false;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i=new Intent();
			i.setClass(context, FeedBack.class);
			startActivity(i);
			res = true;
			break;
		case MENU_APP:
			Uri uri=Uri.parse("market://search?q=pub:ExampleDeveloper");  
	        Intent it = new Intent(Intent.ACTION_VIEW,uri);  
	        startActivity(it); 
			res = true;
			break;
		case MENU_SEARCH: 			
			// Shows the search bar and hides the page button, menu toggle and menu bar so they do
			// not overlap it.
			searchview.setVisibility(View.VISIBLE);		
			if(btn_page.getVisibility()==View.VISIBLE)
			   btn_page.setVisibility(View.GONE);
			if(showmenu.getVisibility()==View.VISIBLE)
			  showmenu.setVisibility(View.GONE);
			if(view_menus.getVisibility()==View.VISIBLE)
				view_menus.setVisibility(View.GONE);
			res = true;
			break;
		case MENU_PREFERENCES:
			Intent it1=new Intent(this,SettingActivity.class);
			startActivity(it1);
			res=true;
			break;
			
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			res = super.onOptionsItemSelected(item);
			break;		
		case MENU_SHARE:
			// The share title arrives only after InitAppTask loads the properties; before that the
			// item does nothing but still reports handled.
			if (StringUtil.isNotNull(((DalvonixApp) getApplication()).getShare_app_title())){
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT, ((DalvonixApp) getApplication()).getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT,((DalvonixApp) getApplication()).getShare_app_description());
				share.setType("text/plain");
				startActivity(share);				
			}
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return (res);
	}
	
	/**
	 * Created on the UI thread, so LoadPageCountTask can post FLINISH_APP from its worker thread
	 * and the dialogs still open on the UI thread.
	 */
	Handler handler = new Handler(){		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent when a listing yields no pages; the empty-data dialog matching the current mode
			// is shown, then hidden two seconds later.
			case FLINISH_APP:
				switch (app.getStatus()) {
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
				
				Message msg1=handler.obtainMessage();
				msg1.what=DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2 * 1000);
				break;
	
			// Launcher, category, favorites and history flip the ViewFlipper away from the empty
			// pager; search instead returns focus to the search box. Nothing happens if the dialog
			// was never created.
			case DalvonixApp.HIDE_DIALOG:
				
                switch (app.getStatus()) {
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
	 * Gate for the finish override: false makes finish ask for confirmation, true lets it close
	 * the database and really exit.
	 */
	private boolean isflinish=false;
	/**
	 * time is the delay in milliseconds before the thumbnail download starts, so neighbour pages
	 * load after the current one.
	 */
	private void willLoadImage(int page,int position,int time){
		Message msg=imageHandler.obtainMessage();
		msg.what=DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		imageHandler.sendMessageDelayed(msg, time);
	}
	Handler imageHandler = new Handler(){		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int imagePage=msg.arg1;
				// The user may have paged away during the delay, so the page is checked against
				// the pager's ranges again before a download is queued.
				if(viewGroup.isOutPageRange(imagePage))
					 break;
				if(viewGroup.isOutWillLoadPageRange(imagePage))
					break;
				app.tpe.execute(new LoadImageThread(imagePage, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap=(Bitmap)msg.obj;
				// A null bitmap blanks the slot instead of filling it.
				onShowImage(msg.arg1, msg.arg2,bitmap==null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
			default:
				break;
			}
		}
	};
	
	/**
	 * fade_in and fade_out toggle between two states: menu bar shown, or the menu toggle and page
	 * button shown instead.
	 */
	public void initAnimation(){		
        fade_in=AnimationUtils.loadAnimation(this, android.R.anim.fade_in);  
        fade_out=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);  
        fade_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				 // At the start of fade_in the toggle and page button disappear; the menu bar
				 // itself is made visible only when the animation ends.
				 if(view_menus.getVisibility()!=View.VISIBLE){
			    	 showmenu.setVisibility(View.GONE);
			    	 btn_page.setVisibility(View.GONE);
			     }	
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {			 	
				 if(view_menus.getVisibility()!=View.VISIBLE)
				     view_menus.setVisibility(View.VISIBLE);	
			}
		});
        fade_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {	
			
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {			 	
				 // The swap back runs at the end of fade_out so the bar stays visible while it
				 // fades.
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
		case R.id.tags:
			// The category load starts while the flipper moves to the next child.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;		
		case R.id.latest:	
			// Each tab highlights itself, stores its URL type and reloads the page count in
			// category mode.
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
		// Lists the labels built by LoadPageCountTask; which is 0-based while jumpToPage takes
		// 1-based pages, hence the +1.
		case R.id.pageText:
			new AlertDialog.Builder(this)  	
				     .setTitle(R.string.page_num)
				     .setIcon(R.drawable.book)
				     .setItems(pagenum, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								jumpToPage(which + 1);	
							}
						    }).show();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		default:
			break;
		}		
	}	
	
	/**
	 * Short toast used for input errors such as an empty search.
	 */
	public void tolMessage(String message){		
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}	
	
	/**
	 * Looks up the views and wires listeners; must run after setContentView, since every
	 * findViewById here reads the inflated layout.
	 */
	private void initView(){
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper=(ViewFlipper)findViewById(R.id.viewFlipper);	
		
		popularbutton=(TextView)findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		
		latestbutton=(TextView)findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		
		randombutton=(TextView)findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		
		searchbutton=(ImageButton)findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);		
				
		showmenu=(ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		btn_page=(TextView)findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);	
		
		press_load_category=(ProgressBar)findViewById(R.id.press_load_category);
		
		searchtext=(EditText)findViewById(R.id.searchtext);	
		searchview=(RelativeLayout)findViewById(R.id.searchview);
		
		catelist = (ExpandableListView)findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the pager before the mode change starts loading pages.
				viewFlipper.showNext();				
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// Favorites and History entries are recognised by title alone and switch to local
				// modes; any other entry is a remote category.
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);	
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);	
				}else{
				    // The category's source becomes the current URL and the tab row is reset to
				    // latest.
				    app.setCurrUrl(ac.getSourceurl());
				    app.setUrlType(LATEST);
				    buttonCheck(R.id.latest);
				    changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);					    
				}
				
				return false;
			}
		});
		// Gallery positions match list group indexes because both adapters are built from the same
		// section list, so a selection scrolls the list to that section.
		categallery = (Gallery)findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
	}
	

	
	/**
	 * Highlights the matching tab and greys the other two; any other id leaves all three
	 * unselected.
	 */
	void buttonCheck(int id){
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
	
	@Override
	public void finish() {
		if(isflinish){
			app.getDb().dbHelper.close();
		   super.finish();
		}else
		  showDialog(FLINISH_APP);
	}
	
	/**
	 * Adds a fixed 320 by 52 dp banner at the bottom centre of the root layout; at density 1.5 the
	 * sizes are 320*1.5+0.5 = 480 and 52*1.5+0.5 = 78 pixels after truncation.
	 */
	public void initAdView(){
		// Ad configuration is kept for five minutes before it is fetched again.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // Optional
		AdWhirlTargeting.setTestMode(false);  
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));		
		float DENSITY = getResources().getDisplayMetrics().density;
		int WIDTH = (int) (320.0f * DENSITY + 0.5f);
		int HEIGHT = (int) (52.0f * DENSITY + 0.5f);
		
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.wallpaperbox);
		rl.addView(adWhirlLayout, adWhirlLayoutParams);
	    rl.invalidate();
	}
	
	private String[] pagenum;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {		
		case ALERT_LOAD_DATA:
			dialog_load_data=new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);				
			dialog_load_data.setCancelable(true);	
			return dialog_load_data;
		case NO_DATA:
			dialog_no_data=new AlertDialog.Builder(this)
			  	       .setMessage(R.string.no_data)
			  	       .create();
			return dialog_no_data;
		case NO_SEARCH_DATA:
			dialog_no_search_data=new AlertDialog.Builder(this)
	  	       .setMessage(R.string.no_search_data)
	  	       .create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data=new AlertDialog.Builder(this)
  	                   .setMessage(R.string.no_favorite_data)
  	                   .create();
            return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data=new AlertDialog.Builder(this)
  	                   .setMessage(R.string.no_histroy_data)
  	                   .create();
            return dialog_no_history_data;
		// OK sets isflinish and calls finish again, which now exits; Cancel only closes the
		// dialog.
		case FLINISH_APP:
			return new AlertDialog.Builder(this)
	  	        .setMessage(R.string.flinishapp)
	  	        .setPositiveButton(R.string.alert_ok,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isflinish=true;
						finish();
					}
				})
	  	        .setNegativeButton(R.string.alert_cancel,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		// OK opens UploadActivity; Cancel only closes the dialog.
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.upload_title)
				.setMessage(R.string.upload_licensed)
				.setPositiveButton(R.string.alert_ok,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						Intent it=new Intent(context,UploadActivity.class);
						startActivity(it);												
					}			
				})
				.setNegativeButton(R.string.alert_cancel,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();			
				
		default:	
			break;
		}
		return null;
	}	
	
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);		
	}

	/**
	 * Inflates three four-slot page views starting at page; for page 0 the children are tagged for
	 * pages 0, 1 and 2.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view =View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	/**
	 * Parallel arrays: index j names the image and progress bar of slot j, and j is the position
	 * used in tags and messages.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Resets a page view for reuse: "view"+page tag, empty images, "_off" tags and visible
	 * progress bars, so slots of the previous page cannot match lookups for the new one.
	 */
	private void setImageTag(View view,int page) {
		view.setTag("view" + page);
		
		ImageView img;
		ProgressBar pb;
		for (int j = 0; j < imageViewIds.length; j++) {
			img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			
			pb=(ProgressBar)view.findViewById(progressBarIds[j]);
		    pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}	
	
	@Override
	public void onScreenChange(final int page, final boolean isNext) {
		AWLog.i("page:" + page+">>isNext:"+isNext);
	}	
	@Override
	public void quickScreen(final int page,final int position) {
		btn_page.setText(page + "/" + pageCount);
		
		setImageTag(viewGroup.getChildAt(0), page - 1);
        
		setImageTag(viewGroup.getChildAt(1), page);
		
		setImageTag(viewGroup.getChildAt(2), page + 1);	
		
		checkPageFill(page,0);
		checkPageFill(page - 1,1000);
		checkPageFill(page + 1,500);		
	}
	@Override
	public void scrollToNext(final int page,final int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		AWLog.i("page:" + page+">>isNext");	
		if(view_menus.getVisibility()==View.VISIBLE){
		    view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		View v = viewGroup.getChildAt(0);
		setImageTag(v, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(v, 2);
		checkPageFill(page,0);
		checkPageFill(page - 1,2000);
		checkPageFill(page + 1,1000);
	}	
	
	@Override
	public void scrollToPrev(final int page,final int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);

		View v = viewGroup.getChildAt(2);
		setImageTag(v, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(v, 0);
		checkPageFill(page,0);
		checkPageFill(page - 1,1000);
		checkPageFill(page+1,2000);
	}

	@Override
	public void onSingleTapUp(final MotionEvent e,final int page) {		
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Remote modes need the page listing in the cache; a page still loading ignores taps.
			if(!DalvonixApp.cache.containsKey(app.currURL(page)))
			        return;
			ArrayList<DalvonixWallpaper> beans=DalvonixApp.cache.get(app.currURL(page));
		    if(beans==null || beans.size()<=0)
			     return;
			// Taps on empty slots are ignored: with three wallpapers on the page, slot 3 gives 3
			// >= 3 and returns.
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=beans.size()){
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:					
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if(page>pageCount){
				return;
			}
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size()){
				return;
			}
			break;
		}
		
		// position stays -1 for any status outside the five handled above, so no activity starts.
		if(position>=0){
			Intent i=new Intent(this,PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}	
	}
	
	/**
	 * Chooses the fill route for one page by mode; time is the download delay passed through to
	 * willLoadImage.
	 */
	void checkPageFill(int page,int time){
		if((viewGroup.isOutPageRange(page))){//如果超过了pageCount或者小于0，返回
			return;
		}		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_LAUNCHER:
			fetchRemote(page,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Guards against the pager showing a page past the local list after the count has
			// shrunk.
			if(page>pageCount){
				break;
			}
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data,time));
			break;
		}		
	}
	
	/**
	 * A listing in the cache fills the slots straight away; otherwise the slots are blanked and
	 * the listing is fetched first.
	 */
	private void fetchRemote(int page,int time){//fetch remote image thumbnail list
		ArrayList<DalvonixWallpaper> beans=app.getCacheData(page);		
		if(beans==null){  			
		    //loading imageview
			for(int i=0;i<4;i++){
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page,time));			
		}else{			
			app.tpe.execute(new FillViewTask(page,  beans,time));			
		}
	}
	
	/**
	 * Fills a page from a local URL list: slots with an entry and not yet shown get a stored image
	 * or, if none is stored, a delayed download; slots past the list end are hidden.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] shown = new boolean[4];
		public FillViewWithLocalDataTask(int page,List<String> beans,int time) {
			this.page = page;
			this.beans=beans;			
			this.time=time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for (int i = 0; i < 4; i++) {
				shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}
		@Override
		public void run() {
			String url;
			Bitmap bitmap;
			for (int i = 0; i < 4; i++) {				

				if (i < beans.size()) {
					if (!shown[i]) {
						url = beans.get(i);
						// Only reads images already stored locally; a miss falls through to
						// willLoadImage, which downloads after the delay.
						bitmap = DalvonixTools.readImage(context,StringUtil.reDoUrl(url, "s240"));
						if (bitmap == null) {
							handlerShowImage(page,i,null);				
							willLoadImage(page, i,time);
						} else {
							handlerShowImage(page,i,bitmap);		
						}						
					}
				} else {
					handlerHideImage(page,i);
				}
			}
		}		
	};
	
	/**
	 * Posts the bitmap to imageHandler so worker threads never touch views directly; image may be
	 * null to blank the slot.
	 */
	void handlerShowImage(int page,int position,Bitmap image){
		Message msg=imageHandler.obtainMessage();
		msg.what=DalvonixApp.SHOW_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		msg.obj=image;
		msg.sendToTarget();
	}
	void handlerHideImage(int page,int position){
		Message msg=imageHandler.obtainMessage();
		msg.what=DalvonixApp.HIDE_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		msg.sendToTarget();
	}
	
	/**
	 * Same fill logic as FillViewWithLocalDataTask, but reads the thumbnail field of cached remote
	 * wallpapers.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;	
		private int time;
		private boolean[] shown = new boolean[4];
		public FillViewTask(int page,ArrayList<DalvonixWallpaper> beans,int time) {
			this.page = page;
			this.beans=beans;			
			this.time=time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for (int i = 0; i < 4; i++) {
				shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}
		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {						
						Bitmap bitmap = DalvonixTools.readImage(context,beans.get(i).thumbnail);		
						if (bitmap == null) {
							handlerShowImage(page,i,null);	
							willLoadImage(page, i,time);
						} else {							
							handlerShowImage(page,i,bitmap);							
						}						
					}
				} else {
					handlerHideImage(page,i);	
				}
			}
		}
	}
	
	/**
	 * Fetches one page listing, stores it in the shared cache, then schedules thumbnail downloads
	 * for the filled slots and hides the rest.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;
		public LoadImageListThread(int page,int time) {
			this.page = page;
			this.time=time;
		}
		@Override
		public void run() {
			String url = app.currURL(page);
			// runUrls holds URLs being fetched; a second request for the same URL returns at once
			// and relies on the first to fill the cache.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
			    ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);	
			    DalvonixApp.runUrls.remove(url);
			    
			    // A null or empty listing is not cached, so the slots stay blank with their
			    // progress bars and the next fill of this page fetches again.
			    if (result != null && result.size() > 0) {
			    	DalvonixApp.cache.put(url, result);
				    for (int i = 0; i < 4; i++) {
					if (i < result.size()) {			
							willLoadImage(page, i,time);
				      	} else {					
					      	handlerHideImage(page,i);	
				      	}
				    }	
			     }								
			}
		    
		}
	}
	
	/**
	 * Prunes the app's private files once there are more than ten outside the "cate_" prefix;
	 * category images with that prefix are always kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files=fileList();
		    if(files!=null && files.length>0){
		    	AWLog.i("curr cache file count :"+files.length);
		    	int count=0;		    	
		    	for(String s:files){
		    		if(!s.startsWith("cate_"))
		    		  count++;
		    	}
		    	// With twelve non-category files all twelve are deleted; with exactly ten none
		    	// are.
		    	if(count>10){
		    	    for(String s:files){
		    	    	if(s.startsWith("cate_"))
		    	    		continue;
		    	    	// Deletion happens only while the status is one of the five modes handled
		    	    	// here.
		    	    	switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_SEARCH:
						case DalvonixApp.APP_STATUS_CATEGORY:
						case DalvonixApp.APP_STATUS_LAUNCHER:	
						    deleteFile(s);
							break;
						case DalvonixApp.APP_STATUS_FAVORITE:
						case DalvonixApp.APP_STATUS_HISTORY:
							deleteFile(s);
							break;
						
						}
		    	    }
		    	}
		    }
			
		}
		
	}
	
	/**
	 * Downloads one thumbnail for one slot and posts it, unless the page has left the loading
	 * range.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;		
		public LoadImageThread(int page,int position) {
			this.page = page;
			this.position=position;
		}
		
		@Override
		public void run() {
			if((viewGroup.isOutWillLoadPageRange(page))){
				return;
			}
			String url="";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_LAUNCHER:	
				ArrayList<DalvonixWallpaper> bean=app.getCacheData(page);		
				// A remote slot without a cached listing, or past its end, keeps an empty URL.
				if(bean != null && position < bean.size())
			      url=bean.get(position).thumbnail;
				
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load delayed from a remote listing may name a slot past this list.
				List<String> local = app.getLocalPhotos();
				if (local == null || (page - 1) * 4 + position >= local.size())
					return;
				url = app.createCurrPageData(page).get(position);
				url = StringUtil.reDoUrl(url, "s240");
				break;
			}
			
			// Skips a URL that is already being downloaded by another task.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);			
		        Bitmap bitmap = DalvonixTools.cacheImage(context,url);
		        DalvonixApp.runUrls.remove(url);
		        if (bitmap != null) {
			 		// The page may have scrolled away during the download; the bitmap is then
			 		// recycled instead of posted.
			 		if((viewGroup.isOutWillLoadPageRange(page))){
					        bitmap.recycle();
					}else
						    handlerShowImage(page,position,bitmap);	
				}
			}
		}
	}
	
	/**
	 * Background start-up task: records an open event, loads app properties and, when set up,
	 * waits and then decides whether to post a notification recommending another app.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes returned by doInBackground and dispatched in onPostExecute.
		 */
		final static int ALREADY_INSTALL=1;	
		final static int NEED_UPDATE=2;
	    final static int NEED_INSTALL=3;
	    final static int NET_ERROR=4;
	    final static int NO_ALERT=5;
	    
		@Override
		protected Integer doInBackground(Integer... params) {
				
			//users +1
			tracker.trackEvent(
					"sys", // Category
					"Open app", // Action
					"Open Application:"+DalvonixApp.APPNAME, // Label
					-1);       // Value
			
			// Its response is not used here.
			HttpUtils.requestXML("http://status.example/status.php");			

			//data and ads
			DalvonixProp result = DataCenter.loadAppProp();		
			if(result==null){
				return NET_ERROR;
			}
			// The share title and description stored here are what the share menu item reads.
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
						
			//check alert time is set >0
			if(result.getRecoment_alert_time()<=0)
			    return NO_ALERT;
			// The icon is cached now so onPostExecute can read it back when building the
			// notification.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,result.getRecommend_app_icon());
			if(bitmap==null)
				return NET_ERROR;
			//sleep for the alert time (seconds)
			try {
				// The alert time is in seconds; 30 gives a 30000 ms wait, spent on the task's
				// background thread.
				Thread.sleep(1000L*result.getRecoment_alert_time());
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}

			//check app installed?
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which is
				// how NEED_INSTALL is chosen.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);										
				return ALREADY_INSTALL;
				
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}		
		
		@Override
		protected void onPostExecute(Integer result) {
			// Only NEED_INSTALL and NEED_UPDATE post a notification; the other codes just log.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");		
				return;
			case NEED_INSTALL:
			case NEED_UPDATE:
				
				tracker.trackPageView("/viewAlertView");	
				DalvonixProp prop=app.getProp();
				//show alert view
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
				// Builds a custom RemoteViews notification from the stored properties; auto-cancel
				// removes it once tapped.
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());	
				notification.flags |= Notification.FLAG_AUTO_CANCEL;// 让通知可清除
				
				// Builds a store details link for the recommended package with an encoded referrer
				// naming this app as the source.
				StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri=Uri.parse(sb.toString());
	        	Intent it = new Intent(Intent.ACTION_VIEW,uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);				
				notification.contentIntent=contentIntent;			
				// A fixed notification id, so a later recommendation replaces this one.
				nm.notify(R.layout.notification, notification);
				return;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * Computes pageCount for the current mode, builds the page-picker labels and rebuilds the
	 * pager at page 1, or signals FLINISH_APP when there are no pages.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			// Shows the loading dialog; onPostExecute dismisses it.
			showDialog(ALERT_LOAD_DATA);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_LAUNCHER:		
				String url = app.currURL(0);	
				// Remote counts are cached per page-0 URL only when positive, so a failed or empty
				// count is asked for again next time.
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount=DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if(pageCount>0){
			    	    DalvonixApp.pageCache.put(url, pageCount);
			        }
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:	
				ArrayList<String> localTemp=app.getDb().showPhoto(app.getStatus(), null);				
				if(localTemp!=null && localTemp.size()>0){
					app.setLocalPhotos(localTemp);
					// Ceiling of size/4: 9 photos give (9-1)/4+1 = 3 pages, 4 photos give 1 page.
					pageCount=(localTemp.size()-1)/4+1;
				}else{
					pageCount=0;
				}
				break;
			}
			
			if (pageCount > 0) {
				pagenum=new String[pageCount];
				String page=getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i]=page+" "+(i+1);
				}
				// jumpToPage touches views, so it runs in onProgressUpdate on the UI thread.
				publishProgress(0);				
			} else {
				// Zero pages reach the handler, which shows the empty-data dialog for the current
				// mode.
				handler.sendEmptyMessage(FLINISH_APP);
			}			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			//init viewgroup with page count
			jumpToPage(1);		
		}
	    
		@Override
		protected void onPostExecute(Boolean result) {
			if(dialog_load_data!=null && dialog_load_data.isShowing()){
				dialog_load_data.dismiss();
		   }
		}
	}
	
	

	/**
	 * Shows the category list in stages: the current static lists first, then the downloaded
	 * sections, then each cover image as it arrives.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY=0;
		public final int SHOW_CATEGORY=1;
		public final int SHOW_CATEGORY_IMAGE=2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;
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
			// The list shows whatever static entries exist before any network work.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section means the list was already downloaded, so the fetch is
			// skipped.
			if(DalvonixApp.categoryTag.size()>1)
				return true;
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The sections are grouped in copies here, and the copies replace the static lists
				// the adapter shows on the UI thread (SHOW_CATEGORY).
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				childs = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if(!tags.contains(section))
					  tags.add(section);
					// tags and childs grow in step, so a section's index also indexes its list;
					// with tags [A] and one list, a new section B gets index 1 equal to the list
					// count and starts a new list.
					int posi = tags.indexOf(section);
					if (posi < childs.size()) {
						childs.get(posi).add(dalvonixCategory);
					} else {
						ArrayList<DalvonixCategory> cs = new ArrayList<DalvonixCategory>();
						cs.add(dalvonixCategory);
						childs.add(cs);
					}
				}

				publishProgress(SHOW_CATEGORY);

				ArrayList<DalvonixCategory> acs;
				for (int i = 0; i < childs.size(); i++) {
					acs = childs.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History entries have no cover to fetch.
						if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))
					    	continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,url);//读取图片
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// The copied lists hold the same category objects as the static lists
							// after SHOW_CATEGORY, so setting the bitmap and notifying the adapter
							// shows the cover.
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				myAdapter=new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				return;
			// Replaces the static lists on the UI thread and rebuilds both adapters; the section
			// gallery appears only with more than two sections and is hidden otherwise.
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childs);
				galleryAdapter=new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				if(DalvonixApp.categoryTag.size()>2)
				  categallery.setAdapter(galleryAdapter);	
				else
				  categallery.setVisibility(View.GONE);
				
				myAdapter=new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}			
				return;
			case SHOW_CATEGORY_IMAGE:		
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
		}

	}
	

}
