/*
 * Runs the wallpaper browser's control flow. changeAppStatus records the browsing mode in the
 * shared DalvonixApp and starts LoadPageCountTask, which sets pageCount and calls jumpToPage(1) to
 * build the pager's three page views. Page moves reported through OnScreenChangeListener retag the
 * recycled views and call checkPageFill. That fills each page from a cached listing, a network
 * listing fetch, or the local favorites/history list, using runnables on app.tpe. The runnables
 * post their results to imageHandler, which finds each thumbnail slot by a string tag of the form
 * page_slot_off or page_slot_on. Static DalvonixApp state (cache, pageCache, runUrls, category
 * lists) is shared by every task here.
 */
package com.dalvonix.animalwallpapers;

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
import com.dalvonix.animalwallpapers.adapter.MyAdapter;
import com.dalvonix.animalwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.animalwallpapers.data.DalvonixCategory;
import com.dalvonix.animalwallpapers.data.DalvonixProp;
import com.dalvonix.animalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalwallpapers.ui.MyViewGroup;
import com.dalvonix.animalwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.animalwallpapers.util.AWLog;
import com.dalvonix.animalwallpapers.util.DalvonixTools;
import com.dalvonix.animalwallpapers.util.HttpUtils;
import com.dalvonix.animalwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main wallpaper browser: pages of four thumbnails in a three-view pager, plus a category screen
 * in a ViewFlipper. The status kept in DalvonixApp selects whether pages come from the network (1,
 * 2, 5) or the local database (3, 4).
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {
	/**
	 * Ids passed to showDialog and built in onCreateDialog. FLINISH_APP is also sent to handler as
	 * a message code when a listing turns out empty.
	 */
	public static final int ALERT_LOAD_DATA = 1;// 加载数据提示框
	public static final int NO_DATA = 2;// 没有加载到数据提示框
	public static final int FLINISH_APP = 3;// 退出软件提示框
	public static final int NO_SEARCH_DATA = 4;// 没有找到 搜索 数据提示框
	public static final int NO_FAVORITE_DATA = 5;// 没有找到 收藏 数据提示框
	public static final int NO_HISTORY_DATA = 6;// 没有找到 历史 数据提示框
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Option menu item ids; onOptionsItemSelected switches on them.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;// 设置
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Handed to app.setUrlType by the three sort buttons and by category selection; LATEST is also
	 * set on launch.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";

	private Context context;
	private DalvonixApp app;
	private TextView btn_page;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private TextView latestbutton, popularbutton, randombutton;
	private ImageButton searchbutton;
	private ViewFlipper viewFlipper;// 切换界面 首页和tag界面。
	private ImageView showmenu;
	private RelativeLayout searchview;
	private ProgressBar press_load_category;
	private MyAdapter myAdapter;
	private LinearLayout view_menus;
	MyViewGroup viewGroup;
	/**
	 * Written by LoadPageCountTask on its worker thread. It labels pages as page/pageCount, bounds
	 * local favorites/history lookups, and is passed to PhotoActivity.
	 */
	public int pageCount;// 总页数
	/**
	 * One label per page for the page-picker dialog, rebuilt whenever a positive pageCount is
	 * loaded.
	 */
	private String[] pagenum;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public static EditText searchtext;
	public Animation fade_in, fade_out;
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * Runs CacheFileMonitorTimer once a minute after startJob; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	GoogleAnalyticsTracker tracker;
	/**
	 * Created with the activity on the main thread, so its messages are handled there and may
	 * touch views. A queued download whose page has left the pager's ranges is dropped before any
	 * work is submitted.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			int page, position;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				page = msg.arg1;
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page)) {
					break;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				Bitmap image = (Bitmap) msg.obj;
				// A null bitmap is treated as discolor, which clears the slot's image and leaves
				// its progress bar showing.
				onShowImage(page, position, image == null, image);
				break;
			case DalvonixApp.HIDE_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				onHideImage(page, position);
				break;
			default:
				break;
			}

		};
	};
	public GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-1", this);
		app = (DalvonixApp) getApplication();
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.wallpaperbox);
		// changeAppStatus runs last because it reads searchtext and, through LoadPageCountTask,
		// viewGroup, both of which the init calls look up.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * 更改 app 的 階段
	 * 
	 * @param status
	 *            int
	 */
	private void changeAppStatus(int status) {
		// An empty search is refused before the status changes.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// 狀態改變
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// 主界面瀏覽上啟動階段
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			// Launch resets the sort to latest and the URL to the default listing, then checks the
			// network before loading anything.
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// 搜尋階段
			tracker
					.trackEvent("Clicks", "Search", searchtext.getText()
							.toString(), 0);
			// 搜尋操作，先隱藏鍵盤
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the search listing loads, so the pager is not covered.
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 按鈕狀態
			buttonCheck(3);
			// 計算頁數
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			// 收藏階段
			// 按鈕狀態
			buttonCheck(3);
			// 計算頁數
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			// 歷史階段
			// 按鈕狀態
			buttonCheck(3);
			// 計算頁數
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY:
			// 分類或排序瀏覽
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * 启动App
	 */
	private void startJob() {
		// 检查网络
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. The dialog's button exits through finish with
		// isflinish already set, so no exit confirmation appears.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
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
			return;
		} else {
			tracker.dispatch();
		}
		// 启动cache回收线程
		CacheFileMonitorTimer task = new CacheFileMonitorTimer();
		// The delay and the period are both 60000 ms, so the first cache check runs one minute
		// after launch.
		timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);

		// 加载数据
		new LoadPageCountTask().execute(0);
		// 加载 app 设置及启动时推荐的 app
		new InitAppTask().execute(0);
	}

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
	 * Rebuilds the pager around a 1-based page. For example, jumpToPage(1) inflates views for
	 * pages 0, 1 and 2, with the requested page in the middle child, then jumps to it.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Finds the slot only while it is still tagged _off. It removes the placeholder background and
	 * the spinner, which is how slots past the end of a listing are shown empty.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}

	/**
	 * A bitmap flips the slot's tag to _on. After that, later show or hide messages for the slot
	 * find nothing, and fill tasks skip it as already filled.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * 创建 option menu
	 */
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
				android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * 菜单单击事件
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		// Shows the search bar and hides the page label, the menu button and the menu strip, so
		// they do not overlap it.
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
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// This item breaks out of the switch instead of returning true, so the superclass
			// result is returned after the dialog is shown.
			break;
		case MENU_SHARE:
			// The share title is set only once InitAppTask has loaded the app settings; until then
			// this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getShare_app_title()); 
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain"); // 纯文本
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts a delayed download request; time is in milliseconds. When it fires, imageHandler
	 * checks the page range again before queuing LoadImageThread.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * 初始化动画
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// fade_in hides the page label and menu button as it starts and makes the menu strip
		// visible when it ends. fade_out below restores them and hides the strip.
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
	 * 
	 * 處理點擊事件。切換其它界面，並讀取相關數據。
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// Starts the category load and flips to the category screen at once; the list fills in as
		// the task publishes progress.
		case R.id.tags:

			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// Each sort button highlights itself, sets the URL type and reloads the page count in
		// category mode.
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The dialog index is 0-based and jumpToPage expects a 1-based page,
							// so 0 opens page 1.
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
	 * 初始化布局视图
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
		catelist
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Flips back to the browse screen first. A category titled Favorites or
						// History switches to the local mode. Any other category sets its source
						// URL and resets the sort to latest.
						viewFlipper.showNext();
						DalvonixCategory ac = DalvonixApp.categoryChild.get(
								groupPosition).get(childPosition);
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
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view
								.setBackgroundResource(R.drawable.button_all_radius_unselect);
						// Gallery position i selects group i in the list; both adapters are built
						// from the same categoryTag list.
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

	}

	/**
	 * Gives exactly one of the three sort buttons the selected background and white text; the
	 * other two get the unselected background and black text.
	 */
	void buttonCheck(int checked) {
		switch (checked) {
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
	 * Set only after the user confirms exit, or by the no-network dialog; finish reads it to
	 * decide whether to really close.
	 */
	private boolean isflinish = false;

	/**
	 * 重写finish()
	 */
	public void finish() {
		// The first call, from the back key or elsewhere, only shows the confirmation dialog.
		// Confirming sets the flag and calls finish again, which closes the database helper and
		// ends the activity.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// The banner size is given in dp and converted to pixels with rounding. At density 1.5,
		// the width is 320*1.5+0.5 = 480.5, which becomes 480, and the height is 52*1.5+0.5 =
		// 78.5, which becomes 78.
		int AD_HEIGHT = 52;
		int AD_WIDTH = 320;
		// 1000*60*5 ms is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		int mWidth = (int) ((AD_WIDTH * DENSITY) + 0.5f);
		int mHeight = (int) ((AD_HEIGHT * DENSITY) + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				mWidth, mHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		final RelativeLayout mainLayout = (RelativeLayout) this
				.findViewById(R.id.wallpaperbox);
		mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		mainLayout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity calls this only the first time each id is shown and then reuses the dialog.
		// That is why the dialog_* fields keep the same instances that handler later dismisses.
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:// 首页加载数据提示框
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so the user can back out of the load spinner; onPostExecute checks
			// isShowing before dismissing.
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;

		case NO_DATA:// 没有加载到数据
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:// 退出应用程序

			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			break;
		case NO_SEARCH_DATA:// 没有找到搜索数据
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:// 没有找到收藏数据
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:// 没有找到历史数据
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 打开上传界面
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Index j in these arrays is the slot position 0 to 3 used in the page_slot tags.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three four-slot views for pages page, page+1 and page+2, in child order 0 to 2.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets every slot to the placeholder background, no bitmap, an _off tag and a visible
	 * progress bar. A recycled view therefore shows nothing from its previous page.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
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
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		// Recycles the leftmost view as the new right neighbour. For example, moving to page 4
		// from children 2, 3, 4 retags child 0 as page 5 and appends it, giving 3, 4, 5.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, (page + 1));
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
		// Recycles the rightmost view as the new left neighbour. For example, moving to page 4
		// from children 4, 5, 6 retags child 2 as page 3 and inserts it first, giving 3, 4, 5.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, (page - 1));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);

	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		Intent i;
		List<String> data;
		int index = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (!DalvonixApp.cache.containsKey(app.currURL(page))) {
				return;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
					.get(app.currURL(page));
			if (beans == null || beans.size() <= 0) {
				return;
			}
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= beans.size()) {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			data = app.createCurrPageData(page);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= data.size()) {
				return;
			}
			break;
		}
		if (index >= 0) {
			i = new Intent(WallpapersBoxActivity.this,
					PhotoActivity.class);
			i.putExtra("position", index);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Pages outside the pager's range are skipped. Local modes also skip pages past pageCount,
	 * because createCurrPageData would have no entries for them.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
			return;
		}
		// 1、2、5 为网络数据，3、4 为本地收藏、历史数据
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, time);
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

	/**
	 * Without a cached listing, all four slots are cleared and the listing is fetched, and that
	 * fetch schedules the downloads itself. With a cached listing, the slots are filled straight
	 * from it.
	 */
	private void fetchRemote(int page, int time) {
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

	/**
	 * Fills one page from a remote listing. The filled snapshot is taken in the constructor on the
	 * caller's thread, so slots already tagged _on are not loaded again. Slots past the listing
	 * size are hidden.
	 */
	class FillViewTask implements Runnable {
		private int page, time;
		private ArrayList<DalvonixWallpaper> beans;
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i).thumbnail;
						// A cache miss shows an empty slot and schedules a download after time ms;
						// a hit is posted for display at once.
						Bitmap bitmap = DalvonixTools.readImage(context, url);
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
	 * Same fill logic as FillViewTask, but the page's entries come from the local
	 * favorites/history list as plain URL strings.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page, time;
		private List<String> beans;
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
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
						// Applies the same reDoUrl rewrite as LoadImageThread, so the cache read
						// and the download use the same URL.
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
	 * Views may only be changed on the main thread, so worker runnables send their bitmaps through
	 * imageHandler.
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
	 * Fetches one page's listing. runUrls marks the URL as in progress, so a second request for
	 * the same page is skipped while the first runs. Only a non-empty result is cached and starts
	 * per-slot downloads; slots past its size are hidden. A null or empty result leaves the slots
	 * showing their progress bars.
	 */
	class LoadImageListThread implements Runnable {
		private int page, time;

		public LoadImageListThread(int page, int time) {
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
	};

	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {

			// Checked again because the request waited in the handler and the queue, and the user
			// may have scrolled since.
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
					// The page's slots map to list index (page-1)*4+position. For example, page 2
					// slot 1 is index 5 and needs at least six local entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s240");
					break;
				}
				// runUrls stops two threads from downloading the same thumbnail at the same time;
				// the second caller skips it.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// If the page left the range during the download, the bitmap is recycled
						// instead of being posted.
						if (viewGroup.isOutWillLoadPageRange(page)) {
							bitmap.recycle();
						} else {
							handlerShowImage(page, position, bitmap);
						}
					}
				}

			}

		}
	};

	/**
	 * Loads the category list in three steps, each published to the UI thread: the lists already
	 * held, then the merged network list, then each cover image as it arrives.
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
			// Shows whatever categories are already held, right away, before any network call.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// 检查缓存。缓存有则不需要网络请求
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas == null || datas.size() <= 0) {
				return true;
			}
			// Works on copies so the static lists, which the adapters are bound to, are not
			// changed from the worker thread.
			tags = new ArrayList<String>(DalvonixApp.categoryTag);
			children = new ArrayList<ArrayList<DalvonixCategory>>();
			for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
				children.add(new ArrayList<DalvonixCategory>(child));
			}
			// Groups categories by section. tags index i and children index i belong
			// together, so a new section is appended to both lists together.
			for (DalvonixCategory dalvonixCategory : datas) {
				String section = dalvonixCategory.getSection();
				if (!tags.contains(section)) {
					tags.add(section);
				}
				// Appends each category to its section's child list. For example, sections A, B, A
				// give tags [A, B]; the first and third categories go to children index 0 and the
				// second to index 1. Sections already held reuse their existing child list.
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
			for (int i = 0; i < children.size(); i++) {
				ArrayList<DalvonixCategory> acs = children
						.get(i);
				for (int j = 0; j < acs.size(); j++) {
					DalvonixCategory ac = acs.get(j);
					if ("Favorites".equals(ac.getTitle())
							|| "History".equals(ac.getTitle())) {
						continue;
					}
					// Favorites and History entries are skipped here; every other category gets
					// its cover image, and each success refreshes the list.
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							url);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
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
				// The horizontal section gallery is shown only when there are more than two
				// sections; otherwise it is hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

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
			default:
				break;
			}

		}
	}

	/**
	 * Runs on the Timer thread every minute. Files whose names start with cate_ are never touched.
	 * When more than ten other files exist, each of them is deleted while the status is one of the
	 * five browse modes.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {

			String[] files = fileList();
			if (files == null || files.length <= 0) {
				return;
			}
			AWLog.i("curr cache file count :" + files.length);
			int count = 0;
			for (String s : files) {
				if (!s.startsWith("cate_")) {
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

	/**
	 * Sets pageCount for the current mode. It then either builds the pager at page 1 or reports an
	 * empty listing through handler.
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
				// Remote counts are cached per listing URL. A non-positive count is not cached, so
				// the next load asks the network again.
				String url = app.currURL(0);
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
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Ceiling division into pages of four. For example, 9 photos give (9-1)/4+1 =
					// 3 pages and 8 photos give 2.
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
				// pagenum is filled first, then publishProgress runs jumpToPage(1) on the UI
				// thread.
				publishProgress(0);
			} else {
				// The worker thread cannot show dialogs, so it posts to handler instead.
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

	/**
	 * FLINISH_APP shows the empty-result dialog for the current mode and, 2000 ms later, posts
	 * HIDE_DIALOG. That dismisses the dialog and either flips the screen back or returns focus to
	 * the search box.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(WallpapersBoxActivity.NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(WallpapersBoxActivity.NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(WallpapersBoxActivity.NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(WallpapersBoxActivity.NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					showDialog(WallpapersBoxActivity.NO_DATA);
					break;
				}

				Message msg3 = handler.obtainMessage();
				msg3.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg3, 2000);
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
	 * Loads the app settings and share text. After a configured delay, it posts a notification
	 * recommending another app if that app is not installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1, NEED_UPDATE = 2, NEED_INSTALL = 3,
				NET_ERROR = 4, NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
			// 加载 app 设置及启动时推荐的 app
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// A delay of zero or less means no recommendation is shown.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			// The icon is cached before the wait so the notification can read it later; a failed
			// download skips the recommendation.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}

			try {
				// The delay is in seconds, so it is multiplied by 1000L to get milliseconds.
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which selects NEED_INSTALL.
				getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				// 推荐 app 的通知
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The custom RemoteViews layout shows the cached icon, title and description;
				// FLAG_AUTO_CANCEL removes the notification once it is tapped.
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				// The referrer value is percent-encoded (%3D for =, %26 for &), so its utm pairs
				// stay inside the single referrer parameter.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// The layout id is used as the notification id, so a later recommendation replaces
				// this one instead of adding another.
				nm.notify(R.layout.notification, notification);
				break;
			default:
				break;
			}
		}

	}

}
