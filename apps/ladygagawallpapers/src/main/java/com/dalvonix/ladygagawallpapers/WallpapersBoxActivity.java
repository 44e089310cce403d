/*
 * Wallpaper browser that picks a listing (launcher default, category tab, search, favorites or
 * history), loads its page count and shows a swipeable window of three page views with four
 * thumbnails each. LoadPageCountTask sets pageCount and the page labels, then calls jumpToPage(1).
 * Swipes call scrollToNext, scrollToPrev or quickScreen, which retag recycled page views and call
 * checkPageFill. Filling runs on app.tpe: remote listings go through fetchRemote,
 * LoadImageListThread and FillViewTask, local ones through FillViewWithLocalDataTask, and
 * downloads through LoadImageThread. Pool threads hand image updates to imageHandler, which finds
 * each slot by its string tag on the UI thread.
 */
package com.dalvonix.ladygagawallpapers;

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
import com.dalvonix.ladygagawallpapers.adapter.MyAdapter;
import com.dalvonix.ladygagawallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.ladygagawallpapers.data.DalvonixCategory;
import com.dalvonix.ladygagawallpapers.data.DalvonixProp;
import com.dalvonix.ladygagawallpapers.data.DalvonixWallpaper;
import com.dalvonix.ladygagawallpapers.ui.MyViewGroup;
import com.dalvonix.ladygagawallpapers.ui.OnScreenChangeListener;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;
import com.dalvonix.ladygagawallpapers.util.HttpUtils;
import com.dalvonix.ladygagawallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main menu.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog and keeps the loading and
	 * no-data dialogs in fields so later code can dismiss them.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Options menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Listing type values handed to app.setUrlType. The latest, popular and random tabs each pick
	 * one, and both the launcher start and a category pick reset to LATEST.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Runs CacheFileMonitorTimer every minute once startJob finds a network; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Created along with the activity on the main thread, so its messages are handled there. Pool
	 * threads send image work here, so slot lookups and view updates happen on the UI thread.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// A delayed download request is dropped if the page has left the visible or
				// preload range by the time the message fires.
				if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap blanks the slot but leaves its progress bar visible.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	public GestureDetector mGestureDetector;
	public int pageCount;
	public Animation fade_in, fade_out;
	/**
	 * One label per page for the page picker; LoadPageCountTask rebuilds it whenever the page
	 * count is positive.
	 */
	private String[] pagenum;
	private TextView btn_page;
	private TextView popularbutton;
	private TextView randombutton;
	private TextView latestbutton;
	private ImageButton searchbutton;
	private Gallery categallery;
	public RelativeLayout view1;
	public RelativeLayout view2;
	private ImageView showmenu;
	private RelativeLayout searchview;
	private ProgressBar press_load_category;
	public static EditText searchtext;
	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;

	MyViewGroup viewGroup;
	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;
	private ExpandableListView catelist;
	/**
	 * Four thumbnail slots per page. Index j in both arrays is slot j, so a slot's image and
	 * progress bar carry the same slot number in their tags.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
	private Context context;
	private DalvonixApp app;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);

		app = (DalvonixApp) getApplication();
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		// viewGroup has to be set before changeAppStatus, because the page-count task it starts
		// ends in jumpToPage.
		this.initMainView();
		this.changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Switches the listing and starts loading it. An empty search box rejects the search status
	 * before it is stored, so the previous listing stays in effect. The launcher status resets to
	 * the default URL with the latest type and also starts the background jobs. Every other status
	 * only reloads the page count, which jumps to page 1 when the count is positive.
	 */
	private void changeAppStatus(int status) {

		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;

		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() != 0) {
				tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// 3 is not one of the three tab ids, so buttonCheck takes its default branch and
				// shows every tab unselected.
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			} else {
				tolMessage(getString(R.string.input_not_null));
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
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Without an active network the user can only acknowledge, and the activity closes. isflinish
	 * is set first so that finish skips the exit confirmation.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();// 结束应用程序
						}
					}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run one minute after start, then once a minute.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);

			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Sends pending analytics, stops the tracker and cancels the cache timer.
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
	 * page is 1-based. Rebuilds the window from scratch: every page view is dropped and three
	 * views are inflated for pages page-1, page and page+1. For example, jumpToPage(1) builds
	 * views tagged for pages 0, 1 and 2.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Empties a slot that has no wallpaper on this page. Slots are looked up by their "_off" tag,
	 * so a slot that already shows an image ("_on") is left alone.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * The discolor flag is not read; only bitmap decides the outcome. A shown image retags its
	 * slot "_on", which keeps later shows and fills away from it until setImageTag resets the
	 * page.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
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

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
		}
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExampleDeveloper");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		case MENU_SEARCH:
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
			return true;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(WallpapersBoxActivity.this, SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_UPLOAD:
			// Shows the upload terms dialog. Unlike the other items, this one falls through to the
			// superclass call instead of returning true.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// Share does nothing until InitAppTask has stored a share title from the app
			// properties.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts a download request for one slot after time milliseconds. The page-range checks happen
	 * only when the message fires.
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
		// Fade-in hides the menu toggle and page button at its start and shows the menu bar at its
		// end. Fade-out reverses this at its end, but only when the menu bar is visible.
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
				if (view_menus.getVisibility() != View.VISIBLE)
					view_menus.setVisibility(View.VISIBLE);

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

	public void onClick(View v) {
		switch (v.getId()) {
		// Loads the categories and flips to the category list. A child click in that list, or
		// btn_home, flips back.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			this.changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			this.changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			this.changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			this.changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		// The picker's index is 0-based while jumpToPage takes 1-based pages, hence which + 1.
		case R.id.pageText:
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							WallpapersBoxActivity.this.jumpToPage(which + 1);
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

		// Picking a category flips back to the wallpaper view. Entries titled Favorites or History
		// switch to those local listings. Any other entry sets its source URL with the latest type
		// before the reload.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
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
		// Selecting a section in the gallery selects the same group index in the expandable list.
		// Both are built from DalvonixApp.categoryTag in the same order.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Highlights the tab button whose resource id is given; any other id leaves all three
	 * unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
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
		}
	}

	/**
	 * Guards finish. It is set to true only by the exit-confirmation and no-network dialogs, just
	 * before they call finish again.
	 */
	private boolean isflinish = false;

	/**
	 * A plain finish, for example from the back key, only shows the exit dialog. The real finish,
	 * after confirming, also closes the database helper.
	 */
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}

	}

	/**
	 * Adds a 320x52 dp ad banner, centred at the bottom of the layout. The dp sizes are converted
	 * to pixels and rounded to the nearest: at density 1.5, 320*1.5+0.5 = 480.5 gives 480 and
	 * 52*1.5+0.5 = 78.5 gives 78.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);// 5mins
		AdWhirlTargeting.setTestMode(false);

		final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		final float density = this.getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * density + 0.5f);
		int scaledHeight = (int) (52 * density + 0.5f);

		// setup the ad view size
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * The managed-dialog mechanism calls this once per id and then reuses the result. That is why
	 * the no-data dialogs are kept in fields, where the HIDE_DIALOG handling can dismiss them.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;

		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;

		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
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

			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Receives LoadPageCountTask's empty-listing report from its worker thread and handles it on
	 * the UI thread. NO_DATA shows the empty dialog that matches the current status and schedules
	 * HIDE_DIALOG two seconds later.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.NO_DATA:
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

			// Dismisses the empty dialog and moves on. For a search, focus goes back to the search
			// box so the text can be changed; the other listings flip the ViewFlipper.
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

	// -----------------------------------------------------------------

	private void initMainView() {
		// Registers this activity as the pager's OnScreenChangeListener.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three page views for page, page+1 and page+2, in that order. Callers pass one less
	 * than the current page, so the current page sits in the middle.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			this.setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse. Each slot's image is cleared and tagged "<page>_<slot>_off",
	 * its progress bar is tagged "pb_<page>_<slot>_off" and shown. The handlers and shownSlots
	 * find slots only through these tags, so a recycled view must be retagged before it is filled
	 * for a new page.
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
	 * Only logs; the page work happens in scrollToNext, scrollToPrev and quickScreen.
	 */
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);

	}

	/**
	 * Retags all three children around the new page. The current page fills at once, the next
	 * after 500 ms and the previous after 1000 ms.
	 */
	public void quickScreen(int page, int position) {
		btn_page.setText(page + "/" + pageCount);
		this.setImageTag(viewGroup.getChildAt(0), page - 1);
		this.setImageTag(viewGroup.getChildAt(1), page);
		this.setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	/**
	 * Recycles the first page view. With children for pages 3, 4, 5 and page 5 current, child 0 is
	 * retagged as page 6 and moved last, giving 4, 5, 6. The current page fills at once, the next
	 * after 1 s and the previous after 2 s.
	 */
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		// Swiping hides an open menu bar.
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		this.setImageTag(view, page + 1);

		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	/**
	 * Mirror of scrollToNext. With children for pages 5, 6, 7 and page 5 current, child 2 is
	 * retagged as page 4 and moved first, giving 4, 5, 6. Here the delays favour the previous page
	 * over the next.
	 */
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
		this.setImageTag(view, page - 1);

		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * Opens the tapped wallpaper in PhotoActivity. get4Position maps the tap point to a slot
	 * index. The tap is ignored when the page's list is not cached or the slot is past its end;
	 * for example, a page with three wallpapers ignores slot 3.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size()) {
						return;
					}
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
			if (position >= data.size()) {
				return;
			}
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

	// Read on the UI thread when a fill task is built, so the task need not walk the view tree.
	private boolean[] shownSlots(int page) {
		boolean[] shown = new boolean[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}
		return shown;
	}

	/**
	 * Fills a favorites or history page from the local URL list on a pool thread. Slots already
	 * showing are skipped. A slot with no stored file is blanked and its download scheduled after
	 * time ms. Slots past the list end are hidden, so a two-item page hides slots 2 and 3.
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

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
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
	 * Same fill as FillViewWithLocalDataTask, but for a cached remote listing, reading each
	 * wallpaper's thumbnail file.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] shown;

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			this.shown = shownSlots(page);
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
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
	 * Skips pages that viewGroup reports out of range. Remote listings go through fetchRemote.
	 * Local ones slice the stored photo list for the page and fill it on app.tpe, skipping pages
	 * past pageCount.
	 */
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				this.fetchRemote(page, time);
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
	}

	/**
	 * Callable from pool threads; imageHandler handles the message on the UI thread. A null image
	 * blanks the slot.
	 */
	void handlerShowImage(int page, int position, Bitmap image) {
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
	 * Runs on the UI thread. With no cached list for the page, all four slots are blanked first
	 * and the list is fetched on the pool; with a cached list, the slots are filled from it.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				this.onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * Fetches one page's wallpaper list on the pool. runUrls holds the URLs in flight, so a second
	 * request for the same page while one runs returns at once. A null or empty result caches and
	 * schedules nothing.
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
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Schedules downloads for the slots that have wallpapers and hides the rest.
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
	 * Downloads one thumbnail on the pool and posts it to its slot. The page range is checked
	 * before and after the download. A bitmap whose page has left the preload range in the
	 * meantime is recycled instead of shown.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page)) {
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
					// Local photos are laid out four per page, so slot position on page p is index
					// (p-1)*4+position. Page 3, slot 1 is index 9 and needs at least 10 photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				}
				// runUrls keeps two threads from downloading the same URL at once; the later one
				// returns without showing anything.
				if (!DalvonixApp.runUrls.contains(url)) {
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
		}
	}

	// ---------------------------------------------------------------------------------Category
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes for onProgressUpdate. The default code rebuilds the list from the
		 * existing static lists, SHOW_CATEGORY installs the fetched lists, and SHOW_CATEGORY_IMAGE
		 * refreshes after a cover image arrives.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		/**
		 * Index-aligned: children.get(i) holds the categories of section tags.get(i).
		 */
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Published first, so the list shows the categories that already exist and myAdapter
			// is set before any SHOW_CATEGORY_IMAGE update. Progress updates are delivered in the
			// order they are published.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section means the categories were loaded already. They live in static
			// lists on DalvonixApp, so they are not fetched again.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// Built in local copies; SHOW_CATEGORY swaps them into the static lists on the UI
				// thread, where the adapter reads them.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				// Groups categories by section and appends new sections at the end. With existing
				// sections [S] and fetched sections B, S, B, tags becomes [S, B], the S item joins
				// children[0] and both B items go into a new children[1].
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
				// Cover images download after the lists are published, and each stored bitmap
				// triggers a list refresh. No cover is fetched for entries titled Favorites or
				// History.
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!"Favorites".equals(ac.getTitle()) && !"History".equals(ac.getTitle())) {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
							if (bitmap != null) {
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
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
				// Replaced here on the UI thread, where the adapters read these lists.
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The section gallery appears only with more than two sections; otherwise it is
				// hidden.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				break;

			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;

			default:
				return;
			}
			// default and loaded categories both rebuild the list adapter
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			// Every group starts expanded.
			for (int i = 0; i < (DalvonixApp.categoryTag.size()); i++)
				catelist.expandGroup(i);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a progress dialog, works out pageCount for the current status in the background, then
	 * either jumps to page 1 or reports no data.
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
					// Page counts of remote URLs are cached in pageCache. A count of 0 or less is
					// not cached, so the next load asks the server again.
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
				ArrayList<String> localTemp = null;
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, and 8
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
				// jumpToPage touches views, so it runs through publishProgress on the UI thread.
				// An empty listing goes to handler instead.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed only while still showing, since the dialog is cancelable.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}

	// -------------check the planning tasks which run on background
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Outcomes of doInBackground. onPostExecute posts a notification only for NEED_INSTALL and
		 * NEED_UPDATE.
		 */
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int ALREADY_INSTALL = 1;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://stats.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			int outcome = NET_ERROR;
			if (result == null) {
				outcome = NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if (result.getRecoment_alert_time() <= 0) {
					outcome = NO_ALERT;
				} else {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
					if (bitmap == null) {
						outcome = NET_ERROR;
					} else {

						try {
							// The alert time is in seconds, so 30 waits 30000 ms. An interrupt
							// only ends the wait early, and the install check still runs.
							Thread.sleep(result.getRecoment_alert_time() * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
							return ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							return NEED_INSTALL;
						}
					}
				}

			}
			return outcome;
		}

		@SuppressWarnings("deprecation")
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
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Builds a custom notification from the stored properties and the icon cached in
				// doInBackground. Tapping it opens the store details page for the recommended
				// package, with a referrer naming this app, and the notification cancels itself
				// once tapped.
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME)
						.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// The layout id doubles as the notification id, so a later notify replaces this
				// notification.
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

	}

	/**
	 * Runs on the Timer thread once a minute. When the app's files directory holds more than ten
	 * files without the cate_ prefix, every one of them is deleted while cate_ files stay; so 11
	 * such files are all removed, and 10 are all kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String tmp : files) {
					if (!tmp.startsWith("cate_"))
						count++;
				}
				if (count > 10) {
					for (String f : files) {
						if (f.startsWith("cate_")) {
							continue;
						}
						switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_SEARCH:
						case DalvonixApp.APP_STATUS_CATEGORY:
							deleteFile(f);
							break;
						case DalvonixApp.APP_STATUS_FAVORITE:
						case DalvonixApp.APP_STATUS_HISTORY:
							deleteFile(f);
						}
					}
				}
			}
		}

	}

}
