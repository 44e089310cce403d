/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager that keeps three recycled page
 * views, with a second flipper face that lists categories. The status kept on the application
 * object (launcher, search, category, favorite or history) decides where pages come from: remote
 * listings cached by URL, or a local photo list read from the database. changeAppStatus starts
 * LoadPageCountTask, which sets pageCount and calls jumpToPage(1). The pager's scroll callbacks
 * retag the recycled views and call checkPageFill, which queues work on the application's thread
 * pool. That work posts SHOW_IMAGE and HIDE_IMAGE messages to imageHandler, so views are only
 * touched on the main thread, and each slot is found by its "page_slot_off" tag.
 */
package com.dalvonix.fractalartwallpapers;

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
import com.dalvonix.fractalartwallpapers.adapter.MyAdapter;
import com.dalvonix.fractalartwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.fractalartwallpapers.data.DalvonixCategory;
import com.dalvonix.fractalartwallpapers.data.DalvonixProp;
import com.dalvonix.fractalartwallpapers.data.DalvonixWallpaper;
import com.dalvonix.fractalartwallpapers.ui.MyViewGroup;
import com.dalvonix.fractalartwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.fractalartwallpapers.util.AWLog;
import com.dalvonix.fractalartwallpapers.util.DalvonixTools;
import com.dalvonix.fractalartwallpapers.util.HttpUtils;
import com.dalvonix.fractalartwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives click events from the tabs, buttons and menu toggle, and page-change callbacks from the
 * pager through OnScreenChangeListener.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {

	public GestureDetector mGestureDetector;
	

	private RelativeLayout searchview;
	private LinearLayout view_menus;
	private ImageView showmenu;
	
	private ExpandableListView catelist;
	private Gallery categallery;
	
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Static, so changeAppStatus can read it to refuse an empty search and to label the search
	 * analytics event.
	 */
	public static EditText searchtext;
	private DalvonixApp app;
	/**
	 * The four thumbnail slots of one images_4 page; an index here is the slot number "posi" used
	 * in tags, messages and the fill tasks' loops of 4.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	/**
	 * Parallel to imageViewIds: entry j is the spinner shown over slot j until its bitmap arrives.
	 */
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };
	/**
	 * Listing-order keys passed to app.setUrlType; LATEST is also the default for the launcher
	 * listing and for a newly picked category.
	 */
	private final static String POPULAR = "_POPULAR";
	private final static String RANDOM = "_RANDOM";
	private final static String LATEST = "_LATEST";
	private Context context;
	/**
	 * Ids for showDialog and onCreateDialog; FLINISH_APP is also the message sent to handler when
	 * a page count comes back zero, which shows a no-data notice rather than quitting.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	public Animation fade_in;
	public Animation fade_out;

	public RelativeLayout view1, view2;
	private ViewFlipper viewFlipper;
	// 初始化进度条
	private ProgressBar press_load_category;
	/**
	 * Scheduled in startJob to run CacheFileMonitorTimer every minute and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	GoogleAnalyticsTracker tracker;

	/*
	 * 所有的对话框
	 */
	public ProgressDialog dialog_load_data;
	/**
	 * Set in onCreateDialog, so they stay null until first shown; handler keeps them so
	 * HIDE_DIALOG can dismiss them.
	 */
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_search_data;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		// Lists, caches, status and thread pool shared with the other screens live on this
		// application object.
		app = (DalvonixApp) this.getApplication();
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 设置布局文件
		setContentView(R.layout.wallpaperbox);
		// 初始化其它界面元素
		initView();
		// 初始化广告界面
		initAdView();
		// 初始化动画
		initAnimation();
		// viewGroup has to exist before the first status change, because LoadPageCountTask ends in
		// jumpToPage, which uses it.
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/*
	 * 状态: 1 启动时的默认列表, 2 搜索, 3 收藏, 4 历史, 5 切换列表
	 */
	private void changeAppStatus(int type) {
		// An empty search is refused before the status changes, so the shown listing keeps its
		// own status.
		if (type == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The switch below runs even when the status is unchanged, so picking the same listing
		// again reloads its page count.
		if (this.app.getStatus() != type) {
			this.app.setStatus(type);
		}

		switch (this.app.getStatus()) {
		// The launcher listing resets both the listing order and the URL to the defaults before
		// checking the network.
		case DalvonixApp.APP_STATUS_LAUNCHER:
			this.app.setUrlType(LATEST);
			this.app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search", searchtext.getText()
					.toString(), 0);
			// 加载之前先隐藏输入法软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 matches none of the tab ids, so buttonCheck falls to its default and draws all
			// three tabs unselected.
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
		// The caller has already set the URL and listing order, so only the page count is
		// reloaded.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
		}

	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// With no active network the only way on is the dialog's button, which sets isflinish so
		// finish() closes at once instead of asking for confirmation.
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
			tracker.dispatch();
			TimerTask task = new CacheFileMonitorTimer();
			// First run after one minute, then every minute after that (60,000 ms for both delay
			// and period).
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
			new LoadPageCountTask().execute(0);
			// Runs alongside the page-count load; it only fetches app properties and may post a
			// recommendation notification.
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
			// Stops CacheFileMonitorTimer, which would otherwise keep deleting files after the
			// activity is gone.
			timer.cancel();
		}
	}

	/* 跳转到某一页的功能 */
	void jumpToPage(int page) {
		// page is 1-based; the pager and addChild work with page - 1, so jumpToPage(1) builds
		// views tagged for pages 0, 1 and 2 and the requested page is the middle child.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	private void onHideImage(int page, int posi) {
		ImageView view = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		// Only a slot still tagged "_off" is touched, so a thumbnail that already arrived is never
		// blanked.
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (view != null && pbview != null) {
			// Used when the listing has fewer than four items: the slot loses its placeholder
			// background and spinner and stays empty.
			view.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	private void onShowImage(int page, int posi, boolean isOffbg, Bitmap bit) {
		ImageView view = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (view != null && pbview != null) {
			if (bit != null) {
				pbview.setVisibility(View.GONE);
				view.setImageBitmap(bit);
				// Retagging to "_on" hides the slot from later "_off" lookups, and the fill tasks
				// read "_on" tags to skip slots that are already filled.
				view.setTag(page + "_" + posi + "_on");
			} else {
				// A null bitmap clears the image but leaves the spinner showing while the download
				// is queued.
				view.setImageBitmap(null);
			}
		}
	}

	/** 创建选项菜单 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');
		return true;
	}

	/** 菜单项被选择事件 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case MENU_APP:
			// Opens the publisher's listing in the store app through a view intent and returns
			// without touching result.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;

		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			result = true;
			break;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			result = true;
			break;
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			// The search bar takes the place of the page button, the menu toggle and the open menu
			// bar.
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE){
				view_menus.setVisibility(View.GONE);
			}
			result = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// The result is left to the superclass once the upload notice is shown.
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share texts come from the properties InitAppTask loads, so until that finishes
			// the item does nothing but still reports the selection as handled.
			if (StringUtil.isNotNull(this.app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.app
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, this.app
						.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/* 延时发送装载图片的消息 */
	private void willLoadImage(final int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		// The handler checks the page range again when the message arrives, so a request for a
		// page scrolled away from during the delay is dropped.
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// fade_in and fade_out swap the menu bar with the menu toggle and page button: opening
		// hides the toggle at once and shows the bar when the fade ends, and closing does the
		// reverse once its fade ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// Checked so the toggle and page button are only hidden when the bar is really
				// being opened.
				if(view_menus.getVisibility() != View.VISIBLE ){
					showmenu.setVisibility(View.GONE);
					btn_page.setVisibility(View.GONE);
				}
				
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if(view_menus.getVisibility() != View.VISIBLE){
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
				// Guarded so a fade_out started while the bar is already hidden does not bring
				// back the toggle and page button.
				if(view_menus.getVisibility() == View.VISIBLE){
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/* 全局单击的事件处理 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// Loads or reuses the category lists and flips to the category face at the same time;
			// the list fills in as the task reports progress.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			this.app.setUrlType(LATEST);
			// Keeps the current URL and only changes the listing order, so the same category is
			// reloaded in the new order.
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			this.app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			this.app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// The dialog position is 0-based while jumpToPage takes a 1-based
							// page, so the first entry ("Page 1") maps to jumpToPage(1).
							jumpToPage(which + 1);
						}
					}).show();
			break;
		case R.id.btn_home:
			// Flips back from the category face to the pager.
			viewFlipper.showNext();
			break;
		default:
			break;
		}
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private TextView latestbutton, popularbutton, randombutton;
	private ImageButton searchbutton;
	private TextView btn_page;

	private void initView() {
		view_menus = (LinearLayout) this.findViewById(R.id.view_menus);
		
		
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		popularbutton = (TextView) this.findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) this.findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) this.findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton) this.findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		btn_page = (TextView) this.findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) this.findViewById(R.id.searchview);
		catelist = (ExpandableListView) this.findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the pager first, so the chosen listing loads where it is shown.
				viewFlipper.showNext();
				// Groups and children follow the order built in LoadCategorysTask, so the group
				// position indexes categoryChild directly.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(
						groupPosition).get(childPosition);
				// Two entries are matched by title and switch to the local lists instead of
				// loading a URL.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				} else {
					// Any other category sets its own URL and resets the order to latest, with the
					// matching tab highlighted.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});
		categallery = (Gallery) this.findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery and the list both come from categoryTag, so a gallery position is
				// the same group index in the list.
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	// 一级页面按钮变化
	void buttonCheck(int type) {
		// Each branch sets the background and text colour of all three tabs, so whatever was
		// highlighted before is overwritten; the selected tab gets white text.
		switch (type) {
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

	/** 此处跳出弹出框来确认用户是否退出APP */
	// 关闭一级Action
	private boolean isflinish = false;

	/**
	 * Gates finish(): while isflinish is false any call, including from the back key, only shows
	 * the confirm dialog.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			// The database helper is closed only when the activity really finishes.
			this.app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// The ad configuration is kept for five minutes (1000 * 60 * 5 = 300,000 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(
				WallpapersBoxActivity.this, getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels with rounding; at density 1.5 that is (int)(480.5) = 480
		// by (int)(78.5) = 78.
		int ad_w = (int) (320 * DENSITY + 0.5f);
		int ad_h = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ad_w, ad_h);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The Activity keeps each dialog after first creation, so every case runs once per id and
	 * later showDialog calls reuse the stored dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so the user can dismiss the loading notice while the page count is still
			// loading.
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Sets the flag before calling finish() again, so the overridden
							// finish() closes the activity instead of showing this dialog again.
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
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(context,
											UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}
		return dialog;
	}

	MyViewGroup viewGroup;

	private void initMainView() {
		viewGroup = (MyViewGroup) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	public void addChild(int page) {
		// Builds three page views for page, page + 1 and page + 2; the scroll callbacks reuse
		// these three instead of inflating more.
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	private void setImageTag(View view, int page) {
		// Views are recycled across pages, so every slot is reset to the placeholder, an empty
		// image and a visible spinner before new data arrives.
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			// For page 5, slot 2 becomes "5_2_off" and its spinner "pb_5_2_off"; onShowImage and
			// onHideImage look slots up by these tags.
			img.setTag(page + "_" + j + "_off");

			ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScreenChange(int currentScreen, boolean isNext) {
		AWLog.i("page:" + currentScreen + ">>isNext:" + isNext);
	}

	/* 快速跳页 */
	@Override
	public void quickScreen(int currentScreen, int direct) {
		btn_page.setText(currentScreen + "/" + pageCount);
		// All three children are retagged for the pages around currentScreen, since a jump can
		// land far from the previous pages.
		setImageTag(viewGroup.getChildAt(0), currentScreen - 1);
		setImageTag(viewGroup.getChildAt(1), currentScreen);
		setImageTag(viewGroup.getChildAt(2), currentScreen + 1);
		// The delay only applies to thumbnail downloads queued through willLoadImage; the current
		// page downloads at once, the next after 500 ms and the previous after 1000 ms.
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 500);
	}

	/* 下一页方法 */
	@Override
	public void scrollToNext(int currentScreen, int direct) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		AWLog.i("page:" + currentScreen + ">>isNext");
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(currentScreen + "/" + pageCount);
		// The old previous page becomes the new next page: with children tagged 3, 4, 5 and a move
		// to page 5, child 0 is retagged 6 and moved to the end, giving 4, 5, 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, currentScreen + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(currentScreen, 0);
		// The page just left is refilled last, after 2000 ms.
		checkPageFill(currentScreen - 1, 2000);
		checkPageFill(currentScreen + 1, 1000);
	}

	/* 上一页方法 */
	@Override
	public void scrollToPrev(int currentScreen, int direct) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + currentScreen + ">>isPrev");
		btn_page.setText(currentScreen + "/" + pageCount);
		// The mirror of scrollToNext: with children tagged 4, 5, 6 and a move back to page 4,
		// child 2 is retagged 3 and moved to the front, giving 3, 4, 5.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, currentScreen - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 2000);
	}

	/* 单击缩略图打开大图页面 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// A tap only opens a wallpaper once the page's listing is cached and has at least one
			// item.
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(page));
				if (beans != null && beans.size() > 0) {
					// Maps the tap position to a slot; a tap on an empty slot past the end of a
					// short page does nothing.
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size())
						return;
					break;
				}
			}
			// Reached only when the listing is missing or empty.
			return;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			// The current page's slice of the local photo list.
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size())
				return;
			break;
		}
		// position stays -1 for any status not handled above, so no activity is started.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Set by LoadPageCountTask from its background thread; 0 means the last load found nothing.
	 */
	public int pageCount;
	/**
	 * Labels for the page-jump dialog, one per page, built by LoadPageCountTask.
	 */
	private String[] pagenum;

	/**
	 * Fetches the app properties in the background and, when they ask for it, posts a notification
	 * recommending another app after a delay.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			int status = 0;

			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			// 验证该APP当前的状态

			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();

			// A null result means no properties could be loaded, and nothing is stored on the
			// application.
			if (result == null) {
				status = NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// A delay of zero or less switches the recommendation off.
				if (result.getRecoment_alert_time() <= 0) {
					status = NO_ALERT;
				} else {
					// The icon is cached first so onPostExecute can read it from local storage;
					// without it no notification is shown.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							result.getRecommend_app_icon());
					if (bitmap == null) {
						status = NET_ERROR;
					} else {
						try {
							// The delay is in seconds and waits on the background thread; the long
							// literal keeps the product from overflowing int, so 30 gives 30,000
							// ms.
							Thread.sleep(result.getRecoment_alert_time() * 1000l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						try {
							// Throws NameNotFoundException when the package is not installed,
							// which is the only case that leads to a notification.
							getPackageManager().getPackageInfo(
									result.getRecommend_app(), 0);
							status = ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							status = NEED_INSTALL;
						}
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			switch (status) {
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			// Only these statuses post a notification; the other results are only logged.
			case NEED_INSTALL:
				/* 通知推荐应用 */
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop
								.getRecommend_app_title(), System
								.currentTimeMillis());
				notification.contentView = new RemoteViews(
						getPackageName(), R.layout.notification);
				// The icon is read back from the cache that doInBackground filled.
				notification.contentView
						.setImageViewBitmap(
								R.id.notify_icon,
								DalvonixTools
										.readCategoryImage(
												WallpapersBoxActivity.this,
												prop
														.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(
						R.id.notify_message, prop
								.getRecommend_app_description());
				// The notification goes away once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app()).append("&referrer=");
				// The referrer value is percent-encoded (%3D for '=', %26 for '&'), so the whole
				// referrer travels as one query parameter.
				sb
						.append("utm_source%3D")
						.append(DalvonixApp.APPNAME)
						.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Uses a fixed id, so a later recommendation replaces an earlier one instead of
				// adding another.
				nm.notify(R.layout.notification, notification);

				break;
			}
		}
	}

	/**
	 * Runs on the Timer thread once a minute and bounds the cached thumbnail files in the app's
	 * private storage.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String s : files) {
					// Files starting with "cate_" are never counted or deleted; every other file
					// counts toward the limit.
					if (!s.startsWith("cate_"))
						count++;
				}
				// Above ten such files, all of them are deleted, not just the extra ones: twelve
				// files means twelve deletions, ten means none.
				if (count > 10) {
					for (String s : files) {
						if (!s.startsWith("cate_")) {
							// For each of the five listed statuses the file is deleted.
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								WallpapersBoxActivity.this.deleteFile(s);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								WallpapersBoxActivity.this.deleteFile(s);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fills one page from the local photo list: cached thumbnails are shown at once and missing
	 * ones are queued for download.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		/**
		 * One flag per slot, true when the slot already holds a bitmap.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						Bitmap bitmap = null;
						String url = beans.get(i);
						// Reads only the local cache; a miss gives null rather than a download.
						bitmap = DalvonixTools.readImage(context, StringUtil
								.reDoUrl(url, "s240"));
						if (bitmap == null) {// bitmap为空.提交异步任务
							// Posts a null image first, so the slot is cleared before the delayed
							// download is queued.
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}
				} else {
					// Slots past the end of the page's data are hidden; a page with two photos
					// hides slots 2 and 3.
					handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * Like FillViewWithLocalDataTask, but takes thumbnail URLs from a cached remote listing.
	 */
	class FillViewTask implements Runnable {
		private ArrayList<DalvonixWallpaper> beans;
		private int page;
		private int time;

		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context, beans
								.get(i).thumbnail);
						if (bitmap == null) {// bitmap为空.提交异步任务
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
	 * Downloads one slot's thumbnail on the pool and posts it to the main thread if the page is
	 * still in range.
	 */
	private class LoadImageThread implements Runnable {
		private int position;
		private int page;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.position = posi;
		}

		public void run() {
			// Pages outside the range the pager preloads are skipped before any network work
			// starts.
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the remote listing may run after a switch to a shorter list.
					List<String> local = app.getLocalPhotos();
					// The page's first photo sits at index (page - 1) * 4, so page 3, slot 1 needs
					// at least 10 local photos.
					if (local == null || (page - 1) * 4 + position >= local.size())
						return;
					url = app.createCurrPageData(page).get(position);
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}
				// runUrls marks downloads in progress, so a second request for the same URL is
				// dropped while the first runs.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// The user may have scrolled away during the download; the bitmap is then
						// recycled instead of shown.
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

	/**
	 * Loads the listing for one remote page, caches it by URL, then queues one thumbnail download
	 * per item.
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
			// Shares runUrls with the thumbnail loads, so the same listing is not fetched twice at
			// once.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);

				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A failed or empty listing caches nothing, so the next checkPageFill for the page
				// tries again while the spinners keep showing.
				if (result != null && result.size() > 0) {
					// 添加缓存数据
					DalvonixApp.cache.put(url, result);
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
	 * Fills the shared category lists once and keeps the list and gallery adapters in step with
	 * them.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<DalvonixCategory> datas;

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
			// Always published first, so the list adapter is built before any SHOW_CATEGORY_IMAGE
			// update tries to refresh it.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section already present counts as loaded, and only the adapter rebuild
			// from the first progress step happens.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			} else {
				String cate_url = getString(R.string.category_url);
				datas = DataCenter
						.getCategoryList(cate_url);
				if (datas != null && datas.size() > 0) {
					// The lists the adapter shows are filled on the UI thread (SHOW_CATEGORY).
					publishProgress(SHOW_CATEGORY);
					// 加载Category小图标
					for (int j = 0; j < datas.size(); j++) {
						DalvonixCategory ac = datas.get(j);
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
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
			}
			return true;
		}

		/**
		 * Runs on the UI thread in the order published, so SHOW_CATEGORY always follows
		 * SHOW_DEFAULT_CATEGORY.
		 */
		protected void onProgressUpdate(Integer... type) {
			switch (type[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				// Another task may have filled the lists meanwhile (the button tapped twice).
				if (DalvonixApp.categoryTag.size() <= 1) {
					// Groups categories by section: a new section is appended to categoryTag with
					// a new child list at the same index. With sections A, B, A and empty lists, A
					// gets group 0, B group 1, and the third item joins group 0.
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(section)) {
							DalvonixApp.categoryTag.add(section);
						}
						int posi = DalvonixApp.categoryTag.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						if (posi < DalvonixApp.categoryChild.size()) {
							cates = DalvonixApp.categoryChild.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}
				}
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The section gallery is only shown when there are more than two sections.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// Only refreshes the existing adapter, returning before the rebuild below.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// 默认分类和分类列表加载完成时都重建列表并展开
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}

	}

	/**
	 * Works out how many pages the current status has, then either opens page 1 or triggers the
	 * no-data notice.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@SuppressWarnings("unchecked")
		protected Boolean doInBackground(Integer... values) {
			String url;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
				url = app.currURL(0);
				// Counts are cached by listing URL, and only positive counts are stored, so a
				// failed count is fetched again next time.
				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_CATEGORY:
				url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				// An empty local list keeps the previous photo list on the application and only
				// sets pageCount to 0.
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2, 1 gives 1.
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
				// jumpToPage touches views, so it is called from onProgressUpdate on the UI thread
				// rather than from here.
				publishProgress(0);
			} else {
				// A zero count shows the status-specific no-data notice through handler.
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		protected void onProgressUpdate(Integer... type) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			// Closes the loading dialog whether or not a page count was found.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/* *************Handler管理器部分****************** */
	Handler imageHandler = new Handler() {
		// Runs on the main thread; the pool threads reach the views only through the messages
		// handled here.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// Both range checks are made again when a delayed request arrives, so downloads
				// for pages scrolled away from are never started.
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page))
						app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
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

	/**
	 * Called from pool threads; carries page, slot and bitmap to the main thread, where
	 * onShowImage applies them.
	 */
	void handlerShowImage(int page, int posi, Bitmap bit) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = bit;
		msg.sendToTarget();
	}

	void handlerHideImage(int page, int posi) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.sendToTarget();
	}

	Handler handler = new Handler() {
		// Handles the no-data path: show a notice for the current status, then close it two
		// seconds later.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					showDialog(NO_DATA);
					break;
				default:
					break;
				}
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				// The notice is closed by a HIDE_DIALOG message 2000 ms later, not by the user.
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// 两秒后关闭无数据提示
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						// Flips the view after the empty listing, away from the pager that shows
						// nothing.
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						// A failed search leaves the user in the search field to try another
						// query.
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
	 * Entry point for filling one page; the status decides whether data comes from the remote
	 * listings or the local photo list.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists have no page past pageCount, so the "next" page after the last one is
			// left empty: with 3 pages, page 4 is skipped.
			if (page > pageCount) {
				break;
			}
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		}
	}

	private void fetchRemote(int page, int time) {
		// null means the listing for this page has not been fetched yet.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				// Clears all four slots of recycled content while the listing loads, keeping their
				// spinners.
				onShowImage(page, i, true, null);
			}

			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			// With the listing cached, only the thumbnails are needed.
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}
}
