/*
 * A full-screen browser of wallpaper thumbnails, four to a page, shown in a three-child pager
 * (MyViewGroup) whose children are recycled as the user swipes. changeAppStatus picks the data
 * source (launcher, search, category, favorites or history) on the shared DalvonixApp state, and
 * LoadPageCountTask then computes pageCount and jumps to page 1. Each screen-change callback
 * re-tags the image slots as "page_slot_off" and calls checkPageFill for the current and
 * neighbouring pages with staggered delays. Fill and download runnables run on app.tpe and post
 * SHOW_IMAGE, HIDE_IMAGE or WILL_DOWNLOAD_IMAGE messages to imageHandler, which touches views only
 * on the UI thread. Around this sit a category drawer, an ad banner, analytics, a cache-pruning
 * timer and a recommended-app notification.
 */
package com.dalvonix.funnypics;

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
import com.dalvonix.funnypics.adapter.MyAdapter;
import com.dalvonix.funnypics.adapter.MyGalleryAdapter;
import com.dalvonix.funnypics.data.DalvonixCategory;
import com.dalvonix.funnypics.data.DalvonixProp;
import com.dalvonix.funnypics.data.DalvonixWallpaper;
import com.dalvonix.funnypics.ui.MyViewGroup;
import com.dalvonix.funnypics.ui.OnScreenChangeListener;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;
import com.dalvonix.funnypics.util.HttpUtils;
import com.dalvonix.funnypics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Click handling is dispatched by view id in onClick, and MyViewGroup reports page changes and
 * taps through the OnScreenChangeListener callbacks below.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; they must stay distinct from
	 * UPLOAD_DIALOG. FLINISH_APP is also used as a message code for handler when a page count
	 * comes back as zero.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Built on the first showDialog call for each id and null until then, so handler checks for
	 * null before dismissing.
	 */
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;
	/**
	 * Created by showDialog(ALERT_LOAD_DATA) in LoadPageCountTask.onPreExecute and dismissed in
	 * its onPostExecute.
	 */
	public ProgressDialog dialog_load_data;
	/**
	 * Options menu item ids, consecutive from Menu.FIRST and matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialog id for the upload confirmation; 7 keeps it apart from the public ids 1 to 6.
	 */
	private static final int UPLOAD_DIALOG = 7;

	// 热门, 最新, 随机
	private TextView popularbutton, latestbutton, randombutton;
	// 分类搜索
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ProgressBar press_load_category;

	// 搜索查询
	private RelativeLayout searchview;
	private ImageButton searchbutton;
	/**
	 * Holds the search query that changeAppStatus reads for APP_STATUS_SEARCH.
	 */
	public static EditText searchtext;

	private LinearLayout view_menus;
	private TextView btn_page;
	private ImageView showmenu;
	/**
	 * Shared application state: current status, URL type and URL, the page and list caches, the
	 * local photo list and the tpe thread pool.
	 */
	private DalvonixApp app;
	public RelativeLayout view1, view2;
	// page num
	public int pageCount;
	/**
	 * Labels for the page picker, one per page; picker index 0 maps to page 1.
	 */
	private String[] pagenum;
	// view group
	MyViewGroup viewGroup;
	// 手势操作
	public GestureDetector mGestureDetector;
	// 上下文
	private Context context;

	// google Analytics tracker
	GoogleAnalyticsTracker tracker;

	/**
	 * Runs CacheFileMonitorTimer; tasks are scheduled in startJob and the timer is cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the inner tasks and runnables can reach the activity context.
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
		// requestWindowFeature must come before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		// Views are bound first, because changeAppStatus at the end starts loads whose callbacks
		// use the buttons, the flipper and viewGroup.
		initView();
		initAdView();
		initAnimation();
		// 主界面初始化
		initMainView();
		// 初始预加载
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// 状态: 1 最新, 2 搜索, 3 收藏, 4 历史, 5 分类
	private void changeAppStatus(int status) {
		// An empty query only shows a toast, before the status changes; nothing loads.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The new status is stored before the switch, and the switch reads it back from app, so
		// the loads started below see it.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Launcher mode resets the listing to the default URL with the latest ordering before
			// startJob loads it.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", "Search", searchtext.getText()
						.toString(), 0);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// 取消所有按钮选中
				buttonCheck(3);
				// The page-count load reads app.getStatus(), which is already set to search here.
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			// buttonCheck's default branch clears all three tabs; 3 is passed to reach it, relying
			// on it matching none of the tab ids.
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// No tab change here, because the tab and category click handlers set the tab and URL type
		// before calling in.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the Timer thread once a minute. It counts private files not starting with "cate_"
	 * (category covers are kept). When that count exceeds 10 it deletes every such file, not just
	 * the surplus. Example: 13 files, 2 of them "cate_", give a count of 11, so all 11 are
	 * deleted; 12 files with 2 "cate_" give 10 and nothing is deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			int len;
			if (files != null && (len = files.length) > 0) {
				AWLog.i("curr cache file count :" + len);
				int count = 0;
				for (String file : files) {
					// 不包含分类图片文件
					if (!file.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					for (String file : files) {
						// 不包含分类图片文件
						if (!file.startsWith("cate_")) {
							// Both branches delete; the switch only limits deletion to the five
							// known statuses, so any other status deletes nothing.
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(file);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(file);
								break;
							}
						}
					}
				}
			}
		}
	}

	// 开始 启动工作
	private void startJob() {
		// With no active network, the dialog sets isflinish before finish(), so the activity
		// closes at once instead of asking to confirm exit.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err).setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			// 定时删除 缓存
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First prune after 60 s, then every 60 s. Each call to startJob adds another task to
			// the same timer.
			timer.schedule(task, 60 * 1000, 60 * 1000);

			// The page-count load and the server-settings load run at the same time.
			new LoadPageCountTask().execute(0);
			// 广告提示相关处理
			new InitAppTask().execute(0);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends queued analytics events before the tracker is stopped.
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null) {
			// Stops the pruning task once the activity is gone.
			timer.cancel();
		}
	}

	/**
	 * page is 1-based; the pager and addChild work 0-based. All children are dropped, and three
	 * fresh ones are inflated and tagged for pages page-1, page and page+1. Example: jumpToPage(1)
	 * builds children tagged 0, 1 and 2, and checkPageFill later skips any that isOutPageRange
	 * rejects.
	 */
	void jumpToPage(final int page) {
		viewGroup.initPage((page - 1), pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	// 隐藏图片
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position
						+ "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	// 显示图片
	private void onShowImage(final int page, final int position,
			boolean discolor, final Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position
						+ "_off");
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_SEARCH:
			// Opening search hides the page button, the menu toggle and the bottom menu so the
			// search bar stands alone.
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
			break;
		case MENU_SHARE:
			// Share does nothing until InitAppTask has stored a share title from the server
			// settings.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 延时加载图片
	private void willLoadImage(final int page, final int posi, final int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	// 1 加载图片, 2 显示图片, 6 隐藏图片
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// Both ranges are checked at delivery time, because the request may have waited up
				// to two seconds.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				final Bitmap bitmap = (Bitmap) msg.obj;
				// The flag is true exactly when the loader found no bitmap.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
			default:
				break;
			}
		}
	};
	// a animation
	public Animation fade_in, fade_out;

	/**
	 * fade_in, at its start, hides the menu toggle and page button and, at its end, makes the
	 * bottom menu visible. fade_out, at its end, hides the menu and brings the toggle and page
	 * button back, so only one of the two control sets shows at a time.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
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
	 * Tab buttons set the URL type before changeAppStatus, because that call starts the page-count
	 * load straight away.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// show gallery category
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_home:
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
		case R.id.showmenu: // 显示底部菜单
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			// 选择页码
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book).setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The picker index is 0-based and pages are 1-based, so which
									// 0 jumps to page 1.
									jumpToPage(which + 1);
								}
							}).show();
			break;
		}
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * URL-type values stored in app through setUrlType.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	// 初始化 view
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
		// category list
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Choosing a category flips back to the pager. Favorites and History are recognised by
		// their title and switch to local data. Any other entry sets its source URL, resets the
		// tab to latest and loads it as a category.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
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
		// two category
		categallery = (Gallery) findViewById(R.id.categallery);
		// Gallery and list are built from the same categoryTag list, so a gallery position is also
		// the group index in the list.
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
	 * Styles the chosen tab as selected and the other two as unselected; any id that is not one of
	 * the three tabs unselects all of them.
	 */
	void buttonCheck(final int id) {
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
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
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
	 * When false, finish() asks for confirmation instead of closing; the confirm button and the
	 * network-error dialog set it to true.
	 */
	private boolean isflinish = false;

	/**
	 * Overrides finish so that every exit path goes through the confirmation dialog. The database
	 * helper is closed only on the real exit.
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
		// adwhirl
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// Density-independent pixels.
		final float scale = getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp banner to pixels, rounding to the nearest pixel. Example: density
		// 1.5 gives 320 * 1.5 + 0.5 = 480.5, so 480, and 52 * 1.5 + 0.5 = 78.5, so 78.
		int width = (int) (320 * scale + 0.5f);
		int height = (int) (52 * scale + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
		// end adwhirl
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case FLINISH_APP:
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed).setPositiveButton(
							R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it3 = new Intent(context,
											UploadActivity.class);
									startActivity(it3);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so the user can dismiss the loading spinner before the count arrives.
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
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			return dialog_no_history_data;
		}
		return null;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	// 添加 3 屏
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Four slots per page; index j here is the slot number used in the tags, and the loops over 4
	 * and the page-count math rely on it.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };

	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Resets a recycled page to its loading state: placeholder background, no bitmap and a visible
	 * spinner. It retags the page for its new number, e.g. page 5 slot 2 becomes "5_2_off" and
	 * "pb_5_2_off", so stale images from the old page are no longer matched.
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

	public void onScreenChange(int screen, boolean isNext) {
		AWLog.i("page:" + screen + ">>isNext:" + isNext);
	}

	@Override
	public void quickScreen(int screen, int dir) {
		// Retags all three children for screen-1, screen and screen+1. The current page fills at
		// once, the next after 500 ms and the previous after 1000 ms; the delay only applies to
		// images that must be downloaded.
		btn_page.setText(screen + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), screen - 1);
		setImageTag(viewGroup.getChildAt(1), screen);
		setImageTag(viewGroup.getChildAt(2), screen + 1);
		// 当前页立即加载，相邻页延时加载
		checkPageFill(screen, 0);
		checkPageFill(screen - 1, 1000);
		checkPageFill(screen + 1, 500);
	}

	@Override
	public void scrollToNext(int screen, int pos) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + screen + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(screen + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, screen + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(screen, 0);
		checkPageFill(screen - 1, 2000);
		checkPageFill(screen + 1, 1000);
	}

	@Override
	public void scrollToPrev(int screen, int pos) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + screen + ">>isPrev");
		btn_page.setText(screen + "/" + pageCount);
		View view = viewGroup.getChildAt(2);
		setImageTag(view, screen - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(screen, 0);
		checkPageFill(screen - 1, 1000);
		checkPageFill(screen + 1, 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent event, int page) {
		// 图片位置
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
						.get(app.currURL(page));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(event.getX(), event
							.getY());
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
			List<String> localTemp = app.createCurrPageData(page);
			// page coordinates greater than the amount of the picture
			position = DalvonixTools.get4Position(event.getX(), event.getY());
			if (position >= localTemp.size()) {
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

	// 分页加载图片
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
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
				List<String> localTemp = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, localTemp,
						time));
				break;
			}
		}
	}

	// 从本地取数据
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		/**
		 * Snapshot of which slots are already tagged "_on"; those are skipped so a revisited page
		 * is not reloaded.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read here, on the UI thread that builds the task, not on the pool.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				// Slots past the end of the page's list are hidden. Example: with 2 entries, slots
				// 0 and 1 load and slots 2 and 3 are hidden.
				if (i < beans.size()) {
					// read cache local
					String url;
					if (!filled[i]) {
						url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url, "s240"));
						// Not cached yet: the slot is left with its spinner, and a download is
						// scheduled after the caller's delay.
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}
				} else {
					// 隐藏图片
					handlerHideImage(page, i);
				}
			}
		}
	}

	// 填充数据
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read here, on the UI thread that builds the task, not on the pool.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					// read cache local
					if (!filled[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context, beans
								.get(i).thumbnail);
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}
				} else {
					// 隐藏图片
					handlerHideImage(page, i);
				}
			}
		}
	}

	// 处理显示图片
	void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	// 处理隐藏图片
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	// 取网络数据
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			// 加启动画面，显示progress bar
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * First shows whatever the static category lists hold. If categoryTag has more than one entry
	 * it stops there; otherwise it fetches the category list, merges it into copies, swaps those
	 * in and then downloads each cover, refreshing the list after each one.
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
		protected Boolean doInBackground(Boolean... flag) {
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// 加载分类数据
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// Works on copies, because the static lists back the adapter and must only change
				// on the UI thread.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				// group category
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					// children is kept index-aligned with tags. A new section is
					// always appended to tags, so its index equals children.size() and
					// a new child list is appended to match.
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					// Example: with tags holding one section and children one list, incoming
					// sections A, B, A give A index 1 (new list added), B index 2 (new list
					// added), and then A index 1 again, reusing its list.
					if (posi < children.size()) {
						cates = children.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// 显示分类
				publishProgress(SHOW_CATEGORY);
				// 下载图片，完成后更新view
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// These local entries have no cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(
								context, url);
						if (bitmap != null) {
							// The category object is the same one the swapped-in static lists
							// hold, so notifyDataSetChanged picks up the new cover.
							ac.setBitmap(bitmap);
							// 更新分类数据
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... data) {
			switch (data[0]) {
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
				// The section gallery is shown only when there are more than two sections.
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
			}
		}
	}

	// 加载单张图片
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
					// Local index is (page - 1) * 4 + slot; for example, page 3 slot 1 is index 9,
					// which needs at least 10 photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s240");
					break;
				}
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						if (!viewGroup.isOutWillLoadPageRange(page)) {
							handlerShowImage(page, position, bitmap);
						} else {
							// 超出预加载页范围，直接回收
							bitmap.recycle();
							bitmap = null;
						}
					}
				}
			}
		}
	}

	// 加载图片信息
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
				// load date and caching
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
	 * Computes pageCount for the current status, builds the picker labels and jumps to page 1. A
	 * count of zero instead triggers the status's "no data" dialog through handler.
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
				// Only positive counts are cached, so a failed count is fetched again next time.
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
					// Rounds up to whole pages of four: 9 photos give 8 / 4 + 1 = 3 pages, and 8
					// give 7 / 4 + 1 = 2.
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
				// Publishing progress moves jumpToPage onto the UI thread.
				publishProgress(0);
			} else {
				// Posted to handler, so the no-data dialog is shown on the UI thread.
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... result) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	// handler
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
				msg = handler.obtainMessage();
				msg.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:// 关闭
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
	 * Loads the server settings and stores the share texts. When a positive alert time is set, it
	 * caches the recommended app's icon, waits that many seconds and checks whether the app is
	 * installed. onPostExecute posts a notification only for NEED_INSTALL or NEED_UPDATE.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int NEED_UPDATE = 2;
		final static int ALREADY_INSTALL = 1;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// google analytics
			tracker.trackEvent("sys", // Category
					"Open app", // Action
					"Open Application:" + DalvonixApp.APPNAME, // Label
					-1); // No Value
			// 从服务器取记录 公共提示到本机
			HttpUtils.requestXML("http://status.wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
			}
			// A zero or negative alert time turns the recommendation off.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			// 缓存图片
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result
					.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}
			// 显示广告等待时间
			try {
				// The alert time is in seconds; e.g. 30 sleeps 30000 ms. It runs on the task's
				// background thread, so the UI is not blocked.
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, and that
				// exception is what selects NEED_INSTALL.
				getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}

		@Override
		protected void onPostExecute(Integer data) {
			switch (data) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				// 获取系统服务获得后的 NotificationManaer 对象
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// 自定义 Recent的显示信息
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				// 载入 notification
				// 的布局和设置图标
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				// 设置图标
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this, prop
										.getRecommend_app_icon()));
				// 设置标题
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				// 设置信息
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				// Auto-cancel removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The referrer value is percent-encoded (%3D for =, %26 for &), so it stays one
				// query parameter of the store link.
				StringBuffer sb = new StringBuffer("http://market.android.com/details");
				sb.append("?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb
						.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				// 点击通知时打开的市场页面地址
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// 在状态栏显示信息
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
}
