/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager, plus a category panel behind a
 * ViewFlipper, an ad banner, an options menu and a promotional notification. The status kept in
 * the shared app object picks the data source: remote lists for launcher, search and category,
 * local database lists for favorites and history. LoadPageCountTask works out pageCount and then
 * jumpToPage builds three page views (previous, current, next). Scrolling recycles those views and
 * checkPageFill queues per-page work on app.tpe. The worker threads post results to imageHandler,
 * which updates views found by their string tags on the UI thread.
 */
package com.dalvonix.funnycatwallpapers;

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
import com.dalvonix.funnycatwallpapers.adapter.MyAdapter;
import com.dalvonix.funnycatwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.funnycatwallpapers.data.DalvonixCategory;
import com.dalvonix.funnycatwallpapers.data.DalvonixProp;
import com.dalvonix.funnycatwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnycatwallpapers.ui.MyViewGroup;
import com.dalvonix.funnycatwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.dalvonix.funnycatwallpapers.util.HttpUtils;
import com.dalvonix.funnycatwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles its own buttons through onClick, and the pager's callbacks (quickScreen, scrollToNext,
 * scrollToPrev, onSingleTapUp, onScreenChange) through OnScreenChangeListener.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Menu item ids; each item is added with order 0, so the menu shows them in the order of the
	 * add calls in onCreateOptionsMenu, not in the order of these values.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Stored through app.setUrlType by the Latest, Popular and Random buttons to pick the listing
	 * order for the current URL.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Runs CacheFileMonitorTimer every minute once startJob finds a network; onDestroy cancels it.
	 */
	Timer timer = new Timer();

	/**
	 * Set in initView; changeAppStatus reads it for the search query and to hide the soft
	 * keyboard.
	 */
	public static EditText searchtext;

	// 图片放的图片框
	public RelativeLayout view1, view2;

	private ViewFlipper viewFlipper;

	private TextView popularbutton;

	private TextView latestbutton;

	private TextView randombutton;

	private ImageButton searchbutton;

	private Gallery categallery;

	private ExpandableListView catelist;

	/**
	 * Ids for showDialog and onCreateDialog. FLINISH_APP is also the message code
	 * LoadPageCountTask sends to handler when a listing has no pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Kept so that handler's HIDE_DIALOG branch can dismiss them; each stays null until
	 * onCreateDialog first builds it.
	 */
	public AlertDialog dialog_no_data;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	private ProgressBar press_load_category;

	/**
	 * Number of four-image pages in the current listing. LoadPageCountTask writes it on a
	 * background thread; the page label, the jump dialog, tap handling and local fills read it.
	 */
	public int pageCount;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	private RelativeLayout searchview;

	private TextView btn_page;

	/**
	 * One label per page for the page-jump dialog; rebuilt only when a positive pageCount is
	 * loaded.
	 */
	private String[] pagenum;

	private ImageView showmenu;

	private LinearLayout view_menus;

	public Animation fade_in;
	public Animation fade_out;
	public GestureDetector mGestureDetector;
	private DalvonixApp app;
	GoogleAnalyticsTracker tracker;
	private Context context;

	// xml imageView id

	MyViewGroup viewGroup;

	/**
	 * Four slots per page. Index j in both arrays is the slot position used in the tags
	 * "page_j_off" and "pb_page_j_off", and in msg.arg2 of image messages.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for dialogs, adapters and worker tasks that run inside inner classes.
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is started here before startJob, the search branch and InitAppTask call
		// dispatch or trackEvent on it.
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) this.getApplication();
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The no-title request must come before setContentView, because Android throws if
		// requestWindowFeature is called after content is set.
		setContentView(R.layout.wallpaperbox);

		// 初始化数据

		initView();
		initAdView();
		initAnimation();

		// Must follow initView and precede changeAppStatus: the launcher path reaches jumpToPage
		// through LoadPageCountTask, and that needs viewGroup and btn_page already found.
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Stores the new status in app before starting any load, because LoadPageCountTask,
	 * checkPageFill and the worker tasks choose their data source by reading app.getStatus().
	 * Every mode except launcher reloads through LoadPageCountTask.
	 */
	private void changeAppStatus(int state) {
		// An empty search only shows a toast, before the status changes.
		if (state == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != state)
			app.setStatus(state);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// The launcher resets to the latest order on the default URL; startJob then checks the
			// network before loading.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			} else {

				tracker.trackEvent("Clicks", "Search", searchtext.getText()
						.toString(), 0);
			}
			// Hides the keyboard so the pager with results is visible.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// Any id other than the three button ids reaches buttonCheck's default case, which
			// shows all three order buttons as unselected.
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
	 * With no active network, shows a dialog whose button closes the activity. Otherwise it
	 * flushes analytics and schedules the cache sweep to start after 60 s and repeat every 60 s
	 * (60 * 1000 ms). It then starts the page-count load and the server-properties task side by
	 * side.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag must be set first; otherwise the overridden finish
									// shows the exit confirmation instead of closing.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60 * 1000, 60 * 1000);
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
		if (timer != null)
			timer.cancel();
	}

	/**
	 * 跳页
	 * 
	 * @param page
	 */
	void jumpToPage(int page) {
		// page is 1-based and the pager's indices are 0-based. Example: page 3 gives initPage(2,
		// pageCount), then addChild(2) builds views for pages 2, 3 and 4, and jumpToScreen(3)
		// shows the middle one.
		viewGroup.initPage(page - 1, pageCount);
		// Old children are removed so the three added next are the only ones; the scroll methods
		// address children by index 0 to 2.
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Finds the slot only while it still carries its "_off" tag, so an image already shown (tagged
	 * "_on") is never cleared. It is used for slots past the end of a page's list.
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
	 * A non-null bitmap is shown, its spinner is hidden, and the slot is retagged "_on". That tag
	 * makes fill tasks treat the slot as filled and keeps later "_off" lookups from touching it. A
	 * null bitmap only clears the image and leaves the spinner and "_off" tag, so a later download
	 * can still fill the slot.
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
		boolean handled = false;
		Intent i;
		Intent it;
		switch (item.getItemId()) {
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			handled = true;
			break;
		case MENU_INFO:
			i = new Intent(this, FeedBack.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_SEARCH:
			// Search opens the search bar and hides the page label, the menu button and the menu
			// strip so they do not overlap it.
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

			handled = true;
			break;
		case MENU_UPLOAD:
			// handled stays false here, so super.onOptionsItemSelected also runs for this item.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			handled = true;
			break;
		case MENU_SHARE:
			// The share title comes from the server properties InitAppTask loads. Until they
			// arrive, the item does nothing but still counts as handled.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// view,page number, position
	Handler imageHandler = new Handler() {
		// Runs on the UI thread. WILL_DOWNLOAD_IMAGE rechecks the page range and the load window
		// when the delayed message arrives, since the user may have scrolled away during the
		// delay. Only then is the download queued.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page)) {
						app.tpe.execute(new LoadImageThread(page, msg.arg2));
					}
				}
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

	/***
	 * 延时装入图片
	 * 
	 * @param page
	 * @param posi
	 * @param time
	 */
	private void willLoadImage(int page, int posi, int time) {
		// Called from pool threads. The message is handled on the UI thread after time ms.
		// Example: scrollToNext gives the previous page 2000 ms, so the current page's downloads
		// are queued first.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * The animations do not change visibility, so the listeners switch the views. Fading in hides
	 * the menu button and page label at the start, then shows the menu strip at the end. Fading
	 * out hides the strip and brings the button and label back.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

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
				if (view_menus.getVisibility() != View.VISIBLE)
					view_menus.setVisibility(View.VISIBLE);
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
	 * The three order buttons change only the URL type and reload in category status, so the
	 * current category URL is kept. tags flips to the category panel and loads its contents.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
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

			// The dialog's item index is 0-based, so item 0 jumps to page 1.
			new AlertDialog.Builder(WallpapersBoxActivity.this)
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
		}
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/** 获得view对象的方法 */
	private void initView() {

		// Every view field used later is looked up here, so this must run after setContentView and
		// before any listing or category load.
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
		// Entries titled "Favorites" and "History" switch to the local modes. Any other entry
		// loads its source URL in the latest order. Each choice first flips back to the pager.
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

		// The gallery and the list are both built from categoryTag, so a gallery position is also
		// the list's group index.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/** button背景色改变处理类 */
	void buttonCheck(int id) {

		// The chosen button gets white text and a "select" background; the other two get black
		// text and "unselect" backgrounds.
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources()
					.getColor(android.R.color.white));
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
	 * Gate for finish: false shows the exit confirmation, true closes the database helper and
	 * really finishes.
	 */
	private boolean isflinish = false;

	/**
	 * The first call, from Back or elsewhere, only shows the FLINISH_APP dialog. Its OK button
	 * sets the flag and calls finish again, and that second call closes the database helper and
	 * ends the activity.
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

	public void initAdView() {
		// 3000 * 100 gives 300000 passed to AdWhirl as its config expiry timeout.
		AdWhirlManager.setConfigExpireTimeout(3000 * 100);
		AdWhirlTargeting.setTestMode(false);

		final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels, rounding to nearest: at density 1.5, 320 * 1.5 + 0.5 =
		// 480.5 becomes 480, and 52 * 1.5 + 0.5 = 78.5 becomes 78.
		int newWidth = (int) (320 * DENSITY + 0.5f);
		int newHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				newWidth, newHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			return dialog_load_data;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			return dialog_no_data;
		case FLINISH_APP:
			return new AlertDialog.Builder(this)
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
							}).create();
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			return dialog_no_search_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			return dialog_no_history_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(context)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new android.content.DialogInterface.OnClickListener() {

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
		}
		return null;
	}

	private void initMainView() {
		// The pager reports page changes and taps back to this activity through the listener set
		// here.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	public void addChild(int page) {
		// Builds views for pages page, page + 1 and page + 2; jumpToPage passes the page before
		// the target, so the target sits in the middle.
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null); /* 加载布局文件 3张图(和一起预加载两张图) */
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a recycled page view to unloaded for the given page: clears every image, shows every
	 * spinner and writes fresh tags. Example: page 5, slot 2 gives "5_2_off" and "pb_5_2_off".
	 * Tags are the only link between async results and views, so a late result for a page whose
	 * view was retagged finds no view and is dropped.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		// 4个 imageview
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
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	void handlerShowImage(int page, int position, Bitmap image) {
		// Called from pool threads; the message carries page, slot and bitmap to imageHandler,
		// where onShowImage changes the views on the UI thread.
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

	@Override
	public void quickScreen(int page, int position) {
		// Retags all three children for pages page - 1, page and page + 1, then refills them. The
		// current page starts at once, the next after 500 ms and the previous after 1000 ms.
		btn_page.setText(page + "/" + pageCount);

		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);

		checkPageFill(page, 0);
		checkPageFill(page - 1 , 1000);
		checkPageFill(page + 1 , 500);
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
		// Recycles the leftmost view as the new next page, so the children stay in previous,
		// current, next order. Example: children for pages 2, 3, 4 and a move to page 4; the
		// page-2 view becomes page 5 at index 2, giving 3, 4, 5.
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
		// Mirror of scrollToNext. Example: children 3, 4, 5 and a move to page 3; the page-5 view
		// becomes page 2 at index 0, giving 2, 3, 4.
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
		// Stays -1 for any status not listed, so no photo opens.
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			// In remote modes a tap counts only once the page's list is cached; get4Position maps
			// the tap to one of the four slots, and a slot past the list's end is ignored.
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
				if (beans == null || beans.size() <= 0)
					return;
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size())
					return;
			} else {
				return;
			}
			break;
		}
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
			// PhotoActivity gets the slot, the current page and the page count; it is started only
			// for a slot that holds a wallpaper.
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}
	
	void checkPageFill(int page,int time) {
		// Pages outside the pager's range, such as page 0 before the first page, are skipped.
		// Remote modes go through fetchRemote; local modes take that page's slice of the local
		// list and fill it on the pool.
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				fetchRemote(page, time);
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				if (page > pageCount) {
					break;
				}
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
				break;
			}
			}
		}
	}
	
	/**
	 * Reads the page's list from cache. On a miss it clears all four slots and fetches the list;
	 * on a hit it fills the slots from the cached list.
	 */
	private void fetchRemote(int page,int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {

			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}

			// 不在缓冲列表里面
			app.tpe.execute(new LoadImageListThread(page, time));

		} else {

			app.tpe.execute(new FillViewTask(page, beans, time));

		}
	}

	/**
	 * Fetches one page's wallpaper list on a pool thread. runUrls acts as an in-flight set, so
	 * while another thread fetches the same URL this run does nothing. A null or empty result
	 * caches nothing and the slots keep their spinners. Otherwise the list is cached under its
	 * URL, slots within the list get delayed downloads and the rest are hidden. Example: 3 results
	 * load slots 0 to 2 and hide slot 3.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			super();
			this.page = page;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// 装图片
					for (int i = 0; i < 4; i++) {
						
							if (i < result.size())
								willLoadImage(page, i, time);
							else
								handlerHideImage(page, i);
						
					}
				}
			}
		}
	}

	/**
	 * Fills a page from a cached list. It skips slots already shown and tries the local image
	 * cache through readImage. On a miss it clears the slot and schedules a download after time
	 * ms.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			super();
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read here, on the UI thread that builds the task, not on the pool.
			for (int i = 0; i < 4; i++) {
				// The "_on" tags are read while the task is built, because view lookups belong on
				// the UI thread and run() executes on the pool.
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
					if (i < beans.size()) {
						if (!filled[i]) {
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
	 * Downloads one slot's thumbnail on a pool thread and posts it to the slot. The load window is
	 * checked both before and after the download because scrolling may move the page out of it
	 * meanwhile.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			super();
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						// url stays empty when the page's list is not cached yet or has no such
						// slot.
						url = bean.get(position).thumbnail;
					}
					break;
				}
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Local slot index is (page - 1) * 4 + position. Example: page 2, slot 1 gives
					// index 5, which needs at least 6 local entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					// Local entries are turned into thumbnail addresses by StringUtil.reDoUrl with
					// "s240", as in FillViewWithLocalDataTask.
					url = StringUtil.reDoUrl(app.createCurrPageData(page)
							.get(position), "s240");
					break;
				}
				// Same in-flight guard as LoadImageListThread: a request for an address already
				// being downloaded is dropped.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						if (!viewGroup.isOutWillLoadPageRange(page)) {
							handlerShowImage(page, position, bitmap);
						} else {
							// No view will show a bitmap for a page outside the window, so its
							// memory is freed at once.
							bitmap.recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * The local-data twin of FillViewTask: entries are paths from the favorites or history list,
	 * turned into thumbnail addresses with reDoUrl before the cache read, and missing ones are
	 * downloaded after time ms.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			super();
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

	/**
	 * Shows the progress dialog, resolves pageCount for the current status in the background, then
	 * moves to page 1 on the UI thread. A zero count goes to handler's no-data dialog.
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
				// Counts are cached per first-page URL, and only when positive, so a failed or
				// empty lookup is retried next time.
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
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// photos give 7 / 4 + 1 = 2.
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
				// jumpToPage changes views, so it goes through publishProgress to run in
				// onProgressUpdate on the UI thread.
				publishProgress(0);
			} else {
				// The no-data dialog is raised through handler, on the UI thread; the pager keeps
				// whatever it showed before.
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
			// Dismissed whether or not pages were found, because onPreExecute always shows it.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}

	/**
	 * First publishes the static category lists so the panel shows at once. If they hold more than
	 * one tag it stops there. Otherwise it fetches the category list, merges it into copies, swaps
	 * them in on the UI thread and then downloads cover images one by one, refreshing the list
	 * after each.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI
		// thread.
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

			publishProgress(SHOW_DEFAULT_CATEGORY);

			// More than one tag is taken to mean an earlier run already merged the remote
			// categories, so they are not fetched again.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			} else {
				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					// Working on copies keeps this thread from changing the lists the adapter is
					// showing.
					tags = new ArrayList<String>(DalvonixApp.categoryTag);
					children = new ArrayList<ArrayList<DalvonixCategory>>();
					for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
						children.add(new ArrayList<DalvonixCategory>(child));
					}
					for (DalvonixCategory dalvonixCategory : datas) {

						String section = dalvonixCategory.getSection();
						if (!tags.contains(section)) {
							tags.add(section);
						}
						// tags and children are parallel lists. A new section is
						// appended to both, so a section's index in one is its group index in the
						// other.
						int posi = tags.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						// Example: tags [A] with children [[a1]], and a category in new section B.
						// tags becomes [A, B] and posi is 1, which equals children's size, so a
						// new group list is appended for it.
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
							// "Favorites" and "History" entries have no cover to download.
							if (!"Favorites".equals(ac.getTitle())
									&& !"History".equals(ac
											.getTitle())) {
								String url = ac.getCover();
								Bitmap bitmap = DalvonixTools.cacheCategoryImage(
										context, url);
								if (bitmap != null) {
									// The bitmap is set on objects the adapter already holds, so
									// the SHOW_CATEGORY_IMAGE notify redraws them.
									ac.setBitmap(bitmap);
									publishProgress(SHOW_CATEGORY_IMAGE);
								}
							}
						}
					}
				}
				return true;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// SHOW_CATEGORY has no break and falls into SHOW_CATEGORY_IMAGE. There the values[0]
			// check rebuilds the adapter for the newly swapped lists, while an image update only
			// notifies the existing adapter.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context,
						DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery is shown only when there are more than two tags; otherwise it is
				// hidden.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
			case SHOW_CATEGORY_IMAGE:
				if (values[0] == SHOW_CATEGORY) {
					myAdapter = new MyAdapter(context,
							DalvonixApp.categoryTag, DalvonixApp.categoryChild);
					catelist.setAdapter(myAdapter);
					for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
						catelist.expandGroup(i);
					}
				} else {
					myAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * FLINISH_APP shows the no-data dialog for the current status and schedules HIDE_DIALOG 2000
	 * ms later. HIDE_DIALOG dismisses it, then flips back to the category panel, or refocuses the
	 * search box after an empty search.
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

				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000L);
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
	 * Logs an open event and requests a status address. It loads the server properties and stores
	 * the share texts. When the alert time is positive and the recommended app's icon can be
	 * cached, it waits that many seconds, then reports whether the recommended package is
	 * installed. onPostExecute turns NEED_INSTALL into a notification.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"+DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if(result == null){
				return NET_ERROR;
			}else{
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if(result.getRecoment_alert_time() > 0)
				{
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							context, result.getRecommend_app_icon());
					if(bitmap == null)
						return NET_ERROR;
					else
					{
							try {
								// The alert time is in seconds: 5 gives a 5000 ms sleep, on the
								// background thread.
								Thread.sleep(result.getRecoment_alert_time() * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								// getPackageInfo throws NameNotFoundException when the package is
								// not installed, which is how NEED_INSTALL is chosen.
								getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
								return ALREADY_INSTALL;
							} catch (PackageManager.NameNotFoundException e) {
								AWLog.e("has not this app");
								return NEED_INSTALL;
							}
					}
				}else{
					return NO_ALERT;
				}	
			}
		}
		
        @Override  
        protected void onPostExecute(Integer result) {
        	switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			// NEED_INSTALL falls through into NEED_UPDATE, so both post the same notification.
			case NEED_INSTALL:
				//NEED INSTALL
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) WallpapersBoxActivity.this
						.getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(
						WallpapersBoxActivity.this.getPackageName(),
						R.layout.notification);
				// The icon is read from the category image cache that doInBackground filled
				// through cacheCategoryImage.
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView
						.setTextViewText(R.id.notify_message, prop
								.getRecommend_app_description());
				// The notification is removed once tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				StringBuffer sb;
				// The referrer's parts are already percent-encoded (%3D for '=', %26 for '&'), so
				// they stay inside the single referrer parameter.
				sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Using a fixed id means a later notification replaces an earlier one instead of
				// stacking.
				nm.notify(R.layout.notification, notification);
				break;
			case NET_ERROR:
				//net error
				AWLog.i("Alert NET err");
				break;
			// NO_ALERT falls into default and only logs.
			case NO_ALERT:
				//NO ALert
				AWLog.i("NO ALERT");
			default:
				break;
			}
        }

	}
	
	/**
	 * Runs on the Timer's own thread every minute. It counts the app's private files whose names
	 * do not start with "cate_", so category covers are never counted or deleted. When more than
	 * 10 are found, it deletes every such file in any of the five statuses. Example: 12 such files
	 * are all deleted; 10 are kept.
	 */
	class CacheFileMonitorTimer extends TimerTask{

		@Override
		public void run() {
			String files[] = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String string : files) {
					if (!string.startsWith("cate_"))
						count++;
				}
				if (count > 10) {
					for (String string : files) {
						if (!string.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY: {
									deleteFile(string);
								break;
							}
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

}
