/*
 * Shows wallpaper thumbnails four to a page in a three-page swipe pager, listed either from a
 * remote source (latest, search, or a category with latest, popular or random ordering) or from
 * local favorites and history, with a category browser on the other side of a ViewFlipper.
 * changeAppStatus records the status in DalvonixApp and starts LoadPageCountTask, whose page count
 * leads to jumpToPage. The pager then calls quickScreen, scrollToNext or scrollToPrev, which retag
 * the three reused page views and call checkPageFill for the current page and its neighbours.
 * checkPageFill queues runnables on app.tpe that read stored thumbnails or fetch listings, and
 * these post results back to imageHandler, which delays downloads and sets bitmaps on the UI
 * thread. Image slots are found by tags such as "page_slot_off" and switch to "_on" once filled.
 * The static cache, pageCache and runUrls in DalvonixApp are shared by all of these tasks, and
 * app.getStatus() decides which source each one reads.
 */
package com.dalvonix.carwallpapers;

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
import com.dalvonix.carwallpapers.adapter.MyAdapter;
import com.dalvonix.carwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.carwallpapers.data.DalvonixCategory;
import com.dalvonix.carwallpapers.data.DalvonixProp;
import com.dalvonix.carwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carwallpapers.ui.MyViewGroup;
import com.dalvonix.carwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;
import com.dalvonix.carwallpapers.util.HttpUtils;
import com.dalvonix.carwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * App status values: 1 latest, 2 search, 3 favorites, 4 history, 5 category / sort url.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {

	/**
	 * Options menu item ids. They must be distinct, and onOptionsItemSelected dispatches on them;
	 * every item is added with order 0, so the menu shows them in the order onCreateOptionsMenu
	 * adds them.
	 */
	private final static int MENU_INFO = Menu.FIRST;
	private final static int MENU_APP = Menu.FIRST + 1;
	private final static int MENU_SEARCH = Menu.FIRST + 2;
	private final static int MENU_PREFERENCES = Menu.FIRST + 3;
	private final static int MENU_UPLOAD = Menu.FIRST + 4;
	private final static int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Dialog ids given to showDialog and built in onCreateDialog; the NO_* ids are picked by
	 * handler according to the current app status.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP = 3;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_HISTORY_DATA = 6;
	private final static int UPLOAD_DIALOG = 7;

	/**
	 * Number of pages in the current listing, written by LoadPageCountTask on its background
	 * thread and read on the UI thread for the "page/pageCount" label and for the bounds checks in
	 * favorites and history. It is 0 after an empty local list.
	 */
	public int pageCount;

	/**
	 * Ordering suffixes handed to app.setUrlType; LATEST is set again whenever the launcher
	 * listing or a category child is chosen.
	 */
	private final static String LATEST = "_LATEST";
	private final static String POPULAR = "_POPULAR";
	private final static String RANDOM = "_RANDOM";

	@SuppressWarnings("unused")
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.carwallpapers.alert";

	private ViewFlipper viewFlipper;
	private Gallery categallery;
	private ExpandableListView catelist;

	private LinearLayout view_menus;

	// 搜索
	private ImageButton searchbutton;
	private RelativeLayout searchview;
	/**
	 * Its text length decides whether changeAppStatus lets a search start.
	 */
	public static EditText searchtext;

	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;

	private ImageView showmenu;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private TextView btn_page;
	private ProgressBar press_load_category;

	// 异步加载PageCount 对话框
	public ProgressDialog dialog_load_data;
	// 无数据对话框
	public AlertDialog dialog_no_data;
	// 无数据对话框
	public AlertDialog dialog_no_search_data;
	// 无收藏对话框
	public AlertDialog dialog_no_favorite_data;
	// 无History对话框
	public AlertDialog dialog_no_history_data;

	private Context context;
	private DalvonixApp app;

	public Animation fade_in;
	public Animation fade_out;

	/**
	 * Labels for the page picker, one per page, built in LoadPageCountTask; picker item n jumps to
	 * page n + 1.
	 */
	private String[] pagenum;

	/**
	 * Runs CacheFileMonitorTimer on its own thread; it is scheduled in startJob and cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	GoogleAnalyticsTracker tracker;

	/**
	 * Created on the main thread, so every message, including those sent from pool threads, is
	 * handled on the UI thread, where views may be touched.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page_all = msg.arg1;
				int posi_all = msg.arg2;
				// A delayed download message can arrive after the user has scrolled on, so the
				// download is only queued while the page is still inside both of the pager's
				// ranges.
				if (!viewGroup.isOutPageRange(page_all)
						&& !viewGroup.isOutWillLoadPageRange(page_all)) {
					app.tpe.execute(new LoadImageThread(page_all, posi_all));
				}
				break;

			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;

			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;

			default:
				break;
			}
		}

	};

	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;

	/**
	 * Gates finish(): while false, finish shows the confirm dialog instead. The confirm dialog's
	 * OK button and the no-network dialog set it to true.
	 */
	private boolean isflinish = false;

	/**
	 * After jumpToPage it holds three page views; child 0 is the previous page, child 1 the
	 * current one and child 2 the next.
	 */
	MyViewGroup viewGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		tracker = GoogleAnalyticsTracker.getInstance();
	    // The tracker started here is stopped in onDestroy.
	    tracker.start("UA-XXXXXXXX-X", this);


		app = (DalvonixApp) getApplication();

		// requestWindowFeature has to be called before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Views must be bound first: initAdView looks up the wallpaperbox layout, and
		// changeAppStatus below needs viewGroup from initMainView through jumpToPage.
		initView();

		//广告
		initAdView();

		initAnimation();
		initMainView();

		// The launcher status sets the default url and type, then goes through startJob.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Switches the listing source and reloads the page count. An empty search query is rejected
	 * before the status is stored, so the previous status and listing stay in place; for example,
	 * tapping search with blank text only shows a toast.
	 */
	private void changeAppStatus(int status) {
		// 更改APP状态
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		switch (app.getStatus()) {
		// The launcher listing always starts from default_url with LATEST ordering.
		case DalvonixApp.APP_STATUS_LAUNCHER: // latest
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;

		case DalvonixApp.APP_STATUS_SEARCH: // search
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Logs the query, hides the soft keyboard, and passes 3, which matches none of the
			// ordering button ids, so buttonCheck unselects all three.
			tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;

		case DalvonixApp.APP_STATUS_FAVORITE: // favorites
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;

		case DalvonixApp.APP_STATUS_HISTORY: // history
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;

		// Callers set currUrl and the url type before choosing this status, so only the page count
		// needs reloading.
		case DalvonixApp.APP_STATUS_CATEGORY: // url
			new LoadPageCountTask().execute(0);
			break;

		default:
			break;
		}
	}

	/**
	 * Without an active network, the only way on is a dialog whose button sets isflinish and
	 * closes the activity. Otherwise the cache monitor runs every 60000 ms after a first delay of
	 * 60000 ms, and the page count and app properties load in parallel.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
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
			// 缓存文件监听 (一分钟)
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);

			// 异步加载
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null) {
			// Stops the cache monitor so its thread does not outlive the activity.
			timer.cancel();
		}

	}

	/**
	 * 跳页
	 * 
	 * @param page
	 */
	void jumpToPage(int page) {
		// page is 1-based. The pager is reset with the zero-based index, and addChild(page - 1)
		// builds views for pages page - 1, page and page + 1; jumpToPage(1), for example, builds
		// pages 0, 1 and 2 with page 1 in the middle.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);

	}

	/**
	 * Used for slots past the end of a page's list. It clears the background and hides the
	 * spinner, and it only finds slots still tagged "_off".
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
	 * Lookup by the "_off" tag means already filled slots are never touched again. A bitmap hides
	 * the spinner and retags the slot "_on", which FillViewTask checks later; a null bitmap only
	 * clears the image and leaves the spinner showing.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {

		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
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
		// 反馈
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;

		// Android Market
		case MENU_APP:
			// Opens a market: search through ACTION_VIEW; it needs an app that handles that
			// scheme.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;

		case MENU_SEARCH:
			// Search bar and page controls are shown exclusively: opening the search bar hides the
			// page label, the menu toggle and the menu bar.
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
			// Unlike the other items, this one breaks out and returns through the super call.
			break;
		
		case MENU_SHARE:
			// The share title only exists once InitAppTask has loaded the app properties. Before
			// that, or if the title is empty, the item does nothing but still consumes the click.
			if (StringUtil.isNotNull(app.getShare_app_title())) {   
	            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);   
	            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());   
	            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getShare_app_description()); 
	            shareIntent.setType("text/plain");
	            startActivity(shareIntent); 
			}
	        return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from pool threads; Handler may be sent to from any thread. The delay staggers
	 * downloads so the current page (delay 0) loads before its neighbours (500 to 2000 ms).
	 */
	private void willLoadImage(int page, int posi, int time) {

		// 加载图片延迟操作
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * The menu bar and the pair of menu toggle and page label are kept mutually exclusive. Fade-in
	 * hides the toggle and label at its start and shows the bar at its end, and fade-out reverses
	 * that at its end.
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

			@Override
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

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tags:
			// category enable (true)
			new LoadCategorysTask().execute(true);

			viewFlipper.showNext();
			break;

		case R.id.latest:
			buttonCheck(R.id.latest);
			// currUrl is left as it was, so the ordering applies to whichever category is on
			// screen.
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
			// The picker needs pagenum, which exists only after a page count above 0 has loaded.
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// which is zero-based, so item 0 jumps to page 1.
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

	/*--------------- 页面设置开始 ---------------*/

	private void initView() {

		view_menus = (LinearLayout) this.findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);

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

		btn_page = (TextView) findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);

		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);

		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// A child tap flips back to the pager and picks the source by the child's title.
		// "Favorites" and "History" map to local statuses; any other child loads its source url
		// with LATEST ordering.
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

				// Returning false leaves the click unconsumed for the list's own handling.
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		// Gallery positions match list groups because both are built from DalvonixApp.categoryTag,
		// so selecting a tag also selects its group.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);// 更换被选中项的背景图片
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Highlights one of the three ordering buttons and unselects the other two; any other value
	 * unselects all three.
	 */
	void buttonCheck(int check) {

		switch (check) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.white));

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
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);

			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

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
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	@Override
	public void finish() {
		// The first finish() only asks for confirmation. After the user confirms, the database
		// helper is closed before the real finish.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}
	
	/**
	 * NO_DATA comes from LoadPageCountTask's background thread and shows the dialog for the
	 * current status. After 2000 ms, HIDE_DIALOG dismisses that dialog and flips back to the
	 * category side, or for search returns focus to the query box. The status is read again at
	 * that time.
	 */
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

				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;

			case DalvonixApp.HIDE_DIALOG:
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

			default:
				break;
			}
		}

	};

	/**
	 * Places the ad banner centred at the bottom of wallpaperbox and keeps its configuration for
	 * five minutes.
	 */
	public void initAdView() {
		  /* (Optional) Set expiration time for configuration.
		   * Units are in milliseconds.
		   * Example: 5 minutes = 60 * 1000 * 5 = 300000
		   */
		  AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		  
		  /* Test ads off. */
		  AdWhirlTargeting.setTestMode(false);
		  AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));		
		  final float DENSITY = getResources().getDisplayMetrics().density;
			
		   // Converts 320 x 52 dp to pixels with rounding; at density 1.5 that is (int) 480.5 =
		   // 480 by (int) 78.5 = 78.
		   int width = (int) (320 * DENSITY + 0.5f);
		   int height = (int) (52 * DENSITY + 0.5f);
		   
		   RelativeLayout.LayoutParams adWhirlLayoutParams =
		    new RelativeLayout.LayoutParams(width, height);
		   adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		   adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		   RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		   layout.addView(adWhirlLayout,adWhirlLayoutParams);
		   layout.invalidate();
	}

	/**
	 * Activity calls this once per id and reuses the dialog on later showDialog calls, which is
	 * why the fields keep the same instances that handler dismisses.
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

		case FLINISH_APP:
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								// 确认按钮事件处理
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// 取消按钮事件处理
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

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
			
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this).setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								// 确认按钮事件处理
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(context, UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// 取消按钮事件处理
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		}
		return null;
	}

	/**
	 * Parallel arrays: slot j of a page has imageViewIds[j] and progressBarIds[j]. There are four
	 * of each, matching every four-slot loop in this class.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] {
			R.id.process0, R.id.process1, R.id.process2, R.id.process3 };

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

	}

	/**
	 * Adds views for pages page, page + 1 and page + 2 to the pager, in that order.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a reused page view for a new page: every slot is cleared, shows its spinner and is
	 * tagged "_off". Page 5, slot 2, for example, gets "5_2_off" and "pb_5_2_off", the keys that
	 * onShowImage and onHideImage look up.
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

	/**
	 * After a jump, all three children are retagged as page - 1, page and page + 1. The current
	 * page fills at once, the next page after 500 ms and the previous page after 1000 ms.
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

	/**
	 * Moving from page 3 to 4, the children held pages 2, 3 and 4. Child 0 is retagged as page 5
	 * and moved to the end, giving 3, 4 and 5, so no view is inflated.
	 */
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

		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);

	}

	/**
	 * Mirror of scrollToNext. Moving from page 4 to 3, the children 3, 4 and 5 become 2, 3 and 4
	 * by retagging the last child as page 2 and moving it to the front.
	 */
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

		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);

	}

	/**
	 * Maps the tap point to a slot with get4Position and opens PhotoActivity for it. The slot must
	 * exist in the page's list, the cached remote list or the local page data, and any status not
	 * listed leaves position at -1, so nothing opens.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {

		int position = -1;
		Intent i = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
						.get(app.currURL(page));
				if (beans == null || beans.size() <= 0) {
					return;
				}
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size()) {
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
			i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Pages outside the pager's range are skipped. Remote statuses go through fetchRemote; local
	 * ones queue a fill with the page's slice of local paths.
	 */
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
				// createCurrPageData is only asked for pages that exist in the local list.
				if (page > pageCount) {
					break;
				}
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
				break;
			}
		}
	}

	/**
	 * With no cached list for the page, the four slots are cleared first and the list is fetched.
	 * Otherwise the cached entries go straight to FillViewTask.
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
	 * 显示图片标识
	 * 
	 * @param page
	 * @param position
	 * @param image
	 */
	void handlerShowImage(int page, int position, Bitmap image) {
		// Lets pool threads hand a bitmap, or null, to the UI thread through imageHandler.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * 不显示图片标识
	 * 
	 * @param page
	 * @param position
	 */
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * For each of the four slots: a slot past the list end is hidden, a filled slot is skipped,
	 * and any other slot gets its thumbnail read from local storage. If the thumbnail is not
	 * stored, the slot is cleared and a download is scheduled after time ms.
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

		@Override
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
	 * Same slot logic as FillViewTask, for favorites and history, where entries are plain url
	 * strings.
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

		@Override
		public void run() {

			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i);
						// The url goes through reDoUrl with "s240" here just as in
						// LoadImageThread, so both read and write the same stored file.
						Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url,
								"s240"));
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
	 * Fetches one page's wallpaper list. runUrls keeps a url that is already being fetched from
	 * being fetched again. On a non-empty result the list is cached by url and each slot is
	 * scheduled for download or hidden; on a null or empty result nothing is cached and the slots
	 * keep their spinners.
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

			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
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


	/**
	 * Downloads one slot's thumbnail. The page range is checked when the task starts and again
	 * after the download; if the page has scrolled out by then, the bitmap is recycled instead of
	 * shown.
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
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}

			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				// The status may have changed since the load was scheduled, so the position is
				// checked against the list of the current one.
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Local entries are indexed 4 per page; page 3, slot 2 is entry (3 - 1) * 4 + 2 =
				// 10 and needs at least 11 paths.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = app.createCurrPageData(page).get(position);
				url = StringUtil.reDoUrl(url, "s240");
				break;
			}

			// 不加载图片的情况
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);

			Bitmap bitmap = null;
			bitmap = DalvonixTools.cacheImage(context, url);

			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				if (viewGroup.isOutWillLoadPageRange(page)) {
					bitmap.recycle();
					return;
				}
				handlerShowImage(page, position, bitmap);
			}

		}

	}

	/**
	 * 定时器，每隔一分钟检查缓存文件，非 cate_ 开头的文件超过10个时全部删除。
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String s : files) {
					if (!s.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					for (String path : files) {
						if (path.startsWith("cate_")) {
							continue;
						}

						switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_SEARCH:
						case DalvonixApp.APP_STATUS_CATEGORY:
							WallpapersBoxActivity.this.deleteFile(path);
							break;
						case DalvonixApp.APP_STATUS_FAVORITE:
						case DalvonixApp.APP_STATUS_HISTORY:
							WallpapersBoxActivity.this.deleteFile(path);
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Shows the loading dialog, works out pageCount on a background thread, then either jumps to
	 * page 1 or reports no data.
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

				// Remote page counts are cached per url, and only when positive, so a failed or
				// empty count is asked for again next time.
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
				// An empty local list leaves the previous setLocalPhotos value in place, and only
				// pageCount drops to 0.
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp == null || localTemp.size() <= 0) {
					pageCount = 0;
				} else {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 paths give (9 - 1) / 4 + 1 = 3 pages,
					// and 8 give 7 / 4 + 1 = 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				}
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves jumpToPage onto the UI thread, since it rebuilds the
				// pager's views.
				publishProgress(0);
			} else {
				// handler was created on the main thread, so the no-data dialog is shown there.
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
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
	 * Fills the category list. It is first built from the lists already held, then, only when
	 * categoryTag holds one entry or none, the remote categories are merged in by section and
	 * their cover images are loaded one at a time.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		/**
		 * Progress codes passed to onProgressUpdate.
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
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(SHOW_DEFAULT_CATEGORY);

			// Categories already held in DalvonixApp's static lists are not fetched again; only the
			// list is rebuilt from them.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The sections are gathered in copies here and swapped into the shared lists on
				// the UI thread (SHOW_CATEGORY), since the list on screen already shows those lists.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				childs = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
					childs.add(new ArrayList<DalvonixCategory>(list));
				}
				for (DalvonixCategory category : datas) {
					String fartherTag = category.getSection();
					if (!tags.contains(fartherTag)) {
						tags.add(fartherTag);
					}
					// tags and childs are parallel: the children of
					// tags.get(n) are in childs.get(n). A section seen for the first
					// time gets a new child list, and later items of that section join it.
					int posi = tags.indexOf(fartherTag);
					ArrayList<DalvonixCategory> cates;
					if (posi < childs.size()) {
						cates = childs.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(category);
				}
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < childs.size(); i++) {
					ArrayList<DalvonixCategory> acs = childs.get(i);

					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						// Each cover that loads is stored on its category and the adapter is told
						// to redraw.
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
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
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
				// The tag gallery is only shown when there are more than two sections; otherwise
				// it is hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;

			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				return;

			default:
				return;
			}

			// 默认分类和加载后的分类都重建列表
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}

		}
	}

	/**
	 * Loads app properties in the background and, after a delay, checks whether the recommended
	 * app is installed. It returns one of the codes below, and onPostExecute acts on it.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int NET_ERROR = 4;
		static final int NEED_INSTALL = 3;
		static final int NEED_UPDATE = 2;
		static final int ALREADY_INSTALL = 1;
		static final int NO_ALERT = 5;
		
		@Override
		protected Integer doInBackground(Integer... params) {

			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);

			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result;

			result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			}
			// The share strings stored here are what MENU_SHARE reads.
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());

			// An alert time of zero or less turns the recommendation off.
			if (result.getRecoment_alert_time() <= 0L) {
				return NO_ALERT;
			}

			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}

			try {
				// Waits the alert time in seconds; 30, for example, sleeps 30000 ms on this
				// background thread.
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// 判断是否安装应用
				getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				// 说明已安装过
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
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");

				DalvonixProp prop = app.getProp();
				Intent it = new Intent();
				// Broadcasts the recommended app's details under ALERT_MESSAGE_ACTION for a
				// receiver to show.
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
			default:
				break;
			}

		}

	}
}
