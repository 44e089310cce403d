/*
 * Main browsing screen that pages through wallpaper thumbnails, four to a page, in a pager holding
 * three page views that are retagged as the user scrolls. The state kept in DalvonixApp picks the
 * source: launcher, search and category states read remote listings by URL through the app's
 * static caches, while favorites and history read photo lists from the local database.
 * changeAppStatus records the state and starts LoadPageCountTask, which sets pageCount and jumps
 * to page 1. Each later page change calls checkPageFill, whose runnables on app.tpe post show and
 * hide messages to imageHandler, which updates the slot views on the main thread. Menus, category
 * lists, ads, an exit prompt and a one-minute timer that trims cached files surround that flow.
 */
package com.dalvonix.christmasfatherpics;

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
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.dalvonix.christmasfatherpics.adapter.MyAdapter;
import com.dalvonix.christmasfatherpics.adapter.MyGalleryAdapter;
import com.dalvonix.christmasfatherpics.data.DalvonixCategory;
import com.dalvonix.christmasfatherpics.data.DalvonixProp;
import com.dalvonix.christmasfatherpics.data.DalvonixWallpaper;
import com.dalvonix.christmasfatherpics.ui.MyViewGroup;
import com.dalvonix.christmasfatherpics.ui.OnScreenChangeListener;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.dalvonix.christmasfatherpics.util.HttpUtils;
import com.dalvonix.christmasfatherpics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements OnClickListener, OnScreenChangeListener {

	/**
	 * Suffixes handed to app.setUrlType to choose the listing order; LATEST is also set on launch
	 * and whenever a category is opened.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Parallel arrays: slot j of a page view pairs imageViewIds[j] with progressBarIds[j]. Their
	 * length, 4, is the per-page count that the fill loops and the page arithmetic hard-code.
	 */
	static final int[] imageViewIds = {R.id.img0, R.id.img1, R.id.img2, R.id.img3};
	static final int[] progressBarIds = {R.id.process0, R.id.process1, R.id.process2, R.id.process3};

	private Context context;

	private TextView popularbutton, latestbutton, randombutton, btn_page;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private LinearLayout view_menus;
	private RelativeLayout searchview;
	public static EditText searchtext;
	private ExpandableListView catelist;
	private Gallery categallery;
	private ProgressBar press_load_category;
	private ViewFlipper viewFlipper;

	/**
	 * After jumpToPage the pager holds exactly three page views (previous, current, next), and the
	 * scroll callbacks keep that order by moving one view from end to end.
	 */
	MyViewGroup viewGroup;

	/**
	 * Written by LoadPageCountTask on a background thread and read by the UI code; 0 after an
	 * empty favorites or history list.
	 */
	public int pageCount;

	/**
	 * Runs CacheFileMonitorTimer once startJob has seen a network; cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	public RelativeLayout view1, view2;

	private DalvonixApp app;

	public Animation fade_in;
	public Animation fade_out;

	public GestureDetector mGestureDetector;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Labels for the page-picker dialog, one per page; rebuilt only when a count above 0 loads, so
	 * after an empty result the picker keeps the earlier labels.
	 */
	private String[] pagenum;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();

		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);

		// The init calls must precede changeAppStatus, because the launcher path reaches
		// jumpToPage and buttonCheck, which use viewGroup and the views bound here.
		initView();

		initAdView();

		initAnimation();

		initMainView();

		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Search with empty text shows a toast and returns before the stored state changes. The
	 * launcher state resets the type to LATEST and the URL to the default, then goes through
	 * startJob's network check. Search, favorites and history clear the sort-button highlight;
	 * category keeps it. Every branch except launcher starts LoadPageCountTask directly.
	 */
	private void changeAppStatus(int status) {

		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The state is stored before the switch because LoadPageCountTask and the fill tasks read
		// it from the app, not from this parameter.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER://Hot状态
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH://搜索状态
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0);
				// Hides the soft keyboard opened by the search field so the results are visible.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// R.id values never equal 3, so buttonCheck takes its default branch and
				// unhighlights all three sort buttons.
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE: //收藏状态
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY://历史状态
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY: //分类状态
			new LoadPageCountTask().execute(0);
			break;

		default:
			break;
		}
	}

	/**
	 * With no active network, a dialog offers only a button that sets isflinish before finishing,
	 * so finish() closes without its confirmation prompt. Otherwise it starts the cache monitor,
	 * the page-count load and the app-property load.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60000 ms, then every 60000 ms on the Timer's own thread.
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
		if (timer != null) {
			// Cancelling stops the monitor thread; a task already running still completes.
			timer.cancel();
		}
	}

	/**
	 * page is 1-based. The pager is reset for the 0-based index and pageCount, its old views are
	 * discarded, and three fresh views are added for pages page-1, page and page+1. Example:
	 * jumpToPage(1) adds views tagged view0, view1 and view2, then jumps to screen 1.
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Looks the slot up by its _off tag, so a slot already showing an image (tagged _on) is left
	 * untouched. Used for slots past the end of a page's list: the placeholder and spinner are
	 * removed.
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
	 * Only slots still tagged _off are touched. With a bitmap, the spinner goes, the image is set
	 * and the tag turns to _on, so shownSlots and later fills skip the slot. With null, the image
	 * is cleared but the spinner and _off tag stay, so a later download can still fill it.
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

	/**
	 * Item ids; the menu shows items in the order they are added below, not in id order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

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
	 * Every case except upload sets handled. After showing its dialog, upload therefore also
	 * reaches super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			handled = true;
			break;
		case MENU_SEARCH:
			// Shows the search bar and hides the page button, the menu toggle and the open menu so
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
			handled = true;
			break;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			handled = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title is filled in by InitAppTask after the properties load; until then
			// this item opens nothing but still counts as handled.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Posts a delayed WILL_DOWNLOAD_IMAGE for one slot. imageHandler checks the pager ranges only
	 * when the delay ends, so a page scrolled away during the wait is not downloaded.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in opens the menu strip: at its start the toggle and page button are hidden, and at its
	 * end the strip is shown. fade_out closes it and restores those two controls. The toggle click
	 * starts fade_in, and the scroll callbacks start fade_out.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new AnimationListener() {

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

		fade_out.setAnimationListener(new AnimationListener() {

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
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		// The three sort buttons keep the current URL and change only the order type, then reload
		// in the category state.
		case R.id.random:
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.tags:
			// The task returns early when sections are already loaded, so repeat taps only rebuild
			// the list from the static data.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		case R.id.pageText:
			// which is 0-based while jumpToPage expects a 1-based page, so choosing the first
			// label opens page 1.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					jumpToPage(which + 1);
				}
			}).show();
			break;
		default:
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

		// Children are read from the static DalvonixApp.categoryChild, which is indexed like the
		// adapter's groups. Entries titled Favorites or History switch to the local states; any
		// other entry loads its source URL in latest order. Returning false leaves the click
		// unconsumed.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {	
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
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

		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery shows the same categoryTag list as the group headers, so a gallery
				// position equals a group index.
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Highlights the button for one sort id and clears the other two; any other id clears all
	 * three.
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

	/**
	 * All finish calls pass through here. Unless isflinish is set, the FLINISH_APP prompt appears
	 * instead. Its OK button sets the flag and calls finish again, which then closes the database
	 * helper and finishes.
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

	private boolean isflinish = false;

	// 处理图片的加载、显示和隐藏
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int page, position;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				page = msg.arg1;
				if (viewGroup.isOutPageRange(page)) {
				} else if (viewGroup.isOutWillLoadPageRange(page)) {
				} else {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				Bitmap bitmap = (Bitmap) msg.obj;
				// bitmap == null is passed as discolor, which onShowImage does not read; its
				// result depends on the bitmap alone.
				onShowImage(page, position, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				onHideImage(page, position);
				break;
			}
		}
	};

	// 没有数据时弹出提示，两秒后关闭提示
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.NO_DATA:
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
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						// Flips the view flipper after dismissal, as the tags and home buttons do.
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

	public void initAdView() {
		// 广告配置五分钟后过期
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		// Set your targeting configuration here
		AdWhirlTargeting.setTestMode(false);

		// Create an ad whirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// Converts a 320 x 52 dp banner to pixels, rounding to the nearest pixel. Density 1.5
		// gives 480 x 78, and density 2.0 gives 640 x 104.
		final float DENSITY = getResources().getDisplayMetrics().density;
		int WIDTH = (int) (320 * DENSITY + 0.5f);
		int HEIGHT = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		// The banner is pinned to the bottom centre of the root layout, over whatever content lies
		// beneath it.
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Dialog ids for showDialog. Activity builds each dialog once through onCreateDialog and
	 * reuses it, and these fields keep the alerts that the HIDE_DIALOG branch dismisses.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so the user can close the spinner while LoadPageCountTask keeps running;
			// onPostExecute dismisses it only if it is still showing.
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case FLINISH_APP:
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
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates a four-slot page view for each of pages page, page+1 and page+2 and appends them in
	 * that order.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Prepares a page view for reuse: the view is tagged view<page>, and each slot gets the
	 * placeholder background, no bitmap and the tag <page>_<j>_off, while its spinner is shown and
	 * tagged pb_<page>_<j>_off. Example: page 2, slot 3 becomes 2_3_off and pb_2_3_off. Because
	 * the tags carry the page, the handlers find a slot by page alone, whichever child holds it.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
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
	 * Retags all three views for page-1, page and page+1, then fills the current page at once, the
	 * next after 500 ms and the previous after 1000 ms.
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
	 * page is the new current page. The old leftmost view moves to the end, retagged for page+1,
	 * so the children stay previous/current/next. Example: children for pages 3, 4 and 5, with
	 * page 5, become 4, 5 and 6. The fills follow at 0, 1000 and 2000 ms, current page first.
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
	 * Mirror of scrollToNext: the rightmost view moves to the front, retagged for page-1. Example:
	 * children for pages 4, 5 and 6, with page 4, become 3, 4 and 5.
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
	 * Opens PhotoActivity only when the tapped slot has data. Remote states need the page's
	 * listing in the static cache and a slot index below its size. Local states build the page's
	 * slice from the stored list. Any other state leaves position at -1, so nothing opens.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		List<String> data = null;
		ArrayList<DalvonixWallpaper> beans = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				beans = DalvonixApp.cache.get(app.currURL(page));
				if (beans == null || beans.size() <= 0) {
					return;
				} else {
					// The slot index is computed from the tap point and checked against the list
					// size, so a tap on an empty trailing slot on the last page does nothing.
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size()) {
						return;
					}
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
			// PhotoActivity receives the slot, the total pages and the 1-based current page; it
			// reads the data from the app itself.
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * Pages outside the pager's range are skipped. Remote states go through fetchRemote. Local
	 * states skip pages beyond pageCount, because createCurrPageData is only asked for pages that
	 * exist.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
		} else {
			// 1、2、5为网络数据，3、4为本地收藏/历史数据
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
	 * When no listing is cached, the four slots are blanked at once and the listing fetch is
	 * queued; LoadImageListThread then schedules the slot downloads itself. When a listing is
	 * cached, only the images are filled.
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
	 * Lets pool threads update views: the message is handled on imageHandler's main-thread looper.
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
	 * Records which of the four slots already show an image (tag _on). The fill tasks call this in
	 * their constructors, on the caller's thread, so run() on a pool thread reads this array
	 * instead of the view tree.
	 */
	private boolean[] shownSlots(int page) {
		boolean[] shown = new boolean[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}
		return shown;
	}

	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * For each of the four slots, a slot past the end of the local list is hidden, and a slot
	 * already showing an image is skipped. For any other slot, the s240 form of its URL is read
	 * from local storage; a miss blanks the slot and schedules a download after time ms.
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

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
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
	 * Same loop as the local task, but it reads each wallpaper's thumbnail field from the cached
	 * remote listing.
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

		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!shown[i]) {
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
	 * Downloads one slot's image. The pager range is checked before and after the download, and a
	 * bitmap whose page has left the range is recycled instead of shown.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page)) {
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
					// Example: page 3, slot 1 is index (3-1)*4+1 = 9, so the list needs at least
					// 10 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				default:
					break;
				}
				// runUrls marks URLs in flight; a request for a URL already downloading is
				// dropped, not queued, and the slot is left to the first request.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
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
	 * Fetches one page's listing unless the same URL is already in flight. A non-empty result is
	 * stored under the URL. Each slot it covers gets a download scheduled after time ms, and any
	 * slots past its end are hidden. A null or empty result stores nothing, so the slots keep
	 * their spinners.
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

	// 线程，第一次加载各个category的信息数据
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes, published in this order: existing lists, merged lists, then one code per
		 * cover image loaded.
		 */
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// More than one section counts as already loaded, so only the SHOW_DEFAULT_CATEGORY
			// redisplay happens.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The sections are built in local copies; SHOW_CATEGORY swaps them into the static
				// lists on the main thread, where the adapter reads them.
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				// Groups the fetched categories by section. A new section is appended to tags, and
				// because tags and children grow together, its index equals children.size(), which
				// starts a new group. Example: tags [A] with children [[x]]; a category in B makes
				// tags [A, B], posi 1 and a new group [y].
				for (DalvonixCategory ac : datas) {
					String section = ac.getSection();
					ArrayList<DalvonixCategory> cates;
					if (!tags.contains(section)) {
						tags.add(section);
					}
					int posi = tags.indexOf(section);
					if (posi < children.size()) {
						cates = children.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}
					cates.add(ac);
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History entries have no cover to download.
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
							continue;
						} else {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
							if (bitmap != null) {
								// ac is the same object the static lists hold after SHOW_CATEGORY
								// swaps in the group lists, so refreshing the adapter shows the
								// new cover.
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress updates arrive on the main thread in publish order, so
			// SHOW_DEFAULT_CATEGORY has created myAdapter before any SHOW_CATEGORY_IMAGE refreshes
			// it. SHOW_CATEGORY also rebuilds the list adapter by falling through.
			switch (values[0]) {
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			case SHOW_CATEGORY:
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The section gallery appears only with more than two sections; otherwise it is
				// hidden.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// 继续重建分类列表
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}
	}

	/**
	 * Computes pageCount for the current state while the loading dialog is up. If it is positive,
	 * the task builds the page labels and opens page 1 on the main thread; otherwise it posts
	 * NO_DATA.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			ArrayList<String> localTemp;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Remote counts are cached by URL, and only positive ones are stored, so a failed
				// or empty count is fetched again next time.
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
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Ceiling of size / 4: 9 photos give 8/4+1 = 3 pages, 8 give 2 and 1 gives 1.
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
				// jumpToPage touches views, so it runs in onProgressUpdate rather than here.
				publishProgress(0);
			} else {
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
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}

	/**
	 * Loads the app properties and stores the share text. When the properties set a positive alert
	 * time, it caches the recommended app's icon, waits that many seconds and checks whether that
	 * package is installed. A missing package posts a notification that opens its store page.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", // Category
					"Open app", // Action
					"Open Application:" + DalvonixApp.APPNAME, // Label
					-1);
			HttpUtils.requestXML("http://wallpapers.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			// A null property load ends the task before anything is stored, so the share menu
			// stays inactive.
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				}
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
				if (bitmap == null) {
					return NET_ERROR;
				}
				try {
					// The 1000L keeps the multiply in long arithmetic; 30 seconds sleeps 30000 ms
					// on this background thread, delaying onPostExecute.
					Thread.sleep(result.getRecoment_alert_time() * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					// PackageManager throws NameNotFoundException when the package is not
					// installed, and that exception picks NEED_INSTALL.
					getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
					return ALREADY_INSTALL;
				} catch (NameNotFoundException e) {
					AWLog.e("has not this app");
					return NEED_INSTALL;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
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
				// The referrer value is percent-encoded (%3D for '=', %26 for '&'), so its inner
				// parameters stay a single query value.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// The notification id is the layout id, so a later post with the same id replaces
				// this one instead of stacking.
				nm.notify(R.layout.notification, notification);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			}
		}
	}

	// 缓存文件监测
	class CacheFileMonitorTimer extends TimerTask {
		/**
		 * Runs on the Timer thread. Files starting with cate_ are not counted or deleted; when
		 * more than 10 other files exist, every such file is deleted in the listed states.
		 * Example: 12 non-cate files are all removed, while 10 are kept.
		 */
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				int count = 0;
				for (String s : files) {
					if (s.startsWith("cate_"))
						continue;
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
