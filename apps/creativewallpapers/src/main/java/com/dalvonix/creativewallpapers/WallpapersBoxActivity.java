/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager. The thumbnails come either from
 * remote listings (latest, popular or random, per category or by search) or from the local
 * favorites and history database; the activity also hosts the category list, menus, ads and a
 * startup recommendation notification. changeAppStatus records the source in the shared
 * DalvonixApp status and leads to LoadPageCountTask, which sets pageCount and calls jumpToPage(1)
 * to build views for the previous, current and next page. The pager callbacks recycle those views
 * and call checkPageFill, whose Runnables on app.tpe read cached images or queue downloads and
 * post SHOW_IMAGE, HIDE_IMAGE and WILL_DOWNLOAD_IMAGE messages to imageHandler, so views are
 * changed on the UI thread. Results find their view through string tags of page and slot, while
 * the static DalvonixApp collections (listings, page counts, URLs in flight, categories) are
 * shared with the worker threads.
 */
package com.dalvonix.creativewallpapers;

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
import com.dalvonix.creativewallpapers.adapter.MyAdapter;
import com.dalvonix.creativewallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.creativewallpapers.data.DalvonixCategory;
import com.dalvonix.creativewallpapers.data.DalvonixProp;
import com.dalvonix.creativewallpapers.data.DalvonixWallpaper;
import com.dalvonix.creativewallpapers.ui.MyViewGroup;
import com.dalvonix.creativewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;
import com.dalvonix.creativewallpapers.util.HttpUtils;
import com.dalvonix.creativewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DESCRIPTION: main activity
 */

public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {

	/**
	 * Option menu ids, each offset from Menu.FIRST so they are distinct; onCreateOptionsMenu adds
	 * the items and onOptionsItemSelected switches on the same values.
	 */
	private static final int MENU_INFO = Menu.FIRST;

	private static final int MENU_APP = Menu.FIRST + 1;

	private static final int MENU_SEARCH = Menu.FIRST + 2;

	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int MENU_UPLOAD = Menu.FIRST + 4;

	private static final int MENU_SHARE = Menu.FIRST + 5;
	
	/**
	 * Listing kinds stored with app.setUrlType by the latest, popular and random buttons; the
	 * launcher status and a picked category reset it to LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Ids for showDialog and onCreateDialog. FLINISH_APP is also the message LoadPageCountTask
	 * sends to handler when no pages were found; there it opens the empty-result dialog for the
	 * current status, while as a dialog id it is the exit confirmation used by finish().
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	/**
	 * Dialog id for the upload prompt opened from the options menu.
	 */
	private static final int UPLOAD_DIALOG = 7;

	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private LinearLayout view_menus;
	/**
	 * Runs CacheFileMonitorTimer on its own background thread once startJob finds a network;
	 * onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Started by the menu toggle and the scroll callbacks; the listeners set in initAnimation swap
	 * the menu bar with the menu button and page label.
	 */
	public Animation fade_in, fade_out;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private DalvonixApp app;
	private ProgressBar press_load_category;
	/**
	 * Static, so it refers to the search field of the most recently created instance;
	 * changeAppStatus reads it to refuse an empty search.
	 */
	public static EditText searchtext;
	private TextView btn_page;
	/**
	 * Labels for the page-jump dialog, one per page, rebuilt by LoadPageCountTask whenever it
	 * loads a count above zero.
	 */
	private String[] pagenum;
	/**
	 * Number of pages in the current listing, written on the LoadPageCountTask worker thread; a
	 * count of 0 or less sends FLINISH_APP, and the local-data paths compare page numbers against
	 * it to ignore taps and fills.
	 */
	public int pageCount;
	GoogleAnalyticsTracker tracker;
	/** store 4 image view */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };

	/** store 4 progress bar */
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	public GestureDetector mGestureDetector;

	private RelativeLayout searchview;

	/**
	 * Created during construction on the UI thread, so its messages are handled there; worker
	 * Runnables reach it through willLoadImage, handlerShowImage and handlerHideImage instead of
	 * touching views themselves.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// load image
				int page = msg.arg1;
				// A download request may have waited up to two seconds, so the page is checked
				// again on delivery; if the user has scrolled it out of range, nothing is queued.
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page))
					return;
				// Downloads run on the shared executor app.tpe, not on the UI thread.
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				// show image
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the slot's image and leaves its progress bar showing.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}

	};

	/**
	 * Gate for finish(): false makes finish() ask for confirmation, true lets it close the
	 * database and really finish. Set by the exit dialog and by the no-network dialog.
	 */
	private boolean isflinish = false;
	public ProgressDialog dialog_load_data;
	private Context context;
	/**
	 * Kept from onCreateDialog so the delayed HIDE_DIALOG message can dismiss whichever
	 * empty-result dialog was shown; each stays null until its dialog is first created.
	 */
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;

	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) this.getApplication();
		// requestWindowFeature has to come before setContentView, and every view lookup in the
		// init methods needs the content view, so this order must be kept.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		// init mainview and set page view
		initMainView();

		// The launcher status checks the network and starts the first page-count load, which ends
		// in jumpToPage, so viewGroup must already be bound by initMainView.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Switches the photo source and reloads it. The status is stored on the shared DalvonixApp,
	 * where the background tasks read it, and the switch runs even when the status is unchanged,
	 * so pressing the same tab or searching again reloads. The non-launcher statuses start
	 * LoadPageCountTask directly; the launcher goes through startJob.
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
		// init
		case DalvonixApp.APP_STATUS_LAUNCHER:

			// Startup resets the listing to the latest wallpapers of the default URL, so
			// app.currURL(0) in LoadPageCountTask points there.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// load from web
		case DalvonixApp.APP_STATUS_SEARCH:

			// Empty search text only shows a toast and loads nothing; it was refused above, before
			// the status was set, so the previous status is kept.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			tracker.trackEvent("Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0); // Value
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// The search button id has no case in buttonCheck, so this takes its default branch
			// and shows all three listing tabs unselected; favorites and history do the same.
			buttonCheck(R.id.searchbutton);
			// The argument is not read by doInBackground; the status set above decides what it
			// loads.
			new LoadPageCountTask().execute(0);
			break;
		// favorite
		case DalvonixApp.APP_STATUS_FAVORITE:

			buttonCheck(R.id.searchbutton);
			new LoadPageCountTask().execute(0);
			break;
		// history
		case DalvonixApp.APP_STATUS_HISTORY:

			buttonCheck(R.id.searchbutton);
			new LoadPageCountTask().execute(0);
			break;
		// categories
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Callers set the URL type, the tab look and, for a picked category, the current URL
			// before switching here.
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Without an active network it shows a dialog whose button sets isflinish, so the following
	 * finish() closes the app without the exit confirmation. With a network it flushes queued
	 * analytics, starts the cache monitor, and starts the page-count and app-property tasks.
	 */
	private void startJob() {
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
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first run is one minute after start, then once a minute (60000 ms each).
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Trims the app's private files on the timer thread. Files whose names start with "cate_" are
	 * kept and not counted; once more than 10 others exist, all of those others are deleted.
	 * Example: 12 photo files and 3 "cate_" files give filenum 12, so the 12 are deleted and the 3
	 * stay; with 10 photo files nothing is removed. Deletion happens only while the status is one
	 * of the five listed cases.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			String[] list = fileList();
			// number of files in cache directory
			int filenum = 0;
			if (list != null && list.length > 0) {
				AWLog.i("curr cache file count :" + list.length);
				for (String filename : list) {
					// filter category item files
					if (!filename.startsWith("cate_"))
						filenum++;
				}
				// if we have over 10 files handle out of temp folder
				if (filenum > 10) {
					for (String photofile : list) {
						if (!photofile.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_CATEGORY:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_LAUNCHER:
								deleteFile(photofile);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(photofile);
								break;
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Sends queued analytics before stopping the tracker, and cancels the timer so the cache
	 * monitor stops with the activity; the database is closed in finish(), not here.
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
	 * DESCRIPTION: jump to target page [begin with 1]
	 * 
	 * @param page
	 */
	void jumpToPage(int page) {
		// initPage takes a zero-based index while the tags use page numbers: jumpToPage(1) calls
		// addChild(0), which builds views tagged for pages 0, 1 and 2, so the current page sits in
		// the middle child with one view on each side, the layout quickScreen and the scroll
		// callbacks keep.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * DESCRIPTION: hide current image and progress bar
	 * 
	 * @param page
	 *            : page
	 * @param posi
	 *            : image position
	 */
	private void onHideImage(int page, int posi) {

		// Lookups use the "_off" tags set by setImageTag, so a slot already showing an image (tag
		// "_on") or a view since recycled for another page is not found, and the call does
		// nothing. Hiding clears the background and progress bar of a slot the listing has no
		// wallpaper for.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if(imageview == null || pbview == null){
			return;
		}
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);

	}

	/**
	 * DESCRIPTION: show view bitmap image without progress bar
	 * 
	 * @param page
	 * @param posi
	 * @param loading
	 * @param bitmap
	 */
	private void onShowImage(int page, int posi, boolean loading, Bitmap bitmap) {

		// Same tag lookup as onHideImage. With a bitmap the progress bar is hidden and the tag
		// flips to "_on", which stops later show and hide messages for that slot and tells the
		// fill tasks it is filled; setImageTag flips it back when the view is reused.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if(imageview == null || pbview == null){
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + posi + "_on");
		} else {
			imageview.setImageBitmap(null);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items share order 0, so they appear in the order they are added here.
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

	/**
	 * MENU_UPLOAD only opens UPLOAD_DIALOG and then returns the superclass result; the other
	 * handled items return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;

		case MENU_APP:
			// launch market intent
			Uri uri = Uri
					.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;

		case MENU_SEARCH:

			// Search shows the search bar and hides the page label, menu button and menu bar so
			// they do not overlap it; the search itself starts from the search button in onClick.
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
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// Sharing needs the title that InitAppTask copied from the loaded app properties;
			// before that, or if loading failed, the item does nothing but still counts as
			// handled.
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

	private void willLoadImage(int page, int posi, int time) {

		// Callable from worker threads, since posting to a Handler is thread-safe; the delay lets
		// the current page's downloads go first, and WILL_DOWNLOAD_IMAGE rechecks the page range
		// when it arrives.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);

	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// fade_in shows the menu bar: at its start the menu button and page label are hidden, and
		// at its end the bar is made visible; fade_out reverses this at its end. The visibility
		// checks make a repeated start harmless.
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
				if (view_menus.getVisibility() == View.VISIBLE) {
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Single click handler that initView registers for the listing tabs, search button, menu
	 * toggle, page label, tags and home buttons.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tags:
			// The list is shown at once: LoadCategorysTask first draws it from the static category
			// lists already held and then swaps in the downloaded sections.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each tab sets its look and URL type, then reloads through the category status with
			// whatever current URL was last set, so the chosen category or the default is kept.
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
			view_menus.startAnimation((fade_in));
			break;
		case R.id.pageText:

			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the zero-based item index, so adding 1 gives the page
							// number jumpToPage expects; pagenum has one label per page.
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
	 * Receives messages from LoadPageCountTask's worker thread. FLINISH_APP here means the listing
	 * was empty: it shows the empty-result dialog for the current status and schedules HIDE_DIALOG
	 * 2000 ms later, which dismisses it and either flips the ViewFlipper or, for search, returns
	 * focus to the search field.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case FLINISH_APP:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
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
				}

				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// The status is read again at delivery, so a status change within the two seconds
			// picks a different dialog; the null checks cover a dialog onCreateDialog never
			// created.
			case DalvonixApp.HIDE_DIALOG:{
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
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
			}
				break;
			}
		}

	};

	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Binds the views and sends every button click to onClick; it must run after setContentView.
	 */
	private void
	initView() {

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
		// A child row's positions index the static DalvonixApp.categoryChild that MyAdapter shows.
		// Rows titled "Favorites" and "History" switch to the local database sources; any other
		// row makes its source URL current and loads its latest listing. Returning false leaves
		// default handling to the list.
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
				return false;
			}

		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);

						// Gallery positions match the list's group indexes because both adapters
						// are built from DalvonixApp.categoryTag, so selecting a section moves the
						// list to that group.
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Gives the latest, popular and random tabs a selected or unselected background and text
	 * colour; any other id, such as the search button, unselects all three.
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
	 * The first call, including the default back-key handling, shows the FLINISH_APP confirmation;
	 * its OK button sets isflinish and calls finish() again, which closes the database before
	 * finishing.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			// close database connect
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * DESCRIPTION: init ad view
	 */
	public void initAdView() {
		// set the ad config expire time
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// set the test mode
		AdWhirlTargeting.setTestMode(false);
		// add ad view
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		// The ad slot is 320 by 52 density-independent pixels, converted to pixels and rounded by
		// adding 0.5 before truncating: at density 1.5 the width is 480 and the height 78 (52 ×
		// 1.5 + 0.5 = 78.5). It is pinned to the bottom centre of the root layout. The config
		// timeout above is 1000 × 60 × 5 = 300000 ms.
		float DENSITY = getResources().getDisplayMetrics().density;
		int SDK_ADSIZE_320x52_WIDTH = (int)(320 * DENSITY + 0.5f);
		int SDK_ADSIZE_320x52_HEIGHT = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(SDK_ADSIZE_320x52_WIDTH, SDK_ADSIZE_320x52_HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}
	
	/**
	 * showDialog calls this only the first time an id is shown and reuses the dialog afterwards,
	 * so each dialog field is set once per activity. Unknown ids return null. The load dialog can
	 * be cancelled by the user; LoadPageCountTask dismisses it when done.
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
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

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
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
							.setMessage(R.string.upload_licensed)
							.setPositiveButton(R.string.alert_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// context holds this activity, so UploadActivity is
											// started from it once the prompt is accepted.
											Intent it = new Intent(context, UploadActivity.class);
									    	startActivity(it);
										}
									})
							.setNegativeButton(R.string.alert_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {

										}
									}).create();
			
		}
		return dialog;
	}

	/***************************** main view code ******************************/

	/** MyViewGroup custom view */
	MyViewGroup viewGroup;

	/**
	 * DESCRIPTION: init main view
	 */
	private void initMainView() {
		// Registers this activity with the pager, so MyViewGroup calls the OnScreenChangeListener
		// methods below.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * DESCRIPTION: add child to MyViewGroup view
	 * 
	 * @param pageIndex
	 */
	public void addChild(int pageIndex) {
		// adding view start with begin value
		for (int i = pageIndex; i < (pageIndex + 3); i++) {
			// Three views are built, for previous, current and next page, and the scroll callbacks
			// recycle them rather than inflating more; each images_4 view holds the four slots
			// named in imageViewIds and progressBarIds.
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * DESCRIPTION: correspondent view with correct page
	 * 
	 * @param view
	 * @param page
	 */
	private void setImageTag(View view, int page) {
		// Resets a page view for page: slot j's image is cleared and tagged page_j_off, and its
		// progress bar is shown and tagged pb_page_j_off, e.g. page 3 slot 2 gives "3_2_off" and
		// "pb_3_2_off". Handler messages find their slot by these tags, so retagging a recycled
		// view makes messages for its old page find nothing.
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScreenChange(int currentScreen, boolean isNext) {
		AWLog.i("page:" + currentScreen + ">>isNext:" + isNext);
	}

	@Override
	public void quickScreen(int currentScreen, int position) {
		// Retags all three views around currentScreen and shows e.g. "3/10" in the page label. All
		// three pages are filled now; downloads they queue wait 0 ms for the current page, 500 ms
		// for the next and 1000 ms for the previous.
		btn_page.setText(new StringBuilder().append(currentScreen).append("/")
				.append(pageCount));
		setImageTag(viewGroup.getChildAt(0), currentScreen - 1);
		setImageTag(viewGroup.getChildAt(1), currentScreen);
		setImageTag(viewGroup.getChildAt(2), currentScreen + 1);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 500);

	}

	@Override
	public void scrollToNext(int currentScreen, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + currentScreen + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(new StringBuilder().append(currentScreen).append("/")
				.append(pageCount));
		// The old previous-page view, child 0, is the one not needed after moving forward, so it
		// is retagged for currentScreen + 1 and moved to the end: at currentScreen 4 the view that
		// held page 2 now holds page 5, keeping children in previous, current, next order. Queued
		// downloads wait 0 ms for the current page, 1000 ms for the next and 2000 ms for the
		// previous.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, currentScreen + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 2000);
		checkPageFill(currentScreen + 1, 1000);

	}

	@Override
	public void scrollToPrev(int currentScreen, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + currentScreen + ">>isPrev");
		btn_page.setText(new StringBuilder().append(currentScreen).append("/")
				.append(pageCount));
		// Mirror of scrollToNext: the old next-page view, child 2, becomes currentScreen - 1 at
		// the front, so at currentScreen 4 the view that held page 6 now holds page 3; downloads
		// for the previous page wait 1000 ms and for the next 2000 ms.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, currentScreen - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 2000);

	}

	@Override
	public void onSingleTapUp(MotionEvent event, int page) {
		// Opens PhotoActivity for the tapped slot. DalvonixTools.get4Position turns the tap
		// position into a slot index, and the tap is ignored unless that slot has a wallpaper: for
		// remote sources the page's listing must be in DalvonixApp.cache, for local ones the page
		// must be within pageCount. A status outside these cases leaves position at -1, so nothing
		// opens.
		List<String> data = null;
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_LAUNCHER:
			if (!DalvonixApp.cache.containsKey(app.currURL(page)))
				return;
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
					.currURL(page));
			if (beans == null || beans.size() <= 0)
				return;
			position = DalvonixTools.get4Position(event.getX(), event.getY());
			if (position >= beans.size())
				return;

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(event.getX(), event.getY());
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
	 * check the threshold page fill
	 * 
	 * @param page
	 * @param time
	 */
	void checkPageFill(int page, int time) {
		// Pages out of the pager's range are skipped. Remote sources go through fetchRemote; local
		// ones take the page's slice of the saved photos and fill it on app.tpe. The fill starts
		// at once; time only delays the downloads it queues.
		if (viewGroup.isOutPageRange(page))
			return;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_LAUNCHER:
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

	private void fetchRemote(int page, int time) {
		// Without a cached listing for the page, the four slots still tagged "_off" are cleared so
		// a recycled view shows no old images, then LoadImageListThread fetches the listing; with
		// one, FillViewTask fills from it.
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

	void handlerShowImage(int page, int position, Bitmap image) {
		// Called from worker Runnables; the message carries the bitmap to imageHandler so the view
		// is changed on the UI thread. A null bitmap is allowed and clears the slot.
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
	 * Fills one remote page from its cached listing without a listing request: slots past the
	 * listing's end are hidden, slots already showing an image are left alone, and the rest show
	 * the thumbnail from DalvonixTools.readImage or, when it is not there, are cleared and get a
	 * download queued after time ms. E.g. a listing of 3 wallpapers hides slot 3 and handles slots
	 * 0 to 2.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		/**
		 * One flag per slot, true when that slot's image was already tagged "_on"; run() skips
		 * those slots.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					// if image exist and visible yes , then not load.
					if (!filled[i]) {
						Bitmap image = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
						if (image == null) {

							// load image
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);

						} else {

							handlerShowImage(page, i, image);
						}
					}
				} else {
					handlerHideImage(page, i);
				}

			}
		}
	}

	/**
	 * Same slot handling as FillViewTask for favorites and history: beans holds one page's photo
	 * URLs, and each is read under StringUtil.reDoUrl(url, "s240"), the same URL LoadImageThread
	 * passes to cacheImage for local photos.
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
			// Built on the UI thread, so the view tree is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					// if image exist and visible yes , then not load.
					if (!filled[i]) {
						String url = beans.get(i);
						Bitmap image = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
						if (image == null) {
							// load image
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, image);
						}
					}
				} else {
					handlerHideImage(page, i);
				}

			}
		}
	}

	/**
	 * DESCRIPTION: load category list task 
	 *
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes for onProgressUpdate: the default code redraws the list from the static
		 * lists already held, the category code swaps in the downloaded sections, and the image
		 * code only refreshes the adapter after a cover arrives.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;

		LoadCategorysTask() {
		}

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		protected Boolean doInBackground(Boolean... params) {
			// Published first so the list shows the held categories at once while the spinner from
			// onPreExecute runs.
			publishProgress(SHOW_DEFAULT_CATEGORY);

			// The category lists are static on DalvonixApp and outlive the activity. More than one
			// section means they were already loaded, so the network request is skipped.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;

			// A null or empty result leaves the static lists unchanged and only the spinner is
			// hidden.
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (datas != null && datas.size() > 0) {

				// tags holds the sections in first-seen order without duplicates. childs holds each
				// section's categories at the same index. MyAdapter and the gallery rely on that
				// alignment. Both are copies, swapped into the static lists on the UI thread by
				// SHOW_CATEGORY, since the list shown already reads the static lists.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				childs = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				// Example: starting from empty lists, categories a (section X), b (Y) and c (X)
				// give tags [X, Y] and childs [[a, c], [b]]; a section already in tags reuses its
				// list at the same index.
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < childs.size())
						cates = childs.get(posi);
					else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// The sections are published before any cover is fetched, so the list appears
				// first and covers fill in one by one. ArrayList.addAll copies references to the
				// inner lists, so setBitmap below changes the same objects the static lists hold,
				// and SHOW_CATEGORY_IMAGE only needs notifyDataSetChanged.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < childs.size(); i++) {

					ArrayList<DalvonixCategory> acs = childs
							.get(i);

					for (int j = 0; j < acs.size(); j++) {

						// if default show history or favorite bitmap
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;

						String url = ac.getCover();

						Bitmap bitmap = DalvonixTools.cacheCategoryImage(
								WallpapersBoxActivity.this.context, url);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}

					}

				}

			}
			return true;

		}

		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread. SHOW_CATEGORY_IMAGE returns after the refresh;
			// SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY go on past the switch to the adapter
			// rebuild, which also expands every group.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childs);
				galleryAdapter = new MyGalleryAdapter(
						WallpapersBoxActivity.this.context,
						DalvonixApp.categoryTag);
				// The gallery is shown only with more than two sections and hidden otherwise.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			default:
				return;
			}
			// default and loaded categories both rebuild the list adapter
			myAdapter = new MyAdapter(WallpapersBoxActivity.this.context,
					DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Hides the spinner also when nothing new was loaded, since SHOW_CATEGORY is the only
			// other place that hides it.
			press_load_category.setVisibility(View.GONE);
		}
	}

	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			tracker.trackEvent("sys", // Category
					"Open app", // Action
					"Open Application:" + DalvonixApp.APPNAME, // Label
					-1);// Value
			// keep network
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			// A null result means the properties could not be loaded, so no share texts are set
			// and no notification follows.
			DalvonixProp result = DataCenter.loadAppProp();
			Integer ret;
			if (result == null)
				ret = NET_ERROR;
			else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if (result.getRecoment_alert_time() <= 0)
					ret = NO_ALERT;
				else {
					// cache to db
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							WallpapersBoxActivity.this.context,
							result.getRecommend_app_icon());
					if (bitmap == null)
						ret = NET_ERROR;
					else {
						try {
							// The delay is in seconds and blocks this worker thread: a value of 30
							// sleeps 30000 ms before the install check.
							Thread.sleep(result.getRecoment_alert_time() * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// getPackageInfo throws NameNotFoundException when the recommended
							// package is not installed, which is how NEED_INSTALL is chosen.
							getPackageManager().getPackageInfo(
									result.getRecommend_app(), 0);
							ret = ALREADY_INSTALL;

						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							ret = NEED_INSTALL;
						}
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; only the install cases post a notification, the others just
			// log.
			switch (result) {
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				// show alert
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				// The custom layout shows the icon read back from the category image cache, the
				// title and the description; FLAG_AUTO_CANCEL removes the notification when
				// tapped, and reusing R.layout.notification as the notify id makes a later post
				// replace it.
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools
						.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The referrer value is percent-encoded (%3D for "=", %26 for "&") so its utm
				// fields stay inside the single referrer parameter of the store link.
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				nm.notify(R.layout.notification, notification);
				break;
			}
		}
	};

	/**
	 * Shows the loading dialog, works out pageCount for the current status on a worker thread,
	 * then either jumps to page 1 on the UI thread or sends FLINISH_APP to handler for the
	 * empty-result dialog.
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
				// Remote counts are cached in DalvonixApp.pageCache by the page-0 URL, so
				// returning to a listing skips the request; only counts above 0 are stored, so a
				// failed or empty load is tried again next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					// load from remote
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) { // avoid first load error
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}

				break;
			case DalvonixApp.APP_STATUS_HISTORY:
			case DalvonixApp.APP_STATUS_FAVORITE:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2 and 1 gives 1. The list is stored with setLocalPhotos for
					// createCurrPageData and LoadImageThread.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					// setLocalPhotos is not called here, so the earlier photo list stays in the
					// app; the pageCount and size checks in onSingleTapUp, checkPageFill and
					// LoadImageThread cover that.
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				// publishProgress runs jumpToPage(1) on the UI thread, since views cannot be
				// touched from this worker.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);

				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(WallpapersBoxActivity.FLINISH_APP);
			}

			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			// Dismissed only if still showing, since the user may have cancelled it.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}

		}

	}

	
	/**
	 * Downloads one slot's image on app.tpe. It returns early if the page left the load range
	 * while queued, takes the slot's URL from the cached listing or from the local photo list, and
	 * skips a URL already in DalvonixApp.runUrls. After DalvonixTools.cacheImage the range is
	 * checked again: a bitmap for a page no longer near the screen is recycled, otherwise it is
	 * posted to the slot.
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
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_LAUNCHER:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size())
					url = bean.get(position).thumbnail;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				if (app.getLocalPhotos() == null
						|| (page - 1) * 4 + position >= app.getLocalPhotos().size())
					return;
				// Page 3 slot 1 is photo index (3 - 1) * 4 + 1 = 9, so with 9 saved photos the
				// check above returns before this lookup.
				List<String> data = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(data.get(position), "s240");
				break;
			}

			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(
					WallpapersBoxActivity.this.context, url);
			// The URL leaves runUrls whether or not the download succeeded, so a failed image can
			// be requested again later.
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
	 * Fetches the wallpaper listing for one remote page, keyed by app.currURL(page) both in
	 * runUrls and in DalvonixApp.cache, the key onSingleTapUp looks up. For a listing of 2
	 * wallpapers, slots 0 and 1 get downloads queued after time ms and slots 2 and 3 are hidden. A
	 * null or empty listing posts nothing, so the cleared slots keep their progress bars.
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
			ArrayList<DalvonixWallpaper> beans = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (beans != null && beans.size() > 0) {
				DalvonixApp.cache.put(url, beans);
				for (int i = 0; i < 4; i++) {
					if (i < beans.size())
						willLoadImage(page, i, this.time);
					else
						handlerHideImage(page, i);

				}
			}
		}

	}
}
