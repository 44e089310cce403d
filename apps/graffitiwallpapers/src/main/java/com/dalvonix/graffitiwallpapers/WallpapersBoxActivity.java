/*
 * Runs the main wallpaper browser: a MyViewGroup holding three page views of four thumbnails each,
 * and a ViewFlipper that swaps it with an expandable category list. Thumbnails come from remote
 * listings (launcher, search and category statuses) or from local favorites and history. Each call
 * to changeAppStatus starts LoadPageCountTask, which jumps to page 1; after that, every page
 * change calls checkPageFill for the current page and its neighbours. Loading runs on app.tpe,
 * AsyncTasks and a Timer, and worker threads reach the views only by posting to imageHandler,
 * which finds each slot by a page_position_off/on tag. Static collections on DalvonixApp (cache,
 * pageCache, runUrls, categoryTag, categoryChild) are shared across these threads.
 */
package com.dalvonix.graffitiwallpapers;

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
import com.dalvonix.graffitiwallpapers.adapter.MyAdapter;
import com.dalvonix.graffitiwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;
import com.dalvonix.graffitiwallpapers.data.DalvonixProp;
import com.dalvonix.graffitiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.graffitiwallpapers.ui.MyViewGroup;
import com.dalvonix.graffitiwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;
import com.dalvonix.graffitiwallpapers.util.HttpUtils;
import com.dalvonix.graffitiwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnScreenChangeListener so viewGroup can report jumps, scrolls and taps back to
 * quickScreen, scrollToNext, scrollToPrev and onSingleTapUp.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,OnScreenChangeListener {
	
	/**
	 * Dialog ids for showDialog/onCreateDialog. FLINISH_APP is also the handler message that
	 * reports an empty page count.
	 */
	public static final int FLINISH_APP=0x03;
	public static final int ALERT_LOAD_DATA=0x01;
	public static final int NO_DATA=0x02;
	public static final int NO_SEARCH_DATA=0x04;
	public static final int NO_FAVORITE_DATA=0x05;
	public static final int NO_HISTORY_DATA=0x06;
	private static final int UPLOAD_DIALOG=0x07;
	
	/**
	 * Menu item ids, offset from Menu.FIRST so each is distinct.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST+1;
	private static final int MENU_SEARCH = Menu.FIRST+2;
	private static final int MENU_PREFERENCES=Menu.FIRST+3;
	private static final int MENU_UPLOAD = Menu.FIRST+4;
	private static final int MENU_SHARE=Menu.FIRST+5;
	
	private ViewFlipper viewFlipper;
	
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	/**
	 * Pages in the current listing, written by LoadPageCountTask and read for the page label, the
	 * PhotoActivity extras and the upper bound on local pages.
	 */
	public  int pageCount;
	/**
	 * One label per page for the page picker dialog. Index i holds page i+1.
	 */
	private String pagenum[];
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_favorite_data;
	public RelativeLayout view1;
	public RelativeLayout view2;
	private Context context;
	private DalvonixApp app;
	public GestureDetector mGestureDetector;
	/**
	 * Url-type suffixes passed to app.setUrlType by the sort buttons. LATEST is set on launch and
	 * whenever a category is picked.
	 */
	private static final String POPULAR="_POPULAR";
	private static final String LATEST="_LATEST";
	private static final String RANDOM="_RANDOM";
	private TextView btn_page;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private RelativeLayout searchview;
    /**
     * Static, so each instance of this activity overwrites it in initView.
     */
    public static EditText searchtext;
    private ProgressBar press_load_category;
    private Gallery categallery;
    private LinearLayout view_menus;
    private ImageView showmenu;
    
	/**
	 * Runs CacheFileMonitorTimer and is cancelled in onDestroy.
	 */
	Timer timer=new Timer();
    
    GoogleAnalyticsTracker tracker;
    
    
    /**
     * Four slots per page. Index j names the same slot in both arrays and is the position part of
     * every view tag.
     */
    static final int[] imageViewIds=new int[]{R.id.img0, R.id.img1, R.id.img2, R.id.img3};
    static final int[] progressBarIds=new int[]{R.id.process0, R.id.process1, R.id.process2, R.id.process3};
    
	MyViewGroup viewGroup;
	/**
	 * Created on the UI thread, so its messages are handled there, and pool threads post here
	 * instead of touching views. A WILL_DOWNLOAD_IMAGE message arrives after the delay given to
	 * willLoadImage and starts a download only if viewGroup still counts the page as in range, so
	 * pages scrolled past during the delay load nothing.
	 */
	Handler imageHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DalvonixApp.WILL_DOWNLOAD_IMAGE:
					int page=msg.arg1;
					if(!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page)){
						app.tpe.execute(new LoadImageThread(page, msg.arg2));
					}
					break;
				case DalvonixApp.HIDE_IMAGE:
					onHideImage(msg.arg1, msg.arg2);
					break;
				case DalvonixApp.SHOW_IMAGE:
					Bitmap bitmap=(Bitmap)msg.obj;
					// A null bitmap only blanks the slot and keeps its spinner; it is used when a
					// page is being refilled.
					onShowImage(msg.arg1, msg.arg2,bitmap==null?true:false,bitmap);
					break;
			}
		};
	};
	/**
	 * Set only when the user confirms quitting or accepts the network error, which lets the
	 * overridden finish() really close.
	 */
	private boolean isflinish=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		
		tracker=GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-XXXXXXXX-X",this);
		
		app=(DalvonixApp)getApplication();
				
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
        setContentView(R.layout.wallpaperbox);
        
        // viewGroup and the menu views must exist before changeAppStatus, whose page count load
        // ends in jumpToPage.
        initView();
        initAdView();
        initAnimation();
        initMainView();   
        
        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
    }
    
    
    private void changeAppStatus(int appStatus) {
    	// Empty search text stops here with a toast, keeps the status and loads nothing.
    	if (appStatus == 2 && searchtext.getText().length() == 0) {
    		tolMessage(getString(R.string.input_not_null));
    		return;
    	}
    	// Status is written only when it changes, but the switch runs on every call, so choosing
    	// the same status again reloads its page count.
    	if(app.getStatus()!=appStatus){
    		app.setStatus(appStatus);
    	}
    	switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER://init
				//For Init,set default url;
				app.setUrlType(LATEST);
				app.setCurrUrl(getString(R.string.default_url));
				startJob();//start load data job;
				break;	
			case DalvonixApp.APP_STATUS_SEARCH://search
				tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);  
				// searchbutton matches no case in buttonCheck, so all three sort buttons are drawn
				// unselected.
				buttonCheck(R.id.searchbutton);
				// The task reads the status when it runs in the background, so it loads the
				// listing for the status just set.
				new LoadPageCountTask().execute(0);	
				break;
			case DalvonixApp.APP_STATUS_FAVORITE://favorites
			case DalvonixApp.APP_STATUS_HISTORY://history
				buttonCheck(R.id.searchbutton);
				new LoadPageCountTask().execute(0);
				break;
			case DalvonixApp.APP_STATUS_CATEGORY://category view
				new LoadPageCountTask().execute(0);
				break;
		}
	}
    
    /**
     * Used only on launch. With no active network it shows an error whose OK button quits;
     * otherwise it starts the cache monitor, the page count load and InitAppTask.
     */
    private void startJob(){
    	ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(connec.getActiveNetworkInfo()== null){
    		new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Setting the flag first makes finish() close at once instead of asking for
					// confirmation.
					isflinish = true;
					finish();
				}
			}).show();
    		
    	}else{
    		tracker.dispatch();
    		
    		CacheFileMonitorTimer task=new CacheFileMonitorTimer();
        	// First run after one minute, then once a minute on the Timer thread.
        	timer.schedule(task, 60*1000, 60*1000);
        	
        	new LoadPageCountTask().execute(0);
        	
        	new InitAppTask().execute(0);
    	}
    }
    
    
    /**
     * Cancelling the timer stops the cache monitor from outliving the activity.
     */
    @Override  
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
     * page is 1-based and the three views cover the page before, the page itself and the page
     * after. For example, jumpToPage(3) calls initPage(2, pageCount) and adds views tagged for
     * pages 2, 3 and 4, then shows screen 3.
     */
    void jumpToPage(int page){
    	viewGroup.initPage(page-1, pageCount);
		viewGroup.removeAllViews();
		addChild(page-1);
		viewGroup.jumpToScreen(page);
    }
    
    /**
     * Called for slots past the end of the data: it drops the placeholder background and the
     * spinner. Only slots still tagged _off are found.
     */
    private void onHideImage(int page,int position){
    	ImageView imageview=(ImageView) viewGroup.findViewWithTag(page+"_"+position+"_off");
    	ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
    	if(imageview!=null && pbview !=null){
    		imageview.setBackgroundDrawable(null);    		
    		pbview.setVisibility(View.GONE);
    	}
    }
    
    
    /**
     * Looks slots up by the _off tag, so once a slot shows its image (tag _on), later results for
     * it are ignored. A bitmap hides the spinner and switches the tag to _on.
     */
    private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
    	ImageView imageview=(ImageView) viewGroup.findViewWithTag(page+"_"+position+"_off");
    	ProgressBar pbview=(ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
    	if(imageview!=null && pbview !=null){
        	if(bitmap!=null){
           		pbview.setVisibility(View.GONE);
           		imageview.setImageBitmap(bitmap);
           		imageview.setTag(page+"_"+position+"_on");
        	}else{
        		imageview.setImageBitmap(null);    		
        	}
    	}
    }
    
    /**
     * Every item is added with order 0, so the menu keeps the order of these calls.
     */
    @Override
 	public boolean onCreateOptionsMenu(Menu menu)
 	{
 		super.onCreateOptionsMenu(menu);
 		menu.add(0,MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
 		menu.add(0,MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
 		menu.add(0,MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
 		menu.add(0,MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
 		menu.add(0,MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
 		menu.add(0,MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
 		return true;
 	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
      boolean handled=true;
      switch (item.getItemId())
      {                       		
      case MENU_INFO:
            Intent i= new Intent(this, FeedBack.class);
            startActivity(i);
            break;
      case MENU_APP:
            Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
            Intent it= new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);           
            break;
      case MENU_SEARCH:
    		// Shows the search bar and hides the paging controls and the menu bar beneath it.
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
      case MENU_PREFERENCES:
            Intent it1= new Intent(this, SettingActivity.class);
            startActivity(it1);
            break;
      case MENU_UPLOAD:
    	  // Returns the superclass result rather than true once the upload dialog is shown.
    	  showDialog(UPLOAD_DIALOG);
    	  handled=super.onOptionsItemSelected(item);
    	  break;
      case MENU_SHARE:
    	  // Does nothing until InitAppTask has stored a share title.
    	  if(StringUtil.isNotNull(app.getShare_app_title())){
    		  Intent intent= new Intent(Intent.ACTION_SEND); 
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
              intent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
              intent.setType("text/plain");
              startActivity(intent);  
    	  }
    	  break;
      default:
    	  handled=super.onOptionsItemSelected(item);
      break;
      }
      return handled;
	}
    
	/**
	 * time is a delay in milliseconds. The message is handled by imageHandler, which only then
	 * decides whether the page still needs the download.
	 */
	private void willLoadImage(int page,int posi,int time) {
		Message msg=imageHandler.obtainMessage();
		msg.what=DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1=page;
		msg.arg2=posi;
		imageHandler.sendMessageDelayed(msg, time);
	};
	
	public Animation fade_in,fade_out;
	
	/**
	 * fade_in brings up the menu bar: at its start it hides the showmenu toggle and the page
	 * label, and at its end it makes view_menus visible. fade_out reverses this at its end. The
	 * visibility checks skip the swap when the bar is already in the target state.
	 */
	public void initAnimation(){
		fade_in=AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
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
	 * Each sort button switches to the category status, which reloads the page count for the new
	 * url type even when that status was already set.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tags:
				// Starts loading categories and flips to the category list while the load runs.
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
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the 0-based list index, so picking "page 1" jumps to page
							// 1.
							jumpToPage(which+1);
						}
					})
					.show();
				break;
			case R.id.btn_home:
				viewFlipper.showNext();
				break;
		}
	}
	
	
	public void tolMessage(String message){
		Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
	};
	
	/**
	 * Finds and wires every control. The other init methods and all handlers depend on these
	 * fields.
	 */
	private void initView(){
		view_menus=(LinearLayout)findViewById(R.id.view_menus);
		
		View tagsbutton=findViewById(R.id.tags);
		tagsbutton.setOnClickListener(this);
		View btn_home=findViewById(R.id.btn_home);
		btn_home.setOnClickListener(this);
		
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
		
		catelist=(ExpandableListView)findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// Group and child positions index the static categoryChild, the same lists the
				// adapter shows after SHOW_CATEGORY, so a click maps to the category on screen.
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// These two entries switch to the local lists instead of a remote url.
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				}else{
					// Any other category sets its url and resets the sort to latest before
					// reloading.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				} 
				return false;
			}
		});
		categallery=(Gallery)findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Gallery positions match list groups because both adapters are built from
				// categoryTag.
				catelist.setSelectedGroup(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * Highlights one of the three sort buttons and clears the other two. Any other id, such as
	 * searchbutton, clears all three.
	 */
	void buttonCheck(int buttonId){
		switch (buttonId) {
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
	 * asks for confirmation before really finishing
	 * */
	@Override  
	public void finish() {
		// The dialog's OK sets isflinish and calls finish again, which then closes the database
		// helper before finishing.
		if(isflinish){
			app.getDb().dbHelper.close();
			super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
   }
	 
	
	/**
	 * Sets the config expiry to five minutes (300000 ms) and adds the banner at the bottom centre
	 * of the wallpaperbox layout.
	 */
	public void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));	
		// PixelMapScaling	
		final float DENSITY = getResources().getDisplayMetrics().density;
		final int bannerWidthInDIP = 320;
		final int bannerHeightInDIP = 52;
		// Converts dp to pixels and rounds by adding 0.5. For example, at density 1.5 the width is
		// 320*1.5+0.5=480.5, giving 480, and the height is 52*1.5+0.5=78.5, giving 78.
		final int bannerWidthInPixels = (int) (bannerWidthInDIP * DENSITY + 0.5f);
		final int bannerHeightInPixels = (int) (bannerHeightInDIP * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(bannerWidthInPixels,bannerHeightInPixels);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Add the adView to it	
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
		
	/**
	 * create dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// showDialog calls this once per id and reuses the result, so the dialogs kept in fields
		// are the same ones that handler later dismisses.
		AlertDialog dialog = null;
		switch (id) {
			case ALERT_LOAD_DATA:
				dialog_load_data = new ProgressDialog(this);
				dialog_load_data.setMessage(getString(R.string.load_data));	
				dialog_load_data.setIndeterminate(true);
				// Cancelable, so back closes the spinner while LoadPageCountTask keeps running.
				dialog_load_data.setCancelable(true);
				dialog = dialog_load_data;
				break;
			case NO_DATA:
					dialog_no_data=new AlertDialog.Builder(this)
						.setMessage(R.string.no_data)
						.create();
						dialog=dialog_no_data;
					break;
				
			case FLINISH_APP:
					dialog=new AlertDialog.Builder(this)
						.setMessage(R.string.flinishapp)
						.setPositiveButton(R.string.alert_ok, new android.content.DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which)
							{ isflinish=true; finish(); }})
						.setNegativeButton(R.string.alert_cancel, new android.content.DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which)
							{ }})
						.create();
					break;
			case NO_SEARCH_DATA:
				dialog_no_search_data=new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data)
					.create();
					dialog=dialog_no_search_data;
					break;
			case NO_FAVORITE_DATA:
				dialog_no_favorite_data=new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data)
					.create();
					dialog=dialog_no_favorite_data;
					break;
			case NO_HISTORY_DATA:
				dialog_no_history_data=new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data)
					.create();
					dialog=dialog_no_history_data;
					break;
			case UPLOAD_DIALOG:
				dialog=new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) { 
							Intent it = new Intent(context, UploadActivity.class);
			                startActivity(it);
						}})
					.setNegativeButton(R.string.alert_cancel, new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) { }})
					.create();
					break;
		}
		return dialog;
	}
	
	
	/**
	 * Registers this activity so the pager's page events reach the OnScreenChangeListener methods.
	 */
	private void initMainView(){
		/**
		 * init image data
		 * */
		 viewGroup=(MyViewGroup)findViewById(R.id.myViewGroup);
		 viewGroup.setScreenChangeListener(this);
	}
	
	/**
	 * Inflates three four-slot page views for pages page to page+2 and tags each of them for its
	 * page.
	 */
	public void addChild(int page){
		for(int i=page;i<page+3;i++){
			View view=View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);	
		}
	}
	
	/**
	 * Resets a page view for reuse: placeholder background, no bitmap, spinners visible and _off
	 * tags. For example, page 5 slot 2 gets the tags "5_2_off" and "pb_5_2_off".
	 */
	private void setImageTag(View view,int page){
		view.setTag("view"+page);
		for(int j=0;j<imageViewIds.length;j++){
   			ImageView img=(ImageView) view.findViewById(imageViewIds[j]);
   			img.setBackgroundResource(R.drawable.imageback);
   			img.setImageBitmap(null);
   			img.setTag(page+"_"+j+"_off");
   			ProgressBar pb=(ProgressBar)view.findViewById(progressBarIds[j]);
   			pb.setTag("pb_"+page+"_"+j+"_off");
   			pb.setVisibility(View.VISIBLE);
   		}
	}
	
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}

	/**
	 * A direct jump retags all three views. The current page's downloads start with no delay;
	 * those of the previous page wait 1000 ms and those of the next page 500 ms.
	 */
	@Override
	public void quickScreen(int page, int position) {
		btn_page.setText(page+"/"+pageCount);	
		setImageTag(viewGroup.getChildAt(0),page-1);
		setImageTag(viewGroup.getChildAt(1),page);
		setImageTag(viewGroup.getChildAt(2),page+1);
		checkPageFill(page,0);
		checkPageFill(page-1,1000);
		checkPageFill(page+1,500);
	}
	
	@Override
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if(view_menus.getVisibility()==View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}	
		//Next
		btn_page.setText(page+"/"+pageCount);	
		
		// The view for the page that just left the window moves to the end and becomes the new
		// next page. Moving from page 3 to 4, the views for 2, 3 and 4 become 3, 4 and 5, with the
		// old view for 2 retagged as 5.
		View view=viewGroup.getChildAt(0);
		setImageTag(view, page+1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		
		// Delays favour the direction of travel: the current page first, the next page after 1000
		// ms, the one behind after 2000 ms.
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
		//Prev 1
		if(view_menus.getVisibility()==View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:"+page+">>isPrev");
		btn_page.setText(page+"/"+pageCount);
		
		// Mirror of scrollToNext. Moving from page 4 to 3, the views for 3, 4 and 5 become 2, 3
		// and 4, with the old view for 5 retagged as 2 and moved to the front.
		View view=viewGroup.getChildAt(2);
		setImageTag(view, page-1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		
		// The previous page, now ahead in the direction of travel, is loaded before the next page.
		checkPageFill(page,0);
		checkPageFill(page-1,1000);
		checkPageFill(page+1,2000);
	}
	
	

	/**
	 * position stays -1 unless a status case finds data under the tap, so other statuses open
	 * nothing.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		int position=-1;
		switch(app.getStatus())
		{
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				if(DalvonixApp.cache.containsKey(app.currURL(page))){
					ArrayList<DalvonixWallpaper> beans=DalvonixApp.cache.get(app.currURL(page));
					if(beans!=null && beans.size()>0){
						// get4Position maps the tap point to a slot index. A tap on a slot past
						// the end of the list returns.
						position=DalvonixTools.get4Position(e.getX(),e.getY());
						if(position>=beans.size()){
							return ;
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
				if(page>pageCount){
					return;
				}
				List<String> data=app.createCurrPageData(page);
				position=DalvonixTools.get4Position(e.getX(),e.getY());
				if(position>=data.size()){
					return ;
				}
				break;
		}
		if(position >=0){
			// PhotoActivity receives the slot, page count and current page of the tapped image.
			Intent i = new Intent(this,PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
		
	}
	
	/**check and fill page 
	 * status 1,2,5 :load remote page list data
	 * status 3,4 :load local favorite/history data
	 * 
	 * */
	void checkPageFill(int page,int time){
		// time delays only the image downloads, not the fill. Pages that viewGroup reports out of
		// range are skipped.
		if(viewGroup.isOutPageRange(page)){return;}
		switch(app.getStatus())
		{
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
				// The page data is built here on the UI thread and handed to the pool task.
				List<String> data=app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page,data,time));
				break;
		}
	}
	/**
	 * load page data
	 * */
	private void fetchRemote(int page,int time){
		// Looks for a listing cached for this page's url. Without one, it blanks the four slots,
		// leaving their spinners, and fetches the listing; with one, it fills the slots from it.
		ArrayList<DalvonixWallpaper> beans=app.getCacheData(page);
		if(beans==null){
			for(int i=0;i<4;i++){
				onShowImage(page,i,true,null);
			}
			app.tpe.execute(new LoadImageListThread(page,time));
		}else{
			app.tpe.execute(new FillViewTask(page,beans,time));
		}
	}
	
	
	/**
	 * use same as FillViewTask
	 * */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private int time;
		private List<String> beans;
		/**
		 * Which slots already show an image (tag _on) and must not be reloaded.
		 */
		private boolean[] shown=new boolean[4];
		public FillViewWithLocalDataTask(int page,List<String> beans,int time){
			this.page=page;
			this.beans=beans;
			this.time=time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for(int i=0;i<4;i++){
				shown[i]=viewGroup.findViewWithTag(page+"_"+i+"_on")!=null;
			}
		}
		/**
		 * Runs on app.tpe. A slot with data shows the stored image or, if none is stored yet, is
		 * blanked and queued for a download after time. Slots past the list are hidden.
		 */
		public void run() {
			for(int i=0;i<4;i++){
				if(i<beans.size()){
					if(!shown[i]){
						String url=beans.get(i);
						// The url is rewritten the same way LoadImageThread rewrites it before
						// downloading, so this read finds what that download stored.
						Bitmap bitmap=DalvonixTools.readImage(context, StringUtil.reDoUrl(url,"s240"));
						if(bitmap!=null){
							handlerShowImage(page, i, bitmap);
						}else{
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						}
					}
				}else{
					handlerHideImage(page, i);
				}
			}
		}
	};
	
	
	/**
	 * fills a page from cached wallpaper data, loading missing thumbnails
	 */
	class FillViewTask implements Runnable{
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] shown=new boolean[4];
		public FillViewTask(int page,ArrayList<DalvonixWallpaper> beans,int time){
			this.page=page;
			this.beans=beans;
			this.time=time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for(int i=0;i<4;i++){
				shown[i]=viewGroup.findViewWithTag(page+"_"+i+"_on")!=null;
			}
		}

		/**
		 * Same flow as FillViewWithLocalDataTask, but keyed by each wallpaper's thumbnail, which
		 * LoadImageThread also downloads.
		 */
		public void run() {	
			for(int i=0;i<4;i++){
				if(i<beans.size()){
					if(!shown[i]){
						Bitmap bitmap=DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if(bitmap!=null){
							handlerShowImage(page, i, bitmap);
						}
						else
						{
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						}
					}
				}else{
					handlerHideImage(page, i);
				}
  			}
		}
		
	}

	/*************************/
	/***  LoadPageCountTask   ***/
	/*************************/
	private class LoadPageCountTask extends AsyncTask<Integer,Integer,Boolean>{
		/**
		 * Runs on the UI thread before the background work. The dialog it opens is dismissed in
		 * onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			switch(app.getStatus())
			{
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				url=app.currURL(0);
				// Counts are cached per listing url. Only positive counts are stored, so a failed
				// load is tried again next time.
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
				ArrayList<String> localTemp=app.getDb().showPhoto(app.getStatus(),null);
				if(localTemp!=null && localTemp.size()>0){
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (8/4)+1=3, 8 give (7/4)+1=2,
					// and 1 gives 1.
					pageCount=((localTemp.size()-1)/4)+1;
				}else{
					pageCount=0;
				}
				break;
			}
			// Labels read as the page string followed by the number. publishProgress makes
			// jumpToPage(1) run on the UI thread, since doInBackground cannot touch views.
			if(pageCount>0){
				int i=0;
				pagenum=new String[pageCount];
				String page=getString(R.string.page);
				for(i=0;i<pageCount;i++){
					pagenum[i]=page+" "+(i+1);
				}
				publishProgress(0);
			}else{
				// With no pages, handler shows the no-data dialog for the current status instead
				// of jumping.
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
	 * FLINISH_APP here means an empty listing. It shows the dialog matching the status and, 2000
	 * ms later, HIDE_DIALOG dismisses it. For search that puts focus back in the search field; for
	 * the other statuses it flips the ViewFlipper.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch(msg.what)
			{
			case FLINISH_APP:
				switch(app.getStatus())
				{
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
				Message msg2=handler.obtainMessage();
				msg2.what=DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch(app.getStatus())
				{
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
			}
		}
	};
	
	
	/**handlerShowImage && handlerHideImage also use for localdata;
	 * */	
	void handlerShowImage(int page,int position,Bitmap image){
		// Called from pool threads. sendToTarget queues the message on imageHandler, so
		// onShowImage runs on the UI thread; handlerHideImage does the same for onHideImage.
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
	 * Category List data and load Category Image Bitmap data
	 * */
	class LoadCategorysTask extends AsyncTask<Boolean,Integer,Boolean>{
		/**
		 * Progress codes handled in onProgressUpdate.
		 */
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

		/**
		 * Publishes SHOW_DEFAULT_CATEGORY first so the list shows whatever the static lists
		 * already hold. More than one tag means a load already happened, so nothing more is
		 * fetched.
		 */
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(0);
			if(DalvonixApp.categoryTag.size()>1){
				return true;
			};
			ArrayList<DalvonixCategory> datas=DataCenter.getCategoryList(getString(R.string.category_url));
			if(datas!=null && datas.size()>0)
			{
				// The sections are grouped in copies here, and the copies replace the static lists
				// the adapter shows on the UI thread (SHOW_CATEGORY).
				tags=new ArrayList<String>(DalvonixApp.categoryTag);
				childs=new ArrayList<ArrayList<DalvonixCategory>>();
				for(ArrayList<DalvonixCategory> list:DalvonixApp.categoryChild){
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				for(DalvonixCategory dalvonixCategory:datas){
					String section=dalvonixCategory.getSection();
					if(!tags.contains(section)){
						tags.add(section);
					}
					// tags and childs stay index-aligned: the section at index posi
					// owns the child list at the same index. A new section is appended to both.
					int posi=tags.indexOf(section);
					ArrayList<DalvonixCategory> cates=null;
					if(posi<childs.size()){
						cates=childs.get(posi);
					}else{
						cates=new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				
				publishProgress(SHOW_CATEGORY);
				
				// Covers are fetched one at a time. Favorites and History are skipped.
				for(int i=0;i<childs.size();i++){
					ArrayList<DalvonixCategory> acs=childs.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac=acs.get(j);
						if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())){
							continue;
						}
						String url=ac.getCover();
						Bitmap bitmap=DalvonixTools.cacheCategoryImage(context,url);
						if(bitmap!=null){
							// The copied lists hold the same category objects the adapter shows,
							// so setting the bitmap and publishing SHOW_CATEGORY_IMAGE redraws the
							// new cover.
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
			// The static lists are replaced here, on the UI thread, with the grouped copies before
			// new adapters are built, and every group is expanded.
			switch(values[0]){
				case SHOW_CATEGORY:
					press_load_category.setVisibility(View.GONE);
					DalvonixApp.categoryTag.clear();
					DalvonixApp.categoryTag.addAll(tags);
					DalvonixApp.categoryChild.clear();
					DalvonixApp.categoryChild.addAll(childs);
					galleryAdapter=new MyGalleryAdapter(context, DalvonixApp.categoryTag);
					// The gallery is shown only with more than two sections; otherwise it is
					// hidden.
					if(DalvonixApp.categoryTag.size()>2){
						categallery.setAdapter(galleryAdapter);
					}	
					else{
						categallery.setVisibility(View.GONE);
					}
					myAdapter=new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
					catelist.setAdapter(myAdapter);
					for(int i=0;i<DalvonixApp.categoryTag.size();i++){
						catelist.expandGroup(i);
					}
					break;
				case SHOW_CATEGORY_IMAGE:
					myAdapter.notifyDataSetChanged();
					break;
				case SHOW_DEFAULT_CATEGORY:
					myAdapter=new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
					catelist.setAdapter(myAdapter);
					for(int i=0;i<DalvonixApp.categoryTag.size();i++){
						catelist.expandGroup(i);
					}
					break;
			}
		}
	}
	
	/**
	 * Result codes handed from doInBackground to onPostExecute.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{
		static final int NO_ALERT=5;
		static final int ALREADY_INSTALL=1;
		static final int NEED_UPDATE=2;
		static final int NEED_INSTALL=3;
		static final int NET_ERROR=4;
		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"+DalvonixApp.APPNAME, -1);
			
			HttpUtils.requestXML("http://status.wallpaper-maker.example/status.php");
			//alert info load;
			DalvonixProp tempprop=null;
			// A null result ends with NET_ERROR. Otherwise the share title and description are
			// stored, which enables MENU_SHARE.
			tempprop=DataCenter.loadAppProp();
			if(tempprop==null){
				return NET_ERROR;
			}
			app.setProp(tempprop);
			app.setShare_app_title(tempprop.getShare_app_title());
			app.setShare_app_description(tempprop.getShare_app_description());
			// The alert time is in seconds; zero or less turns the recommendation off.
			if(tempprop.getRecoment_alert_time()<=0){
				return NO_ALERT;
			}
				
			// The icon is stored first so onPostExecute can read it back with readCategoryImage;
			// if storing fails, no notification is posted.
			Bitmap bitmap=DalvonixTools.cacheCategoryImage(context, tempprop.getRecommend_app_icon());
				
			if(bitmap==null){
				return NET_ERROR;
			}
			try {
				// Waits on the worker thread. For example, 30 gives a sleep of 30000 ms before the
				// check.
				Thread.sleep(tempprop.getRecoment_alert_time()*1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try{
				// getPackageInfo throws NameNotFoundException when the package is absent, which is
				// the only path that leads to the notification.
				getPackageManager().getPackageInfo(tempprop.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			}catch(PackageManager.NameNotFoundException e){
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			switch(result){
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				
				DalvonixProp prop=app.getProp();
				
				NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				
				// Posts a custom notification under the id R.layout.notification, so a later one
				// replaces it. It cancels itself when tapped, and the tap opens the store page
				// built below.
				Notification notification=new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView=new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				notification.flags|=Notification.FLAG_AUTO_CANCEL;
				// Store link for the recommended package, with a url-encoded referrer that carries
				// the app name.
				StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it= new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent=PendingIntent.getActivity(context, 0, it, 0);
				notification.contentIntent=contentIntent;
				nm.notify(R.layout.notification, notification);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
			
		};
	}
	
	/**
	 * from WebPage 
	 * */
	 class LoadImageListThread implements Runnable{
		private int page;
		private int time;
		public LoadImageListThread(int page,int time){
			this.page=page;
			this.time=time;
		}
		/**
		 * runUrls marks urls being fetched, so a second fill of the same page during the fetch
		 * returns at once. The url is removed after the fetch, whatever its result.
		 */
		public void run() {
			String url=app.currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
			}else{
				return;
			}
			ArrayList<DalvonixWallpaper> result=DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// An empty or failed listing is not cached and leaves the spinners, so the next fill
			// of this page retries.
			if(result!=null && result.size()>0){
				DalvonixApp.cache.put(url, result);
			}else{
				return;
			}
			// One delayed download per item; slots past the list are hidden. For example, 3 items
			// schedule slots 0 to 2 and hide slot 3.
			for(int i=0;i<4;i++){
				if(i<result.size()){
					willLoadImage(page,i,time);
				}else{
					handlerHideImage(page, i);
				}
			}
		}
	};
	
	/**
	 * from WebPage and has url
	 * */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		public LoadImageThread(int page,int position)
		{
			this.page=page;
			this.position=position;
		}

		public void run() {
			// Checked again because this may run long after the page was queued.
			if(viewGroup.isOutWillLoadPageRange(page)){
				return;
			}
			String url="";
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean=app.getCacheData(page);
				if(bean!=null && position<bean.size()){
					url=bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load delayed from a remote listing may name a slot past this list.
				List<String> local=app.getLocalPhotos();
				// The slot's index in the whole local list is (page-1)*4+position. For example,
				// page 2 slot 1 gives 5, which must be less than the list size.
				if(local==null || (page-1)*4+position>=local.size()){
					return;
				}
				url=StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s240");
				break;
			}
			// A second request for a url already being downloaded is dropped, not waited on.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				Bitmap result=DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if(result!=null){
					// If the page left the range during the download, the bitmap is recycled
					// instead of shown.
					if(viewGroup.isOutWillLoadPageRange(page)){
						result.recycle();
					}else{
						handlerShowImage(page, position, result);
					}
				}
			}
		}
	}
	
	
	class CacheFileMonitorTimer extends TimerTask
	{	
		/**
		 * Runs on the Timer thread once a minute. Files whose names start with "cate_" are neither
		 * counted nor deleted. When more than 10 other files exist, all of those are deleted: with
		 * 12 such files all 12 go, and with 10 none do.
		 */
		public void run() {
			String[] files=fileList();
			if(files!=null && files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				int count=0;
				for(String s:files){
					if(s.startsWith("cate_")){
						continue;
					}
					count++;
				}
				if(count>10){
					for(String filename:files){
						if(filename.startsWith("cate_")){
							continue;
						}
						switch(app.getStatus())
						{
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_SEARCH:
						case DalvonixApp.APP_STATUS_CATEGORY:
							deleteFile(filename);
							break;
						case DalvonixApp.APP_STATUS_FAVORITE:
						case DalvonixApp.APP_STATUS_HISTORY:
							deleteFile(filename);
							break;
						}
					}
				}
			}
		}
		
	};

}
