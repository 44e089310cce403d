/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager that keeps three page views. The
 * pager switches between remote listings (a sort order, a search, or a category URL) and locally
 * stored favorites or history. A status change goes through changeAppStatus; LoadPageCountTask
 * then sets pageCount and the page labels and calls jumpToPage, which builds the three views
 * around page 1. Swipes and jumps retag those views and call checkPageFill, which hands list and
 * thumbnail loads to the application's executor; workers post results to imageHandler, which finds
 * the target cell by its page_position tag. The application object holds the shared status, URLs,
 * image-list and page-count caches and the set of URLs being loaded, while this activity also adds
 * ads, analytics, a category list in a ViewFlipper, an install suggestion and an exit
 * confirmation.
 */
package com.dalvonix.taylorswiftwallpapers;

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
import com.dalvonix.taylorswiftwallpapers.adapter.MyAdapter;
import com.dalvonix.taylorswiftwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixProp;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorswiftwallpapers.ui.MyViewGroup;
import com.dalvonix.taylorswiftwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.dalvonix.taylorswiftwallpapers.util.HttpUtils;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements android.view.View.OnClickListener,OnScreenChangeListener{

	/**
	 * Cell ids of the inflated page layout, four per page. The array index is the position used in
	 * the image and progress-bar tags, so both arrays must stay in the same order.
	 */
	final static int imageViewIds[] = new int[] { R.id.img0, R.id.img1,R.id.img2, R.id.img3 };
	final static int progressBarIds[] = new int[] { R.id.process0, R.id.process1,R.id.process2, R.id.process3 };

	/**
	 * Show alert when trying to leave the program
	 */
	public final static int FLINISH_APP = 3;
	/**
	 * These ids serve as managed dialog ids in onCreateDialog. FLINISH_APP is also the what code
	 * that LoadPageCountTask sends to handler when a listing has no pages.
	 */
	public final static int NO_DATA = 2;
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_HISTORY_DATA = 6;

	/**
	 * Menu.FIRST is 1, so the menu ids run from 1 to 6 without overlap, and onOptionsItemSelected
	 * switches on them.
	 */
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	/**
	 * Stored with app.setUrlType as the sort of the current remote listing. The sort buttons, the
	 * launcher and category picks each choose one.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Shares the int space with the dialog ids above (1 to 6), so it has to stay distinct from
	 * them.
	 */
	private static final int UPLOAD_DIALOG = 7;

	private MyGalleryAdapter galleryAdapter;
	private ImageView showmenu;
	private TextView btn_page;
	private Gallery categallery;
	private LinearLayout view_menus;
	private TextView popularbutton, latestbutton,randombutton;
	private ImageButton searchbutton;
	private RelativeLayout searchview;

	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;

	private DalvonixApp app;

	public Animation fade_in;
	public Animation fade_out;

	public int pageCount;
	private String[] pagenum;

	/**
	 * Holds three page views at a time; the scroll callbacks reorder and retag its children
	 * instead of inflating new ones.
	 */
	MyViewGroup viewGroup;
	private Context context;
	public static EditText searchtext;

	private ProgressBar press_load_category;

	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	/**
	 * Runs CacheFileMonitorTimer on its own thread; it is cancelled in onDestroy.
	 */
	Timer timer=new Timer();

	GoogleAnalyticsTracker tracker;

	/**
	 * Created on the main thread, so messages posted by executor workers are handled on the UI
	 * thread, where the cells may be changed.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A delayed load request from willLoadImage. If the page has left the pager range in
			// the meantime, the download is dropped, so fast swipes do not queue loads for pages
			// already gone.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page)) {
					return;
				}
				int position = msg.arg2;
				app.tpe.execute(new LoadImageThread(page, position));
				break;
			}
			// A null bitmap only clears the cell image; its spinner stays visible and its tag
			// stays _off.
			case DalvonixApp.SHOW_IMAGE: {
				Bitmap b = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, b == null, b);
				break;
			}
			// Used for cells past the end of a page's list; for example, a last page with two
			// wallpapers hides positions 2 and 3.
			case DalvonixApp.HIDE_IMAGE: {
				onHideImage(msg.arg1, msg.arg2);
			}
			}
		}
	};

	/**
	 * Guards finish(): while false, finish shows the exit confirmation; once true, the activity
	 * really closes. Only the confirmation and network-error dialogs set it.
	 */
	private boolean isflinish = false;
	private ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		// The no-title feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Views are looked up first because the ad, animation and pager setup use them.
		// changeAppStatus comes last because it starts loading into the pager.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
		
	}

	// status: 1 latest, 2 search, 3 favorites, 4 history, 5 image list
	private void changeAppStatus(int status) {
		// Empty search text only shows a toast. The status stays as it was and no page count load
		// is started.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives in the application object so that worker tasks read the same value.
		// Picking the current status again still reloads below.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		// Launcher resets to the latest sort on the default URL. Through startJob it also checks
		// connectivity and starts the background jobs.
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// The analytics event records the query text, and the keyboard is hidden before the page
		// count loads.
		case DalvonixApp.APP_STATUS_SEARCH: {
			tracker.trackEvent("Clicks","Search", searchtext.getText().toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 is none of the sort button ids, so buttonCheck takes its default branch and shows
			// all three sort buttons unselected.
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE: {
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		}
		case DalvonixApp.APP_STATUS_HISTORY: {
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		}
		// The caller has already set the URL type and, for a picked category, the URL, so only the
		// page count is reloaded here.
		case DalvonixApp.APP_STATUS_CATEGORY:{
			new LoadPageCountTask().execute(0);
			break;
		}
		}
	}
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, the only way out is this dialog's button; it sets isflinish
		// so finish() closes without asking.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure,	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).show();
		} 
		else {
			tracker.dispatch();

			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Checks the cache files every 60000 ms, the first time one minute after start.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);	
			// The page count and the app settings load in parallel; InitAppTask also supplies the
			// texts used by the share menu item.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}
	// clears cached files (except category images) once there are more than 10
	class CacheFileMonitorTimer extends TimerTask{
		@Override
		public void run() {
			// Counts the app's private files whose names do not start with cate_, which keeps
			// category covers. Once more than 10 such files exist, all of them are deleted, so 12
			// files drop to 0 while 10 are left alone.
			String[] files=fileList(); 
			if(files!=null&&files.length>0){	
				AWLog.i("curr cache file count :"+files.length);
				int count=0;
				for (String string : files) {
					if(!string.startsWith("cate_")){
						count++;
					}
				}	
				if(count>10){
					for (String string : files) {
						if(!string.startsWith("cate_")){
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(string);
								break;	

							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(string);
								break;		
							}	
						}
					}			
				}		
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Cancelling stops the cache monitor thread, which would otherwise keep running after the
		// activity is gone.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Takes a 1-based page. The three views come from addChild(page - 1), so jumpToPage(1) adds
	 * views tagged for pages 0, 1 and 2 and then shows screen 1.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Clears a cell that has no wallpaper. The lookup uses the _off tag, so a cell already showing
	 * an image is left as it is.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+ page + "_" + position + "_off");
		if (imageview != null&pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only on a cell still tagged _off. On success the tag becomes _on, which stops later
	 * fill tasks from reloading the cell and this method from replacing it, until setImageTag
	 * resets the view.
	 */
	private void onShowImage(int page, int position, boolean first, Bitmap b) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+ page + "_" + position + "_off");
		if (imageview != null&pbview != null) {
			if (b != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(b);
				imageview.setTag(page + "_" + position + "_on");
			} else {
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
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');

		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');

		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if(btn_page.getVisibility()==View.VISIBLE)btn_page.setVisibility(View.GONE);
			if(showmenu.getVisibility()==View.VISIBLE)showmenu.setVisibility(View.GONE);
			if(view_menus.getVisibility()==View.VISIBLE)view_menus.setVisibility(View.GONE);
			break;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			r = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title and description are set by InitAppTask, and sharing runs only when
			// StringUtil.isNotNull accepts the title.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent); 
			}
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	/**
	 * Schedules the load through imageHandler after time ms instead of starting it now. That way
	 * the page range check runs at the moment the load would begin.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(WallpapersBoxActivity.this,android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(WallpapersBoxActivity.this,android.R.anim.fade_out);
		// Runs on the menu panel. At the start it hides the menu button and page label; at the end
		// it shows the panel. The visibility checks make it act only while the panel is hidden.
		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (view_menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() != View.VISIBLE) {
					view_menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// Reverse of fade_in: when the panel was visible, its end hides the panel and brings back
		// the menu button and page label.
		fade_out.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() == View.VISIBLE) {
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
			(new LoadCategorysTask()).execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button marks itself selected, stores its URL type and reloads in category
			// status, so the sort applies to whatever listing URL is current.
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
			.setIcon(R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picker items are 0-based while pages are 1-based, hence which + 1. The
					// pagenum labels come from LoadPageCountTask.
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
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();;
	}
	private void initView() {
		view_menus= (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper=(ViewFlipper) findViewById(R.id.viewFlipper);
		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton= (TextView) findViewById(R.id.random);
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
		catelist.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Picking an entry flips back to the grid. The titles Favorites and History switch
				// to the local lists; any other entry loads its source URL with the latest sort.
				// Returning false leaves the click unconsumed.
				viewFlipper.showNext();
				final DalvonixCategory ac = DalvonixApp.categoryChild.get(
						groupPosition).get(childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Scrolling the section gallery selects the same group in the list. The positions
				// line up because both are built from categoryTag in the same order.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	void buttonCheck(int id) {
		// The given sort button gets the selected background and white text, and the other two get
		// the unselected look; any other id clears all three.
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton
			.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton
			.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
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
		// Every finish request, including the Back key, first shows the FLINISH_APP confirmation.
		// Only once isflinish is set does it close the database helper and really finish.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5 );//5 minutes
		AdWhirlTargeting.setTestMode(false);
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp banner to pixels with rounding; at density 1.5 this gives 480 x
		// 78 px.
		final int WIDTH = (int) (320 * DENSITY + 0.5f);
		final int HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH,HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id's dialog here once and reuses it afterwards, so the dialog_
		// fields keep that instance and handler can dismiss it later. An unknown id returns null.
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
			dialog_no_data=new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog =dialog_no_data;
			break;
		case FLINISH_APP:
			// Confirming sets isflinish and calls finish again, which now really closes; cancel
			// only dismisses the dialog.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data=new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog =dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data=new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog =dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data=new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog =dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog=new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(context,
							UploadActivity.class);
					startActivity(it);
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
			break;
		}
		return dialog;
	}


	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}
	public void addChild(int page) {
		// Inflates views for pages page, page+1 and page+2; setImageTag resets the four cells of
		// each.
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4,null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Gives a page view its tags: the view gets view<page>, each cell gets <page>_<j>_off and its
	 * spinner pb_<page>_<j>_off, and the image is cleared with the spinner shown. For page 3, cell
	 * 2 becomes 3_2_off; every cell lookup in this class depends on this scheme.
	 */
	private void setImageTag(View view, int page) {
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
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}
	@Override
	public void quickScreen(int page, int position) {
		// All three views are retagged around page. The current page fills at once, the next one
		// after 500 ms and the previous one after 1000 ms.
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		//快速滑动
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}
	@Override
	public void scrollToNext(int page,int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// The left view is reused as the new right one, so on reaching page 3 the views for pages
		// 1, 2, 3 become 2, 3, 4. The current page fills at once, the next after 1000 ms and the
		// page just left after 2000 ms.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, 0);
		checkPageFill(page-1, 2000);
		checkPageFill(page+1, 1000);
	}
	@Override
	public void scrollToPrev(int page,int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// Mirror of scrollToNext: the right view moves to the front for page - 1. The page just
		// left waits 2000 ms.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page,0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		int pos=-1;
		// Opens PhotoActivity for the tapped cell, and only when the page's list is loaded and
		// that cell holds a wallpaper. get4Position maps the touch to a cell, so on a last page
		// with two wallpapers a tap on cell 2 or 3 is ignored.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if(DalvonixApp.cache.containsKey(app.currURL(page))){
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
				if(beans!=null&&beans.size()>0){
					pos=DalvonixTools.get4Position(e.getX(), e.getY());
					if(pos>=beans.size())return;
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
			if(page>pageCount)return;
			List<String> data=app.createCurrPageData(page);
			pos=DalvonixTools.get4Position(e.getX(), e.getY());
			if(pos>=data.size())return;
			break;
		}
		if(pos>=0){
			Intent i= new Intent(this, PhotoActivity.class);
			// The position is within the page; PhotoActivity also receives the page and the page
			// count.
			i.putExtra("position", pos);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page,int time){
		// Pages outside the pager range are ignored. Remote statuses go through fetchRemote; local
		// lists take the page's slice from createCurrPageData and fill it on the executor,
		// skipping pages past pageCount.
		if(!viewGroup.isOutPageRange(page)){	
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				if(page>pageCount)break;
				List<String> data=app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page,data,time));
				break;
			}
		}
	}
	private void fetchRemote(int page,int time) {
		// Without a cached list, the four cells are cleared and the list is downloaded, which then
		// schedules the thumbnails. With a cached list, FillViewTask reads the stored thumbnails.
		ArrayList<DalvonixWallpaper> beans=app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			//load image list
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	void handlerShowImage(int page,int position,Bitmap image){
		// Posts to imageHandler so the cell is changed on the UI thread; this can be called from
		// any thread.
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

	// fills a page's views when its image list is already cached
	class FillViewTask implements Runnable{
		private int page;
		private int time;
		private ArrayList<DalvonixWallpaper> beans;
		/**
		 * The flags are read when the task is built, and run() skips the cells that were already
		 * _on then.
		 */
		private boolean[] filled=new boolean[4];
		public FillViewTask(int page ,ArrayList<DalvonixWallpaper> b ,int time){
			this.page=page;
			this.beans=b;
			this.time =time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i]=viewGroup.findViewWithTag(page+"_"+i+"_on")!=null;
			}
		}
		@Override
		public void run() {
			// Runs on the executor. A thumbnail missing from storage is shown empty and a download
			// is scheduled with the task's delay; positions past the list are hidden.
			for (int i = 0; i < 4; i++) {
				if(i<beans.size()){
					if(!filled[i]){
						Bitmap b= DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if(b==null){
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						}else{
							handlerShowImage(page, i, b);
						}	
					}	
				}else{
					handlerHideImage(page,i);
				}
			}
		}
	}
	// fills a page's views from locally stored photo urls (favorites / history)
	class FillViewWithLocalDataTask implements Runnable{
		private int page;
		private int time;
		private List<String> beans;
		private boolean[] filled=new boolean[4];
		public FillViewWithLocalDataTask(int page ,List<String> b ,int time){
			this.page=page;
			this.beans=b;
			this.time =time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i]=viewGroup.findViewWithTag(page+"_"+i+"_on")!=null;
			}
		}
		@Override
		public void run() {
			// Same steps as FillViewTask, but each stored photo URL is first passed through
			// StringUtil.reDoUrl with s240.
			for (int i = 0; i < 4; i++) {
				if(i<beans.size()){
					if(!filled[i]){	
						String s=beans.get(i);
						Bitmap b= DalvonixTools.readImage(context,StringUtil.reDoUrl(s,"s240"));
						if(b==null){
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						}else{
							handlerShowImage(page, i, b);
						}	
					}	
				}else{
					handlerHideImage(page,i);
				}
			}
		}
	}


	// downloads one thumbnail and shows it
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}
		@Override
		public void run() {
			// Checked before and after the download. A load for a page scrolled away is skipped,
			// and a bitmap that arrives too late is recycled instead of shown.
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			Bitmap b=null;
			String url="";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:

				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null&&position<bean.size()){
					url=bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the remote listing may run after a switch to a shorter list.
				List<String> local=app.getLocalPhotos();
				// Page 2, position 1 maps to index (2-1)*4+1 = 5, so at least 6 local photos are
				// needed.
				if(local==null||(page-1)*4+position>=local.size())return;
				List<String> data=app.createCurrPageData(page);
				String s=data.get(position);
				url=StringUtil.reDoUrl(s,"s240");
				break;
			}
			// runUrls marks URLs being downloaded, so two workers never fetch the same thumbnail
			// at once. When one is already running, this call returns without showing anything.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				b=DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (b != null) {
					if (viewGroup.isOutWillLoadPageRange(page)) {
						b.recycle();
					} else {
						handlerShowImage(page, position, b);
					}
				}
			}
		}
	}
	// downloads a page's image list, then schedules its thumbnails
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;
		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}
		@Override
		public void run() {
			// The page URL is both the in-progress key in runUrls and the cache key. A null or
			// empty result caches nothing, so a later checkPageFill for the page asks again.
			String url = app.currURL(page);
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result=DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result != null && result.size() > 0) {
				//缓存
				DalvonixApp.cache.put(url, result);
				for (int i = 0; i < 4; i++) {
					if (i < result.size()) {
						willLoadImage(page, i, time);
					} else {
						handlerHideImage(page, i);
					}
				}
			}
		}
	}

	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		protected Integer doInBackground(Integer... params) {

			tracker.trackEvent("sys","Open app", "Open Application:"+DalvonixApp.APPNAME, -1);

			HttpUtils.requestXML("http://wallpapers.example/status.php");		
			//get app prop
			DalvonixProp result=DataCenter.loadAppProp();
			// Without settings there is no share text and no suggestion; NET_ERROR only gets
			// logged.
			if(result==null)return NET_ERROR;
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			//check alert   
			if (result.getRecoment_alert_time() <= 0) 
				return NO_ALERT;
			//load alert icon
			Bitmap b= DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			// The icon is cached first because onPostExecute reads it back with readCategoryImage
			// for the notification.
			if(b==null)return NET_ERROR;

			//sleep time 
			try {
				// Waits the configured seconds on the worker thread before checking, for example
				// 30 becomes 30000 ms.
				Thread.sleep(result.getRecoment_alert_time() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which selects NEED_INSTALL.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0); 
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");	
				return NEED_INSTALL;
			} 		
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
				final DalvonixProp prop = app.getProp();
				NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is the layout id, so a later suggestion replaces this one.
				// Auto-cancel removes it when tapped, and the tap opens the market page of the
				// suggested package with referrer campaign parameters.
				Notification n = new Notification(R.drawable.icon_alert,prop.getRecommend_app_title(),System.currentTimeMillis());
				n.contentView=new RemoteViews(getPackageName(), R.layout.notification);
				n.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,prop.getRecommend_app_icon()));
				n.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				n.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				n.flags|=Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
			
				PendingIntent contentIntent=PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
				n.contentIntent=contentIntent;
				nm.notify(R.layout.notification, n);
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
			publishProgress(SHOW_DEFAULT_CATEGORY);

			// More than one section tag is taken to mean the lists are already filled, so nothing
			// is downloaded again.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;	
			datas =DataCenter.getCategoryList(getString(R.string.category_url));
			if(datas==null||datas.size()<=0){
				return true;	
			}
			// The lists the adapter shows are filled on the UI thread (SHOW_CATEGORY).
			publishProgress(SHOW_CATEGORY);
			//load embedded cover images
			for (int j = 0 ;j < datas.size();j++) {
				DalvonixCategory ac=datas.get(j);	
				// Favorites and History are local entries with no cover to fetch.
				if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))continue;
				String url=ac.getCover();
				Bitmap bitmap=DalvonixTools.cacheCategoryImage(context, url);
				if(bitmap!=null){
					ac.setBitmap(bitmap);
					// Each cover that arrives only refreshes the list adapter.
					publishProgress(SHOW_CATEGORY_IMAGE);
				}	
			}	
			return true;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				// Another task may have filled the lists meanwhile (the button tapped twice).
				if (DalvonixApp.categoryTag.size() <= 1) {
					// Groups categories by section. categoryTag gets each new section in
					// first-seen order, and categoryChild keeps the matching list at the same
					// index; sections A, B, A give tags [A, B] and children [[1st, 3rd], [2nd]].
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(section)) {
							DalvonixApp.categoryTag.add(section);
						}
						int posi = DalvonixApp.categoryTag.indexOf(section);
						ArrayList<DalvonixCategory> c = null;
						if (posi < DalvonixApp.categoryChild.size()) {
							c = DalvonixApp.categoryChild.get(posi);
						} else {
							c = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(c);
						}
						c.add(dalvonixCategory);
					}
				}
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag);
				// The section gallery is shown only when there are more than two sections.
				if(DalvonixApp.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// myAdapter exists by then because SHOW_DEFAULT_CATEGORY, published first, built
				// it; progress updates reach the UI thread in publish order.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// rebuild the category list after the default and category updates
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			// Every group is expanded so its children show without a tap.
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// The loading dialog is managed, so ALERT_LOAD_DATA is built once and is dismissed in
			// onPostExecute.
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Counts are cached per first-page URL and only when positive, so a failed or
				// empty count is asked for again next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount=DataCenter.LoadPageCount(url);
					if(pageCount>0){
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList< String> localTemp=app.getDb().showPhoto(app.getStatus(), null);
				if(localTemp!=null&&localTemp.size()>0){
					// localPhotos is replaced only by a non-empty list.
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 4 photos give 1 page, 5 give 2 and 9 give
					// 3.
					pageCount=(localTemp.size()-1)/4+1;
				}else{
					pageCount=0;
				}
				break;
			}
			if (pageCount > 0) {
				// Labels for the page picker; 3 pages give the localized word followed by 1, 2 and
				// 3.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// jumpToPage changes views, so it runs from onProgressUpdate on the UI thread
				// rather than from here.
				publishProgress(0);
			} else {
				// An empty listing goes to handler, which shows the status's no-data dialog; the
				// pager keeps what it last showed.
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
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}



	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP://no pages found
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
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
				}		
				// The no-data dialog is hidden again after 2000 ms through HIDE_DIALOG.
				Message msg1 = handler.obtainMessage();
				msg1.what=DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// For remote listings and local lists the ViewFlipper moves to its next child; for
				// search the text box gets focus back so the query can be retyped.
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
			}
		}
	};
	

}
