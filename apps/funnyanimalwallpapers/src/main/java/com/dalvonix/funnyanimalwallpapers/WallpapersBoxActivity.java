/*
 * Shows wallpaper thumbnails in a three-view pager with four images per page. The images come
 * either from remote listing URLs (launcher, latest, popular, random, search and category) or from
 * favorites and history lists read from the database. changeAppStatus stores the mode on the
 * shared DalvonixApp, and LoadPageCountTask then sets pageCount and calls jumpToPage to rebuild
 * the pager. On each scroll, the recycled page views are retagged and checkPageFill queues
 * runnables on app.tpe; these read cached images or schedule delayed downloads and post every view
 * change back to imageHandler on the main thread. Image slots are found by string tags built from
 * page and position, so late results only reach views still tagged for that page.
 */
package com.dalvonix.funnyanimalwallpapers;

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
import com.dalvonix.funnyanimalwallpapers.adapter.MyAdapter;
import com.dalvonix.funnyanimalwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimalwallpapers.ui.MyViewGroup;
import com.dalvonix.funnyanimalwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimalwallpapers.util.HttpUtils;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own button clicks, and as the OnScreenChangeListener of the MyViewGroup pager it
 * receives scrolls, fast jumps and taps.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {

	/**
	 * Ids for showDialog. FLINISH_APP also serves as a message code for handler, where it means
	 * that no page could be loaded.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Menu item ids run up from Menu.FIRST; the order in which onCreateOptionsMenu adds the items,
	 * not these values, sets the order on screen.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Passed to app.setUrlType when the Latest, Popular or Random tab is chosen; LATEST is also
	 * set on launch and whenever a category is picked.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private Context context;
	/** UI **/
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	/**
	 * Index j in this array and in imageViewIds is the same slot on a four-image page, and matches
	 * the position 0 to 3 used in the slot tags.
	 */
	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };
	// view pager
	MyViewGroup viewGroup;
	public GestureDetector mGestureDetector;
	// data
	public int pageCount;
	/**
	 * Runs CacheFileMonitorTimer every minute once startJob has found a network; onDestroy cancels
	 * it.
	 */
	Timer timer = new Timer();
	/**
	 * Animations that show and hide the bottom menu; their listeners swap the menu with the menu
	 * toggle and page button.
	 */
	public Animation fade_in, fade_out;
	private ImageView showmenu;
	private TextView btn_page;
	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	// setting view
	public static EditText searchtext;
	private RelativeLayout searchview;
	public RelativeLayout view2, view1;
	// category List Gallery
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private ProgressBar press_load_category;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	// page num
	private String[] pagenum;
	// data
	private DalvonixApp app;
	// dialog
	public AlertDialog dialog_no_data, dialog_no_search_data,
			dialog_no_favorite_data, dialog_no_history_data;
	/**
	 * Created the first time onCreateDialog gets ALERT_LOAD_DATA and null before that, which is
	 * why onPostExecute checks it.
	 */
	public ProgressDialog dialog_load_data;
	GoogleAnalyticsTracker tracker;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the worker runnables, which pass it to the image cache helpers.
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the analytics session; startJob and onDestroy dispatch it, and onDestroy stops
		// it.
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		// layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature and the fullscreen flags must be set before setContentView, because
		// requestWindowFeature fails once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		// changeAppStatus comes last because its tasks end in jumpToPage, which needs the
		// viewGroup that initMainView looks up.
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// status: 1 default list, 2 search, 3 favorites, 4 history, 5 selected list
	private void changeAppStatus(int status) {
		// An empty search is refused before the status changes.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The mode lives on the application object so that the worker runnables, the handlers and
		// the timer all branch on the same value.
		if (app.getStatus() != status)
			app.setStatus(status);
		// Every branch reaches LoadPageCountTask, directly or through startJob, except the
		// launcher when there is no network; that task rebuilds the pager for the new mode.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			// The launcher always resets to the latest listing at the default URL.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks", "Search", searchtext.getText()
					.toString(), 0);
			// Hides the soft keyboard so the results are not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 3 matches none of the tab ids, so buttonCheck takes its default branch and clears
			// all three tab highlights, because search, favorites and history are not tabs.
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
			// The caller has already set the URL type and highlighted the tab.
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	private void startJob() {
		// Only the launcher path reaches here. With no active network it shows a dialog whose
		// button ends the app; otherwise it starts the cache timer, the page count and
		// InitAppTask.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting isflinish first makes finish() close at once instead of
							// asking for confirmation.
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			tracker.dispatch();
			TimerTask task = new CacheFileMonitorTimer();
			// The first run is after 60 000 ms, and it repeats every 60 000 ms after that.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Stops the cache pruning task; a cancelled Timer cannot schedule again.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * pos is 1-based and is the page to show. The pager gets views for pages pos-1, pos and pos+1,
	 * so jumpToPage(1) adds views tagged for pages 0, 1 and 2 and then moves to the middle one.
	 */
	void jumpToPage(int pos) {
		viewGroup.initPage(pos - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(pos - 1);
		viewGroup.jumpToScreen(pos);
	}

	/**
	 * 隐藏指定位置和页面的图片
	 * 
	 * @param page
	 * @param posi
	 */
	private void onHideImage(int page, int posi) {
		// Finds the slot only while its tag still ends in "_off", so a slot that already shows an
		// image is left alone. Both the image and its spinner must be found before anything
		// changes.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示指定位置和页面的图片
	 * 
	 * @param page
	 * @param posi
	 * @param isNull
	 * @param bitmap
	 */
	private void onShowImage(int page, int posi, boolean isNull, Bitmap bitmap) {
		// Updates only a slot that is still tagged "_off". On success the spinner is hidden and
		// the tag flips to "_on", so the filled[] checks in the fill tasks skip it later. A null
		// bitmap clears the image but keeps the spinner and the "_off" tag, so a delayed download
		// can still fill the slot.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview != null && pbview != null)
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + posi + "_on");
			} else
				imageview.setImageBitmap(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are added in display order; Preferences is added last even though its id is lower
		// than Upload's.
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
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			// Opens the store search for the publisher's apps through a market: URI.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case MENU_SEARCH:
			// Shows the search bar and hides the page button, the menu toggle and the bottom menu
			// so they do not overlap it.
			searchview.setVisibility(View.VISIBLE);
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
			// The upload dialog asks for confirmation before UploadActivity starts.
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title is set by InitAppTask; until it has loaded, this item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,  app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	/**
	 * Downloads the thumbnail for one slot on the app.tpe pool; it is queued by imageHandler after
	 * the delay set in willLoadImage.
	 */
	private class LoadImageThread implements Runnable {
		private int page, posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			// The user may have scrolled away while this waited in the pool, so the download is
			// skipped if the page has left the loading window.
			if (viewGroup.isOutWillLoadPageRange(page))
				return;
			Bitmap bitmap;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// A missing listing or a position past its end leaves url as "".
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && posi < bean.size())
					url = bean.get(posi).thumbnail;
				break;			
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the remote listing may run after a switch to a shorter list.
				List<String> local = app.getLocalPhotos();
				// (page - 1) * 4 + posi is the entry's index in the whole list: page 2, slot 3 is
				// index 7, so with 7 entries the thread stops here.
				if (local == null || (page - 1) * 4 + posi >= local.size())
					return;
				List<String> list = app.createCurrPageData(page);
				// Applies the same reDoUrl rewrite with "s240" that FillViewWithLocalDataTask uses
				// before it reads the cache.
				url = StringUtil.reDoUrl(list.get(posi), "s240");
			}
			// runUrls is shared by all workers and holds the URLs now being fetched; a second
			// request for the same URL is dropped while the first one runs.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				bitmap = DalvonixTools.cacheImage(context, url);
				// The URL is removed before the null check, so a failed download can be tried
				// again on a later fill.
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// 检测是否滑动太快
					if (viewGroup.isOutWillLoadPageRange(page))
						bitmap.recycle();
					else
						handlerShowImage(page, posi, bitmap);
				}
			}
		}
	}

	/**
	 * 加载当前list表有该位置上的图片
	 * 
	 * @param page
	 * @param time
	 */
	private void fetchRemote(int page, int time) {
		// With no cached listing for the page, all four slots are cleared and the listing is
		// fetched; otherwise FillViewTask fills the page from the cached listing.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++)
				onShowImage(page, i, true, null);
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	private void willLoadImage(int page, int posi, int time) {
		// Posts WILL_DOWNLOAD_IMAGE after time ms. checkPageFill gives the current page 0 and its
		// neighbours 500 to 2000, so the visible page loads first, and pages scrolled past in the
		// meantime are dropped when the message arrives.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Workers cannot touch views, so each bitmap is handed to imageHandler on the main thread.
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
	 * Created as a field of the activity on the main thread, so every message here is handled on
	 * that thread.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int page, posi;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				page = msg.arg1;
				posi = msg.arg2;
				// The page is checked again at delivery time because the pager may have moved
				// during the delay.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page))
					// 剔除快速滑动
					app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case DalvonixApp.SHOW_IMAGE:
				page = msg.arg1;
				posi = msg.arg2;
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap reaches onShowImage, which clears the image and keeps the slot
				// open for a later download.
				onShowImage(page, posi, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Message msg1;
			switch (msg.what) {
			// Sent by LoadPageCountTask when pageCount is 0. It shows the no-data dialog for the
			// current mode and hides it 2000 ms later.
			case FLINISH_APP:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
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
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				}
				msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// Dismisses the dialog that matches the mode and moves the ViewFlipper to its next
				// view; in search mode the flipper stays and focus returns to the search box.
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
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
				}
				break;
			}
		}
	};

	public void initAnimation() {
		// fade_in hides the toggle and the page button when it starts and shows the menu when it
		// ends; fade_out reverses this when it ends. The visibility checks stop repeated starts
		// from switching twice.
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
		switch (v.getId()) {
		case R.id.tags:
			// Starts loading the categories and flips the ViewFlipper to the next view.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each tab highlights itself, sets its URL type and reloads the current URL in
			// category mode.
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
			// Lists the page labels built by LoadPageCountTask. which is 0-based, and jumpToPage
			// takes a 1-based page.
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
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

	public void tolMessage(String p_str) {
		Toast.makeText(this, p_str, Toast.LENGTH_SHORT).show();
	}

	/**** UI ****/

	private void initView() {
		/** bottom menu **/
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		// flipper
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
		/** setting **/
		// category page
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		/** category list **/
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// A child tap flips the ViewFlipper and looks the category up by group and child index in
		// the static categoryChild. The titles Favorites and History switch to the local modes;
		// any other category becomes the current URL with the latest tab.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView elv, View v,
					int groupPosi, int childPosi, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosi)
						.get(childPosi);
				if ("Favorites".equals(ac.getTitle()))
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				else if ("History".equals(ac.getTitle()))
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});
		// category Gallery
		categallery = (Gallery) findViewById(R.id.categallery);
		// Both adapters are built from categoryTag, so a gallery position is also a group index in
		// the list.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				v.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The chosen tab gets the select drawable and white text and the other two get unselect
	 * drawables and black text; any other id clears all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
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
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
		}
	}

	/**
	 * While false, finish() asks for confirmation; only the two confirming paths set it to true.
	 */
	private boolean isflinish = false;

	/**
	 * Every finish() call goes through here, the default back key included, so the app asks before
	 * closing; on confirmation the database helper is closed first.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	public void initAdView() {
		// 1000 * 60 * 5 is 300 000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 计算广告条尺寸
		final float DENSITY = getResources().getDisplayMetrics().density;
		// A 320 by 52 dp banner converted to pixels and rounded: at density 1.5 it is 480 by 78
		// px, since 52 * 1.5 + 0.5 = 78.5 truncates to 78.
		int widthInPixels = (int) (320 * DENSITY + 0.5f);
		int heightInPixels = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				widthInPixels, heightInPixels);
		// The banner sits at the bottom, centred, above the existing children of the root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Add the ad view to your activity layout
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		mainLayout.invalidate();
	}

	@Override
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
			dialog_no_data = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(
					WallpapersBoxActivity.this)
					.setMessage(R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(
					WallpapersBoxActivity.this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;	
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(
					WallpapersBoxActivity.this)
					.setMessage(R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case FLINISH_APP:
			// The positive button sets isflinish and calls finish() again, which now closes the
			// app.
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent it =new Intent(context,UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/*** view pager **/
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Adds views for pages fristpage, fristpage + 1 and fristpage + 2; each images_4 view holds
	 * four image and spinner slots.
	 */
	public void addChild(int fristpage) {
		View view;
		for (int i = fristpage; i < fristpage + 3; i++) {
			view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view so it can be reused for another page. For page 5, slot 2 the tags are
	 * "5_2_off" and "pb_5_2_off", so a late result for the view's old page finds no matching slot.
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

	@Override
	public void quickScreen(int page, int posi) {
		// After a jump, all three children are retagged for page - 1, page and page + 1. The
		// current page fills at once, the next one after 500 ms and the previous one after 1000
		// ms.
		btn_page.setText(page + "/" + pageCount);	
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}
	
	@Override
	public void scrollToNext(int page, int posi) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		AWLog.i("page:" + page + ">>isNext");
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// The children were page-2, page-1 and page. Moving the first to the end as page+1 leaves
		// page-1, page and page+1.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// 开始填充页面,该方法会找到对应图片进行显示
		checkPageFill(page, 0);
		// The neighbour pages were kept, so their filled slots are "_on" already and the fill
		// tasks skip them.
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	@Override
	public void scrollToPrev(int page, int posi) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// The children were page, page+1 and page+2. Moving the last to the front as page-1 leaves
		// page-1, page and page+1.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);

	}


	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		ArrayList<DalvonixWallpaper> beans;
		int posi = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				beans = DalvonixApp.cache.get(app.currURL(page));
				if (beans == null || beans.size() <= 0)
					return;
				// 根据位置找点击的图
				posi = DalvonixTools.get4Position(e.getX(), e.getY());
				if (posi >= beans.size())
					return;
			} else
				return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount)
				return;
			List<String> data = app.createCurrPageData(page);
			posi = DalvonixTools.get4Position(e.getX(), e.getY());
			if (posi >= data.size())
				return;
			break;
		}
		// posi stays -1 when the mode matches no case, and then nothing opens.
		if (posi >= 0) {
			// PhotoActivity gets the slot, the page and the page count.
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", posi);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	void checkPageFill(int page, int time) {
		// Pages outside the pager's range are never filled.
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
			// A page past the local page count has no data to fill.
			if (page > pageCount)
				break;
			List<String> data = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		}
	}

	/**
	 * 填充, 从0到3位置填图
	 */
	class FillViewTask implements Runnable {

		private int page;

		private ArrayList<DalvonixWallpaper> beans;

		private int time;

		/**
		 * The constructor records which slots already show an image, and run() skips those.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		@Override
		public void run() {
			Bitmap bitmap;
			// Slots past the end of the listing are hidden. An unfilled slot is read from the
			// local image cache: on a miss it is cleared and a download is scheduled after time
			// ms, and on a hit it is shown.
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					// 当前图片视图已经填充
					if (!filled[i]) {
						bitmap = DalvonixTools.readImage(context,
								beans.get(i).thumbnail);
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else
							handlerShowImage(page, i, bitmap);
					}
				} else
					handlerHideImage(page, i);

			}
		}
	}

	/**
	 * Does what FillViewTask does for favorites and history, reading the cache under each local
	 * URL after reDoUrl with "s240".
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
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}

		@Override
		public void run() {
			Bitmap bitmap;
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						String url = beans.get(i);
						bitmap = DalvonixTools.readImage(context, StringUtil
								.reDoUrl(url, "s240"));
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else
							handlerShowImage(page, i, bitmap);
					}
				} else
					handlerHideImage(page, i);
			}
		}
	}

	/**
	 * 加载每列表图片
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			super();
			this.page = page;
			this.time = time;
		}

		/**
		 * The listing URL for the page goes through the same runUrls guard as the images, so
		 * concurrent fills of one page fetch it once.
		 */
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty result is not cached, so the next fill of this page fetches it
				// again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// 直接加载缩略图
					for (int i = 0; i < 4; i++) {
						if (i < result.size())
							willLoadImage(page, i, time);
						else
							handlerHideImage(page, i);
					}
				}
			}
		}
	}

	/**
	 * 加载数目
	 */
	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// The progress dialog is dismissed in onPostExecute, whatever the result.
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Remote counts are cached by the URL of page 0, and only positive counts are
				// stored, so a failed count is retried next time.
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
				// The mode value picks favorites or history. The list is saved on app, where
				// createCurrPageData and LoadImageThread read it.
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);// 保存临时数据
					// This rounds up size / 4: 9 entries give 8 / 4 + 1 = 3 pages, and 8 entries
					// give 7 / 4 + 1 = 2 pages.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else
					pageCount = 0;
				break;
			}
			// Builds the labels for the page picker and publishes progress so jumpToPage(1) runs
			// on the main thread; zero pages sends FLINISH_APP to handler for the no-data dialog.
			if (pageCount > 0) {
				String page = getString(R.string.page);
				pagenum = new String[pageCount];
				for (int i = 0; i < pageCount; i++)
					pagenum[i] = page + " " + (i + 1);
				publishProgress(0);
			} else
				handler.sendEmptyMessage(FLINISH_APP);
			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}

	/**
	 * Loads the app properties in the background, where the share menu reads the share title and
	 * text. If an alert time is set, it caches the recommended app's icon, waits that many seconds
	 * and checks whether the package is installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			/*** Acc ***/
			tracker.trackEvent("sys", "Open app", "Open Application:"
					+ DalvonixApp.APPNAME, -1);
			// Requests a status address; the response is not read.
			HttpUtils.requestXML("http://status.example/status.php");
			/*** 推荐 ***/
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null)
				return NET_ERROR;
			app.setProp(result);
			app.setShare_app_title(result.getShare_app_title());
			app.setShare_app_description(result.getShare_app_description());
			// With no alert time there is nothing to recommend, and the icon is not fetched.
			if (result.getRecoment_alert_time() <= 0)
				return NO_ALERT;
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			if (bitmap == null)
				return NET_ERROR;
			try {
				// The alert time is in seconds: a value of 30 sleeps 30 000 ms on the worker
				// thread.
				Thread.sleep(result.getRecoment_alert_time() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// and that case leads to NEED_INSTALL.
				getPackageManager()
						.getPackageInfo(result.getRecommend_app(), 0);
				return ALREADY_INSTALL;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}
			return NEED_INSTALL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The install case posts an auto-cancelling notification built from the cached icon,
			// title and description; tapping it opens the store details page for the package with
			// referrer parameters.
			switch (result) {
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
								DalvonixTools.readCategoryImage(
										WallpapersBoxActivity.this,
										prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app()).append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME)
						.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// The layout id serves as the notification id, so a later notification replaces
				// this one.
				nm.notify(R.layout.notification, notification);
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}
	}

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
		protected Boolean doInBackground(Boolean... params) {
			// The current category data is shown first so the list appears at once. When
			// categoryTag already has more than one group, categories were loaded earlier and
			// nothing more is fetched.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			if (DalvonixApp.categoryTag.size() > 1)
				return true;
			datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				publishProgress(SHOW_CATEGORY);
				// add CacheImage
				for (int j = 0; j < datas.size(); j++) {
					DalvonixCategory ac = datas.get(j);
					if ("Favorites".equals(ac.getTitle()))
						continue;
					if ("History".equals(ac.getTitle()))
						continue;
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(
							context, url);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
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
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
					catelist.expandGroup(i);
				break;
			case SHOW_CATEGORY:
				// Groups categories by section. A section is added to categoryTag the first time
				// it appears, and its index there picks its list in categoryChild. With one tag
				// and one child list, a new section gets index 1, which equals the child count, so
				// a new list is appended.
				if (DalvonixApp.categoryTag.size() <= 1) {
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(section))
							DalvonixApp.categoryTag.add(section);
						ArrayList<DalvonixCategory> cates;
						int posi = DalvonixApp.categoryTag.indexOf(section);
						if (posi < DalvonixApp.categoryChild.size())
							cates = DalvonixApp.categoryChild.get(posi);
						else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}
				}
				press_load_category.setVisibility(View.GONE);
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
					catelist.expandGroup(i);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery is shown only when there are more than two sections.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread every minute. It counts the private files whose names do
			// not start with "cate_", which keeps the category covers out of the count.
			String[] files = fileList();
			if (files == null || files.length <= 0)
				return;
			AWLog.i("curr cache file count :" + files.length);
			int count = 0;
			for (String s : files) {
				if (s.startsWith("cate_"))
					continue;
				count++;
			}
			// With more than 10 such files, every file except the "cate_" ones is deleted: 11
			// image files means all 11 are removed.
			if (count > 10) {
				for (String path : files) {
					if (path.startsWith("cate_"))
						continue;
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
