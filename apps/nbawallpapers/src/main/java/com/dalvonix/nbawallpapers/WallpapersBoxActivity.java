/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager. The thumbnails come from remote
 * listings (launcher, search, category) or from the local favorites and history lists.
 * changeAppStatus records the mode in the application object, and LoadPageCountTask then computes
 * pageCount and jumps to page 1, where jumpToPage builds three page views. The pager callbacks
 * retag those recycled views and call checkPageFill for the current and neighbouring pages, with
 * staggered delays. Worker tasks on app.tpe read caches or download images and post back through
 * imageHandler, which finds the target ImageView by its "page_position_off" tag, so views change
 * only on the main thread.
 */
package com.dalvonix.nbawallpapers;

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
import com.dalvonix.nbawallpapers.adapter.MyAdapter;
import com.dalvonix.nbawallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.nbawallpapers.data.DalvonixCategory;
import com.dalvonix.nbawallpapers.data.DalvonixProp;
import com.dalvonix.nbawallpapers.data.DalvonixWallpaper;
import com.dalvonix.nbawallpapers.ui.MyViewGroup;
import com.dalvonix.nbawallpapers.ui.OnScreenChangeListener;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;
import com.dalvonix.nbawallpapers.util.HttpUtils;
import com.dalvonix.nbawallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {

	private DalvonixApp app;
	/**
	 * Suffixes handed to app.setUrlType; the latest, popular and random tab buttons each select
	 * one, and the launcher and category-child paths reset to LATEST.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Kept apart from the public ids 1 to 6 so that onCreateDialog can switch on every dialog id
	 * without a clash.
	 */
	private static final int UPLOAD_DIALOG = 7;

	private Context context;
	/**
	 * These dialogs are assigned in onCreateDialog and kept here so that the handler and
	 * LoadPageCountTask can dismiss them later.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	/**
	 * Ids passed to showDialog and built in onCreateDialog; each NO_* id matches one app status in
	 * the handler's NO_DATA branch.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Number of four-thumbnail pages in the current listing; LoadPageCountTask writes it on a
	 * background thread, and the main thread reads it for the page label, page bounds and the
	 * PhotoActivity extras.
	 */
	public int pageCount;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * startJob schedules the cache cleanup task on this timer, and onDestroy cancels it.
	 */
	Timer timer = new Timer();
	
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Receives posts from worker threads. WILL_DOWNLOAD_IMAGE is checked against the pager's
	 * ranges only when it is delivered, so a delayed request for a page the user has already left
	 * is dropped instead of downloaded. SHOW_IMAGE and HIDE_IMAGE update a single slot.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (viewGroup.isOutPageRange(page)) {
					return;
				}
				if (!viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap arrives when a cached thumbnail was missing; onShowImage then
				// clears the slot and leaves its spinner running until the download posts again.
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	public GestureDetector mGestureDetector;

	/**
	 * Downloads one thumbnail for a slot. It is queued from imageHandler and runs on the shared
	 * executor.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Checked again on the worker because time passes in the queue; the pager may have
			// moved on since the message was handled.
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				// A position beyond the cached list leaves url as the empty string.
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Local photos are downloaded in the same "s240" variant that
				// FillViewWithLocalDataTask reads back.
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				// For example, page 2, position 1 maps to local index (2-1)*4+1 = 5, so a list of
				// five photos returns above instead of reaching this line.
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
				break;
			default:
				break;
			}

			// A url stays in runUrls while it downloads, so a second task for the same url skips
			// it instead of fetching it twice; the skipping task does not retry.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// If the page scrolled out of range during the download, the bitmap is
					// recycled at once rather than posted to a view that now shows another page.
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
	 * Shows the loading dialog, computes pageCount for the current status, builds the page-picker
	 * labels, and then either jumps to page 1 or reports NO_DATA to the handler.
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
				// The first-page url is the key for the count cache. Only positive counts are
				// stored, so an empty or failed answer is asked for again on the next load.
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
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Ceiling division by four: 9 photos give (9-1)/4+1 = 3 pages, 8 give 2, and 1
					// gives 1.
					pageCount = (localTemp.size() - 1)/4 + 1;
				} else {
					// The previous local photo list is not replaced here, so later code that reads
					// it must check pageCount first.
					pageCount = 0;
				}
				break;
			default:
				break;
			}
			if (pageCount > 0) {
				// Labels such as "Page 1" to "Page N" for the dialog that opens from the page
				// button.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// Passes control to onProgressUpdate so that jumpToPage rebuilds the pager on the
				// main thread.
				publishProgress(0);
			} else {
				// The handler shows the empty dialog for the current status on the main thread.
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
			// The loading dialog is cancelable, so it may already be gone by the time the task
			// ends.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * NO_DATA shows the empty dialog for the current status and schedules HIDE_DIALOG 2000 ms
	 * later. HIDE_DIALOG dismisses that dialog and either advances the ViewFlipper or, in search
	 * mode, puts focus back on the query field.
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
				default:
					break;
				}
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// The field is null until onCreateDialog has built this dialog, which the
					// NO_DATA branch triggers through showDialog.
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

	// status: 1 default list, 2 search, 3 favorites, 4 history, 5 selected list
	private void changeAppStatus(int status) {
		// An empty query only shows a toast, before the status changes; no load is started.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored before the switch because the tasks started below read it back
		// through app.getStatus() on their own threads.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// The launcher goes back to the default url and the latest listing, and startJob
			// checks the network before loading.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				break;
			}
			// Sends an analytics event whose label is the query text.
			tracker.trackEvent("Clicks",  // Category
	                "Search",  // Action
	                searchtext.getText().toString(),  // Label
	                0);       // Value
			
			// Hides the soft keyboard so that the first results page is not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					searchtext.getApplicationWindowToken(), 0);
			// no tab id: all tab buttons are shown unselected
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
			// Category mode keeps the url and listing type that the caller set before this call.
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * With no active network, a dialog sets isflinish and finishes the activity, which skips the
	 * exit confirmation. Otherwise it starts the cache cleanup and loads the page count and the
	 * app properties in parallel.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err).setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first run comes after 60000 ms and then repeats every 60000 ms on the timer's
			// own thread.
			timer.schedule(task, 60000, 60000);
			
			new LoadPageCountTask().execute(0);
						
			new InitAppTask().execute(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends any queued analytics events before the tracker stops.
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Runs on the Timer thread. It counts the private files whose names do not start with "cate_".
	 * Above ten, it deletes all of them in any of the five statuses: 12 such files lead to 12
	 * deletions, while 10 leave everything in place. Files starting with "cate_" are never counted
	 * or deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String str : files) {
					if (!str.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					for (String str : files) {
						if (!str.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(str);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(str);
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

	/**
	 * Takes a 1-based page and rebuilds the three page views from index page-1. jumpToPage(1)
	 * creates views tagged for pages 0, 1 and 2, which is the same previous, current and next
	 * layout that quickScreen retags.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Hides a slot that has no item. The lookup uses the "_off" tag, so a slot already showing an
	 * image is not found and stays as it is.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position
						+ "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * With a bitmap, it hides the spinner, sets the image and retags the slot "_on". That lets the
	 * fill tasks skip the slot later and stops further show or hide posts for this page from
	 * matching it. A null bitmap only clears the image.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position
						+ "_off");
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

	// 创建menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
		.setIcon(android.R.drawable.ic_menu_info_details)
		.setAlphabeticShortcut('I');
		
		menu.add(0, MENU_APP, 0,getText(R.string.more_app))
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

	// menu 监听
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// Opens a store search for the publisher's other apps.
			Uri uri = Uri.parse("market://search?q=pub:ExampleDev");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page button, the menu button and the tab bar so
			// that they do not overlap it.
			searchview.setVisibility(RelativeLayout.VISIBLE);
			if (btn_page.getVisibility() == TextView.VISIBLE) {
				btn_page.setVisibility(TextView.GONE);
			}
			if (showmenu.getVisibility() == ImageView.VISIBLE) {
				showmenu.setVisibility(ImageView.GONE);
			}
			if (view_menus.getVisibility() == LinearLayout.VISIBLE) {
				view_menus.setVisibility(LinearLayout.GONE);
			}
			return true;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_UPLOAD:
			// Uses break rather than return, so the superclass call below also runs for this item.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title is set by InitAppTask once the app properties load, so until then
			// this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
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
	 * Sends a delayed message instead of executing the task directly, so the range check happens
	 * on the main thread after time ms. Neighbouring pages therefore start after the current one.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Static, and reassigned in initView each time an activity instance is created.
	 */
	public static EditText searchtext;

	public Animation fade_in;
	public Animation fade_out;

	public void tolMessage(String message) {
		Toast.makeText(WallpapersBoxActivity.this, message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Both listeners check visibility first, so starting an animation twice does not flip the
	 * state twice. Fading in swaps the menu and page buttons for the tab bar, and fading out swaps
	 * them back.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			// Starts the category load and flips to the category screen at the same moment, so the
			// list fills in while it is on screen.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			// Each tab keeps the current url and only changes the listing type before reloading in
			// category mode.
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog index is 0-based, while jumpToPage takes a 1-based page.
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

	private ViewFlipper viewFlipper;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private TextView btn_page;
	/**
	 * Filled by LoadPageCountTask and read as the items of the page picker.
	 */
	private String[] pagenum;
	private ExpandableListView catelist;

	private ProgressBar press_load_category;

	private Gallery categallery;

	private MyAdapter myAdapter;

	public RelativeLayout view1;
	public RelativeLayout view2;
	private LinearLayout view_menus;

	/**
	 * The order matters. requestWindowFeature must come before setContentView, and views, the ad,
	 * the animations and the pager are all set up before changeAppStatus, because the first load
	 * uses viewGroup, tracker and the buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		// Flips back to the wallpaper screen and then chooses the mode. Titles "Favorites" and
		// "History" switch to the local lists; any other child loads its source url as the latest
		// listing.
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

		// Keeps the expandable list in step with the gallery. The gallery adapter is built on
		// categoryTag, so the gallery position is also the group index.
		categallery
				.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Any id other than the three tabs, such as the 3 passed from changeAppStatus, falls to
	 * default and shows all three tabs unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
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
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Controls finish(). The first call shows the exit confirmation, and only after the user
	 * confirms does finish close the database and end the activity.
	 */
	private boolean isflinish = false;

	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	GoogleAnalyticsTracker tracker;
	
	/**
	 * The banner is 320 by 52 dp, converted to pixels and rounded by adding 0.5: at density 1.5
	 * that gives 480.5 and 78.5, truncated to 480 by 78. The config expiry is 1000*60*5 = 300000
	 * ms.
	 */
	public void initAdView() {
		// Load the adView
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		int sizeX = (int) (320 * density + 0.5f);
		int sizeY = (int) (52 * density + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				sizeX, sizeY);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Called once per id by the activity's managed dialogs, and later showDialog calls reuse the
	 * result. The dialog fields are assigned here for the code that dismisses them.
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
		case FLINISH_APP:
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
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
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this).setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).create();
		default:
			break;
		}
		return null;
	}

	private RelativeLayout searchview;
	MyViewGroup viewGroup;

	/**
	 * The four slots of a page view in the images_4 layout; the index in these arrays is the slot
	 * position used in tags and messages.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Appends views for pages page, page+1 and page+2 to the pager.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a recycled page view for a new page. All four slots go back to "_off" tags with their
	 * spinners visible, which clears the old images and stops late messages for the old page from
	 * finding these views.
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
	 * Remote statuses go to fetchRemote. Local statuses skip any page above pageCount and fill the
	 * rest from the local list on the executor.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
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
	 * Without a cached list, the four slots are cleared and the list is fetched; with one, the
	 * slots are filled from the image cache.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page,time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * Fetches one page's list and caches it under the page url. It then queues a delayed thumbnail
	 * load for each slot with an item and hides the rest; for example, three items load slots 0 to
	 * 2 and hide slot 3. An empty or failed fetch leaves the spinners running.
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
	 * Fills a page from an already cached list. Each slot reads the local image cache first and
	 * schedules a download only when that read returns null.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		private ImageView[] onViews = new ImageView[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the "_on" lookups read the view tree here.
			for (int i = 0; i < 4; i++) {
				onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_"
						+ i + "_on");
			}
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					ImageView imageView = onViews[i];
					// A slot tagged "_on" already shows its image, so it is left alone.
					if (imageView == null) {
						Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
						if (bitmap == null) {// 从缓存中读取不到图片，则从线上加载。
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
	 * Works like FillViewTask for local photos. Each url is rewritten to the "s240" variant, which
	 * is the variant LoadImageThread downloads.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		private ImageView[] onViews = new ImageView[4];

		public FillViewWithLocalDataTask(int page, List<String> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			for (int i = 0; i < 4; i++) {
				onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_"
						+ i + "_on");
			}
		}

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					ImageView imageView = onViews[i];
					if (imageView == null) {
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
	 * Can be called from executor threads; sendToTarget delivers the message to imageHandler,
	 * which updates the view on the main thread.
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

	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Retags the three children for pages page-1, page and page+1. It fills the current page at
	 * once, the previous one after 1000 ms and the next one after 500 ms.
	 */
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
	 * Moves the leftmost child to the end, retagged as page+1, so the three children stay
	 * previous, current and next. Arriving at page 4 with children for pages 2, 3 and 4 gives 3, 4
	 * and 5. The page behind is filled last, after 2000 ms.
	 */
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == LinearLayout.VISIBLE) {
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
	 * The mirror of scrollToNext: the rightmost child is retagged as page-1 and moved to the
	 * front. Arriving at page 3 with children for pages 3, 4 and 5 gives 2, 3 and 4.
	 */
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0) {
			return;
		}
		if (view_menus.getVisibility() == LinearLayout.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);

		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);// 加在当前显示中第一个位置

		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * Maps the touch to a slot with get4Position. Taps on an empty slot, or on a page whose list
	 * is not cached, are ignored. PhotoActivity receives the slot, the page count and the 1-based
	 * page.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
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
	 * Shows the current categories at once, then, unless more than one section is already present,
	 * fetches the category list, groups it by section and publishes it. After that it downloads
	 * each cover, skipping Favorites and History, and refreshes the list after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		private ArrayList<String> tagList;
		private ArrayList<ArrayList<DalvonixCategory>> childList;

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

			// More than one section means a previous load already filled the shared lists, so
			// nothing is fetched again.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas == null || datas.size() <= 0) {
				return true;
			} else {
				// The sections are gathered in copies; SHOW_CATEGORY puts them into the shared
				// lists on the main thread, where the list adapter reads them.
				tagList = new ArrayList<String>(DalvonixApp.categoryTag);
				childList = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> cs : DalvonixApp.categoryChild) {
					childList.add(new ArrayList<DalvonixCategory>(cs));
				}
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tagList.contains(section)) {
						tagList.add(section);
					}
					// A new section was just appended to tagList, so its index equals
					// childList.size() and a new group is added. For sections A, B, A, both A
					// items end up in the same group.
					int posi = tagList.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < childList.size()) {
						cates = childList.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						childList.add(cates);
					}
					cates.add(dalvonixCategory);
				}

				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < childList.size(); i++) {
					ArrayList<DalvonixCategory> acs = childList
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
								url);
						if (bitmap != null) {
							// The category objects are the ones placed in the shared lists, so the
							// next notifyDataSetChanged draws the new cover.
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
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			// There is no break, so this case falls through to SHOW_DEFAULT_CATEGORY and rebuilds
			// the list adapter on the updated lists. The gallery is shown only when there are more
			// than two sections.
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tagList);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childList);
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

				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			}
		}
	}

	/**
	 * Logs the app opening, requests the status url and loads the app properties, including the
	 * share text. If a recommendation alert time is set, it caches the icon, waits, and checks
	 * whether the recommended package is installed; onPostExecute posts a store notification for
	 * NEED_INSTALL and NEED_UPDATE.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys",  // Category
					 "Open app",  // Action
					 "Open Application:" + DalvonixApp.APPNAME,  // Label
					 -1); 
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			}
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}
			try {
				// The alert time is in seconds; for example, 30 becomes 30000 ms of sleep on the
				// background thread.
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// Throws NameNotFoundException when the package is not installed, which leads to
				// NEED_INSTALL.
				getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}
			return NEED_INSTALL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();

				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				// The icon is read back from the category image cache by the same url that
				// doInBackground cached.
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this, prop
										.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The referrer value is URL-encoded, with %3D standing for "=" and %26 for "&", so
				// that it stays a single query parameter of the store link.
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
				// The layout id serves as the notification id, so a later recommendation replaces
				// an earlier one instead of stacking.
				nm.notify(R.layout.notification, notification);
				break;
			}
		}
	}
}
