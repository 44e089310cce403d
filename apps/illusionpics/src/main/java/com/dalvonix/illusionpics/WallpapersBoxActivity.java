/*
 * Shows wallpaper thumbnails four to a page in a three-child pager. The pictures come either from
 * remote listings (latest, popular, random, a category or a search) or from the favorites and
 * history stored in the local database. changeAppStatus records the mode in the app object and
 * starts LoadPageCountTask, which computes pageCount and then rebuilds the pager around page 1 on
 * the UI thread; the pager callbacks re-tag the recycled page views and call checkPageFill for the
 * current page and its two neighbours with staggered delays. Fill and download work runs on the
 * app's thread pool and reports back only through imageHandler messages, which find each ImageView
 * and ProgressBar by string tags of the form page_slot_off. Listings, page counts, in-flight URLs
 * and the category lists live in static collections on DalvonixApp that all these tasks share, and
 * side jobs cover the category drawer, a startup network check, a periodic cache trim and an
 * optional recommended-app notification.
 */
package com.dalvonix.illusionpics;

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
import com.dalvonix.illusionpics.adapter.MyAdapter;
import com.dalvonix.illusionpics.adapter.MyGalleryAdapter;
import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.DalvonixProp;
import com.dalvonix.illusionpics.data.DalvonixWallpaper;
import com.dalvonix.illusionpics.ui.MyViewGroup;
import com.dalvonix.illusionpics.ui.OnScreenChangeListener;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;
import com.dalvonix.illusionpics.util.HttpUtils;
import com.dalvonix.illusionpics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The pager reports jumps through quickScreen, swipes through scrollToNext and scrollToPrev, and
 * taps through onSingleTapUp; the first three rework the three children built by addChild.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {
	GoogleAnalyticsTracker tracker;
	/**
	 * Menu ids are offsets from Menu.FIRST. Every item is added with order 0, so the menu lists
	 * them in the order onCreateOptionsMenu adds them, not in id order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Shares the onCreateDialog switch with the public ids 1 to 6 below, so it must stay different
	 * from them.
	 */
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * One of these three is stored with app.setUrlType by the latest, popular and random buttons;
	 * launch and a category pick reset it to LATEST.
	 */
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";

	private DalvonixApp app;
	private Context context;
	private TextView popularbutton, randombutton, latestbutton;
	/**
	 * Read by changeAppStatus to reject an empty search and to pass the query text to the tracker.
	 */
	public static EditText searchtext;
	private ImageButton searchbutton;
	/**
	 * These ids name dialogs in onCreateDialog. FLINISH_APP is also the message code that handler
	 * turns into the matching "no data" dialog; as a dialog id it is the exit confirmation.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private LinearLayout view_menus;
	private ImageView showmenu;
	/**
	 * Each field is set the first time showDialog builds its dialog. The HIDE_DIALOG branch of
	 * handler dismisses the dialogs through these fields, and a null field means that dialog was
	 * never shown.
	 */
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_search_data;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_history_data;
	/**
	 * Played on view_menus: fade_in swaps the showmenu icon and the page button for the menu bar,
	 * and fade_out swaps them back.
	 */
	public Animation fade_in;
	public Animation fade_out;
	private RelativeLayout searchview;
	private ViewFlipper viewFlipper;
	private Gallery categallery;
	private ExpandableListView catelist;
	public GestureDetector mGestureDetector;
	private MyAdapter myAdapter;
	public RelativeLayout view1, view2;
	private MyGalleryAdapter galleryAdapter;
	private TextView btn_page;
	/**
	 * Labels "page 1" to "page N" for the page picker, rebuilt by LoadPageCountTask whenever a
	 * non-zero page count arrives.
	 */
	private String[] pagenum;
	/**
	 * Spinner shown while LoadCategorysTask fetches the category list.
	 */
	private ProgressBar press_load_category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Start the tracker in manual dispatch mode...
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);

		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, and the views that initView,
		// initAdView and initMainView look up exist only after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();

		// viewGroup must be bound before changeAppStatus, because its page-count task ends in
		// jumpToPage.
		initMainView();

		// The launcher status resets the URL and the order, then goes through startJob's network
		// check before anything is loaded.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);

	}

	// status: 1 default, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int status) {
		// An empty search returns before the status is touched, so the mode and the pages already
		// on screen stay as they were.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// From here on app.getStatus() equals the requested status, and the switch below reads it
		// back from the app.
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launch starts from the default URL in the LATEST order, whatever order was chosen
			// before.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// An empty search only shows a toast and nothing is reloaded.
			if (searchtext.length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", "Search", searchtext.getText()
						.toString(), 0);
				// Hides the soft keyboard so it does not cover the first page of results.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// no button id matches: all buttons unselected
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		// 我的喜爱
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// 浏览历史
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// 类别
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The caller has already set the button highlight for this reload, so only the page
			// count is reloaded.
			new LoadPageCountTask().execute(0);
			break;

		}
	}

	/**
	 * With no active network, the only way on is a dialog whose button sets isflinish, so finish()
	 * closes the activity without asking for confirmation. With a network, it sends the queued
	 * tracker events and schedules the cache trim, first after 60 s and then every 60 s on timer's
	 * own thread. It then loads the page count and starts the recommended-app check.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			// to delete the cache file per 60s
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60 * 1000, 60 * 1000);
			new LoadPageCountTask().execute(0);
			// begin to check alert
			new InitAppTask().execute(0);
		}
	}

	/**
	 * One Timer thread runs CacheFileMonitorTimer, and onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Number of pages in the current mode. It is written on LoadPageCountTask's background thread
	 * and read on the UI thread by the pager callbacks and the tap handling; zero means the last
	 * load found nothing.
	 */
	public int pageCount;

	/**
	 * Sends any tracker events still queued before stopping the tracker, then stops the cache trim
	 * timer.
	 */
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

	/**
	 * page is 1-based. addChild(page - 1) inflates three views tagged page-1, page and page+1, so
	 * the requested page sits in the middle child. For jumpToPage(3) the children are tagged 2, 3
	 * and 4; for page 1 the first child carries page 0.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Looks up the slot only by its _off tags, so a slot already showing a picture (tagged _on) is
	 * left alone. Otherwise it clears the slot's background and hides its spinner, leaving the
	 * slot empty.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * With a bitmap, it hides the spinner, shows the picture and re-tags the ImageView to _on.
	 * shownSlots then treats the slot as done, and later _off lookups for it miss until
	 * setImageTag resets it. With null it only clears the picture, and the spinner stays. Nothing
	 * changes unless both views are found, for example after the page view has been re-tagged for
	 * another page.
	 */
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
				imageview.setTag(page + "_" + position + "_on");
			} else {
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
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		Intent it = null;
		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
		}
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		// Opening search hides the page button, the showmenu icon and the menu bar, so only the
		// search box remains.
		case MENU_SEARCH: {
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
		}
			break;
		case MENU_UPLOAD:
			// Shows the upload licence dialog, whose OK button opens UploadActivity.
			showDialog(UPLOAD_DIALOG);
			returnValue = super.onOptionsItemSelected(item);
			break;
		case MENU_PREFERENCES: {
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		}
		case MENU_SHARE:
			// Share does nothing until InitAppTask has loaded the app properties and stored a
			// share title.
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
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Posts a delayed WILL_DOWNLOAD_IMAGE to imageHandler, so pool threads may call it. The range
	 * checks run when the message arrives, so a load whose page has scrolled away by then is
	 * dropped. The delay lets the current page's downloads start before its neighbours'.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		// load image
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// If the menu bar is still hidden when the fade starts, the showmenu icon and the page
		// button go first; the bar becomes visible only when the fade ends.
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
		fade_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end of the fade the bar is hidden and the icon and the page button
				// return; if the bar is already hidden, nothing changes.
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
		// Loads the categories, showing any already in the static lists at once, and flips the
		// ViewFlipper.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each order button sets its highlight and the URL type, then reloads under the
			// category status. That status keeps the current URL, so the chosen order applies to
			// whatever listing is open.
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
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is 0-based while jumpToPage takes 1-based pages: picking the
							// third label gives which = 2 and jumpToPage(3).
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
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The tags and btn_home views get listeners but no fields, since onClick needs only their ids.
	 */
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		(findViewById(R.id.tags)).setOnClickListener(this);
		(findViewById(R.id.btn_home)).setOnClickListener(this);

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
		// The clicked row is read from the static categoryChild list by group and child index, so
		// catelist's adapter must be built from those same lists. Rows titled Favorites or History
		// switch to the local database modes; any other row opens its source URL in LATEST order.
		// Returning false reports the click as not handled here.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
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
		// Selecting a section in the gallery selects the same group in catelist, because both are
		// built from categoryTag in the same order.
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
	 * For one of the three order-button ids, that button is drawn selected and the other two
	 * unselected. Any other id, such as the 3 used by changeAppStatus, draws all three unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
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
		case R.id.random:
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
		case R.id.popular:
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
		default:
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

	/**
	 * Set only by the two dialog buttons that quit; while it is false, finish() shows the
	 * confirmation instead of closing.
	 */
	private boolean isflinish = false;

	/**
	 * The first call, for example from the Back key, opens the FLINISH_APP confirmation. Its OK
	 * button sets isflinish and calls finish() again, which closes the database helper and then
	 * finishes.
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
	 * Runs once per mode change, with the loading dialog shown around the work. Remote modes keep
	 * the page count in pageCache under the key currURL(0). Local modes read all rows for the
	 * status from the database and keep them in the app for later per-page slicing.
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
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					// Only positive counts are cached, so a failed or empty load is fetched again
					// the next time.
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (null != localTemp && localTemp.size() > 0) {
					// The page count rounds up: 9 photos give (9 - 1) / 4 + 1 = 3 pages and 4
					// photos give 1. This branch needs at least one photo, so its result is at
					// least 1.
					app.setLocalPhotos(localTemp);
					// four images per page
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else
					pageCount = 0;
				break;
			}
			// A positive count builds the page labels and passes jumpToPage(1) to the UI thread
			// through publishProgress. Zero leaves the pager as it was and posts FLINISH_APP,
			// which shows the mode's "no data" dialog.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		/**
		 * Runs after onProgressUpdate, so the loading dialog closes once the pager has been
		 * rebuilt.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (null != dialog_load_data && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Created on the UI thread along with the activity, so LoadPageCountTask can post to it from
	 * its background thread. FLINISH_APP shows the dialog that matches the current mode and
	 * schedules HIDE_DIALOG. HIDE_DIALOG dismisses that dialog, then either advances the
	 * ViewFlipper or, for search, puts the focus back in the search box.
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
				// close the alert after two seconds
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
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
	 * The ad configuration is cached for 5 minutes (1000 * 60 * 5 ms). The banner is sized in dp
	 * and converted to pixels with rounding: at density 1.5, 320 dp gives 480 px and 52 dp gives
	 * (int)(78 + 0.5) = 78 px. It is added at the bottom centre of the root layout.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		final int WIDTH = (int) (320f * DENSITY + 0.5f);
		final int HEIGHT = (int) (52f * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	// 4个图片ImageView控件ID
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	// 4个图片ProcessBar控件ID
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	/**
	 * showDialog calls this once per id and reuses the result, so each dialog field keeps its
	 * first instance. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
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
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		// Exit confirmation: OK sets isflinish and calls finish() again, and Cancel only closes
		// the dialog.
		case FLINISH_APP:
			dialog = (new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})).create();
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
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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
			break;
		}
		return dialog;
	}

	MyViewGroup viewGroup;

	/**
	 * The pager reports screen changes through this activity's OnScreenChangeListener methods.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three four-slot page views tagged page, page + 1 and page + 2, and appends them in
	 * that order.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets one page view for reuse. The view gets the tag "view" + page, and each of the four
	 * slots gets the tag page_slot_off with its picture cleared. Each spinner gets a pb_ tag and
	 * is shown. The show and hide lookups search the whole pager by these tags, so the three
	 * children must carry different page numbers.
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
	 * Only logs; quickScreen and the two scroll callbacks drive all the loading.
	 */
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * After a jump, re-tags all three children as page - 1, page and page + 1 and fills them. The
	 * current page starts at once, the next after 500 ms and the previous after 1000 ms. The
	 * delays apply only to download messages; thumbnails already on disk appear as soon as a fill
	 * task reads them.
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

	/**
	 * Reuses the old previous page as the new next page. Moving from page 3 to 4, the children
	 * tagged 2, 3 and 4 become 3, 4 and 5: child 0 is re-tagged as 5 and moved to the end. Only
	 * that view is reset, so pages 3 and 4 keep the pictures they already show. Loads then favour
	 * the next page (1000 ms) over the previous one (2000 ms).
	 */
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
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	/**
	 * Mirror of scrollToNext. Moving from page 4 to 3, the children tagged 3, 4 and 5 become 2, 3
	 * and 4: child 2 is re-tagged as 2 and moved to the front. The previous page now loads before
	 * the next.
	 */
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
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * Maps the tap to a slot from 0 to 3 with get4Position and opens PhotoActivity with that slot,
	 * the page count and the page. In remote modes the page's listing must already be in
	 * DalvonixApp.cache; in local modes the page's slice of the stored photos is used. A tap on an
	 * empty slot, on a page still loading or under an unlisted status returns early or leaves
	 * position at -1, and nothing opens.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		ArrayList<DalvonixWallpaper> beans;
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// 根据页数，获取当然页的简要信息
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				beans = DalvonixApp.cache.get(app.currURL(page));
			} else {
				return;
			}
			if (null != beans && beans.size() > 0) {
				// 获取当前单击位置处的图片编号
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size())
					return;
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size())
				return;
			break;
		}

		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Must run on the UI thread, since fetchRemote changes views directly and the fill task
	 * constructors read view tags. It returns when viewGroup.isOutPageRange(page) is true. Remote
	 * modes go through fetchRemote; local modes slice the page from the stored photos and fill it
	 * on the pool.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page))
			return;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			if (page > pageCount)
				break;
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		}

	}

	/**
	 * Started by startJob. In the background it logs the open event, loads the app properties and
	 * stores them along with the share strings, then downloads the recommended app's icon. It then
	 * waits the configured number of seconds (30 gives Thread.sleep(30000)) and checks whether
	 * that package is installed. A missing properties object or icon gives NET_ERROR, and a
	 * non-positive alert time gives NO_ALERT.
	 */
	private class InitAppTask extends
			AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(
				Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);

			HttpUtils.requestXML("http://wallpaper-service.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				// NET ERR
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if (result.getRecoment_alert_time()<=0){
					return NO_ALERT;
				}
				// download alert icon
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
						result.getRecommend_app_icon());
				if (bitmap == null) {
					// NET ERR
					return NET_ERROR;
				} else {

					// 保持alert的时间
					try {
						Thread.sleep(result.getRecoment_alert_time() * 1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// and that exception is how NEED_INSTALL is chosen.
						getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
						// already intall
						return ALREADY_INSTALL;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						// need intall
						return NEED_INSTALL;
					}

				}
			}

		}

		/**
		 * NEED_INSTALL builds a notification with a custom layout showing the cached icon, the
		 * title and the description; tapping it opens the market details page for the package. Its
		 * id is R.layout.notification, so a later notification with the same id replaces it, and
		 * FLAG_AUTO_CANCEL removes it once tapped. The other results are only logged.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				// 实例化一个通知,指定图标、概要、时间
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// 定义一个PendingIntent，当用户点击通知时，激活该PendingIntent
				StringBuffer sb = new StringBuffer();
				sb.append("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				// The referrer value is percent-encoded (%3D for =, %26 for &) so that its own
				// parameters are not split off the outer query string.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);

				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);

				// 设置通知的事件消息
				notification.contentIntent = contentIntent;
				// 把通知交给NotificationManager
				nm.notify(R.layout.notification, notification);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
		}
	};

	/**
	 * Called on the UI thread. Without a cached listing, the four slots are cleared (keeping their
	 * spinners) and the listing fetch is queued; with a listing, a fill task reads the thumbnails.
	 * time is passed on as the delay for any downloads.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			// 填充内容
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * Fetches one page's listing on the pool. runUrls stops two threads fetching the same URL at
	 * once: a second request returns immediately and relies on the first to queue the image loads.
	 * A listing with n items queues downloads for the slots below n and hides the rest, so 3 items
	 * hide slot 3. A failed or empty listing changes nothing, and the slots keep their spinners.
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
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter
					.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result != null && result.size() > 0) {
				// Stored under the same currURL(page) key that onSingleTapUp uses for this page.
				DalvonixApp.cache.put(url, result);
				for (int i = 0; i < imageViewIds.length; i++) {
					if (i < result.size()) {
						willLoadImage(page, i, time);
					} else {
						handlerHideImage(page, i);
					}
				}
			}
		}
	}

	// Read on the UI thread when a fill task is built, so the task need not walk the view tree.
	private boolean[] shownSlots(int page) {
		boolean[] shown = new boolean[imageViewIds.length];
		for (int i = 0; i < imageViewIds.length; i++) {
			// A slot counts as shown only after onShowImage has re-tagged it _on.
			shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}
		return shown;
	}

	/**
	 * Fills a page whose listing is cached. Each listed slot not yet shown gets its thumbnail from
	 * the disk cache; if that read returns null, the slot is cleared and a delayed download is
	 * queued. Slots past the end of the listing are hidden. All view changes go through
	 * handlerShowImage and handlerHideImage.
	 */
	class FillViewTask implements Runnable {
		private int time;
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private boolean[] shown;

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			this.shown = shownSlots(page);
		}

		@Override
		public void run() {
			for (int i = 0; i < imageViewIds.length; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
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
	 * Works like FillViewTask for favorites and history, where each entry is a URL string. The URL
	 * is rewritten with reDoUrl(url, "s240") exactly as LoadImageThread does, so the disk read and
	 * the download use the same key.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] shown;

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			this.shown = shownSlots(page);
		}

		@Override
		public void run() {
			for (int i = 0; i < imageViewIds.length; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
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

	/**
	 * Downloads one thumbnail on the pool. viewGroup.isOutWillLoadPageRange is checked before and
	 * after the download; if the page has left that range in the meantime, the bitmap is recycled
	 * instead of shown. runUrls drops a second download of a URL already in flight.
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
				// Index of the slot in the full local list: page 2, slot 1 gives (2 - 1) * 4 + 1 =
				// 5, which needs at least 6 stored photos.
				if (local == null || (page - 1) * 4 + position >= local.size())
					return;
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
				break;
			}
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				if (viewGroup.isOutWillLoadPageRange(page)) {
					bitmap.recycle();
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * Runs on the timer thread every 60 s. Files whose names start with cate_ are kept. When more
	 * than 10 other files exist, each of them is deleted under any of the five listed statuses.
	 * For example, 14 files including 3 cate_ files give a count of 11 and delete those 11, while
	 * 13 files with 3 cate_ give 10 and delete nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String s : files) {
					if (!s.startsWith("cate_"))
						count++;
				}
				if (count > 10) {
					for (String s : files) {
						if (s.startsWith("cate_"))
							continue;
						switch (app.getStatus()) {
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

	/**
	 * May be called from any thread: imageHandler handles the message on the UI thread and passes
	 * the bitmap, or null, to onShowImage.
	 */
	void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		// show image
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * Same route, used to hide a slot that has no listing entry.
	 */
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		// hide image
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * Bound to the UI thread because the activity is built there, so every view change from the
	 * pool threads passes through it. A WILL_DOWNLOAD_IMAGE message is dropped when viewGroup
	 * reports its page outside either range at delivery time; otherwise a LoadImageThread is
	 * queued on the pool.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int page, position;
			Bitmap bitmap;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				if (viewGroup.isOutPageRange(page)) {
					return;
				}
				if (viewGroup.isOutWillLoadPageRange(page)) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, position));
				break;
			case DalvonixApp.SHOW_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				bitmap = (Bitmap) msg.obj;
				onShowImage(page, position, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				onHideImage(page, position);
				break;
			}
		}
	};

	/**
	 * Fills the category drawer. The current static lists are shown at once through
	 * SHOW_DEFAULT_CATEGORY. Only when they hold at most one section is the list fetched and
	 * merged section by section. The merged lists are then swapped in through SHOW_CATEGORY, and
	 * cover downloads follow, each of which triggers SHOW_CATEGORY_IMAGE to redraw the rows.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0, SHOW_CATEGORY = 1,
				SHOW_CATEGORY_IMAGE = 2;

		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(SHOW_DEFAULT_CATEGORY);
			if (DalvonixApp.categoryTag.size() > 1)
				return true;
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// categoryTag and categoryChild must stay index-aligned: the section at index i of
				// categoryTag owns the children at index i of categoryChild. A new section is
				// appended to both. They are built in local copies; SHOW_CATEGORY swaps them into
				// the static lists on the UI thread, where the adapter reads them.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				// Example: starting from empty lists, items in sections A, B, A give tags [A, B]
				// and children [[a1, a3], [b2]].
				for (DalvonixCategory ac : datas) {
					String tag = ac.getSection();
					if (!tags.contains(tag)) {
						tags.add(tag);
					}
					ArrayList<DalvonixCategory> at;
					int posi = tags.indexOf(tag);
					if (posi < children.size()) {
						at = children.get(posi);
					} else {
						at = new ArrayList<DalvonixCategory>();
						children.add(at);
					}
					at.add(ac);
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Rows titled Favorites or History are skipped, so no cover is downloaded
						// for them.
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
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery appears only with more than two sections; with two or fewer it is
				// hidden and only the expanded list is used.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// both cases (re)build the category list
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				// Every group is expanded so all rows are visible without tapping a section.
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Also hides the spinner when the fetch failed or was skipped, in which case
			// SHOW_CATEGORY never ran.
			press_load_category.setVisibility(View.GONE);
		}

	}
}
