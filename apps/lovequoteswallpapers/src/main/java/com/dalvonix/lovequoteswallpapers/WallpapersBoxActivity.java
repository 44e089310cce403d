/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager, listed from remote feeds
 * (latest, popular, random, a category or a search) or from local favourites and history. onCreate
 * builds the views, ad bar and animations, then changeAppStatus stores a status in the shared
 * DalvonixApp and starts LoadPageCountTask, which sets pageCount, builds the page labels and jumps
 * to page 1. The pager reuses three page views. Each scroll callback re-tags the view it moves and
 * calls checkPageFill, which runs fill tasks on app.tpe. Those tasks either post cached thumbnails
 * or queue delayed download messages that imageHandler turns into LoadImageThread runs. Slots are
 * found by string tags such as "3_1_off", and static caches, page counts and the runUrls set in
 * DalvonixApp are shared by all the worker threads.
 */
package com.dalvonix.lovequoteswallpapers;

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
import com.dalvonix.lovequoteswallpapers.adapter.MyAdapter;
import com.dalvonix.lovequoteswallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.lovequoteswallpapers.data.DalvonixCategory;
import com.dalvonix.lovequoteswallpapers.data.DalvonixProp;
import com.dalvonix.lovequoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.lovequoteswallpapers.ui.MyViewGroup;
import com.dalvonix.lovequoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;
import com.dalvonix.lovequoteswallpapers.util.HttpUtils;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles every button click registered in initView and receives the pager callbacks after
 * initMainView registers it as the screen change listener.
 */
public class WallpapersBoxActivity extends Activity implements
		android.view.View.OnClickListener, OnScreenChangeListener {

	/**
	 * Dialog ids for showDialog and onCreateDialog; FLINISH_APP is also the message code
	 * LoadPageCountTask sends to handler when a listing is empty, besides being the exit
	 * confirmation dialog.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private final static int UPLOAD_DIALOG = 7;

	/**
	 * Every item is added with order 0, so the menu shows items in the order onCreateOptionsMenu
	 * adds them; the ids only need to be distinct.
	 */
	private final static int MENU_INFO = Menu.FIRST;
	private final static int MENU_APP = Menu.FIRST + 1;
	private final static int MENU_SEARCH = Menu.FIRST + 2;
	private final static int MENU_UPLOAD = Menu.FIRST + 4;
	private final static int MENU_PREFERENCES = Menu.FIRST + 3;
	private final static int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Assigned in onCreateDialog the first time each dialog id is shown, and null before that;
	 * handler and LoadPageCountTask dismiss them through these fields.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public Animation fade_in, fade_out;

	GoogleAnalyticsTracker tracker;

	MyViewGroup viewGroup;
	/**
	 * Number of four-slot pages in the current listing, written by LoadPageCountTask; 0 means no
	 * data, and the value feeds the "page/count" label and PhotoActivity.
	 */
	public int pageCount;

	private DalvonixApp app;

	private RelativeLayout searchview;
	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;
	private TextView btn_page;
	private TextView randombutton, latestbutton, popularbutton;
	/**
	 * Read by changeAppStatus for the search query and refocused by handler after an empty search
	 * result.
	 */
	public static EditText searchtext;
	private ProgressBar press_load_category;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Runs CacheFileMonitorTimer once startJob schedules it; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	public RelativeLayout view1, view2;
	/**
	 * Parallel arrays: index j is slot j of a page's four-image layout, and the slot's image and
	 * spinner are tagged with the same page and j.
	 */
	static final int imageViewIds[] = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int progressBarIds[] = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };
	/**
	 * Page picker labels built by LoadPageCountTask; item which of the picker stands for page
	 * which + 1.
	 */
	private String pagenum[];
	/**
	 * URL type suffixes handed to app.setUrlType; launcher start and category picks always reset
	 * to LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/** gesture */
	public GestureDetector mGestureDetector;

	/**
	 * Same object as this, kept for inner classes and dialog listeners that need a Context.
	 */
	private Context context;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		tracker = GoogleAnalyticsTracker.getInstance();

		// trackmessages
		tracker.start("UA-00000000-0", this);

		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, and every findViewById in the
		// init calls below needs the content view to be set first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Runs last because it reads searchtext and the sort buttons that initView looks up.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Records the status in app and dispatches on it; the launcher status goes through startJob
	 * with its network check, and every other status starts LoadPageCountTask directly. Callers
	 * that change the URL type or category URL do so before calling, so the task builds the new
	 * listing URL.
	 */
	private void changeAppStatus(int status) {
		// An empty search is refused before the status changes, so the shown list keeps its status.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		// The switch runs even when the status was already current, so tapping a sort button again
		// reloads the listing.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// latest
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// search
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0); // Value
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the keyboard so the results pager is not covered.
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// 3 is not one of the three sort button ids, so buttonCheck takes its default
				// branch and shows all three buttons unselected.
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			// favorite
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			// history
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// No buttonCheck here; the category callers already highlighted the sort button they
		// picked.
		case DalvonixApp.APP_STATUS_CATEGORY:
			// from Categorys
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * With no active network it shows an error whose button quits at once; otherwise it sends
	 * queued tracking, starts the cache monitor and runs the page count and app config tasks side
	 * by side.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Setting isflinish first makes the overridden finish() close
									// for real instead of showing the exit confirmation.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60000 ms, then every 60000 ms, on the Timer's own thread.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * destroy activity
	 */
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Cancelling stops further CacheFileMonitorTimer runs once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * page is 1-based. addChild(page - 1) makes three views for pages page - 1, page and page + 1;
	 * for jumpToPage(3) the views are tagged 2, 3 and 4, so the middle view shows page 3, as
	 * quickScreen and the scroll callbacks expect.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		// Drops the previous listing's views before the three new ones are added.
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Finds the slot only while it is still tagged "_off", so a slot already filled or re-tagged
	 * for another page is left alone. Used for slots past the end of a short page.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}

	/**
	 * Like onHideImage, this only acts on a slot still tagged "_off". A bitmap hides the spinner
	 * and switches the tag to "_on", so the fill tasks skip that slot later and repeat loads for
	 * it are ignored.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
		} else {
			// A null bitmap clears any old image but keeps the spinner and the "_off" tag, so a
			// later download can still fill the slot.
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
		// Result of the handled item; upload and unknown items report what the superclass returns.
		boolean z;

		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			z = true;
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			z = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			z = super.onOptionsItemSelected(item);
			break;
		case MENU_SEARCH:
			// Search mode shows the search bar and hides the page label, menu icon and menu bar
			// that would overlap it.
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
			z = true;
			break;
		case MENU_SHARE:
			// The share text arrives with the config loaded by InitAppTask; until then, or if that
			// load failed, Share does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			z = true;
			break;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(WallpapersBoxActivity.this,
					SettingActivity.class);
			startActivity(it1);
			z = true;
			break;
		default:
			z = super.onOptionsItemSelected(item);
		}
		return z;
	}

	/**
	 * will fill url load image
	 * 
	 * @param pageNo
	 * @param posi
	 * @param time
	 */
	private void willLoadImage(int pageNo, int posi, int time) {
		// Posts WILL_DOWNLOAD_IMAGE with page in arg1 and slot in arg2, delayed by time
		// milliseconds. The current page uses 0 and its neighbours 500 to 2000, so its images are
		// requested first; imageHandler checks the page range again on delivery.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = pageNo;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * animation
	 */
	public void initAnimation() {
		// fade_in opens the menu bar: at its start the menu icon and page label are hidden, and at
		// its end the bar becomes visible. fade_out does the reverse at its end. The visibility
		// checks keep a repeated start from toggling anything twice.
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

	@Override
	public void onClick(View v) {
		// tags, btn_home, the category child click and the empty-result handler all move
		// viewFlipper with showNext.
		switch (v.getId()) {
		// Starts the category load, which fills the list shown after the flip.
		case R.id.tags:
			// 显示分类列表
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// The URL type is set before changeAppStatus, so LoadPageCountTask builds the URL for the
		// new sort with the current category URL.
		case R.id.latest:
			// 显示最新的列表
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			// 显示最热的列表
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			// 显示随机的列表
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			// 显示搜索列表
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

						public void onClick(DialogInterface dialog, int which) {
							// Picker items are 0-based and jumpToPage takes 1-based pages.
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
	 * Gate for finish(): false routes finish to the confirmation dialog, true lets it close.
	 */
	private boolean isflinish = false;

	/**
	 * toast message
	 * 
	 * @param message
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * init view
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
		// 菜单item
		btn_page = (TextView) findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);

		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);

		// 搜索关键字
		searchtext = (EditText) findViewById(R.id.searchtext);
		// 搜索组件
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		// 分类列表
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Entries titled Favorites or History switch to the local lists, and any other entry loads
		// its source URL as a latest listing.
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
		// 对应分类
		categallery = (Gallery) findViewById(R.id.categallery);

		// Gallery position i matches list group i because both come from DalvonixApp.categoryTag.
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
	 * The chosen button gets the select drawable and white text and the other two get unselect
	 * drawables and black text; any other id, such as 3, unselects all three.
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
		}
	}

	/**
	 * finish app
	 */
	public void finish() {
		// Confirmed exits close the database helper before the activity ends.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			// Any other finish, such as the Back key, asks first; the dialog's OK sets isflinish
			// and calls finish again.
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// Ad config is kept for 5 minutes, 1000 * 60 * 5 = 300000 ms.
		int expireMinutes = 5;
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * expireMinutes);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp ad size to pixels, rounding to nearest: at density 1.5 the width
		// is (int) 480.5 = 480 and the height is (int) 78.5 = 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		// set the rule of ads align to the bottom
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The ad bar sits at the bottom centre of the root layout, over the content.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		// add adWhirlLayout to the RelativeLayout
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The platform calls this once per id and reuses the dialog it returns on later showDialog
	 * calls, so each field keeps the first dialog made.
	 */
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
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Same path as the network error dialog: set the flag, then
									// finish for real.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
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
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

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
		// Ids not handled here create no dialog.
		return null;
	}

	private void initMainView() {
		// Registers this activity for the pager's screen change callbacks.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	public void addChild(int page) {
		// Three views for pages page, page + 1 and page + 2; addChild(0) gives views tagged 0, 1
		// and 2.
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	private void setImageTag(View view, int page) {
		// Resets a page view for a page: every image is cleared and every slot goes back to "_off"
		// with its spinner showing. Because tags carry the page number, messages still on their
		// way for the view's old page no longer match and are dropped by onShowImage and
		// onHideImage.
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			// A slot tag is page, slot and state, so page 4 slot 2 becomes "4_2_off" until an
			// image is shown.
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only logs; the page work is done in quickScreen and the scroll callbacks.
	 */
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * quick screen
	 */
	public void quickScreen(int page, int position) {
		// Re-tags all three views around page, so for page 5 they hold pages 4, 5 and 6, then
		// fills the current page at once, the next after 500 ms and the previous after 1000 ms.
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	/**
	 * next page
	 */
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		// Rotates the views: the first view, two pages behind, moves to the end as page + 1.
		// Moving from page 3 with views 2, 3, 4 to page 4 turns view 2 into page 5, giving 3, 4,
		// 5.
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Pages already shown skip their filled slots, since fill tasks ignore slots tagged "_on".
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	/**
	 * previus page
	 */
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
		// Mirror of scrollToNext: the last view moves to the front as page - 1, and the page ahead
		// gets the longest delay.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * didn't move gesture.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		// position stays -1 unless a status branch maps the tap to a slot with an item, and -1
		// opens nothing.
		int position = -1;
		Intent i;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Remote listings must already be cached for this page and the tapped slot must hold
			// an item; a last page of 2 items ignores taps on slots 2 and 3.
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

		// PhotoActivity gets the slot, the page count and the 1-based page.
		if (position >= 0) {
			i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * check page data fill in images
	 * 
	 * @param page
	 * @param time
	 */
	void checkPageFill(int page, int time) {
		// Pages outside the pager's range are skipped. Remote modes go through fetchRemote; local
		// modes build the page's slice of the local list and fill from it.
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Local pages past pageCount have no data to show.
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
		// app.getCacheData gives the cached listing for this page, or null if it has not been
		// fetched.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				// Null bitmaps clear any old image while keeping spinners until the listing and
				// images arrive.
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			// A cached listing goes straight to thumbnail filling.
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/** fill image by page data */
	class FillViewTask implements Runnable {
		private int page;
		private int time;
		private ArrayList<DalvonixWallpaper> beans;

		/**
		 * Which slots already showed an image when the task was built; run() skips those.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		/**
		 * Runs off the UI thread, so every view change goes through handlerShowImage and
		 * handlerHideImage. A thumbnail found by DalvonixTools.readImage is posted at once; a miss
		 * clears the slot and queues a download after time ms. Slots past the list end are hidden,
		 * so a 3-item page hides slot 3.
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

	/** fill image by page data */
	class FillViewWithLocalDataTask implements Runnable {
		/**
		 * Fills a page from local favourites or history URLs in the same way FillViewTask fills
		 * remote pages.
		 */
		private int page;
		private int time;
		private List<String> beans;

		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i);
						// The URL passes through StringUtil.reDoUrl with "s240", the same form
						// LoadImageThread downloads, so a file downloaded there can be read here
						// later.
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
	 * load image by position
	 */
	private class LoadImageThread implements Runnable {
		private int position;
		private int page;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		/**
		 * Downloads one slot's thumbnail and posts it. The page range is checked before the URL is
		 * resolved and again after the download, because the pager may have moved on meanwhile.
		 */
		public void run() {
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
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
				List<String> localTemp = app.getLocalPhotos();
				// Slot index on the whole local list is (page - 1) * 4 + position; page 2 slot 1
				// needs at least 6 entries.
				if (localTemp == null || (page - 1) * 4 + position >= localTemp.size()) {
					return;
				}
				List<String> local = app.createCurrPageData(page);
				if (position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(local.get(position), "s240");
				break;
			}

			// runUrls holds URLs being fetched, shared with LoadImageListThread. A request that
			// finds its URL already in flight is dropped, not queued behind it.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				// Removed right after the call, so a failed download can be tried again by a later
				// request.
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// If the page has left the load range, nothing can show the bitmap, so its
					// memory is freed at once.
					if (viewGroup.isOutWillLoadPageRange(page)) {
						bitmap.recycle();
					} else {
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}

	/**
	 * load image list
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		/**
		 * Fetches the listing for one page, caches it under its URL, then queues image downloads
		 * for the slots it fills and hides the rest. A null or empty result caches nothing, so the
		 * slots keep their spinners and a later visit tries again.
		 */
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					// add to cache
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
	 * load page count
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Loading dialog stays up until onPostExecute.
		 */
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		/**
		 * Remote modes take the page count for the first listing URL from pageCache or from the
		 * server; local modes read the status's photo list from the database. A positive count
		 * builds the picker labels and jumps to page 1; zero posts the no-data message.
		 */
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					// get page count
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so a failed or empty fetch is tried again
					// next time.
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				// Page count is the list size divided by four, rounded up: 9 photos give 8 / 4 + 1
				// = 3 pages, and 4 photos give 1.
				if ((localTemp != null) && (localTemp.size() > 0)) {
					app.setLocalPhotos(localTemp);
					// four images per page
					pageCount = (localTemp.size() - 1) / 4
							+ 1;
				} else {
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++)
					pagenum[i] = page + " " + (i + 1);
				// publishProgress moves the jump to page 1 onto the UI thread while the task is
				// still running.
				publishProgress(0);
			} else {
				// This message does not close anything; handler shows the no-data dialog for the
				// current status.
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		/**
		 * Dismissal happens whether the count loaded or not.
		 */
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/** load tags */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		/**
		 * Progress bar is hidden again on SHOW_CATEGORY or when the task ends.
		 */
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		/**
		 * Builds the category lists off the UI thread, publishes them, then fetches each category
		 * cover and asks the list to redraw after each one arrives.
		 */
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// With more than one section already loaded, only SHOW_DEFAULT_CATEGORY runs,
			// rebuilding the adapter from the loaded lists.
			if (DalvonixApp.categoryTag.size() > 1) {
				// 显示之前载入的分类列表
				return true;
			} else {
				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					// Starts from copies of the sections and child lists already held, so their
					// entries stay ahead of the fetched ones.
					tags = new ArrayList<String>(DalvonixApp.categoryTag);
					children = new ArrayList<ArrayList<DalvonixCategory>>();
					for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
						children.add(new ArrayList<DalvonixCategory>(child));
					}
					// Groups categories by section in first-seen order: sections A, B, A put the
					// first and third item in A's list and the second in B's.
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!tags.contains(section)) {
							tags.add(section);
						}
						// tags and children stay parallel: the section at index i owns the child
						// list at index i. Sections are added in the order they first appear.
						int posi = tags.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						// A section just added to tags sits at the end of tags, one past the end
						// of children, so a new list is appended for it.
						if (posi < children.size()) {
							cates = children.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							children.add(cates);
						}
						cates.add(dalvonixCategory);
					}
					// The UI thread swaps the new lists into the static ones before cover images
					// start, so the list shows titles first.
					publishProgress(SHOW_CATEGORY);
					// 载入分类图片
					for (int i = 0; i < children.size(); i++) {
						ArrayList<DalvonixCategory> acs = children
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							if ("Favorites".equals(ac.getTitle())
									|| "History".equals(ac.getTitle())) {
								continue;
							}
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(
									context, url);
							if (bitmap != null) {
								// The child lists handed over in SHOW_CATEGORY are the same
								// objects, so a cover set here shows up after
								// notifyDataSetChanged.
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
				return true;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY leave the switch and go on to rebuild the
			// adapter; SHOW_CATEGORY_IMAGE only redraws.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery of sections is shown only when there are more than two sections.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;
			}
			// Every group is expanded, so all categories show without tapping a header.
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	/**
	 * handler image
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// Delivery can come up to 2000 ms after posting, so the page range is checked
				// again before the download is queued.
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			// SHOW_IMAGE and HIDE_IMAGE reach the views here on the UI thread, where onShowImage
			// and onHideImage must run.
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
	 * Worker tasks call this so a bitmap or a cleared slot reaches the views on the UI thread.
	 */
	void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * Hides a slot with no item via the UI thread.
	 */
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the no-data dialog for the current status and schedules HIDE_DIALOG 2000 ms
			// later.
			case FLINISH_APP:
				Message msg1;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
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
				msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;

			// After the delay the dialog is closed; an empty search puts focus back in the search
			// box, and the other cases advance viewFlipper.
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

	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			// Lists the app's private files each minute. Files starting "cate_" are kept; when
			// more than 10 others exist, all of those others are deleted, so 12 such files and 3
			// "cate_" files leave only the 3.
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int fileCount = 0;
				for (String s : files) {
					if (!s.startsWith("cate_")) {
						fileCount++;
					}
				}
				if (fileCount > 10) {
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
	 * Loads the app config and share texts in the background, then, if the config sets an alert
	 * time, waits that many seconds and posts a notification suggesting the recommended app when
	 * it is not installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			// Value -1 is passed with the app-open event.
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");

			// 获取配置文件
			DalvonixProp prop = DataCenter.loadAppProp();
			// A missing config leaves the share texts unset, so the Share menu item does nothing.
			if (prop == null) {
				return NET_ERROR;
			} else {
				app.setProp(prop);
				app.setShare_app_title(prop.getShare_app_title());
				app.setShare_app_description(prop.getShare_app_description());
				// An alert time of 0 or less turns off the recommendation.
				if (prop.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				} else {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							prop.getRecommend_app_icon());
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							// Seconds to milliseconds: 30 sleeps 30000 ms, on the task's thread,
							// not the UI thread; an interrupt only ends the wait early.
							Thread.sleep(prop.getRecoment_alert_time() * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// getPackageInfo throws NameNotFoundException when the package is not
						// installed, which maps to NEED_INSTALL.
						try {
							getPackageManager().getPackageInfo(
									prop.getRecommend_app(), 0);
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
			// The icon was cached in doInBackground, so readCategoryImage reads it from local
			// storage here.
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");

				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(
						R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				// The notification is removed when tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// Tapping opens the recommended app's store page, with referrer parameters naming
				// this app and the alert campaign.
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// The layout id doubles as the notification id, so a later notify replaces this
				// notification instead of adding one.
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
