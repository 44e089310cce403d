/*
 * Runs the main wallpaper browser: a full-screen pager of three page views with four thumbnail
 * slots each, plus a ViewFlipper that toggles to a category list. The status held in DalvonixApp
 * (launcher, category, search, favorites, history) decides where data comes from: remote image
 * lists cached in DalvonixApp.cache and pageCache, or the local photo list from the database.
 * changeAppStatus starts LoadPageCountTask, whose result calls jumpToPage(1). The pager callbacks
 * retag recycled page views and call checkPageFill, which queues runnables on app.tpe. Those
 * runnables change no views themselves; they post SHOW, HIDE and WILL_DOWNLOAD messages to
 * imageHandler. imageHandler finds slots by their tags "page_slot_off" and flips them to "_on"
 * once filled, and DalvonixApp.runUrls is checked so that a URL already being fetched is skipped.
 */
package com.dalvonix.foodwallpapers;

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
import com.dalvonix.foodwallpapers.adapter.MyAdapter;
import com.dalvonix.foodwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.foodwallpapers.data.DalvonixCategory;
import com.dalvonix.foodwallpapers.data.DalvonixProp;
import com.dalvonix.foodwallpapers.data.DalvonixWallpaper;
import com.dalvonix.foodwallpapers.ui.MyViewGroup;
import com.dalvonix.foodwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DalvonixTools;
import com.dalvonix.foodwallpapers.util.HttpUtils;
import com.dalvonix.foodwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the screen-change listener of MyViewGroup in initMainView, and as the click
 * listener of every button wired in initView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener{
	/** action menu ids */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	
	/**
	 * Values handed to app.setUrlType to pick the listing order. LATEST is set on launch and
	 * whenever a category is picked; the three tab buttons switch among them.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	
	/**
	 * Index j in both arrays is slot j of a page view (0 to 3). setImageTag tags the ImageView and
	 * ProgressBar of the same slot with matching page and slot numbers.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3};
	
	private Context context;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	/**
	 * Kept apart from the dialog ids below (1 to 6) because all of them go through the same
	 * showDialog and onCreateDialog switch.
	 */
	private static final int UPLOAD_DIALOG = 7;

	public static EditText searchtext;
	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;
	private TextView popularbutton,latestbutton,randombutton,btn_page;
	private ExpandableListView catelist;
	private ProgressBar press_load_category;
	private MyAdapter myAdapter;
	private ImageButton searchbutton ;
	private ImageView showmenu;
	private RelativeLayout searchview;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	
	private DalvonixApp app;
	
	public GestureDetector mGestureDetector;
	
	public RelativeLayout view1;
	public RelativeLayout view2;
	
	/**
	 * Scheduled in startJob only when a network is present, and cancelled in onDestroy.
	 */
	Timer timer = new Timer();// clears cached files
	
	MyViewGroup viewGroup;
	
	/**
	 * Created on the main thread while the activity is built, so its messages run there; pool
	 * threads post to it instead of touching views.
	 */
	Handler imageHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:// load image
				final int h_load_image_page = msg.arg1;
				final int h_load_image_position = msg.arg2;
				//judge current position is in range
				if(!viewGroup.isOutPageRange(h_load_image_page)){
					if(!viewGroup.isOutWillLoadPageRange(h_load_image_page))
					app.tpe.execute(new LoadImageThread(h_load_image_page,h_load_image_position));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:// show image
				final Bitmap bitmap = (Bitmap)msg.obj;
				// A null bitmap only clears the slot's image. Its progress bar and "_off" tag
				// stay, so a later download can still fill it.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:// hide image
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
			
		};
	}; 
	
	/** total number of pages */
	public int pageCount;
	/**
	 * Lets finish() really close the activity; only the network-error dialog and the confirmed
	 * exit dialog set it.
	 */
	private boolean isflinish = false;
	/**
	 * Labels for the page picker dialog, one per page, rebuilt each time a positive page count
	 * loads.
	 */
	private String[] pagenum;

	public Animation fade_in, fade_out;

	/** dialog ids */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	/**
	 * Also the message code LoadPageCountTask sends to handler when no pages exist. There it shows
	 * a no-data dialog, not the exit dialog.
	 */
	public static final int FLINISH_APP = 3;
	

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker started here is flushed with dispatch() in startJob and onDestroy, and
		// stopped in onDestroy.
		tracker.start("UA-00000000-0", this);
		
		app = (DalvonixApp) this.getApplication();
		// Both window changes must come before setContentView, because requestWindowFeature throws
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		setContentView(R.layout.wallpaperbox);
		
		// View setup must finish before changeAppStatus, since the status switch reads searchtext
		// and the buttons, and the page load it starts fills viewGroup.
		initView();//initial main view
		initAdView();//set adWhirl
		initAnimation();//set animation
		initMainView();
		
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}
	
	/**
	 * Switches the browsing mode and restarts loading. An empty search is refused before the
	 * status changes, so the previous mode stays. Otherwise the switch runs even when the status
	 * is unchanged, so picking the same mode again reloads it.
	 */
	private void changeAppStatus(int status){
		if(status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length()==0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if(app.getStatus() != status){
			app.setStatus(status);
		}
		
		switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:// startup
				// Launcher mode resets both the listing order and the list URL to their defaults,
				// dropping any category chosen earlier.
				app.setUrlType(LATEST);//set default image url
				app.setCurrUrl(getString(R.string.default_url));//set default image list page
				startJob();
				break;
			case DalvonixApp.APP_STATUS_SEARCH:// search
				if(searchtext.getText().length()==0){
					tolMessage(getString(R.string.input_not_null));
				}else{
					tracker.trackEvent("Clicks","Search",searchtext.getText().toString(), 0);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);  
					buttonCheck(3);//reset category buttons
					// The integer argument is not read; the task decides from app.getStatus().
					new LoadPageCountTask().execute(0);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:// favorites
				buttonCheck(3);//reset category buttons
				new LoadPageCountTask().execute(0);
				break;
			case DalvonixApp.APP_STATUS_HISTORY:// history
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
				break;
			case DalvonixApp.APP_STATUS_CATEGORY:// category
				new LoadPageCountTask().execute(0);
				break;
				
		}
	}
	
	/**
	 * Method Description:check network connection and start loading
	 */
	private void startJob() {

		// Check network connect----------

		ConnectivityManager connec = (ConnectivityManager) WallpapersBoxActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the dialog's button sets isflinish, so finish() closes the activity
		// instead of asking for confirmation.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(
					WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {// net is success

			tracker.dispatch();
			// cache files's clearer will run every minute
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first run comes 60 s after scheduling, then every 60 s on the timer's own
			// thread.
			timer.schedule(task, 60000, 60000);

			new LoadPageCountTask().execute(0);

			// Runs beside the page count load. It fills the share text used by the share menu item
			// and may post a recommendation notification.
			new InitAppTask().execute(0);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		
		AWLog.i("onDestory...");
		if(timer != null){
			// Stops CacheFileMonitorTimer so that it no longer deletes files once the activity is
			// gone.
			timer.cancel();
		}
	}
	
	/**
	 * page is 1-based, while MyViewGroup takes a 0-based index. The old children are dropped and
	 * three fresh views are tagged for pages page-1, page and page+1; for page 1 that is pages 0,
	 * 1 and 2.
	 */
	void jumpToPage(int page){
		viewGroup.initPage(page - 1,pageCount);
		viewGroup.removeAllViews();
			addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}
	
	/**
	 * Blanks a slot that has no wallpaper, for example slots 2 and 3 on a page holding two. It
	 * looks up the "_off" tags, so a slot already showing an image ("_on") is left alone.
	 */
	private void onHideImage(final int page, final int position) {
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page +"_" + position +"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if(imageview == null || pbview==null){
			return;
		}
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}
	
	/**
	 * With a bitmap, this hides the progress bar and retags the slot "_on". From then on the fill
	 * tasks skip the slot, and later show and hide messages no longer find it.
	 */
	private void onShowImage(final int page,final  int position, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page +"_" + position +"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if(imageview == null || pbview==null){
			return;
		}
		
		if(bitmap!=null){
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
		}else{
			imageview.setImageBitmap(null);
		}
	}
	
	
	
	/**
	 * Menu
	 * 
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share)
		.setAlphabeticShortcut('S');
		
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			Intent setting = new Intent(this, SettingActivity.class);
			startActivity(setting);
			return true;
		case MENU_SHARE:
			// The share title is set by InitAppTask; until then this item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			    shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
			    shareIntent.setType("text/plain");
			    startActivity(shareIntent);
			}
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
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
			// Opens the search bar and hides the page button, the menu toggle and the menu bar
			// while it shows.
			searchview.setVisibility(View.VISIBLE);
			if(btn_page.getVisibility()==View.VISIBLE){
				btn_page.setVisibility(View.GONE);
				}
			if(showmenu.getVisibility()==View.VISIBLE){
				showmenu.setVisibility(View.GONE);
				}
			if(view_menus.getVisibility()==View.VISIBLE){
				view_menus.setVisibility(View.GONE);
			}

			return true;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Posts a download request for one slot after time ms. The callers pass 0 for the current page
	 * and 500 to 2000 for its neighbours, so the page on screen loads first.
	 */
	private void willLoadImage(int page, int posi, int time){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);

	}
	
	/**
	 * Method Description:initial animation
	 */
	public void initAnimation(){
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(	view_menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(	view_menus.getVisibility() != View.VISIBLE){
					view_menus.setVisibility(View.VISIBLE);
				}
				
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
				if(	view_menus.getVisibility() == View.VISIBLE){
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int clickButton = v.getId();
		switch(clickButton){
			
		case R.id.tags:
			// The task first shows the categories DalvonixApp already holds, and fetches from the
			// network only while at most one group exists.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
			
		case R.id.latest:
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			// Each tab sets its order; CATEGORY status then reloads the page count for the current
			// URL and jumps to page 1.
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
			// Picking entry which (0-based) jumps to page which+1; for example, the third label
			// goes to page 3.
			new AlertDialog.Builder(this)
        	.setTitle(R.string.page_num)
        	.setIcon(R.drawable.book)
        	.setItems(pagenum, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	jumpToPage((which+1));
                }
        	})
        	.show();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		default:
			break;
		}
		
	}
	
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	private void initView(){
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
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
		
		showmenu = (ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		btn_page = (TextView)findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Group and child positions index DalvonixApp.categoryChild directly. The list adapter is
		// built on the same lists, so the positions line up.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
				
				// The two local collections are matched by literal title and switch to a
				// database-backed mode. Any other entry becomes the remote list URL, with LATEST
				// order and the latest tab highlighted.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);//set default image url
					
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
				// The gallery adapter is built on DalvonixApp.categoryTag, the same list as the
				// groups, so a gallery position is a group position.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}
		});
		
	}


	/**
	 * Highlights one of the three order tabs in white on the selected background. Any other id
	 * falls to the default branch, which deselects all three.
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
			break;
		}
		
	}
	
	@Override
	public void finish() {
		if(isflinish==true){	
				app.getDb().dbHelper.close();	
				super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
	
	}
	// Adwhirl

	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		final float DENSITY = getResources().getDisplayMetrics().density;
		final int ADWHIRL_WIDTH = (int) (320 * DENSITY + 0.5f);
		final int ADWHIRL_HEIGHT = (int) (52 * DENSITY + 0.5f);

		// Create the LayoutParams object.
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ADWHIRL_WIDTH, ADWHIRL_HEIGHT);

		// Set rules.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	
		
	}
	GoogleAnalyticsTracker tracker;


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(this.getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;

			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.flinishapp)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Setting the flag first lets the second finish() call pass its check and
						// close.
						isflinish = true;
						finish();
					}
				})
				.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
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

		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)  
			.setTitle(R.string.upload_title)  
			.setMessage(R.string.upload_licensed)  
			.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				// Starts UploadActivity only after the user accepts the upload licence text.
				Intent it = new Intent(context, UploadActivity.class);  
				startActivity(it); 
			}  
			})  
			.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
			            }  
			}).create();
			break;
		}
		return dialog;
	}
   
	
	private void initMainView(){
		viewGroup = (MyViewGroup)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}
	
	/**
	 * Appends three freshly inflated page views for pages startIndex to startIndex+2. jumpToPage
	 * calls this right after removeAllViews, so the pager then holds three children, which
	 * scrollToNext and scrollToPrev reuse.
	 */
	public void addChild(int startIndex){
		for(int i=startIndex;i < startIndex+3;i++){
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			
			viewGroup.addView(view);
		}	
	}
	
	/**
	 * Resets a page view to the loading state. The view is tagged "view"+page, and each slot gets
	 * tag page_j_off and a visible progress bar; for example, page 3 slot 2 gets "3_2_off" and
	 * "pb_3_2_off". Every later lookup goes by these tags.
	 */
	private void setImageTag(View view, int page){
		view.setTag("view" + page);
		for(int j=0;j<imageViewIds.length;j++){
			ImageView img = (ImageView)view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar)view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only logs; loading in this class runs from quickScreen, scrollToNext and scrollToPrev.
	 */
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}
	
	/**
	 * Retags all three children for pages page-1, page and page+1 and refills them. The current
	 * page fills at once, the next after 500 ms and the previous after 1000 ms.
	 */
	public void quickScreen(int page, int position){
		btn_page.setText(page + "/" + pageCount);
		//------------------
		setImageTag(viewGroup.getChildAt(0), page-1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page+1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	/**
	 * Moving forward recycles child 0 as the new page+1 at the end. Going to page 5, the child
	 * that showed page 3 is retagged 6, leaving pages 4, 5, 6. Pages 4 and 5 keep their images
	 * because the fill tasks skip "_on" slots.
	 */
	public void scrollToNext(int page, int position){
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		
		View view = viewGroup.getChildAt(0);
			setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
		
	}
	
	/**
	 * Mirror of scrollToNext: child 2 is retagged page-1 and moved to the front, and the previous
	 * page is fetched before the next.
	 */
	public void scrollToPrev(int page, int position){
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		
		View view = viewGroup.getChildAt(2);
			setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	
	}
	
	/**
	 * Maps the tap to a slot from 0 to 3 and opens PhotoActivity on it. Remote modes need the
	 * page's list in DalvonixApp.cache and the slot within its length. Local modes need the page
	 * within pageCount and the slot within that page's slice, so slot 3 on a page of three opens
	 * nothing.
	 */
	public void onSingleTapUp(MotionEvent e, int page){
		int position = -1;
		
		int appStatus = app.getStatus();
		switch (appStatus) {
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:	
			if(DalvonixApp.cache.containsKey(app.currURL(page))){
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
				if(beans!=null && beans.size() > 0){
					//1(0) 2(1) 
					//3(2) 4(3)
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
			if(page > pageCount){
				return;
			}
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());	
			if(position>=data.size()){
				return;
			}			
			break;
		}
		

		// Any status not handled above leaves position at -1, so nothing opens.
		if(position >= 0){
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
		
	}
	
	/**
	 * Method Description:check pages current images are ready
	 * @param page
	 */
	void checkPageFill(int page, int time){
		if(!viewGroup.isOutPageRange(page)){
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:	
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				if(page > pageCount){
					break;
				}
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			}
		}
	}
	
	/**
	 * With no cached list for the page, the four slots are cleared and the list is fetched first.
	 * With a cached list, the slots are filled from it straight away.
	 */
	private void fetchRemote(int pageNumber,int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(pageNumber);
		if (beans == null) {
			// set empty bitmap
			for (int j = 0; j < 4; j++) {
				onShowImage(pageNumber, j, true, null);// set empty bitmap
			}
			// loads the image list, then schedules loading of its images
			app.tpe.execute(new LoadImageListThread(pageNumber, time));
		}else{
			app.tpe.execute(new FillViewTask(pageNumber, beans, time));
		}
	}
	
	/**
	 * Fills the four slots of one page from its remote list. Slots already "_on" are skipped, and
	 * a slot whose readImage returns a bitmap is shown at once. The rest are cleared and queued
	 * for download after time ms, and slots past the list end are hidden.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private ImageView[] onViews = new ImageView[4];
		public FillViewTask(int page,
				ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the "_on" lookups read the view tree here.
			for(int i=0;i<4;i++){
				onViews[i] = (ImageView)viewGroup.findViewWithTag(page +"_" + i +"_on");
			}
		}
		@Override
		public void run() {
			// Runs on a pool thread. Every view change goes through imageHandler messages, and the
			// "_on" lookups were made in the constructor.
			for(int i=0;i<4;i++){
				if(i < beans.size()){
					ImageView imageview = onViews[i];
					if(imageview != null){
						continue;
					}
					Bitmap image = DalvonixTools.readImage(context, beans.get(i).thumbnail);
					if(image == null){
						handlerShowImage(page, i, (Bitmap)null);
						willLoadImage(page, i, time);
					}else{
						handlerShowImage(page, i, image);
					}
				}else{
					handlerHideImage(page, i);
				}
				
			}
		}
		
	}
	
	/**
	 * Same slot filling as FillViewTask, but from local photo URLs. Each URL goes through
	 * StringUtil.reDoUrl with "s240", the same form LoadImageThread downloads in these modes.
	 */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private List<String> beans;
		private int time;
		private ImageView[] onViews = new ImageView[4];
		public FillViewWithLocalDataTask(int page, List<String> beans,int time){
			this.page = page;
			this.beans = beans;
			this.time = time;
			for(int i=0;i<4;i++){
				onViews[i] = (ImageView)viewGroup.findViewWithTag(page +"_" + i +"_on");
			}
		}
		
		@Override
		public void run() {
			for(int i=0;i<4;i++){
				if(i < beans.size()){
					ImageView imageview = onViews[i];
					if(imageview != null){
						continue;
					}
					String url = beans.get(i);
					Bitmap image = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
					if(image == null){
						handlerShowImage(page, i, (Bitmap)null);
						willLoadImage(page, i, time);
					}else{
						handlerShowImage(page, i, image);
					}
				}else{
					handlerHideImage(page, i);
				}
			}
		}
	}
	
	/**
	 * Downloads the image list for one page unless its URL is already in runUrls. A non-empty
	 * result goes into DalvonixApp.cache, where the tap handler reads it, and its slots are queued
	 * or hidden. A null or empty result stores nothing, so the next checkPageFill fetches again.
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
			String url = app.currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				
				// Removed on both outcomes, before caching, so a retry after a failed fetch is not
				// blocked.
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url,result);
					for(int i=0;i<4;i++){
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
	 * Downloads one slot's thumbnail on a pool thread, checking the page range both before and
	 * after the download.
	 */
	private class LoadImageThread implements Runnable {

		private int page;

		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if(!viewGroup.isOutWillLoadPageRange(page)){
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:	
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Slot position of page p is entry (p-1)*4+position of the local list; for
					// example, page 2 slot 1 is entry 5.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = app.createCurrPageData(page).get(position);
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}
				// A URL already being fetched is not fetched again; this request just ends.
				if(!DalvonixApp.runUrls.contains(url)){
					DalvonixApp.runUrls.add(url);
					
					Bitmap image = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url);
					
					DalvonixApp.runUrls.remove(url);
					if(image != null){
						// The page scrolled out of range during the download, so the bitmap is
						// freed instead of shown.
						if(viewGroup.isOutWillLoadPageRange(page)){
							image.recycle();
						}else{
							handlerShowImage(page, position, image);
						}
					}
				}
			}
		}
	}

	/**
	 * Called from pool threads; imageHandler handles the message in its SHOW_IMAGE case on the
	 * main thread.
	 */
	void handlerShowImage(int page, int position, Bitmap image){

		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	void handlerHideImage(int page, int position){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}
	
	/**
	 * Shows the category list at once from the shared lists in DalvonixApp. If those hold at most
	 * one group, it fetches categories, groups them by section, publishes the new lists, and
	 * downloads each cover, refreshing the list after every cover that loads.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tagList;
		private ArrayList<ArrayList<DalvonixCategory>> childList;
		
		@Override
		protected void onPreExecute() {// on pre execute main thread
			press_load_category.setVisibility(View.VISIBLE);
		}

		// on execute back thread
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Shows what is already loaded before any network work; onProgressUpdate builds the
			// adapters on the main thread.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			if(DalvonixApp.categoryTag.size() > 1){
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas == null || datas.size() <= 0) {
				return true;
			}

			// The sections are gathered in copies; SHOW_CATEGORY puts them into the shared lists on
			// the main thread, where the list adapter reads them.
			tagList = new ArrayList<String>(DalvonixApp.categoryTag);
			childList = new ArrayList<ArrayList<DalvonixCategory>>();
			for (ArrayList<DalvonixCategory> cs : DalvonixApp.categoryChild) {
				childList.add(new ArrayList<DalvonixCategory>(cs));
			}
			ArrayList<DalvonixCategory> item;
			// initial name and tag of group
			for (DalvonixCategory dalvonixCategory : datas) {
				String section = dalvonixCategory.getSection();
				// set title of group,array
				if (!tagList.contains(section)) {
					tagList.add(section);
				}
				// A group's index in tagList equals its index in childList. Sections A, B, A put
				// the first and third category in A's group, and a section new to tagList gets a
				// new child list appended.
				int posi = tagList.indexOf(section);

				// check array by position,if team not exist,add else set to
				// item.
				if (posi < childList.size()) {
					item = childList.get(posi);
				} else {
					item = new ArrayList<DalvonixCategory>();
					childList.add(item);
				}
				item.add(dalvonixCategory);
			}

			publishProgress(SHOW_CATEGORY);

			for(int i=0;i<childList.size();i++){
				ArrayList<DalvonixCategory> acs = childList.get(i);
				
				for(int j=0;j<acs.size();j++){
					DalvonixCategory ac = acs.get(j);
										
					if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())){
						continue;
					}
					
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
					if (bitmap != null) {
						// SHOW_CATEGORY hands these very inner lists to DalvonixApp.categoryChild,
						// so ac is the object the adapter shows once notifyDataSetChanged runs.
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tagList);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childList);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery appears only with three or more groups.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// the category list is rebuilt as well
			case SHOW_DEFAULT_CATEGORY:// first show set
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);// default open
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows a loading dialog and works out pageCount for the current status in the background. It
	 * then either jumps to page 1 or posts FLINISH_APP to handler for a no-data dialog; the
	 * loading dialog is dismissed either way.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected void onPreExecute() {//before
			showDialog(ALERT_LOAD_DATA);
		}
		
		@Override
		protected Boolean doInBackground(Integer... prams) {
		
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:	
				String url = app.currURL(0);
				// Only positive counts go into pageCache, so a failed or empty count is asked
				// again next time.
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if(pageCount > 0){
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				//db query
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if(localTemp!=null && localTemp.size()>0){
					// Stored for createCurrPageData and LoadImageThread; an empty result leaves
					// the earlier list in place.
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (8/4)+1 = 3 pages, and 8
					// give (7/4)+1 = 2.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				}else{
					pageCount = 0;
				}
				break;
			}

			if(pageCount>0){
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for(int i=0;i<pageCount;i++){
					pagenum[i] = page + " " + (i + 1);
				}
				
				// jumpToPage must run on the main thread, so it goes through onProgressUpdate.
				publishProgress(0);
			}else{
				// handler was created on the main thread, so the no-data dialog is shown there.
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
			if(dialog_load_data!=null && dialog_load_data.isShowing()){
				dialog_load_data.dismiss();
			}
		}
		
	}
	
	/**
	 * Runs on the Timer thread every minute. Files named with the "cate_" prefix are kept. Once
	 * the app's files directory holds more than ten other files, each of those is deleted while
	 * the status is one of the five listed. For example, twelve thumbnails and three cate_ files
	 * leave only the three.
	 */
	class CacheFileMonitorTimer extends TimerTask{
		@Override
		public void run() {
			String[] files = fileList();
			if(files == null || files.length<=0){
				return;
			}
			AWLog.i("curr cache file count :" + files.length);
			int count = 0;
			//exclude cate_ start with filename
			for (String f : files){
				if(!f.startsWith("cate_")){
					count++;
				}
			}
			if(count>10){
				//delete
				for (String f : files){
					if(f.startsWith("cate_")){
						continue;
					}
					switch (app.getStatus()) {
					case DalvonixApp.APP_STATUS_CATEGORY:
					case DalvonixApp.APP_STATUS_LAUNCHER:
					case DalvonixApp.APP_STATUS_SEARCH:	
						deleteFile(f);
						break;
					case DalvonixApp.APP_STATUS_FAVORITE:
					case DalvonixApp.APP_STATUS_HISTORY:
						deleteFile(f);
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Runs on the main thread. FLINISH_APP shows the no-data dialog for the current status, and
	 * 2000 ms later HIDE_DIALOG dismisses it. HIDE_DIALOG then either flips viewFlipper or, for
	 * search, puts focus back in the search field.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//judge different status to show message
			case FLINISH_APP:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:	
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
					break;
					
				}
				Message msgDialog = handler.obtainMessage();
				msgDialog.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msgDialog, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					if(dialog_no_data!=null){
						dialog_no_data.dismiss();
						viewFlipper.showNext();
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
				case DalvonixApp.APP_STATUS_SEARCH:	
					if(dialog_no_search_data!=null){
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				}
				
			}
			
		}
	};
	
	/**
	 * Loads app properties once at start and stores the share texts. If a recommendation delay is
	 * set and its icon downloads, it waits that many seconds in the background and posts a
	 * notification unless the recommended package is installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... prams) {
			tracker.trackEvent("sys", "Open app", "Open Application:"+ DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
			
			DalvonixProp result = DataCenter.loadAppProp();
			
			if (result == null) {
				return NET_ERROR;
			}
			
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			
			if(result.getRecoment_alert_time() <=0){
				return NO_ALERT;
			}
			
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result
					.getRecommend_app_icon());

			if (bitmap == null) {
				return NET_ERROR;
			}

			try {
				// The delay is in seconds, so 30 becomes 30000 ms; sleeping here keeps the wait
				// off the main thread.
				Thread.sleep(result.getRecoment_alert_time() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which leads to NEED_INSTALL.
				getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				return ALREADY_INSTALL;

			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}

			return NEED_INSTALL;
		}

		protected void onPostExecute(Integer result) {
			
			switch (result.intValue()) {

			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;

			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();

				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System
						.currentTimeMillis());

				// The custom layout's icon is read back from the same URL that cacheCategoryImage
				// fetched in doInBackground.
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop
								.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // The referrer value is URL-encoded so that its source, medium and campaign fields
                // travel as one query parameter.
                StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
                sb.append(prop.getRecommend_app());
                sb.append("&referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
                sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
                Uri uri = Uri.parse(sb.toString());
                Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
                
                
                PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0,
						it1, 0);

                notification.contentIntent = contentIntent;

				// Using the layout id as the notification id makes a later notice replace this
				// one.
				nm.notify(R.layout.notification, notification);
				
				break;
			
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
			}

		}
	}

	
}
