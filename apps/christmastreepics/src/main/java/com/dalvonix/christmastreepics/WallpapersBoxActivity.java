/*
 * Main wallpaper browser: it shows thumbnails four per page in a three-view pager, either for a
 * remote listing (latest, popular, random, category or search) or for local favorites and history.
 * A status stored on the application object picks the source. changeAppStatus sets that status and
 * starts LoadPageCountTask, which works out pageCount and then jumps to page 1 or reports an empty
 * result. Each page change retags the recycled views and calls checkPageFill, which queues fill
 * tasks on the app's thread pool. Those tasks post show, hide and delayed-load messages to
 * imageHandler, whose load messages run LoadImageThread downloads; static URL-keyed caches and an
 * in-flight URL set are shared by all these workers.
 */
package com.dalvonix.christmastreepics;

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
import com.dalvonix.christmastreepics.adapter.MyAdapter;
import com.dalvonix.christmastreepics.adapter.MyGalleryAdapter;
import com.dalvonix.christmastreepics.data.DalvonixCategory;
import com.dalvonix.christmastreepics.data.DalvonixProp;
import com.dalvonix.christmastreepics.data.DalvonixWallpaper;
import com.dalvonix.christmastreepics.ui.MyViewGroup;
import com.dalvonix.christmastreepics.ui.OnScreenChangeListener;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.dalvonix.christmastreepics.util.HttpUtils;
import com.dalvonix.christmastreepics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		OnScreenChangeListener {

	/**
	 * The showNext calls below move between the pager screen and the category list screen.
	 */
	private ViewFlipper viewFlipper;

	/**
	 * Sort keys passed to app.setUrlType for remote listings; the launcher and a category pick
	 * both reset the key to LATEST.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	private TextView latestbutton;
	private TextView popularbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	/**
	 * Read by changeAppStatus, which refuses a search while this box is empty.
	 */
	public static EditText searchtext;
	private RelativeLayout searchview;
	private ExpandableListView catelist;
	private ProgressBar press_load_category;
	private Gallery categallery;
	private TextView btn_page;
	private ImageView showmenu;
	public Animation fade_in;
	public Animation fade_out;
	private LinearLayout view_menus;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private DalvonixApp app;
	/**
	 * Labels for the page-picker dialog, one per page, rebuilt by LoadPageCountTask each time
	 * pageCount is positive.
	 */
	private String[] pagenum;

	/**
	 * Analytics
	 */
	GoogleAnalyticsTracker tracker;

	private Context context;

	/**
	 * Set by onCreateDialog so that handler can dismiss them later; each stays null until its
	 * dialog has been shown once.
	 */
	public AlertDialog dialog_no_data;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	/**
	 * Dialog ids for showDialog/onCreateDialog. FLINISH_APP is also the message code handler uses
	 * to report an empty result, which shows the status's no-data dialog rather than the exit
	 * prompt.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	public RelativeLayout view1;
	public RelativeLayout view2;

	public GestureDetector mGestureDetector;

	/**
	 * Drives CacheFileMonitorTimer once startJob finds a network; cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	// 以下是为了同scrollview里面的view做对应
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	/**
	 * Index j of both arrays is slot j of one page view, matching the tags built in setImageTag;
	 * each page holds four thumbnails, which is why the slot loops below run to 4.
	 */
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };
	/**
	 * Pager that holds three page views (previous, current, next); scrollToNext and scrollToPrev
	 * rotate these views instead of inflating new ones.
	 */
	MyViewGroup viewGroup;

	// 总页数
	public int pageCount;

	/**
	 * Created on the UI thread while the activity is constructed, so every message it gets,
	 * including those sent from pool threads, is handled on the UI thread where all thumbnail view
	 * work happens.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgImageWillLoad:
				// A delayed load is dropped when, by the time it fires, the page has left the
				// pager's page range or its load range.
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case msgShowImage:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap leaves the slot's spinner in place as a loading marker.
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false, bitmap);
				break;
			case msgHideImage:
				onHideImage(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Message codes private to imageHandler; they are separate from the codes handled by handler.
	 */
	private final static int msgImageWillLoad = 1;
	private final static int msgShowImage = 2;
	private final static int msgHideImage = 6;

	/**
	 * Gate for finish(): while false, finish shows the confirm dialog instead. It is set true only
	 * by the exit-confirm button and the no-network dialog.
	 */
	private boolean isflinish = false;

	// 应用状态: 1 默认列表, 2 搜索, 3 收藏, 4 历史, 5 分类/排序列表
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted from LoadPageCountTask's background thread when pageCount is 0. It shows the
			// empty-result dialog that fits the status, then queues HIDE_DIALOG to close it 2000
			// ms later.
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
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// Closes whichever empty-result dialog the status chose. For search it puts focus back
			// in the search box so the user can type again; for the other statuses it flips the
			// ViewFlipper to the next screen.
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

	/**
	 * Dialog id for the upload licence prompt, separate from the ids above.
	 */
	private static final int UPLOAD_DIALOG = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so inner tasks and listeners can pass a Context without qualifying the outer class.
		this.context = this;
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) this.getApplication();

		// requestWindowFeature has to be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		// initView has to run first: the ad view is added into R.id.wallpaperbox, and the
		// animation listeners use the views initView finds.
		initView();
		initAdView();
		initAnimation();

		// viewGroup must be set before changeAppStatus, because LoadPageCountTask ends by calling
		// jumpToPage.
		initMainView();

		// 获得应用相关信息
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	/**
	 * Switches the data source and starts loading it. An empty search is refused before the status
	 * changes, so the previous listing and status stay. The launcher case also resets the sort and
	 * URL and checks for a network; the other cases only reload the page count.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// 根据目前的状态选择调用不同的类查询数据
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			this.app.setUrlType(LATEST);
			this.app.setCurrUrl(this.getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				tracker.trackEvent("Clicks", "Search", searchtext.getText()
						.toString(), 0);
				// Hides the soft keyboard opened for the search box.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);

				// 3 matches none of the three sort-button ids, so buttonCheck takes its default
				// branch and shows all of them unselected.
				buttonCheck(3);
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		// Category listings keep whatever URL and sort type the caller set just before this call.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * With no active network it shows only a dialog, and its OK button ends the activity. With a
	 * network it flushes analytics, starts the cache monitor after 60 s and repeats it every 60 s,
	 * and loads the page count and app info in parallel.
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
								public void onClick(DialogInterface dialog,
										int which) {
									// Set before finish so the override closes the database
									// instead of asking again.
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60 * 1000, 60 * 1000);

			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Flushes queued analytics events before stopping the tracker.
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Stops the timer's background thread, which would otherwise keep sweeping files after the
		// activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 跳指定页码
	 * 
	 * @param page
	 */
	void jumpToPage(int page) {
		// page is 1-based. The pager is reset for the page count, emptied and refilled with three
		// views tagged for pages page-1, page and page+1; for example, page 1 gives views tagged
		// 0, 1 and 2.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();

		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * For a slot that has no wallpaper, this clears the background and hides the spinner. It only
	 * matches views still tagged _off, so a slot already showing an image is left alone.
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
	 * Finds the slot by its _off tag. With a bitmap it hides the spinner, sets the image and
	 * retags the view _on, which lets later fill tasks skip it through shownSlots; with null it
	 * only clears the image.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');

		menu.add(Menu.NONE, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');

		menu.add(Menu.NONE, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		
		menu.add(Menu.NONE, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		
		menu.add(Menu.NONE, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');

		menu.add(Menu.NONE, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			handled = true;
			break;
		case MENU_SEARCH:
			// Shows the search bar and hides the page button, the menu button and the menu panel
			// while it is open.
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
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title is stored by InitAppTask from the server properties; until then, or
			// when it is absent, the item does nothing but still reports the click as handled.
			if (StringUtil.isNotNull(this.app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, this.app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Queues a load for one slot after time ms. imageHandler checks the page's range again when
	 * the message fires, so a quick swipe can drop the load before any download starts.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = msgImageWillLoad;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * fade_in opens the menu panel and fade_out closes it. The listeners keep the menu button and
	 * page button visible only while the panel is closed.
	 */
	public void initAnimation() {
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation aniamtion) {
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
		case R.id.tags:
			// Categories load in the background while the category screen is shown at once.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself and sets the sort key, then reloads the count
			// under category status, which keeps the current URL.
			buttonCheck(R.id.latest);
			this.app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			this.app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			this.app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.showmenu:
			view_menus.startAnimation(fade_in);
			break;
		case R.id.pageText:
			// Picker items are 0-based and pages 1-based, so item 0 jumps to page 1.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(this.pagenum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							jumpToPage(which + 1);
						}}).show();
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

	private void initView() {
		view_menus = (LinearLayout) this.findViewById(R.id.view_menus);
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.btn_home).setOnClickListener(this);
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
		// Favorites and History entries are matched by title and switch to the local sources; any
		// other entry loads its own source URL sorted by latest. The flip back to the pager
		// happens before loading starts.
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
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a section in the gallery moves the list to the group at the same position;
		// both views are built from categoryTag, so their positions line up.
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
	 * Highlights one sort button (white text, select background) and resets the other two to black
	 * text and unselected backgrounds; any other id resets all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(this.getResources()
					.getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(this.getResources()
					.getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources()
					.getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources()
					.getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources()
					.getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources()
					.getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * A finish call first asks for confirmation through the FLINISH_APP dialog. Only once
	 * isflinish is set does it close the database helper and really finish.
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
	 * Sizes the ad strip to 320 x 52 dp converted to pixels with rounding, then pins it
	 * bottom-centre in the root layout. For example, density 1.5 gives (int)480.5 = 480 by
	 * (int)78.5 = 78.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);// AdWhirl配置缓存五分钟后过期
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int)(320 * DENSITY + 0.5f);
		int scaledHeight = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this only the first time for each id and reuses the dialog afterwards, so
	 * the fields set here keep pointing at the instance that handler later dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(this.getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// The loading dialog can be cancelled with back; LoadPageCountTask keeps running
			// either way.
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
					R.string.flinishapp).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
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
		// Confirming opens UploadActivity; cancelling just closes the prompt.
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(context,
									UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * Inflates three page views for the page indices page, page+1 and page+2, in pager order.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}

	/**
	 * Resets a page view for a new page N: the view is tagged viewN, each slot j is cleared and
	 * tagged N_j_off, and its spinner is tagged pb_N_j_off and shown. Because lookups go by page
	 * number, late results for the view's old page no longer match it.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		for (int j = 0; j < imageViewIds.length; j++) {
			ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundColor(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			ProgressBar pb = (ProgressBar) view
					.findViewById(progressBarIds[j]);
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
		// Used after a jump: it retags all three views for page-1, page and page+1, then fills the
		// current page at once, the next page after 500 ms and the previous page after 1000 ms.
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
		// Recycles the old previous page's view: it is retagged as page+1, removed from the front
		// and appended, so the order stays previous, current, next. For example, moving from page
		// 3 to page 4 turns page 2's view into page 5.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// The current page loads at once, the page ahead after 1 s and the page behind after 2 s.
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
		// Mirrors scrollToNext: the last view moves to the front as page-1, and the page behind in
		// the direction of travel gets the shorter 1 s delay.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity for it, passing the slot,
	 * page count and page. Remote sources need the page's list already cached and the slot inside
	 * it; local sources need the page to exist and the slot inside that page's entries. If the
	 * status matches no case, position stays -1 and nothing opens.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
						.get(app.currURL(page));
				if (beans == null || beans.size() <= 0) {
					return;
				}
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size()) {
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
		
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}

	/**
	 * 检测page页是否需要填充图片
	 * 
	 * @param page
	 * @param time
	 */
	void checkPageFill(int page, int time) {
		// Pages outside the pager's page range are skipped. Remote sources go through fetchRemote.
		// Local sources take the page's slice of up to four entries and fill from disk, skipping
		// pages past pageCount left over from an earlier, longer list.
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

	private void fetchRemote(int page, int time) {// 获取服务器的数据
		// 取页面数据，有的直接拿，没有的走联网请求
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no cached list yet, spinners go into all four slots and the list is fetched;
		// LoadImageListThread queues the thumbnail loads itself once the list arrives.
		if (beans == null) {
			// 显示loading图片
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			// ui显示
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}
	
	/**
	 * Hands a result from a pool thread to imageHandler so the view work runs on the UI thread; a
	 * null image means the slot is still loading.
	 */
	void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = msgShowImage;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	// Read on the UI thread when a fill task is built, so the task need not walk the view tree.
	private boolean[] shownSlots(int page) {
		// A slot counts as shown when its image view carries this page's _on tag, which
		// onShowImage sets.
		boolean[] shown = new boolean[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
		}
		return shown;
	}

	/**
	 * Marks a slot as empty on pages that have fewer than four wallpapers.
	 */
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = msgHideImage;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * Runs on a pool thread for a page whose remote list is cached. For each of the four slots it
	 * skips those already shown, reads the thumbnail from local storage, and on a miss keeps the
	 * spinner and schedules a network load after time ms; slots past the end of the list are
	 * hidden. For example, a list of 3 fills slots 0 to 2 and hides slot 3.
	 */
	class FillViewTask implements Runnable {// UI逻辑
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
	 * Same steps as FillViewTask for favorites and history, where entries are stored image URLs.
	 * Each URL is rewritten with reDoUrl(url, "s240") before the local lookup, which is the same
	 * key LoadImageThread downloads under.
	 */
	class FillViewWithLocalDataTask implements Runnable {// UI逻辑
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

	// 联网取图,然后想ui线程发送消息
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Checked on the pool thread because the message delay and the pool queue may have
			// moved the pager on.
			if (!viewGroup.isOutWillLoadPageRange(page)) {
				String url = "";
				// The URL comes from the cached remote list or from the local list; for remote
				// sources it stays empty if the page's list is missing or shorter than position.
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
					List<String> local = app.getLocalPhotos();
					// The slot's index in the whole local list is (page-1)*4+position; for
					// example, page 2 slot 1 is index 5, so with 5 photos the load is dropped.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
					break;
				}

				// runUrls is an in-flight set shared with LoadImageListThread. A URL already being
				// fetched is not fetched a second time, and the URL is removed after the call
				// whatever the result, so a failed download can be retried later.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// If the page left the load range during the download, the bitmap is freed
						// at once instead of being posted.
						if (viewGroup.isOutWillLoadPageRange(page)) {
							bitmap.recycle();
						} else {
							handlerShowImage(page, position, bitmap);
							// 此处不考虑page页的变化而无法显示,考虑到联网速度及页面范围,page页变更也很有可能会涉及到此为止时的页
						}
					}
				}
			}
		}
	}

	// 取数据
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		@Override
		public void run() {
			// Keyed by the page's URL. The in-flight set stops a second fetch of the same list,
			// and a non-empty result is stored in cache under that URL, where onSingleTapUp looks
			// for it.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// An empty or failed result caches nothing, so the slots keep their spinners and a
				// later fill tries again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// 取图片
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
	 * Counts the pages for the current status. On the UI thread it then jumps to page 1, or, when
	 * there are no pages, it asks handler to show the empty-result dialog; the loading dialog
	 * stays up from onPreExecute to onPostExecute.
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
				// Remote counts are cached per listing URL. Only a positive count is stored, so a
				// failed or empty lookup is tried again next time.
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
					// Four photos per page, rounded up: 9 photos give (8 / 4) + 1 = 3 pages, and 8
					// give (7 / 4) + 1 = 2.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				} else {
					// The earlier local list stays in place; checkPageFill and onSingleTapUp guard
					// against it by comparing with pageCount.
					pageCount = 0;
				}
				break;
			}
			if (pageCount > 0) {
				// Labels read as the localized page word followed by 1, 2 and so on up to
				// pageCount.
				pagenum = new String[pageCount];
				String page = WallpapersBoxActivity.this.getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves jumpToPage onto the UI thread, because jumpToPage rebuilds
				// views.
				this.publishProgress(0);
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
			// Dismissed only if shown, since the dialog field is created lazily by onCreateDialog.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Loads app properties from the server and stores the share text. When the properties give a
	 * positive alert time and the recommended app's icon downloads, it waits that many seconds,
	 * then posts a notification unless the recommended package is already installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// 记录跟踪
			tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
			HttpUtils.requestXML("http://wo.vendor.example/status.php");
			// 获取应用相关信息
			DalvonixProp result = DataCenter.loadAppProp();
			// Without properties no share text is stored, and the share menu item stays inert.
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				// A zero or negative alert time turns the recommendation off.
				if (result.getRecoment_alert_time() <= 0) {
					return NO_ALERT;
				}

				// The icon is cached here so onPostExecute can read it back with readCategoryImage
				// for the notification.
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
						result.getRecommend_app_icon());
				if (bitmap == null) {
					return NET_ERROR;
				} else {
					try {
						// The wait runs on this task's background thread, so only this task waits;
						// seconds are converted to milliseconds.
						Thread.sleep(result.getRecoment_alert_time() * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// check whether the recommended app is already installed
					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// and that is the not-installed signal.
						WallpapersBoxActivity.this.getPackageManager()
								.getPackageInfo(result.getRecommend_app(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						return NEED_INSTALL;
					}
					return ALREADY_INSTALL;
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
				// Builds a custom RemoteViews layout holding the cached icon, title and
				// description; FLAG_AUTO_CANCEL removes the notification when it is tapped.
				Notification notification = new Notification(
						R.drawable.icon_alert, prop.getRecommend_app_title(),
						System.currentTimeMillis());
				notification.contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
				notification.contentView.setImageViewBitmap(R.id.notify_icon,
						DalvonixTools.readCategoryImage(
								WallpapersBoxActivity.this, prop
										.getRecommend_app_icon()));
				notification.contentView.setTextViewText(R.id.notify_title, prop
						.getRecommend_app_title());
				notification.contentView.setTextViewText(R.id.notify_message,
						prop.getRecommend_app_description());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Store link for the recommended package, with a percent-encoded referrer that
				// names this app as the source.
				StringBuffer sb = new StringBuffer(
						"http://market.android.com/details?id=");
				sb.append(prop.getRecommend_app()).append("&referrer=")
						.append("utm_source%3D").append(DalvonixApp.APPNAME)
						.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
				Uri uri = Uri.parse(sb.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent contentIntent = PendingIntent.getActivity(
						WallpapersBoxActivity.this, 0, it, 0);
				notification.contentIntent = contentIntent;
				// The layout id doubles as the notification id, so a later alert replaces this
				// one.
				nm.notify(R.layout.notification, notification);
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

	/**
	 * Fills the category list. Progress 0 builds the list at once from the current static data,
	 * and nothing is fetched when categoryTag already has more than one section. Otherwise the
	 * server list is merged into local copies and swapped in with progress 1, then covers download
	 * one by one, each success refreshing the adapter with progress 2.
	 */
	class LoadCategorysTask extends
			AsyncTask<Boolean, Integer, Boolean> {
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
			if (DalvonixApp.categoryTag.size() > 1) {
				return true;
			} else {
				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					// Built in local copies; progress 1 swaps them into the static lists on the
					// UI thread, where the adapter reads them.
					tags = new ArrayList<String>(DalvonixApp.categoryTag);
					children = new ArrayList<ArrayList<DalvonixCategory>>();
					for (ArrayList<DalvonixCategory> child : DalvonixApp.categoryChild) {
						children.add(new ArrayList<DalvonixCategory>(child));
					}
					// Groups items by section in first-seen order, keeping tags and children
					// index-aligned. For example, tags [A] with one child list, plus an item in
					// section B, give tags [A, B] and a new list appended at index 1.
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						if (!tags.contains(section)) {
							tags.add(section);
						}

						int posi = tags.indexOf(section);
						ArrayList<DalvonixCategory> cates;
						if (posi < children.size()) {
							cates = children.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							children.add(cates);
						}
						cates.add(dalvonixCategory);
					}
					publishProgress(SHOW_CATEGORY);

					// Covers are fetched after the swap, so the list shows its text first; entries
					// titled Favorites or History are skipped.
					for (int i = 0; i < children.size(); i++) {
						ArrayList<DalvonixCategory> acs = children
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							if ("Favorites".equals(ac.getTitle())
									|| "History".equals(ac.getTitle())) {
								continue;
							}
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(
									context, url);
							if (bitmap != null) {
								// The copies are shallow, so the bitmap lands on the same category
								// object the adapter holds; it appears once notifyDataSetChanged
								// runs.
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
			// Progress 2 only refreshes the adapter; progress 0 and 1 go on to rebuild the adapter
			// below.
			switch (values[0]) {
			case SHOW_DEFAULT_CATEGORY:
				break;
			case SHOW_CATEGORY:
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(children);
				press_load_category.setVisibility(View.GONE);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);

				// The section gallery is shown only when there are more than two sections.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// myAdapter is set by this point, because progress 0 is always published first and
				// progress updates arrive in order.
				myAdapter.notifyDataSetChanged();
				return;
			default:
				return;
			}

			// 默认分类和分类列表都重建列表适配器并展开
			myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
			catelist.setAdapter(myAdapter);

			// Every group is expanded so all categories show without tapping.
			for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
				catelist.expandGroup(i);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Also hides the spinner when the fetch failed and progress 1 never ran.
			press_load_category.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs on the Timer's own thread every 60 s. Files whose names start with cate_ are kept; once
	 * more than 10 other files exist in the private files directory, every such file is deleted,
	 * so 11 thumbnails means all 11 go.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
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
