/*
 * Shows wallpaper thumbnails four to a page in a horizontal pager, for one listing mode held in
 * the shared application object: the default latest list, a search, a category sorted latest,
 * popular or random, or the locally stored favorites and history. Each mode change runs
 * LoadPageCountTask, which works out pageCount in the background and then calls jumpToPage(1) to
 * build three page views. Swipes recycle those three views and call checkPageFill for the current
 * page and its two neighbours. Listings, thumbnails and file reads run on the app's thread pool,
 * and every view change comes back to the UI thread through imageHandler, which finds slots by
 * string tags such as "page_slot_off". Side tasks load the category tree, fetch app properties for
 * an optional recommendation notification, and prune cached files every minute.
 */
package com.dalvonix.lilwaynewallpapers;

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
import com.dalvonix.lilwaynewallpapers.adapter.MyAdapter;
import com.dalvonix.lilwaynewallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.lilwaynewallpapers.data.DalvonixCategory;
import com.dalvonix.lilwaynewallpapers.data.DalvonixProp;
import com.dalvonix.lilwaynewallpapers.data.DalvonixWallpaper;
import com.dalvonix.lilwaynewallpapers.ui.MyViewGroup;
import com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;
import com.dalvonix.lilwaynewallpapers.util.HttpUtils;
import com.dalvonix.lilwaynewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the click listener for every button and as the pager's screen listener. So
 * onClick and the quickScreen, scrollToNext, scrollToPrev and onSingleTapUp callbacks drive nearly
 * every change of state.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,OnScreenChangeListener{

    /**
     * Ids passed to showDialog and built in onCreateDialog. FLINISH_APP is also used as a message
     * code for handler, where it means "no data for this mode" rather than the exit prompt that
     * the same id builds as a dialog.
     */
    public static final int ALERT_LOAD_DATA =1;
    public static final int NO_DATA =2;
    public static final int FLINISH_APP =3;
    public static final int NO_SEARCH_DATA =4;
    public static final int NO_FAVORITE_DATA =5;
    public static final int NO_HISTORY_DATA =6;
    private static final int UPLOAD_DIALOG = 7;
    /**
     * The query field. changeAppStatus reads its length and text, and after an empty search the
     * HIDE_DIALOG path gives focus back to it.
     */
    public static EditText searchtext;
    
    /**
     * Item ids offset from Menu.FIRST. onOptionsItemSelected switches on them, so each must stay
     * distinct.
     */
    private static final int MENU_INFO = Menu.FIRST;
    private static final int MENU_APP = Menu.FIRST + 1;
    private static final int MENU_SEARCH = Menu.FIRST + 2;
    private static final int MENU_PREFERENCES = Menu.FIRST + 3;
    private static final int MENU_UPLOAD = Menu.FIRST + 4;
    private static final int MENU_SHARE = Menu.FIRST + 5;
    /**
     * Filled the first time onCreateDialog builds each id and null until then. The HIDE_DIALOG
     * branch of handler checks for null before dismissing.
     */
    public AlertDialog dialog_no_data;
    public AlertDialog dialog_no_search_data;
    public AlertDialog dialog_no_favorite_data;
    public AlertDialog dialog_no_history_data;
    private Context context;
    
    /**
     * Number of four-slot pages in the current listing, written by LoadPageCountTask on its worker
     * thread. In the favorites and history modes, 0 means the local list was empty; the tap and
     * fill code test page > pageCount against it.
     */
    public int pageCount;
    /**
     * One timer for the activity's lifetime. startJob schedules CacheFileMonitorTimer on it and
     * onDestroy cancels it.
     */
    Timer timer = new Timer();
    /**
     * Sort suffixes handed to app.setUrlType. The three sort buttons and the launcher path pick
     * one of them before reloading.
     */
    private static final String POPULAR = "_POPULAR";
    private static final String LATEST = "_LATEST";
    private static final String RANDOM = "_RANDOM";

    private TextView btn_page;
    MyViewGroup viewGroup;

    private ExpandableListView catelist;
    private LinearLayout view_menus;

    /**
     * Parallel arrays: index j is slot j of a page, and setImageTag gives the ImageView and
     * ProgressBar at the same index matching page and slot tags. Their length of four matches the
     * fixed four-slot loops in the fill and load tasks.
     */
    static final int[] imageViewIds = new int[] { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
    static final int[] progressBarIds = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
    private TextView latestbutton,popularbutton,randombutton;
    private ImageButton searchbutton;
    private DalvonixApp app;
    private RelativeLayout searchview;
    private ProgressBar press_load_category;
    /**
     * Labels for the page-picker dialog, one per page, rebuilt by LoadPageCountTask whenever
     * pageCount is positive.
     */
    private String[] pagenum;
    private MyGalleryAdapter galleryAdapter;
    private MyAdapter myAdapter;
    private Gallery categallery;
    /**
     * The code only ever calls showNext, so each call moves to the other screen. The tags button,
     * a category click, the home button and the no-data dialogs use it to move between the
     * category list and the wallpaper pager.
     */
    private ViewFlipper viewFlipper;
    /**
     * Both play on view_menus. Their listeners also toggle showmenu and btn_page, so the menu
     * panel and the page label are never shown together.
     */
    public Animation fade_in,fade_out;
    private ImageView showmenu;
    public ProgressDialog dialog_load_data;
    public GestureDetector mGestureDetector;
    public RelativeLayout view1,view2;
    
    GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        tracker = GoogleAnalyticsTracker.getInstance();
        // Opens the analytics session that the trackEvent calls use and that onDestroy flushes and
        // stops.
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
        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
    }
    
    // Status: 1 latest (start), 2 search, 3 favorites, 4 history, 5 category / sort change
    private void changeAppStatus(int status){
        // The switch below reads the status back from app. An empty search is refused here,
        // before the new status is stored.
        if(status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0){
            tolMessage(getString(R.string.input_not_null));
            return;
        }
        // The switch still runs when the status is unchanged, so pressing the search button again
        // with the same mode reruns the search.
        if(app.getStatus() != status){
            app.setStatus(status);
        }
        
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
            // The launcher state always resets to the latest sort and the default URL, and goes
            // through startJob so the network is checked first.
            app.setUrlType(LATEST);
            app.setCurrUrl(getString(R.string.default_url));
            startJob();
            break;
        case DalvonixApp.APP_STATUS_SEARCH:
            // An empty search shows a toast and loads nothing. It was refused above, so the
            // previous status is kept.
            if(searchtext.getText().length() == 0){
                tolMessage(getString(R.string.input_not_null));
                return;
            }else{
                tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
                // Hides the soft keyboard so it does not cover the pager once results arrive.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
                // 3 matches none of the sort-button ids, so buttonCheck takes its default branch
                // and shows all three sort buttons unselected. The same holds for favorites and
                // history below.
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
        // The caller has already set the URL type and highlighted the chosen sort button, so only
        // the reload is left.
        case DalvonixApp.APP_STATUS_CATEGORY:
            new LoadPageCountTask().execute(0);
            break;
        default:
            break;
        }
    }
    /**
     * With no active network, a dialog offers only to quit. Otherwise it flushes analytics,
     * schedules the cache pruner to run every 60 s after a first 60 s wait, and starts the page
     * count and the app-property load as two separate tasks.
     */
    private void startJob() {
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);    
        if(connec.getActiveNetworkInfo() == null ){
        new AlertDialog.Builder(this)    
                        .setTitle(R.string.net_err_title)
                        .setMessage(R.string.net_err)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Setting isflinish first makes the overridden finish() close the
                                // database and really quit, instead of showing the exit prompt
                                // again.
                                isflinish =true;
                                finish();
                            }
                        })
                        .show();
        }else{
            tracker.dispatch();
            CacheFileMonitorTimer task = new CacheFileMonitorTimer();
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
        AWLog.i("onDestory..." );
        // Timer 取消
        if( timer != null)
            timer.cancel();
    }
    
    /**
     * Takes a 1-based page. addChild(page-1) builds views for pages page-1, page and page+1 in
     * child order; for example, jumpToPage(5) gives children tagged 4, 5 and 6. jumpToPage(1)
     * therefore builds a view tagged page 0, and checkPageFill skips that page through
     * viewGroup.isOutPageRange.
     */
    void jumpToPage(int page){
        viewGroup.initPage(page-1, pageCount);
        viewGroup.removeAllViews();
        addChild(page-1);
        viewGroup.jumpToScreen(page);
    }
    
    /**
     * Posts a delayed download request for one slot. The callers' delays (0, 500, 1000 or 2000 ms)
     * let the current page start before its neighbours. imageHandler checks the page range again
     * when the message arrives, so a page scrolled away during the wait is not downloaded.
     */
    private void willLoadImage(int Page,int posi,int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = Page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }
    public void tolMessage(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
    /**
     * Created as a field while the activity is built on the UI thread, so it runs on the main
     * looper. Pool threads post through it via willLoadImage, handlerShowImage and
     * handlerHideImage, because only this thread may touch views.
     */
    Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                int page = msg.arg1;
                // The range is checked at delivery rather than at posting, so a request queued for
                // a page that is no longer near the screen is dropped.
                if((!viewGroup.isOutPageRange(page)) && 
                        (!viewGroup.isOutWillLoadPageRange(page))){
                    app.tpe.execute(new LoadImageThread(page,msg.arg2));
                }
                break;
            case DalvonixApp.SHOW_IMAGE:
                Bitmap bitmap = (Bitmap)msg.obj;
                onShowImage(msg.arg1,msg.arg2,bitmap==null,bitmap);
                break;
            case DalvonixApp.HIDE_IMAGE:
                onHideImage(msg.arg1, msg.arg2);
                break;
            }
        }
    };
    /**
     * Marks a slot that has no wallpaper: clears its background and hides its spinner. It looks up
     * only the "_off" tag, so a slot already showing an image is left as it is.
     */
    private void onHideImage(int Page, int posi) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(Page + "_" + posi + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + Page + "_" + posi+ "_off");
        if(imageview != null && pbview != null){
            imageview.setBackgroundDrawable(null);
            pbview.setVisibility(View.GONE);
        }
    }
    /**
     * Finds the slot by page and slot tag. When a view has been retagged for another page, a late
     * message for the old page finds nothing and does nothing. On success it hides the spinner and
     * retags the slot "_on", which the fill tasks test to skip it. A null bitmap only clears the
     * image, keeping the spinner and the "_off" tag so a later load can still fill the slot.
     */
    private void onShowImage(int Page, int posi,boolean discolor, Bitmap bitmap) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(Page + "_" + posi + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + Page + "_" + posi
                + "_off");
        if (imageview != null && pbview != null) {
            if (bitmap != null) {
                pbview.setVisibility(View.GONE);
                imageview.setImageBitmap(bitmap);
                imageview.setTag(Page + "_" + posi + "_on");
            } else {
                imageview.setImageBitmap(null);
            }
        }
    }
    /**
     * Gate read by finish(): false shows the exit prompt, true closes the database and quits. Only
     * the confirm buttons set it.
     */
    private boolean isflinish = false;
    /**
     * Receives FLINISH_APP from LoadPageCountTask when a mode yields no pages. It shows the
     * no-data dialog for the current status and posts HIDE_DIALOG two seconds later. Because it is
     * bound to the main looper, the worker thread may post to it.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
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
                // Auto-dismiss after 2000 ms, so the message is informational and needs no button.
                Message msg1 = handler.obtainMessage();
                msg1.what = DalvonixApp.HIDE_DIALOG;
                handler.sendMessageDelayed(msg1, 2000);
                break;
            case DalvonixApp.HIDE_DIALOG:
                switch(app.getStatus()){
                    case DalvonixApp.APP_STATUS_LAUNCHER:
                    case DalvonixApp.APP_STATUS_CATEGORY:                    
                        // For every mode except search, dismissing also flips to the other screen,
                        // leaving the empty pager. For search the user stays put and focus returns
                        // to the query field.
                        if(dialog_no_data != null){
                            dialog_no_data.dismiss();
                            viewFlipper.showNext();
                        }
                        break;
                    case DalvonixApp.APP_STATUS_SEARCH:
                        if(dialog_no_search_data != null ){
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
                        if(dialog_no_history_data != null ){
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
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details)
                .setAlphabeticShortcut('I');;
        menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
        .setAlphabeticShortcut('A');;
        menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search)
        .setAlphabeticShortcut('Q');;
        menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload)
        .setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share)
        .setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
        .setAlphabeticShortcut('P');;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
        case MENU_INFO:
            Intent i = new Intent(WallpapersBoxActivity.this,FeedBack.class);
            startActivity(i);
            break;
        case MENU_SEARCH:
            // Shows the search bar and hides the page label, the menu button and the menu panel,
            // so they do not overlap it.
            searchview.setVisibility(RelativeLayout.VISIBLE);
            if(btn_page.getVisibility() == View.VISIBLE){
                btn_page.setVisibility(View.GONE);
            }
            if(showmenu.getVisibility() == View.VISIBLE){
                showmenu.setVisibility(View.GONE);
            }
            if(view_menus.getVisibility() == View.VISIBLE){
                view_menus.setVisibility(View.GONE);
            }
            
            break;
        case MENU_APP:
            Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");  
            Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(it);  
            break;
        case MENU_PREFERENCES:
            Intent it1 = new Intent(this,SettingActivity.class);
            startActivity(it1);
            break;
        case MENU_UPLOAD:
            showDialog(UPLOAD_DIALOG);
            // After the dialog is shown, the base class result is returned instead of true.
            flag = super.onOptionsItemSelected(item);
            break;
        case MENU_SHARE:
            // The share title comes from the app properties loaded by InitAppTask. Until that load
            // succeeds, Share does nothing.
            if(StringUtil.isNotNull(app.getShare_app_title())){
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
                shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
            break;
        default:
            flag = super.onOptionsItemSelected(item);
            break;
        }
        
        return flag;
    }

    /**
     * fade_in runs when the menu panel opens: at the start it hides the menu button and the page
     * label, and at the end it makes the panel visible. fade_out runs on a swipe: at the end it
     * hides the panel and shows the button and label again. The visibility checks make each
     * listener act only when the panel is in the matching state.
     */
    public void initAnimation(){
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);  
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);  
        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                if(view_menus.getVisibility() != View.VISIBLE){
                    view_menus.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                if(view_menus.getVisibility() != View.VISIBLE){
                    showmenu.setVisibility(View.GONE);
                    btn_page.setVisibility(View.GONE);
                }
            }
        });
        fade_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                if(view_menus.getVisibility() == View.VISIBLE){
                    view_menus.setVisibility(View.GONE);
                    showmenu.setVisibility(View.VISIBLE);
                    btn_page.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
    }
    /**
     * Every sort button sets the URL type before changeAppStatus, because LoadPageCountTask builds
     * the listing URL from it through app.currURL(0).
     */
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.tags:
            // The flip happens at once while the task loads. Its progress steps fill the list as
            // data arrives, and the spinner shows in the meantime.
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
            .setItems(pagenum, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker's which is 0-based and jumpToPage is 1-based; picking the first
                    // label gives jumpToPage(1).
                    jumpToPage(which+1);
                }
            })
            .show();
            break;
        case R.id.btn_home:
            viewFlipper.showNext();
            break;
        }
    }
    private void initView() {

        view_menus = (LinearLayout) findViewById(R.id.view_menus);
        findViewById(R.id.tags).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        popularbutton = (TextView)findViewById(R.id.popular);
        popularbutton.setOnClickListener(this);
        latestbutton = (TextView)findViewById(R.id.latest);
        latestbutton.setOnClickListener(this);
        randombutton = (TextView)findViewById(R.id.random);
        randombutton.setOnClickListener(this);
        searchbutton = (ImageButton)findViewById(R.id.searchbutton);
        searchbutton.setOnClickListener(this);

        showmenu = (ImageView)findViewById(R.id.showmenu);
        showmenu.setOnClickListener(this);
        
        btn_page = (TextView) findViewById(R.id.pageText);
        btn_page.setOnClickListener(this);
        
        press_load_category = (ProgressBar)findViewById(R.id.press_load_category);
        searchtext = (EditText)findViewById(R.id.searchtext);
        searchview = (RelativeLayout)findViewById(R.id.searchview);
        catelist = (ExpandableListView)findViewById(R.id.catelist);
        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                viewFlipper.showNext();
                // The list adapter is built over these same static lists, so the group and child
                // positions index them directly.
                DalvonixCategory ac =DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
                // Entries titled exactly "Favorites" or "History" switch to the local modes. Any
                // other entry loads its source URL with the sort reset to latest.
                if("Favorites".equals(ac.getTitle())){
                    changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
                }else if("History".equals(ac.getTitle())){
                    changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
                }else{
                    // URL and sort are stored before the status change, since the page-count task
                    // reads them as soon as it runs.
                    app.setCurrUrl(ac.getSourceurl());
                    app.setUrlType(LATEST);
                    buttonCheck(R.id.latest);
                    changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
                }
                return false;
            }
        });
        categallery = (Gallery)findViewById(R.id.categallery);
        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
                // The gallery adapter is built from categoryTag, so a gallery position is also a
                // group index in catelist; selecting an item scrolls the list to that section.
                view.setBackgroundResource(R.drawable.button_all_radius_unselect);
                catelist.setSelectedGroup(position);   
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        
        });
    }

    /**
     * Highlights one of the three sort buttons as selected (white text, select background) and the
     * other two as unselected. Any flag other than their ids unselects all three.
     */
    void buttonCheck(int flag) {
        switch (flag) {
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
        if (isflinish) {
            app.getDb().dbHelper.close();//关闭数据库
            super.finish();
        } else {
            // 显示确认是否退出应用程序界面
            showDialog(FLINISH_APP);
        }
    }
    
    /**
     * Fills the static category lists: categoryTag holds section names and categoryChild holds, at
     * the same index, that section's categories. It shows the cached lists at once, merges freshly
     * fetched categories into copies, swaps the copies in on the UI thread, and then downloads
     * cover images one by one.
     */
    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
        
        public final int SHOW_DEFAULT_CATEGORY = 0;
        public final int SHOW_CATEGORY = 1;
        public final int SHOW_CATEGORY_IMAGE = 2;
        private ArrayList<String> tags;
        private ArrayList<ArrayList<DalvonixCategory>> childs;
        
        @Override
        protected void onPreExecute() {
            press_load_category.setVisibility(ProgressBar.VISIBLE);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            press_load_category.setVisibility(ProgressBar.GONE);
        }
        
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Whatever is already in the static lists is shown straight away, before any network
            // work.
            publishProgress(SHOW_DEFAULT_CATEGORY);
            // With more than one section already cached, nothing is fetched and no further progress
            // is published; onPostExecute hides the spinner.
            if(DalvonixApp.categoryTag.size() > 1){
            
            }else{
                ArrayList<DalvonixCategory> datas = DataCenter
                .getCategoryList(getString(R.string.category_url));
                if (datas != null && datas.size() > 0) {
                    // Built in copies and swapped into the static lists on the UI thread by
                    // SHOW_CATEGORY, since the list shown already reads the static lists.
                    tags = new ArrayList<String>(DalvonixApp.categoryTag);
                    childs = new ArrayList<ArrayList<DalvonixCategory>>();
                    for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
                        childs.add(new ArrayList<DalvonixCategory>(list));
                    }
                    // Groups categories by section so that tag index and child-list index stay
                    // aligned. Example: with empty lists and sections A, B, A, tags becomes [A,
                    // B], childs[0] holds two categories and childs[1] holds one.
                    for (DalvonixCategory dalvonixCategory : datas) {
                        String type = dalvonixCategory.getSection();
                        if (!tags.contains(type)) {
                            tags.add(type);
                        }
                        int posi = tags.indexOf(type);
                        ArrayList<DalvonixCategory> cates = null;
                        // A section already present has its list at posi. A section just appended
                        // sits at index tags.size()-1, which equals childs.size() while the two
                        // lists are aligned, so a new list is appended at that index.
                        if (posi < childs.size()) {
                            cates = childs
                                    .get(posi);
                        } else {
                            cates = new ArrayList<DalvonixCategory>();
                            childs.add(cates);
                        }
                        cates.add(dalvonixCategory);
                    }
                    // Published before the cover downloads, so the list appears without waiting
                    // for the images.
                    publishProgress(SHOW_CATEGORY);
                    // After SHOW_CATEGORY has swapped them in, these child lists are the same list
                    // objects the static lists hold. Each setBitmap therefore changes an entry the
                    // adapter displays, and SHOW_CATEGORY_IMAGE only needs to refresh.
                    for (int i = 0; i < childs.size(); i++) {
                        ArrayList<DalvonixCategory> acs = childs
                                .get(i);
                        for (int j = 0; j < acs.size(); j++) {
                            DalvonixCategory ac =  acs.get(j);
                            // The Favorites and History entries have no remote cover, so they are
                            // skipped.
                            if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())){
                            }else{
                                String url = ac.getCover();
                                Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
                                if (bitmap!=null){
                                    (acs.get(j)).setBitmap(bitmap);
                                    publishProgress(SHOW_CATEGORY_IMAGE);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            switch(values[0]){
            case SHOW_DEFAULT_CATEGORY:
                // Builds an adapter over the static lists as they stand and expands every group so
                // all categories are visible.
                myAdapter = new MyAdapter(context,DalvonixApp.categoryTag, DalvonixApp.categoryChild);
                catelist.setAdapter(myAdapter);
                for(int i = 0;i<DalvonixApp.categoryTag.size();i++){
                    catelist.expandGroup(i);            
                }
                break;
            case SHOW_CATEGORY:
                press_load_category.setVisibility(ProgressBar.GONE);
                DalvonixApp.categoryTag.clear();
                DalvonixApp.categoryTag.addAll(tags);
                DalvonixApp.categoryChild.clear();
                DalvonixApp.categoryChild.addAll(childs);
                myAdapter = new MyAdapter(context,DalvonixApp.categoryTag, DalvonixApp.categoryChild);
                catelist.setAdapter(myAdapter);
                for(int i = 0;i<DalvonixApp.categoryTag.size();i++){
                    catelist.expandGroup(i);            
                }
                galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag);
                // The gallery of section names is shown only with more than two sections; with two
                // or fewer it is hidden.
                if(DalvonixApp.categoryTag.size()>2){
                    categallery.setAdapter(galleryAdapter);
                }else{
                    categallery.setVisibility(View.GONE);
                }
                break;
            case SHOW_CATEGORY_IMAGE:
                myAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
    
    public void initAdView(){
        // Ad configuration expires after 1000 * 60 * 5 = 300000 ms, i.e. five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        float DENSITY = getResources().getDisplayMetrics().density;
        int width = 320;
        int height = 52;
        // Converts a 320 x 52 dp banner to pixels, adding 0.5 to round to nearest before
        // truncating. At density 1.5: 320*1.5+0.5 = 480.5 gives 480, and 52*1.5+0.5 = 78.5 gives
        // 78.
        int scaledWidth = (int) (width * DENSITY + 0.5f);
        int scaledHeight = (int) (height * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
        // The banner is pinned to the bottom centre of the root layout, above the existing
        // children.
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id){
        case ALERT_LOAD_DATA:
            dialog_load_data = new ProgressDialog(this);
            dialog_load_data.setMessage(getString(R.string.load_data));
            dialog_load_data.setIndeterminate(true);
            // Cancelable, so the user can close the loading dialog with back. LoadPageCountTask
            // dismisses it only if it is still showing.
            dialog_load_data.setCancelable(true);
            
            dialog = dialog_load_data;
            break;
        case NO_DATA:
            dialog_no_data = new AlertDialog.Builder(this)
            .setMessage(R.string.no_data).create();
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
        // The exit prompt requested by finish(). Confirming sets isflinish and calls finish()
        // again, which then quits; cancelling does nothing.
        case FLINISH_APP:
            dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.flinishapp)
                        .setPositiveButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        isflinish =true;
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.alert_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ;
                                    }
                                }).create();
            break;
        // Shows the upload terms first; only the confirm button opens UploadActivity.
        case UPLOAD_DIALOG:
            dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.upload_title)
                        .setMessage(R.string.upload_licensed)
                        .setPositiveButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent it = new Intent(context,UploadActivity.class);
                                        startActivity(it);
                                    }
                                })
                        .setNegativeButton(R.string.alert_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ;
                                    }
                                }).create();
            break;
        }
        return dialog;
    }
    private void initMainView() {
        // The pager reports screen changes and taps back to this activity through
        // OnScreenChangeListener.
        viewGroup = (MyViewGroup)findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);
    }
    
    /**
     * Inflates three four-slot page views for pages i, i+1 and i+2 and appends them in that order,
     * so child 0 is always the lowest page. The swipe handlers rely on there being exactly three
     * children.
     */
    public void addChild(int i) {
        for (int j = i; j < i +3; j++) {
            View view = android.view.View.inflate(this,R.layout.images_4, null);
            setImageTag(view, j);
            viewGroup.addView(view);
        }
        
        
    }
    /**
     * Gives a page view to pageIndex: the view tag becomes "view"+index, each ImageView
     * "page_slot_off" and each spinner "pb_page_slot_off", with the image cleared and the spinner
     * shown. Since every later lookup is by tag, retagging is what moves a recycled view to a new
     * page and cuts off late results for its old page.
     */
    private void setImageTag(View view, int pageIndex) {
        view.setTag("view"+pageIndex);
        for(int j = 0 ; j < imageViewIds.length ;j++ ){
            ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
            img.setBackgroundColor(R.drawable.imageback);
            img.setImageBitmap(null);
            img.setTag(pageIndex+"_" + j+"_off");
            ProgressBar pb = (ProgressBar) view.findViewById(progressBarIds[j]);
            pb.setTag("pb_"+pageIndex+"_"+j+"_off");
            pb.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onScreenChange(int currentPageIndex, boolean isNext) {
        AWLog.i("page:"+currentPageIndex + ">>isNext:"+isNext);
    }
    
    @Override
    public void quickScreen(int currentPageIndex, int lastPageIndex) {
        btn_page.setText(currentPageIndex + "/" + pageCount);
        
        setImageTag(viewGroup.getChildAt(0), currentPageIndex - 1);
        setImageTag(viewGroup.getChildAt(1), currentPageIndex);
        setImageTag(viewGroup.getChildAt(2), currentPageIndex + 1);
        
        checkPageFill(currentPageIndex, 0);
        checkPageFill(currentPageIndex - 1, 1000);
        checkPageFill(currentPageIndex + 1, 500);
        
    }
    @Override
    public void scrollToNext(int currentPageIndex, int lastPageIndex) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        AWLog.i("page:" + currentPageIndex + ">>isNext");
        if (view_menus.getVisibility() == View.VISIBLE) {
            // Any swipe closes an open menu panel; the fade_out listener then brings back the menu
            // button and the page label.
            view_menus.startAnimation(fade_out);
        }
        btn_page.setText(currentPageIndex + "/" + pageCount);
        View prev = viewGroup.getChildAt(0);
        setImageTag(prev, currentPageIndex + 1);
        viewGroup.removeViewAt(0);
        viewGroup.addView(prev, 2);
        checkPageFill(currentPageIndex, 0);
        checkPageFill(currentPageIndex - 1, 2000);
        checkPageFill(currentPageIndex + 1, 1000);
    }
    @Override
    public void scrollToPrev(int currentPageIndex, int lastPageIndex) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        if (view_menus.getVisibility() == View.VISIBLE) {
            view_menus.startAnimation(fade_out);
        }
        AWLog.i("page:"+currentPageIndex + ">>isPrev");
        btn_page.setText(currentPageIndex + "/" + pageCount);
        View next = viewGroup.getChildAt(2);
        setImageTag(next, currentPageIndex - 1);
        viewGroup.removeViewAt(2);
        viewGroup.addView(next, 0);
        checkPageFill(currentPageIndex, 0);
        checkPageFill(currentPageIndex-1, 1000);
        checkPageFill(currentPageIndex+1, 2000);
    }
    @Override
    public void onSingleTapUp(MotionEvent e, int page) {
        int position = -1;
        switch(app.getStatus()){
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                // The cache key is app.currURL(page), the same key LoadImageListThread stores
                // listings under.
                if(DalvonixApp.cache.containsKey(app.currURL(page))){
                    ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
                    if(beans != null && beans.size()>0){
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
        
        
        if (position >= 0) {
            Intent i = new Intent(this,PhotoActivity.class);
            i.putExtra("position", position);
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", page);
            startActivity(i);
        } 
        
    }
    /**
     * Skips pages the pager reports as out of range, such as page 0. Remote modes go through
     * fetchRemote; local modes take the page's slice of the local list and read the files on the
     * pool.
     */
    void checkPageFill(int page, int time){
        if (!viewGroup.isOutPageRange(page) ){
            switch(app.getStatus()){
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    fetchRemote(page, time);
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    if(page > pageCount){
                        break;
                    }
                    // createCurrPageData runs here on the UI thread; only the image reads go to
                    // the pool.
                    List<String> data = app.createCurrPageData(page);
                    app.tpe.execute(new FillViewWithLocalDataTask(page,data,time));
                    break;
            }
        }
        
    }
    
    /**
     * With a cached listing for the page, it fills the slots straight away. Otherwise it blanks
     * all four slots and fetches the listing, and the listing thread then queues the thumbnail
     * downloads.
     */
    private void fetchRemote(int page,int time) {
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        
        if (beans == null ) {
            for (int i = 0; i < 4; i++) {
                onShowImage(page, i, true, null);
            }
            app.tpe.execute(new LoadImageListThread(page,time));
        } else {
            app.tpe.execute(new FillViewTask(page, beans,time));
        }
    }

    /**
     * Fills one page from local URLs. Each URL is rewritten with StringUtil.reDoUrl(url, "s240"),
     * the same form LoadImageThread downloads in local modes, so a disk hit here finds a file that
     * earlier download stored.
     */
    class FillViewWithLocalDataTask implements Runnable {
        private int page;
        private List<String> beans;
        private int time;
        /**
         * Filled flags are taken in the constructor, which checkPageFill calls on the UI thread,
         * so run() never reads the view tree from a pool thread.
         */
        private boolean[] filled = new boolean[4];
        public FillViewWithLocalDataTask(int page, List<String> beans,int time) {
            this.page = page;
            this.beans = beans;
            this.time = time;
            // Built on the UI thread, so the view tree is read there.
            for ( int i = 0; i < 4; i++) {
                filled[i] = viewGroup.findViewWithTag(page + "_" + i+ "_on") != null;
            }
        }
        @Override
        public void run() {
            for ( int i = 0; i < 4; i++) {
                if (i < beans.size()) {
                    if (!filled[i]) {
                        String url = beans.get(i);
                        Bitmap bitmap = DalvonixTools.readImage(context,StringUtil.reDoUrl(url, "s240"));
                        // On a disk miss the slot is blanked, and a download is queued after this
                        // task's delay.
                        if(bitmap == null){
                            handlerShowImage(page, i,null);
                            willLoadImage(page, i,time);
                        }else{
                            handlerShowImage(page, i, bitmap);
                        }
                    }
                } else {
                    // Slots past the end of the list are hidden. Example: with 6 local photos,
                    // page 2 holds 2 of them, so slots 2 and 3 are hidden.
                    handlerHideImage(page, i);
                }
            }
        }
    }
    
    /**
     * Same steps as FillViewWithLocalDataTask for a cached remote listing. Each slot's thumbnail
     * field is both the disk key and, through LoadImageThread, the download URL.
     */
    class FillViewTask implements Runnable {
        private int page;
        private ArrayList<DalvonixWallpaper> beans;
        private int time;
        private boolean[] filled = new boolean[4];
        public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,int time) {
            this.page = page;
            this.beans = beans;
            this.time = time;
            // Built on the UI thread, so the view tree is read there.
            for ( int i = 0; i < 4; i++) {
                filled[i] = viewGroup.findViewWithTag(page + "_" + i+ "_on") != null;
            }
        }
        @Override
        public void run() {
            for ( int i = 0; i < 4; i++) {
                if (i < beans.size()) {
                    if (!filled[i]) {
                        Bitmap bitmap = DalvonixTools.readImage(context,beans.get(i).thumbnail);
                        if(bitmap == null){
                            handlerShowImage(page, i,null);
                            willLoadImage(page, i,time);
                        }else{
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
     * Downloads one slot's thumbnail on the pool. It rechecks the page range, works out the URL
     * from the current status, skips a URL another task is already fetching, and posts the image
     * only if the page is still in range once the download ends.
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
                switch(app.getStatus()){
                    case DalvonixApp.APP_STATUS_LAUNCHER:
                    case DalvonixApp.APP_STATUS_SEARCH:
                    case DalvonixApp.APP_STATUS_CATEGORY:
                        ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                        if(bean != null && position < bean.size()){
                            url = bean.get(position).thumbnail;
                        }
                        break;
                    case DalvonixApp.APP_STATUS_FAVORITE:
                    case DalvonixApp.APP_STATUS_HISTORY:
                        // A load queued for the earlier listing may ask for a slot the local list
                        // has not.
                        if (app.getLocalPhotos() == null
                                || (page - 1) * 4 + position >= app.getLocalPhotos().size()) {
                            return;
                        }
                        url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
                        break;
                }
                // runUrls is shared with LoadImageListThread, so a URL already being fetched is
                // skipped and only the task that added it shows the result.
                if (!DalvonixApp.runUrls.contains(url)) {
                    DalvonixApp.runUrls.add(url);
                    Bitmap bitmap = DalvonixTools.cacheImage(context, url);
                    // Removed before the result is checked, so a failed download can be retried by
                    // a later fill.
                    DalvonixApp.runUrls.remove(url);
                    if (bitmap!=null) {
                        // The range check is repeated after the download, since the user may have
                        // swiped far away meanwhile. The bitmap of a page no longer in range is
                        // recycled rather than posted.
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
     * Fetches the wallpaper listing for one page under the page's URL from app.currURL(page). A
     * non-empty result is stored in DalvonixApp.cache under that URL, and downloads are queued for
     * the filled slots with the given delay. Slots past the result size are hidden. A null or
     * empty result caches nothing and leaves the spinners, so a later fill of that page fetches
     * again.
     */
    class LoadImageListThread implements Runnable {
        private int page;
        private int time;
        public LoadImageListThread(int page,int time) {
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
     * Called from pool threads: sendToTarget posts to imageHandler, so onShowImage runs on the UI
     * thread. A null image blanks the slot.
     */
    void handlerShowImage(int page, int position, Bitmap image){
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.obj = image;
        msg.sendToTarget();
    }
    
    /**
     * Pool-thread counterpart that reaches onHideImage on the UI thread.
     */
    void handlerHideImage(int page, int position){
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.HIDE_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.sendToTarget();
    }
    
    /**
     * Shows the loading dialog, works out pageCount for the current status in the background, and
     * on success builds the page labels and calls jumpToPage(1) through onProgressUpdate on the UI
     * thread. With no pages it sends FLINISH_APP to handler instead, so the no-data dialog
     * appears.
     */
    private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            showDialog(ALERT_LOAD_DATA);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            switch(app.getStatus()){
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    String url = app.currURL(0);
                    // Page counts are cached by first-page URL, and only positive results are
                    // stored, so a failed or empty count is fetched again next time.
                    if(DalvonixApp.pageCache.containsKey(url)){
                        pageCount = DalvonixApp.pageCache.get(url);
                    }else{
                        pageCount = DataCenter.LoadPageCount(url);
                        if(pageCount > 0){
                            DalvonixApp.pageCache.put(url, pageCount);
                        }
                    }
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    // The database query takes the status itself, so favorites and history read
                    // different lists.
                    ArrayList<String>  localTemp = app.getDb().showPhoto(app.getStatus(),null);
                    if(localTemp != null && localTemp.size()>0){
                        // The local list is replaced only when non-empty. An empty result keeps
                        // the previous list and sets pageCount to 0, which the tap and fill checks
                        // test.
                        app.setLocalPhotos(localTemp);
                        // Ceiling of size/4: 9 photos give (9-1)/4+1 = 3 pages, 4 give 1, 1 gives
                        // 1.
                        pageCount = (localTemp.size()-1)/4 + 1;
                    }else{
                        pageCount = 0;
                    }
                    break;
            }
            if(pageCount > 0){
                pagenum = new String[pageCount];
                String page = getString(R.string.page);
                for(int i = 0;i<pageCount ;i++){
                    pagenum[i] = page +" "+(i+1);
                }
                // The value is ignored; the progress step exists only to run jumpToPage(1) on the
                // UI thread.
                publishProgress(0);
            } else{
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
            // Dismissed only when built and still showing, since the user may have cancelled it.
            if (dialog_load_data!=null && dialog_load_data.isShowing())
                dialog_load_data.dismiss();
        }
    }


    /**
     * Loads the app properties in the background and decides whether to post a notification
     * recommending another app. The result code tells onPostExecute what to do.
     */
    private class InitAppTask extends AsyncTask<Integer, String, Integer> {
        
        static final int ALREADY_INSTALL = 1;
        static final int NO_ALERT = 5;
        static final int NEED_UPDATE = 2;
        static final int NEED_INSTALL = 3;
        static final int NET_ERROR = 4;

        public InitAppTask() {
            
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            tracker.trackEvent("sys", "Open app", "Open Application:"+DalvonixApp.APPNAME, -1);
            HttpUtils.requestXML("http://status.example/status.php");
            DalvonixProp result = DataCenter.loadAppProp();
            // Without properties, Share stays disabled and no recommendation is shown.
            if (result == null)
                return NET_ERROR;
            app.setProp(result);
            app.setShare_app_title(result.getShare_app_title());
            app.setShare_app_description(result.getShare_app_description());
            // An alert time of zero or less turns the recommendation off. Otherwise the icon must
            // be cached first, because onPostExecute reads it back from the cache.
            if (result.getRecoment_alert_time() <= 0)
                return NO_ALERT;
            Bitmap bitmap = DalvonixTools.
            cacheCategoryImage(context,result.getRecommend_app_icon());
            if (bitmap==null)
                return NET_ERROR;
            try {
                // Waits the configured number of seconds on this background thread before the
                // recommendation can appear; for example, 30 waits 30000 ms.
                Thread.sleep(result.getRecoment_alert_time() * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed.
                // That exception is what leads to NEED_INSTALL.
                getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
                return ALREADY_INSTALL;
            } catch (PackageManager.NameNotFoundException e) {
                AWLog.e("has not this app");
            }
            return NEED_INSTALL;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
            case ALREADY_INSTALL:
                AWLog.i("Alert already intall");
                break;
            case NEED_INSTALL:
            case NEED_UPDATE:
                tracker.trackPageView( "/viewAlertView" );
                DalvonixProp prop = app.getProp();
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds a custom-layout notification from the stored properties. The icon comes
                // back from the category image cache filled in doInBackground. FLAG_AUTO_CANCEL
                // removes it once tapped.
                Notification notification = new Notification(R.drawable.icon_alert,
                        prop.getRecommend_app_title(), System.currentTimeMillis());
                notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
                notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(
                        WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
                notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
                notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // A store details link with a referrer parameter. %3D and %26 are URL-encoded '='
                // and '&', so the referrer value passes through as one parameter.
                StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
                sb.append(prop.getRecommend_app());
                sb.append("&referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
                sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
                Uri uri = Uri.parse(sb.toString());
                Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it1, 0);
                notification.contentIntent = contentIntent;
                // The layout id doubles as the notification id, so a later post replaces the
                // earlier one instead of adding another.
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
     * Runs on the Timer thread every minute. It counts the app's private files whose names do not
     * start with "cate_", so category covers are kept. Once more than ten such files exist it
     * deletes them, in any of the five statuses; for example, 11 files are all deleted, while 10
     * are kept.
     */
    class CacheFileMonitorTimer extends TimerTask{
        @Override
        public void run() {
            String[] files = fileList();
            if(files != null && files.length > 0 ){
                AWLog.i("curr cache file count :" +files.length);
                int count = 0;
                for(String t : files){
                    if(!t.startsWith("cate_")){
                        count ++;
                    }
                }
                if(count > 10 ){
                    for(String path : files){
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
