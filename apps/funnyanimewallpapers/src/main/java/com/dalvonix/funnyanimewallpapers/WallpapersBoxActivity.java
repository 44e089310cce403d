/*
 * Runs the main wallpaper browser: a pager of pages holding four thumbnails each, filled from
 * remote listings (launch, search, category and the three sort tabs) or from the locally stored
 * favorites and history. changeAppStatus records the mode in the shared DalvonixApp and starts
 * LoadPageCountTask, which sets pageCount and calls jumpToPage(1) to build three page views that
 * are later reused. quickScreen, scrollToNext and scrollToPrev retag those views around a new page
 * and call checkPageFill, whose work runs on the app.tpe pool and reports back through
 * imageHandler so view changes happen on the main thread. Image tags of the form page_slot_off and
 * page_slot_on tie each slot to its page and record whether it is filled. A category list, an ad
 * banner, a cache-cleaning timer and a recommended-app notification run alongside.
 */
package com.dalvonix.funnyanimewallpapers;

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
import com.dalvonix.funnyanimewallpapers.adapter.MyAdapter;
import com.dalvonix.funnyanimewallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.funnyanimewallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimewallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimewallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimewallpapers.ui.MyViewGroup;
import com.dalvonix.funnyanimewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimewallpapers.util.HttpUtils;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen; it is the click listener for its own buttons and the page-change listener for the
 * pager.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Sort suffixes passed to app.setUrlType by the three sort tabs; LATEST is also set on launch
	 * and whenever a category is picked, so those always start on the latest sort.
	 */
	private final static String LATEST = "_LATEST";
	private final static String POPULAR = "_POPULAR";
	private final static String RANDOM = "_RANDOM";

	/**
	 * Pager holding the three page views built by addChild, in page order previous, current, next;
	 * scrollToNext and scrollToPrev rotate these views instead of inflating new ones.
	 */
	MyViewGroup viewGroup;

	/**
	 * Parallel to progressBarIds: slot j on a page uses imageViewIds[j] and progressBarIds[j], and
	 * the length of four matches the four slots every fill task loops over.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * These dialog fields are assigned only in onCreateDialog, so each stays null until showDialog
	 * first builds its id; the HIDE_DIALOG branch checks for null for that reason.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	private ViewFlipper viewFlipper;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private TextView btn_page;
	public static EditText searchtext;

	private ImageButton searchbutton;
	private RelativeLayout searchview;
	private ExpandableListView catelist;
	private Gallery categallery;
	private LinearLayout view_menus;
	public RelativeLayout view1, view2;
	private ProgressBar press_load_category;
	private ImageView showmenu;

	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;

	private Context context;
	private DalvonixApp app;

	public GestureDetector mGestureDetector;

	GoogleAnalyticsTracker tracker;

	/**
	 * Order matters: requestWindowFeature must come before setContentView, and the init calls must
	 * follow it because they look up views in the inflated layout; viewGroup must be set by
	 * initMainView before changeAppStatus can reach jumpToPage.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		context = this;
		// 建立Tracker 物件
		tracker = GoogleAnalyticsTracker.getInstance();

		// 設定GA Account ID
		tracker.start("UA-00000000-1", this);

		// app holds the state shared with the other screens: status, current URL and sort type,
		// listing caches, local photo list, database and the tpe thread pool.
		app = (DalvonixApp) getApplication();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();

		initAdView();

		initAnimation();

		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// 1: latest, 2: search, 3: favorites, 4: history, 5: category / sort type
	private void changeAppStatus(int newStatus) {
		// An empty search shows a toast and returns before the status or any load changes.
		if (newStatus == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored before the switch, so the load tasks started below and every later
		// fill read the new mode through app.getStatus() rather than taking it as a parameter.
		if (app.getStatus() != newStatus)
			app.setStatus(newStatus);

		// Every non-default branch ends in a LoadPageCountTask, either directly or, for launch
		// with a network present, through startJob.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// set default style
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0);
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 3 matches none of the tab ids, so buttonCheck takes its default branch and shows all
			// three sort tabs unselected, since no sort applies to search, favorites or history.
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
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only for launcher status. With no active network it shows an alert whose button sets
	 * isflinish before calling finish, so the exit is not turned into the quit-confirmation
	 * dialog; otherwise it starts the cache timer, the page-count load and InitAppTask.
	 */
	private void startJob() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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
			// Sends tracker events queued so far.
			tracker.dispatch();
			// First run after one minute, then every minute (60,000 ms for both), on the Timer's
			// own thread rather than the main thread.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			(timer).schedule(task, 1000 * 60*1, 1000 * 60 * 1); // 1分监测一次
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);

		}
	}

	/**
	 * Flushes and stops the tracker and cancels timer, so CacheFileMonitorTimer no longer runs
	 * once the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * page is 1-based. Example: jumpToPage(1) calls addChild(0), which builds views tagged view0,
	 * view1 and view2, the middle one being page 1; a neighbour outside the page range is skipped
	 * later by checkPageFill's isOutPageRange test.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		// The old page views go first so their tags cannot match lookups made for the new listing.
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Used for slots past the end of a short page: clears the slot's background and hides its
	 * spinner. Lookups use the _off tag, so a slot already showing a bitmap (tagged _on) is left
	 * alone.
	 */
	private void onHideImage(int pageIndex, int imageIndex) {
		ImageView img = (ImageView) viewGroup.findViewWithTag(pageIndex + "_"
				+ imageIndex + "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ pageIndex + "_" + imageIndex + "_off");
		if (img != null && pb != null) {
			img.setBackgroundDrawable(null);
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a slot still tagged _off is updated. Once a bitmap is shown the tag flips to _on, which
	 * makes later lookups miss and lets the fill tasks skip that slot; a null bitmap only clears
	 * the image and keeps the spinner and the _off tag, so the slot can still be filled.
	 */
	private void onShowImage(int pageIndex, int imageIndex, boolean discolor,
			Bitmap bitmap) {
		ImageView img = (ImageView) viewGroup.findViewWithTag(pageIndex + "_"
				+ imageIndex + "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ pageIndex + "_" + imageIndex + "_off");
		if (img != null && pb != null) {
			if (bitmap != null) {
				pb.setVisibility(View.GONE);
				img.setImageBitmap(bitmap);
				img.setTag(pageIndex + "_" + imageIndex + "_on");
			} else {
				img.setImageBitmap(null);
			}
		}
	}

	/**
	 * Menu item ids that onOptionsItemSelected dispatches on; all items are added with order 0, so
	 * the order of the add calls, not these values, sets the order shown.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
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

	/**
	 * MENU_SEARCH only reveals the search bar and hides the page button, menu toggle and menus;
	 * the search itself runs from searchbutton's click. MENU_SHARE does nothing until the share
	 * title stored by InitAppTask passes StringUtil.isNotNull.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:Example+Publisher");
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
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// Upload shows the licence dialog first; only its OK button opens UploadActivity.
			return super.onOptionsItemSelected(item);
		case MENU_SHARE:
			if (StringUtil.isNotNull(app.getShare_app_title())) {

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Created with the activity and cancelled in onDestroy; startJob is the only place that
	 * schedules work on it.
	 */
	Timer timer = new Timer();

	/**
	 * Ids for showDialog. FLINISH_APP also serves as a message code on handler, where it means
	 * that no data loaded, not the quit confirmation.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP = 3;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_HISTORY_DATA = 6;
	private final static int UPLOAD_DIALOG = 7;


	// what: 1 = load image later, 2 = show image, 6 = hide image
	Handler imageHandler = new Handler() {
		// Created as a field initializer while the activity is built on the main thread, so
		// messages run there; pool tasks post here so that the view changes they cause happen on
		// that thread.
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// A delayed download is dropped if, when it fires, its page has left the pager
				// range or the load window, which spares downloads for pages already swiped past.
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page))
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;

			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	public Animation fade_in, fade_out;
	/**
	 * Written by LoadPageCountTask's doInBackground on a worker thread and read by the UI code; 0
	 * after an empty favorites or history list.
	 */
	public int pageCount;

	/**
	 * Tapping showmenu plays fade_in on view_menus: at its start the toggle and page button hide,
	 * at its end the menus show. fade_out, played on a scroll while the menus are up, hides them
	 * at its end and brings the toggle and page button back.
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
	 * The sort tabs set the URL type and re-enter category status, which reloads the page count
	 * for app's current URL with the new sort.
	 */
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.tags:
			// Category loading starts while the flipper moves to the category list, so the list
			// fills in behind the switch.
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
			// which is 0-based, so which + 1 is the page number; pagenum holds one label per page
			// from the last LoadPageCountTask that found data, e.g. three labels for pageCount 3.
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

	private String[] pagenum;

	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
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
		// Favorites and History entries are matched by title and switch to the local modes; any
		// other entry sets its source URL as the current URL with the latest sort. The flipper
		// moves on before the load starts.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// categoryChild is indexed like categoryTag, so groupPosition and childPosition
				// pick the clicked entry.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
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
		// position works as a group index for catelist because the gallery adapter and the list
		// adapter are both built from DalvonixApp.categoryTag.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Highlights one sort tab by view id: the chosen tab gets the selected background and white
	 * text, the other two the unselected background and black text. Any other id clears all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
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

	// what: FLINISH_APP = show the "no data" dialog, 4 = dismiss it again
	Handler handler = new Handler() {
		// On FLINISH_APP the no-data dialog for the current status is shown and a HIDE_DIALOG
		// message is queued to take it down two seconds later.
		public void handleMessage(Message msg) {
			Message msg2 = null;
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
				// Posted back to this same handler, with a 2000 ms delay.
				msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000l);
				break;
				
			// For the list modes the flipper advances once the dialog is dismissed; for search the
			// search field takes focus instead so a new term can be typed.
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

	/**
	 * Set only by an OK button (network error or quit confirmation) just before finish, so that
	 * call really closes the activity.
	 */
	private boolean isflinish = false;

	/**
	 * Overridden so any finish call, including the default Back key handling, first asks for
	 * confirmation through the FLINISH_APP dialog; only once isflinish is set does it close the
	 * database helper and really finish.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * The ad config expires after 5 minutes (300,000 ms). The 320 x 52 dp banner is converted to
	 * pixels with +0.5 rounding, e.g. at density 1.5: 320 gives 480 px and 52 gives 78.5 truncated
	 * to 78 px. It is pinned to the bottom centre of the root layout.
	 */
	public void initAdView() {
		// AdWhirlLayout
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;

		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Add the ad to the main container
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this once per id and then reuses the dialog, so each field below is set the
	 * first time its id is shown and stays valid for the dismiss calls in handler. Unknown ids
	 * return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dg = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so Back can close the loading dialog; onPostExecute checks isShowing
			// before dismissing.
			dialog_load_data.setCancelable(true);
			dg=dialog_load_data;
			break;

		// Quit confirmation: OK sets isflinish so the following finish call goes through; Cancel
		// only closes the dialog.
		case FLINISH_APP:
			dg = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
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
			case NO_DATA:
				dialog_no_data = new AlertDialog.Builder(this)
				.setMessage(R.string.no_data).create();
				dg=dialog_no_data;
				break;
			case NO_SEARCH_DATA:
				dialog_no_search_data = new AlertDialog.Builder(this)
				.setMessage(R.string.no_search_data).create();
				dg=dialog_no_search_data;
				break;
			case NO_FAVORITE_DATA:
				dialog_no_favorite_data = new AlertDialog.Builder(this)
				.setMessage(R.string.no_favorite_data).create();
				dg=dialog_no_favorite_data;
				break;
			case NO_HISTORY_DATA:
				dialog_no_history_data = new AlertDialog.Builder(this)
				.setMessage(R.string.no_histroy_data).create();
				dg=dialog_no_history_data;
				break;
			
			case UPLOAD_DIALOG:
				dg = new AlertDialog.Builder(this)
				.setTitle(R.string.upload_title)
				.setMessage(R.string.upload_licensed)
				.setPositiveButton(R.string.alert_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent it= new Intent(context,UploadActivity.class);
								startActivity(it);
							}
						})
				.setNegativeButton(R.string.alert_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
				break;
		}
		return dg;
	}

	/**
	 * viewGroup is assigned here, so this must run before any load task reaches jumpToPage or a
	 * page-change callback.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three four-slot page views for page, page + 1 and page + 2 and appends them in that
	 * order, so child index 1 is the middle page.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {

			View view = View.inflate(this, R.layout.images_4, null);

			setImageTag(view, i);

			viewGroup.addView(view);

		}
	}

	/**
	 * Resets one page view for a new page number: tags the view, empties each slot, tags image and
	 * spinner with page and slot as _off, and shows the spinner. Example: page 5, slot 2 gets
	 * 5_2_off and pb_5_2_off, the keys onShowImage and onHideImage search for.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);

			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");

			ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only logs; page changes are handled in quickScreen, scrollToNext and scrollToPrev.
	 */
	public void onScreenChange(int currentPage, boolean isNextScreen) {
		AWLog.i("page:" + currentPage + ">>isNext:" + isNextScreen);
	}

	/**
	 * Retags the three children for page - 1, page and page + 1, updates the page label and fills
	 * the current page at once; downloads for the previous page wait 1000 ms and for the next 500
	 * ms. These delays reach only willLoadImage, not local reads.
	 */
	public void quickScreen(int page, int pageIndex) {
		btn_page.setText(page + "/" + pageCount);

		// 前
		setImageTag(viewGroup.getChildAt(0), page - 1);

		// 中
		setImageTag(viewGroup.getChildAt(1), page);

		// 后
		setImageTag(viewGroup.getChildAt(2), page + 1);

		checkPageFill(page, 0);

		checkPageFill(page - 1, 1000);

		checkPageFill(page + 1, 500);
	}

	/**
	 * After a forward move the old left view is retagged for page + 1 and moved to the right end,
	 * so the views stay in page order without inflating. Example: reaching page 4 from 3, children
	 * for 2, 3, 4 become 3, 4, 5. The page just left is reloaded last, after 2000 ms.
	 */
	public void scrollToNext(int page, int pageIndex) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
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
	 * Mirror of scrollToNext: the right view is retagged for page - 1 and moved to the front.
	 * Example: reaching page 4 from 5, children for 4, 5, 6 become 3, 4, 5.
	 */
	public void scrollToPrev(int page, int pageIndex) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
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
	 * Turns a tap into a slot index with DalvonixTools.get4Position and opens PhotoActivity for
	 * it, but only when the page has data and the index falls inside it; e.g. a tap on slot 3 of a
	 * page holding three wallpapers (indices 0 to 2) is ignored. Network modes check the listing
	 * cached under currURL(page); local modes use createCurrPageData.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
						.get(app.currURL(page));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size())
						return;
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size())
				return;
			break;
		}
		// position stays -1 for a status none of the cases handles, and a negative index from
		// get4Position also opens nothing.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Dispatches the fill for one page by status: network modes go through fetchRemote, local
	 * modes read their slice of the stored list on the pool. time is the delay before any needed
	 * download, in ms.
	 */
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// After an empty local list pageCount is 0, so every page is skipped here.
				if (page > pageCount) {
					break;
				}
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
				break;
			}
		}
	}

	/**
	 * Fills one page from local data on the pool: slots past the list end are hidden, filled slots
	 * are skipped, and the others get the saved thumbnail or, when none is stored, are cleared and
	 * queued for download after time ms.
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
			// Read here, on the UI thread that builds the task, not on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {// 需要重新加载图象
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url, "s240"));

						if (bitmap == null) {
							// A null bitmap is sent first so the slot is cleared while its spinner
							// stays up until the delayed download.
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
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
	 * Runs on any thread; the message is handled on the main thread by imageHandler, and obj may
	 * be null to clear a slot.
	 */
	void handlerShowImage(int pageIndex, int imageIndex, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = pageIndex;
		msg.arg2 = imageIndex;
		msg.obj = image;
		msg.sendToTarget();
	}

	void handlerHideImage(int pageIndex, int imageIndex) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = pageIndex;
		msg.arg2 = imageIndex;
		msg.sendToTarget();
	}

	/**
	 * Remote counterpart of FillViewWithLocalDataTask: it reads each wallpaper's thumbnail URL
	 * from the cached listing.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read here, on the UI thread that builds the task, not on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		public void run() {
			// 试图显示图片
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {// 需要重新加载图象
						Bitmap bitmap = DalvonixTools.readImage(context, beans
								.get(i).thumbnail);
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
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
	 * Runs on the main thread. With no cached listing for the page the four slots are cleared at
	 * once and LoadImageListThread fetches it; with one, FillViewTask fills from it.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			// 加载URL到本地并显示
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			// 本地已有数据直接加载在显示
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	class LoadImageListThread implements Runnable {

		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		/**
		 * runUrls keeps two loads of the same listing URL from running together: a request for a
		 * URL already in flight returns at once. An empty or failed result is not cached and
		 * leaves the slots as they are.
		 */
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Downloads are queued after time ms for slots that exist and the rest are
					// hidden; e.g. a 2-item last page queues slots 0 and 1 and hides 2 and 3.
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

	}

	/**
	 * Downloads one thumbnail for a page slot. The URL is resolved from the mode current at run
	 * time, not when the task was queued.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// The page may have left the load window during the handler delay or while waiting on
			// the pool.
			if (viewGroup.isOutWillLoadPageRange(page))
				return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// The local list is paged four per slot: with 6 photos, page 2 slot 1 is index 5
				// and loads, while slot 2 is index 6 and returns.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
				break;
			}
			// Same in-flight guard as LoadImageListThread, here per thumbnail URL.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// 页面已经移出加载范围则释放图片
					if (viewGroup.isOutWillLoadPageRange(page)) {
						bitmap.recycle();
					} else {
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}

	}

	/**
	 * Posts WILL_DOWNLOAD_IMAGE after time ms; the range check in imageHandler happens when it
	 * fires, not now.
	 */
	private void willLoadImage(int pageIndex, int imageIndex, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = pageIndex;
		msg.arg2 = imageIndex;
		imageHandler.sendMessageDelayed(msg, time);
	}

	class CacheFileMonitorTimer extends TimerTask {

		/**
		 * 假如cache 里面的文件超过了10个则开始进行清除
		 */
		@Override
		public void run() {
			// Counts files in the app's private storage whose names do not start with cate_, which
			// spares category images; with 11 such files all 11 are deleted, with 10 none. Both
			// status groups delete the same way.
			String[] files = fileList();
			if (files != null && files.length > 0) {

				AWLog.i("curr cache file count :" + files.length);

				int count = 0;
				for (String s : files) {
					if (!s.startsWith("cate_"))
						count++;
				}

				if (count > 10) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(path);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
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
	 * Shows the loading dialog, works out pageCount for the current mode, and on success builds
	 * the page-picker labels and calls jumpToPage(1); with no pages it sends FLINISH_APP to
	 * handler instead. Network counts are stored in pageCache by URL only when positive, so a
	 * failed count is fetched again next time.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Page 0 stands for the listing as a whole, used as the pageCache key.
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

				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves jumpToPage onto the main thread, since it rebuilds views.
				publishProgress(0);
			} else {
				// 数据没请求下来
				handler.sendEmptyMessage(FLINISH_APP);
			}

			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			// 取消等待框
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}

	/**
	 * Loads the category list once, rebuilds the expandable list and tag gallery from it, then
	 * fetches each category's cover image and refreshes the list as each one arrives.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI
		// thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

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
			// More than one tag means an earlier run already filled the lists, so nothing is
			// fetched again.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas == null || datas.size() <= 0)
				return true;
			// Works on copies so the static lists, which the adapters read on the main thread,
			// change only inside onProgressUpdate.
			tags = new ArrayList<String>(DalvonixApp.categoryTag);
			children = new ArrayList<ArrayList<DalvonixCategory>>();
			for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild)
				children.add(new ArrayList<DalvonixCategory>(child));
			ArrayList<DalvonixCategory> cates;
			for (DalvonixCategory dalvonixCategory : datas) {
				String section = dalvonixCategory.getSection();
				if (!tags.contains(section))
					tags.add(section);

				// children.get(i) holds the children of tags.get(i). A new section is
				// always appended to both lists, so posi is either an existing index or exactly
				// the current size.
				int posi = tags.indexOf(section);
				if (posi < children.size()) {
					cates = children.get(posi);
				} else {
					cates = new ArrayList<DalvonixCategory>();
					children.add(cates);
				}
				cates.add(dalvonixCategory);
			}

			// Published before the cover downloads so myAdapter exists by the time
			// SHOW_CATEGORY_IMAGE calls notifyDataSetChanged; progress updates arrive in the order
			// they were published.
			publishProgress(SHOW_CATEGORY);

			for (int i = 0; i < children.size(); i += 1) {
				ArrayList<DalvonixCategory> acs = children.get(i);
				for (int j = 0; j < acs.size(); j += 1) {
					DalvonixCategory ac = acs.get(j);
					// 跳过Favorites 和 History
					if ("Favorites".equals(ac.getTitle())
							|| "History".equals(ac.getTitle()))
						continue;
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							url);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
				}
			}
			return true;
		}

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
				// The gallery is shown only for more than two tags; with two or fewer it is
				// hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// 重新建立分类列表并全部展开
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	/**
	 * Loads the app properties in the background and stores the share text; if an alert delay is
	 * set and the recommended app's icon downloads, it waits that many seconds and posts a
	 * notification when that app is not installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT=5;

		protected Integer doInBackground(final Integer... params) {
			tracker.trackEvent("sys", "Open app", 
					"Open Application:" + DalvonixApp.APPNAME, -1);

			HttpUtils.requestXML("http://api.example/status.php");

			// 下载推荐应用的属性
			DalvonixProp prop = DataCenter.loadAppProp();
			if (prop == null)
				return NET_ERROR;
			app.setProp(prop);
			app.setShare_app_title(prop.getShare_app_title());
			app.setShare_app_description(prop.getShare_app_description());
			
			// A delay of 0 or less turns the recommendation off.
			if (prop.getRecoment_alert_time() <= 0)
				return NO_ALERT;

			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					prop.getRecommend_app_icon());
			if (bitmap != null) {
				//运行等待指定的时间
				try {
					// Seconds to ms: a delay of 30 gives 30000 ms. The wait runs on the task's
					// worker thread.
					Thread.sleep(prop.getRecoment_alert_time() * 1000l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				return NET_ERROR;
			}

			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which
				// leads to the install case.
				getPackageManager().getPackageInfo(prop.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}
			return NEED_INSTALL;
		}

		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				buildNotification();
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			default:
				return;
			}
		}

		/**
		 * Custom layout with the cached icon, title and description; FLAG_AUTO_CANCEL removes it
		 * when tapped. The tap opens the store page for the recommended package with a URL-encoded
		 * referrer (%3D is =, %26 is &), i.e.
		 * utm_source=APPNAME&utm_medium=alertview&utm_campaign=recommendapp.
		 */
		private void buildNotification() {
			tracker.trackPageView("/viewAlertView");
			DalvonixProp prop = app.getProp();
			NotificationManager nm = (NotificationManager) 
					getSystemService(NOTIFICATION_SERVICE);
			Intent it;
			Uri uri;
			int icon = R.drawable.icon_alert;
			Notification notification = new Notification(icon,
					prop.getRecommend_app_title(), System.currentTimeMillis());
			notification.contentView = new RemoteViews(getPackageName(),
					R.layout.notification);
			notification.contentView.setImageViewBitmap(R.id.notify_icon,
					DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,
							prop.getRecommend_app_icon()));
			notification.contentView.setTextViewText(R.id.notify_title,
					prop.getRecommend_app_title());
			notification.contentView.setTextViewText(R.id.notify_message,
					prop.getRecommend_app_description());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// 下面设置notification弹出后的行为
			StringBuffer sb = new StringBuffer(
					"http://market.android.com/details?id=");
			sb.append(prop.getRecommend_app());
			sb.append("&referrer=");
			sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
			sb.append("%26utm_medium%3Dalertview");
			sb.append("%26utm_campaign%3Drecommendapp");

			uri = Uri.parse(sb.toString());

			it = new Intent(Intent.ACTION_VIEW, uri);

			PendingIntent contentIntent = PendingIntent.getActivity(
					WallpapersBoxActivity.this, 0, it, 0);
			notification.contentIntent = contentIntent;
			// R.layout.notification serves as the notification id, so a later post replaces this
			// one instead of adding another.
			nm.notify(R.layout.notification, notification);
		}

	}
}
