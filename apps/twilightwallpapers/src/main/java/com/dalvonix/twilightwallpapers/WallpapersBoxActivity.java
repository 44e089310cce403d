/*
 * Runs a full-screen wallpaper browser that shows thumbnails four to a page in a pager of three
 * page views. The pages come from a remote listing (the launcher feed, a category, or a search
 * under the latest, popular or random ordering) or from the local favorites or history database.
 * changeAppStatus records the status in the app object and starts LoadPageCountTask, which sets
 * pageCount and calls jumpToPage(1). Scroll callbacks reuse the three views and call
 * checkPageFill, which queues runnables on app.tpe. Those runnables post SHOW_IMAGE, HIDE_IMAGE
 * and WILL_DOWNLOAD_IMAGE messages to imageHandler, and slots are found by view tags of the form
 * "page_slot_off" that become "_on" once filled.
 */
package com.dalvonix.twilightwallpapers;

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
import com.dalvonix.twilightwallpapers.adapter.MyAdapter;
import com.dalvonix.twilightwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.twilightwallpapers.data.DalvonixCategory;
import com.dalvonix.twilightwallpapers.data.DalvonixProp;
import com.dalvonix.twilightwallpapers.data.DalvonixWallpaper;
import com.dalvonix.twilightwallpapers.ui.MyViewGroup;
import com.dalvonix.twilightwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;
import com.dalvonix.twilightwallpapers.util.HttpUtils;
import com.dalvonix.twilightwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener for its own buttons and as the screen-change listener registered on the
 * pager in initMainView, so the pager calls its scroll, quick-jump and tap methods.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {

	/**
	 * All six items are added with order 0, so the menu lists them in the order
	 * onCreateOptionsMenu adds them, not in id order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Slot index j (0 to 3) pairs imageViewIds[j] with progressBarIds[j]; the same index is the
	 * "position" used in tags, messages and intents, so both arrays must keep the same length and
	 * order.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Ids for showDialog and onCreateDialog; the handler maps the single DalvonixApp.NO_DATA
	 * message to one of the NO_* dialogs according to the current status.
	 */
	public static final int ALERT_LOAD_DATA = 0x01;
	public static final int NO_DATA = 0x02;
	public static final int NO_SEARCH_DATA = 0x04;
	public static final int NO_FAVORITE_DATA = 0x05;
	public static final int NO_HISTORY_DATA = 0x06;
	public static final int FLINISH_APP = 0x03;
	private static final int UPLOAD_DIALOG = 0x07;
	/**
	 * After addChild, its three children stand for the pages before, at and after the current one,
	 * at child indexes 0, 1 and 2.
	 */
	MyViewGroup viewGroup;

	/**
	 * Written by LoadPageCountTask in the background and read on the main thread for the page
	 * label, the tap handling and the local page limits; 0 means an empty local list.
	 */
	public int pageCount;

	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private ImageView showmenu;
	public Animation fade_in, fade_out;
	private ImageButton searchbutton;

	private TextView btn_page;
	private ProgressBar press_load_category;
	private RelativeLayout searchview;
	/**
	 * changeAppStatus refuses the search status while this field is empty.
	 */
	public static EditText searchtext;

	private TextView latestbutton;
	private TextView popularbutton;
	private TextView randombutton;

	public RelativeLayout view1, view2;

	public GestureDetector mGestureDetector;

	/**
	 * Stored through app.setUrlType; the three tabs choose one each, and the launcher and any
	 * category picked from the list reset it to LATEST.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";

	/**
	 * Each stays null until onCreateDialog has built it for its id; the HIDE_DIALOG message
	 * dismisses whichever one matches the status at that moment.
	 */
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	/**
	 * Runs CacheFileMonitorTimer off the main thread and is cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	private Context context;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Labels for the page picker, one per page, built from the localized page word plus the
	 * 1-based number; null until a page count has loaded.
	 */
	private String[] pagenum;

	private DalvonixApp app;

	GoogleAnalyticsTracker tracker;

	/**
	 * Takes messages from the worker runnables and handles them on the thread that created the
	 * activity, so views are touched only there.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent with a delay by willLoadImage; the user may have scrolled away meanwhile, so
			// the page is checked against both ranges before a download is queued.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // will load image
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page)) {
						app.tpe.execute(new LoadImageThread(page, msg.arg2));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the slot but leaves its spinner showing.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	private boolean isflinish = false;

	/**
	 * Shows an empty-result dialog that closes itself: NO_DATA picks the dialog by status and
	 * posts HIDE_DIALOG, which then dismisses it and either flips back to the other flipper view
	 * or returns focus to the search box.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.HIDE_DIALOG:
				// The status is read again here, so the dialog dismissed is the one for the status
				// current when the message arrives.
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
			case DalvonixApp.NO_DATA:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					// Category listings share the launcher's NO_DATA dialog.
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
				// The dialog closes on its own after 2000 ms.
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the window feature must be requested before setContentView, the views
		// must be bound before the ad view is added and the pager is set up, and changeAppStatus
		// comes last because it uses them all.
		super.onCreate(savedInstanceState);
		context = this;

		// The analytics tracker started here is dispatched and stopped in onDestroy.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);

		app = (DalvonixApp) getApplication();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();

		initAnimation();
		initMainView();
		
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Every accepted status ends in a page-count load. The launcher resets the type and the
	 * current URL to the defaults and goes through startJob. A search logs the query, hides the
	 * keyboard and clears the tabs. Favorites and history clear the tabs. A category reloads with
	 * the URL and type already set by the caller.
	 */
	private void changeAppStatus(int status) {
		// An empty query shows a toast and loads nothing; the status stays as it was.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The switch still runs when the status is unchanged, so choosing the same status again
		// reloads it.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search", "" + searchtext.getText().toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// 得到InputMethodManager的实例  
            imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0); 
			// clears the tab selection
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
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * With no active network, the alert's OK button sets isflinish first, so the finish() call
	 * closes the app without the confirm dialog. Otherwise it flushes analytics, starts the cache
	 * sweep and runs the page-count and app-setup tasks.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).show();
		} else {
			tracker.dispatch();
			
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first sweep runs after 60000 ms and then every 60000 ms.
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
		
		// Cancelling stops any further cache sweeps once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * page is 1-based. addChild(page - 1) builds views for pages page - 1, page and page + 1, so
	 * jumpToPage(1) makes views tagged view0, view1 and view2, with page 1 in the middle child.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Used for slots past the end of a page's list. Only a slot still tagged "_off" is found, so a
	 * slot already showing an image is left alone.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * A bitmap hides the spinner and retags the image "_on", so the fill tasks skip the slot and
	 * later show or hide messages no longer find it. The spinner keeps its "_off" tag.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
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

		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

		return true;
	}

	/**
	 * r is the value returned to the framework; the upload case also passes the item on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_SEARCH:
			// Opening the search bar hides the page button, the menu toggle and the tab menu so
			// they do not overlap it.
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
			break;
		case MENU_SHARE:
			// Sharing only happens once InitAppTask has stored a share title.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		case MENU_PREFERENCES:
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			r = super.onOptionsItemSelected(item);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it2 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it2);
			break;
		default:
			r = super.onOptionsItemSelected(item);
			break;
		}
		return r;
	}

	/**
	 * Called from worker threads. The message starts LoadImageThread after time ms, which staggers
	 * downloads so the current page is served before its neighbours.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in reveals the tab menu: when it starts it hides the toggle and the page button, and
	 * when it ends it makes the menu visible. fade_out reverses this when it ends. The visibility
	 * checks keep a repeated start from toggling twice.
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// Categories load in the background while the flipper already shows the category list.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			// The tabs change only the ordering type; the category URL stays whatever was set
			// last.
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
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			// The dialog's which is 0-based, so adding 1 gives the 1-based page that jumpToPage
			// expects.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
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
	 * Must run after setContentView, because it looks up views from the inflated wallpaperbox
	 * layout.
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
			
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// categoryChild is indexed by group, then child, in the same layout that
				// LoadCategorysTask builds for the adapter.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// The titles "Favorites" and "History" select the local lists; any other entry
				// loads its source URL as a category, reset to the latest tab.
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
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			
			// The gallery and the list both come from categoryTag, so a gallery position equals a
			// list group index.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Gives the chosen tab the selected drawable with white text and the other two the unselected
	 * drawable with black text; any other id leaves all three unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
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
		// The ad configuration expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // in milliseconds
		AdWhirlTargeting.setTestMode(false);

		// create the adwhirl layout container
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// calculate the ad size in pixels from device-independent pixels (DIP)
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		int WIDTH = 320;
		int HEIGHT = 52;
		// Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.5 the 320 x 52
		// dp banner becomes 480 x 78 px (78.5 truncated).
		final int scaledWidth = (int) (WIDTH * DENSITY + 0.5f);
		int scaledHeight = (int) (HEIGHT * DENSITY + 0.5f);

		// add the adwhirl layout to our display
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// get our main layout, and add the adwhirl layout to it
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);

		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Kept so LoadPageCountTask can dismiss the loading dialog that onCreateDialog built.
	 */
	public ProgressDialog dialog_load_data;

	/**
	 * Managed dialogs are created once per id and then reused by showDialog, so the fields
	 * assigned here keep pointing at the instances that are shown.
	 */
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
			// This confirm dialog sets isflinish before calling finish, so the overridden finish
			// closes the app instead of asking again.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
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
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(context, UploadActivity.class);
					startActivity(it);
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create();
			break;
		}
		return dialog;
	}

	private void initMainView() {
		
		// Registering the listener lets the pager call back into the scroll, quick-jump and tap
		// methods.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		
	}

	/**
	 * Adds three page views in ascending order, so child index equals the offset from page.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse: it clears each image, shows its spinner and retags the slot.
	 * Page 5, slot 2 becomes "5_2_off" with spinner "pb_5_2_off"; onShowImage, onHideImage and the
	 * fill tasks look slots up by exactly these strings.
	 */
	private void setImageTag(final View view, final int page) {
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

	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Rebinds all three children around the target page. For page 4 they become pages 3, 4 and 5
	 * and the label reads "4/N". The current page fills at once, the next after 500 ms and the
	 * previous after 1000 ms.
	 */
	public void quickScreen(int page, int position) {
		btn_page.setText(page + "/" + pageCount);

		View view = viewGroup.getChildAt(0);
		setImageTag(view, page - 1);
		view = viewGroup.getChildAt(1);
		setImageTag(view, page);
		view = viewGroup.getChildAt(2);
		setImageTag(view, page + 1);

		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	/**
	 * The first child is moved to the end and retagged as page + 1. Moving to page 6 turns the
	 * view that held page 4 into page 7.
	 */
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		// Any scroll hides an open tab menu.
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		// After the removal only two children remain, so index 2 appends the view at the end.
		viewGroup.addView(view, 2);

		// The page ahead in the scroll direction fills sooner (1000 ms) than the one left behind
		// (2000 ms).
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	/**
	 * Mirror of scrollToNext: the last child moves to the front, retagged as page - 1, and the
	 * page ahead (page - 1) fills first.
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
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, 0);

		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);

	}

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity only when that slot holds
	 * an item. position stays -1 for any status not listed, so nothing opens.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Remote pages can be tapped only once their listing is cached under the page's URL.
			if (!DalvonixApp.cache.containsKey(app.currURL(page))) {
				return;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
			if (beans == null || beans.size() <= 0) {
				return;
			} else {
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size()) {
					return;
				}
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
	 * Pages that the pager reports as out of range are skipped. Remote statuses go to fetchRemote.
	 * Local pages above pageCount are skipped, and for the rest the task is built here on the main
	 * thread, which is where it takes its snapshot of the views.
	 */
	void checkPageFill(final int page, int time) {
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
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
				break;
			}
		}
	}

	/**
	 * Without a cached listing, all four slots are cleared and the listing is fetched. With one,
	 * the thumbnails are filled from it.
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
	 * Lets a worker thread hand a bitmap to the main thread, since only imageHandler's thread
	 * touches the slot views.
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
	 * Fetches one page's listing. runUrls marks URLs in flight, so concurrent runs for the same
	 * URL do only one fetch. A non-empty result is cached under the URL, and each slot either gets
	 * a delayed thumbnail load or, past the list's end, is hidden.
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
				// On a null or empty result nothing is cached, and the slots stay cleared with
				// their spinners showing.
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
	 * Fills a page of a local list, whose entries are image URLs. It reads each stored "s240"
	 * thumbnail; a missing file clears the slot and schedules a download, and slots past the
	 * list's end are hidden.
	 */
	class FillViewWithLocalDataTask implements Runnable {

		private int page;
		private List<String> beans;
		private int time;

		/**
		 * Slots already showing an image, recorded at construction, are not read again.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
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
	 * Fills a page of a remote listing from cached thumbnail files. A slot whose file is missing
	 * is cleared and gets a delayed download; slots past the list's end are hidden.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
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
	 * Loads the app properties once at start and stores the share title and text. If the alert
	 * time is above zero, it caches the recommended app's icon, waits that many seconds and checks
	 * whether the app is installed. NET_ERROR, NO_ALERT and ALREADY_INSTALL only log; NEED_INSTALL
	 * posts a notification.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);

			Integer result;
			HttpUtils.requestXML("http://status.example/status.php");

			DalvonixProp dalvonixProp = DataCenter.loadAppProp();
			if (dalvonixProp == null) {
				result = NET_ERROR;
			} else {
				app.setProp(dalvonixProp);
				app.setShare_app_title(dalvonixProp.getShare_app_title());
				app.setShare_app_description(dalvonixProp.getShare_app_description());
				if (dalvonixProp.getRecoment_alert_time() <= 0) {
					result = NO_ALERT;
				} else {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, dalvonixProp.getRecommend_app_icon());

					if (bitmap == null) {
						result = NET_ERROR;

					} else {
						try {
							// The multiplication by 1000L is done in long; an alert time of 30
							// sleeps 30000 ms on the background thread.
							Thread.sleep(dalvonixProp.getRecoment_alert_time() * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent, and that exception is what selects NEED_INSTALL.
							getPackageManager().getPackageInfo(dalvonixProp.getRecommend_app(), 0);
							result = ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							result = NEED_INSTALL;
						}
					}
				}
			}
			return result;
		}

		
		/**
		 * Runs on the main thread and builds the notification from the properties stored by
		 * doInBackground, using the icon that doInBackground cached.
		 */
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
				tracker.trackPageView("/viewAlertView");

				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
				// FLAG_AUTO_CANCEL removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				// The referrer value is percent-encoded (%3D for '=', %26 for '&') so the whole
				// campaign string stays a single query parameter.
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
				// Using the layout id as the notification id means a later alert replaces an
				// earlier one.
				nm.notify(R.layout.notification, notification);
				break;
			}
		}
	}

	/**
	 * Loads the category tree into the shared lists DalvonixApp.categoryTag and categoryChild,
	 * then downloads each category's cover. The lists are changed only in onProgressUpdate, which
	 * runs on the main thread.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<DalvonixCategory> datas;

		
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		
		protected Boolean doInBackground(Boolean... params) {
			// Shows whatever groups are already present while the fetch runs.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one group means the lists have already been merged, the same test that
			// SHOW_CATEGORY uses before merging.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {

				// The lists the adapter shows are filled on the UI thread (SHOW_CATEGORY).
				publishProgress(SHOW_CATEGORY);

				Bitmap bitmap;
				for (int j = 0; j < datas.size(); j++) {
					DalvonixCategory ac = datas.get(j);
					// Favorites and History have no cover to fetch.
					if (!"Favorites".equals(ac.getTitle()) && !"History".equals(ac.getTitle())) {
						String url = ac.getCover();
						bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// One progress update per cover redraws the list as the images arrive.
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
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY:
				// Another task may have filled the lists meanwhile (the button tapped twice).
				if (DalvonixApp.categoryTag.size() <= 1) {
					// Groups categories by section, keeping the tag list and the child lists
					// parallel. Starting from empty lists, items (A,x), (B,y), (A,z) give tags [A,
					// B] and children [[x, z], [y]].
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(section)) {
							DalvonixApp.categoryTag.add(section);
						}
						int posi = DalvonixApp.categoryTag.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						// A tag that already has a child list reuses it instead of adding a second
						// one.
						if (posi < DalvonixApp.categoryChild.size()) {
							cates = DalvonixApp.categoryChild.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}
				}
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);

				// The gallery is shown only when there are more than two groups, and is hidden
				// otherwise.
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
	 * Downloads one slot's thumbnail on the executor. The URL comes from the cached listing for
	 * remote statuses, or from the page's "s240" variant for local lists. URLs in flight are
	 * skipped.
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
					// A load queued for the remote listing may run after a switch to a shorter
					// list.
					List<String> local = app.getLocalPhotos();
					// Slot index in the local list is (page - 1) * 4 + position; page 3, slot 1 is
					// index 9, so the list needs at least 10 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				}

				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// The range is checked again after the download, because the user may have
						// scrolled away; a bitmap no longer needed is recycled instead of shown.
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
	 * Runs on the Timer thread each minute. When more than 10 private files without the "cate_"
	 * prefix exist, it deletes every such file. With 12 thumbnail files and 3 "cate_" files, all
	 * 12 go and the 3 stay; with exactly 10, nothing is deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				// category covers ("cate_" files) are not counted or deleted
				int count = 0;
				for (String name : files) {
					if (!name.startsWith("cate_")) {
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
	 * Shows the loading dialog, works out pageCount for the current status, builds the picker
	 * labels and jumps to page 1 on the main thread, or sends NO_DATA when there are no pages.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		
		protected Boolean doInBackground(Integer... params) {
			ArrayList<String> localTemp;
			String url;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				url = app.currURL(0);
				// Remote counts are cached by the URL for page 0. Only positive counts are stored,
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
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 8 give 7 / 4 + 1 = 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					// On an empty result the stored local list keeps its previous contents.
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
		protected void onProgressUpdate(Integer... values) {

			// Only one progress value is ever published, and it resets the pager to the first page
			// on the main thread.
			jumpToPage(1);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Finishing the task closes the loading dialog whether or not a count was found.
			if (null != dialog_load_data && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}
}
