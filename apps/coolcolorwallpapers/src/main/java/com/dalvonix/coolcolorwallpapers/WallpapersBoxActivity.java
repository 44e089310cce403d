/*
 * Shows wallpaper thumbnails in a pager of three recycled page views with four cells each, drawn
 * from a remote listing (launch, category or search) or from a local favorites or history list
 * kept in the database. changeAppStatus picks the source and starts LoadPageCountTask, which sets
 * pageCount and the page labels and then calls jumpToPage(1). Each page change retags the page
 * views and calls checkPageFill, which queues fill, list or download runnables on app.tpe; these
 * hand bitmaps back through imageHandler. A cell's state lives in its view tag
 * ("<page>_<cell>_off" or "_on") and in filledTags. InitAppTask loads app properties and may post
 * a recommendation notification, and a timer prunes cached files.
 */
package com.dalvonix.coolcolorwallpapers;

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
import com.dalvonix.coolcolorwallpapers.adapter.MyAdapter;
import com.dalvonix.coolcolorwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.coolcolorwallpapers.data.DalvonixCategory;
import com.dalvonix.coolcolorwallpapers.data.DalvonixProp;
import com.dalvonix.coolcolorwallpapers.data.DalvonixWallpaper;
import com.dalvonix.coolcolorwallpapers.ui.MyViewGroup;
import com.dalvonix.coolcolorwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;
import com.dalvonix.coolcolorwallpapers.util.HttpUtils;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MyViewGroup calls back into the OnScreenChangeListener methods below on each page move and tap.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Application object that holds the current status, URL type and URL, the list caches, the
	 * database and the tpe thread pool used by all the runnables below.
	 */
	private DalvonixApp app;

	/**
	 * These dialog fields are set only inside onCreateDialog, so each stays null until showDialog
	 * has run once with its id; the HIDE_DIALOG branch checks for that.
	 */
	public ProgressDialog dialog_load_data;

	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;

	/**
	 * Index j in this array is the cell number used in tags such as "2_3_off"; the four ids are
	 * looked up in each inflated images_4 page.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };

	/**
	 * Parallel to imageViewIds: the spinner at index j covers the image at index j and is tagged
	 * "pb_<page>_<j>_off".
	 */
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Set by LoadPageCountTask; 0 after an empty result. Shown in the "page/count" label and used
	 * as the last valid page in the local modes.
	 */
	public int pageCount;

	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	/**
	 * UPLOAD_DIALOG is 7 so it does not collide with the public ids 1 to 6, which share the same
	 * showDialog/onCreateDialog id space; FLINISH_APP serves both as a handler message and as a
	 * dialog id.
	 */
	private static final int UPLOAD_DIALOG = 7;
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Values handed to app.setUrlType by the latest, popular and random buttons and by the
	 * launcher and category paths.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	public GestureDetector mGestureDetector;

	public RelativeLayout view1, view2;

	MyViewGroup viewGroup;
	private TextView btn_page;

	/**
	 * Labels "<page> N" built by LoadPageCountTask; entry i of the page picker jumps to page i +
	 * 1.
	 */
	private String[] pagenum;

	/**
	 * Same object as this, kept so the runnables and dialog listeners can pass an activity
	 * context.
	 */
	private Context context;

	private ExpandableListView catelist;

	private MyAdapter myAdapter;

	private MyGalleryAdapter galleryAdapter;

	GoogleAnalyticsTracker tracker;

	/**
	 * Scheduled in startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	private ProgressBar press_load_category;

	public static EditText searchtext;

	private ImageButton searchbutton;

	private ImageView showmenu;

	// "<page>_<cell>" of the cells tagged "_on", kept on the UI thread so the fill tasks need not
	// walk the view tree.
	private final Set<String> filledTags = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the activity.
	 * WILL_DOWNLOAD_IMAGE queues a download, SHOW_IMAGE draws or blanks a cell, and HIDE_IMAGE
	 * clears a cell past the end of the page's list.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:// will load image
				final int page = msg.arg1;
				// The message may have been delayed up to 2000 ms, so the page is checked again
				// against both pager ranges before any download is queued.
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page)) {
						app.tpe.execute(new LoadImageThread(page, msg.arg2));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:// showimage
				final Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap blanks the cell but leaves its spinner showing, because
				// onShowImage decides on the bitmap alone.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:// hideImage
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * finish() closes the activity only when this is true; the exit dialog and the no-network
	 * dialog set it before calling finish().
	 */
	private boolean isflinish = false;

	/**
	 * FLINISH_APP is sent from LoadPageCountTask's background thread when pageCount is 0; this
	 * handler shows the matching no-data dialog and hides it 2000 ms later.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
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
				// Schedules the HIDE_DIALOG branch below, so each no-data dialog closes by itself
				// after two seconds.
				Message msg_fi = handler.obtainMessage();
				msg_fi.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg_fi, 2000);
				break;
			// Most modes dismiss the dialog and call viewFlipper.showNext; search instead puts
			// focus back in the search field so a new term can be typed.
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
		};
	};

	public Animation fade_in, fade_out;

	/**
	 * Switched only by showNext, which moves to the next child and wraps after the last one.
	 */
	private ViewFlipper viewFlipper;

	private LinearLayout view_menus;

	private TextView latestbutton, randombutton;

	private Gallery categallery;

	private RelativeLayout searchview;

	/**
	 * requestWindowFeature must come before setContentView, otherwise Android throws, and the init
	 * calls must find their views before changeAppStatus starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * An empty search text is refused before the status changes, so the previous mode and its
	 * pages stay. Every branch ends in a LoadPageCountTask; the launcher gets one only through
	 * startJob and only with a network.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// The launcher always starts from the default URL with the LATEST type, whatever the
			// earlier mode held.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// An empty text was refused above, before the status was set, so the previous status
			// is kept.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0); // Value
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// Generated resource ids are large values, so 3 matches no button id and the
				// default branch greys all three order buttons.
				buttonCheck(3);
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
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * With no active network, a dialog's OK button sets isflinish and closes the activity.
	 * Otherwise analytics are flushed, cache pruning is scheduled, and the page count and app
	 * properties load in parallel.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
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
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first prune runs after 60000 ms and then every 60000 ms on the Timer's own
			// thread.
			timer.schedule(task, 60000, 60000);

			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Cancelling the timer stops CacheFileMonitorTimer from running after the activity is gone.
	 */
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
	 * page is 1-based. addChild(page - 1) inflates views for pages page - 1, page and page + 1;
	 * for example jumpToPage(1) builds pages 0, 1 and 2 and then shows screen 1. The views are
	 * removed before adding so the pager holds exactly these three.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Looks up the cell by its "_off" tag, so a cell that already shows an image is never cleared.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * If the cell's page view was retagged for another page in the meantime, both lookups fail and
	 * the result is dropped. A null bitmap clears the image and leaves the spinner running.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Retagging to "_on" makes later "_off" lookups miss, and the filledTags entry
				// makes the fill runnables skip this cell until setImageTag resets it.
				imageview.setTag(page + "_" + position + "_on");
				filledTags.add(page + "_" + position);
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(Menu.NONE, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(Menu.NONE, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(Menu.NONE, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(Menu.NONE, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(Menu.NONE, MENU_PREFERENCES, 0, getText(R.string.setting))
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
			// Opens a store search through the market: URI scheme.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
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
			Intent it_setting = new Intent(this, SettingActivity.class);
			startActivity(it_setting);
			return true;
		// Unlike the other items this one breaks out of the switch and returns the superclass
		// result.
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title is set by InitAppTask, so before it finishes, or after it fails,
			// this item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getShare_app_title());  
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, app.getShare_app_description());     
				shareIntent.setType("text/plain");    
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @param time
	 *            delay time
	 */
	private void willLoadImage(int page, int posi, int time) {
		// Delays the download request by time ms to stagger loads, for example 0 for the shown
		// page and 500 to 2000 ms for its neighbours.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * The menu bar toggles on its own visibility. fade_in hides the menu button and page label as
	 * it starts and shows the bar at the end; fade_out hides the bar at the end and brings the
	 * button and label back.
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
		// Category loading starts before the flip, so the list view shows its spinner while it
		// fills.
		case R.id.tags:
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the 0-based index into pagenum, so it maps to page which +
							// 1.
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
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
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
				viewFlipper.showNext();
				// groupPosition and childPosition index the static categoryChild lists, which are
				// the same lists the list adapter is built from.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
				// Entries titled "Favorites" and "History" switch to the local modes; any other
				// entry loads its source URL from the first page in LATEST order.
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
				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery adapter is built from categoryTag, so a gallery position is also a
				// group index in the expandable list.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private TextView popularbutton;

	/**
	 * Highlights one of the three segmented order buttons and greys the other two; any other id
	 * greys all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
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
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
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
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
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
	 * The first call, including the one made by the Back key, only asks for confirmation; once
	 * isflinish is set the database helper is closed and the activity really finishes.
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

	public void initAdView() {
		// 1000 * 60 * 5 = 300000 ms, so a fetched ad configuration is kept for five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// Calculate the pixel size of 320x52
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 320 dp is
		// 480.5, giving 480, and 52 dp is 78.5, giving 78.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Add an AdWhirlLayout to your layout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Activity calls this once per id and then reuses the returned dialog on later showDialog
	 * calls, so each field keeps its first instance.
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
			dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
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
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent(context,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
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
	 * Always adds three page views, for pages page, page + 1 and page + 2, each prepared by
	 * setImageTag.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse: all four cells are blanked and tagged "_off", their spinners
	 * are shown, and their filledTags entries are removed so the fill runnables draw them again.
	 * For page 2, cell 3 becomes "2_3_off" with spinner "pb_2_3_off".
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);

			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			filledTags.remove(page + "_" + j);
			ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only logs; page loading is driven by quickScreen and the scroll callbacks.
	 */
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Retags all three children around page (child 0 is page - 1, child 1 is page, child 2 is page
	 * + 1), then fills the shown page at once, the next page after 500 ms and the previous page
	 * after 1000 ms.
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
	 * Rotates the leftmost view to the right end as page + 1: moving from page 4 to page 5,
	 * children 3, 4, 5 become 4, 5, 6, with the old view of page 3 reused as page 6.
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
		// Behind the user, the previous page fills last, after 2000 ms, and the new next page
		// after 1000 ms.
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	/**
	 * Mirror of scrollToNext: moving from page 5 to page 4, children 4, 5, 6 become 3, 4, 5, with
	 * the view of page 6 reused as page 3.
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
	 * DalvonixTools.get4Position maps the tap to a cell index. A tap opens PhotoActivity only when
	 * that cell exists in the page's data: a cached list for remote modes or a local page within
	 * pageCount. Otherwise position stays -1 or the method returns early.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		List<String> data;
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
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
			data = app.createCurrPageData(page);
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
	 * Pages outside the pager's range are skipped. Remote modes go through fetchRemote; local
	 * modes build the page's URL list here and fill it on the pool.
	 */
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
			List<String> data;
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
				data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
				break;
			}
		}
	}

	/**
	 * Without a cached list for the page, all four cells are blanked and the list is fetched
	 * first; LoadImageListThread then queues the cell downloads itself.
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
	 * Called from pool threads; the message carries the bitmap to imageHandler so the view is
	 * touched on its thread.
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
	 * For each of the four cells: a cell past the end of the list is hidden, a filled cell is
	 * skipped, and otherwise the thumbnail is read from the file cache. On a miss the cell is
	 * blanked and a download is scheduled after time ms.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					boolean filled = filledTags.contains(page + "_" + i);
					if (!filled) {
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
	 * Works like FillViewTask but for local URLs. Each URL is rewritten with reDoUrl(url, "s240"),
	 * the same rewrite LoadImageThread uses, so the cache read here and the download there use the
	 * same URL.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					boolean filled = filledTags.contains(page + "_" + i);
					if (!filled) {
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
	 * Shows the loading dialog, computes pageCount for the current mode in the background, and
	 * either builds the pager or signals the no-data dialog.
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
				// Remote counts are cached by the first-page URL. Only positive counts are stored,
				// so a failed or empty count is fetched again next time.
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
					// Stored so that createCurrPageData and LoadImageThread read the same local
					// list.
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give 8 / 4 + 1 = 3 pages, 8 give
					// 7 / 4 + 1 = 2, and 1 gives 1.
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
				// publishProgress runs onProgressUpdate on the UI thread, where jumpToPage may
				// rebuild the pager views.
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
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Shows a spinner and first rebuilds the list from the current static lists. If categories are
	 * still missing, it fetches them, groups them by section into copies, swaps those in on the UI
	 * thread, and then downloads each cover, refreshing the list after each one.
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
			// With more than one tag already present, no fetch is made and only the
			// SHOW_DEFAULT_CATEGORY rebuild runs.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// Built in copies here and swapped into the static lists on the UI thread by
				// SHOW_CATEGORY, since the list shown already reads the static lists.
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
					// tags and childs are parallel lists: a section's index in tags is its group
					// index in childs. A new section is appended to both in the same pass, which
					// keeps the indexes aligned.
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					// A section that is new was just appended to tags, so its index equals
					// childs.size() and a group is appended to match. With tags [A, B] and two
					// groups, section C gets index 2 and a new group 2.
					if (posi < childs.size()) {
						cates = childs.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}

				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < childs.size(); i++) {
					ArrayList<DalvonixCategory> acs = childs
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History entries have no cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac
										.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(
								context, url);
						if (bitmap != null) {
							// ac is the same object held by the static lists after SHOW_CATEGORY,
							// so notifyDataSetChanged shows the new cover.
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
				// The section gallery is shown only when there are more than two tags; otherwise
				// it is hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// A cover update only refreshes the existing adapter and returns before the
				// rebuild below.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}

			// both the default and the loaded categories rebuild the list
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	/**
	 * Downloads one cell's thumbnail. The URL comes from the page's cached list or from the local
	 * list, and the bitmap is recycled instead of shown if the page has left the preload range
	 * during the download.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.position = posi;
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
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil
						.reDoUrl(
								app.createCurrPageData(page).get(position),
								"s240");
				break;
			}
			// runUrls marks URLs in flight, so a URL already being downloaded by another worker is
			// not downloaded again here.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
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
	 * Fetches the page's list, stores it in DalvonixApp.cache under the page URL, and queues a
	 * download for each listed cell while hiding cells past the end. A null or empty result leaves
	 * the cells blank with their spinners on.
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
	 * Runs on the Timer thread once a minute. Files whose names start with "cate_" (category
	 * images) are never counted or removed; once more than ten other files exist, all of those are
	 * deleted. For example, 11 such files are all deleted, while 10 are all kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files == null) {
				return;
			}
			if (files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
			} else {
				return;
			}
			int count = 0;
			for (String name : files) {
				if (!name.startsWith("cate_")) {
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

	/**
	 * Loads app properties and the share text. If an alert delay is set and the recommended app's
	 * icon can be cached, it waits that many seconds and then checks whether that package is
	 * installed; NEED_INSTALL posts a notification linking to the store page.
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
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {// net err
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());

			// A delay of zero or less turns the recommendation off.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			// The icon is cached here so that onPostExecute can read it back with
			// readCategoryImage for the notification.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}
			try {
				// The delay is in seconds: a value of 30 waits 30000 ms before the install check.
				Thread.sleep(result.getRecoment_alert_time() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// PackageManager throws NameNotFoundException when the package is not installed,
				// and that path becomes NEED_INSTALL.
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
			case NEED_UPDATE:
			case NEED_INSTALL:
				tracker.trackPageView("/viewAlertView");

				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView
						.setImageViewBitmap(
								R.id.notify_icon,
								DalvonixTools
										.readCategoryImage(
												WallpapersBoxActivity.this,
												prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				// FLAG_AUTO_CANCEL removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The referrer value is URL-encoded, with %3D for "=" and %26 for "&", so it
				// decodes to utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// Uses R.layout.notification as the notification id, so a later alert replaces an
				// earlier one instead of adding a second.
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
