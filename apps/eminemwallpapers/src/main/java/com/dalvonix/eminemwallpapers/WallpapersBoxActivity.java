/*
 * A paged wallpaper browser that loads a page count for the current mode, shows three pages at a
 * time in a MyViewGroup pager and fills four thumbnail slots per page. The modes are launcher,
 * category (with latest, popular or random ordering), search, favorites and history, and the
 * current one is held in the shared app object. Worker runnables on app.tpe and several AsyncTasks
 * do the network, disk and database work. They post results through imageHandler so that views
 * change only on the main thread. Each slot's tag records whether it still needs an image ("_off")
 * or already shows one ("_on"). The activity also builds the category list, the options menu, a
 * recommendation notification and a repeating cache-cleanup task.
 */
package com.dalvonix.eminemwallpapers;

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
import com.dalvonix.eminemwallpapers.adapter.MyAdapter;
import com.dalvonix.eminemwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.eminemwallpapers.data.DalvonixCategory;
import com.dalvonix.eminemwallpapers.data.DalvonixProp;
import com.dalvonix.eminemwallpapers.data.DalvonixWallpaper;
import com.dalvonix.eminemwallpapers.ui.MyViewGroup;
import com.dalvonix.eminemwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.dalvonix.eminemwallpapers.util.HttpUtils;
import com.dalvonix.eminemwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks on its own buttons and receives the pager's page-change and tap callbacks through
 * OnScreenChangeListener.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, OnScreenChangeListener {
	/**
	 * Static, so it points at the search field of whichever instance of this activity was created
	 * last.
	 */
	public static EditText searchtext;
	private ImageButton searchbutton;
	private Context context;
	private TextView popularbutton;
	/**
	 * The three suffixes are passed to app.setUrlType to choose the listing order, and the toggle
	 * button that is highlighted follows the one set.
	 */
	private static final String POPULAR = "_POPULAR";
	private TextView latestbutton;
	private static final String LATEST = "_LATEST";
	private TextView randombutton;
	private static final String RANDOM = "_RANDOM";
	private TextView btn_page;
	private ProgressBar press_load_category;
	private ExpandableListView catelist;
	private Gallery categallery;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_data;
	/**
	 * Written by LoadPageCountTask on a background thread and read by the pager callbacks, the
	 * page label and the tap handler. It is 0 after an empty result.
	 */
	public int pageCount;
	public RelativeLayout view1;
	public RelativeLayout view2;
	private LinearLayout view_menus;
	public Animation fade_in;
	public Animation fade_out;
	private RelativeLayout searchview;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ImageView showmenu;
	public GestureDetector mGestureDetector;
	/**
	 * Labels for the page-chooser dialog, one per page. They are rebuilt each time a page count
	 * loads.
	 */
	private String[] pagenum;
	private ViewFlipper viewFlipper;
	GoogleAnalyticsTracker tracker;

	MyViewGroup viewGroup;

	private DalvonixApp app;

	/**
	 * Each page view holds four slots; index j in these arrays is the slot number used in the
	 * "<page>_<j>_off" tags.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };

	static final int[] progressBarIds = new int[] { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	/**
	 * Item ids for the options menu, all offset from Menu.FIRST.
	 */
	private static final int MENU_INFO = Menu.FIRST;

	private static final int MENU_APP = Menu.FIRST + 1;

	private static final int MENU_SEARCH = Menu.FIRST + 2;

	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int MENU_UPLOAD = Menu.FIRST + 4;

	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Ids for showDialog/onCreateDialog. FLINISH_APP is also used as a message code for handler.
	 */
	public static final int ALERT_LOAD_DATA = 1;

	public static final int NO_DATA = 2;

	public static final int FLINISH_APP = 3;

	public static final int NO_SEARCH_DATA = 4;

	public static final int NO_FAVORITE_DATA = 5;

	public static final int NO_HISTORY_DATA = 6;

	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Holds the cache-cleanup task scheduled in startJob and is cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * worker threads reach the views only through this handler.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// The message may have been delayed by up to two seconds, so the range is checked
				// on delivery and loads for pages already scrolled away are dropped.
				int page = msg.arg1;
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page)) {
					break;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;

			case DalvonixApp.SHOW_IMAGE: {
				// A null bitmap clears the slot but leaves it tagged "_off" with its progress bar
				// showing, so a later load can still fill it.
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
			}
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}

	};

	/**
	 * Gate for the overridden finish(). It becomes true only when the user confirms the exit
	 * dialog or the no-network dialog.
	 */
	private boolean isflinish = false;
	/**
	 * Reacts to an empty listing: FLINISH_APP shows the "no data" dialog that matches the current
	 * mode, and HIDE_DIALOG closes it.
	 */
	Handler handler = new Handler() {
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
				// The dialog closes itself two seconds later through a HIDE_DIALOG message, so it
				// needs no button.
				Message msg_tmp = handler.obtainMessage();
				msg_tmp.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg_tmp, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// The dialog fields are only set once onCreateDialog has run for that id,
					// hence the null checks. Every mode except search flips the ViewFlipper to its
					// next child; search returns focus to the search field instead.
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
	protected void onCreate(Bundle savedInstanceState) {
		// The order of steps matters: the window features must be requested before setContentView,
		// and the views must exist before changeAppStatus starts loading.
		super.onCreate(savedInstanceState);
		context = this;

		tracker = GoogleAnalyticsTracker.getInstance();
		// Paired with dispatch and stop in onDestroy.
		tracker.start("UA-XXXXXXXX-X", this);

		app = (DalvonixApp) getApplication();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Starting in launcher mode triggers the network check and the first page-count load.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Switches the browsing mode and starts loading for it. An empty search text is refused with a
	 * toast, and the status is left unchanged.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// app.getStatus() now equals status, because it was set just above.
		switch (app.getStatus()) {
		// Launcher mode resets the ordering to latest and the URL to the default listing, then
		// goes through startJob.
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			tracker.trackEvent("Clicks", // Category
					"Search", // Action
					searchtext.getText().toString(), // Label
					0); // Value

			// Hides the soft keyboard so the pager is visible once the results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// MENU_SEARCH is passed as an id that is not one of the three ordering buttons, so
			// buttonCheck takes its default branch and shows all three unselected.
			buttonCheck(MENU_SEARCH);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(MENU_SEARCH);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(MENU_SEARCH);
			new LoadPageCountTask().execute(0);
			break;
		// Category mode only reloads the count, because the caller has already set the URL and the
		// ordering.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * With no active network, shows a dialog whose button really closes the app. Otherwise it
	 * starts analytics, the cache timer, the page count and the app-properties task.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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

			// cache timer
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first run comes after 60 seconds and then repeats every 60 seconds on the
			// timer's own thread.
			timer.schedule(task, 60000, 60000);

			// These two AsyncTasks are independent: the page count drives the pager, and
			// InitAppTask loads share text and the recommendation.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	@Override
	public void onDestroy() {
		// Pending analytics are sent before the tracker stops. The timer is cancelled so cleanup
		// does not run after the activity is gone.
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}

	}

	/**
	 * page is 1-based. It rebuilds the three pager children for pages page-1, page and page+1; for
	 * example, jumpToPage(1) creates views tagged for pages 0, 1 and 2.
	 */
	void jumpToPage(int page) {

		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);

	}

	/**
	 * Looks up the slot by its "_off" tags, so a slot that already shows an image is left alone.
	 * Used for slots beyond the end of a page's list.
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
	 * With a bitmap, it hides the progress bar, sets the image and retags the image "_on", so the
	 * Fill tasks skip that slot from then on. The progress bar keeps its "_off" tag.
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
				// Without a bitmap, only the image is cleared; the progress bar stays visible and
				// the tag stays "_off".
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

			boolean result;
			switch (item.getItemId()) {
			case MENU_INFO:

				Intent i = new Intent(this, FeedBack.class);
				startActivity(i);
				result = true;
				break;
			case MENU_APP:

				Uri uri = Uri.parse("market://search?q=pub:SampleVendor");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);

				result = true;
				break;
			// Shows the search bar and hides the page button, the menu toggle and the menu bar so
			// they do not overlap it.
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
				result = true;
				break;
			case MENU_PREFERENCES:
				Intent it2 = new Intent(this, SettingActivity.class);
				startActivity(it2);
				result = true;
				break;
			case MENU_UPLOAD:
				// There is no break after showDialog, so control continues into default and the
				// result is whatever the superclass returns.
				showDialog(UPLOAD_DIALOG);
			default:
				result = super.onOptionsItemSelected(item);
				break;
			case MENU_SHARE:
				// The share text comes from InitAppTask; until it has loaded, the item does
				// nothing but still reports the event as handled.
				if (StringUtil.isNotNull(app.getShare_app_title())) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, app
							.getShare_app_title());
					shareIntent.putExtra(Intent.EXTRA_TEXT, app
							.getShare_app_description());
					shareIntent.setType("text/plain");
					startActivity(shareIntent);
				}
				result = true;
				break;
			}
			return result;
		}

		/**
		 * Posts a delayed download request that imageHandler checks against the pager's range on
		 * delivery. The delay spaces out loads: 0 ms for the current page and 500 to 2000 ms for
		 * its neighbours. It is called from worker threads as well as the main thread.
		 */
		private void willLoadImage(int page, int posi, int time) {
			Message msg = imageHandler.obtainMessage();
			msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
			msg.arg1 = page;
			msg.arg2 = posi;
			imageHandler.sendMessageDelayed(msg, time);
		}

		/**
		 * fade_in reveals the menu bar: at its start it hides the menu toggle and the page button,
		 * and at its end it makes the bar visible. fade_out reverses this when it ends. The
		 * visibility checks make repeated starts harmless.
		 */
		public void initAnimation() {
			// 获得渐变动画
			fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			fade_out = AnimationUtils
			.loadAnimation(this, android.R.anim.fade_out);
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
			// Starts the category load and flips to the category list at the same time; the list
			// is bound at once from the shared lists and refreshed as data arrives.
			case R.id.tags:
				new LoadCategorysTask().execute(true);
				viewFlipper.showNext();
				break;
			case R.id.latest:
				buttonCheck(R.id.latest);
				// The ordering buttons keep the current URL, so they reorder whatever category or
				// listing was last chosen.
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
			case R.id.searchbutton: {
				changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			}
				break;
			case R.id.showmenu:
				view_menus.startAnimation(fade_in);
				break;
			case R.id.pageText: {

				// The chooser's which is 0-based, so jumpToPage receives which + 1.
				new AlertDialog.Builder(this).setTitle(R.string.page_num)
						.setIcon(R.drawable.book).setItems(pagenum,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										jumpToPage(which + 1);
									}
								}).show();
			}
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
		 * Finds the views and wires their listeners. The two anonymous listeners link the category
		 * list, the gallery of section names and the mode switch.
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
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {

					// groupPosition and childPosition index straight into the shared
					// DalvonixApp.categoryChild lists that the list adapter was built from.
					viewFlipper.showNext();
					DalvonixCategory ac = DalvonixApp.categoryChild.get(
							groupPosition).get(childPosition);

					// The "Favorites" and "History" entries switch to the local database modes;
					// any other entry loads its source URL with latest ordering.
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
			categallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							view
									.setBackgroundResource(R.drawable.button_all_radius_unselect);
							// The gallery adapter is built from categoryTag, the same list that
							// supplies the groups, so a gallery position equals a group index.
							catelist.setSelectedGroup(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

		}

		/**
		 * Highlights exactly one of the three ordering buttons, with white text and a select
		 * background. Any other id leaves all three unselected.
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

			// Every call made while isflinish is false only shows the confirm dialog. The database
			// helper is closed just before the real finish.
			if (isflinish) {
				app.getDb().dbHelper.close();
				super.finish();
			} else {
				showDialog(FLINISH_APP);
			}
		}

		/**
		 * Adds the ad banner at the bottom of the screen. Its size is given in
		 * density-independent pixels and converted to physical pixels using
		 * px = dp * density.
         */
        public void initAdView() {
            // 5 * 60 * 1000 = 300000 ms, which is five minutes.
            AdWhirlManager
                    .setConfigExpireTimeout(5 * 60 * 1000);
            AdWhirlTargeting.setTestMode(false);
            AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

            // Adding 0.5f before the int cast rounds to the nearest pixel; at density 1.5 the
            // width is 320 * 1.5 + 0.5 = 480.5, giving 480, and the height is 52 * 1.5 + 0.5 =
            // 78.5, giving 78.
            final float DENSITY = this.getResources().getDisplayMetrics().density;
            int scaledWidth = (int) (320 * DENSITY + 0.5f);
            int scaledHeight = (int) (52 * DENSITY + 0.5f);

            RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                    scaledWidth, scaledHeight);
            adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);

            // The banner is added to the root layout, aligned to the bottom and centred
            // horizontally.
            layout.addView(adWhirlLayout, adWhirlLayoutParams);
            layout.invalidate();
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
				dialog_no_data = new AlertDialog.Builder(this).setMessage(
						R.string.no_data).create();
				dialog = dialog_no_data;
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
			// OK sets isflinish and calls finish again, which now really closes the activity;
			// Cancel only closes the dialog.
			case FLINISH_APP:
				dialog = new AlertDialog.Builder(this).setMessage(
						R.string.flinishapp).setPositiveButton(
						R.string.alert_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isflinish = true;
								finish();
							}
						}).setNegativeButton(R.string.alert_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				break;
			case UPLOAD_DIALOG:
				dialog = new AlertDialog.Builder(this).setTitle(
						R.string.upload_title).setMessage(
						R.string.upload_licensed).setPositiveButton(
						R.string.alert_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent it = new Intent(context, UploadActivity.class);
								startActivity(it);
							}
						}).setNegativeButton(R.string.alert_cancel,
						new DialogInterface.OnClickListener() {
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

		/**
		 * Registers this activity for the pager's callbacks, so the scroll and tap methods below
		 * are driven by MyViewGroup.
		 */
		private void initMainView() {
			viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
			viewGroup.setScreenChangeListener(this);

		}

		/**
		 * Inflates three page views for pages curr_page through curr_page + 2. The pager holds
		 * exactly these three, and the scroll callbacks recycle them rather than inflating new
		 * ones.
		 */
		public void addChild(int curr_page) {
			for (int i = curr_page; i < curr_page + 3; i++) {
				View view = View.inflate(this, R.layout.images_4, null);
				setImageTag(view, i);
				viewGroup.addView(view);
			}
		}

		/**
		 * Resets a recycled page view for a new page: every slot is cleared, its progress bar is
		 * shown and both are tagged "_off". For page 3, slot 2, the tags become "3_2_off" and
		 * "pb_3_2_off".
		 */
		private void setImageTag(View view, int page) {
			view.setTag("view" + page);
			for (int j = 0; j < imageViewIds.length; j++) {
				ImageView img = ((ImageView) view.findViewById(imageViewIds[j]));
				img.setBackgroundColor(R.drawable.imageback);
				img.setImageBitmap(null);
				img.setTag(page + "_" + j + "_off");
				ProgressBar pb = ((ProgressBar) view
						.findViewById(progressBarIds[j]));
				pb.setTag("pb_" + page + "_" + j + "_off");
				pb.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScreenChange(int page, boolean isNext) {
			AWLog.i("page:" + page + ">>isNext:" + isNext);

		}

		/**
		 * Retags all three children for pages page-1, page and page+1, then loads the current page
		 * at once, the next after 500 ms and the previous after 1000 ms.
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

		@Override
		public void scrollToNext(int page, int position) {
			// The pager holds no page until a page count has loaded.
			if (viewGroup.getChildCount() == 0) {
				return;
			}
			AWLog.i("page:" + page + ">>isNext");

			// Paging hides the menu bar through the fade-out animation.
			if (view_menus.getVisibility() == View.VISIBLE) {
				view_menus.startAnimation(fade_out);
			}
			btn_page.setText(page + "/" + pageCount);
			// Recycles the leftmost child as the new right neighbour; moving from page 3 to 4
			// turns children 2, 3, 4 into 3, 4, 5 by retagging the old page 2 view as page 5.
			View view = viewGroup.getChildAt(0);
			setImageTag(view, page + 1);
			viewGroup.removeViewAt(0);
			viewGroup.addView(view, 2);
			checkPageFill(page, 0);
			// Neighbours that are already filled carry "_on" tags, so their fills skip those
			// slots; only the retagged view needs real work.
			checkPageFill(page - 1, 2000);
			checkPageFill(page + 1, 1000);

		}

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
			// The mirror of scrollToNext: moving from page 4 to 3 turns children 3, 4, 5 into 2,
			// 3, 4 by retagging the page 5 view as page 2.
			View view = viewGroup.getChildAt(2);
			setImageTag(view, page - 1);
			viewGroup.removeViewAt(2);
			viewGroup.addView(view, 0);
			checkPageFill(page, 0);
			checkPageFill(page - 1, 1000);
			checkPageFill(page + 1, 2000);
		}

		/**
		 * Maps the tap to a slot with DalvonixTools.get4Position. It opens PhotoActivity only when
		 * that slot holds a wallpaper on this page: the page's cached list must contain it in the
		 * remote modes, and the local page list in the favorite and history modes.
		 */
		@Override
		public void onSingleTapUp(MotionEvent e, int page) {
			List<String> localUrls = null;
			ArrayList<DalvonixWallpaper> beans = null;
			int position = -1;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				if (DalvonixApp.cache.containsKey(app.currURL(page))) {
					beans = DalvonixApp.cache.get(app.currURL(page));
					if (beans != null && beans.size() > 0) {

						position = DalvonixTools
								.get4Position(e.getX(), e.getY());
						if (position >= beans.size())
							return;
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
				localUrls = app.createCurrPageData(page);
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= localUrls.size())
					return;
				break;
			}
			// position stays -1 when the status matches no case, and then nothing opens.
			if (position >= 0) {
				Intent i = new Intent(this, PhotoActivity.class);
				i.putExtra("position", position);
				i.putExtra("pageCount", pageCount);
				i.putExtra("currPage", page);
				startActivity(i);
			}
		}

		/**
		 * Pages outside the pager's range are skipped. The remote modes go through the list cache,
		 * and the local modes read their URLs from the shared local photo list.
		 */
		void checkPageFill(int page, int time) {
			if (viewGroup.isOutPageRange(page)) {
				return;
			}
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Pages past the count have no local entries; this also covers an empty list,
				// where pageCount is 0.
				if (page > pageCount) {
					break;
				}
				List<String> localUrls = app.createCurrPageData(page);
				app.tpe.execute(new FillViewWithLocalDataTask(page, localUrls,
						time));
				break;
			}
		}

		/**
		 * On a cache miss, the four slots are cleared first so stale images from a recycled view
		 * do not stay; the list fetch then schedules the image loads.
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
		 * Callable from any thread; the message delivers the bitmap to onShowImage on the main
		 * thread.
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
		 * Callable from any thread; the message delivers the hide to onHideImage on the main
		 * thread.
		 */
		void handlerHideImage(int page, int position) {
			Message msg = imageHandler.obtainMessage();
			msg.what = DalvonixApp.HIDE_IMAGE;
			msg.arg1 = page;
			msg.arg2 = position;
			msg.sendToTarget();
		}

		/**
		 * Fills a page from a cached wallpaper list. Slots past the list end are hidden and slots
		 * already showing an image are skipped. Each remaining thumbnail is read from local
		 * storage if present, or else queued for download after time ms. With three entries, slots
		 * 0 to 2 are filled or queued and slot 3 is hidden.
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
				// The view lookups run in the constructor, on the caller's thread; run() on the
				// executor only reads this array.
				for (int i = 0; i < 4; i++) {
					onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_" + i + "_on");
				}
			}

			@Override
			public void run() {
				for (int i = 0; i < 4; i++) {
					if (i < beans.size()) {
						ImageView imageView = onViews[i];
						if (imageView == null) {
							Bitmap bitmap = DalvonixTools.readImage(context,
									beans.get(i).thumbnail);
							if (bitmap != null) {

								handlerShowImage(page, i, bitmap);
							} else {
								handlerShowImage(page, i, null);
								willLoadImage(page, i, time);
							}
						}
					} else {
						handlerHideImage(page, i);
					}
				}
			}
		}

		/**
		 * The same fill logic as FillViewTask, but for the favorite and history modes: the entries
		 * are URL strings, rewritten through StringUtil.reDoUrl with "s240" before the local read.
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
					onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_" + i + "_on");
				}
			}

			@Override
			public void run() {
				for (int i = 0; i < 4; i++) {
					if (i < beans.size()) {
						ImageView imageView = onViews[i];
						if (imageView == null) {
							String url = beans.get(i);
							url = StringUtil.reDoUrl(url, "s240");
							Bitmap bitmap = DalvonixTools.readImage(context, url);
							if (bitmap != null) {

								handlerShowImage(page, i, bitmap);
							} else {
								handlerShowImage(page, i, null);
								willLoadImage(page, i, time);
							}
						}
					} else {
						handlerHideImage(page, i);
					}
				}
			}
		}

		/**
		 * Loads the app properties in the background and decides whether to post a recommendation
		 * notification.
		 */
		private class InitAppTask extends AsyncTask<Integer, String, Integer> {

			static final int ALREADY_INSTALL = 1;

			static final int NEED_UPDATE = 2;

			static final int NEED_INSTALL = 3;

			static final int NET_ERROR = 4;

			static final int NO_ALERT = 5;

			@Override
			protected Integer doInBackground(Integer... v) {
				tracker.trackEvent("sys", // Category
						"Open app", // Action
						"Open Application:" + DalvonixApp.APPNAME, // Label
						-1); // Value

				Integer result;

				HttpUtils.requestXML("http://status.vendor.example/status.php");

				DalvonixProp prop = DataCenter.loadAppProp();
				// A null result means the properties could not be loaded, so no share text is
				// stored and no alert is shown.
				if (prop == null) {
					result = NET_ERROR;
				} else {
					app.setProp(prop);
					app.setShare_app_title(prop.getShare_app_title());
					app.setShare_app_description(prop.getShare_app_description());
					// An alert time of zero or less turns the recommendation off.
					if (prop.getRecoment_alert_time() <= 0) {
						result = NO_ALERT;
					} else {
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, prop
								.getRecommend_app_icon());
						// The icon must be cached before the notification is built, because
						// onPostExecute reads it back with readCategoryImage.
						if (bitmap == null) {
							result = NET_ERROR;
						} else {
							try {
								// The alert time is in seconds; for example, 30 becomes 30000 ms.
								// Multiplying by 1000L does the arithmetic in long. The sleep runs
								// on the task's background thread.
								Thread.sleep(prop.getRecoment_alert_time() * 1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								// getPackageInfo throws NameNotFoundException when the package is
								// not installed, which is how NEED_INSTALL is chosen.
								getPackageManager().getPackageInfo(
										prop.getRecommend_app(), 0);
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

			@Override
			protected void onPostExecute(Integer result) {
				// Runs on the main thread. Only the install case builds a notification; the other
				// results are just logged.
				switch (result) {
				case ALREADY_INSTALL:
					AWLog.i("Alert already intall");
					break;
				case NEED_UPDATE:
				case NEED_INSTALL: {
					tracker.trackPageView("/viewAlertView");
					DalvonixProp prop = app.getProp();
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					Notification notification = new Notification(
							R.drawable.icon_alert, prop.getRecommend_app_title(),
							System.currentTimeMillis());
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
					// Auto-cancel removes the notification once it is tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					StringBuffer sb = new StringBuffer(
							"http://market.android.com/details?id=");
					sb.append(prop.getRecommend_app());

					// The referrer value is URL-encoded (%3D is '=', %26 is '&'), so it arrives as
					// one parameter that decodes to
					// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
					sb.append("&referrer=");
					sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
					sb.append("%26utm_medium%3Dalertview");
					sb.append("%26utm_campaign%3Drecommendapp");

					Uri uri = Uri.parse(sb.toString());
					Intent it1 = new Intent(Intent.ACTION_VIEW, uri);

					PendingIntent contentIntent = PendingIntent.getActivity(
							WallpapersBoxActivity.this, 0, it1, 0);
					notification.contentIntent = contentIntent;

					// Using the layout id as the notification id means a later post replaces this
					// one rather than adding a second.
					nm.notify(R.layout.notification, notification);
					break;
				}
				case NET_ERROR:
					AWLog.i("Alert NET err");
					break;
				case NO_ALERT:
					AWLog.i("NO ALERT");
					break;
				}
			}
		}

		/**
		 * Loads the category sections and their entries. The list is bound first from the shared
		 * lists and rebuilt once the remote categories are merged; cover images are then added one
		 * by one, and each one refreshes the list.
		 */
		class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

			public final int SHOW_DEFAULT_CATEGORY = 0;
			public final int SHOW_CATEGORY = 1;
			public final int SHOW_CATEGORY_IMAGE = 2;
			private ArrayList<String> tagList;
			private ArrayList<ArrayList<DalvonixCategory>> childList;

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
			protected Boolean doInBackground(Boolean... isFirst) {
				publishProgress(SHOW_DEFAULT_CATEGORY);
				// More than one section means an earlier run has already merged the remote list,
				// so the fetch is skipped.
				if (DalvonixApp.categoryTag.size() > 1)
					return true;
				ArrayList<DalvonixCategory> list = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (list != null && list.size() > 0) {
					// The sections are gathered in copies; SHOW_CATEGORY puts them into the shared
					// lists on the main thread, where the list adapter reads them.
					tagList = new ArrayList<String>(DalvonixApp.categoryTag);
					childList = new ArrayList<ArrayList<DalvonixCategory>>();
					for (ArrayList<DalvonixCategory> cs : DalvonixApp.categoryChild) {
						childList.add(new ArrayList<DalvonixCategory>(cs));
					}
					ArrayList<DalvonixCategory> childs;
					String section;
					int posi;
					// Groups categories by section in first-seen order, after any sections already
					// present. With an existing section A and incoming sections A, B, A, the
					// result is tags [A, B], with two entries added to A and one to B.
					for (DalvonixCategory category : list) {

						section = category.getSection();
						if (!tagList.contains(section)) {
							tagList.add(section);
						}
						posi = tagList.indexOf(section);
						// A section added just above gets index childList.size(), so it receives a
						// new child list. This keeps tagList and childList index-aligned.
						if (posi < childList.size()) {
							childs = childList.get(posi);
						} else {
							childs = new ArrayList<DalvonixCategory>();
							childList.add(childs);
						}
						childs.add(category);
					}

					publishProgress(SHOW_CATEGORY);

					for (int i = 0; i < childList.size(); i++) {
						childs = childList.get(i);
						for (int j = 0; j < childs.size(); j++) {
							DalvonixCategory category = childs.get(j);
							// The Favorites and History entries have no cover to load.
							if ("Favorites".equals(category.getTitle())
									|| "History".equals(category.getTitle())) {
								continue;
							}
							String url = category.getCover();

							Bitmap bitmap = DalvonixTools.cacheCategoryImage(
									WallpapersBoxActivity.this.context, url);
							if (bitmap != null) {
								category.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}

						}
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... status) {
				// Runs on the main thread. SHOW_CATEGORY has no break, so after swapping in the
				// merged lists it also rebuilds the list adapter and expands every group, as
				// SHOW_DEFAULT_CATEGORY does.
				switch (status[0]) {
				case SHOW_CATEGORY_IMAGE:
					myAdapter.notifyDataSetChanged();
					break;
				case SHOW_CATEGORY:
					press_load_category.setVisibility(View.GONE);
					DalvonixApp.categoryTag.clear();
					DalvonixApp.categoryTag.addAll(tagList);
					DalvonixApp.categoryChild.clear();
					DalvonixApp.categoryChild.addAll(childList);
					galleryAdapter = new MyGalleryAdapter(context,
							DalvonixApp.categoryTag);
					// The section gallery is shown only when there are more than two sections;
					// otherwise it is hidden.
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
				}

			}
		}

		/**
		 * Fetches the wallpaper list for one page's URL. A non-empty result is cached under that
		 * URL; slots with an entry get a delayed download, and the rest are hidden. An empty or
		 * failed fetch leaves the slots cleared with their progress bars showing.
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
				// runUrls marks fetches in progress, so a second request for the same URL is
				// skipped while the first is running.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					ArrayList<DalvonixWallpaper> result = DataCenter
							.GetImageList(url);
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
		 * Runs one thumbnail download for one slot, queued by a WILL_DOWNLOAD_IMAGE message.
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

				// Checked again on the worker thread, because the page may have left the range
				// while the task waited in the executor queue.
				if (viewGroup.isOutWillLoadPageRange(page)) {
					return;
				}
				String url = "";
				ArrayList<DalvonixWallpaper> bean;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					bean = app.getCacheData(page);
		            if (bean != null && position < bean.size()) {
		            	url = bean.get(position).thumbnail;
		            }

					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Local entries are four per page, so page 2, slot 1 needs index (2 - 1) * 4 +
					// 1 = 5 and therefore at least six entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					List<String> localUrls = app.createCurrPageData(page);
					url = StringUtil.reDoUrl(localUrls.get(position), "s240");
					break;
				}
				// A URL already being downloaded is skipped, so concurrent requests for the same
				// thumbnail do not both download it.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// If the page has left the range during the download, the bitmap is
						// recycled instead of shown.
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
		 * Recomputes the page count for the current mode behind a progress dialog. It then either
		 * jumps to page 1 or reports an empty listing through handler.
		 */
		private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

			@Override
			protected void onPreExecute() {
				showDialog(ALERT_LOAD_DATA);
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				ArrayList<String> localTemp;
				String url;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					url = app.currURL(0);
					if (DalvonixApp.pageCache.containsKey(url)) {
						// Remote counts are cached per URL; only a positive count is stored, so a
						// failed or empty count is fetched again next time.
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
					// Favorites and history come from the local database; the list is stored in
					// the app object for the fill, tap and load paths.
					localTemp = app.getDb().showPhoto(app.getStatus(),
							null);
					if (localTemp != null && localTemp.size() > 0) {
						app.setLocalPhotos(localTemp);
						// Ceiling division by four slots per page: 9 entries give (9 - 1) / 4 + 1
						// = 3 pages, 8 give 2 and 1 gives 1.
						pageCount = (localTemp.size() - 1) / 4 + 1;
					} else {
						pageCount = 0;
					}
				}

				if (pageCount > 0) {
					pagenum = new String[pageCount];
					int i = 0;
					String page = getString(R.string.page);
					for (; i < pageCount; i++) {
						pagenum[i] = page + " " + (i + 1);
					}
					// The page jump touches views, so it is sent through publishProgress to run on
					// the main thread.
					publishProgress(0);
				} else {
					// A zero count shows the mode's "no data" dialog through handler on the main
					// thread.
					handler.sendEmptyMessage(FLINISH_APP);
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Runs on the main thread once the count and page labels are ready.
				jumpToPage(1);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The dialog is shown in onPreExecute and closed here whatever the result.
				if (dialog_load_data != null && dialog_load_data.isShowing()) {
					dialog_load_data.dismiss();
				}
			}
		}

		// Deletes cached wallpaper files (all but category covers) once there are more than 10
		class CacheFileMonitorTimer extends TimerTask {
			/**
			 * Runs on the timer's thread over the app's private files. Files whose names start
			 * with "cate_" are never counted or deleted. Once the rest number more than 10, every
			 * one of them is deleted, not just the excess; for example, 12 such files all go.
			 * Deletion happens only while the status is one of the five known modes.
			 */
			@Override
			public void run() {

				String[] files = fileList();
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
