/*
 * Main wallpaper browser. It first resolves a page count for the current source, which is either a
 * remote listing URL or the saved favorite or history photos. It then shows four thumbnails per
 * page in a pager that keeps three page views and recycles them as the user swipes. Each swipe
 * retags the views and calls checkPageFill, which queues runnables on app.tpe; these read cached
 * thumbnails or download them and report back through imageHandler messages that find image slots
 * by string tags. The status held in DalvonixApp decides which source every step reads, so the
 * URL, URL type and status must be set before a LoadPageCountTask runs.
 */
package com.dalvonix.christmaswallpapers;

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
import com.dalvonix.christmaswallpapers.adapter.MyAdapter;
import com.dalvonix.christmaswallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.christmaswallpapers.data.DalvonixCategory;
import com.dalvonix.christmaswallpapers.data.DalvonixProp;
import com.dalvonix.christmaswallpapers.data.DalvonixWallpaper;
import com.dalvonix.christmaswallpapers.ui.MyViewGroup;
import com.dalvonix.christmaswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;
import com.dalvonix.christmaswallpapers.util.HttpUtils;
import com.dalvonix.christmaswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 构造分页功能
 *         每次构造三个页面的数据
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Dialog ids for showDialog. FLINISH_APP is also used as a handler message code, where it
	 * means the current listing came back empty.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Option-menu item ids. UPLOAD_DIALOG is a dialog id in the same number range, which works
	 * because menu ids and dialog ids are looked up separately.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * URL-type values handed to app.setUrlType; the latest, popular and random buttons each select
	 * one.
	 */
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";

	GoogleAnalyticsTracker tracker;

	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private TextView btn_page;
	private ImageView showmenu;

	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private ProgressBar press_load_category;
	public static EditText searchtext;
	private MyGalleryAdapter galleryAdapter;
	private RelativeLayout searchview;
	private LinearLayout view_menus;
	private Gallery categallery;
	private Context context;
	private MyAdapter myAdapter;
	/**
	 * Number of pages in the current listing, written by LoadPageCountTask on its background
	 * thread; 0 means empty.
	 */
	public int pageCount;
	/**
	 * Labels for the page-picker dialog, one per page, rebuilt each time a positive page count
	 * loads.
	 */
	private String[] pagenum;
	public GestureDetector mGestureDetector;
	public Animation fade_in;
	public Animation fade_out;

	public RelativeLayout view2;
	public RelativeLayout view1;

	/**
	 * Pager that holds no page views until jumpToPage runs, then three, ordered previous, current,
	 * next.
	 */
	MyViewGroup viewGroup;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	/**
	 * Runs CacheFileMonitorTimer once a minute after startJob schedules it; onDestroy cancels it.
	 */
	Timer timer = new Timer();// 缓存文件夹容量监视器
	/**
	 * Receives messages from the worker runnables and applies them on the UI thread.
	 * WILL_DOWNLOAD_IMAGE is checked against the pager range when it is delivered, not when it was
	 * sent, because willLoadImage delays it by up to two seconds and the user may have swiped away
	 * in the meantime.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page))
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				// A null bitmap means no cached copy yet. onShowImage then clears the slot but
				// keeps its spinner and _off tag, so the later download can still find the slot.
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
	 * Set just before a finish that must really end the activity; otherwise finish asks for
	 * confirmation.
	 */
	private boolean isflinish = false;
	private DalvonixApp app;

	/**
	 * Handles an empty listing. FLINISH_APP shows the dialog that matches the current status and
	 * schedules HIDE_DIALOG two seconds later. HIDE_DIALOG dismisses that dialog and either flips
	 * the ViewFlipper to its other child or returns focus to the search box. A dialog field is set
	 * only once onCreateDialog has built it, hence the null checks.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Message msg2;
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
				msg2 = WallpapersBoxActivity.this.handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				WallpapersBoxActivity.this.handler.sendMessageDelayed(msg2,
						2000);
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
	 * The order matters. Views must be looked up before initAdView adds to the layout, and
	 * initMainView must set viewGroup before changeAppStatus starts loading, because the loaded
	 * page count is applied through jumpToPage.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// 状态: 1 列表, 2 搜索, 3 收藏, 4 历史, 5 分类
	private void changeAppStatus(int newStatus) {
		// An empty search is rejected before the status changes, so the previous listing and
		// status stay in place.
		if (newStatus == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != newStatus)
			app.setStatus(newStatus);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launcher always restarts from the default URL in latest order, and startJob checks
			// the network before loading.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// Category relies on the caller having already set the URL and URL type; only the page
		// count is reloaded here, and that rebuilds the pager.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3); // 不是按钮id: 三个按钮都取消选中
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0); // Value
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		}
	}

	// 数据请求
	private void startJob() {
		// 检测网络
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network at all the activity ends. OK sets isflinish, so the overridden
		// finish closes the database and really finishes instead of asking again.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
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
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first prune check runs 60 s after start, then every 60 s.
			timer.schedule(task, 60000, 60000);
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
		// Cancelling the Timer drops the pending prune checks, so none run after the activity is
		// destroyed.
		if (timer != null)
			timer.cancel();
	}

	// 滚动到哪一页
	void jumpToPage(int page) {
		// page is 1-based. The pager is rebuilt from scratch with three fresh children for page-1,
		// page and page+1; for page 1 those children are tagged 0, 1 and 2.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Used for slots past the end of a page's list: it blanks the slot and hides its spinner. It
	 * finds only slots still tagged _off, so a slot already showing an image is left alone.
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
	 * A non-null bitmap hides the spinner, shows the image and retags the slot _on. The new tag
	 * stops later messages from finding that slot and makes shownSlots skip it on the next fill.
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
			} else
				imageview.setImageBitmap(null);
		}
	}

	// ////////////menu下的内容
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

	// //////////////////////////////////////////////////////////////////////
	// on option item selected
	// //////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it;
		boolean val;
		switch (item.getItemId()) {
		case MENU_INFO:
			// 显示反馈
			it = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(it);
			val = true;
			break;
		case MENU_APP:
			// 其他应用
			 Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
		     it = new Intent(Intent.ACTION_VIEW, uri);
		     startActivity(it);
			val = true;
			break;
		case MENU_SEARCH:
			// 搜索
			searchview.setVisibility(View.VISIBLE);
			// Search mode replaces the page button, the menu toggle and the menu bar with the
			// search box.
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE)
				view_menus.setVisibility(View.GONE);
			val = true;
			break;
		case MENU_PREFERENCES:
			// 显示设置
			 it = new Intent(WallpapersBoxActivity.this, SettingActivity.class);
			 startActivity(it);
			val = true;
			break;
		case MENU_SHARE:
			// 分享
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				// Share needs a title; the only setter call for it here is in InitAppTask, after
				// the app properties load.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				this.startActivity(shareIntent);
			}
			val = true;
			break;
		case MENU_UPLOAD:
			// 上传, 之后交给默认处理
			showDialog(UPLOAD_DIALOG);
		default:
			val = super.onOptionsItemSelected(item);
		}
		return val;
	}

	// //////////////////////////////////////////////////////////////////////
	// End on option item selected
	// //////////////////////////////////////////////////////////////////////

	private void willLoadImage(int page, int posi, int time) {
		// Schedules a download for one slot after time ms. The range check happens when
		// imageHandler receives the message, so requests for pages the user has already left are
		// dropped.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in and fade_out drive the menu bar. fade_in hides the menu toggle and page button as it
	 * starts and shows the bar when it ends; fade_out hides the bar again and brings back the
	 * toggle and page button. The visibility checks make each listener act only when the bar is in
	 * the opposite state.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Categories load in the background while the flipper switches to the category list at
		// once.
		case R.id.tags:
			// 显示目录
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// Each ordering button highlights itself, stores its URL type and reloads the page count
		// for the current URL under that type.
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST); // 最新
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR); // 人气
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM); // 随机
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
							// which is the 0-based item index, so item 0 jumps to page 1.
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
		// A child tap flips back to the pager. Entries titled Favorites or History switch to the
		// locally stored lists; any other entry loads its source URL in latest order, starting at
		// the first page.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// The indices come straight from the list, so categoryChild must hold the same
				// groups the list shows; LoadCategorysTask swaps the static lists only on the UI
				// thread.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
				if ("Favorites".equals(ac.getTitle()))
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				else if ("History".equals(ac.getTitle()))
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);

		// A gallery position equals a group index because both adapters are built from
		// categoryTag.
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
	 * Highlights one of the three ordering buttons and dims the other two; any other id dims all
	 * three.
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
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.white));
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
	 * Back, or any other finish call, first asks for confirmation through FLINISH_APP. The OK
	 * button sets isflinish and calls finish again, which closes the database helper and ends the
	 * activity.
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
		// The ad config is cached for five minutes: 1000 * 60 * 5 = 300000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 320 becomes
		// 480.5 and then 480, and 52 becomes 78.5 and then 78.
		final float DENSITY = getResources().getDisplayMetrics().density;

		// Calculate the dimensions of the ad
		int adWidth = (int) (320 * DENSITY + 0.5f); // 320 wide, scaled to
		// handle high density screens
		int adHeight = (int) (52 * DENSITY + 0.5f); // 52 high, scaled to
		// handle high density screens

		// Create the LayoutParams defining our ad's layout
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		// Align the bottom of the ad with the bottom of the parent RelativeLayout
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Center the ad horizontally within the parent RelativeLayout
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Find the parent RelativeLayout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		// Add the ad to the parent view
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Called once per id; the activity then reuses the returned dialog, so these fields hold the
	 * dialogs that HIDE_DIALOG and LoadPageCountTask later dismiss. An unknown id returns null.
	 */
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
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			return dialog_no_history_data;
		case FLINISH_APP:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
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
		}
		return null;
	}

	/**
	 * Slot view ids in images_4, one per thumbnail. Their order defines the slot index 0 to 3 used
	 * in every tag and in every four-step loop.
	 */
	final static int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
	R.id.img3 };
	final static int[] progressBarIds = { R.id.process0, R.id.process1,
	R.id.process2, R.id.process3 };

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Appends page views for page, page+1 and page+2. Callers pass the page before the one to
	 * show, so the middle child is the current page.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a recycled page view for a new page. Every slot is blanked, its spinner shown, and
	 * its tags rewritten as page_slot_off and pb_page_slot_off, for example 5_2_off for slot 2 of
	 * page 5. Worker messages and shownSlots reach the views only through these tags.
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

	// --------------切换页面时记录日志
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	// --------------快速滑动时 滑动完毕触发
	@Override
	public void quickScreen(final int page, final int position) {
			// After a fast fling all three children may be stale, so each is retagged in place.
			// The current page fills first, the next after 500 ms and the previous after 1000 ms.
			btn_page.setText(page + "/" + pageCount);
			setImageTag(viewGroup.getChildAt(0), page - 1);
			setImageTag(viewGroup.getChildAt(1), page);
			setImageTag(viewGroup.getChildAt(2), page + 1);
			checkPageFill(page, 0);
			checkPageFill(page - 1, 1000);
			checkPageFill(page + 1, 500);
	}

	// --------------向右滑动时 滑动完毕触发
	@Override
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);

		btn_page.setText(page + "/" + pageCount);

		// The old previous page at index 0 is recycled as the new next page: it is retagged for
		// page+1 and moved to the end, which keeps the children in previous, current, next order.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// The current page fills at once; downloads for the next page wait 1000 ms and those for
		// the page behind 2000 ms, so the visible thumbnails go first.
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	// --------------向左滑动时 滑动完毕触发
	@Override
	public void scrollToPrev(final int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// Mirror of scrollToNext: the old next page at index 2 becomes the new previous page at
		// index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);

	}

	/**
	 * Opens PhotoActivity only when the tapped slot holds a wallpaper. For remote listings the
	 * page's list must already be cached, and the slot index computed from the tap coordinates
	 * must be below its size. For favorites and history the same test runs on the local page data.
	 * Other statuses leave position at -1, and nothing opens.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_LAUNCHER:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(page));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size())
						return;
				} else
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
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size())
				return;
			break;
		}

		if (position >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this,
			PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Chooses the source for one page by status. Remote statuses go through fetchRemote; local
	 * statuses build the page's paths from the stored list and fill them on app.tpe. Pages outside
	 * the pager range are skipped, and so are local pages beyond pageCount, such as page 4 when 9
	 * photos give 3 pages.
	 */
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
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
	}

	/**
	 * 从网络末端获取数据
	 */
	private void fetchRemote(int page, int time) {
		// A page without a cached list first clears its four slots and then fetches the list; a
		// page with a list goes straight to filling.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) onShowImage(page, i, true, null);
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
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
	 * Fills one local page off the UI thread. Slots that shownSlots saw as _on are skipped. Each
	 * other slot gets a cached thumbnail if one is stored, or else a blank plus a download
	 * scheduled after time ms; slots past the end of the list are hidden. All view changes go
	 * through imageHandler messages.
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
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
						if (bitmap == null) { // 无缓存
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
	 * Same fill for a remote page, except that it reads each wallpaper's thumbnail URL instead of
	 * rewriting a local path.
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

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if (bitmap == null) { // 无缓存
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
	 * Posts to imageHandler, so the image reaches the view on the UI thread even when this is
	 * called from a worker runnable.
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
	 * Fetches one page's wallpaper list. runUrls keeps two runs from fetching the same URL at
	 * once, and the URL is removed again whether or not the fetch found anything. Only a non-empty
	 * result is cached and scheduled slot by slot; a null or empty result leaves the page's slots
	 * blank.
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
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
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

	/**
	 * Downloads one thumbnail. The pager range is checked before the URL is chosen and again after
	 * the download, and a bitmap for a page the user has left is recycled instead of shown.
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
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if(bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					// The path is rewritten with s240 as in FillViewWithLocalDataTask, so
					// cacheImage here and readImage there get the same URL.
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				}
				// Same runUrls guard as the list fetch, so a slot queued twice downloads only
				// once.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						if(viewGroup.isOutWillLoadPageRange(page)) bitmap.recycle();
						else handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}

	/**
	 * 装载分页数
	 * 
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// The progress dialog stays up until onPostExecute, which runs after onProgressUpdate
			// has laid out the first page.
			showDialog(ALERT_LOAD_DATA);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_LAUNCHER:
				final String url = app.currURL(0);
				// Remote counts are cached per URL, and only positive ones, so a failed or empty
				// count is fetched again next time.
				if (DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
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
			// A positive count builds the picker labels and lays out page 1 on the UI thread
			// through publishProgress. Zero sends FLINISH_APP to handler, which shows the no-data
			// dialog for the current status.
			if(pageCount>0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) pagenum[i] = page + " " + (i + 1);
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
		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}

	/**
	 * Runs on the Timer thread. Once more than ten files without the cate_ prefix sit in the app's
	 * private files directory, all of them are deleted in any of the listed statuses, and cate_
	 * files stay. With 12 such files and 3 cate_ files, 12 are deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if(files != null && files.length > 0) {
				AWLog.i("curr cache file count :"+ files.length);
				int count = 0;
				for(String s: files) if(!s.startsWith("cate_")) count ++;
				if(count > 10) {
					for(String path: files) {
						if(!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_CATEGORY:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_LAUNCHER:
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
	
	/**
	 * Loads the app properties, stores them and the share text on app, then decides whether to
	 * post a recommended-app notification. The result code picks onPostExecute's branch. No
	 * properties or no cached icon gives NET_ERROR, and a non-positive alert time gives NO_ALERT.
	 * Otherwise the installed-package lookup gives ALREADY_INSTALL or NEED_INSTALL.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			if(result.getRecoment_alert_time() <= 0) return NO_ALERT;
			// The icon is cached before the wait, because onPostExecute reads it back from the
			// cache for the notification.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			if(bitmap == null) return NET_ERROR;
			try {
				// Delays the alert by the configured number of seconds, so 30 gives 30000 ms; the
				// task's thread is blocked for that long.
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e) { e.printStackTrace(); }
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// and that is how NEED_INSTALL is chosen.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case NO_ALERT: AWLog.i("NO ALERT"); break;
			case ALREADY_INSTALL: AWLog.i("Alert already intall"); break;
			case NEED_UPDATE:
			case NEED_INSTALL: {
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp(); // 数据准备完毕
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert,
						prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				// FLAG_AUTO_CANCEL removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				// The referrer value is percent-encoded (%3D for =, %26 for &), so its utm fields
				// stay inside the single referrer parameter.
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString()); 
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Using the layout id as the notification id means a later post replaces this one
				// rather than adding another.
				nm.notify(R.layout.notification, notification);
			}
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}
	}

	/**
	 * Loads the category list shown by catelist and categallery. It first redraws the list from
	 * the current static data and returns early if categories are already held. Otherwise it
	 * fetches them, groups the entries by section, and publishes once for the data and once per
	 * downloaded cover image.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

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
			// More than one tag counts as loaded; a single tag does not stop a fetch.
			if (DalvonixApp.categoryTag.size() > 1)
				return true; // 缓存数据
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// Built in local copies; SHOW_CATEGORY swaps them into the static lists on the UI
				// thread, where the adapter reads them.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild)
					children.add(new ArrayList<DalvonixCategory>(child));
				// Grouping keeps tags and children aligned by index, given that the copies start
				// with equal sizes. A new section is appended to tags, so its index equals
				// children.size(), and a new group is appended too. Sections A, B, A give groups A
				// with 2 entries and B with 1.
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section))
						tags.add(section);
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if(posi < children.size()) cates = children.get(posi);
					else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				publishProgress(SHOW_CATEGORY);
				// Covers download after SHOW_CATEGORY, so the list appears first and fills in as
				// each cover arrives.
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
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
			// SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY break out of the switch to rebuild the
			// adapter and expand every group. SHOW_CATEGORY_IMAGE only refreshes the existing
			// adapter, which exists by then because SHOW_DEFAULT_CATEGORY is always published
			// first.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				
				galleryAdapter = new MyGalleryAdapter(
						context, DalvonixApp.categoryTag);
				// The gallery appears only when there are more than two sections; otherwise it is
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
			// 默认目录和目录数据都重建列表
			myAdapter = new MyAdapter(WallpapersBoxActivity.this,
					DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
				catelist.expandGroup(i);
		}
	}
}
