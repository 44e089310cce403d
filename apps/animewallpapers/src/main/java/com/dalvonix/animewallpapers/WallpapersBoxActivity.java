/*
 * Shows wallpaper thumbnails four to a page in a pager (MyViewGroup) that holds three page views:
 * previous, current and next. The listing comes either from remote page URLs or, in favorites and
 * history mode, from local photos in the database. changeAppStatus records the mode on the shared
 * DalvonixApp, and LoadPageCountTask then sets pageCount and jumps to page 1. Scroll callbacks
 * reuse page views and call checkPageFill, which runs fill and download runnables on the app.tpe
 * pool; these post to imageHandler, so views change only on the UI thread. Static DalvonixApp maps
 * (cache, pageCache, runUrls) are shared by all these threads.
 */
package com.dalvonix.animewallpapers;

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
import com.dalvonix.animewallpapers.adapter.MyAdapter;
import com.dalvonix.animewallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.animewallpapers.data.DalvonixCategory;
import com.dalvonix.animewallpapers.data.DalvonixProp;
import com.dalvonix.animewallpapers.data.DalvonixWallpaper;
import com.dalvonix.animewallpapers.ui.MyViewGroup;
import com.dalvonix.animewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.animewallpapers.util.AWLog;
import com.dalvonix.animewallpapers.util.DalvonixTools;
import com.dalvonix.animewallpapers.util.HttpUtils;
import com.dalvonix.animewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {

	/**
	 * Dialog ids for showDialog and onCreateDialog; FLINISH_APP doubles as the message code that
	 * LoadPageCountTask sends to handler when a listing has no pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Menu item ids; the order items appear in comes from the add calls in onCreateOptionsMenu,
	 * not from these values.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Suffixes handed to app.setUrlType to pick the latest, popular or random listing; how they
	 * shape the requested URL is decided inside DalvonixApp.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Kept apart from the dialog ids 1 to 6 so onCreateDialog can tell the upload dialog from the
	 * others.
	 */
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Runs CacheFileMonitorTimer once startJob finds a network; onDestroy cancels it.
	 */
	Timer timer = new Timer();

	GoogleAnalyticsTracker tracker;
	private Context context;
	public GestureDetector mGestureDetector;
	public Animation fade_in, fade_out;
	/**
	 * Kept in fields so handler can dismiss them two seconds after showing; each stays null until
	 * onCreateDialog first builds it.
	 */
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;
	public ProgressDialog dialog_load_data;

	private Gallery categallery;
	private TextView latestbutton, popularbutton, randombutton, btn_page;
	private ProgressBar press_load_category;
	private ImageButton searchbutton;
	private ImageView showmenu;
	/**
	 * Static, so the last initView call decides which field this is; changeAppStatus reads its
	 * text to decide whether a search may start.
	 */
	public static EditText searchtext;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	public RelativeLayout view1, view2;
	private RelativeLayout searchview;
	private LinearLayout view_menus;
	/**
	 * Labels "page N" for the page picker, rebuilt by LoadPageCountTask on its worker thread.
	 */
	private String[] pagenum;
	/**
	 * Written by LoadPageCountTask off the UI thread and read by the page label, the page picker
	 * and local-mode bounds checks; 0 means the listing is empty.
	 */
	public int pageCount;

	private DalvonixApp app;

	/**
	 * After jumpToPage it always holds three children, whose index order 0, 1, 2 matches pages
	 * page-1, page and page+1.
	 */
	MyViewGroup viewGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is started here and flushed by dispatch in startJob and onDestroy.
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Views are looked up first, because the animation listeners and the launch below use
		// these fields.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Runs last because the launcher path starts LoadPageCountTask, whose result calls
		// jumpToPage on viewGroup, set in initMainView.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Status: 1 latest, 2 search, 3 favorites, 4 history, 5 category.
	 */
	private void changeAppStatus(int status) {
		// An empty query only shows a toast, before the status changes; no load starts.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The mode lives on the application object, so pool runnables and async tasks read the
		// same value the UI set.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launcher mode resets to the latest listing of the default URL and goes through
			// startJob, which checks the network first.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0); // Value
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0); // 强制隐藏键盘
				// 3 matches none of the three tab ids, so buttonCheck takes its default branch and
				// shows all tabs unselected.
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
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The caller has already set the URL type and, for a category, the source URL.
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the user can only leave: OK sets isflinish, so finish() exits at
		// once instead of asking again.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after one minute, then every 60000 ms.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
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
		if (timer != null) {
			timer.cancel();
		}
	}

	void jumpToPage(int page) {
		// page is 1-based; initPage gets the 0-based index. For jumpToPage(1), addChild(0)
		// inflates views tagged for pages 0, 1 and 2, and checkPageFill skips any page the pager
		// reports out of range.
		viewGroup.initPage(page - 1, pageCount);
		// Drops the three views of the previous listing before new ones are inflated.
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Parallel arrays: index j names slot j of the four on a page, for both its ImageView and its
	 * ProgressBar.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	private void onHideImage(int page, int position) {
		// Only slots still tagged "_off" are found, so a slot already showing an image is left
		// alone. Page 2 slot 3 is "2_3_off" with bar "pb_2_3_off".
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			// Used for slots past the end of the list: removes the placeholder and the spinner so
			// the slot looks empty.
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Retagging to "_on" hides the slot from later "_off" lookups, and fill tasks then
				// count it as filled.
				imageview.setTag(page + "_" + position + "_on");
			} else {
				// A null bitmap clears the image but keeps the spinner, marking a slot that is
				// still loading.
				imageview.setImageBitmap(null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		boolean flag = false;
		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			flag = true;
			break;
		}
		case MENU_APP: {
			// Opens a market search URI listing the publisher's other apps.
			Uri uri = android.net.Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			flag = true;
			break;
		}
		case MENU_SEARCH: {
			// The search bar takes the place of the page button, menu toggle and menu panel, so
			// those are hidden.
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
			flag = true;
			break;
		}
		case MENU_UPLOAD: {
			// Upload first shows the licensing dialog; UploadActivity starts only from that
			// dialog's OK button.
			showDialog(UPLOAD_DIALOG);
			flag = super.onOptionsItemSelected(item);
		}
			break;
		case MENU_PREFERENCES: {
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			flag = true;
			break;
		}
		case MENU_SHARE: {
			// The share title is set only after InitAppTask loads the app properties; until then
			// this item does nothing, though it still reports the click as handled.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			flag = true;
			break;
		}
		default: {
			flag = super.onOptionsItemSelected(item);
		}
		}
		return flag;
	}

	/**
	 * what: 1 load image, 2 show image, 6 hide image.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				// A load may be delivered after its delay, when the user has already scrolled
				// away; such pages are dropped.
				if (viewGroup.isOutPageRange(page)) {
					return;
				}
				if (viewGroup.isOutWillLoadPageRange(page)) {
					return;
				}
				// Downloads run on the shared app.tpe pool, not on the UI thread.
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				return;
			}
			case DalvonixApp.SHOW_IMAGE: {
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				return;
			}
			case DalvonixApp.HIDE_IMAGE: {
				onHideImage(msg.arg1, msg.arg2);
				return;
			}
			}
		}
	};

	/**
	 * time is a delay in milliseconds. Scroll handlers give the current page 0 and its neighbours
	 * 1000 or 2000, so the visible page's downloads are queued first.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Showing the menu panel: the toggle and page button hide when the fade starts, and the
		// panel turns visible when it ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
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

		// Hiding the panel: when the fade ends the panel is removed and the toggle and page button
		// come back.
		fade_out.setAnimationListener(new Animation.AnimationListener() {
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
		case R.id.tags: {
			// Categories start loading while the flipper moves to the category view.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		}
		case R.id.latest: {
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		}
		case R.id.popular: {
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		}
		case R.id.random: {
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		}
		case R.id.searchbutton: {
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		}
		case R.id.showmenu: {
			view_menus.startAnimation(fade_in);
			break;
		}
		case R.id.pageText: {
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the 0-based row in pagenum, so row 0 jumps to page 1.
							jumpToPage(which + 1);
						}
					}).show();
			break;
		}
		case R.id.btn_home: {
			viewFlipper.showNext();
			break;
		}
		}
	}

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
		// A child click flips back to the wallpapers. Entries titled Favorites or History switch
		// to local modes; any other entry loads its source URL on the latest tab.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild
						.get(groupPosition).get(childPosition);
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
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						// Gallery positions follow categoryTag, the same list that orders the
						// list's groups, so the same index selects the matching group.
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Highlights exactly one of the three tabs. Any other id, such as the 3 passed for search and
	 * local modes, unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest: {
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		}
		case R.id.popular: {
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
		case R.id.random: {
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		}
		default: {
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
		}
	}

	/**
	 * Guards finish(): it stays false until the user confirms leaving, or the network-error dialog
	 * is acknowledged.
	 */
	private boolean isflinish = false;

	@Override
	public void finish() {
		// The first finish(), which the back key also reaches, only shows the confirm dialog; OK
		// sets the flag and calls finish() again, and that call closes the database helper and
		// ends the activity.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// Ad config expires after 1000 * 5 * 60 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 5 * 60);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320 by 52 dp banner to pixels, rounded; at density 1.5 that is (int) 480.5 =
		// 480 by (int) 78.5 = 78.
		int scaledWidth = (int) (320.0f * DENSITY + 0.5f);
		int scaledHeight = (int) (52.0f * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		// The banner is added on top of the root layout, pinned bottom-centre.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA: {
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable so the user can close the spinner; LoadPageCountTask still dismisses it
			// in onPostExecute if it is showing.
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
		}
			break;
		case NO_DATA: {
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
		}
			break;
		case NO_SEARCH_DATA: {
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
		}
			break;
		case NO_FAVORITE_DATA: {
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
		}
			break;
		case NO_HISTORY_DATA: {
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
		}
			break;
		case FLINISH_APP: {
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}
			break;
		case UPLOAD_DIALOG: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Uses the context field, because inside the listener "this"
									// is the listener.
									Intent it = new Intent(context,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}
			break;
		}
		return dialog;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		// Registers this activity, so the pager reports scrolls, quick jumps and taps through the
		// OnScreenChangeListener methods below.
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * 将动态创建的view添加到MyViewGroup，并且设置它的tag。 其实如果这些View可以分页面，也可以直接addView(layoutID)
	 */
	public void addChild(int page) {
		/* prev page, curr, next page */
		for (int i = page; i < page + 3; i++) {
			// Inflates three four-slot pages, one per page number from page to page + 2.
			// addChild(0) gives pages 0, 1 and 2.
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for a page number, placeholder shown, image cleared, slots retagged
	 * "_off" and spinners shown, so a reused view never shows the previous page's images.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 当屏幕改变的时候被调用。
	 * 
	 * @param page页面号
	 * @param isNext上一页还是下一页，如果为true为下一页，否则为上一页
	 */
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * 快速跳转page时
	 */
	@Override
	public void quickScreen(int page, int position) {
		// Retags all three children around the new page, then fills the current page at once, the
		// next after 500 ms and the previous after 1000 ms.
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
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		/* prev page: 0 */
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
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
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		/* next page: 2 */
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
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			// A tap opens a wallpaper only once the page's listing is cached and the tapped slot
			// holds an entry.
			if (!DalvonixApp.cache.containsKey(app.currURL(page))) {
				return;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
					.currURL(page));
			if (beans == null || beans.size() <= 0) {
				return;
			}
			// DalvonixTools.get4Position turns the tap coordinates into a slot index, which must
			// fall below the list size.
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size()) {
				return;
			}
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			// createCurrPageData returns this page's share of the local photo list.
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return;
			}
			break;
		}
		}
		// position stays -1 when the mode matches no case, so nothing opens.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page, int time) {
		// Pages outside the pager's range, such as page 0 built by jumpToPage(1), get no loading.
		if (viewGroup.isOutPageRange(page)) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			fetchRemote(page, time);
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			// Local pages past pageCount have no data to read.
			if (page > pageCount) {
				break;
			}
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		}
		}
	}

	private void fetchRemote(int page, int time) {
		// getCacheData returns the page's cached listing, or null when it has not been fetched
		// yet.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			// Without a listing the four slots are cleared, which keeps their spinners, and the
			// listing is fetched; the fetch itself queues the image loads.
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		// The bitmap travels in msg.obj, and a null bitmap means the slot keeps loading.
		msg.obj = image;
		msg.sendToTarget();
	}

	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * Fills one remote page from its cached listing on a pool thread: an image found by readImage
	 * is shown at once, a missing one is queued for download after time ms, and slots past the
	 * list end are hidden.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		/**
		 * Per-slot snapshot of which slots already show an image, so those are not read again.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read here, on the UI thread that builds the task, not on the pool.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				// With a two-item listing, slots 0 and 1 are filled and slots 2 and 3 are hidden.
				if (i < beans.size()) {
					if (!filled[i]) {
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
	 * Same as FillViewTask for favorites and history, where each entry is a photo URL string
	 * rather than a wallpaper object.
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
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url, "s240"));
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

	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		/**
		 * Result codes passed from doInBackground to onPostExecute.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", // Category
					"Open app", // Action
					"Open Application:" + DalvonixApp.APPNAME, // Label
					-1); // Value
			HttpUtils
					.requestXML("http://status.example/status.php");
			// A null result means the properties could not be loaded; no alert follows.
			DalvonixProp result = DataCenter.loadAppProp();

			if (result == null) {
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// A delay of 0 or less turns the recommendation alert off.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			// The recommended app's icon is cached first, because onPostExecute reads it back for
			// the notification.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			} else {
				try {
					// Waits the configured number of seconds on the worker thread before checking;
					// 30 gives 30000 ms.
					Thread.sleep(result.getRecoment_alert_time() * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					// getPackageInfo throws NameNotFoundException when the package is not
					// installed, which is how NEED_INSTALL is chosen.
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
			case NO_ALERT: {
				AWLog.i("NO ALERT");
				break;
			}
			case NET_ERROR: {
				AWLog.i("Alert NET err");
				break;
			}
			case NEED_INSTALL:
			case NEED_UPDATE: {
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				// The notification uses a custom layout holding the cached icon, the title and the
				// description.
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools
								.readCategoryImage(WallpapersBoxActivity.this,
										prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The tap target is the store page of the recommended app, with referrer
				// parameters URL-encoded in the query.
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview").append("%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Uses the layout id as the notification id, so a later alert replaces an earlier
				// one.
				nm.notify(R.layout.notification, notification);
				break;
			}
			case ALREADY_INSTALL: {
				AWLog.i("Alert already intall");
				break;
			}
			}
		}
	}

	/**
	 * Loads the category tree off the UI thread and swaps it into the static DalvonixApp lists on
	 * the UI thread, then fetches cover images one by one and refreshes the list after each.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		/**
		 * Working copies built off the UI thread, so the static lists the adapter shows stay
		 * untouched until SHOW_CATEGORY swaps them in.
		 */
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
			// Makes the UI thread build the list at once from the categories already present.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one tag means the categories were loaded earlier, so no request is made.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				// Groups categories by section. A new section is appended to tags, and children
				// gets a matching list at the same index: tags [A] with children [[x]] plus a B
				// item becomes [A, B] with [[x], [item]].
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < children.size()) {
						cates = children.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no cover to fetch.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(
								context, url);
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
			switch (values[0]) {
			// Breaks out of the switch on purpose, so the adapter is built below; SHOW_CATEGORY
			// also reaches that code after swapping the lists.
			case SHOW_DEFAULT_CATEGORY: {
				break;
			}
			case SHOW_CATEGORY: {
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The section gallery shows only when there are more than two tags.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			}
			case SHOW_CATEGORY_IMAGE: {
				// Progress updates arrive in order, so myAdapter already exists from
				// SHOW_DEFAULT_CATEGORY when the first image arrives.
				myAdapter.notifyDataSetChanged();
				return;
			}
			default:
				return;
			}
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			// Every group starts expanded.
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	/**
	 * Fetches one page's remote listing on a pool thread, caches it by URL, then queues image
	 * loads for slots with entries and hides the rest.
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
			// runUrls marks URLs being fetched, so a second request for the same listing is
			// skipped.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// An empty or failed result caches nothing, so the slots keep their spinners and a
			// later checkPageFill tries again.
			if (result != null && result.size() > 0) {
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

	/**
	 * Downloads one slot's thumbnail on a pool thread and posts it for display if the page is
	 * still near the screen.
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
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				}
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Slot index in the local list is (page - 1) * 4 + position, so page 3 slot 1 is
				// index 9 and needs at least 10 photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(
						app.createCurrPageData(page).get(position), "s240");
				break;
			}
			}
			// runUrls also keeps two downloads of one thumbnail from running at once.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// the page may have scrolled away while downloading
				if (viewGroup.isOutWillLoadPageRange(page)) {
					// The page left the range during the download, so the bitmap is recycled
					// instead of being shown.
					bitmap.recycle();
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * Sets pageCount for the current mode on a worker thread, then calls jumpToPage(1) on the UI
	 * thread, or reports an empty listing through handler.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				String url = app.currURL(0);
				// Only positive counts are cached, so a failed or empty count is fetched again
				// next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give 8 / 4 + 1 = 3 pages and 4
					// give 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			}
			}
			if (pageCount <= 0) {
				// An empty listing shows the mode's no-data dialog; it does not leave the app.
				handler.sendEmptyMessage(FLINISH_APP);
			} else {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves jumpToPage onto the UI thread, which the pager requires.
				publishProgress(0);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null) {
				if (dialog_load_data.isShowing()) {
					dialog_load_data.dismiss();
				}
			}
		}
	}

	/**
	 * what: 3 show the no-data dialog, 4 dismiss it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the no-data dialog for the current mode, then queues its dismissal two seconds
			// later.
			case FLINISH_APP: {
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					showDialog(NO_DATA);
					break;
				}
				case DalvonixApp.APP_STATUS_SEARCH: {
					showDialog(NO_SEARCH_DATA);
					break;
				}
				case DalvonixApp.APP_STATUS_FAVORITE: {
					showDialog(NO_FAVORITE_DATA);
					break;
				}
				case DalvonixApp.APP_STATUS_HISTORY: {
					showDialog(NO_HISTORY_DATA);
					break;
				}
				}
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2 * 1000);
			}
				break;
			case DalvonixApp.HIDE_DIALOG: {
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						// The flip leaves the wallpaper view for the category view, from which the
						// user can pick something else.
						viewFlipper.showNext();
					}
					break;
				}
				case DalvonixApp.APP_STATUS_SEARCH: {
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						// In search mode the user stays on the search box to try another query.
						searchtext.requestFocus();
					}
					break;
				}
				case DalvonixApp.APP_STATUS_FAVORITE: {
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				case DalvonixApp.APP_STATUS_HISTORY: {
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				}
				break;
			}
			}
		}
	};

	/**
	 * Runs every minute on the Timer thread and removes cached image files from app-private
	 * storage; files named with the "cate_" prefix are kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0) {
				return;
			}
			AWLog.i("curr cache file count :" + files.length);
			int count = 0;
			for (String s : files) {
				if (!s.startsWith("cate_")) {
					count++;
				}
			}
			// Clears in bulk: with 11 non-"cate_" files, all 11 are deleted, not just the oldest.
			if (count > 10) {
				for (String path : files) {
					if (!path.startsWith("cate_")) {
						switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_SEARCH:
						case DalvonixApp.APP_STATUS_CATEGORY: {
							deleteFile(path);
							break;
						}
						case DalvonixApp.APP_STATUS_FAVORITE:
						case DalvonixApp.APP_STATUS_HISTORY: {
							deleteFile(path);
							break;
						}
						}
					}
				}
			}
		}
	}
}
