/*
 * Main screen: a pager of thumbnail pages, four per page, plus a category drawer held in a
 * ViewFlipper. Remote listings feed the pager in the launcher, search and category statuses, and
 * the local favorites or history list feeds it in the other two. changeAppStatus stores the status
 * and starts LoadPageCountTask, which counts pages, builds the page picker's labels and jumps to
 * page 1, or shows a no-data dialog. The pager keeps three page children; the scroll callbacks
 * retag the one that fell out of reach and call checkPageFill, which reads cached thumbnails on a
 * worker and schedules downloads through imageHandler. Tapping a thumbnail opens PhotoActivity on
 * that page and slot.
 */
package com.dalvonix.baseballwallpapers;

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
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.dalvonix.baseballwallpapers.adapter.MyAdapter;
import com.dalvonix.baseballwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.baseballwallpapers.data.DalvonixCategory;
import com.dalvonix.baseballwallpapers.data.DalvonixProp;
import com.dalvonix.baseballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.baseballwallpapers.ui.MyViewGroup;
import com.dalvonix.baseballwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;
import com.dalvonix.baseballwallpapers.util.HttpUtils;
import com.dalvonix.baseballwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements
		OnClickListener, OnScreenChangeListener {
	private  Context context;
	/**
	 * Runs CacheFileMonitorTimer once startJob schedules it; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Parallel arrays: index j is slot j of a page, giving the image and progress bar ids inside
	 * the images_4 layout.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	private RelativeLayout searchview;
	/**
	 * Url type values handed to app.setUrlType by the sort buttons; LATEST is also set for the
	 * launcher and for a picked category.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	public Animation fade_in;
	public Animation fade_out;
	
	/**
	 * Menu ids only need to be distinct. The menu's order follows the add calls in
	 * onCreateOptionsMenu, not these values.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final  int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	/**
	 * Dialog ids for showDialog. FLINISH_APP is also sent to handler as a message code, and there
	 * it means the listing is empty.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	private ExpandableListView catelist;
	private LinearLayout view_menus;
	private MyAdapter myAdapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Labels for the page picker, rebuilt by LoadPageCountTask for each new listing; entry i
	 * stands for page i + 1.
	 */
	private String[] pagenum;
	private ProgressBar press_load_category;
	private ViewFlipper viewFlipper;
	public static EditText searchtext;

	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private TextView btn_page;

	
	MyViewGroup viewGroup;

	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * Number of pages in the current listing, written by LoadPageCountTask and 0 after an empty
	 * local list. It is passed to PhotoActivity and bounds local fills and taps.
	 */
	public int pageCount;

	/**
	 * onCreateDialog sets these so that handler can dismiss them; each stays null until its dialog
	 * is first shown.
	 */
	public AlertDialog dialog_no_data;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	private DalvonixApp app;

	public GestureDetector mGestureDetector;
	
	GoogleAnalyticsTracker tracker;

	/**
	 * Bound to the main thread, so slots are redrawn on the UI thread. WILL_DOWNLOAD_IMAGE starts
	 * LoadImageThread only if the pager still reports the page in range when the delayed message
	 * arrives. SHOW_IMAGE draws a result, and HIDE_IMAGE blanks a slot past the listing's end.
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
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				onHideImage(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Gate for finish(): while false, finish() shows the exit confirmation; it is set true just
	 * before a real finish.
	 */
	private boolean isflinish = false;
	/**
	 * Drives the empty-listing flow. FLINISH_APP picks the no-data dialog for the current status.
	 * HIDE_DIALOG closes it and, for every status except search, flips the ViewFlipper to its next
	 * child as the tags and home buttons do; for search it gives focus back to the text field.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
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
				default:
					break;
				}
				// The HIDE_DIALOG message is handled below and dismisses the dialog shown
				// above after two seconds.
				Message msg1 = handler.obtainMessage();
				msg1.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// A dialog that was never created leaves its field null, and then neither the dismiss
			// nor the flip happens.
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
			default:
				break;
			}
		}
	};

	/**
	 * requestWindowFeature and the fullscreen flag must come before setContentView. initView needs
	 * the inflated layout, and changeAppStatus runs last because it reads searchtext and the
	 * pager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		tracker=GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		app = (DalvonixApp) this.getApplication();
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

	/*
	 * Status: 1 latest (default list), 2 search, 3 favorites, 4 history,
	 * 5 category or sort type list
	 */
	private void changeAppStatus(int status) {
		// An empty query shows a toast, keeps the current status and starts no load.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives on the shared application object, which PhotoActivity reads too, so it
		// decides how every later fill, tap and action finds its data.
		if (app.getStatus() != status)
			app.setStatus(status);
		// Launcher resets to the default listing sorted LATEST and goes through startJob's network
		// check. The other statuses go straight to LoadPageCountTask with the url and type already
		// set.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			tracker.trackEvent("Clicks",  "Search",searchtext.getText().toString(), 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 3 matches none of the sort button ids, so buttonCheck's default branch shows all
			// three as unselected.
			buttonCheck(3);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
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
	 * Without an active network only an alert is shown, and its button finishes the activity for
	 * real. Otherwise the cache cleanup starts after 60 s and repeats every 60 s, the page count
	 * loads, and InitAppTask fetches the app properties.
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
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60*1000 );
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Sends pending analytics before stopping the tracker, and cancels the timer so the cleanup
	 * task stops running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/*
	 * Goto the page clicked
	 */
	void jumpToPage(int page) {
		// page is 1-based, as in the picker, and the pager works from page - 1, so jumpToPage(1)
		// builds children for pages 0, 1 and 2. Children are removed first because addChild
		// appends three and the scroll callbacks expect exactly three.
		viewGroup.initPage(page - 1, pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}

	/**
	 * Used for slots past the end of a short page: the background and the progress bar go away,
	 * but the "_off" tag stays, so setImageTag can restore the slot when it is retagged.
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
	 * Same tag lookup as in PhotoActivity: a slot already "_on", or retagged for another page
	 * while loading, is skipped. A null bitmap leaves the progress bar on for the download that
	 * follows.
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
	 * All items use order 0, so they appear in the order they are added.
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
	 * Search reveals the search bar and hides the page button, the menu button and the action
	 * strip. Share sends text only, and only after InitAppTask has stored a share title.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		// Upload returns the superclass result, while the other handled items return true.
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			handled = super.onOptionsItemSelected(item);
			break;
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (btn_page.getVisibility() == View.VISIBLE)
				btn_page.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);

			if (view_menus.getVisibility() == View.VISIBLE) {
				view_menus.setVisibility(View.GONE);
			}
			break;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			break;
		case MENU_SHARE:
			if(StringUtil.isNotNull(app.getShare_app_title())){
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
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Posts WILL_DOWNLOAD_IMAGE after time ms. imageHandler runs the range checks on arrival, so
	 * the delay lets a scroll away drop the download.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Fade in hides the menu and page buttons at its start while the strip is still hidden, and
	 * shows the strip at its end. Fade out hides the strip at its end and brings both buttons
	 * back. The visibility checks keep a repeated start of the same animation from swapping the
	 * views twice.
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

	/**
	 * The sort buttons highlight themselves, set the url type and reload the page count for the
	 * current url under the category status. The tags button starts the category load and flips to
	 * the drawer at once.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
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
		// Offers pagenum as a list; picking entry 2, labelled page 3, calls jumpToPage(3).
		case R.id.pageText:
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									WallpapersBoxActivity.this
											.jumpToPage(which + 1);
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
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The drawer is flipped away first. Entries titled Favorites and History switch to
				// the local statuses, and any other entry loads its source url with type LATEST.
				// Returning false leaves the click to the list's default handling.
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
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
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					// The gallery adapter is built from categoryTag, so a gallery position is also
					// a group index in catelist.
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
	 * The chosen button gets the select drawable and white text, the other two get unselected
	 * drawables and black text. An id that matches none of them, such as 3 from changeAppStatus,
	 * unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Every call to finish(), including the one the back key makes, first shows the FLINISH_APP
	 * confirmation. Its OK button sets isflinish and calls finish() again, which closes the
	 * database helper and really ends the activity.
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
	 * Same banner as on the photo screen: 320 by 52 dp, rounded to pixels (480 by 78 at density
	 * 1.5), at the bottom centre, with the ad configuration kept five minutes.
	 */
	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int adLayoutWidth = (int) (320 * DENSITY + 0.5f);
		int adLayoutHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adLayoutWidth, adLayoutHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog builds each dialog once per id, and the no-data ones are kept in fields for
	 * handler to dismiss. Those dialogs have no buttons and close through HIDE_DIALOG or the back
	 * key. The upload dialog's OK opens UploadActivity.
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
		case FLINISH_APP:
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			return dialog;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			return dialog_no_history_data;
		case UPLOAD_DIALOG:
		    AlertDialog dialog1 = new AlertDialog.Builder(this)
		        .setTitle(R.string.upload_title)
		        .setMessage(R.string.upload_licensed)
		        .setPositiveButton(R.string.alert_ok,
		          new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog,
		             int which) {
		            Intent it = new Intent(context, UploadActivity.class);
                    startActivity(it);
		           }
		          })
		        .setNegativeButton(R.string.alert_cancel,
		          new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog,
		             int which) {
		           }
		          }).create();     
		      return dialog1; 
		}
		return null;
	}

	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}
	
	/**
	 * Appends three page children starting at page, in the previous, current, next order the
	 * scroll callbacks rely on.
	 */
	public void addChild(int page) {
		for (int i = page; i < page + 3; i++) {
			View view = View.inflate(this, R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	
	/**
	 * Resets all four slots of a page child. The child gets "view" + page, and slot j gets
	 * "page_j_off" on the image and "pb_page_j_off" on the progress bar, so page 5 slot 2 is
	 * "5_2_off". findViewWithTag returns the first match, so the three children must carry
	 * different page numbers.
	 */
	private void setImageTag(View view, int page) {
		view.setTag("view" + page);
		ImageView img;
		ProgressBar pb;
		for (int j = 0; j < imageViewIds.length; j++) {
			img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page + "_" + j + "_off");
			pb = (ProgressBar) view.findViewById(progressBarIds[j]);
			pb.setTag("pb_" + page + "_" + j + "_off");
			pb.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onScreenChange(int page, boolean isNext) {
		AWLog.i("page:" + page + ">>isNext:" + isNext);
	}
	
	/**
	 * Retags all three children in place around page. The current page reads its cache at once,
	 * while downloads wait 1000 ms for the previous page and 500 ms for the next. The label reads
	 * page over pageCount, for example 2/7.
	 */
	public void quickScreen(int page, int position) {
		btn_page.setText(page + "/" + pageCount);
		setImageTag(viewGroup.getChildAt(0), page-1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page+1);
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 500);
	}
	
	@Override
	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		
		AWLog.i("page:" + page + ">>isNext");
		// Scrolling fades the action strip away if it is open.
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		btn_page.setText(page + "/" + pageCount);
		// After moving forward, child 0 is two pages behind, so it is retagged for page + 1 and
		// moved to the end to keep the previous, current, next order.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, page+1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, 0);
		checkPageFill(page-1, 2000);
		checkPageFill(page+1, 1000);
		

	}
	
	@Override
	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if (viewGroup.getChildCount() == 0)
			return;
		if (view_menus.getVisibility() == View.VISIBLE)
			view_menus.startAnimation(fade_out);
		AWLog.i("page:" + page + ">>isPrev");
		btn_page.setText(page + "/" + pageCount);
		// Mirror of scrollToNext: child 2 is now two pages ahead, so it is retagged for page - 1
		// and moved to the front.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, page-1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, 0);
		checkPageFill(page-1, 1000);
		checkPageFill(page+1, 2000);
	}	

	/**
	 * Maps the touch point to a slot from 0 to 3 with get4Position and opens PhotoActivity with
	 * the position, pageCount and currPage extras it reads. Remote statuses need the page's
	 * listing in the cache, and a slot past its size is ignored, such as slot 3 in a listing of 3.
	 * For a status not listed here, position stays -1 and nothing opens.
	 */
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (DalvonixApp.cache.containsKey(app.currURL(page))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
						.get(app.currURL(page));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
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
			if (page > pageCount)
				return;
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size())
				return;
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
	 * Skips pages the pager reports out of range. In the local statuses, pages past pageCount are
	 * skipped as well, which matters after an empty list leaves pageCount at 0. The page's list is
	 * read here on the UI thread and handed to the task.
	 */
	void checkPageFill(int page, int time) {
		if (!viewGroup.isOutPageRange(page)) {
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
				List<String> data = app.createCurrPageData(page);
				FillViewWithLocalDataTask fvl = new FillViewWithLocalDataTask(
						page, data, time);
				app.tpe.execute(fvl);
				break;
			}
		}
	}
	
	/**
	 * Without a cached listing, the four slots are first cleared with a null image, which leaves
	 * the progress bars on, and then the listing is fetched. With one, cached thumbnails are read.
	 */
	private void fetchRemote(int page, int time) {
		 ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		 if (beans == null) {
			 for(int i=0; i<4; i++)
				 onShowImage(page, i, true, null);

			 LoadImageListThread li = new LoadImageListThread(page, time);
			 app.tpe.execute(li);
		 } else {
			 FillViewTask fv = new FillViewTask(page, beans, time);
			 app.tpe.execute(fv);
		 }
	}
	
	/**
	 * Routes a thumbnail, or null, to the UI thread through imageHandler.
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
	 * Routes a slot that the page does not fill to onHideImage on the UI thread.
	 */
	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}
	
	/**
	 * Reads each slot's thumbnail from the local cache, and hides slots past the listing's size. A
	 * miss posts null and schedules the download after time ms. Slots that were already "_on" when
	 * the task was built are left alone.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		private boolean[] shown = new boolean[4];

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for (int i=0; i<4; i++) {
				shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		@Override
		public void run() {
			for (int i=0; i<4; i++) {
				if (i<beans.size()) {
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
	 * Works like FillViewTask for a local page, reading each path in its s240 form.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] shown = new boolean[4];

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			for (int i=0; i<4; i++) {
				shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}
		
		@Override
		public void run() {
			for (int i=0; i<4; i++) {
				if (i<beans.size()) {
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
	 * Downloads one thumbnail. The pager range is checked before and after the download, and a
	 * bitmap for a page that has left the range is recycled instead of posted. runUrls, shared
	 * with PhotoActivity, keeps two tasks from fetching the same address at once.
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
					// A load delayed from a remote listing may name a slot past this list.
					List<String> local = app.getLocalPhotos();
					// With 10 photos, page 3 slot 2 gives index 10, which is past the end, so
					// nothing loads.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s240");
					break;
				default:
					break;
				}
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
	 * Fetches and caches the listing for a page, then schedules a download for each slot it has
	 * after time ms and hides the rest. A listing of 2 schedules slots 0 and 1 and hides 2 and 3.
	 * A null or empty result caches nothing and leaves the progress bars on.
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
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					for (int i=0; i<4; i++) {
						if(i<result.size()) {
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
	 * Counts pages for the current status on a background thread. Remote counts are cached in
	 * pageCache under the listing's page 0 address, and only counts above 0 are stored, so a
	 * failed count is asked for again next time. A positive count builds the picker labels and
	 * jumps to page 1 through onProgressUpdate on the UI thread. A count of 0 sends FLINISH_APP to
	 * handler, which shows the no-data dialog.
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
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					// The list is kept on the app, where getLocalPhotos returns it to the load
					// tasks here and in PhotoActivity. With 9 photos the count below is (9 - 1) /
					// 4 + 1 = 3; with 8 it is 2.
					app.setLocalPhotos(localTemp);
					// four images per page
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				} else {
					pageCount = 0;
				}
				break;
			}
			if (pageCount > 0) {
				// Labels read the page string followed by 1 up to pageCount.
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}

	}

	/**
	 * Loads the app properties in the background and stores the share title and description that
	 * both screens' share actions use. When the recommendation delay is above 0 and its icon can
	 * be cached, the task sleeps that many seconds (30 means 30000 ms). It then asks the package
	 * manager whether the recommended package is installed, and a missing package gives
	 * NEED_INSTALL.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_INSTALL = 3;
		final static int NEED_UPDATE = 2;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys", "Open app", "Open Application:"+DalvonixApp.APPNAME, -1);
			
			HttpUtils
					.requestXML("http://status.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			} else {
				app.setProp(result);
				app.setShare_app_title(result.getShare_app_title());
				app.setShare_app_description(result.getShare_app_description());
				if(result.getRecoment_alert_time()<=0)
					return NO_ALERT;
				Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
				if (bitmap == null) {			
					return NET_ERROR;
				} else {
					try {
						Thread.sleep(result.getRecoment_alert_time()*1000L);
					} catch (InterruptedException e1) {					
						e1.printStackTrace();
					}
					try {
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
		
		/**
		 * The notification uses the custom notification layout with the cached icon, title and
		 * description, and it cancels itself when tapped. Tapping opens the store page of the
		 * recommended package with referrer tags. It is posted under the layout id, so a later one
		 * replaces it. ALREADY_INSTALL, NET_ERROR and NO_ALERT are only logged.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
				case ALREADY_INSTALL: 
					AWLog.i("Alert already intall");
					break;
				case NEED_INSTALL: 
				case NEED_UPDATE:
					tracker.trackPageView("/viewAlertView");
					DalvonixProp prop = app.getProp();
					NotificationManager nm = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(),
							System.currentTimeMillis());
					notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
					notification.contentView.setImageViewBitmap(R.id.notify_icon,
							DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
					notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
					notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					
					final StringBuffer sb = new StringBuffer(
					"http://market.android.com/details?id=");
					sb.append(prop.getRecommend_app());
					sb.append("&referrer=");
					sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
					sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
					
					Uri uri = Uri.parse(sb.toString());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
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

	/**
	 * Fills the category drawer. Progress 0 shows the current static lists at once, and if
	 * categoryTag already has more than one group nothing is fetched. Otherwise the fetched
	 * categories are grouped into copies, and progress 1 swaps them into the static lists on the
	 * UI thread. Each cover except Favorites and History is then cached, and progress 2 redraws
	 * the list after each one.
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
			if (datas != null && datas.size() > 0) {
				// The sections are grouped in copies here, and the copies replace the static lists
				// the adapter shows on the UI thread (progress 1).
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
					// tags and childs stay parallel. A new section is appended to
					// both, so its index in one is its group index in the other.
					int posi = tags.indexOf(section);
					ArrayList<DalvonixCategory> cates = null;
					if (posi < childs.size())
						cates = childs.get(posi);
					else {
						cates = new ArrayList<DalvonixCategory>();
						childs.add(cates);
					}
					cates.add(dalvonixCategory);
				}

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
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if (bitmap != null) {
							// ac is the same object that progress 1 places in categoryChild, so
							// setting its bitmap changes what the adapter draws on its next
							// refresh.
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
			case SHOW_DEFAULT_CATEGORY:
				myAdapter = new MyAdapter(context,
						DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				DalvonixApp.categoryTag.clear();
				DalvonixApp.categoryTag.addAll(tags);
				DalvonixApp.categoryChild.clear();
				DalvonixApp.categoryChild.addAll(childs);
				myAdapter = new MyAdapter(context,
						DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery is shown only when there are more than two groups; otherwise it is
				// hidden.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Runs on the Timer's thread every minute. It counts the app's private files whose names do
	 * not start with "cate_". When there are more than 10 and the status is one of the five
	 * listed, it deletes all of them, so 12 such files are all removed while 10 are kept. Files
	 * starting with "cate_" are never touched.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length>0) {
				AWLog.i("curr cache file count :"+files.length);
				int count = 0;
				for(String s : files) {
					if (!s.startsWith("cate_")) {
						count++;
					}
				}
				if (count>10) {
					for(String path : files) {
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
