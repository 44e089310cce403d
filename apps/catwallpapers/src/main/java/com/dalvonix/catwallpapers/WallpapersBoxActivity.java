/*
 * Runs the main browsing screen. It shows wallpaper thumbnails four to a page in a pager
 * (viewGroup) that holds three page views: the previous, current and next page. The listing shown
 * depends on a status kept in the shared application object: latest, popular or random remote
 * feeds, a search, a category, favorites or history. changeAppStatus starts LoadPageCountTask,
 * which finds the page count and jumps to page 1. Page moves retag the three views and call
 * checkPageFill, which hands loading to the app's executor. Worker runnables post SHOW_IMAGE,
 * HIDE_IMAGE and WILL_DOWNLOAD_IMAGE messages to imageHandler, so views are only touched on the UI
 * thread. Slots are found through string tags of the form page_slot_off and page_slot_on.
 */
package com.dalvonix.catwallpapers;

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
import com.dalvonix.catwallpapers.adapter.MyAdapter;
import com.dalvonix.catwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.catwallpapers.data.DalvonixCategory;
import com.dalvonix.catwallpapers.data.DalvonixProp;
import com.dalvonix.catwallpapers.data.DalvonixWallpaper;
import com.dalvonix.catwallpapers.ui.MyViewGroup;
import com.dalvonix.catwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;
import com.dalvonix.catwallpapers.util.HttpUtils;
import com.dalvonix.catwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * These two arrays pair up by index: slot j of a page uses imageViewIds[j] and
	 * progressBarIds[j]. The four slots match the hard-coded 4 used in the loops and in the
	 * page-count formula.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	private Context context;
	/**
	 * These are the values handed to app.setUrlType for the latest, popular and random orderings.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * These are dialog ids for showDialog and onCreateDialog. FLINISH_APP is also the handler
	 * message that LoadPageCountTask sends when a listing comes back empty.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Menu item ids. Every item is added with order 0, so the menu shows them in the order
	 * onCreateOptionsMenu adds them.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	/**
	 * Each dialog field is filled by onCreateDialog. The handler and LoadPageCountTask use these
	 * references to dismiss the dialogs later.
	 */
	public ProgressDialog dialog_load_data;

	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	private ViewFlipper viewFlipper;
	public Animation fade_in;
	public Animation fade_out;
	public GestureDetector mGestureDetector;
	public RelativeLayout view1;
	public RelativeLayout view2;
	private TextView btn_page;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	/**
	 * changeAppStatus reads this field to refuse an empty search and to send the search term to
	 * the tracker.
	 */
	public static EditText searchtext;
	private ExpandableListView catelist;
	private ProgressBar press_load_category;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private Gallery categallery;
	private ImageView showmenu;
	private LinearLayout view_menus;
	/**
	 * Labels for the page-picker dialog, rebuilt by LoadPageCountTask only when the count is
	 * positive.
	 */
	private String[] pagenum;
	private RelativeLayout searchview;
	private DalvonixApp app;
	/**
	 * Written on LoadPageCountTask's worker thread and read on the UI thread. A value of 0 means
	 * the last count found no pages.
	 */
	public int pageCount;
	

	MyViewGroup viewGroup;

	GoogleAnalyticsTracker tracker;
	
	/**
	 * The init calls run in a fixed order. The views must exist before the ad banner is added to
	 * the root layout. viewGroup must be set before changeAppStatus, because the page-count task
	 * jumps to page 1 through it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * The new status is stored only if it differs from the current one, but the switch always
	 * runs. Choosing the same listing again therefore reloads it. LAUNCHER resets the ordering and
	 * the URL to their defaults and runs startJob. CATEGORY keeps app's current URL, so the
	 * latest, popular and random buttons reorder the category already shown.
	 */
	private void changeAppStatus(int newStatus) {
		// An empty search is refused before the status changes, so the shown listing keeps its own.
		if (newStatus == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent(
					"Clicks", 
					"Search", 
					searchtext.getText().toString(), 
					0);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// No case in buttonCheck matches 3, so its default branch shows all three ordering
			// buttons unselected. Search, favorites and history have no ordering.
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
	 * With no active network, the user gets a dialog whose button sets isflinish and calls
	 * finish(). That closes the screen instead of asking for confirmation. Otherwise the tracker
	 * is flushed, the cache timer starts, and the page count and app properties load in parallel.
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
								public void onClick(
										DialogInterface dialoginterface, int i) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first check runs after 60000 ms and then every 60000 ms on the Timer's own
			// thread. onDestroy cancels the timer.
			timer.schedule(task, 60000l, 60000l);
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	Timer timer = new Timer();

	/**
	 * Keeps the number of cached image files small. On each run it counts the files in the app's
	 * private files directory whose names do not start with "cate_". If there are more than 10, it
	 * deletes all of those files and keeps the "cate_" ones. For example, 12 other files and 3
	 * "cate_" files give a count of 12, which is above 10, so the 12 are deleted and the 3 stay.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if(files!=null&&files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				int count = 0;
				for(String s:files){
					if(!s.startsWith("cate_")){
						count++;
					}
				}
				if(count>10){
					for(String f:files){
						if(!f.startsWith("cate_")){
							// Both status groups delete the file, so any of the five listed
							// statuses clears it. A status outside these five keeps the file.
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(f);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(f);
								break;
							}
						}
					}
				}
			}

		}

	}

	/**
	 * The tracker is flushed and stopped, and the timer is cancelled so the cache check stops with
	 * the screen.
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
	 * Rebuilds the pager around the target page. For jumpToPage(1), initPage gets 0 and the three
	 * new children are tagged for pages 0, 1 and 2 before the pager moves to screen 1.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		// Children are built for pages page-1 through page+1 around the target page.
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Only a slot still tagged "_off" is found. A slot that already shows an image ("_on") is left
	 * as it is. The placeholder and the spinner are removed so that a slot past the end of the
	 * list looks empty.
	 */
	private void onHideImage(final int page, final int posi) {
		ImageView iv = (ImageView) viewGroup.findViewWithTag(page + "_" + posi
				+ "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_" + page
				+ "_" + posi + "_off");
		if (iv != null && pb != null) {
			iv.setBackgroundDrawable(null);
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * With a bitmap, the spinner is hidden and the ImageView is retagged "_on". After that, the
	 * fill tasks treat the slot as filled, and later show or hide calls for it find nothing. A
	 * null bitmap only clears the image, so the spinner keeps turning while a download is pending.
	 */
	private void onShowImage(final int page, final int posi,
			boolean discolor, final Bitmap bitmap) {
		ImageView iv = (ImageView) viewGroup.findViewWithTag(page + "_" + posi
				+ "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_" + page
				+ "_" + posi + "_off");
		if (iv != null && pb != null) {
			if (bitmap != null) {
				pb.setVisibility(View.GONE);
				iv.setImageBitmap(bitmap);
				iv.setTag(page + "_" + posi + "_on");
			} else {
				iv.setImageBitmap(null);
			}
		}
	}

	/**
	 * Controls finish(). While false, finish() asks for confirmation. The confirm and no-network
	 * buttons set it to true before they call finish().
	 */
	private boolean isflinish = false;
	/**
	 * Runs on the UI thread. FLINISH_APP here means an empty listing: it shows the no-data dialog
	 * for the current status. It then sends HIDE_DIALOG 2000 ms later to close that dialog again.
	 */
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

				// dismiss the "no data" dialog again after two seconds
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);

				break;

			// A dialog field is null until onCreateDialog has built that dialog, and then nothing
			// happens. After dismissing, the screen either flips the ViewFlipper to its next child
			// or, for a search, puts the focus back in the search box so the user can retype.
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

			Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		// Opens the search bar and hides the page button, the menu toggle and the menu bar, so
		// they don't overlap it.
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE)
				view_menus.setVisibility(View.GONE);
			return true;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			return true;
		// Breaks to super.onOptionsItemSelected instead of returning true. The upload dialog
		// itself comes from onCreateDialog.
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title is set by InitAppTask. Before that task succeeds, or after it fails,
			// this item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Can be called from worker threads because it only posts a message. The delay staggers the
	 * downloads: the current page gets 0 ms and the neighbours 500 to 2000 ms.
	 */
	private void willLoadImage(int page, int posi, int ms) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, ms);
	}

	/**
	 * Created as a field of the activity on the UI thread, so every message is handled there.
	 * WILL_DOWNLOAD_IMAGE checks viewGroup's two page ranges again when the message is delivered.
	 * The user may have scrolled away during the delay, and then no download starts.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page)) {
						app.tpe.execute(new LoadImageThread(page, msg.arg2));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap image = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, image == null, image);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * fade_in brings up the menu bar: at its start it hides the menu toggle and the page button,
	 * and at its end it shows the bar. fade_out reverses this at its end. The visibility checks
	 * make each listener act only when the bar is in the opposite state.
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

				if (view_menus.getVisibility() != View.VISIBLE)
					view_menus.setVisibility(View.VISIBLE);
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
		switch ((v.getId())) {
		// Starts loading the categories and flips the ViewFlipper to its next child at the same
		// time. The task shows the categories already held while the remote list loads.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// Each ordering button highlights itself, sets the URL type and reloads as CATEGORY, which
		// keeps the current URL.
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
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picker's index starts at 0 and pages start at 1, so which + 1 is
							// passed.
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
	 * Looks up the views and wires their listeners. Every other init step and handler depends on
	 * these fields, so this must run first.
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
		// categoryChild is indexed [group][child] in step with categoryTag. The entries titled
		// "Favorites" and "History" switch to the local listings. Any other entry loads its source
		// URL as a CATEGORY listing reset to Latest. Returning false leaves the click to the
		// list's default handling.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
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
		categallery = (Gallery) this.findViewById(R.id.categallery);
		// The gallery adapter is built from categoryTag, so a gallery position is the same index
		// as a list group.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Selects one of the three ordering buttons: white text and a selected background, while the
	 * other two get black text and unselected backgrounds. Any other id unselects all three.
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

	/**
	 * Every finish() call, including the default one from the back key, shows the exit
	 * confirmation until isflinish is true. Only then is the database helper closed and the
	 * activity really finished.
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

	/**
	 * Adds a 320 by 52 dp banner at the bottom centre of the root layout. The config expiry is
	 * 1000 * 60 * 5 = 300000 ms.
	 */
	public void initAdView() {
		
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		
		AdWhirlTargeting.setTestMode(false);
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		int adWhirlWidthInDips = 320;
		int adWhirlHeightInDips = 52;
		// The dp sizes are converted to pixels with +0.5 for rounding. At density 1.5, the width
		// is 320 * 1.5 + 0.5 = 480.5, which becomes 480. The height is 52 * 1.5 + 0.5 = 78.5,
		// which becomes 78.
		int adWhirlWidthInPixels = (int)(adWhirlWidthInDips * DENSITY + 0.5f);
		int adWhirlHeightInPixels = (int)(adWhirlHeightInDips * DENSITY + 0.5f);
		
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlWidthInPixels, adWhirlHeightInPixels);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
		
	}

	/**
	 * The Activity calls this once per id and reuses the dialog afterwards, so the dialog_* fields
	 * keep pointing at the dialogs on screen. An id that matches no case returns null.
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
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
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
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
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

							// Opens UploadActivity only after the user accepts the upload terms.
							// Cancel just closes the dialog.
							Intent it = new Intent(context,UploadActivity.class); 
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

	/**
	 * Shows the loading dialog and computes pageCount for the current status off the UI thread.
	 * When there are pages, it builds the picker labels and jumps to page 1 through
	 * publishProgress. When there are none, it sends FLINISH_APP to the handler. The load dialog
	 * is dismissed in every case.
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
				// Remote counts are cached in the static pageCache under the URL of page 0. Only
				// positive counts are stored, so a failed or empty count is asked for again next
				// time.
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
				// The local list is stored on app only when it is non-empty. After an empty
				// result, the earlier list stays, and pageCount 0 is what marks the listing as
				// empty.
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// This is the ceiling of size / 4. With 9 photos, (9 - 1) / 4 + 1 = 3 pages.
					// With 4 photos, 3 / 4 + 1 = 1 page.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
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
				// publishProgress moves jumpToPage onto the UI thread, because the views must not
				// be changed from this worker.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(FLINISH_APP);
			}
			return true;
		}

		protected void onProgressUpdate(Integer... params) {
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
	 * Registers this activity as the pager's listener, so viewGroup calls quickScreen,
	 * scrollToNext, scrollToPrev and onSingleTapUp.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three page views for pages page to page + 2 and tags each one for its page.
	 * jumpToPage passes the page before the target.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	
	/**
	 * Resets a page view for reuse. Each slot gets the placeholder background, no image, the tags
	 * "<page>_<j>_off" and "pb_<page>_<j>_off", and a visible spinner. For page 2, slot 3, the
	 * tags are "2_3_off" and "pb_2_3_off". Because the tags go back to "_off", the fill tasks
	 * treat these slots as empty.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScreenChange(int screen, boolean isNext) {
		AWLog.i("page:" + screen + ">>isNext:" + isNext);
	}

	/**
	 * After a jump, all three children are retagged for screen - 1, screen and screen + 1. The
	 * current page is filled at once, the next after 500 ms and the previous after 1000 ms.
	 */
	@Override
	public void quickScreen(int screen, int index) {
		btn_page.setText(screen + "/" + pageCount);

		setImageTag(viewGroup.getChildAt(0), screen - 1);
		setImageTag(viewGroup.getChildAt(1), screen);
		setImageTag(viewGroup.getChildAt(2), screen + 1);

		checkPageFill(screen, 0);
		checkPageFill(screen - 1, 1000);
		checkPageFill(screen + 1, 500);
	}

	/**
	 * Reuses child 0, the old previous page, as the new next page, so the children stay in the
	 * order previous, current, next. For example, moving from 3 to 4 turns children 2, 3, 4 into
	 * 3, 4, 5. The page that was left gets the longest delay, 2000 ms.
	 */
	@Override
	public void scrollToNext(int screen, int index) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + screen + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(screen + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, screen + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(screen, 0);
		checkPageFill(screen - 1, 2000);
		checkPageFill(screen + 1, 1000);
	}

	/**
	 * The mirror of scrollToNext: child 2 becomes page screen - 1 at index 0. Moving from 4 to 3
	 * turns children 3, 4, 5 into 2, 3, 4. The page that was left gets the 2000 ms delay.
	 */
	@Override
	public void scrollToPrev(int screen, int index) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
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

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity only when that slot holds
	 * an item. Remote listings need the page's list to already be in cache under currURL(page). A
	 * status outside these cases leaves posi at -1, and nothing opens.
	 */
	@Override
	public void onSingleTapUp(MotionEvent ev, int page) {
		int posi = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
						.get(app.currURL(page));
				if (beans != null && beans.size() > 0) {
					posi = DalvonixTools.get4Position(ev.getX(), ev.getY());
					if (posi >= beans.size()) {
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
			posi = DalvonixTools.get4Position(ev.getX(), ev.getY());
			if (posi >= data.size()) {
				return;
			}
			break;
		}
		if (posi >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", posi);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Pages outside viewGroup's range are skipped. Remote listings go through fetchRemote. Local
	 * listings build the page's slice of the local list and fill it on the app's executor. A page
	 * past pageCount has no slice and is left unfilled.
	 */
	void checkPageFill(int page, int delayms) {
		if (!viewGroup.isOutPageRange(page)) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, delayms);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				if (page > pageCount) {
					break;
				}
				List<String> data = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, data,
						delayms));
				break;
			}
		}
	}

	/**
	 * With no cached list for the page, the four slots are cleared with their spinners kept and
	 * the list is downloaded. Otherwise the cached list is used to fill the slots.
	 */
	private void fetchRemote(int page, int delayms) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, delayms));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, delayms));
		}
	}

	/**
	 * Built on the UI thread, where the filled flags can be read safely from the view tags, and
	 * run on the executor. Each slot within the list that is not yet filled is read from local
	 * storage. A miss shows nothing and schedules a download after time ms. Slots past the list's
	 * end are hidden, so a list of 2 hides slots 2 and 3.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int ms) {
			this.page = page;
			this.beans = beans;
			this.time = ms;
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						// readImage returns a bitmap or null. Null is the case that sends the slot
						// to willLoadImage.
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

	class FillViewWithLocalDataTask implements Runnable {

		private int page;
		private List<String> beans;
		private int time;

		// Filled state of each slot, read on the UI thread when the task is created.
		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans,
				int ms) {
			this.page = page;
			this.beans = beans;
			this.time = ms;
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
						// The same reDoUrl rewrite is used in LoadImageThread, so the key read
						// here matches the one the download stores under.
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
	 * Posts to imageHandler so it can be called from worker threads. Unlike willLoadImage, it is
	 * delivered without a delay.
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
	 * Downloads the wallpaper list for one remote page. The URL in runUrls stops a second fetch of
	 * the same list from starting while one is running. A duplicate call returns and leaves the
	 * work to the running fetch.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int time;

		public LoadImageListThread(int page, int ms) {
			this.page = page;
			this.time = ms;
		}

		@Override
		public void run() {
			String url=app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// An empty or failed result is not cached and nothing is posted, so the slots keep
				// their spinners until the page is filled again. A good result is cached under the
				// URL, and each slot that has an item is scheduled for download.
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
	 * Downloads one slot's thumbnail on the executor. It picks the URL from the current status's
	 * data and shares runUrls with the list loader, so the same URL is not fetched twice at once.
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
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					// The status may have changed since the load was scheduled, so the position
					// is checked against the list of the current one.
					if(bean != null && position < bean.size()){
						url = bean.get(position).thumbnail;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// For page 2, slot 1, the index is (2 - 1) * 4 + 1 = 5, so the local list
					// needs at least 6 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = app.createCurrPageData(page).get(position);
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}

				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap b = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (b != null) {
						// The user may have scrolled away during the download. A bitmap for a page
						// out of range is recycled rather than shown.
						if (viewGroup.isOutWillLoadPageRange(page)) {
							b.recycle();
						} else {
							handlerShowImage(page, position, b);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the category sections and their cover images. The progress codes are handled in order
	 * on the UI thread.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> childs;

		LoadCategorysTask() {
		}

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
			// Always published first, so the list shows the categories already held and myAdapter
			// exists before any SHOW_CATEGORY_IMAGE arrives.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// The remote fetch is skipped once categoryTag holds more than one section.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			} else {
				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					// The sections are gathered in copies here and swapped into the shared lists
					// on the UI thread (SHOW_CATEGORY), since the list on screen already shows
					// those lists.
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
						// childs is indexed in step with tags: a new section gets
						// its child list appended at the same index.
						int posi = tags.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						if (posi < childs.size()) {
							cates = childs.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							childs.add(cates);
						}
						cates.add(dalvonixCategory);
					}
					// Published before the covers are fetched, so the merged list appears without
					// waiting for the images.
					publishProgress(SHOW_CATEGORY);
					for (int i = 0; i < childs.size(); i++) {
						ArrayList<DalvonixCategory> acs = childs
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							if ("Favorites".equals(ac.getTitle())
									|| "History".equals(ac.getTitle())) {
								continue;
							}
							// Each category object fetched here sits in the same inner lists that
							// SHOW_CATEGORY put into categoryChild. Setting its bitmap therefore
							// changes what the adapter shows, and notifyDataSetChanged redraws it.
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(
									context, url);
							if (bitmap != null) {
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
			}
			return true;
		}

		/**
		 * SHOW_CATEGORY swaps the merged copies into the shared lists. It shows the gallery only
		 * when there are more than two sections and hides it otherwise. Both it and
		 * SHOW_DEFAULT_CATEGORY then rebuild the adapter and expand every group.
		 * SHOW_CATEGORY_IMAGE only refreshes the adapter.
		 */
		protected void onProgressUpdate(Integer... params) {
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
	 * Loads the app properties after startup and may post a notification suggesting another app.
	 * The share title and description it stores are what MENU_SHARE sends.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent(
					"sys", 
					"Open app", 
					"Open Application:"+DalvonixApp.APPNAME, 
					-1);
			HttpUtils.requestXML("http://status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			// No properties means NET_ERROR, and the share title stays unset.
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
	
				// A delay of zero or less turns the suggestion off.
				if (result.getRecoment_alert_time() <= 0) { 
					return NO_ALERT;
				}
				
				// The icon is needed later for the notification. If it can't be fetched, no
				// suggestion is made.
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(
						context,
						result.getRecommend_app_icon());
				
				if(bitmap==null){
					return NET_ERROR;
				}
					
				try {
					// The delay is given in seconds, so a value of 30 waits 30000 ms on this
					// worker thread.
					Thread.sleep(result.getRecoment_alert_time() * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try {
					// Finding the package means it is installed, and nothing is posted. The
					// NameNotFoundException case leads to the notification.
					getPackageManager().getPackageInfo(result.getRecommend_app(),0);
					
					return ALREADY_INSTALL;
				} catch (PackageManager.NameNotFoundException e) {
					AWLog.e("has not this app");
					return NEED_INSTALL;
				}
								
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch(result){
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
				DalvonixProp prop=app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				// The icon is read back from the category-image store that cacheCategoryImage
				// filled in doInBackground.
				notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,
						prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,prop.getRecommend_app_description());
		
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The tap opens the store page of the suggested package, with referrer parameters
				// that name this app.
				StringBuffer sb=new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				
				
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				
				// R.layout.notification is used as the notification id, so a later notify with the
				// same id replaces this one.
				nm.notify(R.layout.notification, notification);
				break;
			}
		}
	}

}
