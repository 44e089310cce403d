/*
 * Main browsing screen of a wallpaper app: thumbnails four to a page in a three-view pager, plus a
 * category list, sort buttons, search, an options menu and a set of dialogs. The status kept in
 * DalvonixApp decides where a listing comes from: a remote URL for launcher, search and category
 * states, or the local database for favorites and history. changeAppStatus starts
 * LoadPageCountTask, which sets pageCount and the page labels and then calls jumpToPage to build
 * the pager views. Pager callbacks rotate and retag those views and call checkPageFill, which
 * queues work on app.tpe; worker threads then post to imageHandler, which finds each thumbnail
 * slot by its view tag. A Timer prunes cached files every minute, and InitAppTask may post a
 * notification recommending another app.
 */
package com.dalvonix.disneywallpapers;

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
import com.dalvonix.disneywallpapers.adapter.MyAdapter;
import com.dalvonix.disneywallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.disneywallpapers.data.DalvonixCategory;
import com.dalvonix.disneywallpapers.data.DalvonixProp;
import com.dalvonix.disneywallpapers.data.DalvonixWallpaper;
import com.dalvonix.disneywallpapers.ui.MyViewGroup;
import com.dalvonix.disneywallpapers.ui.OnScreenChangeListener;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.dalvonix.disneywallpapers.util.HttpUtils;
import com.dalvonix.disneywallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener and as the pager's listener, so onClick and the scroll callbacks
 * below are all driven by views set up in initView and initMainView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {
	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on them, and since every item
	 * is added with order 0 they appear in the order of the add calls.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	/**
	 * Dialog ids for showDialog and onCreateDialog; FLINISH_APP also serves as a message code to
	 * handler, where it means an empty listing rather than the exit prompt.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Sort suffixes handed to app.setUrlType by the sort buttons, the category list and the
	 * launcher state.
	 */
	private final static String LATEST = "_LATEST";
	private final static String POPULAR = "_POPULAR";
	private final static String RANDOM = "_RANDOM";

	/**
	 * Parallel to progressBarIds: index j is thumbnail slot j of an images_4 page, and setImageTag
	 * tags slot j's image and spinner with the same page and j.
	 */
	static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1,
			R.id.img2, R.id.img3 };

	static final int[] progressBarIds = new int[] { R.id.process0,
			R.id.process1, R.id.process2, R.id.process3 };
	/**
	 * 分类列表
	 */
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	public RelativeLayout view1;
	public RelativeLayout view2;
	private TextView popularbutton, latestbutton, randombutton, btn_page;
	private ImageButton searchbutton;
	public static EditText searchtext;
	private RelativeLayout searchview;
	private ViewFlipper viewFlipper;
	/**
	 * 页面数
	 */
	private String[] pagenum;
	/**
	 * Written by LoadPageCountTask on a worker thread and read by the pager label, the page picker
	 * and the tap handler; it is 0 after an empty local listing.
	 */
	public int pageCount;
	/**
	 * 上下页切换 动画
	 */
	public Animation fade_out;
	public Animation fade_in;

	/**
	 * 类型、上一页、下一页按钮
	 */
	private LinearLayout view_menus;
	private ImageView showmenu;
	GoogleAnalyticsTracker tracker;
	/**
	 * Category gallery page
	 */
	private ProgressBar press_load_category;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Dialog
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	/***** gallery ***/
	MyViewGroup viewGroup;

	private DalvonixApp app;
	/** GestureDetector */
	public GestureDetector mGestureDetector;
	private Context context;
	/**
	 * startJob schedules CacheFileMonitorTimer on this timer and onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Gate for finish(): while false, finish() only shows the exit prompt; the dialog buttons set
	 * it to true before calling finish() again.
	 */
	private boolean isflinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		/** Google analytics */
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) getApplication();
		// 不显示标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features are requested before setContentView, which Android requires; each init
		// call after it looks up views in this layout.
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Runs last because the launcher state uses searchtext and viewGroup, set up by initView
		// and initMainView, and starts the first listing load.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * 改变程序状态
	 * 
	 * @param newStatus
	 */
	private void changeAppStatus(int newStatus) {
		// An empty search is refused before the status changes, so the shown list keeps its status.
		if (newStatus == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is written only when it changes, but the switch runs either way, so picking
		// the same category or sort again still reloads.
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}
		switch (app.getStatus()) {
		// The launcher state resets the sort to latest and the URL to the default listing, then
		// startJob checks the network before loading.
		case DalvonixApp.APP_STATUS_LAUNCHER: // start: default list
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH: // search
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", // Category
						"Search", // Action
						searchtext.getText().toString(), // Label
						0); // Value
				// 搜索产品列表
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden before the listing loads so it does not cover the
				// pager.
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// 3 matches none of the generated button ids, so buttonCheck takes its default
				// branch and shows all three sort buttons unselected.
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE: // favorites
		case DalvonixApp.APP_STATUS_HISTORY: // history
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// The caller has already set the URL and sort type, so only the page count has to be
		// reloaded.
		case DalvonixApp.APP_STATUS_CATEGORY: // category / sort type changed
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the only way out of this dialog is its button, which sets
		// isflinish so finish() closes at once instead of asking again.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									WallpapersBoxActivity.this.isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			// Cache clean
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run 60 seconds from now, then every 60 seconds on the Timer's own thread, not
			// the UI thread.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			new LoadPageCountTask().execute(0);
			// Both tasks start together; the page count drives the pager while InitAppTask loads
			// share text and the recommended-app settings.
			new InitAppTask().execute(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Cancelling stops any further cache pruning once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * jumpToPage
	 * 
	 * @param page
	 */
	void jumpToPage(int page) {
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Looks up by the "_off" tags, so a slot already showing a picture (retagged "_on") is left
	 * alone; both views must be found or nothing changes.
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
	 * With a bitmap the spinner goes away and the slot is retagged "_on", which the fill tasks
	 * check to skip it; with null only the image is cleared, and the spinner and "_off" tag stay
	 * so a later load can still find the slot.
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
	 * 菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuStatus;
		Intent it;
		switch (item.getItemId()) {
		case MENU_INFO:
			it = new Intent(this, FeedBack.class);
			startActivity(it);
			menuStatus = true;
			break;
		case MENU_APP:
			// 应用市场查看更多应用
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			menuStatus = true;
			break;
		// Search shows the search bar and hides the page button, the menu toggle and the sort menu
		// so they do not overlap it.
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (view_menus.getVisibility() == View.VISIBLE) {
				view_menus.setVisibility(View.GONE);
			}
			menuStatus = true;
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			menuStatus = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// Unlike the other items, this returns the superclass result instead of true.
			menuStatus = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title is set only after InitAppTask has loaded the app properties; until
			// then this item does nothing.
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
			menuStatus = true;
			break;
		default:
			menuStatus = super.onOptionsItemSelected(item);
			break;
		}
		return menuStatus;
	}

	/**
	 * Built as a field of the activity, so it is bound to the UI thread; pool threads post here to
	 * touch views.
	 */
	final Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // will load image
				int page = msg.arg1;
				// Delayed messages can arrive after the user has scrolled on, so pages that left
				// either range are dropped instead of downloaded.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE: // show image
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE: // hide image
				onHideImage(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * time is a delay in milliseconds; checkPageFill passes 0 for the current page and 500 to 2000
	 * for its neighbours, so the visible page loads first.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);

	}

	/**
	 * fade_in shows the sort menu: at its start it hides the menu toggle and page button, at its
	 * end it makes the menu visible. fade_out reverses this when its animation ends.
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
		// Loads categories and flips to the category view; btn_home flips back without loading.
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		// Each sort button highlights itself, records its sort type and reloads the current URL
		// under the category status.
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.latest:
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(v.getId());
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
						public void onClick(DialogInterface dialog, int which) {
							// which is the 0-based index into pagenum, while jumpToPage takes a
							// 1-based page.
							jumpToPage(which + 1);
						}
					}).show();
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
		/**
		 * Start progress
		 */
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		/**
		 * Search Page
		 */
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		/**
		 * Category list
		 */
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the wallpaper view before the new listing starts loading.
				viewFlipper.showNext();
				// categoryChild is indexed in step with categoryTag, so group and child positions
				// pick the entry directly.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(
						groupPosition).get(childPosition);
				// Favorites and History are matched by title and switch to local database
				// listings; any other entry loads its source URL with the sort reset to latest.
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

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// The gallery is built from categoryTag, the same list that orders the groups, so
				// a gallery position is also a group position.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/*********************************************** Thread ******************************************************/

	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_DEFAULT_CATEGORY = 0;
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		// Filled on the worker thread; SHOW_CATEGORY swaps them into the static lists on the UI thread.
		private ArrayList<String> tags;
		private ArrayList<ArrayList<DalvonixCategory>> children;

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
			// With more than one section already present the download is skipped; the
			// SHOW_DEFAULT_CATEGORY publish above has already rebound the existing lists.
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			}
			// get category list and Categoryimage
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (datas != null && datas.size() > 0) {
				tags = new ArrayList<String>(DalvonixApp.categoryTag);
				children = new ArrayList<ArrayList<DalvonixCategory>>();
				for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
					children.add(new ArrayList<DalvonixCategory>(child));
				}
				// tags and children are parallel lists: a section's index in tags is the index
				// of its entries in children. Sections A, B, A give tags [A, B] and children
				// [[1st, 3rd], [2nd]].
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!tags.contains(section)) {
						tags.add(section);
					}
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					// A section just added has index equal to children.size(), so a new child
					// list is appended to keep the two lists in step.
					if (posi < children.size()) {
						cates = children.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						children.add(cates);
					}

					cates.add(dalvonixCategory);
				}
				// Published before the covers load so the list appears at once; covers then fill
				// in one by one.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < children.size(); i++) {
					ArrayList<DalvonixCategory> acs = children
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History entries are skipped here, so they get no cover
						// download.
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
							// get cover image
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(
									context, url);
							if (bitmap != null) {
								// ac is the same object that SHOW_CATEGORY places in the static
								// lists, so setting its bitmap and refreshing the adapter shows
								// the cover.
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
			// SHOW_CATEGORY_IMAGE returns before the adapter is rebuilt and only refreshes the
			// adapter that an earlier progress update created.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				galleryAdapter = new MyGalleryAdapter(
						WallpapersBoxActivity.this.context,
						DalvonixApp.categoryTag);
				// The gallery strip is shown only when there are more than two sections.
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
			// default and loaded categories both refresh the list
			myAdapter = new MyAdapter(WallpapersBoxActivity.this.context,
					DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}
	}

	/**
	 * Load page count task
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
				// The page-0 URL is the cache key; only positive counts are cached, so a failed or
				// empty load is retried next time.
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
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2, and 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					pageCount = 0;
				}
				break;
			}
			// Labels are the page string, a space and the 1-based number; publishProgress then
			// runs jumpToPage(1) on the UI thread.
			if (pageCount > 0) {
				// 分页
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(0);
			} else {
				// An empty listing sends FLINISH_APP to handler, which shows a no-data dialog for
				// the current status, not the exit prompt.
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
			// The dialog is cancelable, so it may already be gone.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Picture et load image;
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		/**
		 * @param page
		 */
		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		@Override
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
	 * Picture et load image;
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
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> localPhotos = app.getLocalPhotos();
					// The slot's index in the full local list is (page - 1) * 4 + position; page
					// 2, slot 1 is index 5, so the list needs at least 6 entries.
					if (localPhotos == null || (page - 1) * 4 + position >= localPhotos.size()) {
						return;
					}
					List<String> local = app.createCurrPageData(page);
					url = StringUtil.reDoUrl(local.get(position), "s240");
					break;
				}

				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// The download can take long enough for the user to scroll away, so the
						// range is checked again and an unwanted bitmap is recycled.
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
	 * Recommended app check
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
					-1); // Value
			// result stauts
			HttpUtils.requestXML("http://status.wallpapers.example/status.php");
			// load app prop
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// The alert time is in seconds; zero or less turns the recommendation off.
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				} else {
					// cache category image
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							result.getRecommend_app_icon());
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							// Delays the notification by the alert time, for example 30 seconds
							// becomes a 30000 ms sleep on this worker thread.
							Thread.sleep(result.getRecoment_alert_time() * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// getPackageInfo throws NameNotFoundException when the package is not
							// installed, which is how NEED_INSTALL is chosen.
							getPackageManager().getPackageInfo(
									result.getRecommend_app(), 0);
							return ALREADY_INSTALL;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							return NEED_INSTALL;
						}
					}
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
				// GoogleAnalytics
				tracker.trackPageView("/viewAlertView");
				DalvonixProp prop = app.getProp();
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				// The notification uses a custom layout whose icon is read back from the category
				// image cache filled in doInBackground; FLAG_AUTO_CANCEL removes it once tapped.
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this,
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
				// The referrer value is percent-encoded, so its own = and & stay inside the single
				// referrer parameter.
				sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
				sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// The layout id doubles as the notification id, so posting again replaces the
				// earlier notification instead of adding another.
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

	/******************************************************************************************************************/
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FLINISH_APP:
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
				}
				// 2秒后关闭提示框
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// The status is read again when HIDE_DIALOG arrives, so the branch follows the
				// status at that moment; remote, favorite and history cases flip the view, and
				// search refocuses the search box.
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

	/*********************************************** Button Check Event *******************************************/
	void buttonCheck(int flag) {
		switch (flag) {
		case R.id.latest:// latest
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
		case R.id.popular:// popular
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
		case R.id.random:// random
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

	/***********************************************************************************************************************/

	/**
	 * 退出提示框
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
		// The config timeout is in milliseconds: 1000 * 60 * 5 is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = this.getResources().getDisplayMetrics().density;
		// The banner is 320 by 52 dp turned into pixels, rounded to nearest; at density 1.5 that
		// is 480 by 78 (480.5 and 78.5 truncated).
		int WIDTH = (int) (320.0f * DENSITY + 0.5f);
		int HEIGHT = (int) (52.0f * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		// Added to the root layout at the bottom centre, on top of the views already there.
		layout.addView(adWhirlLayout, adWhirlLayoutParams);

		layout.invalidate();

	}

	/**
	 * Android calls this once per id on the first showDialog and reuses the dialog after that, so
	 * the fields keep the single instances that handler and LoadPageCountTask dismiss.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Cancelable, so back closes the loading dialog while the task keeps running.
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
								public void onClick(
										DialogInterface dialoginterface, int i) {
									WallpapersBoxActivity.this.isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								/**
								 * 取消时不做任何内容
								 */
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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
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

	/********************************* 以下为GalleryView视图 ********************************/
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		// From here on the pager reports scrolls, jumps and taps to the callbacks below.
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * 增加子对象
	 * 
	 * @param page
	 */
	public void addChild(int page) {
		// Builds views for page, page + 1 and page + 2, in that order, as children 0, 1 and 2.
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a reused page view for a new page: placeholder background, no image, visible spinners
	 * and fresh "_off" tags; page 3 slot 2 gets "3_2_off" and "pb_3_2_off", which onShowImage and
	 * onHideImage look up.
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

	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}

	@Override
	public void quickScreen(int page, int position) {
		// After a jump, all three children are retagged for page - 1, page and page + 1, and the
		// current page fills at once, the next after 500 ms and the previous after 1000 ms.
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
		if (view_menus.getVisibility() == View.VISIBLE) {
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page + "/" + pageCount);
		// 将要消失的页面，放到队尾
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Current page first, then the page ahead after 1000 ms and the one behind after 2000 ms.
		checkPageFill(page, 0);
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
		// 将要消失的页面，放到队首
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * get4Position maps the tap to one of the four slots; a photo opens only if that slot holds an
	 * entry in the cached remote list or the local page data.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans;
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				beans = DalvonixApp.cache.get(app.currURL(page));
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
		}
		// position stays -1 if the status matches none of the cases, so no photo opens.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}

	}

	/********************************** 以下为Thread runner *************************************/
	/**
	 * 检查加载
	 * 
	 * @param page
	 * @param time
	 */
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
			List<String> data;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER: // remote load image
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: // remote load image
				fetchRemote(page, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// After an empty local listing pageCount is 0, so no page is filled.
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
	 * With no cached list for the page, the four slots are cleared (spinners stay) and the list is
	 * fetched; with a cached list the slots are filled from it.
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
	 * Safe to call from pool threads: the message is handled by imageHandler on the UI thread.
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
	 * Fills one remote page on app.tpe: each slot with an entry and no picture yet is read from
	 * the local image cache, and on a miss is cleared and queued for download after time ms; slots
	 * past the end of the list are hidden.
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
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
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
	 * Same as FillViewTask, but the entries are local photo URLs passed through StringUtil.reDoUrl
	 * before the cache is read.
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
			// Read on the UI thread, where the task is built; run() goes on the pool.
			for (int i = 0; i < 4; i++)
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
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
	 * Runs every minute on the Timer thread: files whose names start with "cate_" (category
	 * covers) are kept and not counted; if more than 10 others exist, all of them are deleted, so
	 * 12 such files are all removed while 10 are all kept. Both status branches delete in the same
	 * way, so the status does not change the result.
	 */
	class CacheFileMonitorTimer extends TimerTask {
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
}
