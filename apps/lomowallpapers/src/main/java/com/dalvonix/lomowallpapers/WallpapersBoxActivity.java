package com.dalvonix.lomowallpapers;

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
import com.dalvonix.lomowallpapers.adapter.MyAdapter;
import com.dalvonix.lomowallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.lomowallpapers.data.DalvonixCategory;
import com.dalvonix.lomowallpapers.data.DalvonixProp;
import com.dalvonix.lomowallpapers.data.DalvonixWallpaper;
import com.dalvonix.lomowallpapers.ui.MyViewGroup;
import com.dalvonix.lomowallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;
import com.dalvonix.lomowallpapers.util.HttpUtils;
import com.dalvonix.lomowallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * Listing-order suffixes passed to app.setUrlType; the three tab clicks in onClick each pick
	 * one, and the launcher status uses LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Started in onCreate, used for search and app-open events, and dispatched and stopped in
	 * onDestroy.
	 */
	GoogleAnalyticsTracker tracker;

	private ViewFlipper viewFlipper;

	private LinearLayout view_menus;
	public Animation fade_in, fade_out;

	/**
	 * Parallel to progressBarIds: index j names the j-th thumbnail of an images_4 page, and every
	 * fill loop here walks exactly these four slots.
	 */
	final static int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };
	final static int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };

	/**
	 * Holds three page views, the previous, current and next page, which the scroll callbacks
	 * rotate and re-tag instead of inflating new ones.
	 */
	MyViewGroup viewGroup;

	private ImageButton searchbutton;

	private TextView popularbutton, latestbutton, randombutton;

	/**
	 * Dialog ids for showDialog and onCreateDialog; FLINISH_APP is also the message the handler
	 * gets when a listing has no pages, besides being the quit-confirmation dialog id.
	 */
	public final static int NO_HISTORY_DATA = 6;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_SEARCH_DATA = 4;
	public final static int FLINISH_APP = 3;
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;

	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_search_data,
			dialog_no_data, dialog_no_favorite_data, dialog_no_history_data;

	/**
	 * Every item is added with order 0, so the menu shows them in the order onCreateOptionsMenu
	 * adds them, not in id order.
	 */
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;

	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int UPLOAD_DIALOG = 7;
	
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	private ProgressBar press_load_category;
	private TextView btn_page;

	private ImageView showmenu;

	public static EditText searchtext;
	private RelativeLayout searchview;

	private Gallery categallery;
	private ExpandableListView catelist;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Written by LoadPageCountTask on a background thread and read on the UI thread for the page
	 * label and range checks; it is 0 after an empty local list.
	 */
	public int pageCount;

	/**
	 * Labels for the page picker, one per page from 1 to pageCount; rebuilt only when pageCount is
	 * above 0, so an empty result leaves the old labels.
	 */
	private String[] pagenum;// 页码数组

	private Context context;

	private DalvonixApp app;

	public GestureDetector mGestureDetector;

	public RelativeLayout view1, view2;

	/**
	 * One timer per activity; startJob schedules the cache monitor on it and onDestroy cancels it,
	 * which stops its background thread.
	 */
	Timer timer = new Timer();

	/**
	 * Order matters: the no-title feature must be requested before setContentView, the views must
	 * be found by initView before the ad is added to the root layout, and viewGroup must be set by
	 * initMainView before changeAppStatus starts a load that ends in jumpToPage.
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

	/**
	 * Stores the new status in the shared app object and starts the load for it; LoadPageCountTask
	 * reads the status again on its background thread. LAUNCHER resets the URL and order and runs
	 * startJob; SEARCH, FAVORITE and HISTORY call buttonCheck(3), which falls to its default
	 * branch and draws all three order tabs unselected; CATEGORY keeps whichever tab the caller
	 * highlighted.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The switch below runs even when the status is unchanged, so choosing the current mode
		// again reloads it.
		if (this.app.getStatus() != status) {
			this.app.setStatus(status);
		}

		switch (this.app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:// 最新状态
			// The launcher always starts from the default URL in latest order, whatever was shown
			// before.
			this.app.setUrlType(LATEST);
			this.app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:// 查询状态
			// An empty query shows a toast and loads nothing, so the current pages stay on screen.
			// It was refused above, before the status was set, so the status is unchanged too.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			} else {
				// 记录搜索关键字
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0);// Value

				// Hides the soft keyboard so the first page of results is not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0); // 关闭输入法
				buttonCheck(3);

				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE: // 收藏列表
			buttonCheck(3);

			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY: // 历史列表
			buttonCheck(3);

			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY: // 分类列表
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * With no active network only an alert is shown; its button sets isflinish first, so finish()
	 * closes the activity instead of asking. With a network, queued analytics go out, the cache
	 * monitor starts, and the page count and remote app settings load in parallel.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 1 * 60 * 1000 = 60000 ms, then every 60000 ms until the timer is
			// cancelled.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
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
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * page is 1-based. addChild(page - 1) makes views for the page before, the page and the page
	 * after, so jumpToPage(5) builds views tagged 4, 5 and 6 and then jumps to screen 5. Old
	 * children are removed only after initPage has set the new position and count.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Created on the main thread, so every message runs on the UI thread. A delayed download
	 * request is dropped if its page has left the pager's page range or load range by the time it
	 * fires, so pages scrolled past start no downloads; otherwise a LoadImageThread goes to the
	 * app pool.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page)) {
					return;
				}
				LoadImageThread load = new LoadImageThread(page, msg.arg2);
				app.tpe.execute(load);
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Finds the slot by its "_off" tags, so a slot already showing a bitmap, or a view since
	 * re-tagged for another page, is not found and stays as it is. Used for slots past the end of
	 * a short page list: their background is cleared and the spinner hidden.
	 */
	private void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		imageview.setBackgroundDrawable(null);
		pbview.setVisibility(View.GONE);
	}

	/**
	 * On success the image tag becomes "_on", which makes the filled checks in FillViewTask and
	 * FillViewWithLocalDataTask skip the slot and stops later messages for it from finding the
	 * view. A null bitmap only clears the image; the spinner and the "_off" tag stay, so a later
	 * download can still fill the slot.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
		} else {
			imageview.setImageBitmap(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(
				0,
				MENU_INFO,
				0,
				getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');

		menu.add(
				0,
				MENU_APP,
				0,
				getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		
		menu.add(
				0,
				MENU_SEARCH,
				0,
				getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		
		menu.add(
				0,
				MENU_UPLOAD,
				0,
				getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		
		menu.add(
				0,
				MENU_SHARE,
				0,
				getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		
		menu.add(
				0,
				MENU_PREFERENCES,
				0,
				getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * Info and settings open their activities; the more-apps item opens a market search URI;
	 * search shows the search bar and hides the page button, the menu toggle and the menu bar,
	 * which stay hidden until other code shows them again.
	 */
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
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			result = true;
			break;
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
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			result = true;
			break;

		case MENU_SHARE:
			// The share title and description come from the remote settings loaded by InitAppTask;
			// until they arrive this item does nothing but still counts as handled.
			if (StringUtil.isNotNull(this.app.getShare_app_title())) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain"); //$NON-NLS-1$
				startActivity(shareIntent);
			}
			result = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Gate for finish(): while false, finish() shows the quit dialog. The quit dialog's OK and the
	 * no-network alert set it to true before calling finish().
	 */
	private boolean isflinish = false;

	/**
	 * Safe to call from pool threads because it only posts a message. time is a delay in ms;
	 * checkPageFill passes 0 for the visible page and 500 to 2000 for its neighbours, so the
	 * visible page's downloads are requested first.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in shows the menu bar: at its start it hides the toggle and page button, and at its end
	 * it makes the bar visible. fade_out hides it again and brings back the toggle and page
	 * button. Each step checks the bar's visibility, so a second start of the same animation
	 * changes nothing.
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
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int which) {
									// which is 0-based in pagenum, so picking the third label
									// calls jumpToPage(3).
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
		Toast.makeText(WallpapersBoxActivity.this, message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Finds the views and wires the listeners; it must run before any other method that uses these
	 * fields. A category tap flips back to the pager: the Favorites and History titles switch to
	 * the local lists, and any other category sets its source URL, resets the order to latest and
	 * highlights that tab before reloading.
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

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// categoryChild is indexed by group and then by child, the same layout the adapter
				// built in LoadCategorysTask shows.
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

		categallery = (Gallery) findViewById(R.id.categallery);
		// Gallery items are made from categoryTag, the same list and order as the expandable
		// list's groups, so a gallery position selects the group at the same index.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The chosen tab gets white text and its *_select drawable, the other two black text and
	 * *_unselect. Any other id, such as the 3 passed for search, favorites and history, draws all
	 * three unselected.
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
		if (isflinish) {
			this.app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * The ad configuration expires after 1000 * 60 * 5 = 300000 ms. The 320 x 52 dp slot is
	 * converted to pixels with rounding: at density 1.5, 320 * 1.5 + 0.5 = 480.5 gives 480 and 52
	 * * 1.5 + 0.5 = 78.5 gives 78. It is pinned to the bottom centre of the root layout.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Runs on the Timer's own thread once a minute. Files whose names start with "cate_" are never
	 * counted or deleted. When more than ten other private files exist, each of them is deleted in
	 * every one of the five statuses handled; with 12 such files all 12 go, and with 10 none are
	 * touched.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0) {
				return;
			}
			AWLog.i("curr cache file count :" + files.length);
			int count = 0;
			for (String path : files) {
				if (!path.startsWith("cate_")) {
					count++;
				}
			}

			if (count <= 10) {
				return;
			}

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
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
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
										int whichButton) {
									Intent it = new Intent(context, UploadActivity.class);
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
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Created on the main thread, so LoadPageCountTask can report an empty listing from its
	 * background thread. FLINISH_APP shows the no-data dialog for the current status, and 2000 ms
	 * later HIDE_DIALOG closes it, then either flips the ViewFlipper to its next child or, for a
	 * search, puts focus back in the search field.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLINISH_APP:

				// 无数据时按当前状态提示
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				}

				// The status is read again when this message arrives, so it picks the dialog field
				// for the status current at that moment.
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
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
	 * Registers this activity as the pager's listener, so page changes and taps come back to the
	 * methods below.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(WallpapersBoxActivity.this);
	}

	/**
	 * Inflates three page views tagged page, page + 1 and page + 2; addChild(4) makes "view4",
	 * "view5" and "view6".
	 */
	public void addChild(int page) {
		for (int i = page; i < (page + 3); i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for reuse. The "page_j_off" and "pb_page_j_off" tags are how onShowImage
	 * and onHideImage find slots, so after re-tagging, messages meant for the view's old page find
	 * nothing. Spinners are shown again until an image arrives or the slot is hidden.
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

	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	/**
	 * Re-tags all three children around page (child 0 as page - 1, child 1 as page, child 2 as
	 * page + 1) and fills them: the current page at once, the next after 500 ms, the previous
	 * after 1000 ms. The label reads like "3/12".
	 */
	public void quickScreen(final int page, final int position) {
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 500);
	}

	/**
	 * Moving forward to page p, the children were p - 2, p - 1 and p; the leftmost is re-tagged as
	 * p + 1 and moved to the end, giving p - 1, p, p + 1 again. The page that was already shown
	 * keeps its "_on" slots, so refilling it skips them.
	 */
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
	 * Mirror of scrollToNext: the rightmost child is re-tagged as page - 1 and moved to the front,
	 * and the page now ahead is filled last, after 2000 ms.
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

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (this.app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (!DalvonixApp.cache.containsKey(app.currURL(page))) {
				return;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
					.get(app.currURL(page));
			if (beans == null || beans.size() <= 0) {
				return;
			}

			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size()) {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// After an empty list pageCount is 0, while the pager still shows the last listing.
			if (page > pageCount) {
				return;
			}
			List<String> data = this.app.createCurrPageData(page);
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
	 * Pages outside the pager's page range are ignored. Remote modes go through fetchRemote; local
	 * modes slice the local list for the page and fill it on the pool. Must run on the UI thread,
	 * because the fill tasks read the view tree in their constructors.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
			return;
		}

		switch (this.app.getStatus()) {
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
			List<String> data = this.app.createCurrPageData(page);
			this.app.tpe
					.execute(new FillViewWithLocalDataTask(page, data, time));
			break;
		}
	}

	/**
	 * With no cached list for the page, the four slots are cleared with spinners left on and the
	 * list is fetched on the pool; with a cached list, FillViewTask fills it.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			LoadImageListThread loadImageList = new LoadImageListThread(page,
					time);
			this.app.tpe.execute(loadImageList);
		} else {
			this.app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * Lets pool threads hand a bitmap, or null, to the UI thread; unlike willLoadImage it is sent
	 * at once.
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
	 * The filled flags are a snapshot taken on the UI thread; run works only on the pool. Each
	 * slot past the end of the list is hidden; each unfilled slot first tries the thumbnail from
	 * the file cache and, on a miss, is cleared and gets a download scheduled after time ms. A
	 * list of three wallpapers fills or schedules slots 0 to 2 and hides slot 3.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		private boolean[] filled = new boolean[4];

		public FillViewTask(final int page,
				final ArrayList<DalvonixWallpaper> beans, final int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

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
	 * Same steps as FillViewTask, but the addresses come from the local list and pass through
	 * StringUtil.reDoUrl(url, "s240"), the same conversion LoadImageThread uses for its downloads
	 * in local modes.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;

		private boolean[] filled = new boolean[4];

		public FillViewWithLocalDataTask(final int page,
				final List<String> beans, final int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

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
	 * Fetches the page list for this page's URL on the pool. The shared runUrls set is checked
	 * first, so a second request for a list already being fetched returns at once. A null or empty
	 * result caches nothing and leaves the spinners on.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int time;

		public LoadImageListThread(final int page, final int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {
			String url = app.currURL(page);
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter
					.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result == null || result.size() <= 0) {
				return;
			}
			// Caching the list lets later fills, taps and LoadImageThread find it through
			// app.getCacheData and currURL.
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

	/**
	 * Resolves the thumbnail address for one slot by status and downloads it through
	 * DalvonixTools.cacheImage. In local modes the slot's index in the local list is (page - 1) *
	 * 4 + position; page 3, position 1 gives 9, which must be below the list size.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(final int page, final int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			Bitmap bitmap = null;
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
				if (app.getLocalPhotos() == null
						|| (page - 1) * 4 + position >= app.getLocalPhotos().size()) {
					return;
				}
				List<String> data = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(data.get(position), "s240");
				break;
			}
			// runUrls is shared with LoadImageListThread, so an address already being fetched is
			// not fetched a second time.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// The page may have scrolled out of range during the download; its bitmap is
					// then recycled instead of shown.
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
	 * Fetches the category list once and shows it grouped by section. When categoryTag already
	 * holds more than one section the fetch is skipped, so a failed or empty fetch is tried again
	 * on the next open. After the lists are swapped in, covers load one at a time, and each one
	 * that loads refreshes the list.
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
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (datas == null || datas.size() <= 0) {
				return true;
			}

			// 数据结构化
			// Built in copies and swapped into the static lists on the UI thread by SHOW_CATEGORY,
			// since the list shown already reads the static lists.
			tags = new ArrayList<String>(DalvonixApp.categoryTag);
			childs = new ArrayList<ArrayList<DalvonixCategory>>();
			for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
				childs.add(new ArrayList<DalvonixCategory>(list));
			}
			// Sections keep first-seen order after any already present: entries with sections A,
			// B, A add groups A and B, and A's group gets the first and third entries.
			for (DalvonixCategory dalvonixCategory : datas) {
				String section = dalvonixCategory.getSection();
				if (!tags.contains(section)) {
					tags.add(section);
				}
				int posi = tags.indexOf(section);
				// A section just appended to tags gets index childs.size() while the two lists are
				// the same length, so it gets a new group; with two groups, a new section C has
				// index 2 and its list is appended.
				ArrayList<DalvonixCategory> cates = posi < childs
						.size() ? childs.get(posi)
						: new ArrayList<DalvonixCategory>();
				if (posi >= childs.size()) {
					childs.add(cates);
				}
				cates.add(dalvonixCategory);
			}

			publishProgress(SHOW_CATEGORY);

			// load categary cover
			for (int i = 0; i < childs.size(); i++) {
				ArrayList<DalvonixCategory> acs = childs
						.get(i);
				for (int j = 0; j < acs.size(); j++) {
					DalvonixCategory ac = acs.get(j);
					// Favorites and History have no remote cover
					if ("Favorites".equals(ac.getTitle())
							|| "History".equals(ac.getTitle())) {
						continue;
					}
					String url = ac.getCover();

					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							url);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
				}
			}
			return true;
		}

		/**
		 * Runs on the UI thread in publish order. SHOW_DEFAULT_CATEGORY only rebuilds the adapter
		 * over the current static lists; SHOW_CATEGORY swaps in the built copies and shows the
		 * gallery only when there are more than two sections; both then rebuild the adapter and
		 * expand every group. SHOW_CATEGORY_IMAGE only refreshes the adapter set up by the earlier
		 * steps.
		 */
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

			// 默认分类和分类加载完成时重建列表
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
					DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);

			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	};

	/**
	 * Shows the loading dialog, works out pageCount for the current status on a background thread,
	 * then either jumps to page 1 on the UI thread or reports an empty listing through handler.
	 * The dialog is dismissed when the task ends in either case.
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
				if (DalvonixApp.pageCache.containsKey(url)) {
					// Only counts above 0 enter pageCache, so a failed count is fetched again next
					// time.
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
				if (localTemp == null || localTemp.size() <= 0) {
					pageCount = 0;
				} else {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2, 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				}
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];

				String page = getString(R.string.page);
				for (int i = 0; i < WallpapersBoxActivity.this.pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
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
	 * Runs once at startup on a background thread. It records the app-open event, requests the
	 * status address and loads the remote settings; a null result ends as NET_ERROR. The settings
	 * and share texts are stored for later use, including the share menu item. A recommendation is
	 * offered only when the alert time is above 0, its icon can be cached, and the recommended
	 * package is not installed.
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
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			} else {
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
					// The alert time is in seconds: a value of 30 waits 30000 ms on this task's
					// thread before the installed-package check.
					Thread.sleep(result.getRecoment_alert_time() * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
					return ALREADY_INSTALL;
				} catch (PackageManager.NameNotFoundException e) {
					AWLog.e("has not this app");
					return NEED_INSTALL;
				}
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
				Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(
						R.id.notify_icon,
						DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title,
						prop.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The referrer is URL-encoded, %3D for '=' and %26 for '&', so it decodes to
				// utm_source=<APPNAME>&utm_medium=alertview&utm_campaign=recommendapp.
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app());
				sb.append("&referrer=");
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it1, 0);
				notification.contentIntent = contentIntent;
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
