/*
 * Shows wallpaper thumbnails four to a page in a pager that keeps three page views. The pages come
 * either from a remote listing (the launcher default, a search, or a category in latest, popular
 * or random order) or from the local favorites or history in the database. The status kept on the
 * shared app object picks the source: changeAppStatus sets it, LoadPageCountTask finds the page
 * count and calls jumpToPage, and the pager's scroll callbacks retag the recycled views and call
 * checkPageFill. Fill tasks on the app's thread pool read cached images or schedule downloads, and
 * their results return to the main thread as handler messages matched to slot views by tags of the
 * form "page_slot_off" or "page_slot_on". The activity also shows a category list in another
 * ViewFlipper child, an ad banner, a recommended-app notification and an exit confirmation.
 */
package com.dalvonix.snowwallpapers;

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
import com.dalvonix.snowwallpapers.adapter.MyAdapter;
import com.dalvonix.snowwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.snowwallpapers.data.DalvonixCategory;
import com.dalvonix.snowwallpapers.data.DalvonixProp;
import com.dalvonix.snowwallpapers.data.DalvonixWallpaper;
import com.dalvonix.snowwallpapers.ui.MyViewGroup;
import com.dalvonix.snowwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;
import com.dalvonix.snowwallpapers.util.HttpUtils;
import com.dalvonix.snowwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles its own view clicks and the pager's screen callbacks. Dialog ids, handler message codes
 * and menu ids are plain ints, and FLINISH_APP serves twice: as a dialog id it is the exit
 * confirmation, and as a message to handler it means that a listing has no data.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {

	/**
	 * The single background timer that runs CacheFileMonitorTimer; onDestroy cancels it, so no run
	 * follows the activity's end.
	 */
	Timer timer = new Timer();

	/**
	 * Parallel with progressBarIds: slot j of a page view uses imageViewIds[j] for its picture and
	 * progressBarIds[j] for its spinner, and the four entries match the four thumbnails per page.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };

	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	MyViewGroup viewGroup;

	private TextView latestbutton;
	private TextView popularbutton;
	private TextView randombutton;
	private ProgressBar press_load_category;

	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private ImageButton searchbutton;
	/**
	 * Static, and assigned in initView each time an instance is created; changeAppStatus reads its
	 * text to refuse an empty search.
	 */
	public static EditText searchtext;
	private RelativeLayout searchview;
	private LinearLayout view_menus;
	private ImageView showmenu;
	private TextView btn_page;

	public Animation fade_in;
	public Animation fade_out;

	public GestureDetector mGestureDetector;

	public RelativeLayout view1;
	public RelativeLayout view2;
	private ViewFlipper viewFlipper;

	private Context context;

	/**
	 * Page count of the current listing. LoadPageCountTask writes it on its worker thread, and the
	 * main thread uses it for the page label, for the photo screen extras and as the bound for
	 * local listings; it is 0 after an empty local listing.
	 */
	public int pageCount;

	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_APP = Menu.FIRST + 1;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds the dialog for each one.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Sort keys handed to app.setUrlType by the three sort tabs, and by the launcher and category
	 * paths, which reset the sort to latest.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";

	/**
	 * 带进度条的载入数据dialog
	 * */
	public ProgressDialog dialog_load_data;
	/**
	 * 服务器无数据提示
	 * */
	public AlertDialog dialog_no_data;
	/**
	 * 搜索无数据提示
	 * */
	public AlertDialog dialog_no_search_data;
	/**
	 * 获取favorite无数据提示
	 * */
	public AlertDialog dialog_no_favorite_data;
	/**
	 * 获取history无数据提示
	 * */
	public AlertDialog dialog_no_history_data;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// Started before any status change, because changeAppStatus and InitAppTask call
		// trackEvent on this tracker, and onDestroy stops it.
		tracker.start("UA-00000000-0", this);

		app = (DalvonixApp) getApplication();

		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);

		initView();

		initAdView();

		initAnimation();

		this.initMainView();

		// Runs after initView and initMainView because it reads the search box and the tabs and,
		// through the tasks it starts, the pager.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);

	}

	/**
	 * Status: 1 initial load, 2 search, 3 favorites, 4 history, 5 category
	 * or sort reload.
	 */
	private void changeAppStatus(int newStatus) {

		// An empty search only shows a toast; the status and the shown listing stay as they are.
		if (newStatus == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}

		// The status lives on the shared app object, where the tasks, the handlers and the cache
		// monitor read it; choosing the status that is already current still reloads below.
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:

			// The launcher listing always starts as the latest sort of the default URL, whatever
			// was chosen before.
			app.setUrlType(LATEST);
			app.setCurrUrl(this.getString(R.string.default_url));

			startJob();

			break;

		case DalvonixApp.APP_STATUS_SEARCH:

			tracker.trackEvent("Clicks", "Search", searchtext.getText()
					.toString(), 0);

			// 点击后 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);

			// no tab id: clears the highlight of all sort tabs
			buttonCheck(3);
			// LoadPageCountTask reads the search status just set and therefore counts pages
			// remotely.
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
		// Category reloads come from a sort tab or from a category choice, and both have already
		// set the sort, the tab highlight and, for a category, the URL, so only the page count is
		// reloaded here.
		case DalvonixApp.APP_STATUS_CATEGORY:

			new LoadPageCountTask().execute(0);

			break;
		}

	}

	private DalvonixApp app;
	private boolean isflinish = false;

	/**
	 * Runs only for the launcher status. With no active network it shows a dialog whose button
	 * sets isflinish first and so exits without the exit confirmation. With a network it starts
	 * the cache monitor and the page count and startup tasks, which run in parallel.
	 */
	private void startJob() {

		// 首先检查网络状态
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
			this.tracker.dispatch();

			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first run comes one minute after start, then one every minute.
			timer.schedule(task, 60 * 1000, 60 * 1000);

			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}

	}

	/**
	 * Runs on the timer thread. It counts the app's private files whose names do not start with
	 * "cate_"; when there are more than 10 of them it deletes every one of them under any of the
	 * five known statuses, and it never touches "cate_" files. Example: 14 files, 3 of them
	 * "cate_", give a count of 11, so all 11 are removed; 13 files with 3 "cate_" give 10, and
	 * nothing is removed.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			String[] fileList = fileList();
			if (null != fileList && fileList.length > 0) {

				AWLog.i("curr cache file count :" + fileList.length);

				int count = 0;
				for (String name : fileList) {
					if (!name.startsWith("cate_")) {
						count++;
					}
				}

				if (count > 10) {
					for (String fileName : fileList) {
						if (!fileName.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY: {
								deleteFile(fileName);

							}
								break;

							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY: {
								deleteFile(fileName);
							}
								break;

							default:
								break;
							}
						}

					}
				}

			}
		}
	}

	public void onDestroy() {
		super.onDestroy();

		// Sends the tracker's pending events before stopping it, then cancels the timer so the
		// cache monitor stops with the activity.
		this.tracker.dispatch();
		this.tracker.stop();
		AWLog.i("onDestory...");

		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Rebuilds the pager around a 1-based page. addChild(page - 1) tags the three children for
	 * pages page-1, page and page+1, so the target is the middle child, the same layout
	 * quickScreen and the scroll handlers keep. Clearing the old children first keeps the count at
	 * three.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, this.pageCount);

		viewGroup.removeAllViews();

		addChild(page - 1);

		viewGroup.jumpToScreen(page);
	}

	/**
	 * Used for slots beyond the end of a page's list. The lookup is by the "_off" tag, so a slot
	 * that already shows an image is left alone, and nothing changes unless both the image and the
	 * spinner are found.
	 */
	private void onHideImage(int page, int posi) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");

		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * With a bitmap it hides the spinner and retags the image "_on", which makes the fill tasks
	 * skip the slot and keeps later "_off" lookups from finding it. Without a bitmap it only
	 * clears the image, and the spinner keeps running while a download is pending.
	 */
	private void onShowImage(int page, int posi, boolean unloadImage,
			Bitmap bitmap) {

		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");

		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + posi + "_on");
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

		// Shows the search bar in place of the page button, the menu toggle and the tab bar; the
		// search itself starts from the search button's click.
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

		// Shows the upload notice, whose OK button opens UploadActivity; this case leaves the
		// switch and returns the superclass result.
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;

		case MENU_SHARE:
			// The share texts are set by InitAppTask, and until it has stored them this item does
			// nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				// 调用系统方法进行分享
				startActivity(shareIntent);
			}
			return true;

		case MENU_PREFERENCES:
			Intent it_ = new Intent(this, SettingActivity.class);
			startActivity(it_);
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Callable from worker threads, because the message goes to imageHandler on the main thread;
	 * after the delay that handler starts LoadImageThread if the page is still in range. The delay
	 * sets priority: a scroll passes 0 for the current page and 1000 or 2000 ms for its
	 * neighbours.
	 */
	private void willLoadImage(int page, int posi, int duration) {

		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;

		imageHandler.sendMessageDelayed(msg, duration);
	}

	/**
	 * fade_in reveals the tab bar: its start hides the menu toggle and the page button, and its
	 * end makes the bar visible. fade_out reverses this only at its end and only if the bar is
	 * still visible, so a second fade_out changes nothing.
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
				if (view_menus.getVisibility() != View.VISIBLE) {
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
				if (view_menus.getVisibility() == View.VISIBLE) {
					view_menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					btn_page.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	public void onClick(View view) {

		int id = view.getId();
		switch (id) {
		// Starts the category load and flips to the category list at the same moment; the list
		// fills in as the task publishes.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// A sort tab keeps the current URL, changes only the sort, and reloads.
		case R.id.latest:
			buttonCheck(id);
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(id);
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(id);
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
			// The labels come from the last LoadPageCountTask. The chosen index is 0-based, so 1
			// is added to get the page: the third entry opens page 3.
			new AlertDialog.Builder(this).setTitle(
					R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {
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

	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * One label per page, rebuilt by LoadPageCountTask only when the count is positive, so an
	 * empty listing keeps the previous labels.
	 */
	private String[] pagenum;

	private void initView() {

		view_menus = (LinearLayout) findViewById(R.id.view_menus);

		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.btn_home).setOnClickListener(this);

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
		// Choosing a category flips back to the pager first. The group and child positions index
		// DalvonixApp.categoryChild as LoadCategorysTask built it; the titles Favorites and
		// History switch to the local listings, and any other category loads its source URL in the
		// latest sort.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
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
		// Gallery positions match catelist group positions because both adapters are built from
		// DalvonixApp.categoryTag, so selecting a section in the gallery selects the same group in
		// the list.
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
	 * Highlights one of the three sort tabs with white text on the select drawable and shows the
	 * other two in black on the unselect drawables. Any other id, such as the 3 passed for search
	 * and the local listings, clears all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			break;

		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;

		case R.id.random:
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Guards every finish call, including the default back-key handling. While isflinish is false
	 * it only shows the exit confirmation; that dialog's OK sets the flag and calls back here to
	 * close the database helper and really finish. The no-network dialog sets the flag the same
	 * way.
	 */
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Adds the banner in code at the bottom centre of the root layout, sized 320 by 52
	 * density-independent pixels and rounded. At density 1.5 the height is (int)(78 + 0.5) = 78
	 * and the width (int)(480 + 0.5) = 480. The config timeout is five minutes, given in
	 * milliseconds.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 获取设备的density
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// adWhirlLayout的高度
		int LayoutHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				(int) (320 * DENSITY + 0.5f), LayoutHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this only the first time an id is shown, and the activity reuses that
	 * dialog afterwards. The no-data dialogs are kept in fields so the handler can dismiss them
	 * later, and those fields stay null until the dialog is first shown. An id not listed returns
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			// 加载数据。。。 dialog
			dialog_load_data = new ProgressDialog(this);

			dialog_load_data.setMessage(this.getString(R.string.load_data));

			dialog_load_data.setIndeterminate(true);
			// Cancelable, so the back key can close it; onPostExecute also dismisses it when the
			// page count task ends.
			dialog_load_data.setCancelable(true);

			dialog = dialog_load_data;
			break;
		case NO_DATA:
			// 没有数据 dialog
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:

			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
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

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it_ = new Intent(context,
											UploadActivity.class);
									startActivity(it_);

								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Works out the page count for the current status off the main thread. It then builds the page
	 * labels and rebuilds the pager at page 1, or it posts the no-data message. The loading dialog
	 * stays up for the whole task.
	 */
	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {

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

				// The count is taken from page 0's URL and cached per URL. Only positive counts
				// are cached, so a failed or empty lookup is tried again next time.
				String url_ = app.currURL(0);

				if (DalvonixApp.pageCache.containsKey(url_)) {
					pageCount = DalvonixApp.pageCache.get(url_);
				} else {

					pageCount = DataCenter.LoadPageCount(url_);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url_, pageCount);
					}
				}

			}
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {

				// Local listings read the photo list for the current status from the database and
				// store it on the app, where the page lists and the bounds checks in
				// LoadImageThread read it.
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);

				// Rounds up without floating point: 9 photos give 8/4 + 1 = 3 pages, 8 give 7/4 +
				// 1 = 2, and 1 gives 1.
				if (null != localTemp && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);

					// 4 images per page
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}

			}
				break;

			// Other statuses leave pageCount as it was.
			default:
				break;
			}

			// A zero count sends FLINISH_APP to handler, which reads it as "no data" and shows the
			// hint for the status, not the exit confirmation.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress is the route to the main thread here: onProgressUpdate rebuilds
				// the pager at page 1.
				publishProgress(0);
			} else {
				/**
				 * 没有数据
				 * */
				handler.sendEmptyMessage(WallpapersBoxActivity.FLINISH_APP);
			}

			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			// Checked because the field stays null until onCreateDialog first builds the loading
			// dialog.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Loads the app properties from the server and decides whether to suggest a recommended app.
	 * The result code drives onPostExecute: NEED_UPDATE and NEED_INSTALL post a notification, and
	 * the other codes only log.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);

			// 检查推荐应用
			HttpUtils.requestXML("http://status.example/status.php");
			// A null property set counts as a network error. Otherwise the share texts used by the
			// share menu are stored before any recommendation check.
			DalvonixProp ap = DataCenter
					.loadAppProp();// load DalvonixProp from xml
			if (null == ap) {
				return NET_ERROR;
			} else {
				app.setProp(ap);
				app.setShare_app_title(ap.getShare_app_title());
				app.setShare_app_description(ap.getShare_app_description());
				// An alert time of zero or less turns the recommendation off.
				if (ap.getRecoment_alert_time() <= 0) {
					// 不推荐
					return NO_ALERT;
				} else {
					// The icon is cached now so that onPostExecute can read it back with
					// readCategoryImage; if it cannot be fetched, no notification is shown.
					Bitmap bmp = DalvonixTools.cacheCategoryImage(context,
							ap.getRecommend_app_icon());
					if (null == bmp) {
						return NET_ERROR;
					} else {
						// wait a time
						try {
							// Sleeps on the worker thread for the alert time in seconds, so a time
							// of 30 waits 30000 ms before the install check; an interruption only
							// cuts the wait short.
							Thread.sleep(ap.getRecoment_alert_time() * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// check if already install recommend app
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent, and that exception is how a missing install is detected.
							getPackageManager().getPackageInfo(
									ap.getRecommend_app(), 0);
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
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL: {

				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				// 通知栏 提醒
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Built from the custom layout R.layout.notification with auto-cancel, so a tap
				// removes it. The tap opens the store details page of the recommended package with
				// campaign referrer parameters.
				Notification notification = new Notification(R.drawable.icon_alert, // 图标
						prop.getRecommend_app_title(), System
								.currentTimeMillis());

				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());

				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());

				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				StringBuffer buff = new StringBuffer(
						"http://market.android.com/details?id=");
				buff.append(prop.getRecommend_app())
						.append("&referrer=")
						.append("utm_source%3D")
						.append(DalvonixApp.APPNAME)
						.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

				Uri uri = Uri.parse(buff.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);

				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);

				notification.contentIntent = contentIntent;

				// The layout id doubles as the notification id, so a later recommendation replaces
				// this one rather than adding another.
				nm.notify(R.layout.notification, notification);
			}
				break;

			case NET_ERROR:

				AWLog.i("Alert NET err");

				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
			default:
				break;
			}
		}

	}

	/**
	 * Registers this activity as the pager's listener, so the pager drives scrollToNext,
	 * scrollToPrev, quickScreen and onSingleTapUp.
	 */
	private void initMainView() {

		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

	}

	/**
	 * 加载图片
	 * */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int positon) {
			this.page = page;
			this.position = positon;
		}

		/**
		 * Runs on the app's pool. It checks again that the page is still to be loaded and takes
		 * the slot's thumbnail URL from the remote cache or the local list. It then downloads
		 * through cacheImage and posts the bitmap to the main thread, or recycles the bitmap if
		 * the page has left the range in the meantime.
		 */
		public void run() {

			if (!viewGroup.isOutWillLoadPageRange(page)) {

				String url = "";

				switch (app.getStatus()) {

				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {

					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);

					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}

				}
					break;

				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {

					// A load queued for the remote listing may run after a switch to a shorter
					// list.
					List<String> local = app.getLocalPhotos();
					// Example: page 3, slot 1 is photo index (3 - 1) * 4 + 1 = 9, so the list
					// needs at least 10 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					// 获取网址
					List<String> urls = app.createCurrPageData(page);
					url = StringUtil.reDoUrl(urls.get(position), "s240");

				}
					break;

				default:
					break;
				}

				// runUrls holds the URLs being downloaded. A URL already listed there is skipped,
				// so two workers do not fetch the same image, and each URL is removed once
				// cacheImage returns.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);

					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);

					if (bitmap != null) {

						// Checked again after the download, because the user may have scrolled
						// several pages while it ran.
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
	 * Runs on the main thread and applies worker results to the slot views; workers reach it
	 * through willLoadImage, handlerShowImage and handlerHideImage.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// load an image of a page
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// The range checks run when the delayed message fires, so a page scrolled away
				// during the delay starts no download.
				if (!viewGroup.isOutPageRange(msg.arg1)
						&& !viewGroup.isOutWillLoadPageRange(msg.arg1)) {

					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));

				}

				break;

			// image loaded
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);

				break;

			// no image at this position
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);

				break;

			default:
				break;
			}
		}

	};

	/**
	 * Handles the no-data message from LoadPageCountTask. It shows the hint for the status, then
	 * two seconds later dismisses it and either flips the ViewFlipper to its next child or, after
	 * a search, puts the focus back on the search box.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// no data: show the hint for the current status
			case FLINISH_APP: {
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
				default:
					break;
				}

				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
			}
				break;

			// hide the hint again
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// The field is set only once the dialog has been created, so null means this
					// hint was never shown.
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
				default:
					break;
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Inflates three four-slot page views for pages position to position+2, in that order;
	 * jumpToPage passes page-1, so the target page becomes the middle child.
	 */
	public void addChild(int position) {
		for (int i = position; i < position + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}

	}

	/**
	 * Resets a recycled page view for a new page: placeholder background, no bitmap, visible
	 * spinners, and "_off" tags naming this page, so the show and hide lookups and the fill tasks'
	 * "_on" checks refer to it. Example: page 5 gives image tags 5_0_off to 5_3_off and spinner
	 * tags pb_5_0_off to pb_5_3_off.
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

	/**
	 * 完成滑屏
	 */
	public void onScreenChange(int currentScreen, boolean isNext) {
		final String message = "page:" + currentScreen + ">>isNext:" + isNext;
		AWLog.i(message);
	}

	@Override
	public void quickScreen(int currClickScreen, int arg1) {

		// Shows the position as current/total, such as 2/7.
		btn_page.setText(currClickScreen + "/" + this.pageCount);

		// Retags all three children around the chosen screen, then fills the current page at once,
		// the next page after 500 ms and the previous one after 1000 ms.
		setImageTag(viewGroup.getChildAt(0), currClickScreen - 1);
		setImageTag(viewGroup.getChildAt(1), currClickScreen + 0);
		setImageTag(viewGroup.getChildAt(2), currClickScreen + 1);
		checkPageFill(currClickScreen, 0);
		checkPageFill(currClickScreen - 1, 1000);
		checkPageFill(currClickScreen + 1, 500);

	}

	@Override
	public void scrollToNext(int currentScreen, int arg1) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}

		AWLog.i("page:" + currentScreen + ">>isNext");

		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}

		btn_page.setText(currentScreen + "/" + this.pageCount);

		// Keeps three children by moving the first one to the end and retagging it for the page
		// after the new current one. Example: children tagged 3, 4, 5, with page 5 now current,
		// become 4, 5, 6. The current page fills at once, the next after 1000 ms and the previous
		// after 2000 ms.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, currentScreen + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 2000);
		checkPageFill(currentScreen + 1, 1000);
	}

	@Override
	public void scrollToPrev(int currentScreen, int arg1) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}

		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}

		AWLog.i("page:" + currentScreen + ">>isPrev");
		btn_page.setText(currentScreen + "/" + this.pageCount);

		// Mirror of scrollToNext: the last child moves to the front, retagged for the page before
		// the current one. Children tagged 4, 5, 6, with page 4 now current, become 3, 4, 5.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, currentScreen - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 2000);
	}

	/**
	 * Maps the tap on the current page to a slot with get4Position and opens PhotoActivity only if
	 * the page's list has an entry at that slot. When the remote list is not cached yet, or the
	 * slot is past the end of the list, the tap is ignored. For any status outside the five
	 * handled, currIndex stays -1 and nothing opens.
	 */
	public void onSingleTapUp(MotionEvent e, int currentScreen) {
		int currIndex = -1;
		// check current page count.

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {

			String url_ = app.currURL(currentScreen);
			// The remote list is looked up under the same page URL that LoadImageListThread stores
			// it by.
			if (DalvonixApp.cache.containsKey(url_)) {

				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url_);

				if (beans != null && beans.size() > 0) {
					currIndex = DalvonixTools.get4Position(e.getX(), e.getY());

					int pageSize = beans.size();
					if (currIndex < pageSize) {

					} else {
						return;
					}
				} else {
					return;
				}

			} else {
				return;
			}
		}
			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (currentScreen > this.pageCount) {
				return;
			}
			List<String> data = app.createCurrPageData(currentScreen);
			currIndex = DalvonixTools.get4Position(e.getX(), e.getY());
			int pageSize = data.size();

			if (currIndex < pageSize) {

			} else {
				return;
			}

		}

			break;

		}

		// jump to photo detail view
		if (currIndex >= 0) {

			Intent i = new Intent(this, PhotoActivity.class);

			i.putExtra("position", currIndex);

			i.putExtra("pageCount", this.pageCount);

			i.putExtra("currPage", currentScreen);

			startActivity(i);
		}

	}

	/**
	 * Checks that the page is in the pager's range, then queues the filling of its four slots.
	 * Remote statuses go through fetchRemote; local ones are bounded by pageCount and pass the
	 * page's URL list to FillViewWithLocalDataTask. time is the delay later handed to
	 * willLoadImage for slots that need a download.
	 */
	void checkPageFill(final int page_, int time) {

		if (!viewGroup.isOutPageRange(page_)) {

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {

				fetchRemote(page_, time);

				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {

				if (page_ > this.pageCount) {
					break;
				}
				// 获取网址
				List<String> urls = app.createCurrPageData(page_);

				// 显示本地缓存图片
				app.tpe.execute(new FillViewWithLocalDataTask(page_, urls,
						time));

			}
				break;

			}

		}
	}

	/**
	 * Reads each slot's image from the local cache on a pool thread. A hit is shown at once; a
	 * miss clears the slot and schedules a download after time ms; slots beyond the list are
	 * hidden; slots already filled are skipped.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				// An image view tagged "_on" already shows a picture, so its slot is not read
				// again.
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

						if (null == bitmap) {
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
	 * Runs on the main thread for its shown callers. With no cached list for the page it clears
	 * all four slots directly and fetches the list on the pool; with a cached list it fills the
	 * slots from it.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);

		// 不存在数据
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
	 * Remote counterpart of FillViewWithLocalDataTask that reads the thumbnails of the cached list
	 * entries, with the same rules for skipping, showing, downloading and hiding.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] filled = new boolean[4];

		public FillViewTask(int currClickScreen,
				ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = currClickScreen;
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

						Bitmap bitmap = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
						if (null == bitmap) {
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
	 * Fetches the page's wallpaper list, with runUrls preventing a second parallel fetch of the
	 * same URL. A non-empty result goes into DalvonixApp.cache under the page URL; the task then
	 * schedules a download for each slot that has an entry and hides the others. Example: 3
	 * results schedule slots 0 to 2 and hide slot 3. A null or empty result changes nothing, so
	 * the spinners keep running.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {

			String url_ = app.currURL(page);

			if (!DalvonixApp.runUrls.contains(url_)) {

				DalvonixApp.runUrls.add(url_);

				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url_);

				DalvonixApp.runUrls.remove(url_);

				if (null != result && result.size() > 0) {
					DalvonixApp.cache.put(url_, result);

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
	 * Both post to imageHandler, so pool threads can report a slot's result without touching
	 * views.
	 */
	void handlerShowImage(int page, int posi, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = image;

		msg.sendToTarget();
	}

	void handlerHideImage(int page, int posi) {
		Message msg = imageHandler.obtainMessage();

		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;

		msg.sendToTarget();
	}

	/**
	 * Loads the category list once and groups it into DalvonixApp.categoryTag, which holds section
	 * names, and categoryChild, which holds each section's categories at the same index. It then
	 * downloads the covers of all categories except Favorites and History and refreshes the list
	 * after each one. When more than one section entry is already present the data counts as
	 * loaded, and the task only shows and hides its spinner.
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

			publishProgress(SHOW_DEFAULT_CATEGORY);

			// A previous load has been found, and the lists and adapters from it are kept.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (null != datas && datas.size() > 0) {
				// 显示分类: the lists the adapter shows are filled on the UI thread
				publishProgress(SHOW_CATEGORY);

				// 分类图片下载
				for (int j = 0; j < datas.size(); j++) {
					// Each cover that loads is set on the category object the adapter already
					// holds, so the SHOW_CATEGORY_IMAGE refresh is enough to show it.
					DalvonixCategory ac = datas.get(j);

					// 注意图片缓存模块。
					if (!"Favorites".equals(ac.getTitle())
							&& !"History".equals(ac.getTitle())) {
						String url = ac.getCover();

						Bitmap bitmap = DalvonixTools.cacheCategoryImage(
								context, url);
						if (null != bitmap) {
							ac.setBitmap(bitmap);
							// 加载图片
							publishProgress(SHOW_CATEGORY_IMAGE);
						}

					}

				}

			}

			return true;
		}

		protected void onProgressUpdate(Integer... values) {

			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:

				break;

			case SHOW_CATEGORY: {

				// Another task may have filled the lists meanwhile (the button tapped twice).
				if (DalvonixApp.categoryTag.size() <= 1) {
					// Groups by section in first-seen order. Example, starting from empty lists:
					// sections A, B, A give categoryTag [A, B] and categoryChild [[first, third],
					// [second]].
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(section)) {
							DalvonixApp.categoryTag.add(section);
						}

						int posi = DalvonixApp.categoryTag.indexOf(section);

						ArrayList<DalvonixCategory> sectionCategories;
						if (posi < DalvonixApp.categoryChild.size()) {
							sectionCategories = DalvonixApp.categoryChild.get(posi);
						} else {
							sectionCategories = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(sectionCategories);
						}

						sectionCategories.add(dalvonixCategory);
					}
				}

				press_load_category.setVisibility(View.GONE);

				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);

				// The gallery is used only when there are more than two sections and is hidden
				// otherwise.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

			}
				break;

			case SHOW_CATEGORY_IMAGE:

				// Returns early: only cover bitmaps have changed, so the adapter is refreshed
				// rather than rebuilt.
				myAdapter.notifyDataSetChanged();

				return;

			default:
				return;
			}

			// 显示分类列表
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			// Reached only after SHOW_CATEGORY: a fresh adapter over the shared lists, with every
			// group then expanded.
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}

		}

	}

}
