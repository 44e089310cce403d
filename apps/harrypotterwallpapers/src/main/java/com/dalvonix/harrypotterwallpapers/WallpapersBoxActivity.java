/*
 * Browses wallpaper thumbnails as pages of four, from remote listings (latest, popular or random
 * sort, a category, or a search) or from local favorites and history lists. changeAppStatus stores
 * a status in the shared DalvonixApp. LoadPageCountTask then computes pageCount and calls
 * jumpToPage(1), which fills the MyViewGroup pager with three recycled page views that scrolling
 * rotates and checkPageFill loads. Image work runs on app.tpe. List fetches fill the shared cache,
 * delayed WILL_DOWNLOAD_IMAGE messages start per-slot downloads, and SHOW_IMAGE or HIDE_IMAGE
 * messages update views on the UI thread. Slots are found by string tags such as "3_2_off", and
 * runUrls keeps the same URL from loading twice at once. The screen also shows ads, a quit
 * confirmation and a recommended-app notification, and runs a minute timer that trims cached
 * files.
 */
package com.dalvonix.harrypotterwallpapers;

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
import com.dalvonix.harrypotterwallpapers.adapter.MyAdapter;
import com.dalvonix.harrypotterwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.harrypotterwallpapers.data.DalvonixCategory;
import com.dalvonix.harrypotterwallpapers.data.DalvonixProp;
import com.dalvonix.harrypotterwallpapers.data.DalvonixWallpaper;
import com.dalvonix.harrypotterwallpapers.ui.MyViewGroup;
import com.dalvonix.harrypotterwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;
import com.dalvonix.harrypotterwallpapers.util.HttpUtils;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Dialog ids for showDialog and onCreateDialog. FLINISH_APP doubles as the handler message
	 * sent when a listing has no pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;

	public static final int NO_DATA = 2;

	public static final int FLINISH_APP = 3;

	public static final int NO_SEARCH_DATA = 4;

	public static final int NO_FAVORITE_DATA = 5;
	
	public static final int NO_HISTORY_DATA = 6;

	private static final int UPLOAD_DIALOG = 7;

	public RelativeLayout view1;

	public RelativeLayout view2;

	private ProgressBar press_load_category;

	public GestureDetector mGestureDetector;

	// 分类列表
	private ExpandableListView catelist;

	// 页数
	private String[] pagenum;

	public ProgressDialog dialog_load_data;

	public AlertDialog dialog_no_data;

	public AlertDialog dialog_no_search_data;

	public AlertDialog dialog_no_favorite_data;

	public AlertDialog dialog_no_history_data;

	/**
	 * Written by LoadPageCountTask on its worker thread. Read by the page label, checkPageFill,
	 * onSingleTapUp and the PhotoActivity extras. It is 0 after an empty local list.
	 */
	public int pageCount;

	public Animation fade_in;

	public Animation fade_out;

	private MyAdapter myAdapter;

	private MyGalleryAdapter galleryAdapter;

	private Context context;

	GoogleAnalyticsTracker tracker;

	MyViewGroup viewGroup;

	// 最新按纽
	private TextView latestbutton;

	// 最热按纽
	private TextView popularbutton;

	// 随机按纽
	private TextView randombutton;

	// 搜索按钮
	private ImageButton searchbutton;

	// 菜单按纽
	private ImageView showmenu;

	// 主界面与分类界面切换
	private ViewFlipper viewFlipper;

	// 滚屏
	private Gallery categallery;

	// 页面显示按纽
	private TextView btn_page;

	// 搜索界面
	private RelativeLayout searchview;

	// 选项按钮视图
	private LinearLayout view_menus;

	// 搜索框
	public static EditText searchtext;

	/**
	 * Gets CacheFileMonitorTimer scheduled only after startJob finds a network; cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	private static final int MENU_INFO = 1;
	
	private static final int MENU_APP = 2;

	/**
	 * Also passed to buttonCheck, where it matches no sort button and so falls to the branch that
	 * unselects all three.
	 */
	private static final int MENU_SEARCH = 3;

	private static final int MENU_PREFERENCES = 4;

	private static final int MENU_UPLOAD = 5;

	private static final int MENU_SHARE = 6;

	/**
	 * Sort types stored with app.setUrlType by the sort buttons, the launcher path and category
	 * clicks.
	 */
	private static final String LATEST = "_LATEST";

	private static final String POPULAR = "_POPULAR";

	private static final String RANDOM = "_RANDOM";

	// 关于布局1图片位置
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };

	// 关于布局1进度条位置
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Holds the shared status, URLs, caches and executor that every task and handler here reads.
	 */
	private DalvonixApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for inner tasks and listeners, where "this" would be the inner object.
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker in manual dispatch mode...
		tracker.start("UA-00000000-0", this);

		app = (DalvonixApp) getApplication();

		// Window features must be requested before setContentView, so these two calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 设置布局
		this.setContentView(R.layout.wallpaperbox);

		// initView needs the content view; initMainView must set viewGroup before any page count
		// loads.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		// Runs last because the launcher path ends in LoadPageCountTask and jumpToPage, which need
		// viewGroup, btn_page and the views set up above.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// 状态: 1 默认, 2 搜索, 3 收藏, 4 历史, 5 分类/排序
	private void changeAppStatus(int status) {
		// An empty search is refused before the status changes, so the shown listing keeps its own.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(this.getString(R.string.input_not_null));
			return;
		}
		// The stored status later decides, in the tasks, handlers and timer, whether pages come
		// from remote lists or from the local database lists.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// The launcher always restarts at the latest sort of the default URL, and startJob
			// checks the network before loading.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search", searchtext.getText()
					.toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					searchtext.getApplicationWindowToken(), 0);
			// MENU_SEARCH is not a sort button id, so all three sort buttons are shown unselected.
			buttonCheck(MENU_SEARCH);
			// The task reads the status on its worker thread, so the status must be stored before
			// this starts.
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(MENU_SEARCH);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(MENU_SEARCH);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY:
			// No buttonCheck here: the caller (a sort button or a category click) has already
			// highlighted the button.
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the dialog's OK sets isflinish so that finish() closes the
		// activity instead of asking for confirmation.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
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
			return;
		}

		tracker.dispatch();
		CacheFileMonitorTimer task = new CacheFileMonitorTimer();
		// First run after one minute, then every 60000 ms.
		timer.schedule(task, 60000, 60000);

		// 加载页面数目
		new LoadPageCountTask().execute(0);
		// 初始化应用程序信息
		new InitAppTask().execute(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Stops the cache timer thread so it no longer runs after the activity is gone.
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	/**
	 * Rebuilds the pager around a 1-based page. For page 5 it calls initPage(4, pageCount),
	 * removes the old children, inflates views tagged for pages 4, 5 and 6, and then passes 5 to
	 * jumpToScreen.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/** **************** 其它 ********************** */
	// 菜单创建
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		Intent it;
		Uri uri;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			flag = true;
			break;
		case MENU_APP:
			uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			flag = true;
			break;
		case MENU_SEARCH:
			// Search mode hides the page label, menu button and menu bar so the search box takes
			// their place.
			this.searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE) {
				btn_page.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE) {
				showmenu.setVisibility(View.GONE);
			}
			if (this.view_menus.getVisibility() == View.VISIBLE) {
				this.view_menus.setVisibility(View.GONE);
			}
			flag = true;
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			flag = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// The upload dialog is shown, but the returned flag comes from the superclass rather
			// than true.
			flag = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Sharing needs a title loaded by InitAppTask. Before that, or on a failed load, the
			// item does nothing but still reports handled.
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
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;

	}

	/**
	 * Posts WILL_DOWNLOAD_IMAGE after time ms. The handler checks page ranges when the message
	 * fires, so with staggered delays (0, 500, 1000, 2000) the visible page loads first and pages
	 * scrolled past in the meantime are dropped.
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
		// view_menus is not visible when fade_in starts, so onAnimationStart hides the menu button
		// and page label; the bar itself becomes visible only at the end.
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (view_menus.getVisibility() != View.VISIBLE) {
					view_menus.setVisibility(View.VISIBLE);
				}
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
		// Reverses fade_in: once the bar has faded, it is hidden and the menu button and page
		// label come back.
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// Category loading starts before the flip, so the category view shows its progress bar
			// right away.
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
			// Lists the labels built by LoadPageCountTask; "which" is 0-based, hence the +1 for
			// jumpToPage.
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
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

	// 弹出提示信息
	public void tolMessage(String nm) {
		Toast.makeText(this, nm, Toast.LENGTH_SHORT).show();
	}

	// 初始化 Main View
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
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

		this.catelist = (ExpandableListView) findViewById(R.id.catelist);
		// categoryChild is indexed in parallel with categoryTag, so the group and child positions
		// pick the tapped category. Entries titled "Favorites" and "History" switch to local
		// lists; any other entry loads its source URL at the latest sort.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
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
				// Returning false leaves default child-click handling in place.
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		// The gallery adapter is built from categoryTag, so a gallery position equals a list group
		// index.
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
	 * Highlights one of the three sort buttons and unselects the others; any other id unselects
	 * all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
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
	 * 退出前先弹出确认对话框
	 */
	private boolean isflinish = false;

	/**
	 * Every finish() call, including from the back key, first shows the FLINISH_APP confirmation.
	 * Once its OK (or the no-network dialog) sets isflinish, the database helper is closed and the
	 * activity really finishes.
	 */
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// 1000 * 60 * 5 ms is a five-minute ad config expiry.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// If you're in testing mode, this displays test ads:
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				this.getString(R.string.adwhirl_key));

		float DENSITY = this.getResources().getDisplayMetrics().density;

		// Pixels for 320x52
		int WIDTH_320 = 320;
		int HEIGHT_52 = 52;

		// Converts dp to pixels with rounding. At density 1.5, 320 * 1.5 + 0.5 = 480.5 gives 480,
		// and 52 * 1.5 + 0.5 = 78.5 gives 78.
		int pixels_320 = (int) (WIDTH_320 * DENSITY + 0.5f);
		int pixels_52 = (int) (HEIGHT_52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				pixels_320, pixels_52);

		// Align this to the bottom-center of the screen
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		// You may want to use this if your background of the AdWhirlLayout is
		// transparent
		layout.invalidate();
	}

	/**
	 * Activity-managed dialogs are created once per id. The no-data dialogs are kept in fields so
	 * that the HIDE_DIALOG handler can dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			this.dialog_load_data = new ProgressDialog(this);
			this.dialog_load_data.setMessage(getString(R.string.load_data));
			this.dialog_load_data.setIndeterminate(true);
			this.dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			this.dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			// OK sets isflinish before calling finish(), so that finish() closes instead of
			// showing this dialog again.
			dialog = new AlertDialog.Builder(this)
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
									return;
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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// context is the activity, kept because "this" here is the click
							// listener.
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create();
			break;
		}
		return dialog;
	}

	// ***************************************************************************************

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three four-slot page views for pages page, page+1 and page+2. Callers pass a
	 * 0-based start.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			this.viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse. The view is tagged "view"+page, each image is cleared and
	 * tagged "page_slot_off", and each spinner is tagged "pb_page_slot_off" and shown. Page 3,
	 * slot 2 gives "3_2_off" and "pb_3_2_off", the tags the handlers look up.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < WallpapersBoxActivity.imageViewIds.length; j++) {
			ImageView img = (ImageView) view
					.findViewById(WallpapersBoxActivity.imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(WallpapersBoxActivity.progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only logs; the pager's other callbacks do the work.
	 */
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	public void quickScreen(int page, int position) {
		// 页面显示
		this.btn_page.setText(page + "/" + pageCount);
		// Retags the three views for page-1, page and page+1, then loads the current page at once,
		// the next after 500 ms and the previous after 1000 ms.
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		// 页面显示
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		this.btn_page.setText(page + "/" + pageCount);
		// Rotates the views forward. Arriving at page 5 with children for pages 3, 4 and 5, the
		// first view is retagged as page 6 and moved to the end, giving 4, 5, 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, 0);
		// Current page loads immediately, next after 1000 ms, previous after 2000 ms.
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + page + ">>isPrev");
		this.btn_page.setText(page + "/" + pageCount);
		// Mirror of scrollToNext. Arriving at page 4 with children for pages 4, 5 and 6, the last
		// view becomes page 3 and moves to the front, giving 3, 4, 5.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * Maps the tap to a slot 0–3 with get4Position. PhotoActivity opens only when that slot holds
	 * an item; otherwise position stays -1 or the method returns early.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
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
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// A remote page can be opened only once its list is already in the shared cache.
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(page));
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
		}
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page, int time) {
		// Pages outside the pager's range are skipped. Remote statuses go through fetchRemote;
		// local ones fill from the page's slice of the local list.
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A page past the local page count has no items to fill.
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
		// Without a cached list, the four slots are cleared and the list is fetched, and that
		// fetch schedules the image loads. With a list, the slots are filled from it directly.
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

	/** **************************************Handler + Thread********************************************** */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both ranges are checked again when the delayed message fires, so pages that have
			// scrolled away are not downloaded.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page))
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
			}
				break;
			case DalvonixApp.SHOW_IMAGE: {
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the slot image but leaves its spinner showing.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
			}
				break;
			case DalvonixApp.HIDE_IMAGE: {
				onHideImage(msg.arg1, msg.arg2);
			}
				break;
			}
		}
	};

	/**
	 * Slots are looked up by their "_off" tag, so a slot already showing an image is left alone.
	 * An empty slot loses its background and spinner.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			// Retagging to "_on" marks the slot filled. FillViewTask and FillViewWithLocalDataTask
			// then skip it, and later "_off" lookups no longer find it.
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Runs on app.tpe and fills a page from image files stored locally. A missing file clears the
	 * slot and schedules a download after time ms.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		/**
		 * Slots beyond the list are hidden. A list of 2 fills slots 0 and 1 and hides slots 2 and
		 * 3.
		 */
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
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
	 * Same flow as FillViewTask, but items are local URL strings, rewritten with
	 * StringUtil.reDoUrl and "s240" before the stored file is read.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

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
	 * View updates from executor threads go through imageHandler, created on the UI thread, so
	 * they run on the UI thread.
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

	// 加载并读取页面数目
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// The progress dialog stays up until onPostExecute.
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// The count is cached per listing under its page-0 URL.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so an empty or failed result is fetched
					// again next time.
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
					// The local list is replaced only when it is non-empty. After an empty result
					// the older list stays, which is why the tap and fill paths compare page with
					// pageCount.
					app.setLocalPhotos(localTemp);
					// Ceiling of size / 4: 9 items give (8 / 4) + 1 = 3 pages, 4 items give 1, and
					// 1 item gives 1.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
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
				// jumpToPage must run on the UI thread, so it is triggered through
				// onProgressUpdate.
				publishProgress(0);
			} else {
				// No pages: the handler shows the no-data dialog for the current status and hides
				// it two seconds later.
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
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	// 加载并读取分类图片
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes for publishProgress, handled in onProgressUpdate.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;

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

			// Whatever sections are already held are shown at once, before any network fetch.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// With more than one section already present, the remote category list is not fetched
			// again.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The sections are gathered in copies here and swapped into the shared lists on
				// the UI thread (SHOW_CATEGORY), since the list on screen already shows those lists.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				childs = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild)
					childs.add(new ArrayList<DalvonixCategory>(list));
				for (DalvonixCategory ac : datas) {
					String section = ac.getSection();
					if (!tags.contains(section))
						tags.add(section);
					// tags and childs are parallel lists: the child list at index i
					// holds the categories of section i. A new section is appended to both, so the
					// indexes stay aligned.
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < childs.size()) {
						cates = childs.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(ac);
				}
				// Shows the new sections before cover images load, so the list appears without
				// waiting on downloads.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < childs.size(); i++) {
					ArrayList<DalvonixCategory> acs = childs
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History entries have no cover to fetch. Each cover that
						// loads publishes a refresh of the list adapter.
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			// SHOW_CATEGORY swaps the new copies into the shared lists, shows the gallery only
			// when there are more than two sections, then falls through to SHOW_DEFAULT_CATEGORY.
			// That branch rebuilds the list adapter and expands every group.
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childs);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {
			String url = app.currURL(page);
			// A list URL already being fetched is skipped, so two tasks for the same page never
			// load it twice at once.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// On a failed or empty result nothing is cached or scheduled; the slots stay
				// cleared from fetchRemote.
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
	}

	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Pages scrolled out of the load range are skipped before any download.
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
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
					// The flat index must exist in the local list: page 2, slot 3 is (2 - 1) * 4 +
					// 3 = 7, so at least 8 items are needed.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					List<String> urls = app.createCurrPageData(page);
					if (position >= urls.size()) {
						return;
					}
					url = StringUtil.reDoUrl(urls.get(
							position), "s240");
					break;
				}
				// Guards against two threads downloading the same image at once; the URL is
				// removed once cacheImage returns.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// A page scrolled away during the download has its bitmap freed instead of
						// shown.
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
	 * 初始化应用程序信息
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes from doInBackground that choose the onPostExecute branch.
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
			// 状态更新
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			// 加载应用程序属性
			DalvonixProp result = DataCenter.loadAppProp();
			// Without app properties nothing is stored, and sharing stays unavailable.
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// A non-positive alert time means no recommendation is shown.
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				} else {
					// The icon is cached first so that onPostExecute can read it with
					// readCategoryImage; a failed icon load cancels the alert.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							result.getRecommend_app_icon());
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							// Delays the alert by the given number of seconds, blocking this
							// task's worker thread: 30 means 30000 ms.
							Thread.sleep(result.getRecoment_alert_time() * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// The alert is skipped when the recommended package is already
							// installed.
							getPackageManager().getPackageInfo(
									result.getRecommend_app(), 0);
							return ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							return NEED_INSTALL;
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			NotificationManager nm;
			Uri uri;
			StringBuffer sb;
			Intent it1;
			PendingIntent contentIntent;
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");

				// Builds a notification with a custom layout showing the recommended app's icon,
				// title and description.
				DalvonixProp prop = app.getProp();
				nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView
						.setTextViewText(R.id.notify_title,
								prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Store link carrying the recommended package and a URL-encoded referrer ("%3D" is
				// "=", "%26" is "&") that names this app as the source.
				sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				uri = Uri.parse(sb.toString());
				it1 = new Intent(Intent.ACTION_VIEW, uri);
				contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Uses R.layout.notification as the id, so a later alert replaces the earlier one.
				nm.notify(R.layout.notification, notification);
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}
	}

	/**
	 * Handles an empty listing in two steps. FLINISH_APP shows the no-data dialog that fits the
	 * status, then queues HIDE_DIALOG for 2000 ms later. That message dismisses the dialog and
	 * either refocuses the search box or flips the ViewFlipper to its other view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Message msg1;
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
				msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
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
				case DalvonixApp.APP_STATUS_LAUNCHER:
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
	 * 缓存清理
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread. fileList() names the files in the app's files directory.
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String path : files) {
					if (!path.startsWith("cate_"))
						count++;
				}
				// Cover files prefixed "cate_" are never counted or deleted. With 15 files of
				// which 3 are covers the count is 12, so all 12 others are deleted; with 12 files
				// and 3 covers the count is 9, and nothing happens.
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
