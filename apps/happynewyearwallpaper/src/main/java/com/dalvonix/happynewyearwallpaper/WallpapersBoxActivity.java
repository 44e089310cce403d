/*
 * Shows wallpaper thumbnails four to a page in a three-view pager, listed either from the network
 * (launch, search, category with a latest/popular/random sort) or from the local favorites and
 * history, with an expandable category browser on the other side of a ViewFlipper. changeAppStatus
 * stores the new status in DalvonixApp and starts LoadPageCountTask, which sets pageCount, builds
 * the page-picker labels and jumps to page 1. checkPageFill then queues fill and download
 * runnables on app.tpe. Those runnables report results by posting messages to imageHandler, which
 * finds each slot's views by string tags such as "3_2_off". Status, current URL, sort type and the
 * static cache, pageCache and runUrls maps are shared through DalvonixApp. finish() asks for
 * confirmation unless isflinish is already set.
 */
package com.dalvonix.happynewyearwallpaper;

import android.annotation.SuppressLint;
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
import com.dalvonix.happynewyearwallpaper.adapter.MyAdapter;
import com.dalvonix.happynewyearwallpaper.adapter.MyGalleryAdapter;
import com.dalvonix.happynewyearwallpaper.data.DalvonixCategory;
import com.dalvonix.happynewyearwallpaper.data.DalvonixProp;
import com.dalvonix.happynewyearwallpaper.data.DalvonixWallpaper;
import com.dalvonix.happynewyearwallpaper.ui.MyViewGroup;
import com.dalvonix.happynewyearwallpaper.ui.OnScreenChangeListener;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.dalvonix.happynewyearwallpaper.util.HttpUtils;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {
	/**
	 * Option menu item ids run upward from Menu.FIRST, and MENU_SHARE below continues at
	 * Menu.FIRST + 5, so a new item needs a value none of these uses.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;

	/**
	 * Sort types handed to app.setUrlType; LATEST is also what launch and picking a category fall
	 * back to.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Dialog ids for showDialog and onCreateDialog. FLINISH_APP is also the message code that
	 * LoadPageCountTask sends to handler when a listing has no pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Dialog id for the upload confirmation opened from the options menu.
	 */
	private static final int UPLOAD_DIALOG = 7;
	
	private static final int MENU_SHARE = Menu.FIRST + 5;

	GoogleAnalyticsTracker tracker;

	private ViewFlipper viewFlipper;
	private LinearLayout view_menus;
	/**
	 * Shared animations that show and hide the menu strip; the listeners set in initAnimation
	 * toggle the strip, the menu toggle and the page button around each run.
	 */
	public Animation fade_in;
	public Animation fade_out;

	private Gallery categallery;

	private TextView btn_page;
	private String[] pagenum;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private RelativeLayout searchview;
	private ImageView showmenu;
	private ProgressBar press_load_category;

	public RelativeLayout view1;
	public RelativeLayout view2;
	private ImageButton searchbutton;

	/**
	 * Static, so it holds the search box from whichever instance last ran initView.
	 */
	public static EditText searchtext;

	/**
	 * Each of these dialogs is assigned in onCreateDialog the first time its id is shown and stays
	 * null until then, which is why they are null-checked before dismissing.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	private DalvonixApp app;

	/**
	 * The activity itself, kept so inner runnables and dialog listeners can pass it as a Context.
	 */
	private Context context;

	/**
	 * The pager. It holds three page views (previous, current, next) that are retagged and reused
	 * as the user scrolls.
	 */
	MyViewGroup viewGroup;

	// 页数
	public int pageCount;

	/**
	 * Ids of the four thumbnail slots and their progress bars in the images_4 layout; index j is
	 * the slot number used in the view tags.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	public GestureDetector mGestureDetector;

	/**
	 * One timer per activity. startJob schedules the cache monitor on it and onDestroy cancels it.
	 */
	Timer timer = new Timer();

	/**
	 * Runs on the thread that created the activity, so background runnables update views only by
	 * sending it one of three messages, each with arg1 = page and arg2 = slot.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// The message was delayed by willLoadImage and the user may have scrolled away in
				// the meantime, so the page is checked again and a far-off page is not downloaded.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe
							.execute(new LoadImageThread(msg.arg1, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the slot's image but leaves its progress bar visible.
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false,
						bitmap);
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
	 * The setup order matters. The window feature precedes setContentView, views are looked up
	 * before the ad is added to the root layout, and viewGroup is set before any listing work
	 * starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);

		app = ((DalvonixApp) getApplication());

		// requestWindowFeature must run before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.wallpaperbox);
		
		initView();

		initAdView();

		initAnimation();

		initMainView();

		// Runs last because the launch status starts the network check and the page count, whose
		// result is shown through viewGroup.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// 状态：1 启动，2 搜索，3 收藏，4 历史，5 普通列表
	private void changeAppStatus(int newStatus) {
		// An empty search is refused before the status changes, so the shown listing keeps its own.
		if (newStatus == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}

		// The status is stored before the switch so that every task started below, and every later
		// callback, reads the new status through app.getStatus().
		if (app.getStatus() != newStatus)
			app.setStatus(newStatus);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launch always starts from the default listing URL sorted by latest.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);

			// Hides the keyboard so the result pages are not covered by it.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);

			// Any value other than the three sort-button ids takes buttonCheck's default branch,
			// which shows all three buttons unselected.
			buttonCheck(3);

			// Recounts pages for the new listing. On success it jumps to page 1; with no pages it
			// shows the empty-listing dialog.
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
		// The caller has already set the URL and sort type, so only the page count is reloaded.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Gate for finish(). It becomes true only through the OK button of the exit-confirmation or
	 * no-network dialog, after which finish() really closes.
	 */
	private boolean isflinish = false;

	/**
	 * Reacts to an empty listing. FLINISH_APP shows the no-data dialog that fits the current
	 * status, and HIDE_DIALOG closes it again.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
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

				// Closes the dialog shown above automatically: 2000 ms later, HIDE_DIALOG
				// dismisses it.
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);

				break;

			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// After dismissing, the flipper moves to its next child, back toward the
					// category browser, so the user can pick another listing.
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						// An empty search stays on the pager and puts focus back in the search box
						// for another query.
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
	 * Without an active network only an error dialog appears, and its OK button closes the app.
	 * Otherwise the cache monitor is scheduled and the page-count and app-property tasks are
	 * started.
	 */
	private void startJob() {
		// 判断网络连接
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network.
		if (connec.getActiveNetworkInfo() == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag is set first so the finish() below closes the
									// database and exits instead of reopening the confirmation
									// dialog.
									isflinish = true;
									finish();
								}

							}).show();
		} else {
			tracker.dispatch();
			
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60 000 ms, then every 60 000 ms, on the timer's own thread.
			timer.schedule(task, 60 * 1000, 60 * 1000);

			// 多线程计算页数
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

		// Stops the cache monitor so it cannot delete files after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}

	}

	/**
	 * Takes a 1-based page. For page 5 the three views are rebuilt and tagged 4, 5 and 6, so the
	 * middle view always holds the requested page.
	 */
	void jumpToPage(int page) {
		// initPage receives the 0-based index of the requested page together with the total count.
		viewGroup.initPage(page - 1, pageCount);
		// 删除所有的
		viewGroup.removeAllViews();
		// 添加子控件进去
		addChild(page - 1);
		// Shows the middle view. For page 1 the first view carries page 0, which checkPageFill
		// skips when the pager reports it out of range.
		viewGroup.jumpToScreen(page);

	}

	/**
	 * Clears a slot that has no item, for example slots 2 and 3 when a page lists only two
	 * wallpapers. Only "_off" tags match, so a slot already showing an image is left alone.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");

		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * Both views are found by tag, so a message for a page whose view has been retagged finds
	 * nothing and is dropped.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");

		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// The "_on" tag marks the slot as filled. Fill tasks then skip it and later
				// messages no longer match it, until setImageTag resets it to "_off".
				imageview.setTag(page + "_" + position + "_on");
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Adds six items: info, more apps, search, upload, share and settings.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}

	/**
	 * Returns true for the items it handles itself. Upload and unknown items return the superclass
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_APP:

			Uri uri = Uri
					.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);

			handled = true;
			break;
		case MENU_SEARCH:
			// Opens the search bar and hides the page button, the menu toggle and the menu strip.
			searchview.setVisibility(View.VISIBLE);

			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);

			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);

			if (view_menus.getVisibility() == View.VISIBLE)
				view_menus.setVisibility(View.GONE);

			handled = true;
			break;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			handled = true;
			break;
			
		case MENU_UPLOAD:
			// UploadActivity starts only from the OK button of this licence dialog.
			showDialog(UPLOAD_DIALOG);
			handled = super.onOptionsItemSelected(item);
			break;
			
		case MENU_SHARE:
			// The share text is set only when InitAppTask has loaded the app properties. Until
			// then, or after a network error, Share does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;

		}

		return handled;
	}

	/**
	 * Called from worker threads. After time ms the message reaches imageHandler on the UI thread,
	 * which checks the page range again before queuing the download.
	 */
	private void willLoadImage(int page, int posi, int time) {
		// 异步加载图片
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;

		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in hides the menu toggle and page button when it starts and shows the menu strip when
	 * it ends. fade_out ends by hiding the strip and restoring both controls.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// The listeners sit on the shared Animation objects, so they run on every startAnimation
		// call with these animations.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {

				if (view_menus.getVisibility() != View.VISIBLE)
					view_menus.setVisibility(View.VISIBLE);

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if (view_menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}

			}
		});

		// The visibility check lets fade_out restore the controls only when the strip was actually
		// open.
		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() == View.VISIBLE) {
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {

			}
		});

	}

	/**
	 * Handles the category, sort, search, menu, page-picker and home buttons registered in
	 * initView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// The task fetches categories only while the shared list is nearly empty, so later
			// taps just rebind the list to the data already loaded.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			// The URL stays the same. The new sort type takes effect through app.currURL when the
			// page count is reloaded.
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
							// which is the 0-based row in the picker; jumpToPage expects 1-based
							// page numbers.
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

	public void tolMessage(String _msg) {
		Toast.makeText(this, _msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Finds and wires the views. It must run before anything reads these fields.
	 */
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

		catelist = ((ExpandableListView) findViewById(R.id.catelist));
		// A tapped category flips back to the pager. The entries titled "Favorites" and "History"
		// open the local listings, and any other entry loads its source URL sorted by latest.
		catelist
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						viewFlipper.showNext();

						// categoryChild is indexed by group and then by child, in step with
						// categoryTag.
						DalvonixCategory ac = DalvonixApp.categoryChild.get(
								groupPosition).get(childPosition);

						if ("Favorites".equals(ac.getTitle())) {
							changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
						} else if ("History".equals(ac.getTitle())) {
							changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
						} else {
							app.setCurrUrl(ac.getSourceurl());

							app.setUrlType(LATEST);

							// latestbutton was found by R.id.latest, so its id selects the
							// "latest" branch of buttonCheck.
							buttonCheck(latestbutton.getId());

							changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
						}

						return false;
					}
				});

		// The gallery adapter is built on categoryTag, so a gallery position equals a list group
		// index and selecting one scrolls the list to that section.
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(
							android.widget.AdapterView<?> parent,
							android.view.View view, int position, long id) {
						view
								.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
						
					}

					public void onNothingSelected(
							android.widget.AdapterView<?> parent) {
					}
				});
		
	}

	/**
	 * Draws the three sort buttons as a segmented control. The chosen one gets the select drawable
	 * and white text, the others the unselect drawable and black text.
	 */
	void buttonCheck(int id) {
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
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		// Every other id, including the value passed for search and the local listings, leaves all
		// three buttons unselected.
		default:

			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);

			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Every finish() call, including the default Back handling, asks for confirmation first. Only
	 * after isflinish is set does it close the database helper and exit.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();

			super.finish();
		} else
			showDialog(FLINISH_APP);

	}

	public void initAdView() {
		// AdWhirl
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels, rounding to nearest. At density 1.5, 320 * 1.5 + 0.5 =
		// 480.5 gives 480 and 52 * 1.5 + 0.5 = 78.5 gives 78.
		int widthValue = (int) (320 * DENSITY + 0.5f);
		int heightValue = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				widthValue, heightValue);

		// Places the banner at the bottom centre of the root layout, over the pager.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout main = (RelativeLayout) findViewById(R.id.wallpaperbox);
		main.addView(adWhirlLayout, adWhirlLayoutParams);
		main.invalidate();
	}

	/**
	 * Managed dialogs are built once per id and then reused by showDialog, so each dialog_* field
	 * is assigned once and keeps the same instance afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent it1 = new Intent(WallpapersBoxActivity.this.context, UploadActivity.class);
							WallpapersBoxActivity.this.startActivity(it1);
						}
					}
					)
			.setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}

			).create();
			break;
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// The user can cancel the spinner. LoadPageCountTask still dismisses it on completion
			// if it is showing.
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;

		// OK sets isflinish and calls finish() again, which this time passes the gate. Cancel just
		// closes the dialog.
		case FLINISH_APP:

			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();

								}
							}).setNegativeButton(R.string.alert_cancel,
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
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		default:
			break;

		}
		return dialog;
	}

	/**
	 * Registers the activity as the pager's screen-change listener, so the pager's page changes
	 * and taps reach the callbacks below.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three page views tagged page, page + 1 and page + 2, in pager order.
	 */
	public void addChild(int page) {
		for (int i = page; i < (page + 3); i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse. Its slots are emptied, tagged for the new page (page 3, slot 2
	 * becomes "3_2_off" and "pb_3_2_off") and their progress bars shown, so messages for the
	 * view's old page no longer match it.
	 */
	private void setImageTag(View view, int page) {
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

	// ------------自动自定义方法---------------

	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Retags all three views around page and fills them with staggered delays: the current page at
	 * once, the next after 500 ms and the previous after 1000 ms.
	 */
	public void quickScreen(int page, int position) {

		btn_page.setText(page + "/" + pageCount);

		setImageTag(viewGroup.getChildAt(0), page - 1);

		setImageTag(viewGroup.getChildAt(1), page);

		setImageTag(viewGroup.getChildAt(2), page + 1);

		checkPageFill(page, 0);

		// 延迟显示另外两页的图片
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	/**
	 * page is the new current page. Going from 4 to 5, the views for 3, 4, 5 become 4, 5, 6 by
	 * retagging the first view as 6 and moving it to the end.
	 */
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;

		AWLog.i("page:" + page + ">>isNext");

		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);

		btn_page.setText(page + "/" + pageCount);

		View view = viewGroup.getChildAt(0);

		setImageTag(view, page + 1);

		// The views for page and page - 1 keep their "_on" slots, so their fill tasks skip images
		// already shown.
		viewGroup.removeViewAt(0);

		viewGroup.addView(view, 2);

		checkPageFill(page, 0);
		// 延迟显示另外两页的图片
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	/**
	 * Mirror of scrollToNext. Going from 5 to 4, the views for 4, 5, 6 become 3, 4, 5 by retagging
	 * the last view as 3 and moving it to the front.
	 */
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;

		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);

		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);

		View view = viewGroup.getChildAt(2);

		setImageTag(view, page - 1);

		viewGroup.removeViewAt(2);

		viewGroup.addView(view, 0);

		checkPageFill(page, 0);
		// 延迟显示另外两页的图片
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity only when that slot holds
	 * an item on the tapped page. Statuses not listed leave position at -1, and nothing opens.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			// The slice for this page, in slot order; a slot at or beyond its size has no photo.
			List<String> local_data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= local_data.size())
				return;
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// A remote page can be opened only after its list has been cached under the page's
			// URL.
			if(!DalvonixApp.cache.containsKey(app.currURL(page))){
				return;
			}
			
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
			
			if(beans == null || beans.size() <= 0)
				return;
			
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			
			// 判断存不存在先要
			if (position >= beans.size())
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

	// 异步显示某个page页的图片
	void checkPageFill(int page, int time) {
		// Pages the pager reports as out of range, such as the placeholder before page 1, are not
		// filled.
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
			// A local page beyond pageCount has no data to slice.
			if (page > pageCount)
				break;
			List<String> local_data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, local_data,
					time));
			break;
		}
	}

	/**
	 * A page whose list is not cached is cleared, keeping its progress bars, and its list is
	 * fetched. A cached page goes straight to filling.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			// 删掉全部的
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			// 没有缓存，就从服务器上异步下载图片列表
			app.tpe.execute(new LoadImageListThread(page, time));

		} else {
			// 有缓存，直接添加到填充中, 只填充显示内容
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	// --------------基础类方法-----------------

	// 以下方法是为了减少图片加载和显示只能和UI同步，UI的修改必须在UI中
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

	// --------------内部类---------------

	class FillViewTask implements Runnable {
		/**
		 * page is the 1-based page being filled; time is the delay passed to willLoadImage for
		 * thumbnails that must still be fetched.
		 */
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> _beans, int time) {
			this.page = page;
			this.beans = _beans;
			this.time = time;
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		/**
		 * Each of the four slots is handled on its own. A slot with an item that is not yet shown
		 * gets the image from readImage, or is cleared and has a download scheduled. A slot past
		 * the list is hidden; with two items, slots 2 and 3 are hidden.
		 */
		public void run() {
			for (int i = 0; i < 4; i++) {
				if(i< beans.size()){
					if (!filled[i]) {
						Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this.context, beans.get(i).thumbnail);
						if (bitmap != null) {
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
	}

	/**
	 * Same fill as FillViewTask, but the items are local photo URLs.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> _beans, int time) {
			this.page = page;
			this.beans = _beans;
			this.time = time;
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if(i< beans.size()){
					if (!filled[i]) {
						String url = beans.get(i);
						
						// Uses the same reDoUrl rewrite as LoadImageThread, so the image read here
						// matches the one that thread fetches with cacheImage.
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url, "s240"));
						if (bitmap != null) {
							handlerShowImage(page, i, bitmap);
						} else {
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

	
	// 加载当前页的图片列表
	class LoadImageListThread implements Runnable {

		/**
		 * page selects the listing URL through app.currURL; time is passed on to willLoadImage for
		 * each slot.
		 */
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		/**
		 * Fetches one page's wallpaper list on a pool thread and caches it under the page's URL,
		 * then schedules thumbnail downloads for the present slots and hides the rest.
		 */
		public void run() {
			String url = app.currURL(page);
			// runUrls marks a URL as in flight, so a second request for the same page returns at
			// once instead of fetching it twice.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty result caches nothing, and the slots keep their progress bars.
				if (result!=null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);

					// 0~3补齐的话
					for (int i = 0; i < 4; i++) {
						// Slots 0 to 3 with an item are queued for download, and those past the
						// list are hidden; a list of three hides slot 3 only.
						if (i<result.size()) {
							willLoadImage(page, i, time);
						} else {
							handlerHideImage(page, i);
						}
					}

				}
			}

		}

	}

	// 异步加载图片
	private class LoadImageThread implements Runnable {

		/**
		 * page is 1-based and position is the slot, 0 to 3.
		 */
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		/**
		 * Downloads one thumbnail with cacheImage and shows it, but only while the page is still
		 * near the current one, checked both before and after the download.
		 */
		public void run() {
			// The runnable may have waited in the pool while the user scrolled, so the range is
			// checked again.
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app
							.getCacheData(page);
					// The status may have changed since the load was scheduled, so the position
					// is checked against the list of the current one.
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// The slot's index in the whole local list is (page - 1) * 4 + position; page
					// 2, slot 3 needs at least 8 photos.
					if (local == null || (page - 1) * 4 + position >= local.size())
						return;
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s240");
					break;
				}

				// The same in-flight guard as LoadImageListThread, so two slots or two queued
				// loads never fetch one URL at once.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);

					Bitmap bitmap = DalvonixTools.cacheImage(context, url);

					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// The page left the range during the download, so no view will show the
						// bitmap and its memory is released.
						if (viewGroup.isOutWillLoadPageRange(page))
							bitmap.recycle();
						else
							handlerShowImage(page, position, bitmap);
					}
				}
			}

		}
	}

	/**
	 * Shows the loading dialog, computes pageCount for the current status off the UI thread, then
	 * either jumps to page 1 or reports an empty listing.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		/**
		 * The Integer argument is not read; the status and URL come from app.
		 */
		protected Boolean doInBackground(Integer... position) {

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Only positive counts are cached, so a failed or empty count is asked from the
				// server again next time.
				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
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
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 8 give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;

			}

			// Builds the picker labels "<page> 1" to "<page> n" from the localized page word.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(0);
			} else {
				// This runs on the background thread, so the empty-listing dialog is requested
				// through handler.
				handler.sendEmptyMessage(FLINISH_APP);
			}

			return true;

		}

		protected void onProgressUpdate(Integer... a) {
			// Runs on the UI thread, after pageCount and pagenum are set.
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed only if it is still up; the user may already have cancelled
			// it.
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}

	}

	/**
	 * Binds the category list to the shared data at once. If the sections are not yet loaded it
	 * fetches them, groups them by section, swaps them in on the UI thread, then downloads each
	 * cover and refreshes the list after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		/**
		 * Progress codes passed to publishProgress and handled in onProgressUpdate.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;

		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}
		
		@Override
		protected Boolean doInBackground(Boolean... arg0) {

			publishProgress(SHOW_DEFAULT_CATEGORY);

			// Fetches only while the shared tag list has at most one section, so once the remote
			// sections are merged in, later runs just rebind the list.
			if (DalvonixApp.categoryTag.size() <= 1) {

				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					// The sections are gathered in copies here and swapped into the shared lists
					// on the UI thread (SHOW_CATEGORY), since the list on screen already shows
					// those lists.
					tags = new ArrayList<String>(DalvonixApp.categoryTag);
					childs = new ArrayList<ArrayList<DalvonixCategory>>();
					for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild)
						childs.add(new ArrayList<DalvonixCategory>(list));
					int posi;
					// Items keep their server order within each section, and sections keep the
					// order in which they first appear.
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!tags.contains(section))
							tags.add(section);

						posi = tags.indexOf(section);

						// 开始主List处理
						ArrayList<DalvonixCategory> _cates = null;
						// tags and childs are parallel lists. A new section is
						// appended to tags, so its index equals childs.size(), and a
						// matching child list is appended here.
						if (posi < childs.size()) {
							_cates = childs.get(posi);
						} else {
							_cates = new ArrayList<DalvonixCategory>();
							childs.add(_cates);
						}

						_cates.add(dalvonixCategory);

					}

					// 显示分类
					publishProgress(SHOW_CATEGORY);

					// 填充分类图片
					// 遍历所有的类别获取图片
					Bitmap bitmap = null;
					for (int i = 0; i < childs.size(); i++) {
						ArrayList<DalvonixCategory> acs = childs
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);

							// The Favorites and History entries are never sent to
							// cacheCategoryImage.
							if ("Favorites".equals(ac.getTitle())
									|| "History".equals(ac.getTitle()))
								continue;

							String url = ac.getCover();

							bitmap = DalvonixTools.cacheCategoryImage(context,
									url);
							// After SHOW_CATEGORY the adapter holds these same category objects,
							// so setting the bitmap and notifying redraws the entry.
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

		/**
		 * Runs on the UI thread, in the order the codes were published.
		 */
		protected void onProgressUpdate(Integer... type) {
			switch (type[0]) {
			case SHOW_DEFAULT_CATEGORY:

				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				// A new adapter replaces the old one, and every group is expanded so all
				// categories show without tapping.
				catelist.setAdapter(myAdapter);
				
				for(int i=0; i<DalvonixApp.categoryTag.size(); i++)
					catelist.expandGroup(i);

				break;
			case SHOW_CATEGORY:

				press_load_category.setVisibility(View.GONE);
				// The shared lists are replaced in place on the UI thread, so the adapter is never
				// read while the lists are half changed.
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childs);

				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				
				for(int i=0; i<DalvonixApp.categoryTag.size(); i++)
					catelist.expandGroup(i);

				// With two sections or fewer the section gallery is hidden; otherwise it is bound
				// to the same tag list as the expandable list.
				if (DalvonixApp.categoryTag.size() <= 2) {
					categallery.setVisibility(View.GONE);

				} else {
					categallery.setAdapter(galleryAdapter);
					
				}

				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}

		}
	}

	/**
	 * Loads the app properties and decides whether to post a notification recommending another
	 * app.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		/**
		 * Stores the properties and share text. A non-positive alert time yields NO_ALERT.
		 * Otherwise it caches the icon, waits that many seconds and checks whether the recommended
		 * package is installed. Failing to load the properties or the icon yields NET_ERROR.
		 */
		protected Integer doInBackground(Integer... position) {
			
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);

			HttpUtils.requestXML("http://status.example/status.php");

			DalvonixProp result = DataCenter.loadAppProp();

			int reInt = NET_ERROR;
			if (result == null)
				reInt = NET_ERROR;
			else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());

				// The recommendation proceeds only when the alert time is above zero.
				if (!(result.getRecoment_alert_time() > 0)) {
					reInt = NO_ALERT;
				} else {
					// 先加载好图片
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							context, result.getRecommend_app_icon());

					if (bitmap == null) {
						reInt = NET_ERROR;
					} else {
						try {
							// Waits alert time * 1000 ms on this task's worker thread, so a value
							// of 30 posts the notification 30 000 ms later.
							Thread.sleep(result.getRecoment_alert_time() * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// 判断有没有安装新的包名

						try {
							// getPackageInfo throws NameNotFoundException when the package is not
							// installed, and that case becomes NEED_INSTALL.
							getPackageManager().getPackageInfo(
									result.getRecommend_app(), 0);

							reInt = ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							reInt = NEED_INSTALL;
						}

					}
				}

			}

			return reInt;

		}

		/**
		 * 
		 * The method calls on the main UI thread, just after
		 * 
		 * doInBackground()
		 * 
		 * @param result
		 * 
		 * The result of doInBackground()
		 */
		@SuppressWarnings({ "deprecation" })
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. The install result posts a notification with a custom layout
			// that opens the recommended app's market page; other results are only logged.
			switch (result) {
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());

				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				// The icon is read back by the same URL that doInBackground passed to
				// cacheCategoryImage.
				notification.contentView.setImageViewBitmap(
						R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this, prop
										.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());

				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// The referrer value is percent-encoded, so its inner '=' and '&' stay part of the
				// one referrer parameter.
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
				// The id is the layout resource, so a later recommendation replaces this
				// notification instead of adding another.
				nm.notify(R.layout.notification, notification);

				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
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

	/**
	 * Runs on the timer thread every minute and prunes the app's private files.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		public void run() {
			// fileList() lists the files in the app's private files directory.
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				int count = 0;
				for (String string : files) {
					// Files whose names start with "cate_" are never counted or deleted.
					if (!string.startsWith("cate_")) {
						count++;
					}
				}
				
				// Once more than 10 other files exist, all of them are deleted. With 12 such files
				// and 5 "cate_" files, the 12 are removed and the 5 remain.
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
}
