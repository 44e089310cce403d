/*
 * Runs the main wallpaper browser: a full-screen pager of thumbnail pages with four slots per
 * page, a flippable category list, the options menu and its dialogs. Pages are filled either from
 * remote lists or from the favorites and history stored locally. changeAppStatus records the
 * status on the shared DalvonixApp and starts LoadPageCountTask, whose count drives jumpToPage;
 * paging callbacks from MyViewGroup then call checkPageFill for the current page and its two
 * neighbours. Lists and images are fetched by Runnables handed to app.tpe, which report back by
 * posting messages to imageHandler. Slot state lives in view tags ending in _off or _on, and the
 * static caches on DalvonixApp (cache, pageCache, runUrls, category lists) are shared by all these
 * threads.
 */
package com.dalvonix.michaeljacksonwallpapers;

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
import com.dalvonix.michaeljacksonwallpapers.adapter.MyAdapter;
import com.dalvonix.michaeljacksonwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixCategory;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixProp;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixWallpaper;
import com.dalvonix.michaeljacksonwallpapers.ui.MyViewGroup;
import com.dalvonix.michaeljacksonwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;
import com.dalvonix.michaeljacksonwallpapers.util.HttpUtils;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {
	/**
	 * Menu item ids; onOptionsItemSelected switches on them, so each must stay distinct from the
	 * others.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	/**
	 * Dialog ids for showDialog and onCreateDialog; handler picks NO_DATA or one of the NO_*_DATA
	 * ids from the current status.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP = 3;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Sort suffixes handed to app.setUrlType by the three sort buttons and by the launch and
	 * category paths.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private ViewFlipper viewFlipper;
	private TextView popularbutton, latestbutton, randombutton, btn_page;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ProgressBar press_load_category;
	private RelativeLayout searchview;
	private Gallery categallery;
	private ImageButton searchbutton;
	private DalvonixApp app;
	public static EditText searchtext;
	private Context context;
	/**
	 * Page count of the current listing, written by LoadPageCountTask on its worker thread. It is
	 * 0 when a local listing is empty, and is shown as the denominator of the page label and
	 * passed on to PhotoActivity.
	 */
	public int pageCount;
	public ProgressDialog dialog_load_data;
	/**
	 * Labels for the page picker dialog, one per page; rebuilt only when a positive count loads,
	 * so an empty listing keeps the previous labels.
	 */
	private String[] pagenum;
	private LinearLayout view_menus;
	private ImageView showmenu;
	public Animation fade_in, fade_out;
	/**
	 * Set only from an OK button; while false, finish() asks for confirmation instead of closing.
	 */
	private boolean isflinish = false;
	public GestureDetector mGestureDetector;
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;
	public RelativeLayout view1, view2;
	/**
	 * Slot j of a page view uses imageViewIds[j] and progressBarIds[j], so both arrays must keep
	 * the same length, four, which the four-slot loops below also assume.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };
	MyViewGroup viewGroup;
	/**
	 * Created with the activity; CacheFileMonitorTimer is scheduled on it in startJob and it is
	 * cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// Started before changeAppStatus, because startJob and the search path dispatch and track
		// events on it.
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Order matters: initView finds searchtext and the buttons that changeAppStatus reads, and
		// initMainView sets viewGroup before LoadPageCountTask can reach jumpToPage.
		this.initView();
		this.initAdView();
		this.initAnimation();
		this.initMainView();
		this.changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);

	}

	// app status: 1 default list, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int status) {
		// An empty search is refused before the status changes, so the shown list keeps its status.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(this.getString(R.string.input_not_null));
			return;
		}
		// The status is stored before the switch, so every task started below reads the new value
		// through app.getStatus().
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launch always resets to the default URL with the latest sort, then lets startJob
			// check the network before anything is loaded.
			app.setUrlType(LATEST);
			app.setCurrUrl(this.getString(R.string.default_url));
			this.startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (WallpapersBoxActivity.searchtext.getText().length() == 0) {
				tolMessage(this.getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						WallpapersBoxActivity.searchtext.getText().toString(), // Label
						0);
				// The keyboard is hidden so the first page of results is not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// 3 matches none of the button ids, so buttonCheck falls to its default branch and
				// clears all three sort highlights.
				this.buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			this.buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			this.buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Category keeps the current sort highlight, because the caller has already set it.
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	private void startJob() {
		// check network status
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// ARE WE CONNECTED TO THE NET
		if (connec.getActiveNetworkInfo() == null) {
			// With no active network the dialog is the only way on, and its button closes the
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Setting the flag first lets finish() skip its confirmation
									// dialog.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run one minute after start, then every minute (60,000 ms).
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
			// Both tasks run in parallel: the page count fills the pager, while InitAppTask loads
			// the app properties.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Cancelling stops CacheFileMonitorTimer; a cancelled Timer cannot be scheduled again.
		if (timer != null)
			timer.cancel();
	}

	GoogleAnalyticsTracker tracker;

	/**
	 * page is 1-based while pages in the view group are 0-based, so jumpToPage(1) builds
	 * children for pages 0, 1 and 2. initPage runs before the old children are removed, and
	 * jumpToScreen only after the three new ones exist.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Finds the slot by its _off tag, so a slot already showing an image (_on) is left untouched.
	 * It hides slots past the end of a page's list, e.g. slots 2 and 3 when the last page holds
	 * two items.
	 */
	private void onHideImage(int page, int index) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page
				+ "_" + index + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + index + "_off");
		if (imageview == null || pbview == null)
			return;
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}

	/**
	 * A null bitmap clears the image but keeps the progress bar and the _off tag, so a later
	 * download can still find and fill the slot. A real bitmap switches the tag to _on, which the
	 * fill tasks read to skip that slot.
	 */
	private void onShowImage(int page, int index, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page
				+ "_" + index + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + index + "_off");
		if (imageview == null || pbview == null)
			return;
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + index + "_on");
		} else
			imageview.setImageBitmap(null);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Every item is added with order 0, and each id handled in onOptionsItemSelected comes
		// from the constants above.
		menu.add(
				0,
				MENU_INFO,
				0,
				this.getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, this.getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			b = true;
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			b = true;
			break;
		case MENU_SEARCH:
			// The search bar replaces the page controls; they come back through the fade_out
			// animation listener.
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE)
				view_menus.setVisibility(View.GONE);
			b = true;
			break;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			b = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			b = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Sharing needs the title stored by InitAppTask; until StringUtil.isNotNull accepts
			// it, the item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent
						.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	/**
	 * Posts a delayed download request rather than starting it, so imageHandler can re-check at
	 * delivery whether the page is still in range; time is in milliseconds.
	 */
	private void willLoadImage(int page, int index, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = index;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Hides the menu handle and the page label as the menu panel starts fading in,
				// unless the panel is already open.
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
				// The panel is made visible only at the end, so that the fade_in animation runs
				// first.
				if (view_menus.getVisibility() != View.VISIBLE) {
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
				// Reverses fade_in: the panel goes and the handle and page label return. The guard
				// stops a second fade_out from toggling them again.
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
			// Category loading starts before the flip, so its progress bar is showing when the
			// category view appears.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself, stores its suffix and reloads the page count for
			// the current URL under the category status.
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
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which is 0-based while pages are 1-based, so the first entry
									// opens page 1.
									jumpToPage(which + 1);
								}
							}).show();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	public void tolMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks up the views and wires the clickable ones to this activity's onClick; it must run
	 * before any other method touches these fields.
	 */
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.btn_home).setOnClickListener(this);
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
		btn_page = (TextView) this.findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the pager before the new listing starts loading.
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild
						.get(groupPosition).get(childPosition);
				// The two local listings are picked by literal title; every other entry is a
				// remote category opened at its source URL with the latest sort.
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
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Gallery positions and list groups both index categoryTag, so selecting
						// gallery item n selects list group n.
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Highlights the button whose id is given and resets the other two. Any other value falls to
	 * the default branch, which resets all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton
					.setTextColor(this.getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			popularbutton
					.setTextColor(this.getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor(this.getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor(this.getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	public void finish() {
		// Only the confirmed path closes the database helper before the activity ends; otherwise
		// the confirmation dialog is shown and the activity stays open.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	public void initAdView() {
		// 60 * 5 * 1000 = 300,000 ms, i.e. five minutes before the ad configuration expires.
		AdWhirlManager.setConfigExpireTimeout(60 * 5 * 1000);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				this.getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// The sizes are density-independent units converted to pixels and rounded: at density 1.5
		// the width is 320*1.5+0.5 = 480.5, so 480 px, and the height is 52*1.5+0.5 = 78.5, so 78
		// px.
		int adWhirlWidth = (int) (320 * DENSITY + 0.5f);
		int adWhirlHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWhirlWidth, adWhirlHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The ad bar is added over the layout's bottom edge, centred.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(this.getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Back can dismiss it while the task keeps running, which is why onPostExecute checks
			// isShowing first.
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {/* User clicked OK button */
									// Re-entering finish with the flag set takes the closing path.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {/* User clicked cancel */
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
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
		default:
			dialog = null;
		}
		return dialog;
	}

	// message 3: show the "no data" dialog for the current status; message 4: dismiss it
	Handler handler = new Handler() {
		// Runs on the thread that created the activity, so its dialog and view calls are made from
		// the UI thread even when a worker thread sends the message.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.NO_DATA:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					WallpapersBoxActivity.this.showDialog(NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					WallpapersBoxActivity.this.showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					WallpapersBoxActivity.this.showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					WallpapersBoxActivity.this.showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					WallpapersBoxActivity.this.showDialog(NO_DATA);
					break;
				}
				// The empty-listing dialog hides itself after 2000 ms.
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// The status is read again at delivery time. A dialog field is still null if its
				// dialog was never created, and then nothing is dismissed or flipped.
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						// showNext moves the flipper on from the empty listing.
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						// For an empty search the user stays on the search field instead of
						// flipping.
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
				case DalvonixApp.APP_STATUS_CATEGORY:
					if (dialog_no_data != null) {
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
	 * Builds the expandable category list and the section gallery on a worker thread. Progress
	 * codes tell the UI thread whether to rebuild the adapters or only refresh them for a new
	 * cover image.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		LoadCategorysTask() {
			super();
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
			// Shows whatever the static lists already hold before any fetch, since this code falls
			// through to the adapter rebuild in onProgressUpdate.
			this.publishProgress(SHOW_DEFAULT_CATEGORY);
			// With more than one tag already present, the lists are kept and nothing is fetched.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The copies start from the current static lists, so the remote sections are
				// appended after the existing ones.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild)
					children.add(new ArrayList<DalvonixCategory>(child));
				// Groups entries by section in order of first appearance. For sections A, B, A,
				// tags gains A then B, and A's list gets two entries.
				for (DalvonixCategory ac : datas) {
					String section = ac.getSection();
					if (!tags.contains(section))
						tags.add(section);
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					// A newly added section sits at the end, so posi equals children.size() and a
					// fresh list is appended at the matching index.
					if (posi < children.size()) {
						cates = children.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(ac);
				}

				// The list is published before the cover images load, so the names appear first
				// and the images fill in afterwards.
				this.publishProgress(SHOW_CATEGORY);
				// load category image
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// The two local entries have no cover to fetch.
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
								url);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// One update per image that loads; each only notifies the adapter.
							this.publishProgress(SHOW_CATEGORY_IMAGE);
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
				// The static lists are replaced here on the UI thread, because the adapters read
				// them there.
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery appears only with more than two sections; otherwise it is hidden.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				break;
			case SHOW_CATEGORY_IMAGE:
				// Returns early so the adapter is refreshed but not rebuilt for every image.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// Reached for both SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY; it rebuilds the adapter
			// and expands every group.
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
				catelist.expandGroup(i);
		}
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Adds page views for page, page+1 and page+2, each with four image slots.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			// Each new view gets its page number tag and fresh _off slot tags before it is
			// attached.
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a recycled page view for page: it retags the view and its four slots, clears their
	 * images and shows their progress bars, so no stale _on tag survives.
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

	@Override
	public void onScreenChange(int currentPage, boolean isNext) {
		// Only logs; loading is driven by quickScreen, scrollToNext and scrollToPrev.
		AWLog.i("page:" + currentPage + ">>isNext:" + isNext);

	}

	@Override
	public void quickScreen(int page, int last) {
		// Retags all three children around page. For page 7 they become 6, 7 and 8, and then 7
		// fills at once, 8 after 500 ms and 6 after 1000 ms.
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);

	}

	@Override
	public void scrollToNext(final int page, int last) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// Recycles the leftmost view as the new right one. For page 5, children holding 3, 4, 5
		// become 4, 5, 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, 0);
		// The page ahead in the scroll direction is queued at 1 s and the one behind at 2 s, so
		// the current page's downloads go first.
		checkPageFill(page - 1, 2 * 1000);
		checkPageFill(page + 1, 1 * 1000);
	}

	@Override
	public void scrollToPrev(int page, int last) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// Mirror of scrollToNext. For page 5, children holding 5, 6, 7 become 4, 5, 6, and page 4
		// loads after 1 s.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 1 * 1000);
		checkPageFill(page + 1, 2 * 1000);

	}

	/**
	 * get4Position maps the tap to a slot on the page. For remote statuses the page's list must
	 * already be cached and the slot must fall within it. For favorites and history the slot is
	 * checked against the page's local entries. position stays -1 for any other status, and then
	 * nothing opens.
	 */
	@Override
	public void onSingleTapUp(MotionEvent event, int page) {

		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(page));
				if (beans == null || beans.size() <= 0)
					return;
				position = DalvonixTools.get4Position(event.getX(), event.getY());
				if (position >= beans.size())
					return;
			} else
				return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(event.getX(), event.getY());
			if (position >= data.size())
				return;
		}
		// PhotoActivity gets the tapped slot, the page count and the 1-based page number.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page, int delayTime) {
		// Pages outside the view group's range are skipped, e.g. page 0 or the one after the last
		// page.
		if (viewGroup.isOutPageRange(page))
			return;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, delayTime);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local pages above pageCount are skipped; after an empty local listing that is every
			// page, because pageCount is 0.
			if (page > pageCount)
				break;
			// createCurrPageData is called here on the UI thread, and the fill task only reads the
			// list it returns.
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, delayTime));
			break;
		}
	}

	private void fetchRemote(int page, int delayTime) {
		// With no cached list for the page, the four slots are cleared to their loading state and
		// the list is fetched first. With a list, only the images still missing are filled.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++)
				onShowImage(page, i, true, null);
			app.tpe.execute(new LoadImageListThread(page, delayTime));
		} else
			app.tpe.execute(new FillViewTask(page, beans, delayTime));
	}

	void handlerShowImage(int page, int position, Bitmap image) {
		// Safe to build on any thread: the message is handled by imageHandler on the thread that
		// created it.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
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
	 * Fills a page from an already-cached remote list. It checks the local image store first and
	 * queues a delayed download only for thumbnails not yet stored.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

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
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
						// A missing image clears the slot now and schedules its download after
						// time ms.
						if (bitmap == null) {
							handlerShowImage(page, i, bitmap);
							willLoadImage(page, i, this.time);
						} else
							handlerShowImage(page, i, bitmap);
					}
				} else
					handlerHideImage(page, i);
			}
		}
	}

	/**
	 * Same flow as FillViewTask, but the thumbnail addresses come from the locally stored
	 * favorites or history.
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
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url, "s240"));
						if (bitmap == null) {
							handlerShowImage(page, i, bitmap);
							willLoadImage(page, i, this.time);
						} else
							handlerShowImage(page, i, bitmap);
					}
				} else
					handlerHideImage(page, i);
			}
		}
	}

	// message 1: load an image, 2: show an image, 6: hide an image slot
	Handler imageHandler = new Handler() {
		// Runs on the UI thread; download requests are re-checked here, while show and hide
		// requests go straight to the slot lookup by tag.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// By delivery time the user may have paged away, so requests for pages that are no
				// longer in range are dropped.
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page))
					break;
				app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false,
						bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Fetches the thumbnail list for a remote page. It caches the list under the page URL and then
	 * queues downloads for the slots it fills.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {
			String url = app.currURL(page);
			// runUrls keeps the same list URL from being fetched twice at once; a second request
			// returns and relies on the first.
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// Only non-empty lists are cached. After a failed or empty fetch nothing is posted,
			// the slots keep their progress bars, and the next checkPageFill tries again.
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				for (int i = 0; i < 4; i++) {
					if (i < result.size()) {
						willLoadImage(page, i, this.time);
					} else
						handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * Downloads one thumbnail for a page slot and posts it to imageHandler, unless the page has
	 * left the load range by the time the download ends.
	 */
	private class LoadImageThread implements Runnable {

		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Checked again on the worker thread, because the pool may run this long after the
			// message was handled.
			if (viewGroup.isOutWillLoadPageRange(page))
				return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// The status may have changed since the load was queued, so the position is
				// checked against the list of the current one.
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size())
					url = bean.get(position).thumbnail;
				break;
			case DalvonixApp.APP_STATUS_HISTORY:
			case DalvonixApp.APP_STATUS_FAVORITE:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> localTemp = app.getLocalPhotos();
				if (localTemp == null || (page - 1) * 4 + position >= localTemp.size())
					return;
				List<String> local = app.createCurrPageData(page);
				if (position >= local.size())
					return;
				url = StringUtil.reDoUrl(local.get(position), "s240");
				break;
			}
			// The same URL is not downloaded twice at once.
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// A bitmap for a page that left the range is recycled instead of being shown,
				// since no slot remains to hold it.
				if (viewGroup.isOutWillLoadPageRange(page))
					bitmap.recycle();
				else
					handlerShowImage(page, position, bitmap);
			}
		}
	}

	/**
	 * Works out the page count of the current listing, then resets the pager to page 1, or reports
	 * an empty listing through handler.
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
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Remote counts are keyed by the page-0 URL of the listing, so returning to a
				// listing loads no count again.
				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so a failed load is retried on the next
					// visit.
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four entries per page, rounded up: 9 entries give (9-1)/4+1 = 3 pages, 8
					// give (8-1)/4+1 = 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else
					pageCount = 0;
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = WallpapersBoxActivity.this
						.getString(R.string.page);
				for (int i = 0; i < pageCount; i++)
					pagenum[i] = page + " " + (i + 1);
				// jumpToPage touches views, so it runs from onProgressUpdate on the UI thread.
				this.publishProgress(0);
			} else
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog may already have been dismissed with back.
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}

	/**
	 * Loads the app properties, keeps the sharing text, then, after the configured delay, posts a
	 * notification recommending another app if that app is not installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes for onPostExecute; NEED_UPDATE and NEED_INSTALL take the same notification
		 * branch.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.vendor.example/status.php");
			DalvonixProp prop = DataCenter.loadAppProp();
			// Without properties the sharing text stays unset and no recommendation is shown.
			if (prop == null)
				return NET_ERROR;
			app.setProp(prop);
			// These feed MENU_SHARE, which does nothing until they are set here.
			app.setShare_app_title(prop.getShare_app_title());
			app.setShare_app_description(prop.getShare_app_description());
			// An alert time of zero or less turns the recommendation off.
			if (prop.getRecoment_alert_time() <= 0)
				return NO_ALERT;
			// The icon must be cached before the wait, because onPostExecute reads it back with
			// readCategoryImage.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					prop.getRecommend_app_icon());
			if (bitmap == null)
				return NET_ERROR;
			try {
				// The alert time is in seconds: 30 gives 30 * 1000L = 30,000 ms, slept on the
				// worker thread.
				Thread.sleep(prop.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				PackageManager pm = WallpapersBoxActivity.this
						.getPackageManager();
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which is the case that shows the notification.
				pm.getPackageInfo(prop.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {// has not this app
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
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				// The notification uses a custom layout filled with the cached icon, the title and
				// the description.
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));

				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView
						.setTextViewText(R.id.notify_message,
								prop.getRecommend_app_description());
				// FLAG_AUTO_CANCEL removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");

				// %3D and %26 are the percent-encoded = and &, so the utm fields stay inside the
				// single referrer parameter.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);

				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// Posting with a fixed id replaces any earlier recommendation instead of stacking
				// a second one.
				nm.notify(R.layout.notification, notification);
				break;
			}
		}

	}

	/**
	 * Runs on the timer thread once a minute and trims the app's private files, keeping those
	 * whose names start with cate_.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String path : files) {
					if (!path.startsWith("cate_"))
						count++;
				}
				// Pruning starts only above ten such files, and then all of them are deleted: 12
				// files means all 12 go, while 10 are kept.
				if (count > 10) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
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
}
