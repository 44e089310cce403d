/*
 * Runs the main wallpaper browser: a pager of three recycled page views, each with four image
 * slots, filled either from a remote listing or from the locally stored favorites and history,
 * depending on the app status. changeAppStatus picks the source and starts LoadPageCountTask,
 * whose result rebuilds the pager at page one; the scroll callbacks then retag the recycled views
 * and call checkPageFill for the current and neighbouring pages. Listing fetches, disk reads and
 * downloads run as Runnables on app.tpe and report back through imageHandler messages, and slot
 * views are found by string tags of the form page_slot_off or page_slot_on. A second handler shows
 * and hides the empty-result dialogs, while other tasks load categories, app properties and a
 * recommendation notification.
 */
package com.dalvonix.friendquoteswallpapers;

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
import com.dalvonix.friendquoteswallpapers.adapter.MyAdapter;
import com.dalvonix.friendquoteswallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.friendquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.friendquoteswallpapers.data.DalvonixProp;
import com.dalvonix.friendquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.friendquoteswallpapers.ui.MyViewGroup;
import com.dalvonix.friendquoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.DalvonixTools;
import com.dalvonix.friendquoteswallpapers.util.HttpUtils;
import com.dalvonix.friendquoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener,OnScreenChangeListener{
	/**
	 * These values serve as showDialog ids in onCreateDialog; FLINISH_APP is also a handler
	 * message code meaning an empty listing, besides being the id of the exit confirmation dialog.
	 */
	public static final int NO_DATA = 2;
	public static final int ALERT_LOAD_DATA = 1;
	public static  final int NO_SEARCH_DATA = 4;
	public static final int NO_HISTORY_DATA = 6;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int FLINISH_APP = 3;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Listing types given to app.setUrlType by the three order buttons; the launcher state and a
	 * category pick reset to LATEST.
	 */
	private static final String LATEST = "_LATEST";
    private static final String POPULAR = "_POPULAR";
    private static final String RANDOM  = "_RANDOM";
	private DalvonixApp app;
	private Context context;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private TextView latestbutton,popularbutton, randombutton,btn_page;
	private ImageButton searchbutton;
	private Gallery categallery;
	
	public RelativeLayout view1, view2;
	public Animation fade_in, fade_out;
	public GestureDetector mGestureDetector;
	private ViewFlipper viewFlipper;
	private ProgressBar press_load_category;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_favorite_data;
	public ProgressDialog dialog_load_data;
	private ExpandableListView catelist;
	/**
	 * Static, so it refers to the search field of the most recently created instance.
	 */
	public static   EditText  searchtext;
	private ImageView  showmenu;
	private RelativeLayout searchview;
	private LinearLayout view_menus;
	
	/**
	 * Menu ids only need to be distinct; the order items appear in follows the add calls in
	 * onCreateOptionsMenu, not these values.
	 */
	private static final int MENU_INFO = Menu.FIRST;
    private static final int MENU_APP = Menu.FIRST + 1;
    private static final int MENU_SEARCH = Menu.FIRST + 2;
    private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private String[] pagenum;
	/**
	 * Page total of the current listing; LoadPageCountTask writes it on its background thread, and
	 * the UI reads it for the page label, the page picker and the local bounds checks.
	 */
	public int pageCount;
	/**
	 * Runs CacheFileMonitorTimer from startJob; onDestroy cancels it.
	 */
	Timer timer  = new Timer();
	/**
	 * Bound to the main thread, so all image slot view changes happen here while the workers only
	 * post messages.
	 */
	Handler imageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DalvonixApp.WILL_DOWNLOAD_IMAGE:
					// A download request arrives after a delay, so the page may have scrolled out
					// of range by now; such requests are dropped.
					int page = msg.arg1;
					//检查页码是否在允许加载图片的范围
					if (viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page)) {
						return;
					}
					// The download itself runs on app.tpe, and LoadImageThread checks the range
					// again before and after it.
					app.tpe.execute(new LoadImageThread (page, msg.arg2));
					break;
				case DalvonixApp.SHOW_IMAGE:
					Bitmap bitmap = (Bitmap)msg.obj;
					// A null bitmap means the image is not available yet, so the slot is cleared
					// and its progress bar kept.
					onShowImage(msg.arg1, msg.arg2, bitmap==null?true:false, bitmap);
					break;
				case DalvonixApp.HIDE_IMAGE:
					onHideImage(msg.arg1, msg.arg2);
					break;
			}
		}
		
	};
	
	/**
	 * Gate for finish(): it becomes true only when the user confirms exit or accepts the
	 * no-network dialog.
	 */
	private boolean isflinish = false;
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				// Here FLINISH_APP means the current listing has no pages, as posted by
				// LoadPageCountTask; which dialog appears depends on the status.
				case FLINISH_APP:
					switch(app.getStatus()){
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
					// 2秒后关闭提示框
					Message msg1 = handler.obtainMessage();
					msg1.what = DalvonixApp.HIDE_DIALOG;
					handler.sendMessageDelayed(msg1, 2000);
					break;
				// Dismisses the dialog that FLINISH_APP showed; the field is null only if that
				// dialog was never created. Search returns focus to the query field, while the
				// other statuses advance viewFlipper.
				case DalvonixApp.HIDE_DIALOG:
					switch(app.getStatus()){
						case DalvonixApp.APP_STATUS_LAUNCHER:
						case DalvonixApp.APP_STATUS_CATEGORY:
							if(dialog_no_data != null){
								dialog_no_data.dismiss();
								viewFlipper.showNext();
							}
							break;
						case DalvonixApp.APP_STATUS_SEARCH:
							if(dialog_no_search_data != null){
								dialog_no_search_data.dismiss();
								searchtext.requestFocus();
							}
							break;
						case DalvonixApp.APP_STATUS_FAVORITE:
							if(dialog_no_favorite_data != null){
								dialog_no_favorite_data.dismiss();
								viewFlipper.showNext();
							}
							break;
						case DalvonixApp.APP_STATUS_HISTORY:
							if(dialog_no_history_data != null){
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
	 * Parallel arrays: index j pairs the image and progress bar of slot j, and the four entries
	 * match the four slots every fill loop walks.
	 */
	static final int[] imageViewIds ={R.id.img0,R.id.img1,
									  R.id.img2,R.id.img3};
	static final int[] progressBarIds = {R.id.process0,R.id.process1,
										 R.id.process2,R.id.process3};
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context= this;
		tracker=GoogleAnalyticsTracker.getInstance();
		// The tracker must be started before startJob and InitAppTask send events; onDestroy
		// dispatches and stops it.
		tracker.start("UA-XXXXXXXX-X",this);
		app= (DalvonixApp)getApplication(); 
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.wallpaperbox);
		// Order matters: initView binds the widgets that the animation listeners and
		// changeAppStatus use, and initMainView sets viewGroup before the page count task can call
		// jumpToPage.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}
	
	/**
	 * 状态: 1最新 2搜索 3收藏 4历史 5切换分类
	 * @param status
	 */
	private void changeAppStatus(int status) {
		// An empty query is refused with a toast and leaves the status unchanged.
		if(status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0 ){
			tolMessage(getString(R.string.input_not_null));
			return ;
		}
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		// The switch is on the stored status, so calling again with the current status still
		// reloads.
		switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
	            // The launcher state always starts from the default URL in LATEST order, and
	            // startJob then loads its page count.
	            app.setUrlType(LATEST);
	            app.setCurrUrl(getString(R.string.default_url));
	            startJob();
				break;
			case DalvonixApp.APP_STATUS_SEARCH:
				// An empty query is rejected before the status changes, so it does not reach here.
				if(searchtext.getText().length() == 0 ){
					tolMessage(getString(R.string.input_not_null));
					return ;
				}
				tracker.trackEvent("Clicks",
						"Search",
						searchtext.getText().toString(),
						0);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0); 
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
	
	private void startJob() {
		// Without an active network only an exit dialog appears, and no timer, page count or init
		// task starts.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connec.getActiveNetworkInfo()==null){
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish=true;
							finish();
						}
					}).show();
			return ;
		}
		tracker.dispatch();
		CacheFileMonitorTimer task = new CacheFileMonitorTimer();
		// The first cache check comes after 60 s and then every 60 s, on the Timer's own thread.
		timer.schedule(task, 60000, 60000);
		new LoadPageCountTask().execute(0);
		new InitAppTask().execute(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 
		tracker.dispatch();
		tracker.stop();
		AWLog.i("onDestory...");
		// Cancelling stops CacheFileMonitorTimer from deleting files once the activity is gone.
		if(timer != null){
			timer.cancel();
		}
	}

	void jumpToPage(int page){
		// Rebuilds the pager around a 1-based page: the three children are tagged for page-1, page
		// and page+1, so jumpToPage(1) creates views for pages 0, 1 and 2.
		viewGroup.initPage(page - 1,pageCount);
		viewGroup.removeAllViews();
		addChild(page - 1);
		viewGroup.jumpToScreen(page);
	}
	/**
	 * 清除图片背景并隐藏progressbar
	 * @param page
	 * @param position
	 */
	private void onHideImage(int page, int position) {
		// Tags come from setImageTag; for page 3 slot 2 they are 3_2_off and pb_3_2_off. A slot
		// already switched to _on is not found and stays as it is.
		ImageView imageview= (ImageView) viewGroup.findViewWithTag(page+"_"+position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if(imageview !=null && pbview != null){
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}
	}
	/**
	 * 显示出图片,显示成功后把tag改为_on
	 * @param page
	 * @param position
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap) {

		// Only _off tags are looked up, so a slot that already shows an image ignores later
		// results for it.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page+"_"+position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		//对应的视图还在ViewGroup中,可以显示出来
		if(imageview !=null && pbview != null){
			if(bitmap!=null){
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Retagging to _on marks the slot as filled; the fill tasks look for this tag and
				// skip the slot.
				imageview.setTag(page+"_"+position+"_on");
			}else{
				// With no bitmap the slot is cleared, and its progress bar keeps spinning until a
				// download arrives.
				imageview.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_INFO , 0, getText(R.string.info))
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
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result =false;
		switch (item.getItemId()) {
			case MENU_INFO:
				Intent i = new Intent(this, FeedBack.class);
				startActivity(i);
				result = true;
				break;
			case MENU_APP:
				Uri uri=Uri.parse("market://search?q=pub:SampleDeveloper");
				Intent it =new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				result = true;
				break;
			case MENU_SEARCH:
				// Opening search hides the page button, the menu toggle and the menus, leaving the
				// search bar as the only overlay.
				searchview.setVisibility(View.VISIBLE);
				if(btn_page.getVisibility()==View.VISIBLE){
					btn_page.setVisibility(View.GONE);
				}
				if(showmenu.getVisibility() == View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
				if(view_menus.getVisibility()==View.VISIBLE){
					view_menus.setVisibility(View.GONE);
				}
				result = true;
				break;
			case MENU_PREFERENCES:
				Intent it1 =new Intent(this,SettingActivity.class);
				startActivity(it1);
				result = true;
				break;
			case MENU_UPLOAD:
				// After showing the dialog this case continues into default, so the returned value
				// comes from the superclass.
				showDialog(UPLOAD_DIALOG);
			default:
				result = super.onOptionsItemSelected(item);
				break;
			case MENU_SHARE:
				// Sharing needs the title that InitAppTask stores from the loaded properties;
				// before that the item does nothing but still reports handled.
				if(StringUtil.isNotNull(app.getShare_app_title())){
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,app.getShare_app_title());
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,app.getShare_app_description());
					shareIntent.setType("text/plain");
					startActivity(shareIntent);
				}
				result = true;
				break;
		}
		return result;
	}
	
	/**
	 * 延时time毫秒后加载图片 page 页数 posi 图片编号
	 * 
	 * @param page
	 * @param posi
	 * @param time
	 */
	private void willLoadImage(int page, int posi,int time) {
		// The page range is checked only when imageHandler receives the message; for example,
		// checkPageFill(page - 1, 2000) asks for the previous page two seconds later.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * The menus fade in when showmenu is tapped and fade out when the user scrolls; the listeners
	 * keep the menu toggle and page button visible only while the menus are hidden.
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
		switch(v.getId()){
			case R.id.tags:
				// The category load and the flip start together; the task fills the list when its
				// results arrive.
				new LoadCategorysTask().execute(true);
				viewFlipper.showNext();
				break;
			case R.id.latest:
				// Each order button marks itself, sets the listing type and reloads the page count
				// under the category status.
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
				// The picker lists the labels built by LoadPageCountTask; item index 0 maps to
				// page 1.
				new AlertDialog.Builder(this).setTitle(R.string.page_num).
						setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								jumpToPage(which+1);
							}
						}).show();
				break;
			case R.id.btn_home:
				viewFlipper.showNext();
				break;
		}
	}
	public void tolMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	private void initView() {
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		
		popularbutton  = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		
		randombutton = (TextView)findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		
		searchbutton = (ImageButton)findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		btn_page = (TextView)findViewById(R.id.pageText);
		btn_page.setOnClickListener(this);
		
		press_load_category = (ProgressBar)findViewById(R.id.press_load_category);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout)findViewById(R.id.searchview);
		catelist = (ExpandableListView)findViewById(R.id.catelist);
		// Rows titled Favorites and History switch to the local lists; any other row loads its
		// source URL in LATEST order.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// groupPosition and childPosition index the shared categoryChild lists that
				// LoadCategorysTask fills in categoryTag order.
				DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});
		
		categallery = (Gallery)findViewById(R.id.categallery);
		// Selecting a section in the gallery selects the same group in the list, since both follow
		// categoryTag order.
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
	 * 按键点击状态改变
	 * @param id
	 */
	void buttonCheck(int id) {
		// The given order button gets white text and a selected background, and the other two are
		// drawn unselected; any other id draws all three unselected.
		switch(id){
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
	
	@Override
	public void finish() {
    	// The default Back handling calls finish(), so without the flag this only shows the exit
    	// confirmation. Confirming sets the flag, closes the database helper and really finishes.
    	if(isflinish){
    		app.getDb().dbHelper.close();
    		super.finish();
    	}else{
    		showDialog(WallpapersBoxActivity.FLINISH_APP);
    	}
	}
	public void initAdView() {
		// The ad configuration expires after 1000*60*5 = 300000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
	    AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));
	    final float DENSITY = getResources().getDisplayMetrics().density;
	    // Determine the size to paint the ad on screen
	    int layoutWidth = (int) (320 * DENSITY + 0.5f);
	    int layoutHeight = (int) (52 * DENSITY + 0.5f);
	    
	    RelativeLayout.LayoutParams adWhirlLayoutParams =new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
	    adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
	    adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
	    layout.addView(adWhirlLayout,adWhirlLayoutParams);
	    layout.invalidate();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the dialog afterwards, so each dialog field
		// is set the first time its dialog is shown and stays non-null after that.
		Dialog dialog = null;
		switch (id) {
			case WallpapersBoxActivity.ALERT_LOAD_DATA:
				dialog_load_data = new ProgressDialog(this);
				dialog_load_data.setMessage(getString(R.string.load_data));
				dialog_load_data.setIndeterminate(true);
				dialog_load_data.setCancelable(true);
				dialog=dialog_load_data;
				break;
			case WallpapersBoxActivity.NO_DATA:
				dialog_no_data=new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
				dialog=dialog_no_data;
				break;
			case WallpapersBoxActivity.FLINISH_APP:
				dialog= new AlertDialog.Builder(this)
	            .setMessage(R.string.flinishapp)
	            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            		// The flag is set before finish is called, so finish goes through instead
	            		// of showing this dialog again.
	            		isflinish=true;
	                	finish();
	                }
	            })
	            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    /* User clicked Cancel */
	                }
	            })
	           .create();
				break;
		case WallpapersBoxActivity.NO_SEARCH_DATA:
			dialog_no_search_data=new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog=dialog_no_search_data;
			break;
		case WallpapersBoxActivity.NO_FAVORITE_DATA:
			dialog_no_favorite_data=new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog=dialog_no_favorite_data;
			break;
		case WallpapersBoxActivity.NO_HISTORY_DATA:
			dialog_no_history_data=new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog=dialog_no_history_data;
			break;
		case WallpapersBoxActivity.UPLOAD_DIALOG:
			dialog= new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
		            .setMessage(R.string.upload_licensed)
		            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	Intent it =new Intent(context,UploadActivity.class);
							startActivity(it);
		                }
		            })
		            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    /* User clicked Cancel */
		                }
		            })
		           .create();
			break;
		default:
			break;
		}
		return dialog;
	}
	MyViewGroup viewGroup;
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	/**
	 * 添加视图
	 * 
	 * page:从该page开始加入3页
	 */
	public void addChild(int page) {
		// Inflates a fresh four-slot view per page; jumpToPage removes all children first, so the
		// pager then holds exactly these three.
		for (int i = page; i < page+3; i++) {
			View view = View.inflate(this,R.layout.images_4, null);
			setImageTag(view, i);
			viewGroup.addView(view);
		}
	}
	/**
	 * 根据id,为每个图片配置tag数据
	 * @param view
	 * @param page
	 */
	private void setImageTag(View view, int page) {
		// Resets a view for reuse: every slot gets the placeholder background, no image, a visible
		// progress bar and _off tags, so page 4 slot 0 becomes 4_0_off and pb_4_0_off. Retagging
		// is what makes late results for the view's old page miss it.
		view.setTag("view"+page);
		for (int j=0;j<imageViewIds.length;j++) {
			ImageView img =(ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			img.setTag(page+"_"+j+"_off");
			ProgressBar pb =(ProgressBar)view.findViewById(progressBarIds[j]);
			pb.setTag("pb_"+page+"_"+j+"_off");
			pb.setVisibility(View.VISIBLE);
		}
	}
	
	public void onScreenChange(int page, boolean isNext) {
		// Only logs; page filling happens in quickScreen and the scroll callbacks.
		AWLog.i("page:"+page+">>isNext:"+isNext);
	}

	public void quickScreen(int page, int position) {
		// Retags the three children around page, then fills the current page at once, the next
		// page after 500 ms and the previous page after 1000 ms.
		btn_page.setText(page+"/"+pageCount);
		setImageTag(viewGroup.getChildAt(0), page - 1);
		setImageTag(viewGroup.getChildAt(1), page);
		setImageTag(viewGroup.getChildAt(2), page + 1);
		checkPageFill(page, 0);
		checkPageFill(page -1 , 1000);
		checkPageFill(page + 1, 500);
	}

	public void scrollToNext(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		AWLog.i("page:"+page+">>isNext");
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		btn_page.setText(page+"/"+pageCount);
		
		// Recycles the leftmost view: it is retagged for page + 1 and moved to the end, keeping
		// the children in order page-1, page, page+1.
		View view =viewGroup.getChildAt(0);
		setImageTag(view, page + 1);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		
		// The delays favour the direction of travel: the new next page loads after 1000 ms, the
		// page behind after 2000 ms.
		checkPageFill(page, 0);
		checkPageFill(page - 1, 2000);
		checkPageFill(page + 1, 1000);
	}

	public void scrollToPrev(int page, int position) {
		// The pager holds no page until a page count has loaded.
		if(viewGroup.getChildCount() == 0){
			return;
		}
		if(view_menus.getVisibility() == View.VISIBLE){
			view_menus.startAnimation(fade_out);
		}
		AWLog.i("page:"+page+">>isPrev");
		btn_page.setText(page+"/"+pageCount);
		// Mirror of scrollToNext: the rightmost view becomes page - 1 at the front.
		View view =viewGroup.getChildAt(2);
		setImageTag(view, page - 1);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		checkPageFill(page, 0);
		checkPageFill(page - 1, 1000);
		checkPageFill(page + 1, 2000);
	}

	public void onSingleTapUp(MotionEvent e,int page) {
		// Stays -1 if the status matches no case, and then nothing opens.
		int position = -1;
		switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Remote listings open only when the page's listing is cached and the tapped slot
				// has an entry; with three wallpapers on the page, a tap on slot 3 is ignored.
				if (DalvonixApp.cache.containsKey(app.currURL(page))) {
					ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
					if (beans != null && beans.size() > 0) {
						position = DalvonixTools.get4Position(e.getX(), e.getY());
						if(position >= beans.size()){
							return;
						}
					}else{
						return;
					}
				}else{
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// After an empty list pageCount is 0, while the pager still shows the last listing.
				if(page > pageCount){
					return;
				}
				List<String> data = app.createCurrPageData(page);
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if(position >= data.size()){
					return;
				}
				break;
		}
		if (position >= 0 ) {
			// PhotoActivity receives the tapped slot, the current page and the page count.
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position",position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}
	}
	/**
	 * 页码在范围内时填充该页图片
	 * 1.远程数据->fetchRemote
	 * 2.本地数据->FillViewWithLocalDataTask
	 */
	void checkPageFill(int page,int time){
		// Pages that the pager reports as out of range are skipped.
		if(!viewGroup.isOutPageRange(page)){
			switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					fetchRemote(page, time);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A local list can have fewer pages than the pager still shows, so pages past
					// pageCount are not filled.
					if(page > pageCount){
						break;
					}
					List<String> data = app.createCurrPageData(page);
					app.tpe.execute(new FillViewWithLocalDataTask(page,
							data,time));
					break;
			}
		}
	}
	private void fetchRemote(int page,int time){
		// The choice rests on whether the page's listing is cached. Without it, all four slots get
		// placeholders on the spot and LoadImageListThread fetches the listing; with it,
		// FillViewTask fills the slots from the listing.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			// 显示DEFAULT
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, true, null);
			}
			// TPE去下载
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			// TPE 填充
			app.tpe.execute(new FillViewTask(page, beans,time));
		}
	}
	/**
	 * 从缓存或下载的4张图片填充
	 */
	class FillViewTask implements Runnable {

		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;
		/**
		 * Marks slots already showing an image (_on tag), so run neither reads nor downloads them
		 * again.
		 */
		private boolean[] filled = new boolean[4];

		public FillViewTask(int page,
				ArrayList<DalvonixWallpaper> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}

		public void run() {
			// Runs on a worker. Each slot's thumbnail is read from local storage and posted if
			// found; otherwise a placeholder is posted and a delayed download scheduled. Slots
			// beyond the listing are hidden, so a two-item listing hides slots 2 and 3.
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						// 检查物理缓存，不存在则下载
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
					// 把剩下的屏蔽掉
					handlerHideImage(page, i);
				}
			}

		}

	}
	/**
	 * Local counterpart of FillViewTask, working on the URL strings of the current favorites or
	 * history page.
	 */
	class FillViewWithLocalDataTask implements Runnable {
		
		private int page;
		private List<String> beans;
		private int time;
		private boolean[] filled = new boolean[4];
		
		public FillViewWithLocalDataTask(int page,
				List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			for (int i = 0; i < 4; i++) {
				filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
			}
		}
		
		public void run() {
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					if (!filled[i]) {
						// 检查物理缓存，不存在则下载
						String url = beans.get(i);
						// The URL is rewritten with s240 exactly as LoadImageThread rewrites it,
						// so this read uses the same URL that the download stores under.
						Bitmap bitmap = DalvonixTools.readImage(context,
								StringUtil.reDoUrl(url,"s240"));
						if (bitmap == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, bitmap);
						}
					}
				} else {
					// 把剩下的屏蔽掉
					handlerHideImage(page, i);
				}
			}
			
		}
		
	}
	
	void handlerShowImage(int page ,int position,Bitmap image){
		// Posting to imageHandler moves the view change onto the main thread; a null image leaves
		// the slot as a placeholder.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	
	void handlerHideImage(int page, int position){
		// Used for slots past the end of a page's list.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}
	/**
	 * 获取图片集
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page,int time) {
			this.page = page;
			this.time = time;
		}

		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				// 记录运行URL，再次come in时将终止
				DalvonixApp.runUrls.add(url);
				// Only a non-empty result is cached, so a failed or empty fetch leaves the slots
				// as placeholders and the next checkPageFill tries again.
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					for (int i = 0; i < 4; i++) {
						// Downloads are scheduled only for slots the listing covers; the rest are
						// hidden.
						if (i < result.size()) {
							willLoadImage(page, i,time);
						} else {
							handlerHideImage(page, i);
						}
					}
				}
			}
		}
	}

	/**
	 * 在次线程下载图片，下载好之后，再次检查页码范围
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		public LoadImageThread(int page,int position) {
			this.page = page;
			this.position=position;
		}

		public void run() {
			// Checked before any work, since the task may wait in the pool while the user scrolls
			// away.
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			String url = "";
			switch(app.getStatus()){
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
				// A load queued for the remote listing may run after a switch to a shorter list.
				List<String> local = app.getLocalPhotos();
				// Flat index of the slot in the whole local list: page 2 slot 1 is (2-1)*4+1 = 5,
				// which needs at least six photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> localPhotos = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(localPhotos.get(position),"s240");
				break;
			}
			if (!DalvonixApp.runUrls.contains(url)) {
				// 记录运行URL，再次come in时将终止
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				// 还是存在ViewGroup中，显示
				if (bitmap != null) {
					// Checked again after the download, which may take long; a bitmap for a page
					// no longer near the view is recycled instead of shown.
					if (viewGroup.isOutWillLoadPageRange(page)) {
						bitmap.recycle();
						return ;
					}
					handlerShowImage(page,position,bitmap);
				}
			}
		}
	}
	/**
	 * Shows the loading dialog, works out the page total for the current status, then rebuilds the
	 * pager at page 1 or reports an empty listing.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			WallpapersBoxActivity.this.showDialog(WallpapersBoxActivity.ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					// currURL(0) serves both as the pageCache key and as the request URL.
					url = app.currURL(0);
					if(DalvonixApp.pageCache.containsKey(url)){
						pageCount = DalvonixApp.pageCache.get(url);
					}else{
						pageCount = DataCenter.LoadPageCount(url);
						if(pageCount>0){
							// Only positive counts are cached, so a failed or empty count is
							// requested again next time.
							DalvonixApp.pageCache.put(url, pageCount);
						}
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// The local list is stored only when non-empty; an empty result leaves the
					// previous list in place and sets pageCount to 0.
					ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
					if(localTemp != null && localTemp.size()>0){
						app.setLocalPhotos(localTemp);
						// Four photos per page, rounded up: 9 photos give (8/4)+1 = 3 pages, 4
						// give 1 and 5 give 2.
						pageCount = ((localTemp.size()-1)/4)+1;
					}else{
						pageCount= 0 ;
					}
					break;
			}
			if(pageCount>0){
				// Labels for the page picker; three pages give three entries numbered 1 to 3 after
				// the page string.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for(int i=0;i<pageCount;i++){
					pagenum[i]=page+" "+ (i+1);
				}
				// jumpToPage touches views, so it runs in onProgressUpdate on the UI thread.
				publishProgress(0);
			}else{
				// An empty result goes to handler, which shows the matching no-data dialog.
				Message msg =handler.obtainMessage();
				msg.what= FLINISH_APP;
				handler.sendMessage(msg);
			}
			return true;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The loading dialog may be missing or already cancelled by the user, since it is
			// cancelable.
			if(WallpapersBoxActivity.this.dialog_load_data!=null&&WallpapersBoxActivity.this.dialog_load_data.isShowing()){
				WallpapersBoxActivity.this.dialog_load_data.dismiss();
			}
		}
		
	}
	
	/**
	 * 初始化应用
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT= 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			tracker.trackEvent("sys",
					"Open app",
					"Open Application:"+DalvonixApp.APPNAME,
					-1);
			int result = 0;
			HttpUtils.requestXML("http://status.example/status.php");
			DalvonixProp ap = DataCenter.loadAppProp();
			if(ap==null){
				result = NET_ERROR;
			}else{
				app.setProp(ap);
				app.setShare_app_title(ap.getShare_app_title());
				app.setShare_app_description(ap.getShare_app_description());
				// 推广1.推广时间＜＝0直接过
				if (ap.getRecoment_alert_time() <= 0){
					result = NO_ALERT;
				}else {
					// The recommendation icon is downloaded first; without it no notification is
					// built and the result is NET_ERROR.
					Bitmap bitmap =DalvonixTools.cacheCategoryImage(context, ap.getRecommend_app_icon());
					if(bitmap==null){
						result = NET_ERROR;
					} else{
						try {
							// Waits the configured number of seconds on the background thread, so
							// 5 gives 5000 ms, before deciding.
							Thread.sleep((ap.getRecoment_alert_time()* 1000L));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// getPackageInfo throws NameNotFoundException when the package is not
							// installed, which selects NEED_INSTALL.
							getPackageManager().getPackageInfo(
									ap.getRecommend_app(), 0);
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
			switch(result){
				case NO_ALERT:
					AWLog.i("NO ALERT");
					break;
				// On NET_ERROR the share texts may never have been set, and the share item then
				// does nothing.
				case NET_ERROR:
					AWLog.i("Alert NET err");
					break;
				case NEED_UPDATE:
				case NEED_INSTALL:
					tracker.trackPageView("/viewAlertView");
					DalvonixProp ap =app.getProp();
					NotificationManager nm =
							(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(
							R.drawable.icon_alert,ap.getRecommend_app_title(),System.currentTimeMillis());
					notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
					// The icon is read with readCategoryImage from the same URL that
					// doInBackground passed to cacheCategoryImage.
					notification.contentView.setImageViewBitmap(
							R.id.notify_icon,DalvonixTools.readCategoryImage(
									WallpapersBoxActivity.this,ap.getRecommend_app_icon()));
					notification.contentView.setTextViewText(R.id.notify_title, ap.getRecommend_app_title());
					notification.contentView.setTextViewText(R.id.notify_message, ap.getRecommend_app_description());
					// Auto-cancel removes the notification when it is tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
					sb.append(ap.getRecommend_app());
					sb.append("&referrer=");
					sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
					// The referrer value is already percent-encoded: utm_source, utm_medium and
					// utm_campaign are joined by encoded = and & signs.
					sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
					Uri uri=Uri.parse(sb.toString());
					Intent it =new Intent(Intent.ACTION_VIEW, uri);
					PendingIntent contentIntent= PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
					notification.contentIntent = contentIntent;
					// A fixed id means a later notification replaces this one instead of adding
					// another.
					nm.notify(R.layout.notification, notification);
					break;
				case ALREADY_INSTALL:
					AWLog.i("Alert already intall");
					break;
			}
		}

	}
	
	/**
	 * Fills the category list. It first shows whatever lists are already held and fetches
	 * categories only when fewer than two sections exist. It then merges them into the shared
	 * section lists on the UI thread and downloads the cover images one by one, refreshing the
	 * list after each.
	 */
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
		protected void onPostExecute(Boolean result) {
			press_load_category.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Publishing this first sets myAdapter, which SHOW_CATEGORY_IMAGE updates later;
			// progress updates arrive in publish order.
			publishProgress(SHOW_DEFAULT_CATEGORY);
			// 加载CATEGORY
			boolean success = true;
			// More than one section means the categories were loaded before, so the fetch is
			// skipped and the default update has already shown them.
			if (DalvonixApp.categoryTag.size() > 1) {
				success = true;
			} else {
				datas = DataCenter.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					// The lists the adapter shows are filled on the UI thread (SHOW_CATEGORY).
					publishProgress(SHOW_CATEGORY);
					// 加载每个分类的封面图片
					for (int j = 0; j < datas.size(); j++) {
						DalvonixCategory ac = datas.get(j);
						if("Favorites".equals(ac.getTitle())||
								"History".equals(ac.getTitle())){
							// 本地分类不加载封面
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
				case SHOW_CATEGORY:
					// Another task may have filled the lists meanwhile (the button tapped twice).
					if (DalvonixApp.categoryTag.size() <= 1) {
						// Groups categories by section: each new section is appended to
						// categoryTag and gets a child list at the same index. Sections X, Y, X on
						// empty lists give tags [X, Y] and children [[first, third], [second]].
						for (DalvonixCategory category : datas) {
							String section = category.getSection();
							if (!DalvonixApp.categoryTag.contains(section)) {
								DalvonixApp.categoryTag.add(section);
							}
							int posi = DalvonixApp.categoryTag.indexOf(section);
							ArrayList<DalvonixCategory> cates = null;
							if (posi < DalvonixApp.categoryChild.size()) {
								cates = DalvonixApp.categoryChild.get(posi);
							} else {
								cates = new ArrayList<DalvonixCategory>();
								DalvonixApp.categoryChild.add(cates);
							}
							cates.add(category);
						}
					}
					press_load_category.setVisibility(View.GONE);
					galleryAdapter = new MyGalleryAdapter(
							context,
							DalvonixApp.categoryTag);
					// The gallery appears only with more than two sections; otherwise it is
					// hidden.
					if(DalvonixApp.categoryTag.size()>2){
						categallery.setAdapter(galleryAdapter);
					}else{
						categallery.setVisibility(View.GONE);
					}
				// SHOW_CATEGORY continues into this case, so the list adapter is rebuilt over the
				// merged lists and every group is expanded.
				case SHOW_DEFAULT_CATEGORY:
					// 设置分类列表
					myAdapter = new MyAdapter(
							context,
							DalvonixApp.categoryTag,
							DalvonixApp.categoryChild);
					catelist.setAdapter(myAdapter);
					// 展层
					for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
						catelist.expandGroup(i);
					}
					break;
				case SHOW_CATEGORY_IMAGE:
					// Covers are set on category objects the adapter already holds, so a change
					// notice redraws them.
					myAdapter.notifyDataSetChanged();
					break;
			}
		}

	}
	
	/**
	 * Runs on the Timer thread. Files whose names do not start with cate_ are counted; once there
	 * are more than ten, every one of them is deleted, so 11 such files are all removed while 10
	 * are kept. Both status branches delete, so the status does not change the outcome.
	 */
	class CacheFileMonitorTimer extends TimerTask{

		@Override
		public void run() {
			String[] files =fileList ();
			if(files!=null&&files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				int count = 0;
				for(String s:files){
					if(!s.startsWith("cate_")){
						count++;
					}
				}
				if(count>10){
					for(String path:files){
						if(!path.startsWith("cate_")){
							switch(app.getStatus()){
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
