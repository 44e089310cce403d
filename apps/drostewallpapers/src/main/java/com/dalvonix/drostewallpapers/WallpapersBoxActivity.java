/*
 * Main browsing screen: wallpapers are shown four thumbnails per page in a pager (MyViewGroup)
 * that holds three recycled page views. An app-wide status (launcher, search, category, favorites,
 * history) picks the source: remote listings cached in DalvonixApp's static maps by URL, or local
 * photo lists from the database. changeAppStatus starts LoadPageCountTask, which sets pageCount
 * and jumps to page 1. Scroll callbacks retag the page views and call checkPageFill, which queues
 * fill and download runnables on app.tpe. Those runnables post SHOW, HIDE and WILL_DOWNLOAD
 * messages to imageHandler instead of touching views, and slots are found by string tags.
 */
package com.dalvonix.drostewallpapers;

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
import com.dalvonix.drostewallpapers.adapter.MyAdapter;
import com.dalvonix.drostewallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.drostewallpapers.data.DalvonixCategory;
import com.dalvonix.drostewallpapers.data.DalvonixProp;
import com.dalvonix.drostewallpapers.data.DalvonixWallpaper;
import com.dalvonix.drostewallpapers.ui.MyViewGroup;
import com.dalvonix.drostewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;
import com.dalvonix.drostewallpapers.util.HttpUtils;
import com.dalvonix.drostewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * MyViewGroup reports 1-based page numbers through the OnScreenChangeListener callbacks below.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
    private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Four image slots per page; the array index is the slot position used in tags, in
	 * get4Position results and in list offsets.
	 */
	static final int[] imageViewIds = {R.id.img0,R.id.img1,R.id.img2,R.id.img3};
    /**
     * Progress bars in the same slot order as imageViewIds; each spinner stays up until its slot
     * gets a bitmap or is hidden.
     */
    static final int[] progressBarIds = {R.id.process0, R.id.process1, R.id.process2, R.id.process3};
    /**
     * Suffix strings handed to app.setUrlType by the latest, popular and random buttons.
     */
    private static final String LATEST = "_LATEST";
    private static final String POPULAR = "_POPULAR";
    private static final String RANDOM = "_RANDOM";
    /**
     * Ids shared by showDialog/onCreateDialog; FLINISH_APP is also the message code
     * LoadPageCountTask sends to handler when a listing is empty.
     */
    public static final int ALERT_LOAD_DATA=1;
    public static final int NO_DATA=2;
    public static final int FLINISH_APP=3;
    public static final int NO_SEARCH_DATA=4;
    public static final int NO_FAVORITE_DATA=5;
    public static final int NO_HISTORY_DATA=6;
    /**
     * Written by LoadPageCountTask on its worker thread and read on the UI thread; 0 means the
     * current listing is empty.
     */
    public int pageCount;
    private MyGalleryAdapter mAdapter;
    private MyAdapter myAdapter;
    private Context context;
    MyViewGroup viewGroup;
    
    private TextView popularbutton;
    private TextView latestbutton;
    private TextView randombutton;
    private ImageButton searchbutton;
    private ImageView showmenu;
    private TextView btn_page;
    private ProgressBar press_load_category;
    private ViewFlipper viewFlipper;
    private LinearLayout view_menus;
    public RelativeLayout view1,view2;
    private RelativeLayout searchview;
    public static EditText searchtext;
    private ExpandableListView catelist;
	private Gallery categallery;
	/**
	 * Labels for the page-picker dialog, rebuilt only when a count above 0 loads, so an empty
	 * result keeps the previous labels.
	 */
	private String[] pagenum;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public Animation fade_in; 
	public Animation fade_out;
	private DalvonixApp app;
	public GestureDetector mGestureDetector;
	/**
	 * Started by startJob to trim cached files every minute; cancelled in onDestroy.
	 */
	Timer timer=new Timer();
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; worker runnables
	 * reach the views only through this handler.
	 */
	Handler imageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                    int page = msg.arg1;
                    // The message was delayed, so the user may have scrolled away; pages outside
                    // the pager or preload range are dropped.
                    if(viewGroup.isOutPageRange(page)||viewGroup.isOutWillLoadPageRange(page)){
                        return;
                    }
                    // The download runs on the pool; LoadImageThread checks the range again,
                    // because the pool may start it later.
                    app.tpe.execute(new LoadImageThread(page,msg.arg2));
                    break;
                case DalvonixApp.SHOW_IMAGE:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap clears the slot image but leaves its spinner showing.
                    onShowImage(msg.arg1, msg.arg2, (bitmap==null), bitmap);
                    break;
                case DalvonixApp.HIDE_IMAGE:
                    onHideImage(msg.arg1, msg.arg2);
                    break;
            }
        }
    };
    
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		// Tracking runs for the activity's life: events are dispatched in startJob and onDestroy,
		// and stopped in onDestroy.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		
		app=(DalvonixApp) getApplication();
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Order matters: views must exist before the ad banner is added to the root layout, and
		// the pager listener must be set before changeAppStatus can trigger jumpToPage.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		
		// Launcher status resets the listing and goes through startJob, which checks connectivity
		// first.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}
	
	// status: 1 default, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int status){
		// An empty search is refused before the status changes, so the shown list keeps its status.
		if(status==DalvonixApp.APP_STATUS_SEARCH&&searchtext.getText().length()==0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored on the shared app object, where LoadPageCountTask, checkPageFill
		// and the image threads read it later.
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launcher always starts from the default URL with the latest ordering.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if(searchtext.getText().length()==0){
			    tolMessage(getString(R.string.input_not_null));
			    return;
			}
			// The search term is sent as the event label.
			tracker.trackEvent("Clicks",  "Search",  searchtext.getText().toString(), 0);
			// Hides the soft keyboard so the results are not covered.
			InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// -1 matches no tab, so all three ordering buttons are shown unselected.
			buttonCheck(-1);
	        new LoadPageCountTask().execute(0);
	        break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(-1);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(-1);
			new LoadPageCountTask().execute(0);
			break;
		// Category callers set the URL, ordering and button highlight before calling this.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}
	
	private void startJob() {
		ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; the app shows an error and ends without
		// loading anything.
		if(connec.getActiveNetworkInfo()==null){
			new AlertDialog.Builder(this)
				.setTitle(R.string.net_err_title)
        		.setMessage(R.string.net_err)
        		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						// Setting isflinish first makes the overridden finish() close at once
						// instead of asking for confirmation.
						isflinish=true;
						finish();
					}
				}).show();
			return;
		}
		tracker.dispatch();
		
		CacheFileMonitorTimer task=new CacheFileMonitorTimer();
        // First trim runs 60000 ms after start, then every 60000 ms on the timer's own thread.
        timer.schedule(task, 60 * 1000, 60 * 1000);
		
		// The page count and the app-property check run as separate tasks; the page list does not
		// wait for InitAppTask.
		new LoadPageCountTask().execute(0);
		new InitAppTask().execute(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Cancelling stops further trims; a trim already running is not interrupted.
		if(timer!=null){
			timer.cancel();
		}
	}
	
	void jumpToPage(int page){
		// Page numbers here are 1-based. For page 1: initPage(0, pageCount), then fresh views for
		// pages 0, 1 and 2 are added, then screen 1 is shown.
		viewGroup.initPage(page-1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}
	
	/**
	 * Looks up slots by their "_off" tags only, so a slot already showing a bitmap ("_on") is left
	 * as it is; a null lookup means the page view has been recycled to another page.
	 */
	private void onHideImage(int page, int position){
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
                + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_"
                + position + "_off");
        if(imageview==null||pbview==null){
            return;
        }
        // Clearing the background and the spinner leaves an empty slot, used where a page has
        // fewer than four items.
        imageview.setBackgroundDrawable(null);
        pbview.setVisibility(View.GONE);
    }
    
    /**
     * The lookup fails once a view has been retagged for another page, so late results for a page
     * scrolled away are dropped.
     */
    private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
                + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_"
                + position + "_off");
        if(imageview==null||pbview==null){
            return;
        }
        // Retagging to "_on" makes the fill tasks skip this slot and makes later hide and show
        // calls miss it until setImageTag resets the tag.
        if(bitmap!=null){
            pbview.setVisibility(View.GONE);
            imageview.setImageBitmap(bitmap);
            imageview.setTag(page + "_"+ position + "_on");
        }else{
            // No bitmap: the image is cleared, and both the spinner and the "_off" tag stay so a
            // later download can fill it.
            imageview.setImageBitmap(null);
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
	    menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
	    menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
	    menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
	    menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
	    menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
	    menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag=true;
	    switch (item.getItemId()) {
	    case MENU_SEARCH:
	    	// Opening the search bar hides the page label, the menu toggle and the menu strip.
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
	        break;
	    case MENU_UPLOAD:
	    	// UPLOAD_DIALOG is built in onCreateDialog; its OK button opens UploadActivity.
	    	showDialog(UPLOAD_DIALOG);
	    	flag=super.onOptionsItemSelected(item);
	    	break;
	    case MENU_INFO:
	    	Intent i=new Intent(this,FeedBack.class);
	        startActivity(i);
	        break;
	    case MENU_APP:
	    	Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher"); 
	        Intent it = new Intent(Intent.ACTION_VIEW, uri); 
	        startActivity(it);
	        break;
	    case MENU_PREFERENCES:
	        Intent it1 = new Intent(this, SettingActivity.class);
	        startActivity(it1);
	        break;
	    case MENU_SHARE:
	    	// Share works only after InitAppTask has stored a title from the server; until then
	    	// the item does nothing but still counts as handled.
	    	if(StringUtil.isNotNull(app.getShare_app_title())){
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
	    	}
	        break;
	    default:
	    	flag=super.onOptionsItemSelected(item);
	            break;
	    }
	    return flag;
	}
	
	private void willLoadImage(int page,int posi,int time){
	    // The delay is in milliseconds; it lets the visible page download before its neighbours.
	    Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * fade_in is started from the showmenu click and fade_out from the scroll callbacks; the
	 * visibility checks make each listener act once per toggle.
	 */
	public void initAnimation(){
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out =AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// When the fade-in starts, the toggle and page label are hidden so they do not
				// show beside the menu strip.
				if(view_menus.getVisibility()!= View.VISIBLE){
				    showmenu.setVisibility(View.GONE);
				    btn_page.setVisibility(View.GONE);
				}
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if(view_menus.getVisibility()!= View.VISIBLE){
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
				// At the end of the fade-out the strip is hidden and the toggle and page label
				// come back.
				if(view_menus.getVisibility() == View.VISIBLE){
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
			// The category load is started before flipping, so its progress spinner is visible on
			// the category view.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_home:
			// btn_home and tags both advance the same ViewFlipper.
			viewFlipper.showNext();
		break;
		case R.id.latest:
			// Each ordering button highlights itself, sets the URL type and reloads the page count
			// for the current URL with that ordering.
			buttonCheck(v.getId());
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
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num)
			.setIcon(R.drawable.book)
			.setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The dialog index is 0-based and pages are 1-based, so item 0 jumps to page
					// 1.
					jumpToPage(which+1);
				}
			})
			.show();
			break;
		}
	}
	
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void initView() {
		view_menus=(LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		popularbutton=(TextView)findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton=(TextView)findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton=(TextView)findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton=(ImageButton)findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		showmenu=(ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		btn_page=(TextView)findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		press_load_category=(ProgressBar)findViewById(R.id.press_load_category);
		
		searchtext=(EditText)findViewById(R.id.searchtext);
		searchview=(RelativeLayout)findViewById(R.id.searchview);
		catelist=(ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The flipper is advanced before the status change, so the pager is in front when
				// the new listing loads.
				viewFlipper.showNext();
				// categoryChild is index-aligned with the groups of categoryTag, so the group and
				// child positions locate the entry directly.
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// Entries titled Favorites and History switch to local database lists; any other
				// entry is a remote category.
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				}else{
					// A remote category always opens with the latest ordering and its tab
					// highlighted.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});
		categallery  =(Gallery)findViewById(R.id.categallery); 
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery and the list share categoryTag's order, so the selected gallery
				// index is also the group index.
				catelist.setSelectedGroup(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Each of the three ordering ids highlights its own button and clears the other two; any other
	 * id, such as -1, clears all three.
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

	/**
	 * Stays false until the user confirms leaving, or until startJob finds no network.
	 */
	private boolean isflinish=false;
	@Override
	public void finish() {
		// The first call only shows the confirmation dialog; confirming sets the flag and calls
		// finish() again, which closes the database helper and then ends the activity.
		if(isflinish){
			app.getDb().dbHelper.close();
			super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
	}
	
	public void initAdView(){
		// 设置全局的超时 单位毫秒
		 AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000);
		 
		// 关闭广告请求的测试模式
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320x52 dp to pixels, rounded to nearest: at density 1.5, 320*1.5+0.5 = 480.5
		// gives 480 and 52*1.5+0.5 = 78.5 gives 78.
		int scaledWidth = (int) (320 * DENSITY  + .5f);
		int scaledHeight = (int) (52 * DENSITY + .5f);
		
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		// The banner is pinned to the bottom centre of the root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Activity builds each managed dialog once per id and reuses it, so the fields set here keep
	 * the instances that handler later dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			// The loading dialog is cancelable, so it can be closed before LoadPageCountTask
			// finishes.
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog=dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this)
			.setMessage(R.string.no_data)
			.create();
			dialog=dialog_no_data;
			break;
		case FLINISH_APP:
			dialog=new AlertDialog.Builder(this)
			.setMessage(R.string.flinishapp)
			.setPositiveButton(R.string.alert_ok,  
		        new DialogInterface.OnClickListener()
			{  
		            public void onClick(DialogInterface dialog, int whichButton)
		           {
		        	   isflinish=true;
		        	   finish();
		           }  
		      })
		      .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener(){  
		          public void onClick(DialogInterface dialog, int whichButton){}  
		      })
		      .create();
			break;
		case NO_SEARCH_DATA:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.no_search_data)
			.create();
			dialog_no_search_data=(AlertDialog) dialog;
			break;
		case NO_FAVORITE_DATA:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.no_favorite_data)
			.create();
			dialog_no_favorite_data=(AlertDialog) dialog;
			break;
		case NO_HISTORY_DATA:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.no_histroy_data)
			.create();
			dialog_no_history_data=(AlertDialog) dialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,  
		        new DialogInterface.OnClickListener()
			{  
		            public void onClick(DialogInterface dialog, int whichButton)
		           {  
		        	   Intent it=new Intent(context,UploadActivity.class);
		        	   startActivity(it);
		           }  
		      })
		      .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener(){  
		          public void onClick(DialogInterface dialog, int whichButton){}  
		      })
		      .create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	private void initMainView(){
        viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);
    }
	
	public void addChild(int page){
		// Inflates three four-slot page views for pages page, page+1 and page+2, each with fresh
		// "_off" tags.
		for(int i = page;i<page+3;i++){
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	
	/**
	 * Resets a page view for reuse: for page 3, slot 2 gets the tags "3_2_off" and "pb_3_2_off",
	 * the image is cleared and the spinner shown again.
	 */
	private void setImageTag(View view,int page){
        view.setTag("view" + page);
        for (int j = 0; j < imageViewIds.length; j++) {
            ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
            img.setBackgroundColor(R.drawable.imageback);
            img.setImageBitmap(null);
            img.setTag(page + "_" + j + "_off");
            ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
            pb.setTag("pb_"+ page + "_" + j + "_off");
            pb.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}
	@Override
	public void quickScreen(int page, int position) {
		btn_page.setText(page + "/" + pageCount);
		// A quick jump retags all three children in place to page-1, page and page+1.
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		// The current page fills with no delay; the previous page waits 1000 ms and the next page
		// 500 ms before its downloads start.
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	@Override
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		// Moving forward recycles the first child, two pages back, as the new page+1 at the end.
		// For page 4 with children [2,3,4], the page-2 view becomes page 5, giving [3,4,5].
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// After a forward move the next page loads before the previous one (1000 ms against 2000
		// ms).
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	@Override
	public void scrollToPrev(int page,int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		if(view_menus.getVisibility() == View.VISIBLE){
            view_menus.startAnimation(fade_out);
        }
		AWLog.i("page:"+page+">>isPrev");
		btn_page.setText(page+"/"+pageCount);
		// Moving back recycles the last child as the new page-1 at the front. For page 3 with
		// children [3,4,5], the page-5 view becomes page 2, giving [2,3,4].
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}
	
	@Override
    public void onSingleTapUp(MotionEvent e, int page) {
	    // Stays -1 for any status not listed, so no photo screen opens.
	    int position = -1;
	    switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                if(!DalvonixApp.cache.containsKey(app.currURL(page))){
                    return;
                }
                ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
                if(beans==null||beans.size()<=0){
                    return ;
                }
                // get4Position maps the tap point to a slot index on the four-slot page.
                position = DalvonixTools.get4Position(e.getX(),e.getY());
                // On a last page with fewer than four items, taps on empty slots are ignored.
                if(position >= beans.size()){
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
                position = DalvonixTools.get4Position(e.getX(),e.getY());
                if(position >= data.size()){
                    return;
                }
                break;
        }
	    // PhotoActivity gets the slot, the page and the page count to locate the photo itself.
	    if(position >= 0){
	        Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("position", position);
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", page);
            startActivity(i);
	    }
    }
	
	void checkPageFill(int page,int time){
		// Pages outside the pager's range are never filled.
		if(viewGroup.isOutPageRange(page)){
			return;
		}
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
		    fetchRemote(page,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists have exactly pageCount pages, so higher pages have no data.
			if(page > pageCount){
				break;
			}
			List<String> data = app.createCurrPageData(page);
			// Local data is already in memory, so the task only reads cached thumbnails and queues
			// downloads for the missing ones.
			app.tpe.execute(new FillViewWithLocalDataTask(page, data,time));
			break;
		}
	}

    private void fetchRemote(int page,int time) {
        // A null result means the listing for this page has not been fetched yet.
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        if(beans==null){//null表示第一次加载
            // Clears all four slots at once, because the recycled view may still show another
            // page's images.
            for (int i = 0; i < 4; i++) {
                onShowImage(page, i, true, null);
            }
            app.tpe.execute(new LoadImageListThread(page,time));
        }else{
            app.tpe.execute(new FillViewTask(page, beans,time));
        }
    }
	
	private ImageView findViewOnUiThread(final String tag){
		// Called from pool threads: the view lookup is posted to the UI thread and the caller
		// blocks until it has run. It must not run on the UI thread, where get() would wait on a
		// task queued behind itself.
		FutureTask<ImageView> task = new FutureTask<ImageView>(new Callable<ImageView>() {
			public ImageView call() {
				return (ImageView) viewGroup.findViewWithTag(tag);
			}
		});
		imageHandler.post(task);
		try {
			// Any failure, interruption included, returns null, which callers read as the slot not
			// being shown yet.
			return task.get();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Fills one remote page from its cached listing: slots with an item load their thumbnail from
	 * the local cache or schedule a download, and slots past the end are hidden. A two-item
	 * listing fills slots 0 and 1 and hides 2 and 3.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		public FillViewTask(int page,ArrayList<DalvonixWallpaper> beans,int time) {
			this.page=page;
			this.beans=beans;
			this.time = time;
		}

		@Override
		public void run() {
			for(int i=0;i<4;i++){//图片描绘
				if(i<beans.size()){//有数据
					ImageView imageView = findViewOnUiThread(page+"_"+i+"_on");
					// A non-null "_on" lookup means the slot already shows its bitmap and needs no
					// work.
					if(imageView==null){
						// readImage reads only the locally cached file; a miss is downloaded later
						// through willLoadImage.
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if(bitmap==null){//没图片显示,抛到线程池自动加载
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);//图片延时加载
						}else{//有直接显示
							handlerShowImage(page, i, bitmap);
						}
					}
				}else{//应该将这片儿区域，背景隐藏掉
					// Hides only slots still tagged "_off", so a slot already showing an image
					// stays.
					handlerHideImage(page, i);
				}
			}
		}
	}
	
	/**
	 * Same fill as FillViewTask, but the items are URL strings from the local favorites or history
	 * list.
	 */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private List<String> beans;
		private int time;

		public FillViewWithLocalDataTask(int page,List<String> beans,int time) {
			this.page=page;
			this.beans=beans;
			this.time = time;
		}

		@Override
		public void run() {
			for(int i=0;i<4;i++){//图片描绘
				if(i<beans.size()){//有数据
					ImageView imageView = findViewOnUiThread(page+"_"+i+"_on");
					if(imageView==null){
					    String url = beans.get(i);
						// Uses the same "s240" URL rewrite as LoadImageThread, so the cached file
						// it reads matches what a download stores.
						Bitmap bitmap = DalvonixTools.readImage(context,StringUtil.reDoUrl(url, "s240"));
						if(bitmap==null){//没图片显示,抛到线程池自动加载
						 handlerShowImage(page, i, null);
						 willLoadImage(page, i, time);
						}else{//有直接显示
							handlerShowImage(page, i, bitmap);
						}
					}
				}else{//应该将这片儿区域，背景隐藏掉
					handlerHideImage(page, i);
				}
			}
		}
	}
	/**
		 * Handler回调更新UI
		 * @param page
		 * @param position
		 * @param image
		 */
		void handlerShowImage(int page,int position,Bitmap image){
	        // The message comes from imageHandler, so it is delivered and handled on the UI
	        // thread; obj may be null.
	        Message msg = imageHandler.obtainMessage();
	        msg.what = DalvonixApp.SHOW_IMAGE;
	        msg.arg1 = page;
	        msg.arg2 = position;
	        msg.obj = image;
			msg.sendToTarget();
	    }
		
		/**
	     * Handler回调更新UI
	     * @param page
	     * @param position
	     */
	    void handlerHideImage(int page,int position){
	        Message msg = imageHandler.obtainMessage();
	        msg.what = DalvonixApp.HIDE_IMAGE;
	        msg.arg1 = page;
	        msg.arg2 = position;
	        msg.sendToTarget();
	    }
		
	//加载有数据的页面
	class LoadImageListThread implements Runnable{
        private int page;
        private int time;

        public LoadImageListThread(int page,int time) {
            this.page=page;
            this.time = time;
        }
        
        @Override
        public void run() {
            // The listing URL for this page is also the key in DalvonixApp.cache.
            String url = app.currURL(page);
            // runUrls skips a listing that is already being fetched, so two pages queued at once
            // do not both download it.
            if(!DalvonixApp.runUrls.contains(url)){
                DalvonixApp.runUrls.add(url);
                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                // The URL leaves runUrls before the result is checked, so a failed fetch can be
                // tried again on a later fill.
                DalvonixApp.runUrls.remove(url);
                // A null or empty result is not cached and posts nothing, so the slots keep their
                // spinners.
                if(result!=null&&result.size()>0){
                    DalvonixApp.cache.put(url,result);
                    for (int i = 0; i < 4; i++) {
                        if(i<result.size()){//有图片要显示
                            // Each thumbnail download is delayed by the same time the page was
                            // given.
                            willLoadImage(page, i, time);
                        }else{//不显示图片
                            handlerHideImage(page, i);
                        }
                    }
                }
            }
        }
    };
	
	
	
	//加载图片线程
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		
		public LoadImageThread(int page,int position) {
			this.page=page;
			this.position=position;
		}
		
		@Override
        public void run() {
            // Pages that left the preload range while this task waited in the pool are skipped.
            if(viewGroup.isOutWillLoadPageRange(page)){
                return;
            }
            String url="";
            switch(app.getStatus()){
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                // For remote statuses the thumbnail URL comes from the cached listing, only if
                // this slot exists in it.
                ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                if(bean!=null && position<bean.size()){
                	url = bean.get(position).thumbnail;
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                // A load queued for the earlier listing may ask for a slot the local list has not.
                List<String> localPhotos = app.getLocalPhotos();
                // (page-1)*4+position is the index in the whole local list: page 3, slot 1 is
                // index 9, which must be below the list size.
                if(localPhotos==null || (page-1)*4+position>=localPhotos.size()){
                    return;
                }
                List<String> local = app.createCurrPageData(page);
                url = local.get(position);
                // The same "s240" rewrite as FillViewWithLocalDataTask, so both sides agree on the
                // cached file.
                url = StringUtil.reDoUrl(url, "s240");
                break;
            }
            // The same image may be queued twice, for example by a quick jump and a scroll; only
            // the first download runs.
            if(!DalvonixApp.runUrls.contains(url)){
            	DalvonixApp.runUrls.add(url);
            	Bitmap bitmap = DalvonixTools.cacheImage(context, url);
            	DalvonixApp.runUrls.remove(url);
                if(bitmap!=null){
                    // The range is checked again after the download; a bitmap for a page no longer
                    // shown is recycled, since no view will take it.
                    if(viewGroup.isOutWillLoadPageRange(page)){
                        bitmap.recycle();
                        return;
                    }
                    handlerShowImage(page, position, bitmap);
                }
            }
        }
	}
	
	/**
	 * Computes the page count for the current status, builds the page labels and resets the pager
	 * to page 1, or reports an empty listing through handler.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch(app.getStatus()){
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
            	// Page 0's URL is used as the key for the listing's page count.
            	String url = app.currURL(0);
                if(DalvonixApp.pageCache.containsKey(url)){
                    pageCount=DalvonixApp.pageCache.get(url);
                }else{
                    pageCount = DataCenter.LoadPageCount(url);
                    // Only positive counts are cached, so a failed or empty load is retried on the
                    // next visit.
                    if(pageCount>0){
                        DalvonixApp.pageCache.put(url, pageCount);
                    }
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                // Reads the favorites or history list for the current status from the database.
                ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
                if(localTemp!=null&&localTemp.size()>0){
                    app.setLocalPhotos(localTemp);
                    // Ceiling division into pages of four: 9 photos give 8/4+1 = 3 pages, 8 give
                    // 2, 1 gives 1.
                    pageCount = (localTemp.size()-1)/4 + 1;
                }else{
                    // An empty list leaves the previous localPhotos in place; only pageCount shows
                    // it is empty.
                    pageCount = 0;
                }
                break;
            }
            if(pageCount>0){
            	// Labels are "page" from resources plus the 1-based number, for the page-picker
            	// dialog.
            	pagenum = new String[pageCount];
                String page=getString(R.string.page);
    			for (int i = 0; i < pageCount; i++) {
    				pagenum[i]=page+" "+(i+1);
    			}
    			// jumpToPage changes views, so it runs through onProgressUpdate on the UI thread
    			// instead of here.
    			publishProgress(0);
            }else{
            	// A count of 0 shows the current status's no-data dialog through handler; the
            	// activity is not closed.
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
			// The dialog may already have been cancelled by the user, hence the check.
			if(dialog_load_data!=null&&dialog_load_data.isShowing()){
				dialog_load_data.dismiss();
			}
		}
		
	}
	
	
	/**
	 * Shows the category list at once from the static lists, fetches the full list once, then
	 * downloads cover images and refreshes the list after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean>{
		public final int SHOW_DEFAULT_CATEGORY=0;
		public final int SHOW_CATEGORY=1;
		public final int SHOW_CATEGORY_IMAGE=2;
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
			// Published first so the current lists appear, and myAdapter exists, before any image
			// refresh arrives.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// With more than one tag the lists count as loaded and no fetch runs.
			if(DalvonixApp.categoryTag.size()>1){
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			// A failed or empty fetch keeps the lists already shown.
			if(datas==null||datas.size()<=0){
				return true;
			}
			tags=new ArrayList<String>(DalvonixApp.categoryTag);
			children=new ArrayList<ArrayList<DalvonixCategory>>();
			for(ArrayList<DalvonixCategory> child:DalvonixApp.categoryChild){
				children.add(new ArrayList<DalvonixCategory>(child));
			}
			// Grouping example: tags [X] with children [[x]] and sections A, B, A give tags [X, A,
			// B] and children [[x], [a1, a2], [b1]].
			for(DalvonixCategory dalvonixCategory:datas){
				String section=dalvonixCategory.getSection();
				if(!tags.contains(section)){
					tags.add(section);
				}
				// children is kept index-aligned with tags: the children of the section at index
				// posi are stored at children[posi]. A new section is appended to both lists
				// together.
				int posi = tags.indexOf(section);
				ArrayList<DalvonixCategory> cates;
				if(posi<children.size()){
					cates = children.get(posi);
				}else{
					cates = new ArrayList<DalvonixCategory>();
					children.add(cates);
				}
				cates.add(dalvonixCategory);
			}
			// The merged lists are published before the covers download, so the categories appear
			// at once.
			publishProgress(SHOW_CATEGORY);
			for(int i=0;i<children.size();i++){
				ArrayList<DalvonixCategory> acs=children.get(i);
				for(int j=0;j<acs.size();j++){
					DalvonixCategory ac=acs.get(j);
					// Favorites and History entries are skipped when downloading covers.
					if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
						continue;
					}
					String url=ac.getCover();
					// The copied lists hold the same category objects as the static lists, so
					// setBitmap changes an item already shown and only a redraw is needed.
					Bitmap bitmap=DalvonixTools.cacheCategoryImage(context, url);
					if(bitmap!=null){
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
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
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				
				mAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery is set up only when there are more than two tags; otherwise it is
				// hidden.
				if(DalvonixApp.categoryTag.size()>2){
					categallery.setAdapter(mAdapter);
				}else{
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// Progress updates run in the order they were published, so myAdapter has been set
				// by the first update before any image update.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			
			// both the default and the loaded category list rebuild the list adapter
			myAdapter=new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			// Every group is expanded after each rebuild, so all categories are visible.
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
            	catelist.expandGroup(i);
			}
		}
		
	}
	
    /**
     * Handles the empty-listing signal from LoadPageCountTask: shows the no-data dialog for the
     * current status, then dismisses it 2000 ms later.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FLINISH_APP:
                    switch(app.getStatus()){
                        case DalvonixApp.APP_STATUS_HISTORY:
                            showDialog(NO_HISTORY_DATA);
                            break;
                        case DalvonixApp.APP_STATUS_FAVORITE:
                            showDialog(NO_FAVORITE_DATA);
                            break;
                        case DalvonixApp.APP_STATUS_SEARCH:
                            showDialog(NO_SEARCH_DATA);
                            break;
                        case DalvonixApp.APP_STATUS_LAUNCHER:
                            showDialog(NO_DATA);
                            break;
                        case DalvonixApp.APP_STATUS_CATEGORY:
                        	showDialog(NO_DATA);
                        	break;
                    }
                    // The delayed HIDE_DIALOG reads the status again, so it dismisses the dialog
                    // that matches the status current at that moment.
                    handler.sendEmptyMessageDelayed(DalvonixApp.HIDE_DIALOG, 2000);
                    break;
                case DalvonixApp.HIDE_DIALOG:
                    // History, favorites, launcher and category dismiss and advance the
                    // ViewFlipper; search instead returns focus to the search box.
                    switch(app.getStatus()){
                        case DalvonixApp.APP_STATUS_HISTORY:
                            if(dialog_no_history_data!=null){
                                dialog_no_history_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;
                        case DalvonixApp.APP_STATUS_FAVORITE:
                            if(dialog_no_favorite_data!=null){
                                dialog_no_favorite_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;
                        case DalvonixApp.APP_STATUS_SEARCH:
                            if(dialog_no_search_data!=null){
                                dialog_no_search_data.dismiss();
                                searchtext.requestFocus();
                            }
                            break;
                        case DalvonixApp.APP_STATUS_LAUNCHER:
                        case DalvonixApp.APP_STATUS_CATEGORY:
                            if(dialog_no_data!=null){
                                dialog_no_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;
                    }
                    break;
            }
        }
    };
    
	/**
	 * Loads the server app properties, stores the share texts and decides whether to post a
	 * notification recommending another app.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{

		final static int ALREADY_INSTALL=1;
		final static int NEED_UPDATE=2;
		final static int NEED_INSTALL=3;
		final static int NET_ERROR=4;
		final static int NO_ALERT=5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent( "sys", "Open app", "Open Application:"+ DalvonixApp.APPNAME, -1);
			
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			/****第二步*************/
			DalvonixProp result = DataCenter.loadAppProp();
			// No properties: the share menu stays inert and no recommendation is posted.
			if(result==null){
				return NET_ERROR;
			}
			
			// These values are what MENU_SHARE and onPostExecute read later.
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			/***第三步:设置等待时间/下载图片**************/
			if(result.getRecoment_alert_time()<=0){
				return NO_ALERT;
			}
			
			// The icon must be cached now; onPostExecute reads it back with readCategoryImage.
			Bitmap bitmap=DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			if(bitmap==null){
				return NET_ERROR;
			}
			try {
				// The alert time is in seconds and sleeps this worker thread: 30 waits 30000 ms.
				Thread.sleep(result.getRecoment_alert_time()*1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			/**第四步：检查是否需要安装*/
			try{
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which leads to NEED_INSTALL.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
				//之前安装并且目前有效的情况
				return ALREADY_INSTALL;
			}catch(PackageManager.NameNotFoundException e){
				AWLog.e("has not this app");
			}
			return NEED_INSTALL;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Only NEED_INSTALL and NEED_UPDATE post the notification; the other results are just
			// logged.
			switch(result){
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView(  "/viewAlertView");
				DalvonixProp prop=app.getProp();
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  

				  // The notification uses a custom layout filled with the recommended app's icon,
				  // title and description.
				  Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());  
				  notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);  
				  notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));  
				  notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());  
				  notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description()); 
				  
				  // Auto-cancel removes the notification once it is tapped.
				  notification.flags |= Notification.FLAG_AUTO_CANCEL;
				  // The referrer value is percent-encoded (%3D for '=', %26 for '&'), so the store
				  // receives all the utm fields as one referrer parameter.
				  StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
				  sb.append(prop.getRecommend_app()).append("&referrer=");
				  sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				  sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				  
				  Uri uri = Uri.parse(sb.toString());  
        		  Intent it = new Intent(Intent.ACTION_VIEW, uri); 
				  PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0,it, 0);  
				  notification.contentIntent = contentIntent;  
				  // R.layout.notification is also the notification id, so a later post replaces
				  // this one instead of adding another.
				  nm.notify(R.layout.notification, notification);											
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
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
	/**
	 * 清理临时文件
	 */
	class CacheFileMonitorTimer extends TimerTask{
	    @Override
        public void run() {
	        // Lists the files in the app-private directory; runs on the Timer thread, not the UI
	        // thread.
	        String[] files = fileList();
	        if(files!=null&&files.length>0){
	            AWLog.i("curr cache file count :" + files.length);
	            // Files whose names start with "cate_" are never counted or deleted.
	            int count = 0;
	            for (String s : files) {
	                if(!s.startsWith("cate_")){
	                    count ++;
	                }
	            }
	            // Only more than ten other files trigger a trim, and then all of them are deleted
	            // under every status: eleven such files are all removed, ten are all kept.
	            if(count > 10){
	                for (String s : files) {
	                    if(!s.startsWith("cate_")){
	                        switch(app.getStatus()){
	                            case DalvonixApp.APP_STATUS_LAUNCHER:
	                            case DalvonixApp.APP_STATUS_SEARCH:
	                            case DalvonixApp.APP_STATUS_CATEGORY:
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
	}
}
