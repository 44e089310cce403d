/*
 * Shows a wallpaper browser that pages through thumbnails four to a page, taking listings from
 * remote URLs (latest, search, category) or from the locally stored favorites and history.
 * changeAppStatus stores the browsing mode in the shared DalvonixApp, then LoadPageCountTask
 * counts the pages and jumpToPage rebuilds the pager's three child views for the pages before, at
 * and after the current one. Each page change retags those views and calls checkPageFill, which
 * runs fill tasks on app.tpe. The tasks read cached files or schedule delayed downloads, and every
 * view change is posted back to the main thread through imageHandler. A second handler shows and
 * later dismisses the no-data dialogs.
 */
package com.dalvonix.vampirewallpapers;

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
import com.dalvonix.vampirewallpapers.adapter.MyAdapter;
import com.dalvonix.vampirewallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.vampirewallpapers.data.DalvonixCategory;
import com.dalvonix.vampirewallpapers.data.DalvonixProp;
import com.dalvonix.vampirewallpapers.data.DalvonixWallpaper;
import com.dalvonix.vampirewallpapers.ui.MyViewGroup;
import com.dalvonix.vampirewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;
import com.dalvonix.vampirewallpapers.util.HttpUtils;
import com.dalvonix.vampirewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnScreenChangeListener so MyViewGroup can report taps, page jumps and scrolls to it;
 * those callbacks drive all thumbnail loading.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {

	/**
	 * Public and static, so it is reachable without an instance; changeAppStatus refuses a search
	 * while it is empty, and the search analytics event sends its text as the label.
	 */
	public static EditText searchtext;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private TextView btn_page;
	/**
	 * Labels for the page picker, one per page, rebuilt by LoadPageCountTask whenever the count is
	 * positive; with a count of 0 the previous labels stay.
	 */
	private String[] pagenum;
	private RelativeLayout searchview;
	private ViewFlipper viewFlipper;
	private LinearLayout view_menus;
	private ExpandableListView catelist;
	private Gallery categallery;
	private ProgressBar press_load_category;

	public RelativeLayout view1;

	/**
	 * Kept after onCreateDialog builds them so handler can dismiss them later; each stays null
	 * until its dialog has first been shown.
	 */
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public ProgressDialog dialog_load_data;

	/**
	 * fade_in reveals view_menus and fade_out hides it; the listeners set in initAnimation swap
	 * the menu bar with the showmenu toggle and the page button.
	 */
	public Animation fade_in;
	public Animation fade_out;
	public GestureDetector mGestureDetector;

	/**
	 * Number of pages in the current listing, four thumbnails each; written on a background thread
	 * by LoadPageCountTask and 0 when the listing is empty.
	 */
	public int pageCount;

	private Context context;

	MyViewGroup viewGroup;
	private ImageView showmenu;
	public RelativeLayout view2;

	/**
	 * Runs CacheFileMonitorTimer once a minute after startJob schedules it; cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Suffixes passed to app.setUrlType to pick the ordering of a remote listing.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Option menu item ids offset from Menu.FIRST; all items use order 0, so the order of the
	 * menu.add calls sets the display order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Dialog ids for showDialog; FLINISH_APP is also the message code that tells handler a listing
	 * has no pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int FLINISH_APP = 3;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Message codes for imageHandler: request a load, show a bitmap, hide an unused slot.
	 */
	private static final int IMAGE_SHOW_EVENT = 2;
	private static final int IMAGE_HIDE_EVENT = 6;
	private static final int IMAGE_WILL_LOAD_EVENT = 1;

	// application browsing states
	private static final int STATUS_LATEST = 1;
	/**
	 * Values kept in app.getStatus(); every loader switches on them, treating latest, search and
	 * custom category as remote listings and favorite and history as local ones.
	 */
	private static final int STATUS_SEARCH_RESULT = 2;
	private static final int STATUS_FAVORITE = 3;
	private static final int STATUS_HISTORY = 4;
	private static final int STATUS_CUSTOM_CATEGORY = 5;

	GoogleAnalyticsTracker tracker;

	/**
	 * Ids of the four thumbnail slots in the images_4 layout; the array index is the slot position
	 * used in tags and by the loaders, and the progress bar for a slot sits at the same index in
	 * progressBarIds.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };

	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * The order matters: views must exist before changeAppStatus reads searchtext and the tab
	 * buttons, viewGroup must be set before LoadPageCountTask calls jumpToPage, and the tracker
	 * must be started before any event is tracked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		// Window features have to be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		initMainView();

		// Latest is the start mode; only this path reaches startJob with its network check and
		// cleanup timer.
		changeAppStatus(STATUS_LATEST);
	}

	/**
	 * The status is stored before the switch, so later fill and tap code uses the new mode. Empty
	 * search text is refused first, so the status then stays as it was.
	 */
	private void changeAppStatus(int newStatus) {
		// Empty search text shows a message and loads nothing; the status stays as it was.
		if (newStatus == STATUS_SEARCH_RESULT && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}
		switch (app.getStatus()) {
		// Latest always resets to the default listing URL and goes through startJob instead of
		// counting pages directly.
		case STATUS_LATEST:
			app.setUrlType(WallpapersBoxActivity.LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// Logs the search text as an analytics event, hides the soft keyboard and clears the tab
		// highlight before counting pages.
		case STATUS_SEARCH_RESULT:
			tracker.trackEvent("Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0); // Value
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// no tab selected
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case STATUS_FAVORITE:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// The caller has already set the URL, the URL type and the tab highlight, so only the
		// count is started.
		case STATUS_CUSTOM_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}

	}

	/**
	 * With no active network it shows an error whose only button sets isflinish and finishes, so
	 * finish skips its confirmation. Otherwise it starts the cleanup timer (first run after 60 s,
	 * then every 60 s) and then LoadPageCountTask and InitAppTask.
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
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();// 创建定时任务
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Sends queued analytics before stopping the tracker, and cancels the timer so the cleanup
	 * task stops with the activity.
	 */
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
	 * Rebuilds the pager around a 1-based page: the three children are tagged for page-1, page and
	 * page+1, so jumpToPage(1) adds views for pages 0, 1 and 2, and MyViewGroup is then told to
	 * jump to screen page. Page 0 is only a tag; checkPageFill skips any page viewGroup reports
	 * out of range.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Clears a slot that has no wallpaper on its page. It looks the slot up by its "_off" tags, so
	 * a slot already showing a bitmap is left alone and a view retagged for another page is not
	 * found.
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
	 * Runs on the main thread via imageHandler. A bitmap hides the spinner, sets the image and
	 * retags the view "_on", which stops later lookups by "_off" tag and makes the fill tasks skip
	 * the slot; a null bitmap only clears the image and keeps the spinner and tag.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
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

	/**
	 * Adds six items in this display order; returning true lets the menu show.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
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

	/**
	 * Returns true for handled items; upload and unknown ids also pass through the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		// Shows the search bar and hides the page button, the menu toggle and the menu bar while
		// searching.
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
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			res = super.onOptionsItemSelected(item);
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		// Sharing does nothing until InitAppTask has stored a share title from the app properties.
		case MENU_SHARE:
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * Posts a load request for one slot after time milliseconds; imageHandler checks the page
	 * range only on delivery, so a page scrolled away from during the delay is not downloaded.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = IMAGE_WILL_LOAD_EVENT;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// On fade-in the toggle and page button disappear at once and the menu bar becomes visible
		// when the animation ends; both steps run only while the bar is hidden.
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
		// On fade-out the bar is hidden when the animation ends and the toggle and page button
		// come back, only if the bar was visible.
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
		switch (v.getId()) {
		// Starts the category load and flips the ViewFlipper to the category screen.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// The three tabs change only the URL type and keep the current URL, then recount pages for
		// that listing.
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(STATUS_CUSTOM_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(STATUS_CUSTOM_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(STATUS_CUSTOM_CATEGORY);
			break;
		case R.id.searchbutton:
			changeAppStatus(STATUS_SEARCH_RESULT);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		// The picker index is 0-based, so choosing the first label jumps to page 1.
		case R.id.pageText:
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									jumpToPage(which + 1);
								}
							}).show();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		default:
			break;
		}
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks up the views and wires the click listeners; it must run before changeAppStatus, which
	 * reads searchtext and the tab buttons.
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
		// A tapped category flips back to the thumbnail screen. Titles Favorites and History
		// switch to the local modes; any other category loads its source URL as a remote listing
		// sorted as latest. Returning false leaves the click unconsumed.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild
						.get(groupPosition).get(childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(STATUS_HISTORY);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(STATUS_CUSTOM_CATEGORY);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a section in the gallery selects the list group at the same position; both
		// adapters are built from DalvonixApp.categoryTag, so positions match.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Highlights one of the three segmented tabs with its selected drawable and white text and
	 * resets the other two; any other id, such as the 3 passed by changeAppStatus, resets all
	 * three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Set only by an OK button; while false, finish shows the FLINISH_APP confirmation instead of
	 * closing.
	 */
	private boolean isflinish = false;

	/**
	 * Back and any other finish call first show a confirmation; its OK sets isflinish and calls
	 * finish again, which closes the database helper and really finishes.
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
	 * Adds the banner ad layout at the bottom centre of the root layout, sized 320 by 52 dp in
	 * pixels; adding 0.5 rounds, so density 1.5 gives (int)480.5 = 480 by (int)78.5 = 78 px. The
	 * config expiry is 5 minutes (1000*60*5 ms) and test mode is off.
	 */
	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		//开启真实广告下面请改为false
		AdWhirlTargeting.setTestMode(false);

		// ****初始化AdWhirlLayout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// ****设置广告条的悬浮窗
		float density = getResources().getDisplayMetrics().density;
		int height = (int) (52 * density + 0.5f);// px
		int width = (int) (320 * density + 0.5f);// px
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);// 第一参数是宽,第二个是高
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.wallpaperbox);

		rl.addView(adWhirlLayout, adWhirlLayoutParams);
		rl.invalidate();
	}

	/**
	 * Runs on the main thread, the only place slot views are changed. A load request starts
	 * LoadImageThread on app.tpe only when viewGroup reports the page inside both of its ranges;
	 * show and hide messages go to onShowImage and onHideImage.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMAGE_WILL_LOAD_EVENT:
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				}
				break;
			case IMAGE_SHOW_EVENT:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case IMAGE_HIDE_EVENT:
				onHideImage(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * showDialog calls this once per id and Activity reuses the dialog afterwards, so the fields
	 * set here stay valid for later dismissal. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog returnable;

		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			returnable = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			returnable = dialog_no_data;
			break;
		// The confirmation behind finish: OK sets isflinish so the second finish call closes the
		// app; Cancel only dismisses.
		case FLINISH_APP:
			returnable = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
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
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			returnable = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			returnable = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			returnable = dialog_no_history_data;
			break;
		// OK opens UploadActivity; Cancel only dismisses.
		case UPLOAD_DIALOG:
			returnable = new AlertDialog.Builder(this)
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
			break;
		default:
			returnable = null;
			break;
		}

		return returnable;
	}

	/**
	 * Shared application object holding the status, URLs, caches, local photo list and thread
	 * pool; set in onCreate before anything uses it.
	 */
	private DalvonixApp app;

	/**
	 * Registers this activity for MyViewGroup's page callbacks.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Adds three inflated four-slot page views tagged page, page+1 and page+2; jumpToPage passes
	 * page-1 so the current page sits in the middle child.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(context, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse: each slot loses its bitmap, shows its spinner and gets the
	 * tags page_j_off and pb_page_j_off, e.g. page 2 slot 3 gives 2_3_off and pb_2_3_off. Views
	 * are recycled across pages, so stale bitmaps and "_on" tags have to be cleared here.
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

	/**
	 * Only logs; loading is done by quickScreen and the scroll callbacks.
	 */
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Handles a jump: all three children are retagged for page-1, page and page+1, then the
	 * current page fills at once, the next after 500 ms and the previous after 1000 ms.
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
	 * Moving forward, the first child is retagged for page+1 and moved to the end, so the children
	 * stay in the order previous, current, next without inflating. Loading favours the direction
	 * of travel: next after 1000 ms, previous after 2000 ms.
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
	 * Mirror of scrollToNext: the last child becomes page-1 and moves to the front, and the
	 * previous page loads before the next.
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
	 * Maps a tap to one of the four slots and opens PhotoActivity with that slot, the page and the
	 * page count. In remote modes the page's listing must be in DalvonixApp.cache; if it is not,
	 * position stays -1 and nothing opens. A slot past the end of the page's list, e.g. slot 3 on
	 * a page with three wallpapers, is ignored.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case STATUS_LATEST:
		case STATUS_SEARCH_RESULT:
		case STATUS_CUSTOM_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(page));
				if (beans == null || beans.size() <= 0) {
					return;
				}
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size()) {
					return;
				}
			}
			break;
		case STATUS_FAVORITE:
		case STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			// Local pages are sliced from the stored list by createCurrPageData.
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return;
			}
			break;
		default:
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
	 * Fills one page if viewGroup reports it in range: remote modes go through fetchRemote, local
	 * modes slice the stored list and fill from it on app.tpe. time is the delay before any
	 * network load a cache miss needs.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
			return;
		}
		switch (app.getStatus()) {
		case STATUS_LATEST:
		case STATUS_SEARCH_RESULT:
		case STATUS_CUSTOM_CATEGORY:
			fetchRemote(page, time);
			break;
		case STATUS_FAVORITE:
		case STATUS_HISTORY:
			if (page > pageCount) {
				break;
			}
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the page's listing from app.getCacheData when present. On a miss it clears the four
	 * images and fetches the listing on app.tpe; onShowImage is called directly, so this must run
	 * on the main thread.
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
	 * Downloads the listing for one remote page. DalvonixApp.runUrls marks a URL as in flight, so
	 * a second request for the same listing returns at once. A non-empty result is cached under
	 * the URL; slots with a wallpaper get a delayed image load and the rest are hidden, e.g. three
	 * results load slots 0 to 2 and hide slot 3. A null or empty result leaves the page as it is.
	 */
	class LoadImageListThread implements Runnable {
		private int page, time;

		public LoadImageListThread(int page, int time) {
			super();
			this.page = page;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
			} else {
				return;
			}
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			// Removed before the result is checked, so a failed fetch can run again on the next
			// fill.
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
	 * Fills a remote page from a cached listing off the main thread. Slots already tagged "_on"
	 * are skipped; for the others the thumbnail is read from local storage, and on a miss the slot
	 * is cleared and a network load is scheduled after time ms. All view changes go through
	 * imageHandler.
	 */
	class FillViewTask implements Runnable {

		private int page, time;
		private ArrayList<DalvonixWallpaper> beans;

		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			super();
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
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
	 * Same as FillViewTask for favorites and history, whose entries are image URLs; each is
	 * rewritten with StringUtil.reDoUrl and the same "s240" argument LoadImageThread uses before
	 * it is read.
	 */
	class FillViewWithLocalDataTask implements Runnable {

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			super();
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		private int page, time;
		private List<String> beans;
		private boolean[] filled = new boolean[4];

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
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
	 * Posts a slot update to imageHandler so worker threads never touch views; a null image clears
	 * the slot.
	 */
	void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = IMAGE_SHOW_EVENT;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * Posts a request to hide an unused slot, e.g. slot 3 when a page has three entries.
	 */
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = IMAGE_HIDE_EVENT;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * Shows the no-data dialog matching the current mode when LoadPageCountTask finds no pages,
	 * then dismisses it 2000 ms later. On dismissal the remote, favorite and history modes flip
	 * the ViewFlipper, while search refocuses the search box.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP:
				switch (app.getStatus()) {
				case STATUS_LATEST:
					WallpapersBoxActivity.this.showDialog(NO_DATA);
					break;
				case STATUS_SEARCH_RESULT:
					WallpapersBoxActivity.this.showDialog(NO_SEARCH_DATA);
					break;
				case STATUS_FAVORITE:
					WallpapersBoxActivity.this.showDialog(NO_FAVORITE_DATA);
					break;
				case STATUS_HISTORY:
					WallpapersBoxActivity.this.showDialog(NO_HISTORY_DATA);
					break;
				case STATUS_CUSTOM_CATEGORY:
					WallpapersBoxActivity.this.showDialog(NO_DATA);
					break;
				default:
					break;
				}
				// HIDE_DIALOG reads the status again on delivery, so it dismisses the dialog of
				// whatever mode is current after the 2 s.
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case STATUS_LATEST:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case STATUS_SEARCH_RESULT:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case STATUS_FAVORITE:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case STATUS_HISTORY:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case STATUS_CUSTOM_CATEGORY:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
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
	 * Counts pages for the current mode while the loading dialog shows. Remote counts come from
	 * DalvonixApp.pageCache keyed by the page-0 URL, or else from DataCenter; only positive counts
	 * are cached, so a failed count is asked for again. Local counts come from the stored
	 * favorites or history, which are also saved in app for slicing.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case STATUS_LATEST:
			case STATUS_SEARCH_RESULT:
			case STATUS_CUSTOM_CATEGORY:
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, Integer.valueOf(pageCount));
					}
				}
				break;
			case STATUS_FAVORITE:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds size/4 up: 9 entries give 8/4+1 = 3 pages, 4 entries give 3/4+1 = 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			case STATUS_HISTORY:
				ArrayList<String> localTemp2 = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp2 != null && localTemp2.size() > 0) {
					app.setLocalPhotos(localTemp2);
					pageCount = (localTemp2.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			default:
				break;
			}
			// A positive count builds one label per page from the page string and the number, then
			// publishes progress so jumpToPage(1) runs on the UI thread; zero sends FLINISH_APP to
			// handler for the no-data dialog.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		/**
		 * Runs on the UI thread, where the pager views may be rebuilt.
		 */
		protected void onProgressUpdate(Integer... progress) {
			jumpToPage(1);
		}

		/**
		 * Closes the loading dialog after the count in every case; the dialog is cancelable, so it
		 * may already be gone.
		 */
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}

	/**
	 * Downloads one thumbnail and posts it to its slot. The page range is checked before the
	 * download and again after it; if the page is no longer in range, the bitmap is recycled
	 * instead of shown. runUrls keeps concurrent requests for one URL to a single download.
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
			case STATUS_LATEST:
			case STATUS_SEARCH_RESULT:
			case STATUS_CUSTOM_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				}
				break;
			case STATUS_FAVORITE:
			case STATUS_HISTORY:
				// A load queued for the remote listing may run after a switch to a shorter
				// list.
				List<String> local = app.getLocalPhotos();
				// The entry index is (page-1)*4+position: page 2 slot 1 is entry 5, so the list
				// needs at least six entries.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page)
						.get(position), "s240");
				break;
			default:
				break;
			}
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
			} else {
				return;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			// A null bitmap posts nothing, so the slot keeps its spinner.
			if (bitmap != null) {
				if (viewGroup.isOutWillLoadPageRange(page)) {
					bitmap.recycle();
					return;
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
			return;
		}
	}

	/**
	 * Runs on the Timer thread every 60 s and counts the app's private files whose names do not
	 * start with "cate_". When more than 10 exist, e.g. 11, every such file is deleted in each of
	 * the five modes; "cate_" files are kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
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
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case STATUS_LATEST:
							case STATUS_SEARCH_RESULT:
							case STATUS_CUSTOM_CATEGORY:
								deleteFile(path);
								break;
							case STATUS_FAVORITE:
							case STATUS_HISTORY:
								deleteFile(path);
							default:
								break;
							}
						}
					}
				}
			}

		}

	}

	/**
	 * Loads the category list on the second ViewFlipper screen. It first shows whatever lists
	 * exist; if DalvonixApp.categoryTag already has more than one entry it stops, otherwise it
	 * downloads the categories, groups them on the UI thread and then fetches each cover,
	 * refreshing the list after each one.
	 */
	class LoadCategorysTask extends
			AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<DalvonixCategory> categories;

		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section means the lists were filled before.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			categories = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (categories == null || categories.size() <= 0) {
				return true;
			}
			// The lists the adapter shows are filled on the UI thread (SHOW_CATEGORY).
			publishProgress(SHOW_CATEGORY);
			for (int j = 0; j < categories.size(); j++) {
				DalvonixCategory ac = categories.get(j);
				// Favorites and History get no cover image.
				if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
					continue;
				}
				String url = ac.getCover();
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
						url);
				if (bitmap == null) {
					continue;
				} else {
					ac.setBitmap(bitmap);
					publishProgress(SHOW_CATEGORY_IMAGE);
				}
			}
			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			// Groups categories by section into the parallel lists categoryTag and categoryChild:
			// sections X, Y, X put the first and third category in X's child list and the second
			// in Y's. The gallery shows only with more than two sections. No break follows, so
			// this case continues into SHOW_DEFAULT_CATEGORY and rebuilds the list adapter with
			// the new data.
			case SHOW_CATEGORY:
				// Another task may have filled the lists meanwhile (the button tapped twice).
				if (DalvonixApp.categoryTag.size() <= 1) {
					for (DalvonixCategory category : categories) {
						String rootTitle = category.getSection();
						if (!DalvonixApp.categoryTag.contains(rootTitle)) {
							DalvonixApp.categoryTag.add(rootTitle);
						}
						int posi = DalvonixApp.categoryTag.indexOf(rootTitle);
						ArrayList<DalvonixCategory> cates = null;
						if (posi < DalvonixApp.categoryChild.size()) {
							cates = DalvonixApp.categoryChild.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(category);
					}
				}
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				// Every group is expanded, so all categories show without tapping a section.
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// A cover was attached to a category; the list redraws to show it.
				myAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Reports the app opening, loads the app properties and stores the share texts used by the
	 * share menu. With a positive alert time it caches the recommended app's icon, waits that many
	 * seconds on the worker thread (30 gives 30000 ms) and checks whether the recommended package
	 * is installed; onPostExecute posts a notification for NEED_INSTALL.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;
			tracker.trackEvent("sys", "Open app",
					"Open Application:" + DalvonixApp.APPNAME, -1);
			// The reply of this request is not used.
			HttpUtils.requestXML("http://wo.example/status.php");
			DalvonixProp newProp = DataCenter.loadAppProp();
			if (newProp == null) {
				result = NET_ERROR;
			} else {
				app.setProp(newProp);
				app.setShare_app_title(newProp.getShare_app_title());
				app.setShare_app_description(newProp.getShare_app_description());
				// A zero or negative alert time means no recommendation.
				if (newProp.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				} else {
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							newProp.getRecommend_app_icon());
					// Without the icon no notification is built; the result is only logged.
					if (bitmap == null) {
						return NET_ERROR;
					}
					try {
						Thread.sleep(newProp.getRecoment_alert_time() * 1000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// getPackageInfo throws NameNotFoundException when the package is absent,
					// which selects NEED_INSTALL.
					try {
						getPackageManager().getPackageInfo(
								newProp.getRecommend_app(), 0);
						return ALREADY_INSTALL;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						return NEED_INSTALL;
					}
				}
			}
			return result;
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
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification uses a custom layout with the cached icon, title and
				// description, cancels itself when tapped, and opens the store listing of the
				// recommended app with referral parameters naming this app.
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW,
						uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0,
						it, 0);
				notification.contentIntent = contentIntent;
				// Using the layout id as the notification id means a new recommendation replaces
				// the previous one.
				nm.notify(R.layout.notification, notification);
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
