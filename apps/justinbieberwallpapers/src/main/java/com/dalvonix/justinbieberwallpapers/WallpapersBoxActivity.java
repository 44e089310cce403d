/*
 * Runs the main screen of a wallpaper browser: a paged grid of four thumbnails per page, fed
 * either from remote listing URLs (latest, popular, random, category or search) or from locally
 * stored favorites and history, plus a category browser inside a ViewFlipper. changeAppStatus
 * records the mode in the shared DalvonixApp, LoadPageCountTask works out pageCount and jumps to
 * page 1, and jumpToPage builds three page views in MyViewGroup. The pager's screen callbacks
 * reuse those views and call checkPageFill, which queues runnables on app.tpe; these post to
 * imageHandler, which finds slot views by their "page_position_off" tags. Listings, page counts,
 * in-flight URLs and categories live in static DalvonixApp collections shared by every task.
 */
package com.dalvonix.justinbieberwallpapers;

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
import com.dalvonix.justinbieberwallpapers.adapter.MyAdapter;
import com.dalvonix.justinbieberwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.justinbieberwallpapers.data.DalvonixCategory;
import com.dalvonix.justinbieberwallpapers.data.DalvonixProp;
import com.dalvonix.justinbieberwallpapers.data.DalvonixWallpaper;
import com.dalvonix.justinbieberwallpapers.ui.MyViewGroup;
import com.dalvonix.justinbieberwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.dalvonix.justinbieberwallpapers.util.HttpUtils;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns every view of the wallpaper grid and acts as the pager's screen listener, so
 * MyViewGroup calls back into quickScreen, scrollToNext, scrollToPrev and onSingleTapUp.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Dialog ids handed to showDialog; onCreateDialog maps each id to the dialog it builds, and
	 * NO_DATA through NO_HISTORY_DATA are chosen by the handler from the current mode.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Menu item ids are Menu.FIRST plus 0 to 5, so all six items declared here and below stay
	 * distinct.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	/**
	 * Static so other code can read the query; changeAppStatus reads its text to reject an empty
	 * search.
	 */
	public static EditText searchtext;
	private ImageButton searchbutton;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private ImageView showmenu;
	private MyAdapter myAdapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	public AlertDialog dialog_no_data;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_search_data;
	private RelativeLayout searchview;
	private ProgressBar press_load_category;
	private TextView btn_page;
	/**
	 * Labels "page 1" to "page N" for the page picker, rebuilt by LoadPageCountTask so their count
	 * matches pageCount.
	 */
	private String[] pagenum;

	/**
	 * Suffixes handed to app.setUrlType to pick latest, popular or random ordering for the current
	 * listing URL.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Page count of the current listing; written on the LoadPageCountTask worker thread and read
	 * on the UI thread for the "current/total" label and bound checks.
	 */
	public int pageCount;

	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;

	private DalvonixApp app;
	private Context context;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, and initMainView must set viewGroup
		// before the launcher mode starts a load that later calls jumpToPage.
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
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
	 * Switches the browsing mode and starts the matching load; a search with empty text is refused
	 * before setStatus, so the previous mode stays in force.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// Only writes the status when it changes; the switch below still reloads when the same
		// mode is chosen again.
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
		// Launcher mode resets to the default URL in latest order, and startJob also checks the
		// network before loading.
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
			tracker.trackEvent("Clicks",
					"Search", searchtext.getText().toString(),
					0);
			
			// Hides the soft keyboard so the result grid is not covered after submitting a query.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 3 is no button id: every tab is shown unselected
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
		// Category mode expects its callers to have set currUrl and the url type already.
		case DalvonixApp.APP_STATUS_CATEGORY: // category
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Starts the first load only when an active network exists; otherwise a dialog whose button
	 * sets isflinish so finish() closes at once instead of asking for confirmation.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First trim after 60,000 ms, then every 60,000 ms; onDestroy cancels the timer so the
			// task stops with the activity.
			timer.schedule(task, 60*1000, 60*1000);
			
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * One Timer thread runs CacheFileMonitorTimer outside the UI thread.
	 */
	Timer timer = new Timer();

	/**
	 * Trims the app's private files: files whose names start with "cate_" are kept, and once more
	 * than 10 others exist, each of them is deleted while the mode is one of the five listed. For
	 * example 14 files with 3 "cate_" ones gives a count of 11, so those 11 are deleted; with 12
	 * files and 3 "cate_" ones the count is 9 and nothing is removed.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		public void run() {
			String[] files = fileList();
			if (null != files && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String fileName : files) {
					if (!fileName.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					for (String fileName : files) {
						if (!fileName.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(fileName);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:

								deleteFile(fileName);

								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Sends pending analytics events before stopping the tracker, then cancels the cache trim
		// timer.
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (null != this.timer)
			this.timer.cancel();
	}

	/**
	 * Rebuilds the pager around a 1-based page: all views are dropped and three fresh ones tagged
	 * for page-1, page and page+1 are added before jumping. For jumpToPage(1) the views are tagged
	 * 0, 1 and 2.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Hides an empty slot; only slots still tagged "_off" are found, so a slot already showing an
	 * image is left alone.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (null != imageview && null != pbview) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a bitmap in a slot and retags it "_on", which stops later lookups and shownSlots from
	 * treating it as unfilled. A null bitmap clears the image but keeps the progress bar and the
	 * "_off" tag, so a later load can still fill the slot.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (null != imageview && null != pbview) {
			if (null != bitmap) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
			} else {

				imageview.setImageBitmap(null);
			}

		}
	}

	/**
	 * Adds six items with icons and letter shortcuts; returning true makes the menu show.
	 */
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

	/**
	 * Handles the six menu items; search shows the search bar and hides the page button, menu
	 * toggle and menu panel so they do not overlap it.
	 */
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
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// The upload item opens a confirmation dialog first; UploadActivity starts only from
			// that dialog's positive button.
			return super.onOptionsItemSelected(item);
		case MENU_SHARE:
			// The share title arrives from InitAppTask's remote properties, so until that task has
			// stored it, Share does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created on the UI thread, so worker runnables use it to get bitmaps into views:
	 * WILL_DOWNLOAD_IMAGE queues a download, SHOW_IMAGE and HIDE_IMAGE update one slot.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			int page;
			int position;
			Bitmap bitmap;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // reload image
				page = msg.arg1;
				position = msg.arg2;
				// Checked when the delayed message fires, because the user may have paged away
				// during the delay; stale requests are dropped without queuing work.
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page))
					return;
				app.tpe.execute(new LoadImageThread(page, position));
				break;
			case DalvonixApp.SHOW_IMAGE: // show image
				page = msg.arg1;
				position = msg.arg2;
				bitmap = (Bitmap) msg.obj;
				onShowImage(page, position, (null == bitmap), bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE: // hide image
				page = msg.arg1;
				position = msg.arg2;
				onHideImage(page, position);
				break;
			}
		}
	};

	
	/**
	 * Gate for finish(): false shows the exit confirmation, true closes the database and really
	 * finishes. Set by the exit dialog and the no-network dialog.
	 */
	private boolean isflinish = false;

	/**
	 * UI-thread handler for empty results: NO_DATA shows the dialog for the current mode and
	 * schedules HIDE_DIALOG 2000 ms later to close it.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DalvonixApp.NO_DATA: // nothing to show: tell the user and close the hint later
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
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// The dialog fields are set in onCreateDialog, so they are null only if that dialog
			// was never shown. Search mode returns focus to the query box; other modes advance the
			// flipper to its next child.
			case DalvonixApp.HIDE_DIALOG: // close the hint shown above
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
	 * Startup task: loads remote app properties, stores the share texts and, when an alert delay
	 * is configured, waits and posts a notification recommending another app if it is not
	 * installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
			
			// The response is not read; only the request is made.
			HttpUtils.requestXML("http://status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			// No properties means NET_ERROR, and the share title then stays unset, which keeps the
			// Share item inert.
			if (null == result) {
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// A delay of zero or less turns the recommendation off.
			if (result.getRecoment_alert_time() <= 0)
				return NO_ALERT;
			// The icon is cached first, because onPostExecute later reads it back from the cache
			// for the notification layout; a failed download skips the alert.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());

			if (null == bitmap)
				return NET_ERROR;

			try {
				// Sleeps on the task's worker thread for the configured number of seconds, e.g. 30
				// gives 30,000 ms before the install check.
				Thread.sleep(result.getRecoment_alert_time() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// getPackageInfo throws NameNotFoundException when the recommended package is
				// absent, which is the only path to NEED_INSTALL.
				getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;

			}
			return ALREADY_INSTALL;

		};

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread with the code from doInBackground; only the install cases post
			// anything, the rest only log.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification n = new Notification(R.drawable.icon_alert,
						prop.getRecommend_app_title(),
						System.currentTimeMillis());
				n.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				n.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
								prop.getRecommend_app_icon()));
				n.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				n.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				// The referrer value is percent-encoded (%3D for "=", %26 for "&") so it stays a
				// single query parameter of the store link.
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app()).append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());

				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				n.contentIntent = contentIntent;
				// Uses the layout id as the notification id, so a later post replaces the earlier
				// notification instead of adding another.
				nm.notify(R.layout.notification, n);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;

			}
		};

	}

	/**
	 * Works out pageCount for the current mode while a progress dialog is shown, then jumps to
	 * page 1 or reports that there is no data.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {

			String url;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Remote counts are cached per first-page URL in the static pageCache; only
				// positive counts are stored, so a failed or empty lookup is retried next time.
				url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}

				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (null != localTemp && localTemp.size() > 0) {
					// Stored for createCurrPageData and for LoadImageThread's bound check on the
					// local list.
					app.setLocalPhotos(localTemp);
					// four photos per page
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else
					pageCount = 0;
				break;
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// View work cannot run in doInBackground, so publishing progress moves
				// jumpToPage(1) onto the UI thread.
				publishProgress(0);
			} else {
				// The handler belongs to the UI thread, so the empty-result dialog is safe to
				// raise from here.
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			}

			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
			jumpToPage(1);
		}

		/**
		 * Closes the load dialog whether or not data was found.
		 */
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Posts a delayed download request; time is in milliseconds, so fills stagger the current page
	 * (0) ahead of its neighbours (500 to 2000).
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Fade-in shows the menu panel and hides the menu toggle and page label; fade-out hides the
	 * panel and brings them back. The visibility checks keep repeated starts from toggling twice.
	 */
	public Animation fade_in;
	public Animation fade_out;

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

	/**
	 * Tab clicks keep the current URL and only change its ordering, so they re-sort whatever
	 * listing or category is open.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
			// The picker lists the pagenum labels; its index is 0-based, so item 0 jumps to page
			// 1.
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							jumpToPage(item+1);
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

	private LinearLayout view_menus;

	/**
	 * Binds views and click listeners; must run before initAnimation's listeners fire and before
	 * any mode change, since both touch these fields.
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

		// Looks the clicked category up in the static categoryChild lists by group and child
		// index; the titles "Favorites" and "History" switch to the local modes, others load their
		// source URL in latest order. Returning false leaves the event unconsumed.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild
						.get(groupPosition).get(childPosition);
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
		// Keeps the section gallery and the expandable list in step: selecting gallery item n
		// selects list group n.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view
						.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Marks one of the three order tabs selected (white text, select drawable) and the other two
	 * unselected; any other id, such as 3, unselects all three.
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
	 * Fills the category browser: shows the static lists at once, then, if no more than one
	 * section exists yet, fetches categories, groups them by section, swaps them in and downloads
	 * each cover.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;// title
		public final int SHOW_CATEGORY_IMAGE = 2;// image

		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Boolean... filter) {
			// Shows whatever is already in the static lists before any network work.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section means categories were loaded earlier, so no fetch is made.
			if (DalvonixApp.categoryTag.size() > 1)
				return true;
			else {
				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (null != datas && datas.size() > 0) {
					// Built in local copies; SHOW_CATEGORY swaps them into the static lists on
					// the UI thread, where the adapter reads them.
					tags = new ArrayList<String>(DalvonixApp.categoryTag);
					children = new ArrayList<ArrayList<DalvonixCategory>>();
					for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild)
						children.add(new ArrayList<DalvonixCategory>(child));
					// tags and children stay parallel by index. With tags [A] and children [[a1]],
					// input B:b1 then A:a2 yields tags [A, B] and children [[a1, a2], [b1]].
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!tags.contains(section))
							tags.add(section);
						int posi = tags.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						if (posi < children.size())
							cates = children.get(posi);
						else {
							cates = new ArrayList<DalvonixCategory>();
							children.add(cates);
						}
						cates.add(dalvonixCategory);

					}
					publishProgress(SHOW_CATEGORY);
					for (int i = 0; i < children.size(); i++) {
						ArrayList<DalvonixCategory> acs = children
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							if ("Favorites".equals(ac.getTitle())
									|| "History".equals(ac.getTitle()))
								continue;
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
							if (null != bitmap) {
								// The category objects are shared with the static lists after the
								// SHOW_CATEGORY swap, so notifyDataSetChanged on the UI thread
								// shows the new cover.
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
				return true;
			}
		}

		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			// Swaps the new lists in on the UI thread; the gallery is shown only with more than
			// two sections. There is no break, so this case also rebuilds the list adapter below.
			case SHOW_CATEGORY:
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(WallpapersBoxActivity.this.context,
						DalvonixApp.categoryTag);
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(WallpapersBoxActivity.this.context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				// Expands every group so each category is visible without tapping.
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
					catelist.expandGroup(i);
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}

		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

	}

	/**
	 * Intercepts every finish, including Back, to ask for confirmation unless isflinish was set.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			// Closes the database helper before the activity really ends.
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	public void initAdView() {
		// Ad configuration expires after 1000*60*5 = 300,000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Banner size is 320x52 dp turned into pixels with rounding; at density 1.5 that is 480x78
		// px.
		final int WIDTH = (int) (320 * DENSITY + 0.5f);
		final int HEIGHT = (int) (52 * DENSITY + 0.5f);
		android.widget.RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.wallpaperbox);
		// Added last to the root layout, bottom-centred over the grid.
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Called once per id by showDialog and the result is reused, so each field set here keeps the
	 * instance that the handler later dismisses.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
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
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Confirming exit sets the gate first so the recursive finish()
							// actually closes.
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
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
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(context, UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Slot j of a page layout uses imageViewIds[j] and progressBarIds[j], so index j is the
	 * thumbnail position 0 to 3.
	 */
	MyViewGroup viewGroup;
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Adds three page views tagged page, page+1 and page+2; the pager always holds exactly these
	 * three.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Tagging is how a reused view is found under its new page number: each slot becomes
	 * "page_j_off" with a visible progress bar and no image.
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
	public void onScreenChange(int currentScreen, boolean isNext) {
		AWLog.i("page:" + currentScreen + ">>isNext:" + isNext);
	}

	/**
	 * After a jump all three views are retagged for current-1, current and current+1; the current
	 * page fills at once, the next after 500 ms, the previous after 1000 ms.
	 */
	@Override
	public void quickScreen(int currentScreen, int mapPage) {
		btn_page.setText(currentScreen + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), currentScreen - 1);
		setImageTag(viewGroup.getChildAt(1), currentScreen);
		setImageTag(viewGroup.getChildAt(2), currentScreen + 1);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 500);
	}

	/**
	 * Keeps the children ordered [previous, current, next] by moving the first view to the end and
	 * retagging it; at current page 5 the view for page 3 becomes page 6.
	 */
	@Override
	public void scrollToNext(int currentScreen, int mapPage) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + currentScreen + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(currentScreen + "/" + pageCount);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, currentScreen + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 2000);
		checkPageFill(currentScreen + 1, 1000);
	}

	/**
	 * Mirror of scrollToNext: the last view moves to the front, retagged for current-1, and the
	 * next page's fill waits 2000 ms.
	 */
	@Override
	public void scrollToPrev(int currentScreen, int mapPage) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);

		AWLog.i("page:" + currentScreen + ">>isPrev");

		btn_page.setText(currentScreen + "/" + pageCount);
		View view = viewGroup.getChildAt(2);
		setImageTag(view, currentScreen - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(currentScreen, 0);
		checkPageFill(currentScreen - 1, 1000);
		checkPageFill(currentScreen + 1, 2000);
	}

	/**
	 * Opens PhotoActivity for the tapped thumbnail; taps on pages without a loaded list or on
	 * empty slots do nothing.
	 */
	@Override
	public void onSingleTapUp(MotionEvent ev, int currentPage) {
		int page = currentPage;
		int position = -1;
		ArrayList<DalvonixWallpaper> beans;
		List<String> paths;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Remote modes need the listing for this page already cached, otherwise the tap is
			// ignored.
			if (DalvonixApp.cache.containsKey(app.currURL(page))
					&& (beans = DalvonixApp.cache.get(app.currURL(page))) != null
					&& beans.size() > 0) {
				position = DalvonixTools.get4Position(
						ev.getX(), ev.getY());
				if (position >= beans.size())
					return;
			} else
				return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			paths = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(ev.getX(), ev.getY());
			if (position >= paths.size())
				return;
			break;
		}
		if (position >= 0) {

			Intent i = new Intent(WallpapersBoxActivity.this,
					PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Fills a page after checking that it is inside the pager's range; remote modes may fetch the
	 * listing first, local modes read the stored paths.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page))
			return;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			if (page > pageCount)
				break;
			List<String> paths = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, paths, time));
			break;
		}
	}

	/**
	 * Without a cached listing the four slots are cleared to their loading state and the listing
	 * is fetched; otherwise the cached list fills the page directly.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans;
		beans = app.getCacheData(page);
		if (null == beans) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * Posts to imageHandler so workers never touch views themselves.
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

	// Read on the UI thread when a fill task is built, so the task need not walk the view tree.
	private boolean[] shownSlots(int page) {
		// For example, if slots 0 and 2 of page 4 are tagged "4_0_on" and "4_2_on", the result is
		// {true, false, true, false}.
		boolean[] shown = new boolean[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}
		return shown;
	}

	/**
	 * Fills one page from a cached remote listing: slots past the list end are hidden, shown slots
	 * are skipped, and the rest try the locally cached thumbnail.
	 */
	class FillViewTask implements Runnable {
		private int page;

		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] shown;

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			this.shown = shownSlots(page);
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {

					if (!shown[i]) {

						Bitmap bitmap = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
						// A cache miss keeps the slot loading and schedules a download after the
						// page's delay.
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
	 * Local counterpart of FillViewTask, reading each path rewritten by StringUtil.reDoUrl with
	 * "s240", the same URL LoadImageThread later downloads.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] shown;

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			this.shown = shownSlots(page);
		}

		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
						String url = beans.get(i);
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url, "s240"));
						if (null == bitmap){
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						}else{
							handlerShowImage(page, i, bitmap);
						}
					}
				} else
					handlerHideImage(page, i);
			}
		}
	}

	/**
	 * Fetches one page's listing; runUrls keeps a second fetch of the same URL from starting while
	 * one is in flight.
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
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// Only a non-empty result is cached and schedules slot loads; on failure the slots
			// keep their progress bars.
			if (null != result && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				for (int i = 0; i < 4; i++) {
					if (i < result.size())
						willLoadImage(page, i, time);
					else
						handlerHideImage(page, i);
				}

			}
		}

	}

	/**
	 * Downloads one thumbnail, after checking again that its page is still worth loading.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (viewGroup.isOutWillLoadPageRange(page))
				return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app
						.getCacheData(page);
				if (null != bean && position < bean.size())
					url = bean.get(position).thumbnail;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// The slot's index in the whole local list is (page-1)*4+position; page 3, slot 1
				// gives index 9, which needs at least 10 entries.
				if (null == local || (page - 1) * 4 + position >= local.size())
					return;
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
				break;
			}

			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			// runUrls is cleared after the call so the URL can be retried later.
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (null != bitmap) {
				// A page left during the download gets its bitmap recycled instead of shown,
				// freeing its memory.
				if (viewGroup.isOutWillLoadPageRange(page))
					bitmap.recycle();
				else
					handlerShowImage(page, position, bitmap);

			}
		}
	}
}
