/*
 * Runs the main wallpaper screen: a three-child pager of four-image pages, fed either by remote
 * listings fetched by URL or by the favorites and history lists from the local database, chosen by
 * the status kept in the shared DalvonixApp. changeAppStatus sets the status and starts
 * LoadPageCountTask, which computes pageCount and jumps to page 1. The pager's scroll callbacks
 * then retag the recycled page views and call checkPageFill for the current and neighbouring
 * pages. Fill and download work runs as Runnables on app.tpe and reports back through imageHandler
 * messages on the UI thread, matched to views by string tags that encode page and slot. Side jobs
 * load the category list, show and auto-hide no-data dialogs, prune cached files each minute, and
 * load app properties for sharing and an app-recommendation broadcast.
 */
package com.dalvonix.funnyquotespics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.funnyquotespics.adapter.MyAdapter;
import com.dalvonix.funnyquotespics.adapter.MyGalleryAdapter;
import com.dalvonix.funnyquotespics.data.DalvonixCategory;
import com.dalvonix.funnyquotespics.data.DalvonixProp;
import com.dalvonix.funnyquotespics.data.DalvonixWallpaper;
import com.dalvonix.funnyquotespics.ui.MyViewGroup;
import com.dalvonix.funnyquotespics.ui.OnScreenChangeListener;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.HttpUtils;
import com.dalvonix.funnyquotespics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the pager in initMainView as its OnScreenChangeListener, so quickScreen,
 * scrollToNext, scrollToPrev and onSingleTapUp are the pager's callbacks; onClick serves every
 * button and text view wired in initView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.funnyquotespics.alert";
	/**
	 * Dialog ids for showDialog share one number space with ALERT_LOAD_DATA 1, NO_DATA 2,
	 * NO_SEARCH_DATA 4 to NO_HISTORY_DATA 6 and UPLOAD_DIALOG 7; they are case labels in
	 * onCreateDialog, so a repeated value would not compile.
	 */
	public static final int FLINISH_APP = 3;
	/**
	 * Sort keys stored through app.setUrlType: LATEST on launch and on a category pick, and one
	 * per sort button in onClick.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	public static EditText searchtext;
	private DalvonixApp app;// 声明一个模型对象
	private ExpandableListView catelist;
	private LinearLayout view_menus;
	private MyAdapter myAdapter;
	private ViewFlipper viewFlipper;
	private ImageView showmenu;
	private TextView latestbutton;
	private TextView btn_page;
	private TextView popularbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	/**
	 * Rebuilt by LoadPageCountTask with one label per page; the picker's item index plus one is
	 * the page number.
	 */
	private String[] pagenum;// 页码的数据集
	public Animation fade_in;
	public Animation fade_out;
	public GestureDetector mGestureDetector;
	private ProgressBar press_load_category;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE=Menu.FIRST + 5;
	private static final int MENU_UPLOAD=Menu.FIRST + 4;
	private RelativeLayout searchview;
	GoogleAnalyticsTracker tracker;
	private Gallery categallery;// 画廊
	private MyGalleryAdapter galleryAdapter;
	private static final int UPLOAD_DIALOG = 7;
	private Context context;

	MyViewGroup viewGroup;
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * Count of four-image pages for the current source, written by LoadPageCountTask on its
	 * background thread and read on the UI thread for the "n/pageCount" label, the viewer and the
	 * local-data bounds checks; 0 after an empty favorites or history list.
	 */
	public int pageCount;

	/**
	 * Runs CacheFileMonitorTimer; scheduled in startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Four slots per page: imageViewIds[j] and progressBarIds[j] belong to the same slot j,
	 * matching the fixed 4 in the fill loops and in the page-count formula.
	 */
	static final int imageViewIds[] = { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int progressBarIds[] = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this); // Start tracker using your web property ID.
		app = (com.dalvonix.funnyquotespics.DalvonixApp) getApplication();
		// Window features have to be requested before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// initMainView must set viewGroup before the page-count task started by changeAppStatus
		// jumps to page 1 on it.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * 改变程序状态
	 * 
	 * @param status 1 all, 2 search, 3 favorites, 4 history, 5 category/sort
	 */
	private void changeAppStatus(int status) {
		// Status codes: 1 all, 2 search, 3 favorites, 4 history, 5 category or sort. Each status
		// except 1 reloads the page count for its source. An empty search only shows a toast and
		// leaves the status and the current pages as they are.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored in the shared app before any task starts, because
		// LoadPageCountTask, the fill tasks and both handlers branch on app.getStatus() when they
		// run.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		// Launch resets to the default listing sorted by LATEST and goes through startJob, which
		// checks the network first; the other statuses start the page-count task directly.
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0); // Value
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 matches no button, so all buttons are unselected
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
		// Every caller of the category status has already highlighted a sort button, so there is
		// no buttonCheck here.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Reached only from the launch status set in onCreate, so the cache timer is scheduled once.
	 * Without an active network only a dialog shows, and its button sets isflinish so finish()
	 * exits without the confirmation dialog. Otherwise the monitor first runs after 60 000 ms and
	 * then every 60 000 ms, while the page count and the app properties load side by side.
	 */
	private void startJob() {
		// 判断网络
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 1000 * 60, 1000 * 60);
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with tracker.start in onCreate; cancelling the timer stops further cache-monitor
		// runs once the activity is gone.
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * page is 1-based and the three new children are tagged for page - 1, page and page + 1, e.g.
	 * jumpToPage(5) builds views for pages 4, 5 and 6 with the middle one current. All earlier
	 * children are removed first, so their old tags can no longer match late messages.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Finds the slot by its "_off" tags, so a slot already showing a bitmap is left alone, and a
	 * message for a page whose view has been retagged finds nothing and is dropped. Used for slots
	 * past the end of a page's list.
	 */
	private void onHideImage(int currPage, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(currPage + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + currPage + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * With a bitmap the progress bar goes and the image is retagged "_on", which the fill tasks
	 * check to skip the slot and which stops later show or hide messages from matching it. With
	 * null the image is cleared and the progress bar stays as the loading placeholder.
	 */
	private void onShowImage(int currPage, int position, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(currPage + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + currPage + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(currPage + "_" + position + "_on");
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Every item uses order 0, so they appear in the order added, not by id; e.g. preferences
	 * comes last although its id is below upload's and share's.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');

		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');

		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');

		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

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
		case MENU_PREFERENCES:
			// 显示设置菜单
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			return true;
		case MENU_SEARCH:
			// 搜索相关的内容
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
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share text is set by InitAppTask; until it has loaded, this item does nothing
			// but still counts as handled.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// 添加分享的内容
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
	 * The delay lets the user move on first: at delivery the handler checks the page against the
	 * pager's ranges, so a page scrolled past in the meantime starts no download. arg1 is the
	 * page, arg2 the slot 0 to 3.
	 */
	private void willLoadImage(int currPage, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = currPage;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);

	}

	// 1: load an image, 2: show an image, 6: hide an image
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int currPage = msg.arg1;
				if (!viewGroup.isOutPageRange(currPage) && !viewGroup.isOutWillLoadPageRange(currPage)) {
					// The download runs on the shared thread pool, not on the UI thread.
					app.tpe.execute(new LoadImageThread(currPage, msg.arg2));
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
	 * fade_in is started by the menu toggle: at its start it hides the toggle and the page label,
	 * at its end it shows the menu bar. fade_out is started by a page scroll while the bar shows
	 * and swaps them back at its end, so the bar and those two controls are not shown together.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// LoadCategorysTask's onPreExecute runs inside execute() on this thread, so the
			// category progress bar is already visible as the flipper moves on.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself and stores its key before changeAppStatus, whose
			// page-count task reads the app state when it runs.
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
			// which is the 0-based item index, so + 1 gives jumpToPage its 1-based page; the items
			// come from the last page-count load.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {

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

	/**
	 * Looks up the views and wires listeners; the later steps of onCreate and every handler rely
	 * on these fields.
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

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// 点击显示图片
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
				// false leaves the click unconsumed.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 设置选择地背景
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery adapter is built from the same categoryTag list, so a gallery
				// position and a list group index match.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Highlights the given sort button with white text and its select drawable and resets the
	 * other two; any other value, such as the 3 used by changeAppStatus, resets all three.
	 */
	void buttonCheck(int i) {
		switch (i) {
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
			break;
		}
	}

	/**
	 * true lets finish() really close the activity; set by the exit confirmation and by the
	 * no-network dialog.
	 */
	private boolean isflinish = false;

	/**
	 * A first call, e.g. from Back, only shows the FLINISH_APP dialog; its OK sets isflinish and
	 * calls finish() again, which closes the database helper and then finishes.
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
	 * adwhirl ad
	 */
	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300 000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);

		// Create the adView
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// dp to pixels with rounding: at density 1.5, 320 * 1.5 + 0.5 = 480.5 gives 480 px wide
		// and 52 * 1.5 + 0.5 = 78.5 gives 78 px high.
		int adWith = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWith, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this only the first time an id is shown and reuses the dialog after that,
	 * so the dialog_* fields hold the single instance that the handler later dismisses.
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
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				@Override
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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it=new Intent(context,UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

	}

	/**
	 * Inflates three page views from the 0-based start currPage, that is pages currPage to
	 * currPage + 2; jumpToPage passes page - 1 so the current page is the middle child.
	 */
	public void addChild(int currPage) {
		for (int i = currPage; i < currPage + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a recycled page view for currPage: slot j gets the tags currPage_j_off and
	 * pb_currPage_j_off, e.g. page 3 slot 2 gives "3_2_off" and "pb_3_2_off", its image is cleared
	 * and its progress bar shown. The retagging is what cuts late results for the view's old page
	 * off from it.
	 */
	private void setImageTag(View view, int currPage) {
		view.setTag("view" + currPage);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(currPage + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + currPage + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScreenChange(int currentPage, boolean isNext) {
		AWLog.i("page:" + currentPage + ">>isNext:" + isNext);
	}

	/**
	 * Retags all three children around currPage and fills the current page at once, the next after
	 * 500 ms and the previous after 1000 ms.
	 */
	@Override
	public void quickScreen(int currPage, int position) {

		btn_page.setText(currPage + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), currPage - 1);
		setImageTag(viewGroup.getChildAt(1), currPage);
		setImageTag(viewGroup.getChildAt(2), currPage + 1);

		checkPageFill(currPage, 0);
		checkPageFill(currPage - 1, 1000);
		checkPageFill(currPage + 1, 500);
	}

	@Override
	public void scrollToNext(int currPage, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + currPage + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(currPage + "/" + pageCount);
		// The first child held the page before the previous one; it is retagged for currPage + 1
		// and moved to the end, so going from page 4 to 5 turns children 3, 4, 5 into 4, 5, 6.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, currPage + 1);

		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		// The current page fills at once, the new next page after 1000 ms and the previous page,
		// mostly still shown, after 2000 ms; slots tagged "_on" are skipped.
		checkPageFill(currPage, 0);
		checkPageFill(currPage - 1, 2000);
		checkPageFill(currPage + 1, 1000);
	}

	@Override
	public void scrollToPrev(int currPage, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + currPage + ">>isPrev");
		btn_page.setText(currPage + "/" + pageCount);
		// Mirror of scrollToNext: the last child is retagged for currPage - 1 and moved to the
		// front, so going from page 5 to 4 turns 4, 5, 6 into 3, 4, 5.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, currPage - 1);

		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(currPage, 0);
		checkPageFill(currPage - 1, 1000);
		checkPageFill(currPage + 1, 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		// position stays -1 for any status not listed, so no photo opens. For a remote listing the
		// page's list must already be cached and the tapped slot from get4Position must lie inside
		// it, e.g. a tap on slot 3 of a two-item page does nothing.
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

	/**
	 * 检测页面是否需要填充
	 * 
	 * @param currPage
	 * @param time
	 */
	void checkPageFill(int currPage, int time) {
		// Pages outside the pager's range are skipped.
		if (!viewGroup.isOutPageRange(currPage)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(currPage, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				if (currPage > pageCount) {
					break;
				}
				// The page's local list is built here on the UI thread; disk reads and posting
				// happen on the pool.
				List<String> data = app.createCurrPageData(currPage);
				app.tpe.execute(new FillViewWithLocalDataTask(currPage, data, time));
				break;
			}
		}
	}

	private void fetchRemote(int currPage, int time) {
		// A null listing means the page's list must be fetched first: its four slots are reset to
		// the placeholder and LoadImageListThread loads it; otherwise FillViewTask fills from the
		// listing.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
		if (beans == null) {
			// 需要从网络加载缩略图
			for (int i = 0; i < 4; i++) {
				onShowImage(currPage, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(currPage, time));
		} else {
			app.tpe.execute(new FillViewTask(currPage, beans, time));
		}
	}

	/**
	 * Fills one remote page on a pool thread: each slot inside the listing and not yet shown gets
	 * its thumbnail from disk via readImage, or else a placeholder plus a download scheduled after
	 * time ms; slots past the listing are hidden, e.g. with 2 items slots 2 and 3.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] shown = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for (int i = 0; i < 4; i++) {
				shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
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
	 * Same steps as FillViewTask for a favorites or history page; each URL is rewritten with
	 * reDoUrl(url, "s240"), the same rewrite LoadImageThread downloads, so the disk read and the
	 * download use the same URL.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] shown = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for (int i = 0; i < 4; i++) {
				shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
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
	 * Posts to imageHandler, so a Bitmap made on a worker thread reaches the views on the UI
	 * thread; a null Bitmap shows the placeholder.
	 */
	void handlerShowImage(int page, int i, Bitmap obj) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = i;
		msg.obj = obj;
		msg.sendToTarget();
	}

	void handlerHideImage(int page, int i) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = i;
		msg.sendToTarget();
	}

	/**
	 * Loads one page's listing on the pool; runUrls keeps another task from fetching the same URL
	 * while this one runs. A non-empty result is cached under its URL, then each listed slot
	 * schedules its download after time ms and the rest are hidden, e.g. three items schedule
	 * slots 0 to 2 and hide slot 3. A null or empty result changes nothing, so the slots keep
	 * their placeholders.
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
					// 图片列表加载完成了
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
	 * Downloads one slot's thumbnail. The page range is checked again because the task may have
	 * waited in the pool; the URL comes from the cached listing or the local list according to the
	 * status.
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
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_SEARCH:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
				case DalvonixApp.APP_STATUS_FAVORITE:
					// A load delayed from a remote listing may name a slot past this list.
					List<String> local = app.getLocalPhotos();
					// Index of the slot in the whole local list: page 2 slot 1 is (2 - 1) * 4 + 1
					// = 5, so the list needs at least 6 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				}
				if (!DalvonixApp.runUrls.contains(url)) {
					// 如果不在下载列表里面
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// If the page left the load range during the download, the bitmap is
						// recycled instead of posted, freeing its pixels at once.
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
	 * Set by onCreateDialog the first time each id is shown and null before that; the handler's
	 * hide branch dismisses them.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_favorite_data;

	// 3: show the "no data" dialog of the current status, 4: hide it again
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
				// 发消息2秒之后去隐藏
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// The dialog to hide is chosen by the status at delivery; after dismissing, the
				// flipper moves on, except for search, where focus goes back to the search box.
				switch (app.getStatus()) {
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
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;

	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * 首次加载当前的分页数据
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// Shows the loading dialog on the UI thread before the background work; onPostExecute
			// dismisses it.
			showDialog(ALERT_LOAD_DATA);
		}

		/**
		 * Always returns true; success is reported through publishProgress, which jumps to page 1
		 * on the UI thread, and an empty result through a NO_DATA message to handler.
		 */
		@Override
		protected Boolean doInBackground(Integer... id) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Page counts are cached per listing URL; only positive counts are stored, so a
				// failed or empty load is retried next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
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
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					// 保存数据
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 entries give (9 - 1) / 4 + 1 = 3 pages,
					// 8 entries give 2.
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
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			// jumpToPage changes views, so it runs here on the UI thread and not in
			// doInBackground.
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	// Loads the category list and its cover images
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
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
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// With more than one section present, nothing is fetched and only the current lists
			// are shown.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The sections are grouped in copies here, and the copies replace the static lists
				// the adapter shows on the UI thread (SHOW_CATEGORY).
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				childs = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					// childs.get(i) holds the categories of section tags.get(i). A
					// new section is appended to tags, so its index equals
					// childs.size() and a new child list is appended in step.
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < childs.size()) {
						cates = childs.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// SHOW_CATEGORY swaps the copies into the static lists on the UI thread before any
				// cover loads, so the adapters get the full list first.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < childs.size(); i++) {
					ArrayList<DalvonixCategory> acs = childs.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History entries get no cover download.
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// Each loaded cover makes the list adapter refresh on the UI thread.
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			switch (p[0]) {
			case SHOW_DEFAULT_CATEGORY:
				// Shows the static lists as they are and expands every group, before any network
				// work.
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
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
				DalvonixApp.categoryChild.addAll(childs);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery is used only with more than two sections; otherwise it is hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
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

	/**
	 * Runs on the Timer's own thread every minute. It counts files in the app's files directory
	 * whose names do not start with cate_, and once that count passes 10 deletes all of them; both
	 * status branches delete alike. E.g. 11 such files are all deleted, 10 are kept, and cate_
	 * files are left in place.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String string : files) {
					if (!string.startsWith("cate_")) {
						count++;
					}
				}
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

	/**
	 * Loads the app properties in the background, stores the share title and description, and
	 * decides whether to recommend another app. A positive alert time downloads the recommended
	 * app's icon, waits that many seconds on the worker thread and then asks PackageManager
	 * whether the package is installed; NameNotFoundException means it is not.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", // category
					"Open app", // action
					"Open Application:" + DalvonixApp.APPNAME, // Label
					-1); // Value
			HttpUtils.requestXML("http://status.example/status.php");
			// 加载properties
			DalvonixProp result = DataCenter.loadAppProp();
			// Without properties the share title stays unset, so the share menu item does nothing.
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// 如果不需要提示
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				} else {
					// 下载图片
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							// Seconds to milliseconds: an alert time of 30 sleeps 30 000 ms; an
							// interrupt only ends the wait early.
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
		}

		@Override
		protected void onPostExecute(Integer result) {
			// NEED_INSTALL and NEED_UPDATE broadcast ALERT_MESSAGE_ACTION with the recommended
			// app's package, version, icon, title and description; the other results are only
			// logged.
			switch (result) {
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());
				context.sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			}
		}
	}
}
