/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager. The thumbnails come from remote
 * listings (default, category or search, ordered latest, popular or random) or from the local
 * favorites and history lists. changeAppStatus records the listing in the shared DalvonixApp,
 * LoadPageCountTask works out pageCount and calls jumpToPage, and the pager's callbacks recycle
 * its three child pages and call checkPageFill for each one. Fill and load runnables run on
 * app.tpe and never touch views; they post messages to imageHandler, which finds slots by string
 * tags of the form page_position_off and retags loaded ones _on. The activity also loads the
 * category list, shows an ad banner and a menu, posts a recommended-app notification and prunes
 * cached files every minute.
 */
package com.dalvonix.meganfoxwallpapers;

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
import android.net.NetworkInfo;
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
import com.dalvonix.meganfoxwallpapers.adapter.MyAdapter;
import com.dalvonix.meganfoxwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.meganfoxwallpapers.data.DalvonixCategory;
import com.dalvonix.meganfoxwallpapers.data.DalvonixProp;
import com.dalvonix.meganfoxwallpapers.data.DalvonixWallpaper;
import com.dalvonix.meganfoxwallpapers.ui.MyViewGroup;
import com.dalvonix.meganfoxwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;
import com.dalvonix.meganfoxwallpapers.util.HttpUtils;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity handles its own button clicks and is the pager's screen listener, so all paging
 * callbacks below arrive on the UI thread from MyViewGroup.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,OnScreenChangeListener{
	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on them.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	
	private DalvonixApp app;
	
	/**
	 * Ordering suffixes stored with app.setUrlType; LATEST is set on launch and when a category is
	 * picked, and each of the three tab buttons sets one of them.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
    
	public RelativeLayout view1;
	public RelativeLayout view2;

	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private ImageButton searchbutton;
	private TextView btn_page;
	/**
	 * Labels for the page picker dialog, one per page, rebuilt on every page-count load.
	 */
	private String[] pagenum;
	/**
	 * Page count of the current listing; 0 after an empty load. It is written on
	 * LoadPageCountTask's worker thread and read by the pager callbacks, tap handling and
	 * checkPageFill.
	 */
	public int pageCount;
	public static EditText searchtext;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageView showmenu;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	public ProgressDialog dialog_load_data;
	private ProgressBar press_load_category;
	/**
	 * Dialog ids for showDialog; FLINISH_APP is also used as the message code that asks handler to
	 * show the matching no-data dialog.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP=3;
	public final static int NO_SEARCH_DATA=4;
	public final static int NO_FAVORITE_DATA=5;
	public final static int NO_HISTORY_DATA=6;
	private final static int UPLOAD_DIALOG=7;
	
	/**
	 * Kept so handler can dismiss them after a delay; each stays null until onCreateDialog first
	 * builds that dialog.
	 */
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	private RelativeLayout searchview;
	/**
	 * Runs CacheFileMonitorTimer once a minute after startJob schedules it; cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();
    
	GoogleAnalyticsTracker tracker;
	private Context context;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        tracker = GoogleAnalyticsTracker.getInstance();
        // Analytics must be started before startJob and InitAppTask dispatch or track events
        // through it.
        tracker.start("UA-00000000-0", this);
        app = (DalvonixApp) getApplication();
        // The window feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wallpaperbox);
        // Order matters: initView fills the button and search fields and initMainView sets
        // viewGroup, and both must exist before changeAppStatus starts a load whose result calls
        // jumpToPage.
        initView();
        initAdView();
        initAnimation();
        initMainView();
        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
        
    }
    
    
    // status: 1 default list, 2 search, 3 favorites, 4 history, 5 category
    private void changeAppStatus(int action){
    	// An empty search is refused before the status changes, so the shown list keeps its status.
    	if(action==DalvonixApp.APP_STATUS_SEARCH&&searchtext.getText().length()==0){
    		this.tolMessage(getString(R.string.input_not_null));
    		return;
    	}
    	// Status is only rewritten when it differs, but the switch below still reloads every time,
    	// so pressing the same tab twice reloads the listing.
    	if(app.getStatus()!= action){
    		app.setStatus(action);
    	}
    	// Only the launcher status resets the URL and goes through startJob's network check; the
    	// other statuses use whatever URL and type the caller already set.
    	switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(WallpapersBoxActivity.LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if(searchtext.getText().length()==0){
				this.tolMessage(getString(R.string.input_not_null));
			}else{
				tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    // The soft keyboard is hidden so the loading dialog and the first page are not
			    // covered by it.
			    imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			    buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// The caller has already stored the category URL and URL type before switching to this
		// status.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
    }
    
    /**
     * Checks for an active network before the first load. Without one, the only choice is to close
     * the app.
     */
    private void startJob(){
        ConnectivityManager connec =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = connec.getActiveNetworkInfo();
		if (ni==null) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Setting the flag first lets finish() skip its confirmation dialog and really
					// close.
					isflinish=true;
					WallpapersBoxActivity.this.finish();
				}
			}).show();
		}else{
			 // Sends queued analytics hits, then starts cache pruning with a 60 s delay and a 60 s
			 // period (60*1000 ms each). The page-count load and the app setup task run
			 // concurrently.
			 tracker.dispatch();
		     CacheFileMonitorTimer task=new CacheFileMonitorTimer();
		     timer.schedule(task, 60*1000, 60*1000);
			 new LoadPageCountTask().execute(0);
			 new InitAppTask().execute(0);
		}
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Queued hits are dispatched before the tracker is stopped, and the timer is cancelled so
    	// the pruning task stops with the activity.
    	tracker.dispatch();
    	tracker.stop();
    	AWLog.i("onDestory...");
    	if (timer != null) {
			timer.cancel();
		}
    }
    
    /**
     * num is 1-based. The pager is rebuilt with three fresh pages num-1, num and num+1, so the
     * middle child holds page num. For example, jumpToPage(3) inflates pages 2, 3 and 4, the same
     * layout quickScreen and the scroll callbacks keep.
     */
    void jumpToPage(int num){//num-->current page
    	viewGroup.initPage(num - 1, pageCount);
    	viewGroup.removeAllViews();
    	addChild(num - 1);
    	viewGroup.jumpToScreen(num);
    }
	private LinearLayout view_menus;
    /**
     * Looks up and wires all controls of the two screens in viewFlipper, the pager screen and the
     * category screen; showNext toggles between them.
     */
    private void initView(){
    	view_menus=(LinearLayout) findViewById(R.id.view_menus);
    	findViewById(R.id.tags).setOnClickListener(this);
    	findViewById(R.id.btn_home).setOnClickListener(this);
    	viewFlipper=(ViewFlipper) findViewById(R.id.viewFlipper);
    	popularbutton=(TextView) findViewById(R.id.popular);
    	popularbutton.setOnClickListener(this);
    	latestbutton=(TextView) findViewById(R.id.latest);
    	latestbutton.setOnClickListener(this);
    	randombutton=(TextView) findViewById(R.id.random);
    	randombutton.setOnClickListener(this);
    	searchbutton=(ImageButton) findViewById(R.id.searchbutton);
    	searchbutton.setOnClickListener(this);
    	showmenu=(ImageView) findViewById(R.id.showmenu);
    	showmenu.setOnClickListener(this);
    	btn_page=(TextView) findViewById(R.id.pageText);
    	btn_page.setOnClickListener(this);
    	press_load_category=(ProgressBar) findViewById(R.id.press_load_category);
    	searchtext=(EditText) findViewById(R.id.searchtext);
		searchview=(RelativeLayout) findViewById(R.id.searchview);
    	catelist=(ExpandableListView)findViewById(R.id.catelist);
    	catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the pager screen before the new listing loads.
				viewFlipper.showNext();
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// Favorites and History are recognised by their titles and shown from the local
				// database; any other entry becomes a remote category listing ordered latest
				// first.
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(WallpapersBoxActivity.LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});
    	categallery=(Gallery) findViewById(R.id.categallery);
    	// The gallery is built from the same categoryTag list as the expandable list's groups, so
    	// a gallery position is also the group index to jump to.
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
     * Highlights one of the three ordering tabs with the select drawable and white text; any other
     * flag value leaves all three unselected.
     */
    void buttonCheck(int flag){
    	switch (flag) {
		case R.id.latest:
				latestbutton.setBackgroundResource( R.drawable.button_left_radius_select);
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
				popularbutton.setBackgroundResource( R.drawable.button_center_select);
				randombutton.setTextColor(getResources().getColor(android.R.color.black));
				randombutton.setBackgroundResource( R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
				latestbutton.setTextColor(getResources().getColor(android.R.color.black));
				latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
				popularbutton.setTextColor(getResources().getColor(android.R.color.black));
				popularbutton.setBackgroundResource( R.drawable.button_center_unselect);
				randombutton.setTextColor(getResources().getColor(android.R.color.white));
				randombutton.setBackgroundResource( R.drawable.button_right_radius_select);
			break;

		default:
				latestbutton.setTextColor(getResources().getColor(android.R.color.black));
				latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
				popularbutton.setTextColor(getResources().getColor(android.R.color.black));
				popularbutton.setBackgroundResource( R.drawable.button_center_unselect);
				randombutton.setTextColor(getResources().getColor(android.R.color.black));
				randombutton.setBackgroundResource( R.drawable.button_right_radius_unselect);
			break;
		}
    }
    

    /**
     * Guards finish(): the first call shows a confirmation dialog, and only after a dialog sets
     * this flag does the second call close the database helper and finish.
     */
    private boolean isflinish=false;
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
    	// Ad configuration is cached for 5 minutes (1000*60*5 ms), and test mode is off.
    	AdWhirlManager.setConfigExpireTimeout(1000*60*5);
    	AdWhirlTargeting.setTestMode(false);
    	AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
    	// Sizes are in dp converted to pixels, and +0.5f rounds to nearest; at density 1.5 the
    	// banner is 320*1.5+0.5 = 480.5 → 480 by 52*1.5+0.5 = 78.5 → 78 pixels.
    	final float DENSITY = getResources().getDisplayMetrics().density;
    	int width = (int) (320 * DENSITY + 0.5f);
        int height = (int) (52 * DENSITY + 0.5f);
    	// Add the adlayout
        RelativeLayout.LayoutParams adWhirlLayoutParams= new RelativeLayout.LayoutParams(width, height);
        // The banner is pinned to the bottom centre of the root layout.
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout layout=(RelativeLayout) findViewById(R.id.wallpaperbox);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }
	@Override
	protected Dialog onCreateDialog(int id) {														
		// The platform calls this once per id and reuses the dialog on later showDialog calls, so
		// each dialog field is set the first time that dialog is shown. Unknown ids return null.
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data=new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so the user can dismiss the loading spinner while the count is still
			// loading.
			dialog_load_data.setCancelable(true);
			return dialog_load_data;
		case NO_DATA:
			dialog_no_data= new AlertDialog.Builder(this)
			.setMessage(R.string.no_data)
			.create();
			return dialog_no_data;
		case FLINISH_APP:
			return new AlertDialog.Builder(this)
			.setMessage(R.string.flinishapp)
    		.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
    		  public void onClick(DialogInterface dialog, int whichButton) {
    			// Sets the flag so the repeated finish() call closes the app instead of showing
    			// this dialog again.
    			isflinish=true;
    			WallpapersBoxActivity.this.finish();
    		  }
    		})
    		.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		
            		}
            	})
            .create();
		case NO_SEARCH_DATA:
			dialog_no_search_data= new AlertDialog.Builder(this)
			.setMessage(R.string.no_search_data)
			.create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data= new AlertDialog.Builder(this)
			.setMessage(R.string.no_favorite_data)
			.create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data= new AlertDialog.Builder(this)
			.setMessage(R.string.no_histroy_data)
			.create();
			return dialog_no_history_data;
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
    		.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
      		  public void onClick(DialogInterface dialog, int whichButton) {
      			Intent it=new Intent(context,UploadActivity.class);
      			startActivity(it);
      		  }
      		})
      		.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              	
              }
            })
            .create();
		}
		return null;
	}
	
	/**
	 * Works out pageCount for the current status on a worker thread, then rebuilds the pager at
	 * page 1 on the UI thread, or triggers the no-data dialog.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					String url=app.currURL(0);
					// Remote counts are cached by the first page's URL. Only positive counts are
					// stored, so a failed or empty load is retried next time.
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
					ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
					if (localTemp != null && localTemp.size()>0) {
						app.setLocalPhotos(localTemp);
						// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages and
						// 8 give 7/4+1 = 2.
						pageCount = (localTemp.size()-1) / 4+1;
					}else{
						pageCount=0;
					}
					break;
				// Any other status leaves pageCount as the previous load set it.
				default:
					break;
			}
			if (pageCount>0) {
				pagenum = new String[pageCount];
				String page=WallpapersBoxActivity.this.getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page+" "+ (i + 1);
				}
				// publishProgress hands jumpToPage(1) to the UI thread, since it changes views.
				publishProgress(0);
			}else{
				// handler belongs to the UI thread, so the no-data dialog is shown there.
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
			// The dialog is only dismissed if it was built and is still showing, since the user
			// may have cancelled it.
			if (dialog_load_data!=null&&dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
		
	}
	
	public void tolMessage(String msg) {
		Toast.makeText(WallpapersBoxActivity.this, msg,Toast.LENGTH_SHORT)
				.show();
	}
	/**
	 * All items share group 0 and order 0, so they appear in the order they are added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INFO, 0,WallpapersBoxActivity.this.getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
        menu.add(0, MENU_APP, 0,WallpapersBoxActivity.this.getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
        menu.add(0, MENU_SEARCH, 0,WallpapersBoxActivity.this.getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
        menu.add(0, MENU_UPLOAD,0,WallpapersBoxActivity.this.getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE,0,WallpapersBoxActivity.this.getText(R.string.share))
		.setIcon(android.R.drawable.ic_menu_share)
		.setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES,0,WallpapersBoxActivity.this.getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i=new Intent(WallpapersBoxActivity.this,FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			// Opens the store's search for the publisher's apps through a market: URI.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher"); 
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(it);
			break;
		case MENU_SEARCH:
			// Shows the search bar and hides the page button, menu icon and menu bar while it is
			// open.
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility()==View.VISIBLE) {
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
			Intent it2 = new Intent(WallpapersBoxActivity.this,SettingActivity.class);
			startActivity(it2);
			
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// Upload shows its licence dialog and still returns the superclass result.
			handle = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The title and description come from the properties InitAppTask stores; when
			// StringUtil.isNotNull rejects the title, the item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);  
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,   app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
				shareIntent.setType("text/plain"); 
				startActivity(shareIntent);
			}
			break;
		default:
			handle = super.onOptionsItemSelected(item);
			break;
		}
		return handle;
	}
	

	/**
	 * The four thumbnail slots of an images_4 page view; the index into this array is the slot
	 * position on the page, 0 to 3.
	 */
	static final int[] imageViewIds ={
		R.id.img0,
		R.id.img1,
		R.id.img2,
		R.id.img3,
	};
	
	/**
	 * Progress bars for the same four slots, in the same order as imageViewIds.
	 */
	static final int[] progressBarIds={
		R.id.process0,
		R.id.process1,
		R.id.process2,
		R.id.process3,
	};
	
	/**
	 * Created on the UI thread, so every view update posted by worker runnables runs here.
	 */
	Handler imageHandler = new  Handler() { 

		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) { 
				case DalvonixApp.WILL_DOWNLOAD_IMAGE: 
					int page=msg.arg1;
					// By the time a delayed download request arrives, the user may have scrolled
					// on. Requests for pages outside the pager's range or its will-load range are
					// dropped, so skipped pages are not downloaded.
					if(!viewGroup.isOutPageRange(page)){
						if(!viewGroup.isOutWillLoadPageRange(page)){
							app.tpe.execute(new LoadImageThread(page,msg.arg2));
						}
					}
					break; 
				case DalvonixApp.SHOW_IMAGE:
					Bitmap image = (Bitmap) msg.obj;
					// A null bitmap clears the slot and leaves its progress bar showing.
					onShowImage(msg.arg1,msg.arg2,image==null,image);
					break; 
				case DalvonixApp.HIDE_IMAGE:
					onHideImage(msg.arg1,msg.arg2);
					break;
			} 
		} 
	}; 
	
	/**
	 * Clears a slot beyond the end of the page's list. Tags are built as page_position_off, so
	 * page 3 slot 2 is found as "3_2_off" with bar "pb_3_2_off", and a slot already retagged _on
	 * is left alone.
	 */
	private void onHideImage(int page,int position){
		ImageView image = (ImageView) viewGroup.findViewWithTag(page+"_"+position+"_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if(image!=null && pb!=null){
			image.setBackgroundDrawable(null);
			pb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only slots still tagged _off are found. A shown bitmap retags the image _on, so later fills
	 * skip it and repeated messages for that slot find nothing; the progress bar keeps its _off
	 * tag.
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		ImageView image = (ImageView) viewGroup.findViewWithTag(page+"_"+position+"_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		
		if(image!=null && pb!=null){
			if(bitmap!=null){
				pb.setVisibility(View.GONE);
				image.setImageBitmap(bitmap);
				image.setTag(page+"_"+position+"_on");
			}else{
				image.setImageBitmap(null);
			}
		}
	}
	
	/**
	 * Posts a delayed download request for one slot; time is in ms and staggers the current page
	 * (0) ahead of its neighbours.
	 */
	private void willLoadImage(int page,int posi,int time){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1=page;
		msg.arg2=posi;
		imageHandler.sendMessageDelayed(msg, time); 
	}
	
	// 3: show the "no data" dialog for the current status, 4: close it again
	Handler handler = new  Handler() { 

		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) { 
				// Shows the no-data dialog that fits the current status, then asks for it to be
				// closed 2000 ms later.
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
					Message msg1 = handler.obtainMessage();
					msg1.what = DalvonixApp.HIDE_DIALOG;
					handler.sendMessageDelayed(msg1, 2000);
					break;
				// Dismisses only a dialog that was built. Every status except search then flips
				// viewFlipper to its other screen, while search returns focus to the search box.
				case DalvonixApp.HIDE_DIALOG:
					switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_CATEGORY:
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
	
	public GestureDetector mGestureDetector;
	public Animation fade_in;
	public Animation fade_out;
	/**
	 * fade_in reveals the menu bar and fade_out hides it again. The visibility checks make sure a
	 * repeated animation does not toggle the views twice.
	 */
	public void initAnimation(){
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// While the bar fades in, the menu icon and page button are hidden; the bar itself
				// only becomes visible when the fade ends.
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
				if(view_menus.getVisibility()!=View.VISIBLE){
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
				// After the bar fades out, the menu icon and page button come back.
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
		switch(v.getId()){
		case R.id.tags:
			// Starts loading the category list and flips to the category screen at once; the task
			// shows its own progress bar.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
				// Each ordering tab keeps the current URL, changes only the URL type and reloads
				// it as a category listing.
				buttonCheck(R.id.latest);
				app.setUrlType(WallpapersBoxActivity.LATEST);
				changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
				buttonCheck(R.id.popular);
				app.setUrlType(WallpapersBoxActivity.POPULAR);
				changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);

			break;
		case R.id.random:
				buttonCheck(R.id.random);
				app.setUrlType(WallpapersBoxActivity.RANDOM);
				changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);

			break;
		case R.id.searchbutton:
				changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			// The picker lists pagenum labels; which is 0-based, so choosing "Page 1" jumps to
			// page 1.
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
	

	private void initMainView(){
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		// Registers this activity for the pager's callbacks; must run before any load calls
		// jumpToPage.
		viewGroup.setScreenChangeListener(this);
	}
	
	/**
	 * Inflates three page views for pages start, start+1 and start+2, in pager order.
	 */
	public void addChild(int start){
		for(int i=start;i<start+3;i++){
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	
	/**
	 * Resets a page view for reuse: it clears all four images, shows the progress bars and retags
	 * every slot _off for the given page. Because tags carry the page number, messages still
	 * arriving for the view's old page no longer find it.
	 */
	private void setImageTag(View view,int page){
		view.setTag("view"+page);
		for (int i = 0; i < imageViewIds.length; i++) {
			ImageView img=(ImageView) view.findViewById(imageViewIds[i]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page+"_"+i+"_off");
			ProgressBar pb=(ProgressBar) view.findViewById(progressBarIds[i]);
			pb.setTag("pb_"+page+"_"+i+"_off");
			pb.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}
	

	@Override
	public void quickScreen(int page, int strat) {
		// The label shows page out of the total, such as "3/7".
		btn_page.setText(page + "/" + pageCount);
		// After a jump the three children are retagged as the previous, current and next page. The
		// current page fills at once, the next after 500 ms and the previous after 1000 ms.
		setImageTag(viewGroup.getChildAt(0), page-1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page+1);
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 500);
	}

	@Override
	public void scrollToNext(int page, int start) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if(view_menus.getVisibility()==View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		// Moving forward recycles the leftmost child as the new next page and moves it to the end.
		// With children 2, 3, 4 and page now 4, the old page 2 view becomes page 5, giving 3, 4,
		// 5.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page+1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// The current page fills at once, the next after 1000 ms and the one behind after 2000 ms.
		checkPageFill(page, 0);
		checkPageFill(page-1, 2000);
		checkPageFill(page+1, 1000);
	}

	@Override
	public void scrollToPrev(int page, int start) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount()==0){
			return;
		}
		if(view_menus.getVisibility()==View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:"+page+">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// Moving back recycles the rightmost child as the new previous page and puts it first;
		// with children 3, 4, 5 and page now 3 the views become 2, 3, 4.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page-1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		// Stays -1 when the status matches no case below, so the tap then opens nothing.
		int position=-1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// A remote page can only be opened once its list is cached under its URL. The touch
			// point is mapped to a slot by get4Position, and a slot beyond the list, such as slot
			// 3 of a two-item last page, is ignored.
			if(!DalvonixApp.cache.containsKey(app.currURL(page))){
				return;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
			if (beans==null||beans.size()<=0) {
				return;
			}
			position = DalvonixTools.get4Position(e.getX(),e.getY());
			if(position>=beans.size()){
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
		case DalvonixApp.APP_STATUS_FAVORITE:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if(page>pageCount){
				return;
			}
			// For local lists, the tapped slot must fall within this page's slice of the stored
			// photos.
			List<String> data=app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(),e.getY());
			if(position>=data.size()){
				return;
			}
			break;
		}
		if (position>=0) {
			// PhotoActivity gets the slot on the page, the page count and the page number to show
			// the tapped wallpaper.
			Intent i = new Intent(this,PhotoActivity.class);
			i.putExtra("position",position);
			i.putExtra("pageCount",pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	MyViewGroup viewGroup;
	
	/**
	 * Fills one page if it lies within the pager's range; for example, page 0 before the first
	 * page is skipped. Remote statuses go through fetchRemote, and local statuses build the page
	 * slice here on the UI thread before the fill runs on the pool.
	 */
	void checkPageFill(int page,int time){
		if(!viewGroup.isOutPageRange(page)){
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					fetchRemote(page,time);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// Guards against a neighbour past the last local page.
					if(page>pageCount){
						break;
					}
					List<String> data = app.createCurrPageData(page);
					app.tpe.execute(new FillViewWithLocalDataTask(page,data,time));
					break;
			}
		}
	}
	
	/**
	 * Without a cached list for the page, its four slots are cleared and the list is loaded; the
	 * list thread then schedules the thumbnail downloads. With a cached list, the slots are filled
	 * from it.
	 */
	private void fetchRemote(int page,int time){
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null){
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page,time));
		}else{
			app.tpe.execute(new FillViewTask(page,beans,time));
		}
	}
	
	/**
	 * Fills one remote page on the pool. For each slot it reads the stored thumbnail, posts it, or
	 * posts a clear and schedules a download after time ms. Slots past the end of the list are
	 * hidden, so a last page with two wallpapers hides slots 2 and 3.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] filled = new boolean[4];
		public FillViewTask(int page,ArrayList<DalvonixWallpaper> beans,int time){
			this.page=page;
			this.beans=beans;
			this.time=time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page+"_"+i+"_on") != null;
		}
		@Override
		public void run() {
			for (int i = 0; i < imageViewIds.length; i++) {
				if(i<beans.size()){
					if(!filled[i]){
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if (bitmap==null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i,time);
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
	 * Same fill for a local page, whose entries are URLs rewritten with reDoUrl(url, "s240"), the
	 * same form LoadImageThread downloads.
	 */
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] filled = new boolean[4];
		public FillViewWithLocalDataTask(int page,List<String> beans,int time){
			this.page=page;
			this.beans=beans;
			this.time=time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page+"_"+i+"_on") != null;
		}
		@Override
		public void run() {
			for (int i = 0; i < imageViewIds.length; i++) {
				if(i<beans.size()){
					if(!filled[i]){
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context,StringUtil.reDoUrl(url, "s240"));
						if (bitmap==null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i,time);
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
	 * Called from pool threads; the message carries page and slot in arg1 and arg2 and the bitmap,
	 * or null, in obj.
	 */
	void handlerShowImage(int page, int position,Bitmap image) { 
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		msg.obj = image; 
		msg.sendToTarget();
	} 
	
	/**
	 * Asks the UI thread to clear a slot that has no item on its page.
	 */
	void handlerHideImage(int page,int position){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2=position;
		msg.sendToTarget();
	}

	/**
	 * Downloads one thumbnail on the pool. It finds the URL from the current status, and skips the
	 * download when another thread is already fetching the same URL.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		public LoadImageThread(int page,int position){
			this.page=page;
			this.position=position;
		}
		@Override
		public void run() {
			// Checked again here because the pager may have moved on between posting and running.
			if(!viewGroup.isOutWillLoadPageRange(page)){
				String url = "";
				switch (app.getStatus()) {
					case DalvonixApp.APP_STATUS_LAUNCHER:
					case DalvonixApp.APP_STATUS_SEARCH:
					case DalvonixApp.APP_STATUS_CATEGORY:
						ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
						// The status may have changed since the load was queued, so the position
						// is checked against the list of the current one.
						if(bean!=null && position<bean.size()){
							url = bean.get(position).thumbnail;
						}
						break;
					case DalvonixApp.APP_STATUS_FAVORITE:
					case DalvonixApp.APP_STATUS_HISTORY:
						// A load queued for the earlier listing may ask for a slot the local list has not.
						List<String> localTemp=app.getLocalPhotos();
						// The slot's index in the whole local list is (page-1)*4+position, so page
						// 2 slot 1 is index 5 and needs at least 6 photos.
						if(localTemp==null || (page-1)*4+position>=localTemp.size()){
							return;
						}
						List<String> local=app.createCurrPageData(page);
						if(position>=local.size()){
							return;
						}
						url=StringUtil.reDoUrl(local.get(position), "s240");
						break;
				}
				// runUrls marks URLs in flight, so a URL already being fetched by another thread
				// is not fetched twice; the entry is removed once the download returns.
				if(DalvonixApp.runUrls.contains(url)){
					return;
				}else{
					DalvonixApp.runUrls.add(url);
				}
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if(bitmap!=null){
					// If the page left the range during the download, the bitmap is recycled
					// rather than shown.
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
	 * Loads one remote page's wallpaper list on the pool. The list is cached under its URL, and
	 * then one delayed download is scheduled per item while the remaining slots are hidden.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int time;
		public LoadImageListThread(int page,int time){
			this.page=page;
			this.time=time;
		}
		
		@Override
		public void run() {
			String url=app.currURL(page);
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}else{
				DalvonixApp.runUrls.add(url);
			}
			ArrayList<DalvonixWallpaper> result=DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			
			// A null or empty result posts nothing, so the cleared slots keep their progress bars.
			if(result!=null&&result.size()>0){
				DalvonixApp.cache.put(url, result);
				for (int i = 0; i < 4; i++) {
					if(i<result.size()){
						willLoadImage(page,i,time);
					}else{
						handlerHideImage(page,i);
					}
				}
			}
		}
	}
	
	/**
	 * Loads the category sections and their entries, then their cover images, publishing progress
	 * codes that onProgressUpdate turns into adapter updates on the UI thread.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean>{
		public final int SHOW_DEFAULT_CATEGORY=0;
		public final int SHOW_CATEGORY=1;
		public final int SHOW_CATEGORY_IMAGE=2;
		
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;
		
		LoadCategorysTask() {
			
		}
		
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
			// The current lists are shown first, so the screen is filled while the download runs.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section counts as already loaded, so the download is skipped.
			if (DalvonixApp.categoryTag.size()>1) {
				return true;
			}
			
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(WallpapersBoxActivity.this.getString(R.string.category_url));
			if (datas!=null&&datas.size()>0) {
				// Works on copies so the static lists, which the adapters use, are only changed on
				// the UI thread.
				tags=new ArrayList<String>(DalvonixApp.categoryTag);
				children=new ArrayList<ArrayList<DalvonixCategory>>();
				for(ArrayList<DalvonixCategory> child:DalvonixApp.categoryChild){
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					// tags and children are parallel lists: the children of the section at index
					// i in tags are at index i in children. A section first seen here has just
					// been appended, so its index equals children's size and a new child list is
					// added for it.
					int posi=tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if(posi<children.size()){
						cates=children.get(posi);
					}else{
						cates=new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				publishProgress(SHOW_CATEGORY);
				for(int i=0;i<children.size();i++){
					ArrayList<DalvonixCategory> acs = children.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no remote cover to fetch.
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap= DalvonixTools.cacheCategoryImage(WallpapersBoxActivity.this.context, url);
						if (bitmap!=null) {
							ac.setBitmap(bitmap);
							// Each cover that loads triggers an adapter refresh, so covers appear
							// one by one.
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
			// Installs the new lists, shows the section gallery only when there are more than two
			// sections, and falls through to rebuild the list adapter and expand every group.
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag);
				if (DalvonixApp.categoryTag.size()>2) {
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(View.GONE);
				}
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for(int i=0;i<DalvonixApp.categoryTag.size();i++){
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// myAdapter was set by the SHOW_DEFAULT_CATEGORY update published before any
				// image.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}

	}
	
	/**
	 * Runs on the Timer thread once a minute. It counts the app's private files not starting with
	 * "cate_" and deletes all of them once there are more than 10. For example, 11 thumbnails and
	 * 5 "cate_" files remove the 11 thumbnails. A status outside the five handled ones deletes
	 * nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :"
						+ files.length);
				int count=0;
				for (String string : files) {
					if(!string.startsWith("cate_")){
						count++;
					}
				}
				if(count>10){//too many cached images, delete them (category covers are kept)
					for (String path : files) {
						if(!path.startsWith("cate_")){
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(path);
								break;
							case DalvonixApp.APP_STATUS_HISTORY:
							case DalvonixApp.APP_STATUS_FAVORITE:
								deleteFile(path);
								break;
							}
						}
						
					}
				}
			}
		}

	}
	/**
	 * Loads app properties in the background and, when they ask for it, posts a notification
	 * recommending another app that is not yet installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL=1;
		final static int NEED_UPDATE=2;
		final static int NEED_INSTALL=3;
		final static int NET_ERROR=4;
		final static int NO_ALERT=5;
		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"+DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			// Without properties there is nothing to share or recommend.
			if(result==null){
				return NET_ERROR;
			}
			
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// A non-positive alert time turns the recommendation off.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			// The icon is cached first because the notification reads it back from storage.
			Bitmap bitmap=DalvonixTools.cacheCategoryImage(context,result.getRecommend_app_icon());
			if (bitmap==null) {
				return NET_ERROR;
			}
			try {
				// Waits the configured number of seconds before recommending; 30 waits 30*1000L =
				// 30000 ms, and the long multiply keeps large values from overflowing an int.
				Thread.sleep(result.getRecoment_alert_time()*1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//判断该应用程序包名在手机中是否存在
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which is
				// the only path to NEED_INSTALL.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}
			
			return NEED_INSTALL;

		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
				case ALREADY_INSTALL:
					AWLog.i("Alert already intall");
					break;
				case NEED_UPDATE:
				case NEED_INSTALL:
					tracker.trackPageView("/viewAlertView");
					
					DalvonixProp prop = app.getProp();
					NotificationManager nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The notification uses a custom layout with the cached icon, title and
					// description, and is cleared when tapped.
					Notification notification = new Notification(R.drawable.icon_alert,prop.getRecommend_app_title(), System.currentTimeMillis());  
					notification.contentView=new RemoteViews(getPackageName(), R.layout.notification);
					notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
					notification.contentView.setTextViewText(R.id.notify_title,prop.getRecommend_app_title());
					notification.contentView.setTextViewText(R.id.notify_message,prop.getRecommend_app_description());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					
					// Tapping opens the store page of the recommended package, with referrer
					// parameters naming this app as the source.
					StringBuffer sb=new StringBuffer("http://market.android.com/details?id="); 
					sb.append(prop.getRecommend_app()).append("&referrer=");
					sb.append("utm_source%3D");
					sb.append(DalvonixApp.APPNAME);
					sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

					Uri uri = Uri.parse(sb.toString()); 
					Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
					PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
					notification.contentIntent = contentIntent; 
					// The layout id is also the notification id, so a later notification from this
					// code replaces the earlier one.
					nm.notify(R.layout.notification, notification);
					
					break;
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
}
