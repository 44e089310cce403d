/*
 * Runs the wallpaper browser: a paged grid of four thumbnails per page, a category screen, search,
 * menus and dialogs. The grid is filled either from remote listings or from locally stored
 * favorite and history lists, and a status kept in the application object decides which.
 * changeAppStatus sets that status and starts LoadPageCountTask, which computes pageCount and
 * jumps to page 1. The pager holds three page views (previous, current, next); each scroll
 * callback retags a recycled view and calls checkPageFill, which queues fill and download tasks on
 * the app's shared thread pool. Those background tasks reach the views only through imageHandler
 * messages, which find image slots by string tags of the form page_slot_off or page_slot_on.
 */
package com.dalvonix.cristianoronaldowallpapers;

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
import com.dalvonix.cristianoronaldowallpapers.adapter.MyAdapter;
import com.dalvonix.cristianoronaldowallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixCategory;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixProp;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixWallpaper;
import com.dalvonix.cristianoronaldowallpapers.ui.MyViewGroup;
import com.dalvonix.cristianoronaldowallpapers.ui.OnScreenChangeListener;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;
import com.dalvonix.cristianoronaldowallpapers.util.HttpUtils;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for its own buttons and as the pager's screen listener (scroll, quick
 * jump and tap callbacks), registered in initView and initMainView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {
	/**
	 * dialog
	 */

	public ProgressDialog dialog_load_data;

	/**
	 * Each of these dialogs is built once by onCreateDialog and kept in its field so the handler
	 * can dismiss it two seconds after it appears; each stays null until its dialog is first
	 * shown.
	 */
	public AlertDialog dialog_no_data;

	public AlertDialog dialog_no_search_data;

	public AlertDialog dialog_no_favorite_data;

	public AlertDialog dialog_no_history_data;

	public final static int ALERT_LOAD_DATA = 1;

	public final static int NO_DATA = 2;

	/**
	 * Also used as a message code for the handler field: FLINISH_APP shows the no-data dialog for
	 * the current status and FLINISH_APP + 1 dismisses it.
	 */
	public final static int FLINISH_APP = 3;

	public final static int NO_SEARCH_DATA = 4;

	public final static int NO_FAVORITE_DATA = 5;

	public final static int NO_HISTORY_DATA = 6;
	//upload dialog
	private final static int UPLOAD_DIALOG = 7;

	/**
	 * viewFlipper
	 */

	private ViewFlipper viewFlipper;

	/**
	 * Number of four-slot pages in the current listing. LoadPageCountTask writes it on its
	 * background thread, and it is 0 after an empty local list.
	 */
	public int pageCount;

	/**
	 * Page picker labels, one per page, rebuilt each time a page count above zero is loaded.
	 */
	private String[] pagenum;

	private Gallery categallery;

	private MyGalleryAdapter galleryAdapter;

	private MyAdapter myAdapter;

	private ExpandableListView catelist;

	private TextView btn_page;
	/**
	 * searchview
	 */
	private ImageButton searchbutton;

	public static EditText searchtext;

	private RelativeLayout searchview;

	private TextView popularbutton;

	private TextView latestbutton;

	private TextView randombutton;

	public RelativeLayout view1;

	public RelativeLayout view2;

	/**
	 * dsiplay imageviews
	 */
	MyViewGroup viewGroup;

	/**
	 * app
	 */
	private DalvonixApp app;

	/**
	 * TimerTask
	 */
	Timer timer = new Timer();

	private final static int MENU_INFO = Menu.FIRST;

	private final static int MENU_APP = Menu.FIRST + 1;

	private final static int MENU_SEARCH = Menu.FIRST + 2;

	private final static int MENU_PREFERENCES = Menu.FIRST + 3;

	private final static int MENU_UPLOAD = Menu.FIRST + 4;
	private final static int MENU_SHARE = Menu.FIRST + 5;
	

	private ProgressBar press_load_category;

	private LinearLayout view_menus;

	private ImageView showmenu;

	public Animation fade_in;

	public Animation fade_out;

	/**
	 * Suffixes passed to app.setUrlType to pick the sort order; LATEST is also restored at launch
	 * and whenever a category is picked.
	 */
	private static final String LATEST = "_LATEST";

	private static final String POPULAR = "_POPULAR";

	private static final String RANDOM = "_RANDOM";
	/**
	 * 用于常规图片的加载到页面,4分图也从此加载
	 */

	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page1 = msg.arg1;

				// A queued download is dropped if the user has paged away before its delay ran
				// out, so fast scrolling does not start downloads for pages the pager no longer
				// holds.
				if (viewGroup.isOutPageRange(page1)
						|| viewGroup.isOutWillLoadPageRange(page1))
					break;
				app.tpe.execute(new LoadImageThread(page1, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap blanks the slot but leaves its progress bar and _off tag in place,
				// so a later show message can still find it.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Gate for finish(): while false, finish() only asks for confirmation; a confirming button
	 * sets it to true so the next finish() really closes.
	 */
	private boolean isflinish = false;

	/**
	 * Context
	 */
	private Context context;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		/**
		 * Google Analytics
		 */
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker must be started here before the trackEvent calls made later by this activity
		// and by InitAppTask.
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		// Window features have to be requested before setContentView, which follows.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Order matters: initView binds the widgets that the ad view, the animation listeners and
		// the loads use, and the view group must be bound before changeAppStatus starts the first
		// page load.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Switches the content source and reloads it. Search is refused with a toast before the status
	 * changes if the text box is empty. Every status except the launcher one reloads through
	 * LoadPageCountTask, so callers that choose the category status must first set the URL type
	 * and the current URL, as onClick and the category list do.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status)
			app.setStatus(status);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:// default link
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:// search
			// For status 2 with empty search text, only a toast is shown and nothing is loaded.
			// The previous status is kept.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				break;
			}
			tracker.trackEvent("Clicks", "Search", searchtext.getText()
					.toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 3 matches none of the sort button ids, so all three sort buttons are drawn
			// unselected.
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:// favorites
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY:// category or sort change
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:// history
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Starts the first load only when there is an active network. Without one, the alert's button
	 * sets isflinish so that finish() closes at once instead of showing the exit confirmation.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
			// The cache monitor first runs one minute after launch and then every 60 000 ms on the
			// timer's own thread; onDestroy cancels it.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			new LoadPageCountTask().execute(0);
			// 以下为初始化任务
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Keeps the app's private files in check. Files whose names start with cate_ are never counted
	 * or deleted; once more than ten other files exist, each of them is deleted under any of the
	 * listed statuses. Example: twelve image files plus three cate_ files leads to deleting the
	 * twelve, while ten image files are all left in place.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0)
				return;
			AWLog.i("curr cache file count :" + files.length);
			int count = 0;
			for (String s : files) {
				if (s.startsWith("cate_"))
					continue;
				count++;
			}
			if (count <= 10)
				return;
			for (String path : files) {
				if (path.startsWith("cate_"))
					continue;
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

	/**
	 * Sends pending analytics, stops the tracker and cancels the cache monitor timer.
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
	 * Rebuilds the pager around a one-based page: page 1 gives views for zero-based pages 0, 1 and
	 * 2 through addChild(page - 1), then the view group jumps to the requested page.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Finds the slot by its _off tag, so a slot already showing a bitmap is never hidden here; if
	 * the page is no longer held, its views are missing and the call does nothing.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null)
			return;
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}

	/**
	 * On success the tag flips to _on. The fill tasks read that tag to skip the slot, and later
	 * show or hide messages for the slot no longer find it.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null)
			return;
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);

			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
		} else {
			imageview.setImageBitmap(null);
		}
	}

	@Override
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
				// Shows the search bar and hides the page button and the menu controls that
				// overlap it.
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
			// break falls through to the super call, so after the upload dialog is shown this item
			// returns whatever the superclass returns.
			break;
		case MENU_SHARE:
			// The share texts are set by InitAppTask from the loaded properties; until then this
			// item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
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
	 * Posts a delayed download request for one slot. time is in milliseconds and sets the order in
	 * which pages load: 0 for the current page, 500 to 2000 for its neighbours.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in hides the menu and page buttons while it runs and shows the menu bar when it ends;
	 * fade_out hides the bar and brings the two buttons back when it ends. The visibility checks
	 * keep a repeated start of either animation from toggling the views twice.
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
		case R.id.tags:
			// Loads the categories in the background and flips to the category screen at once;
			// btn_home flips back.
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
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the zero-based index into pagenum, so the label at index i
							// jumps to page i + 1.
							jumpToPage(which+1);
						}
					}).show();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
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

		// Picking a category flips back to the grid. The two local lists are matched by title; any
		// other entry loads its source URL with the latest sort.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(
						childPosition);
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
		// The strip and the list both read DalvonixApp.categoryTag, so a strip position is also
		// the matching group index in the list.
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
	 * Highlights one sort button (white text, selected background) and dims the other two. Any
	 * other id, such as the 3 that changeAppStatus passes, dims all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:// latest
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

		case R.id.popular:// popular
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
		case R.id.random:// random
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
	 * Without the flag, finish() only shows the exit confirmation. Its OK button sets the flag and
	 * calls finish() again, which closes the database helper before the activity really finishes.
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
	 * Adds the ad view pinned to the bottom centre at 320 by 52 density-independent pixels,
	 * rounded to whole pixels: at density 1.5 that is 480.5 to 480 wide and 78.5 to 78 high. The
	 * config timeout is in milliseconds, here five minutes.
	 */
	public void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);// 5分钟重新加载一次广告引擎.
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * DENSITY + .5f);
		int scaledHeight = (int) (52 * DENSITY + .5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout= (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	

	/**
	 * The activity calls this only the first time each id is shown and reuses the dialog after
	 * that, so each dialog and its stored field is built once.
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
			dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data)
					.create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			// Exit confirmation: OK sets isflinish and calls finish() again; cancel only closes
			// the dialog.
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
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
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
			// OK opens UploadActivity; cancel only dismisses the dialog.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(context,UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create();
			break;
		}
		return dialog;
	}

	/**
	 * Shows the no-data dialog that matches the current status, then removes it two seconds later.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Dismissing also moves the user on: the grid's statuses flip to the other screen,
			// while search refocuses the text box. The null checks skip any status whose dialog
			// was never created.
			case FLINISH_APP + 1:
				int status = app.getStatus();
				switch (status) {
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
			case FLINISH_APP:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:// 按默认连接读取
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
				// Sets up the 2000 ms delay before the FLINISH_APP + 1 step above.
				Message msg2 = handler.obtainMessage();
				msg2.what = FLINISH_APP + 1;
				handler.sendMessageDelayed(msg2, 2000);
				break;

			}
		}
	};

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Slot order for the four images of a page; index j here is the slot number used in the page_j
	 * tags.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };

	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Inflates three four-slot pages starting at the zero-based page, so the view group holds
	 * previous, current and next.
	 */
	public void addChild(int page) {
		for (int i = page; i < (page + 3); i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse: blank slots, visible progress bars and _off tags naming the
	 * new page, so messages still pending for the old page no longer find these views.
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
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	public GestureDetector mGestureDetector;

	/**
	 * Retags all three views for the page and its neighbours and fills them: the current page
	 * first, the next after 500 ms and the previous after 1000 ms.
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
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// The leftmost view becomes the rightmost and is retagged for page + 1. For example,
		// moving to page 5 turns the view that held page 3 into page 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Delays load the current page first, the next page at 1000 ms and the page left behind at
		// 2000 ms.
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// Mirror of scrollToNext: the rightmost view moves to the front as page - 1, and the
		// previous page now loads before the next one.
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
		ArrayList<DalvonixWallpaper> beans = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (!DalvonixApp.cache.containsKey(app.currURL(page)))return;
			beans = DalvonixApp.cache.get(app.currURL(page));
			if(beans==null || beans.size()<=0)return;
			// get4Position maps the tap to a slot index. A tap on a slot beyond the list does
			// nothing, e.g. slot 3 on a page with three wallpapers.
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=beans.size())return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size())return;
			break;
		}

		// position stays -1 for any status not listed, so no photo opens. The photo screen
		// receives the slot, the page count and the one-based page.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	// 页面显示控制
	void checkPageFill(int page, int time) {
		// Starts filling one page. Remote statuses go through fetchRemote; local ones build that
		// page's entries and fill them on the pool. time only delays downloads for slots that have
		// no cached image.
		if (viewGroup.isOutPageRange(page))
			return;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER: // 从默认连接读取数据
		case DalvonixApp.APP_STATUS_SEARCH:// 读取搜索结果
		case DalvonixApp.APP_STATUS_CATEGORY:// 根据筛选条件搜素图片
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

	/*
	 * 取得本地图片
	 */
	class FillViewWithLocalDataTask implements Runnable {

		private int page;

		private List<String> beans;

		private int time;

		/**
		 * Which slots already show a bitmap, read from the _on tags when the task is built in the
		 * caller's thread rather than later in run() on the pool.
		 */
		private boolean[] loaded = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++)
				loaded[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		@Override
		public void run() {
			// For each of the four slots: a loaded slot is left alone; an entry whose s240 form
			// from StringUtil.reDoUrl is cached is shown at once; one that is not cached is
			// blanked and queued for download after time ms; slots past the page's entries are
			// hidden. With three entries, only slot 3 is hidden.
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!loaded[i]) {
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

	/*
	 * 取得网络图片
	 */
	private void fetchRemote(int page, int time) {
		// A page whose listing is not cached yet gets its four slots blanked and its listing
		// fetched; a cached listing goes straight to FillViewTask.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++)
				onShowImage(page, i, true, null);
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}
	

	/**
	 * Same slot logic as FillViewWithLocalDataTask, but each slot's image is the wallpaper's
	 * thumbnail URL and its cached copy.
	 */
	class FillViewTask implements Runnable {

		private int page;

		private ArrayList<DalvonixWallpaper> beans;

		private int time;

		private boolean[] loaded = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++)
				loaded[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!loaded[i]) {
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
	 * Hands a bitmap, or null, for one slot to imageHandler, so the views are only changed on the
	 * UI thread.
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

	/*
	 * 读取网络图片地址列表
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
			// runUrls marks URLs that are already being fetched, so a second task for the same
			// listing returns at once.
			String url = app.currURL(page);

			if (!DalvonixApp.runUrls.contains(url))
				DalvonixApp.runUrls.add(url);
			else
				return;
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// An empty or failed listing is not cached, so the next fill of this page tries again;
			// meanwhile the slots stay blank.
			if(result==null||result.size()<=0)return;
			DalvonixApp.cache.put(url, result);
			// Each slot that has a wallpaper is queued for download and the rest are hidden; a
			// listing of two hides slots 2 and 3.
			for (int i = 0; i < 4; i++) {
				if (i < result.size()) {
					willLoadImage(page, i, time);
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}

	/*
	 * 下载网络图片到本地
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}
		@Override
		public void run(){
			// The page may have left the held range while this task waited out the handler delay
			// or sat in the pool queue.
			if(viewGroup.isOutWillLoadPageRange(page)) return;
			
			String url="";
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					if (app.getLocalPhotos() == null
							|| (page - 1) * 4 + position >= app.getLocalPhotos().size()) return;
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s240");
					break;
			}
			// Skips a URL whose download is already running; the URL leaves runUrls once its
			// download ends.
			if (DalvonixApp.runUrls.contains(url)) return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null) return;
			// If the page was scrolled away during the download, the bitmap is recycled instead of
			// shown.
			if(viewGroup.isOutWillLoadPageRange(page))
				bitmap.recycle();
			else
				handlerShowImage(page, position, bitmap);
		}
	};

	/**
	 * 获取图集图片总数，并显示第一页图片
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Shows the managed loading dialog; onPostExecute dismisses it through the stored field.
		 */
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:// 按默认连接读取
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Remote page counts are cached by the URL of page 0, and only counts above 0, so
				// a failed count is tried again next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb()
						.showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4 give 1
					// and 5 give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page_str = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page_str + " " + (i + 1);
				}
				// publishProgress moves the jump to page 1 onto the UI thread. An empty result
				// goes to handler as FLINISH_APP, which shows the no-data dialog instead.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Fills the category screen in three steps. It first shows the current static category lists.
	 * Unless more than one tag is already held, it then merges the remote categories by section
	 * and shows them. Finally it downloads each cover and refreshes the list after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		/**
		 * Copies built in doInBackground and published to the static lists by SHOW_CATEGORY.
		 */
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;

		LoadCategorysTask() {

		}

		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one tag means the remote categories were merged earlier, so only the
			// default display runs.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas == null || datas.size() <= 0) return true;
			// Built in copies and swapped into the static lists on the UI thread by SHOW_CATEGORY,
			// since the list shown already reads the static lists.
			tags = new ArrayList<String>(DalvonixApp.categoryTag);
			childs = new ArrayList<ArrayList<DalvonixCategory>>();
			for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild)
				childs.add(new ArrayList<DalvonixCategory>(list));
			for (DalvonixCategory dalvonixCategory : datas) {
				String section = dalvonixCategory.getSection();
				if (!tags.contains(section))
					tags.add(section);
				// Sections keep the order in which they first appear, and tags and childs stay
				// index-aligned. With tags [A] and items in sections A then B, the A item joins
				// list 0 and B gets a new list at index 1.
				int posi = tags.indexOf(section);
				ArrayList<DalvonixCategory> cates = null;
				// A section that was just added to tags gets a new child list at the same
				// index.
				if (posi < childs.size())
					cates = childs.get(posi);
				else {
					cates = new ArrayList<DalvonixCategory>();
					childs.add(cates);
				}
				cates.add(dalvonixCategory);
			}
			publishProgress(SHOW_CATEGORY);
			for (int i = 0; i < childs.size(); i++) {
				ArrayList<DalvonixCategory> acs = childs.get(i);
				for (int j = 0; j < acs.size(); j++) {
					DalvonixCategory ac = acs.get(j);
					// The two local entries have no cover to download.
					if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))continue;
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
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
				DalvonixApp.categoryChild.addAll(childs);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The section strip is shown only when there are more than two tags; otherwise it
				// is hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// A cover has arrived, so the existing adapter redraws without being rebuilt.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// both the default and the loaded categories rebuild the list
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	/**
	 * Loads the app's remote properties in the background and stores the share texts. It may also
	 * post a notification recommending another package once that package's alert delay has passed.
	 */
	private class InitAppTask extends
			AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
			
			HttpUtils.requestXML("http://wallpaper-status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if(result==null)return NET_ERROR;
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// An alert time of zero or less turns the recommendation off. The icon is cached
			// before the wait so that onPostExecute can read it locally.
			if(result.getRecoment_alert_time()<=0) return NO_ALERT;
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			if(bitmap==null) return NET_ERROR;

			try {
				// Seconds to milliseconds, so 30 waits 30 000 ms; this blocks the task's
				// background thread, not the UI.
				Thread.sleep(result.getRecoment_alert_time()*1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				// getPackageInfo throws NameNotFoundException when the recommended package is not
				// installed, which is the only way this method returns NEED_INSTALL.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			switch(result){
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		        Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(),System.currentTimeMillis());
	            notification.contentView = new RemoteViews(getPackageName(),R.layout.notification);
	            Bitmap bitmap = DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon());
	            notification.contentView.setImageViewBitmap(R.id.notify_icon, bitmap);
	            notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
	            notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
	            // The notification clears itself when tapped.
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            
	            // Opens the recommended package's store page with a URL-encoded referrer that
	            // names this app as the source and the alert view as the medium.
	            StringBuffer sb = new StringBuffer();
	        	sb.append("http://market.android.com/details?id=");
	        	sb.append(prop.getRecommend_app());
	        	sb.append("&referrer=");
	        	sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
	        	sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
	        	
	        	Uri uri=Uri.parse(sb.toString());
	        	Intent it = new Intent(Intent.ACTION_VIEW,uri);

	        	PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0,it, 0);
	            notification.contentIntent = contentIntent;
	            // Using R.layout.notification as the id means a later notify replaces this
	            // notification instead of stacking a second one.
	            nm.notify(R.layout.notification, notification);
				break;
			}
		}
	}
}
