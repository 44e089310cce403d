/*
 * Runs the main wallpaper browser: a full-screen pager of four-thumbnail pages plus a category
 * list in a ViewFlipper, fed either by remote listings or by favorites and history stored in the
 * local database. changeAppStatus picks the listing mode on the shared DalvonixApp,
 * LoadPageCountTask works out pageCount and calls jumpToPage(1), and every page change re-tags the
 * three recycled page views and calls checkPageFill for the current page and its two neighbours.
 * Fill work runs on the app.tpe pool and reaches the views only through imageHandler, whose
 * SHOW_IMAGE, HIDE_IMAGE and delayed LOAD_IMAGE messages find them on the UI thread by the string
 * tags "page_slot_off" and "pb_page_slot_off". DalvonixApp's static cache, pageCache, runUrls and
 * category lists are shared state, and runUrls keeps two workers from fetching the same URL at
 * once. A timer trims cached files every minute, and InitAppTask loads remote app properties that
 * enable sharing and may post a recommendation notification.
 */
package com.dalvonix.dogwallpapers;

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
import com.dalvonix.dogwallpapers.adapter.MyAdapter;
import com.dalvonix.dogwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.dogwallpapers.data.DalvonixCategory;
import com.dalvonix.dogwallpapers.data.DalvonixProp;
import com.dalvonix.dogwallpapers.data.DalvonixWallpaper;
import com.dalvonix.dogwallpapers.ui.MyViewGroup;
import com.dalvonix.dogwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;
import com.dalvonix.dogwallpapers.util.HttpUtils;
import com.dalvonix.dogwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @Title: WallpapersBoxActivity.java
 * @Package com.dalvonix.dogwallpapers
 * @Description: main activity
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {
	/**
	 * Shared application object: it holds the listing status, current URL and sort type, the list
	 * caches, the database and the tpe pool that runs the fill tasks.
	 */
	private DalvonixApp app;
	/**
	 * Dialogs are kept in fields so the handler can dismiss them after the no-data delay.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;
	public Animation fade_in, fade_out;
	/**
	 * Dialog ids for showDialog; FLINISH_APP is also the handler message sent when a listing has
	 * no pages, besides being the exit-confirmation dialog.
	 */
	public static final int ALERT_LOAD_DATA = 1, NO_DATA = 2, FLINISH_APP = 3,
			NO_SEARCH_DATA = 4, NO_FAVORITE_DATA = 5, NO_HISTORY_DATA = 6;
	private static final int MENU_INFO = Menu.FIRST, MENU_APP = Menu.FIRST + 1,
			MENU_SEARCH = Menu.FIRST + 2, MENU_PREFERENCES = Menu.FIRST + 3,
			MENU_UPLOAD = Menu.FIRST + 4, MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Sort-type values given to app.setUrlType by the latest, popular and random buttons; launch
	 * and category picks reset it to LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	private TextView btn_page, popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	/**
	 * Search keyword field; an empty value blocks the switch to search status.
	 */
	public static EditText searchtext;
	private RelativeLayout searchview;
	public RelativeLayout view1, view2;
	/**
	 * Pages in the current listing, written on LoadPageCountTask's worker thread and read by the
	 * page label, tap handling and local page fills; 0 means the last count found nothing.
	 */
	public int pageCount;
	/**
	 * Labels for the page picker, one per page, rebuilt whenever a positive count is loaded.
	 */
	private String[] pagenum;
	private ViewFlipper viewFlipper;
	/**
	 * Custom pager holding three page views, previous, current and next, which are recycled as the
	 * user scrolls.
	 */
	MyViewGroup viewGroup;
	private static final int UPLOAD_DIALOG = 7;
	GoogleAnalyticsTracker tracker;
	private LinearLayout view_menus;
	private ImageView showmenu;
	private Gallery categallery;
	private ProgressBar press_load_category;
	/**
	 * The activity itself, kept for workers that read or cache image files off the UI thread.
	 */
	private Context context;
	/**
	 * Category list adapter, first created when LoadCategorysTask publishes SHOW_DEFAULT_CATEGORY
	 * and refreshed as cover images arrive.
	 */
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	public GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: requestWindowFeature must come before setContentView, the views must
		// be bound before any listener or task uses them, and changeAppStatus runs last because it
		// reads searchtext and viewGroup.
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts analytics for this activity; tracked events are flushed by dispatch in startJob
		// and onDestroy.
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// init task
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * @Title: changeAppStatus
	 * @Description: switch app status and begin loading its data
	 * @return void
	 */
	private void changeAppStatus(int newStatus) {
		// An empty search keeps the current status and list.
		if (newStatus == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The switch below runs even when the status is unchanged, so picking the same mode again
		// reloads its page count.
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}
		// status: 1 default list, 2 search, 3 favorites, 4 history, 5 current url by type
		switch (app.getStatus()) {
		// Launch resets to the default URL sorted by latest and starts the network-dependent
		// startup work; the other statuses only reload the page count.
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// check search string,if null,return nothing
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Records the keyword as the event label with a value of 0.
			tracker.trackEvent("Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0); // Value
			// Hides the soft keyboard before results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// An argument other than the three sort-button ids takes buttonCheck's default branch,
			// which clears all sort highlights.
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
		// Category callers set the URL, sort type and button highlight before switching, so only
		// the count is reloaded here.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * @Title: startJob
	 * @Description: start job to get data and display
	 * @return void
	 */
	private void startJob() {
		// With no active network the user can only confirm and leave: the button sets isflinish so
		// the overridden finish() exits instead of asking again.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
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
		} else {
			// check cache file size
			tracker.dispatch();
			// Trims cached files every minute, the first run one minute after start; the task runs
			// on the Timer's own thread.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000L, 60000L);
			// The page count and the app-property load run as separate tasks, so the grid does not
			// wait for the properties.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Gate for the overridden finish(): while false, finish() shows the exit confirmation; the
	 * confirm buttons set it true and call finish() again.
	 */
	private boolean isflinish = false;
	/**
	 * One timer for the cache trimmer; cancelled in onDestroy so its thread stops with the
	 * activity.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends queued analytics before the tracker is stopped.
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * @ClassName: CacheFileMonitorTimer
	 * @Description: monitor cache files once a minute
	 *
	 */
	class CacheFileMonitorTimer extends TimerTask {
		/**
		 * Files whose names start with cate_ hold category images and are never deleted here; once
		 * more than ten other files exist, each of them is deleted while the status is one of the
		 * five listed. Example: 12 thumbnail files and 3 cate_ files give count 12, so the 12 go
		 * and the 3 stay; with 10 thumbnail files nothing is deleted.
		 */
		public void run() {
			String[] tempFile = fileList();
			if (tempFile != null && tempFile.length > 0) {
				AWLog.i("curr cache file count :" + tempFile.length);
				int count = 0;
				for (String f : tempFile) {
					if (!f.startsWith("cate_")) {
						count++;
					}
				}
				// more than 10 non-category files: delete all of them
				if (count > 10) {
					for (String f : tempFile) {
						if (!f.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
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
		}
	}

	/**
	 * Rebuilds the pager around a 1-based page: the three new children are tagged page-1, page and
	 * page+1, so jumpToPage(3) gives views for pages 2, 3 and 4, and for page 1 the left view
	 * carries page 0.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * @Title: onHideImage
	 * @Description: hide image view and its progress bar
	 * @param page
	 * @param posi
	 * @return void
	 */
	private void onHideImage(final int page, final int posi) {
		// Only a slot still tagged _off is found, so a slot already showing a thumbnail, or a page
		// no longer among the three children, is left alone; otherwise the placeholder background
		// and spinner go, leaving the slot blank.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview == null || pbview == null)
			return;
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}

	/**
	 * @Title: onShowImage
	 * @Description: show bitmap in image view, or clear it when bitmap is null
	 * @param page
	 * @param posi
	 * @param discolor
	 * @param bitmap
	 * @return void
	 */
	private void onShowImage(int page, final int posi, boolean discolor,
			Bitmap bitmap) {
		// Same _off lookup as onHideImage. A bitmap hides the spinner and retags the image _on,
		// which fill tasks read as done and which later show or hide messages for that slot no
		// longer find; a null bitmap only clears the image, keeping the spinner as a loading
		// state.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview == null || pbview == null)
			return;
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + posi + "_on");
		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**************** menu control position **********************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All six items share group 0 and order 0, so they appear in the order added.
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
		// Items handled here return true, except upload, which shows its dialog and then returns
		// the superclass result.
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
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE)
				view_menus.setVisibility(View.GONE);
			return true;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title comes from InitAppTask's remote properties, so sharing does nothing
			// until that load has succeeded.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Message code for a delayed thumbnail download request handled by imageHandler.
	 */
	private static final int LOAD_IMAGE = 1;

	/**
	 * Created on the UI thread, so every message it handles runs there; pool workers use it as
	 * their only route to the views.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_IMAGE:
				int page = msg.arg1;
				// Range checks run when the delayed message is delivered, so a page the user
				// scrolled away from during the delay is not fetched.
				if (!viewGroup.isOutPageRange(page)) {
					if (viewGroup.isOutWillLoadPageRange(page))
						break;
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap puts the slot back into its loading state.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * @Title: willLoadImage
	 * @Description: schedule loading of a thumbnail
	 * @param page
	 * @param posi
	 *            0-3
	 * @param time
	 *            delay in milliseconds
	 * @return void
	 */
	private void willLoadImage(int page, int posi, int time) {
		// The delay, 0 to 2000 ms from the callers, lets the page in view start its downloads
		// before its neighbours.
		Message msg = imageHandler.obtainMessage();
		msg.what = LOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// LoadCategorysTask skips the network when more than one tag is already held; the
		// ViewFlipper then turns to its next view.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// Sort buttons keep the current URL and change only the sort type, then reload the page
		// count under category status.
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
		// The fade-in animation's listener makes the menu panel visible when it ends.
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		// The picker's index is 0-based while jumpToPage takes 1-based pages, hence which + 1: the
		// third label jumps to page 3.
		case R.id.pageText:
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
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
	 * The listeners do the visibility work: fade-in hides the toggle and page button as it starts
	 * and shows the menu panel at its end, while fade-out, started by a page scroll, hides the
	 * panel and brings both back.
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

			@Override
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

			@Override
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
	 * @Title: tolMessage
	 * @Description: output short message by Toast
	 * @param info
	 * @return void
	 */
	public void tolMessage(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @Title: initView
	 * @Description: init layout
	 * @return void
	 */
	private void initView() {
		// Binds the views and routes every button to onClick; it must run before changeAppStatus,
		// which reads searchtext and the sort buttons.
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		View tagsbutton = findViewById(R.id.tags);
		tagsbutton.setOnClickListener(this);
		View homebutton = findViewById(R.id.btn_home);
		homebutton.setOnClickListener(this);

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
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The clicked item is looked up in the static lists by the same group and child
				// indexes that MyAdapter was built from.
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(
						groupPosition).get(childPosition);
				// Entries titled Favorites and History open the local database listings; any other
				// entry loads its source URL sorted by latest.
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
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Gallery positions line up with group indexes because both adapters are built
				// from DalvonixApp.categoryTag.
				catelist.setSelectedGroup(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * @Title: buttonCheck
	 * @Description: process button check view
	 * @param view
	 * @return void
	 */
	void buttonCheck(int view) {
		// Highlights one of the three segmented sort buttons with white text and the select
		// drawable and resets the other two; any other value resets all three.
		switch (view) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * @Title: finish
	 * @Description: finish after confirmation
	 * @return void
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// Back presses reach this through the default finish() call; only after confirmation is
		// the database helper closed and the activity really finished.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		// init AdWhirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// Setup the size of AdWhirl layout
		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts the 320 x 52 dp banner to pixels, rounding by adding 0.5: at density 1.5, 320
		// dp gives 480.5, truncated to 480 px, and 52 dp gives 78.5, truncated to 78 px.
		int adWidth = (int) (320.0f * DENSITY + 0.5f);
		int adHeight = (int) (52.0f * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);

		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the dialog afterwards, so the fields set
		// here are the instances the handler later dismisses.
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
			dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Setting isflinish before finish() makes the override finish
									// instead of reopening this dialog.
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only the positive button opens UploadActivity; cancel just
									// closes the dialog.
									Intent it = new Intent(context,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		}
		return dialog;
	}

	/************************************** changeble layout *******************************/
	private void setImageTag(View v, int p) {
		// Resets a recycled page view for page p: every slot gets the placeholder background, no
		// bitmap, the tag p_j_off and a visible spinner tagged pb_p_j_off. Fill tasks and image
		// messages look up these _off tags, so a view must be re-tagged before its page is filled;
		// for p = 5, slot 2 becomes 5_2_off with spinner pb_5_2_off.
		v.setTag("view" + p);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView iv = (ImageView) v.findViewById(imageViewIds[j]);
			iv.setBackgroundResource(R.drawable.imageback);
			iv.setImageBitmap(null);
			iv.setTag(p + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) v
					.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + p + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Index j in these arrays is slot j in the tags and the j-th entry of a page's list, four per
	 * page.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	/**
	 * Registers this activity for the pager's page-change and tap callbacks.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three four-slot page views for pages start, start+1 and start+2, in that order.
	 */
	public void addChild(int start) {
		for (int i = start; i < start + 3; i++) {
			View v = View.inflate(this, R.layout.images_4, null);
			setImageTag(v, i);
			viewGroup.addView(v);
		}
	}

	/**
	 * Only logs; page work happens in quickScreen and the scroll callbacks.
	 */
	@Override
	public void onScreenChange(int currentScreen, boolean isNext) {
		AWLog.i("page:" + currentScreen + ">>isNext:" + isNext);
	}

	/**
	 * After a jump, re-tags the three children for page-1, page and page+1 and fills them: the
	 * current page at once, the next after 500 ms and the previous after 1000 ms.
	 */
	@Override
	public void quickScreen(int page, int position) {
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	@Override
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// remove & insert ->
		View v = viewGroup.getChildAt(0);
		// The leftmost view, now two pages behind, is re-tagged for page+1 and moved to the end,
		// so the children read page-1, page, page+1 again: arriving at page 4 turns 2, 3, 4 into
		// 3, 4, 5.
		setImageTag(v, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(v, 2);
		// Fills the current page at once and gives the page ahead, 1000 ms, priority over the one
		// behind, 2000 ms.
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);

	}

	@Override
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// <- remove & insert
		View v = viewGroup.getChildAt(2);
		// Mirror of scrollToNext: the rightmost view is re-tagged page-1 and moved to the front,
		// so arriving at page 2 turns 2, 3, 4 into 1, 2, 3.
		setImageTag(v, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(v, 0);
		// Moving backwards, the previous page gets the shorter delay.
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);

	}

	@Override
	public void onSingleTapUp(MotionEvent ev, int page) {
		// check URL and get photo object,jump to detail view
		int position = -1;
		// get4Position maps the tap to slot 0 to 3; a slot past the end of the page's list, as on
		// a short last page, opens nothing. Remote listings need the page list already in
		// DalvonixApp.cache, local ones rebuild the page from the stored list.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (!DalvonixApp.cache.containsKey(app.currURL(page)))
				return;
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
					.currURL(page));
			if (beans != null && beans.size() > 0) {
				position = DalvonixTools.get4Position(ev.getX(), ev.getY());
				if (position >= beans.size()) {
					return;
				}
			} else
				return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(ev.getX(), ev.getY());
			if (position >= data.size()) {
				return;
			}
			break;
		}
		// position stays -1 for a status not handled above, so nothing opens.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page, int time) {
		// check page range
		if (viewGroup.isOutPageRange(page))
			return;
		// Remote statuses fill from the cached page list or fetch it; local statuses build the
		// page's URL list here on the UI thread and decode on the pool, skipping pages past
		// pageCount.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			if (page > pageCount) {
				break;
			}
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		}
	}

	/**
	 * @Title: fetchRemote
	 * @Description: fill page from cache or load its image list
	 * @param page
	 * @param time
	 * @return void
	 */
	private void fetchRemote(int page, int time) {
		// A missing list first puts all four slots into the loading state, then fetches the list,
		// which schedules the thumbnails when it arrives; a present list goes straight to
		// FillViewTask.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * @ClassName: FillViewTask
	 * @Description: fill multimedia task
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		/**
		 * Per-slot flags taken when the task is built: true when the slot is already tagged _on,
		 * meaning it shows a thumbnail and is skipped.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		@Override
		public void run() {
			// For each of the four slots: past the list's end it is blanked, already shown it is
			// skipped, otherwise the thumbnail is read from local storage, and if absent the slot
			// shows the loading state and a download is scheduled after this task's delay. A page
			// list of 2 fills slots 0 and 1 and blanks slots 2 and 3.
			for (int i = 0; i < 4; i++) {
				// check current page's view and has task,if no,create new one
				if (i < beans.size()) {
					if (filled[i])
						continue;
					Bitmap bitmap = DalvonixTools.readImage(context, beans
							.get(i).thumbnail);
					if (bitmap == null) {
						handlerShowImage(page, i, null);
						willLoadImage(page, i, time);
					} else {
						handlerShowImage(page, i, bitmap);
					}
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * @ClassName: FillViewWithLocalDataTask
	 * @Description: fill page from locally stored photo urls
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		@Override
		public void run() {
			// Same slot logic as FillViewTask, with the stored URL first rewritten by reDoUrl with
			// s240; LoadImageThread applies the same rewrite, so both read and write the same
			// cached file.
			for (int i = 0; i < 4; i++) {
				// check current page's view and has task,if no,create new one
				if (i < beans.size()) {
					if (filled[i])
						continue;
					String url = beans.get(i);
					// check and reset url
					url = StringUtil.reDoUrl(url, "s240");
					Bitmap bitmap = DalvonixTools.readImage(context, url);
					if (bitmap == null) {
						handlerShowImage(page, i, null);
						willLoadImage(page, i, time);
					} else {
						handlerShowImage(page, i, bitmap);
					}
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * Posts to imageHandler, so a pool worker's result is applied on the UI thread; a null bitmap
	 * means loading.
	 */
	void handlerShowImage(int page, int postion, Bitmap bitmap) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = postion;
		msg.obj = bitmap;
		msg.sendToTarget();
	}

	/**
	 * Posts a request to blank a slot that has no entry in the page's list.
	 */
	void handlerHideImage(int page, int postion) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = postion;
		msg.sendToTarget();
	}

	/**
	 * Result codes from doInBackground decide in onPostExecute whether the recommendation
	 * notification is posted.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Logs the app start, calls the status endpoint with its response ignored, then loads
			// the remote properties; null properties count as a network error.
			tracker.trackEvent("sys", "Open app",
					"Open Application:" + DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			} else {
				// Storing the share title is what enables the share menu item.
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// An alert time of 0 or less turns the recommendation off.
				if (result.getRecoment_alert_time() <= 0)
					return NO_ALERT;
				else {
					// recommend_app_icon
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							result.getRecommend_app_icon());
					// The recommended app's icon is cached before waiting, since onPostExecute
					// reads it back from the category image cache.
					if (bitmap == null) {
						return NET_ERROR;
					}
				}
				try {
					// Waits the configured number of seconds on this worker before alerting: an
					// alert time of 30 sleeps 30 * 1000 = 30000 ms.
					Thread.sleep(result.getRecoment_alert_time() * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// check recommend app is install
				try {
					// An installed recommended app gives ALREADY_INSTALL; a missing one gives
					// NEED_INSTALL, the one result here that leads to a notification.
					getPackageManager().getPackageInfo(
							result.getRecommend_app(), 0);
					return ALREADY_INSTALL;
				} catch (PackageManager.NameNotFoundException e) {
					AWLog.e("has not this app");
					return NEED_INSTALL;
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			// Builds a notification with a custom layout holding the cached icon, title and
			// description; it clears itself when tapped and opens the recommended app's store page
			// with URL-encoded campaign referrer parameters.
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(
						R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Using the layout id as the notification id makes a later post replace this one.
				nm.notify(R.layout.notification, notification);
				break;
			case NO_ALERT:
				// nothing do
				AWLog.i("NO ALERT");
				break;
			}
		}
	}

	/**
	 * Category tags and children are static on DalvonixApp, so they outlive this activity and are
	 * fetched once.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes: default shows the lists already held, category swaps in the merged
		 * lists, image redraws after a cover arrives.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0, SHOW_CATEGORY = 1,
				SHOW_CATEGORY_IMAGE = 2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		@Override
		protected void onPreExecute() {
			// The spinner shows for the whole load and is hidden on SHOW_CATEGORY or at the end,
			// whichever comes first.
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Published first so the list adapter exists before any image update calls
			// notifyDataSetChanged; updates arrive in publish order.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one tag is taken as already loaded, and the network is skipped.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The merge works on copies of the static lists, so adapters on the UI thread
				// never see a list change from this thread; the inner lists are copied too, but
				// the category objects inside them are shared.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild)
					children.add(new ArrayList<DalvonixCategory>(child));
				// Example: held tags [A] and fetched sections B, A, B give tags [A, B], with the A
				// category appended to children[0] and both B categories in a new children[1].
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					ArrayList<DalvonixCategory> cates = null;
					// children[k] holds the categories of tags[k]. A new section is appended to
					// both at the same time, which keeps the indexes aligned.
					int posi = tags.indexOf(section);
					if (posi < children.size())
						cates = children.get(posi);
					else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				publishProgress(SHOW_CATEGORY);
				// Covers load after the lists are shown; each bitmap is set on the category object
				// the adapter already holds, then a redraw is published. Favorites and History
				// entries and failed loads are skipped.
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						// read cache image first,no will load
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(
								context, url);
						if (bitmap == null) {
							continue;
						} else {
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
				// The gallery appears only with more than two tags; otherwise it is hidden.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				break;
			case SHOW_CATEGORY_IMAGE:
				// Only redraws; the adapter and expanded groups stay as they are.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// rebuild the category list for default and loaded categories
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			// Default and merged lists both get a fresh adapter with every group expanded.
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}

	}

	/**
	 * Downloads one thumbnail for a page slot, as requested by a delayed LOAD_IMAGE message.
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
			// Checked again here because the task may wait in the pool queue after the handler's
			// check.
			if (viewGroup.isOutWillLoadPageRange(page))
				return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Remote statuses take the slot's thumbnail URL from the cached page list, when
				// the list has that slot.
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size())
					url = bean.get(position).thumbnail;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> localPhotos = app.getLocalPhotos();
				// The slot's index in the whole stored list is (page - 1) * 4 + position: page 3,
				// slot 1 is entry 9, so the list needs at least 10 entries.
				if (localPhotos == null || (page - 1) * 4 + position >= localPhotos.size())
					return;
				List<String> local = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(local.get(position), "s240");
				break;
			}

			// runUrls marks URLs being fetched by any worker; a URL already marked is left to that
			// worker, and the mark is removed as soon as this fetch ends.
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			// A bitmap for a page that left the load range meanwhile is recycled at once to free
			// its memory instead of being posted.
			if (bitmap != null) {
				// check page position
				if (viewGroup.isOutWillLoadPageRange(page)) {
					bitmap.recycle();
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * Fetches the wallpaper list for one remote page, stores it and schedules its thumbnails.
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
			// Same runUrls guard, keyed by the page URL, so a page requested twice at once is
			// fetched once.
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			// delete the url
			DalvonixApp.runUrls.remove(url);
			// Only a non-empty list is cached, under the page URL that onSingleTapUp also looks
			// up; with no result the slots stay in their loading state.
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				// Slots with an entry get a delayed thumbnail load; the rest are blanked.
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

	/**
	 * Works out pageCount for the current status, then shows page 1 or reports an empty listing.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// Shows the loading dialog, dismissed in onPostExecute.
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// if cache has url,return page count,no will parse
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// currURL(0) is the listing's key in the page count cache; only a positive count
				// is cached, so a failed or empty load is tried again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Local listings come from the database for the current status; the count rounds
				// up to whole pages of four: 9 photos give (8 / 4) + 1 = 3 pages, 8 give 2, 1
				// gives 1.
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				} else
					pageCount = 0;
				break;
			}
			if (pageCount > 0) {
				// Labels read page N for N from 1 to pageCount.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves the jump to page 1 onto the UI thread, since it rebuilds
				// views.
				publishProgress(0);
			} else {
				// An empty listing goes to handler, which shows the no-data dialog for the status.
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
			// The dialog may already be gone, as it is cancelable.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Created on the UI thread like imageHandler; it shows the status's no-data dialog and closes
	 * it 2000 ms later.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// After the delay the dialog is dismissed; remote listings, favorites and history
				// also flip the ViewFlipper, while search puts focus back on the search field for
				// a new keyword.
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
}
