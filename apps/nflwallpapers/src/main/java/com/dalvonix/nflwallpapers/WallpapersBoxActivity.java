/*
 * Shows a paged grid of wallpaper thumbnails, four per page, drawn either from remote lists or
 * from the local favorites and history database, with a category list on the other side of a
 * ViewFlipper. changeAppStatus stores the mode on the app object, then LoadPageCountTask works out
 * pageCount and jumps to page 1. The pager callbacks recycle three page views and call
 * checkPageFill for the current page and its two neighbours. Filling runs on the app's pool:
 * FillViewTask and FillViewWithLocalDataTask read cached files, LoadImageListThread fetches lists
 * and LoadImageThread downloads thumbnails. Every view change goes back through imageHandler on
 * the main thread, where it finds its ImageView by a "<page>_<index>_off" tag. The status, the
 * static caches and the runUrls set are shared between the main thread and these tasks, while a
 * launch task may post a recommendation notification and a timer prunes cached files.
 */
package com.dalvonix.nflwallpapers;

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
import com.dalvonix.nflwallpapers.adapter.MyAdapter;
import com.dalvonix.nflwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.nflwallpapers.data.DalvonixCategory;
import com.dalvonix.nflwallpapers.data.DalvonixProp;
import com.dalvonix.nflwallpapers.data.DalvonixWallpaper;
import com.dalvonix.nflwallpapers.ui.MyViewGroup;
import com.dalvonix.nflwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.dalvonix.nflwallpapers.util.HttpUtils;
import com.dalvonix.nflwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnScreenChangeListener so that MyViewGroup reports page turns, jumps and taps back
 * here, and OnClickListener for every button that initView registers.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
	private DalvonixApp app;
	/**
	 * Ids passed to showDialog and built in onCreateDialog; FLINISH_APP is also used as a message
	 * code on handler.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Each of these stays null until onCreateDialog first builds it; handler's HIDE_DIALOG branch
	 * reads them to close the empty-list dialog.
	 */
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	public AlertDialog dialog_no_data;
	/**
	 * Shown from LoadPageCountTask.onPreExecute and dismissed in its onPostExecute.
	 */
	public ProgressDialog dialog_load_data;
	MyViewGroup viewGroup;
	/**
	 * Cancelled in onDestroy; startJob schedules the cache monitor on it.
	 */
	Timer timer = new Timer();
	/**
	 * Values handed to app.setUrlType to pick the popular, latest or random listing.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * The activity itself, kept so that inner classes and pool tasks can pass a Context to
	 * DalvonixTools.
	 */
	private Context context;

	// 刷新图片
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				// arg1 carries the page and arg2 the slot index, as set in willLoadImage.
				int page = msg.arg1;
				//
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					// LoadImageThread repeats the range check on its own thread, after the
					// download as well as before it.
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
			}
				break;
			case DalvonixApp.SHOW_IMAGE: {
				// 显示图片
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			}
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};
	/**
	 * Set by LoadPageCountTask on its background thread; 0 after a local list came back empty or a
	 * remote count failed.
	 */
	public int pageCount; // 当前页count
	public Animation fade_in;
	public Animation fade_out;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private TextView btn_page;
	public static EditText searchtext;
	private LinearLayout view_menus;
	private ProgressBar press_load_category;
	private RelativeLayout searchview;
	private ExpandableListView catelist;
	private Gallery categallery;
	/**
	 * Labels for the page-jump dialog, rebuilt whenever a positive pageCount is loaded.
	 */
	private String[] pagenum;
	/**
	 * Holds the wallpaper grid and the category list; the tags button, btn_home and a category
	 * pick each call showNext.
	 */
	private ViewFlipper viewFlipper;
	public RelativeLayout view1, view2;
	/**
	 * Gate for finish(): it is set to true only by the two exit dialogs, just before they call
	 * finish again.
	 */
	private boolean isflinish = false; // 是否flinish
	public GestureDetector mGestureDetector;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	GoogleAnalyticsTracker tracker;// 统计

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance(); // 获取单一实例
		tracker.start("UA-XXXXXXXX-X", this); // 设置用户ID
		app = (DalvonixApp) this.getApplication();
		// Window features must be requested before setContentView, or Android throws when content
		// is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
		setContentView(R.layout.wallpaperbox);
		// 初始化数据
		initView();// 初始化控件
		initAdView();
		initAnimation();
		initMainView();
		// 开始访问网络
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);// 从网络中获取数据
	}

	/**
	 * The status is stored on app, and the rest of the screen branches on it: 1 start, 2 search, 3
	 * favorites, 4 history, 5 reload the remote list. An empty query still sets status 2.
	 */
	private void changeAppStatus(int status) {
		// An empty query returns here, before the stored status changes, so the previous listing
		// and mode stay as they were.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The switch below runs even when the status is unchanged, so choosing the same mode again
		// reloads it.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// Status 1 always restarts from the latest list at the default URL.
			app.setUrlType(LATEST); // 从最新开始
			// Launch resets both the list type and the URL, dropping any category picked before.
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", "Search", searchtext.getText()
						.toString(), 0);
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses the search field's window token to close the soft keyboard before the
				// dialog appears.
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
						0);
				// 3 is not one of the tab ids, so this takes the default branch and unselects all
				// three tabs.
				buttonCheck(3);
				// LoadPageCountTask reads the status just set to decide between a remote count and
				// a local list; its integer argument is not read.
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// 从网络中获取数据
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The tab highlight is left alone here, because the callers set it before choosing
			// this status.
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * With no active network, the only way out is a dialog whose OK sets isflinish and closes the
	 * activity. Otherwise it starts the cache monitor (first run after 60 s, then every 60 s) and
	 * both loading tasks.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null active network means no connection; nothing is scheduled or loaded in that case.
		if ((connec.getActiveNetworkInfo() == null)) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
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
			// The monitor first runs 60000 ms after launch and then every 60000 ms, on the timer's
			// own thread.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			// Runs alongside the page count; its result only affects the share menu and the
			// recommendation notification.
			new InitAppTask().execute(0);// 检测是否由提示窗口
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Sends any queued tracking events before the tracker is stopped.
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Stops the cache monitor so it no longer runs once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 游标到指定页
	 * 
	 * @param page
	 */
	void jumpToPage(int page) {
		// page is 1-based while initPage and addChild take a 0-based index. For jumpToPage(1),
		// children for pages 0, 1 and 2 are inflated and screen 1 is shown, so the middle child
		// holds the visible page.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Slot tags read "<page>_<index>_off" until a bitmap is shown. After that the tag ends in
	 * "_on", so later show or hide calls for that slot find nothing.
	 */
	private void onHideImage(int page, int index) {
		// Both the image and its spinner must still carry "_off" tags; a slot already filled is
		// not found and is left untouched.
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + index + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + index + "_off");
		// The hidden slot keeps its "_off" tag, so a later show message for it can still fill it.
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			// Hides a slot beyond the end of a short page.
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * A null bitmap clears the image and leaves the spinner showing.
	 */
	private void onShowImage(int page, int index, boolean discolor, Bitmap bitmap) {
		// The discolor flag comes from the caller; this method branches on bitmap itself.
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + index + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + index + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				// The spinner is hidden first, so it is not left over the finished image.
				imageview.setImageBitmap(bitmap);
				// The "_on" tag makes the fill tasks skip this slot; setImageTag resets it to
				// "_off" when the view is reused for another page.
				imageview.setTag(page + "_" + index + "_on");
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Six consecutive ids from Menu.FIRST, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Returning true is what makes the menu appear.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu
				.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu
				.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu
				.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu
				.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// 启动market
			Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		case MENU_SEARCH:
			// The search bar takes the place of the paging controls and the tab bar while it is
			// open.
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
			// This case breaks instead of returning, so the result comes from the superclass call
			// at the end.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// Sharing is offered only when a share title was loaded.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				// A plain-text ACTION_SEND lets the user choose any app that can share the title
				// and description.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				sendIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 加载图片
	private void willLoadImage(int page, int posi, int time) {
		// The message comes from the handler's pool; after the delay, imageHandler rechecks the
		// page range before queueing the download.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time); // 延时加载图片
	}

	// 动画
	public void initAnimation() {
		// 动画
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// Fading in hides the menu button and page label at the start and reveals the tab bar at
		// the end; the visibility checks make a second start while the bar is open change nothing.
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

		// Fading out swaps back: the tab bar goes and the menu button and page label return, but
		// only if the bar was open.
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
			// 检查是否已经加载
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// The tab is highlighted before the reload so the highlight matches the list being
			// fetched.
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			// The URL type is set before status 5 because LoadPageCountTask builds its URL from
			// it; the current category URL is kept.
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
			// The empty-query check inside changeAppStatus turns a blank search into a toast.
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			// The tab bar fades in; the listener on fade_in makes it visible when the animation
			// ends.
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:// 跳页
			// which is the 0-based index into pagenum, so the first item jumps to page 1.
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book).setItems(pagenum,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 到指定页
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
	 * Short toast used for user-facing warnings such as the empty search.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Binds every control and registers this activity as click listener; it must run before
	 * anything reads these fields.
	 */
	private void initView() {
		view_menus = ((LinearLayout) findViewById(R.id.view_menus));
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
		// Tapping a category flips back to the grid and then starts the matching mode.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// groupPosition indexes categoryChild in step with categoryTag.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(
						childPosition);

				// The local lists are picked by exact title match.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				} else {
					// URL and type must be set before status 5, which reads them.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}

				// Returning false reports the click as not consumed.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// The gallery and the expandable list are both built from categoryTag, so a gallery
		// position is also a group index for setSelectedGroup.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	/**
	 * Highlights the chosen tab with white text and a select background and resets the other two
	 * to black text and unselect backgrounds; any other id, such as 3, resets all three.
	 */
	void buttonCheck(int viewid) {
		switch (viewid) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;

		}
	}

	/**
	 * Runs on the main thread, so LoadPageCountTask can post here from its background thread. Here
	 * FLINISH_APP means "no pages": it shows the empty dialog for the current status, then code 4
	 * two seconds later dismisses it and flips back or refocuses the search box.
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
					// 没有历史记录
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					// 重新刷新没有数据
					showDialog(NO_DATA);
					break;
				default:
					break;
				}
				// The hide message is sent 2 * 1000 = 2000 ms later on this same handler.
				msg1 = this.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				this.sendMessageDelayed(msg1, 2 * 1000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// The branch depends on the status at the moment the hide message arrives.
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// These dialog fields stay null until onCreateDialog has built them;
					// showDialog reuses that instance, so dismissing the field closes the dialog
					// that is on screen.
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
	 * 不是主动关闭程序
	 */
	@Override
	public void finish() {
		// Back and any other finish call first go through the confirmation dialog; its OK sets the
		// flag and calls finish again, which then closes the database helper and really finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);

		}
	}

	/**
	 * The ad config expires after 1000*60*5 = 300000 ms. The 320x52 dp box is rounded to pixels:
	 * at density 1.5 it becomes 480x78.
	 */
	public void initAdView() {
		// 设置间隔时间
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// 测试广告
		AdWhirlTargeting.setTestMode(false);
		// 创建adwhirllayout 传入主Activity和Appkey
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 按屏幕密度换算广告的宽和高
		final float DENSITY = getResources().getDisplayMetrics().density;
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		// 设置位置为屏幕底部居中
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		// With ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL, the ad sits at the bottom centre of the
		// root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		// 添加广告到layout
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		// Requests a redraw so the newly added ad view is laid out and drawn.
		layout.invalidate();
	}

	// dialog
	protected Dialog onCreateDialog(int id) {
		// Called once per id by showDialog; later calls reuse the dialog built here. An unknown id
		// returns null.
		AlertDialog dialog;
		switch (id) {

		case ALERT_LOAD_DATA:

			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			// Indeterminate, because the count task reports no progress.
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so back closes the spinner while the task keeps running.
			dialog_load_data.setCancelable(true);

			dialog = dialog_load_data;
			break;

		case NO_DATA:
			this.dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			// OK sets isflinish and calls finish again, which now closes the database and ends the
			// activity; Cancel just dismisses.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			this.dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			this.dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			this.dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			// Accepting the licence text opens UploadActivity; cancelling only closes the dialog.
			dialog = new AlertDialog.Builder(this)
					// 设置对话框标题
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					// 设置一个Positive类型的按钮,并添加监听事件
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent it = new Intent(context, UploadActivity.class);
									startActivity(it);
								}
							})

					// 设置一个Negative类型的按钮,并添加监听事件
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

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
	 * 主显示页附属函数
	 */
	private void initMainView() {
		// The pager must be bound before any page count loads, since jumpToPage and the callbacks
		// below use it.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		// 绑定滚动事件
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Four slots per page. Slot j's tag index equals j, and the local page count divides by 4 to
	 * match.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	/**
	 * Same order as imageViewIds, so index j pairs each image with its spinner.
	 */
	static final int[] progressBarIds = new int[] { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	/**
	 * Inflates three page views, tagged pageIndex, pageIndex+1 and pageIndex+2, in child order.
	 */
	public void addChild(int pageIndex) {
		// Views are inflated without a parent and appended, so child order follows page order.
		for (int i = pageIndex; i < pageIndex + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Puts one child back into the loading state for pageIndex: empty image, "_off" tags, spinner
	 * visible.
	 */
	private void setImageTag(View view, int pageIndex) {
		// Example: page 2 gives the view tag "view2", and slot 3 gets "2_3_off" and "pb_2_3_off".
		view.setTag("view" + pageIndex);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(pageIndex + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + pageIndex + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScreenChange(int currentScreen, boolean left) {
		// Only logs; paging work happens in quickScreen and the scroll callbacks.
		AWLog.i("page:" + currentScreen + ">>isNext:" + left);
	}

	@Override
	public void quickScreen(int currPage, int maxPage) {
		// The label reads current over total, such as "3/12".
		btn_page.setText(currPage + "/" + pageCount);

		// After a jump all three children are stale, so each is retagged for the previous, current
		// and next page.
		setImageTag(viewGroup.getChildAt(0), currPage - 1);
		setImageTag(viewGroup.getChildAt(1), currPage);
		setImageTag(viewGroup.getChildAt(2), currPage + 1);

		// The current page fills at once, the next after 500 ms and the previous after 1000 ms, so
		// forward pages come first.
		checkPageFill(currPage, 0);
		// 前置页面填充
		checkPageFill(currPage - 1, 1000);
		checkPageFill(currPage + 1, 500);
	}

	@Override
	public void scrollToNext(int currPage, int maxPage) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + currPage + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}

		// Before this call the children held currPage-2, currPage-1 and currPage; child 0 is
		// retagged as currPage+1 and moved to the end, giving currPage-1, currPage and currPage+1
		// in order.
		btn_page.setText(currPage + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, currPage + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(currPage, 0);
		// 前置页面填充
		checkPageFill(currPage - 1, 2000);
		// The next page is loaded after 1000 ms and the one left behind after 2000 ms.
		checkPageFill(currPage + 1, 1000);
	}

	@Override
	public void scrollToPrev(int currPage, int maxPage) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}

		AWLog.i("page:" + currPage + ">>isPrev");
		btn_page.setText(currPage + "/" + pageCount);
		// Mirror of scrollToNext: child 2 held currPage+2, is retagged as currPage-1 and moved to
		// the front.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, currPage - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(currPage, 0);
		// 前置页面填充
		checkPageFill(currPage - 1, 1000);
		// Here the previous page, the direction of travel, is loaded first.
		checkPageFill(currPage + 1, 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int currentPage) {
		// index stays -1 for any other status, and then no viewer is opened.
		int index = -1;
		List<String> data;

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// A remote tap counts only once the page's list is cached; a tap on a page that is
			// still loading is ignored.
			if (DalvonixApp.cache.containsKey(app.currURL(currentPage))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(currentPage));
				if (beans != null && beans.size() > 0) {
					// 获取点击到了哪个位置
					index = DalvonixTools.get4Position(e.getX(), e.getY());
					// get4Position maps the tap to a slot; a slot beyond a short last page has no
					// wallpaper.
					if (index >= beans.size()) {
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
			if (currentPage > pageCount) {
				return;
			}
			// The list is cut for this page from the local photos stored by LoadPageCountTask.
			data = app.createCurrPageData(currentPage);
			// 获取点击到了哪个位置
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= data.size()) {
				return;
			}

			break;
		}
		if (index >= 0) {

			// PhotoActivity receives the slot, the page and the page count as extras.
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
			// 数据放入
			i.putExtra("position", index);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currentPage);
			startActivity(i);
		}
	}

	/**
	 * 检测页面填充情况
	 * 
	 * @param currPage
	 */
	void checkPageFill(int currPage, int time) {
		// Pages outside the pager's range are skipped, so neighbour calls at either end do
		// nothing.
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
				// Built here on the main thread and handed to the task, which then only reads
				// files.
				List<String> data = app.createCurrPageData(currPage);
				// 填充加载
				app.tpe.execute(new FillViewWithLocalDataTask(currPage, data, time));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * With no cached list, the four slots are cleared and the list is fetched; a cached list is
	 * drawn directly.
	 */
	private void fetchRemote(int currPage, int time) {
		// app.getCacheData returns the cached list for this page, or null when it has not been
		// fetched.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
		if (beans == null) {
			for (int i = 0; i < imageViewIds.length; i++) {
				// 隐藏所有数据
				onShowImage(currPage, i, true, null);
			}
			// 填充加载
			app.tpe.execute(new LoadImageListThread(currPage, time));
		} else {
			app.tpe.execute(new FillViewTask(currPage, beans, time));
		}
	}

	/**
	 * Runs on the pool and reads only the disk cache. A slot already tagged "_on" is left alone; a
	 * cache miss posts null (spinner stays) and schedules a download after time ms.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		/**
		 * One entry per slot; a non-null entry marks a slot already showing its image.
		 */
		private ImageView[] onViews = new ImageView[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the "_on" lookups read the view tree here.
			for (int i = 0; i < onViews.length; i++) {
				onViews[i] = (ImageView) viewGroup.findViewWithTag(page
						+ "_" + i + "_on");
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < imageViewIds.length; i++) {
				// Slots beyond a short list are hidden, such as slot 3 on a page whose list has
				// three wallpapers.
				if (i < beans.size()) {
					ImageView imageView = onViews[i];
					if (imageView == null) {
						// Reads only the file cached for this thumbnail; a miss leads to a delayed
						// download.
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if (bitmap == null) {
							handlerShowImage(page, i, null); // 设置空
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}
				} else {
					// 隐藏
					handlerHideImage(page, i);
				}
			}
		}

	}

	/**
	 * Safe to call from any thread: the message is handled on the main thread by imageHandler.
	 */
	void handlerShowImage(int page, int index, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = index;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * Used for slots past the end of a short list.
	 */
	void handlerHideImage(int page, int index) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = index;
		msg.sendToTarget();
	}

	/**
	 * 加载本地文件任务
	 * 
	 * 
	 */
	class FillViewWithLocalDataTask implements Runnable {

		private int page;
		private List<String> beans;
		private int time;

		private ImageView[] onViews = new ImageView[4];

		/**
		 * Constructed in checkPageFill on the main thread, so the "_on" lookups read the view tree
		 * before the task reaches the pool.
		 */
		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < onViews.length; i++) {
				onViews[i] = (ImageView) viewGroup.findViewWithTag(page
						+ "_" + i + "_on");
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < imageViewIds.length; i++) {
				if (i < beans.size()) {
					ImageView imageView = onViews[i];
					// 可以加载
					if (imageView == null) {
						String url = beans.get(i);
						// The same reDoUrl argument is used in LoadImageThread, so the file read
						// here is the one that thread cached.
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil
								.reDoUrl(url, "s240"));

						if (bitmap == null) {
							handlerShowImage(page, i, null); // 设置空
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}

				} else {
					// 隐藏
					handlerHideImage(page, i);
				}
			}
		}

	}

	/**
	 * 加载任务
	 * 
	 * 
	 */

	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// 索引是否误差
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
					// The index is page-relative: page 3, slot 1 is photo (3-1)*4+1 = 9, so the
					// list needs at least ten entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),
							"s240");
					break;
				default:
					break;
				}

				// runUrls keeps the same URL from downloading twice at once. A request that finds
				// its URL already running is dropped, not queued.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					// Downloads and stores the image, returning the bitmap or null on failure.
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);

					// 索引是否误差
					if (bitmap != null) {
						// 索引是否误差
						if (viewGroup.isOutWillLoadPageRange(page)) {
							// The page has left the loaded range, so the bitmap is freed now and
							// not posted.
							bitmap.recycle();
						} else {
							// 显示图片
							handlerShowImage(page, position, bitmap);
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches a page's list and caches it by URL, then schedules each filled slot and hides the
	 * rest. A null or empty result posts nothing, so the cleared slots keep their spinners.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {
			// The list URL for this page, which is also the key used in the cache and by
			// onSingleTapUp.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				// 静止后台访问 (不存在后台访问)
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					// Later fills and taps for this page find the list here and skip the network.
					DalvonixApp.cache.put(url, result);
					for (int i = 0; i < imageViewIds.length; i++) {
						if (i < result.size()) {
							// Each filled slot goes through imageHandler after time ms, and the
							// range is checked again there.
							willLoadImage(page, i, time);
						} else {
							handlerHideImage(page, i);
						}
					}
				}
			}
		}
	}

	// 初始化app
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes returned by doInBackground and handled in onPostExecute.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// 统计
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
			// A null result means the properties could not be loaded, and nothing else is set.
			DalvonixProp result = DataCenter.loadAppProp();

			if (result == null) {
				return NET_ERROR;
			} else {
				// Share title and description feed the share menu item, which stays inert until
				// they are set.
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// A non-positive delay turns the recommendation off.
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				} else {
					// The icon is cached first because onPostExecute reads it back from that cache
					// for the notification.
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result
							.getRecommend_app_icon());
					if (bitmap == null) {
						return NET_ERROR;
					}

					try {
						// 等待
						Thread.sleep(result.getRecoment_alert_time() * 1000L);
					} catch (InterruptedException e) {
						// An interruption only logs and goes on to the install check.
						e.printStackTrace();
					}
					// 提示
					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// which is what selects NEED_INSTALL.
						getPackageManager().getPackageInfo(result.getRecommend_app(),
								0);
						return ALREADY_INSTALL;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						return NEED_INSTALL;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");// 统计弹出广告
				// Read back from the app object, where doInBackground stored it.
				DalvonixProp prop = app.getProp();

				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert,
						prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop
								.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop
						.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				// 响应方式
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				// Inside the referrer value, "%3D" and "%26" are "=" and "&" escaped, so the whole
				// utm string stays one query parameter.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				// The tap opens the store listing built above through a PendingIntent with request
				// code 0.
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// A fixed notification id means a later alert replaces the earlier one.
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
	};

	/**
	 * 获得当前页数
	 * 
	 * 
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		protected void onPreExecute() {
			// The spinner is shown on the main thread before the background count begins.
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Page 0 gives the URL used for the page count.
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
				// The status (3 or 4) picks favorites or history. The list is stored so
				// createCurrPageData can cut it into pages.
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),
						null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give 8/4+1 = 3 pages and 8 give
					// 7/4+1 = 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					// Zero sends the FLINISH_APP message below, which shows the empty-list dialog.
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				// Example: three pages give the labels "<page> 1", "<page> 2" and "<page> 3",
				// where "<page>" is the localised page string.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// jumpToPage touches views, so it runs via onProgressUpdate on the main thread.
				publishProgress(0);
			} else {
				// Zero pages route to handler, which shows the dialog for the current status on
				// the main thread.
				handler.sendEmptyMessage(FLINISH_APP);
			}
			// The result is always true; onPostExecute only dismisses the spinner.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			// The user may already have closed the cancelable spinner, so it is dismissed only if
			// still showing.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}

	/**
	 * Tag and child lists must stay index-aligned: section i in categoryTag owns
	 * categoryChild.get(i). More than one tag is treated as already loaded.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes for onProgressUpdate, in publishing order: bind existing lists, bind
		 * merged lists, redraw after a cover arrives.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tagList;
		private ArrayList<ArrayList<DalvonixCategory>> childList;

		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; onPostExecute hides it again.
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Published first, so the list binds to whatever sections already exist while the
			// fetch runs.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			if (DalvonixApp.categoryTag.size() > 1) {
				// 拥有缓存
				return true;
			}
			// A null or empty result leaves the shared lists as they were.
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The sections are gathered in copies; SHOW_CATEGORY puts them into the shared
				// lists on the main thread, where the list adapter reads them.
				tagList = new ArrayList<String>(DalvonixApp.categoryTag);
				childList = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> cs : DalvonixApp.categoryChild) {
					childList.add(new ArrayList<DalvonixCategory>(cs));
				}
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					// Sections keep first-seen order. With empty lists and items in sections A, B,
					// A, tagList becomes [A, B] and the third item joins child list 0.
					if (!tagList.contains(section)) {
						tagList.add(section);
					}
					// 获取位置
					int posi = tagList.indexOf(section);
					ArrayList<DalvonixCategory> cates = null;
					// A new section is appended to tagList and its list to childList together, so
					// posi equals childList.size() exactly when the list is new.
					if (posi < childList.size()) {
						cates = childList.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childList.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// 绑定
				publishProgress(SHOW_CATEGORY);

				// Covers are fetched one at a time after the lists are bound, and each success
				// triggers one redraw.
				for (int i = 0; i < childList.size(); i++) {
					ArrayList<DalvonixCategory> acs = childList.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// The local Favorites and History entries have no cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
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
			// Updates run on the main thread in the order they were published.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				// The shared lists are replaced in place, so adapters holding them see the merged
				// sections.
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tagList);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childList);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery strip is shown only with more than two sections.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// myAdapter is set by the SHOW_DEFAULT_CATEGORY update, which is published first;
				// updates arrive in order on the main thread.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}
			// 默认分类和分类加载后都重新绑定列表
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);

			// Every section is expanded so all categories are visible at once.
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	};

	/**
	 * 缓存监控器
	 * 
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			// fileList lists the app's private files; this runs on the timer thread.
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String s : files) {
					// Files whose names start with "cate_" are neither counted nor deleted.
					if (!s.startsWith("cate_")) {
						count++;
					}
				}
				// Above ten other files, all of them are deleted: eleven files are all removed,
				// while ten are kept.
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
