/*
 * Main browsing screen that shows wallpaper thumbnails four to a page in a three-child pager. The
 * thumbnails come from remote listings (launcher, category and search modes) or from locally
 * stored favorites and history. changeAppStatus records the mode and starts LoadPageCountTask,
 * which sets pageCount and rebuilds the pager at page 1; scroll callbacks then recycle children,
 * retag them and call checkPageFill. Fill work runs on the application's shared pool and reports
 * through imageHandler, so slot views are updated on the UI thread. Slots are found by string tags
 * that change from '_off' to '_on' once shown, and a category list loaded by LoadCategorysTask
 * sits behind viewFlipper.
 */
package com.dalvonix.asiancelebritywallpapers;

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
import com.dalvonix.asiancelebritywallpapers.adapter.MyAdapter;
import com.dalvonix.asiancelebritywallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixCategory;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixProp;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixWallpaper;
import com.dalvonix.asiancelebritywallpapers.ui.MyViewGroup;
import com.dalvonix.asiancelebritywallpapers.ui.OnScreenChangeListener;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;
import com.dalvonix.asiancelebritywallpapers.util.HttpUtils;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Order tags handed to app.setUrlType. The launcher and category-list entries start with
	 * LATEST, and the three order buttons each pick one before reloading the current URL.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	public GestureDetector mGestureDetector;
	/**
	 * Dialog ids for showDialog. FLINISH_APP is also the message code LoadPageCountTask sends to
	 * handler when a listing has no pages; as a dialog id it builds the exit confirmation.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	private ViewFlipper viewFlipper;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;

	public Animation fade_in;
	public Animation fade_out;
	private TextView btn_page;
	GoogleAnalyticsTracker tracker;
	/**
	 * Page count of the current listing. LoadPageCountTask writes it on a background thread. The
	 * page label, the page picker and the tap and fill guards read it. It is 0 after an empty
	 * local listing.
	 */
	public int pageCount;
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * Static and set in initView; changeAppStatus reads it to refuse an empty search and to log
	 * the query text.
	 */
	static public EditText searchtext;
	private Gallery categallery;
	private ExpandableListView catelist;
	/**
	 * Pager with three children standing for pages page-1, page and page+1 around the current
	 * page. Scrolling moves one child to the other end instead of inflating a new one.
	 */
	MyViewGroup viewGroup;
	private LinearLayout view_menus;
	private RelativeLayout searchview;
	/**
	 * Slot j of a page layout: the ImageView at imageViewIds[j] and the ProgressBar at
	 * progressBarIds[j] together form one of the four thumbnail slots.
	 */
	static final int[] imageViewIds = new int[] {
			R.id.img0,
			R.id.img1,
			R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = new int[] {
			R.id.process0,
			R.id.process1,
			R.id.process2,
			R.id.process3 };
	/**
	 * Drives CacheFileMonitorTimer once startJob has found a network; cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Created on the UI thread, so pool workers post here whenever they need views touched; arg1
	 * carries the page and arg2 the slot 0..3.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// A delayed request is dropped when its page has left the pager by the time the
				// message fires, so pages scrolled past quickly cost no downloads.
				if (viewGroup.isOutPageRange(page)) {
					break;
				}
				if (viewGroup.isOutWillLoadPageRange(page)) {
					break;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}

		}
	};
	private DalvonixApp app;
	private ProgressBar press_load_category;
	private Context context;
	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;
	/**
	 * Labels for the page picker, one per page. They are rebuilt whenever a page count above zero
	 * loads and are indexed from 0, so picking index i jumps to page i+1.
	 */
	private String[] pagenum;
	/**
	 * finish() closes the activity only when this is true; otherwise it asks for confirmation
	 * first.
	 */
	private boolean isflinish = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The analytics tracker starts before anything logs events; onDestroy dispatches and stops
		// it.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-1", this);
		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();

		// Runs last because the launcher path ends in jumpToPage, which needs viewGroup from
		// initMainView, and startJob uses the tracker started above.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * change the app status
	 * (1: start, 2: search, 3: favorites, 4: history, 5: category list)
	 * 
	 * @param status
	 */
	private void changeAppStatus(int status) {
		// An empty search only toasts and keeps the current status. Otherwise the status is stored
		// before the switch because the tasks started below read app.getStatus().
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status)
			app.setStatus(status);
		// The switch reads the stored status, which now equals the argument; the tasks started
		// below read it again on their own threads.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// The launcher always begins from the default URL with the latest order.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search",searchtext.getText().toString(), 0);
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 is not one of the order button ids, so the default case draws all three unselected
			// for modes that have no order.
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
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Category mode keeps the URL and order the caller just set, and only reloads the page
			// count.
			new LoadPageCountTask().execute(0);
			break;

		}

	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active network, the dialog's button sets isflinish first, so finish()
		// closes at once instead of asking again.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).show();

		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after one minute, then every minute.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			// The page count and the app properties load in parallel; neither task waits for the
			// other.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);

		}
	}

	/**
	 * Sends queued analytics, stops the tracker and cancels the cache timer; work already queued
	 * on the pool is not stopped here.
	 */
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	void jumpToPage(int page) {
		// Pager state takes the 0-based index, children are inflated with tags page-1 to page+1,
		// and the pager then jumps. For example, jumpToPage(1) gives children tagged 0, 1 and 2,
		// with page 1 in the middle.
		viewGroup.initPage((page - 1), pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	private void onHideImage(int page, int position) {
		// Finds the slot by its '_off' tag, so a slot that already shows a bitmap is left alone. A
		// slot that is found loses its background and its spinner.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ (position) + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + (position) + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {

		// Only slots still tagged '_off' are touched. A bitmap hides the spinner and retags the
		// image '_on', which the fill tasks check to skip slots already shown. A null bitmap just
		// clears the image and leaves the spinner running.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ (position) + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + (position) + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + (position) + "_on");
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, this.getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			// Opening search hides the page label, the menu button and the menu bar while the
			// search bar is visible.
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE)
				view_menus.setVisibility(View.GONE);
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// The result here comes from the superclass, while the other handled items return
			// true.
			done = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Sharing does nothing until InitAppTask has stored a share title from the loaded
			// properties.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// Grant temp read permission to activity.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Set subject and text.
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				// Set type.
				shareIntent.setType("text/plain");
				// Launch share menu.
				startActivity(shareIntent);
			}
			break;
		default:
			done = super.onOptionsItemSelected(item);
			break;
		}

		return done;

	}

	private void willLoadImage(int page, int posi, int time) {
		// Schedules a WILL_DOWNLOAD_IMAGE message time ms ahead. The fill paths use 0 for the
		// current page and 500 to 2000 for its neighbours, so the visible page downloads first.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// fade_in reveals the menu bar: at start it hides the menu button and page label, and at
		// end it shows view_menus. fade_out undoes this when it ends. The visibility checks stop
		// an animation from redoing a state that is already reached.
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			// btn_home and tags flip the viewFlipper between the pager and the category list.
			viewFlipper.showNext();
			break;
		case R.id.tags:
			// Starts a category load each time the list is opened; the task returns early once
			// categories are already present.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			// Category mode reuses the current URL, so only the order changes.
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
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.page_num);
			dialog.setIcon(R.drawable.book);
			dialog.setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Picker indexes start at 0 and pages at 1: the first entry jumps to page 1.
					jumpToPage(which + 1);
				}
			});
			dialog.show();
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
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The flipper returns to the pager first. Entries titled Favorites and History
				// switch to the local modes; any other entry sets its source URL and reloads in
				// category mode with the latest order.
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(
						childPosition);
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
				// Returning false leaves the click unconsumed by this listener.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The gallery and the list adapters are both built from categoryTag in the
						// same order, so gallery position n selects list group n.
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/***
	 * change buttonstatus in main view
	 * 
	 * @param id
	 *            view id of the selected button; any other value unselects all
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
			break;

		}

	}

	@Override
	public void finish() {
		// Each finish() call first shows the exit dialog. Its OK button sets isflinish and calls
		// finish() again, which then closes the database helper and finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);

	}

	public void initAdView() {
		// The ad configuration stays valid for 5 minutes (1000*60*5 ms), and AdWhirl test mode is
		// turned off.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		// The 320x52 dp ad box is converted to pixels with +0.5 rounding: density 1.5 gives 480x78
		// px.
		int scaledWidth = (int) (320 * DENSITY + (float) 0.5);
		int scaledHeight = (int) (52 * DENSITY + (float) 0.5);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Kept so handler can dismiss them after HIDE_DIALOG; each is null until onCreateDialog first
	 * builds it.
	 */
	public AlertDialog dialog_no_data;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	/**
	 * create the dialogs of this activity
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the dialog afterwards. FLINISH_APP and
		// UPLOAD_DIALOG are not kept in fields, since no code dismisses them.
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
		case FLINISH_APP:
			return new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok,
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
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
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
		// Ids not listed create no dialog.
		return null;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		// Registers this activity for the pager's screen callbacks below.
		viewGroup.setScreenChangeListener(this);
	}

	public void addChild(int page) {
		// Inflates three page views tagged page, page+1 and page+2, in child order 0 to 2.
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	private void setImageTag(View view, int page) {
		// Resets a page view for reuse: each slot's image is cleared, its spinner is shown, and
		// the tags are rewritten as '<page>_<j>_off' and 'pb_<page>_<j>_off', e.g. page 3 slot 2
		// becomes '3_2_off'. Overwriting an old '_on' tag keeps lookups for the new page from
		// finding a bitmap left from the old one.
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + (j) + "_off");
			ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + (j) + "_off");
			pb.setVisibility(View.VISIBLE);

		}

	}

	public void onScreenChange(int page, boolean isNext) {
		// Only logs; the scroll work happens in scrollToNext and scrollToPrev.
		AWLog.i("page:" + page + ">>isNext:" + isNext);

	}

	@Override
	public void quickScreen(int page, int position) {
		// Retags all three children around page and refills them: the current page at once, the
		// next after 500 ms and the previous after 1000 ms.
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill((page - 1), 1000);
		checkPageFill((page + 1), 500);
	}

	@Override
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// recycle the first child as the next page
		View view = viewGroup.getChildAt(0);
		// Retagging before the move clears the old page-1 images, so the child arrives blank as
		// page+1 and the children stay page-1, page, page+1.
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		// The current page loads first, then the next after 1000 ms and the previous after 2000
		// ms, which favours the direction of travel.
		checkPageFill(page, 0);
		checkPageFill((page - 1), 2000);
		checkPageFill((page + 1), 1000);

	}

	@Override
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// recycle the last child as the previous page
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		// Mirror of scrollToNext: the previous page, now the nearer one, fills after 1000 ms and
		// the next after 2000 ms.
		checkPageFill(page, 0);
		checkPageFill((page - 1), 1000);
		checkPageFill((page + 1), 2000);

	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		// position stays -1 for statuses not listed below, and then nothing opens.
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_SEARCH:
			// In remote modes a tap counts only when this page's listing is cached and has a
			// wallpaper in the tapped slot.
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(page));
				if (beans == null || beans.size() <= 0)
					return;

				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size())
					return;

			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
		case DalvonixApp.APP_STATUS_FAVORITE:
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
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page, int time) {
		// Pages outside the pager's range are ignored. Remote modes fill through fetchRemote.
		// Local modes build the page's URL list on the UI thread and read the files on the pool,
		// skipping pages beyond pageCount.
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_SEARCH:
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_HISTORY:
			case DalvonixApp.APP_STATUS_FAVORITE:
				if (page > pageCount)
					break;
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
				break;
			}

		}
	}

	private void fetchRemote(int page, int time) {
		// Without a cached listing, every slot is blanked and the listing is fetched;
		// LoadImageListThread then schedules the slot downloads. A cached listing goes straight to
		// FillViewTask.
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
	 * Fills one page from a cached listing on the pool. Each unshown slot that has a wallpaper
	 * gets its thumbnail from disk, or is blanked and scheduled for download time ms later; slots
	 * past the list are hidden. With 3 wallpapers, slots 0-2 fill and slot 3 is hidden.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		/**
		 * Snapshot of which slots already show a bitmap (tag '_on'), taken in the constructor.
		 */
		private boolean[] shown = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Created on the UI thread, so the view hierarchy is read here and not in run().
			for (int i = 0; i < 4; i++) {
				ImageView imageView = (ImageView) viewGroup
						.findViewWithTag(page + "_" + (i) + "_on");
				shown[i] = (imageView != null);
			}
		}

		public void run() {
			// get view data
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						Bitmap bitmap = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else
							handlerShowImage(page, i, bitmap);
					}
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}
	/**
	 * Same flow as FillViewTask for favorites and history, whose entries are plain URLs instead of
	 * listing beans.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] shown = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Created on the UI thread, so the view hierarchy is read here and not in run().
			for (int i = 0; i < 4; i++) {
				ImageView imageView = (ImageView) viewGroup
						.findViewWithTag(page + "_" + (i) + "_on");
				shown[i] = (imageView != null);
			}
		}

		public void run() {
			// get view data
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						String url = beans.get(i);
						// The URL rewrite matches the one LoadImageThread downloads in local
						// modes, so this disk lookup finds that file.
						Bitmap bitmap = DalvonixTools.readImage(context,StringUtil.reDoUrl(url, "s240"));
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else
							handlerShowImage(page, i, bitmap);
					}
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}
	void handlerShowImage(int page, int position, Bitmap image) {
		// Posts to imageHandler so the update runs on the UI thread; the pool workers call this.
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
	 * Sets pageCount for the current mode. onPreExecute shows the loading dialog, doInBackground
	 * counts, onProgressUpdate rebuilds the pager at page 1, and onPostExecute dismisses the
	 * dialog.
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
			case DalvonixApp.APP_STATUS_CATEGORY:
			case DalvonixApp.APP_STATUS_SEARCH:
				/**
				 * get page count from file or from rss and cache it
				 */
				String url = app.currURL(0);
				// Counts are cached per listing URL, and only counts above zero are stored, so a
				// failed or empty load is tried again next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case DalvonixApp.APP_STATUS_HISTORY:
			case DalvonixApp.APP_STATUS_FAVORITE:
				/**
				 * load history/favorite first data
				 */
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Pages round up over four slots: 9 photos give (9-1)/4+1 = 3 pages, and 8
					// give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else
					pageCount = 0;
				break;
			}
			if (pageCount > 0) {
				// Labels are rebuilt before publishProgress, so the picker has them by the time
				// the pager shows.
				pagenum = new String[pageCount];
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = getString(R.string.page) + " " + (i + 1);
				}
				// jumpToPage touches views, so it runs on the UI thread through publishProgress.
				publishProgress(0);
			} else
				handler.sendEmptyMessage(FLINISH_APP);
			return true;

		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			/**
			 * init ViewPager
			 */
			jumpToPage(1);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog may already be gone, because it is cancelable.
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}

	}

	/**
	 * Downloads one slot's thumbnail on the pool. The range is checked again because the request
	 * may have waited in the queue. The URL comes from the cached listing in remote modes, or from
	 * the local list in favorites and history.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;

		}

		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				Bitmap bitmap;
				ArrayList<DalvonixWallpaper> bean;
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_CATEGORY:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_LAUNCHER:
					bean = app.getCacheData(page);
					if (bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
				case DalvonixApp.APP_STATUS_FAVORITE:
					// A load delayed from a remote listing may name a slot past this list.
					List<String> local = app.getLocalPhotos();
					if (local == null || (page - 1) * 4 + position >= local.size())
						return;
					// The slot's index in the whole list is (page-1)*4+position: page 2 slot 1 is
					// entry 5, so the list needs at least 6 entries.
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s240");
				}
				// runUrls marks URLs in flight across tasks, so a second request for the same
				// thumbnail is dropped. The URL is removed once cacheImage returns, whether or not
				// it got a bitmap.
				if (DalvonixApp.runUrls.contains(url))
					return;
				DalvonixApp.runUrls.add(url);

				bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// The page may have left the pager during the download; then no slot will show
					// the bitmap, so it is recycled.
					if (viewGroup.isOutWillLoadPageRange(page))
						bitmap.recycle();

					else
						handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * load image list
	 * 
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		/**
		 * Fetches one page listing and caches it under the page URL, where fetchRemote and
		 * onSingleTapUp look for it. Every slot with a wallpaper is then scheduled for download
		 * after time ms, and the rest are hidden. An empty or failed result caches nothing, so the
		 * next fill tries again.
		 */
		public void run() {
			String url = app.currURL(page);
			// Another task is already fetching this listing.
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);

			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);

			if (result != null && result.size() > 0) {
				// sucess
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
	 * Loads the category list behind the flipper. The first progress step shows the current lists
	 * at once. When fewer than two tags exist, it fetches the categories, groups them by section,
	 * publishes them, then downloads each cover and refreshes the list once per cover.
	 */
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
			// More than one tag counts as already loaded, so reopening the list fetches nothing.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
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
					ArrayList<DalvonixCategory> cates;
					// tags index i and childs index i describe the same section. A
					// new section is appended to both lists at the same position.
					int posi = tags.indexOf(section);
					// Example: with tags [A] and one child list, a category of new section B gets
					// index 1. That equals childs.size(), so a new list is appended for B.
					if (posi < childs.size()) {
						cates = childs.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// The grouped copies are published before any cover downloads, so the titles
				// appear first.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < childs.size(); i++) {
					ArrayList<DalvonixCategory> acs = childs.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage( context, url);

						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// Each cover triggers one list refresh. publishProgress steps arrive
							// in order, so the adapter built for SHOW_CATEGORY exists by then.
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			// SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY break out to rebuild the list adapter and
			// expand every group; SHOW_CATEGORY_IMAGE only refreshes the existing adapter.
			switch (params[0]) {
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
				// The gallery appears only when there are more than two tags; otherwise it is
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
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}

	}

	/**
	 * Runs on the Timer thread every minute. When more than 10 files in the private files
	 * directory lack the 'cate_' prefix, all of those are deleted in every mode, and 'cate_' files
	 * are kept. Example: 11 such files are all removed, while 10 are all kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String s : files) {
					if (!s.startsWith("cate_"))
						count++;
				}
				if (count > 10) {
					for (String path : files) {

						if (path.startsWith("cate_"))
							continue;
						switch (app.getStatus()) {
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_CATEGORY:
						case DalvonixApp.APP_STATUS_SEARCH:
							deleteFile(path);
							break;
						case DalvonixApp.APP_STATUS_HISTORY:
						case DalvonixApp.APP_STATUS_FAVORITE:
							deleteFile(path);
							break;
						}
					}
				}

			}
		}
	}

	/**
	 * Runs on the UI thread. FLINISH_APP shows the empty dialog for the mode and schedules
	 * HIDE_DIALOG 2 s later. HIDE_DIALOG dismisses that dialog and flips the viewFlipper, or in
	 * search mode returns focus to the search box.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP: {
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

				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			}
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// Dismissed only if onCreateDialog has already built it.
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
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
				case DalvonixApp.APP_STATUS_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				}

				break;

			}
		}
	};

	/**
	 * Loads the app properties and keeps the share text on the application. With a positive alert
	 * time, it caches the recommended app's icon, waits that many seconds and checks whether the
	 * recommended package is installed. onPostExecute posts a notification when it is not
	 * installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		/**
		 * loads the app properties and checks whether the recommended app
		 * is installed
		 */
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			int status = 0;
			if (result == null)
				status = NET_ERROR;
			else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// An alert time of zero or less turns the recommendation off.
				if (result.getRecoment_alert_time() <= 0) {
					status = NO_ALERT;
				} else {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
					if (bitmap == null)
						status = NET_ERROR;
					else {
						try {
							// Waits on the background thread before the install check, e.g. an
							// alert time of 30 gives 30000 ms.
							Thread.sleep(result.getRecoment_alert_time() * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// getPackageInfo throws NameNotFoundException for a package that is
							// not installed.
							WallpapersBoxActivity.this.getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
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

		protected void onPostExecute(Integer result) {
			switch (result) {
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				// Reads the icon for the same URL that doInBackground cached.
				notification.contentView.setImageViewBitmap(
						R.id.notify_icon, DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this, prop
										.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification
						.contentView
						.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				// The notification clears itself when tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// Store link whose referrer carries URL-encoded utm parameters (%3D for '=', %26
				// for '&') naming this app as the source.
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
				// The layout id doubles as the notification id, so a later alert replaces this
				// one.
				nm.notify(R.layout.notification, notification);
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}

		}
	}
}
