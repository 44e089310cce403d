/*
 * Main browsing screen: shows wallpaper thumbnails four to a page in a custom pager that holds
 * three page views (previous, current, next) and recycles them as the user swipes. The status kept
 * in the application object picks the source: launcher, category and search pages come from remote
 * listings cached in static maps keyed by URL, and favorites and history come from the local
 * database. A status change runs LoadPageCountTask, which sets pageCount and calls jumpToPage(1).
 * Pager callbacks then call checkPageFill, whose pool workers post show, hide and delayed download
 * messages to imageHandler, which finds the views on the UI thread by string tags such as
 * "3_1_off".
 */
package com.dalvonix.basketballwallpapers;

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
import com.dalvonix.basketballwallpapers.adapter.MyAdapter;
import com.dalvonix.basketballwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.basketballwallpapers.data.DalvonixCategory;
import com.dalvonix.basketballwallpapers.data.DalvonixProp;
import com.dalvonix.basketballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.basketballwallpapers.ui.MyViewGroup;
import com.dalvonix.basketballwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.dalvonix.basketballwallpapers.util.HttpUtils;
import com.dalvonix.basketballwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {

    /**
     * Ids for showDialog. FLINISH_APP is also sent to handler as a message, where it means no data
     * was found rather than the exit confirmation it opens as a dialog id.
     */
    public static final int ALERT_LOAD_DATA = 1;
    public static final int NO_DATA = 2;
    public static final int FLINISH_APP = 3;
    public static final int NO_SEARCH_DATA = 4;
    public static final int NO_FAVORITE_DATA = 5;
    public static final int NO_HISTORY_DATA = 6;
    private static final int UPLOAD_DIALOG = 7;
    /**
     * Menu item ids, offset from Menu.FIRST and matched in onOptionsItemSelected.
     */
    private static final int MENU_INFO = Menu.FIRST;
    private static final int MENU_APP = Menu.FIRST + 1;
    private static final int MENU_SEARCH = Menu.FIRST + 2;
    private static final int MENU_PREFERENCES = Menu.FIRST + 3;
    private static final int MENU_UPLOAD = Menu.FIRST + 4;
    private static final int MENU_SHARE = Menu.FIRST + 5;
    /**
     * URL type suffixes handed to the application object by the three sort buttons. LATEST is also
     * the type set on launch and when a remote category is picked.
     */
    private static final String LATEST = "_LATEST";
    private static final String POPULAR = "_POPULAR";
    private static final String RANDOM = "_RANDOM";
    private DalvonixApp app;
    private RelativeLayout searchview;
    private LinearLayout view_menus;
    /**
     * Static and public. changeAppStatus reads its length to refuse an empty search, and the
     * HIDE_DIALOG case refocuses it.
     */
    public static EditText searchtext;
    private Context context;
    private ViewFlipper viewFlipper;
    private TextView latestbutton;
    private TextView popularbutton;
    private TextView randombutton;
    private ImageButton searchbutton;
    private ImageView showmenu;
    private TextView btn_page;
    private ProgressBar press_load_category;
    private ExpandableListView catelist;
    private Gallery categallery;
    private MyAdapter myAdapter;
    private MyGalleryAdapter galleryAdapter;
    /**
     * These stay null until showDialog first builds each dialog in onCreateDialog. Managed dialogs
     * are then reused, so HIDE_DIALOG and LoadPageCountTask dismiss the same instance each time.
     */
    public ProgressDialog dialog_load_data;
    public AlertDialog dialog_no_data;
    public AlertDialog dialog_no_search_data;
    public AlertDialog dialog_no_favorite_data;
    public AlertDialog dialog_no_history_data;
    MyViewGroup viewGroup;
    public Animation fade_in;
    public Animation fade_out;
    public GestureDetector mGestureDetector;
    public RelativeLayout view1;
    public RelativeLayout view2;
    /**
     * Number of pages in the current listing, four items per page. LoadPageCountTask writes it,
     * and it is zero when a local list is empty.
     */
    public int pageCount;
    /**
     * Labels for the page picker, one per page. For example, pageCount 3 gives the page string
     * followed by 1, 2 and 3.
     */
    private String[] pagenum;
    GoogleAnalyticsTracker tracker;
    /**
     * Runs CacheFileMonitorTimer off the UI thread. It is scheduled in startJob and cancelled in
     * onDestroy.
     */
    Timer timer = new Timer();
    /**
     * Runs on the UI thread and applies the results that pool workers post. arg1 is the 1-based
     * page and arg2 is the slot, 0 to 3, within that page.
     */
    Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                int page = msg.arg1;
                // Download requests arrive after a delay, so both page ranges are checked again on
                // delivery. A page the user has already swiped away is dropped instead of queued.
                if (!viewGroup.isOutPageRange(page)) {
                    if (!viewGroup.isOutWillLoadPageRange(page)) {
                        // LoadImageThread runs on app.tpe, the shared pool that the fill tasks
                        // also use.
                        app.tpe.execute(new LoadImageThread(page, msg.arg2));
                    }
                }
                break;
            case DalvonixApp.SHOW_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                // A null bitmap puts the slot back into its loading state instead of hiding it.
                onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
                break;
            case DalvonixApp.HIDE_IMAGE:
                onHideImage(msg.arg1, msg.arg2);
                break;
            }
        }
    };
    /**
     * Set only when the user confirms leaving, either in the exit dialog or in the no-network
     * dialog. finish() closes the database and really finishes only while this is true.
     */
    private boolean isflinish = false;
    /**
     * Slot j of a page view uses imageViewIds[j] and progressBarIds[j]. Both arrays have four
     * entries, one for each item on a page.
     */
    static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
    static final int[] progressBarIds = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
    // 状态: 1最新 2搜索 3收藏 4历史 5分类
    Handler handler = new Handler() {
        // Shows the no-data dialog that fits the current status, then posts HIDE_DIALOG two
        // seconds later to close it. Launcher and category share the NO_DATA dialog.
        @Override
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
                // The delayed message closes the dialog after 2000 ms. Without it the dialog stays
                // on screen.
                Message m = handler.obtainMessage();
                m.what = DalvonixApp.HIDE_DIALOG;
                handler.sendMessageDelayed(m, 2000);
                break;
            case DalvonixApp.HIDE_DIALOG:
                switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    // Closing the no-data message for launcher, category, favorites or history
                    // also flips the ViewFlipper to its next child. Search keeps its view and
                    // refocuses searchtext instead.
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

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the inner classes and worker runnables that need a Context.
        context = this;
        // GA
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", this);
        // The application object holds the status, current URL, URL type, thread pool and database
        // that every part of this screen goes through.
        app = (DalvonixApp) getApplication();
        // Window features must be requested before setContentView, so the no-title and full-screen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wallpaperbox);
        // initView must run before changeAppStatus, which reads searchtext and the sort buttons.
        // initMainView must set viewGroup before any page is loaded.
        initView();
        initAdView();
        initAnimation();
        initMainView();
        // Launch goes through the same status switch as every later change. This sets the default
        // URL and calls startJob.
        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
    }

    private void changeAppStatus(int status) {
        // An empty search only shows a toast and keeps the current status.
        if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
            tolMessage(getString(R.string.input_not_null));
            return;
        }
        if (app.getStatus() != status) { // 如果状态不同,改变appStatus
            app.setStatus(status);
        }
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
            // 点击分类列表后,urltype=latest,点击按钮会切换为LATEST
            app.setUrlType(LATEST);
            // Launch always starts from the default listing URL. Only this branch checks the
            // network and starts the background jobs.
            app.setCurrUrl(getString(R.string.default_url));
            startJob();
            break;
        case DalvonixApp.APP_STATUS_SEARCH:
            tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0); // 隐藏软键盘
            // 3 is not one of the three sort button ids, so buttonCheck takes its default branch
            // and clears every highlight. Search, favorites and history use no sort order.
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
            // The category branch leaves the highlight alone because its callers set it before
            // calling.
            new LoadPageCountTask().execute(0);
            break;
        }
    }

    private void startJob() {
        // 检查网络
        ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no active network a dialog appears whose only button sets isflinish and finishes,
        // so finish() skips its own confirmation.
        if (connec.getActiveNetworkInfo() == null) {
            new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isflinish = true;
                            finish();
                        }
                    }).show();
        } else {
            tracker.dispatch();
            CacheFileMonitorTimer task = new CacheFileMonitorTimer();
            // The cache check runs every 60 seconds, starting one minute after launch.
            timer.schedule(task, 60000, 60000);
            // The page count and the app properties load in parallel. The first fills the pager;
            // the second only stores share text and may post a notification.
            new LoadPageCountTask().execute(0);
            new InitAppTask().execute(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends any pending analytics events before the tracker stops.
        tracker.dispatch();
        tracker.stop();
        AWLog.i("onDestory...");
        // Cancelling stops the repeating cache check, whose Timer thread would otherwise keep
        // running after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Rebuilds the pager around a 1-based page. The old views are dropped, and addChild(page - 1)
     * inflates three views tagged page - 1, page and page + 1. For page 1 these are pages 0, 1 and
     * 2.
     */
    void jumpToPage(int page) {
        viewGroup.initPage(page - 1, pageCount);
        viewGroup.removeAllViews();
        addChild(page - 1);
        // jumpToScreen takes the 1-based page, while initPage and addChild get page - 1.
        viewGroup.jumpToScreen(page);
    }

    /**
     * Turns a slot that has no item into an empty cell: the placeholder background is cleared and
     * the spinner is hidden.
     */
    private void onHideImage(int page, int position) {
        // Views are found by the tags setImageTag gives them, e.g. "2_3_off" and "pb_2_3_off" for
        // page 2, slot 3. Once a slot shows an image its tag ends in "_on", and it is no longer
        // found here.
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
        // Returns quietly when the page view has been recycled to another number or the slot
        // already shows an image.
        if (imageview == null || pbview == null) {
            return;
        }
        imageview.setBackgroundDrawable(null);
        pbview.setVisibility(View.GONE);
    }

    /**
     * With a bitmap, the spinner hides and the view is retagged "_on", so FillViewTask skips the
     * slot and later show or hide messages no longer reach it. A null bitmap clears the image and
     * leaves the spinner, which is the loading state.
     */
    private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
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

    // ----------------------------------菜单----------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Six items are added in order, each with an alphabetic shortcut letter.
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details)
                .setAlphabeticShortcut('I');
        menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
                .setAlphabeticShortcut('A');
        menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search)
                .setAlphabeticShortcut('Q');
        menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload)
                .setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share)
                .setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
                .setAlphabeticShortcut('P');
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_INFO:
            Intent i = new Intent(this, FeedBack.class);
            startActivity(i);
            return true;
        case MENU_APP:
            // Views a market: search URI through ACTION_VIEW, which a store app on the device must
            // handle.
            Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            return true;
        case MENU_SEARCH:
            // The search bar is shown, and the page label, menu toggle and menu panel are hidden
            // so they do not overlap it.
            searchview.setVisibility(View.VISIBLE);
            if (btn_page.getVisibility() == View.VISIBLE)
                btn_page.setVisibility(View.GONE);
            if (showmenu.getVisibility() == View.VISIBLE)
                showmenu.setVisibility(View.GONE);
            if (view_menus.getVisibility() == View.VISIBLE)
                view_menus.setVisibility(View.GONE);
            return true;
        case MENU_UPLOAD:
            // Breaks instead of returning, so after the dialog is shown the result comes from the
            // superclass.
            showDialog(UPLOAD_DIALOG);
            break;
        case MENU_PREFERENCES:
            it = new Intent(this, SettingActivity.class);
            startActivity(it);
            return true;
        case MENU_SHARE:
            // The share text comes from the properties that InitAppTask loads, so sharing does
            // nothing until that task has stored a title.
            if (StringUtil.isNotNull(app.getShare_app_title())) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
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
     * Posts a download request for one slot after time ms. imageHandler checks the page ranges
     * when the request arrives, so requests for pages swiped away meanwhile are dropped. The
     * current page uses 0 and its neighbours 500 to 2000, so the visible thumbnails come first.
     */
    private void willLoadImage(int page, int posi, int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }

    // 菜单动画
    public void initAnimation() {
        // Fade-in shows the menu panel and fade-out hides it. The listeners swap the panel with
        // the menu toggle and page label, so only one of the two sets is visible at a time.
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The toggle and page label hide as the fade starts; the panel itself becomes
                // visible when the fade ends.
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
                // The visibility check makes a fade-out on an already hidden panel do nothing.
                // scrollToNext and scrollToPrev also check before starting it.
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
            // Starts loading categories and flips to the next ViewFlipper child at once. The task
            // shows the lists already held before it fetches anything.
            new LoadCategorysTask().execute(true);
            viewFlipper.showNext();
            break;
        case R.id.latest:
            // Each sort button highlights itself, stores its URL type and reloads the page count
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
            // Picker rows are 0-based while pages start at 1, so row 0 jumps to page 1.
            new AlertDialog.Builder(this).setTitle(R.string.page_num)
                    .setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

    public void tolMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** 初始化页面 **/
    private void initView() {
        // Wires every clickable view to onClick and keeps the references that buttonCheck, the
        // menu animations and the category list use.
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
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Flips back before loading. The group and child indices address the static
                // category lists, which LoadCategorysTask keeps index-aligned with the adapter.
                viewFlipper.showNext();
                DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
                // Two entries are matched by title and open the local favorites or history lists
                // instead of a remote URL.
                if ("Favorites".equals(ac.getTitle())) {
                    changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
                } else if ("History".equals(ac.getTitle())) {
                    changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
                } else {
                    // A remote category replaces the current URL and resets the sort to latest,
                    // with the matching button highlighted.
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
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Gallery positions match the list's group indices because both come from
                // categoryTag. Selecting a gallery item therefore selects the same group in the
                // list.
                view.setBackgroundResource(R.drawable.button_all_radius_unselect);
                catelist.setSelectedGroup(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Highlights one of the three segment buttons with its selected drawable and white text, and
     * gives the other two unselected drawables and black text. Any other id clears all three.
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

    @Override
    public void finish() {
        // Every finish() call, including the one Back triggers, first asks for confirmation. The
        // dialog's OK sets isflinish and calls finish() again, which then closes the database
        // helper before finishing.
        if (isflinish) {
            // The database helper is closed only on a confirmed exit.
            app.getDb().dbHelper.close();
            super.finish();
        } else {
            showDialog(FLINISH_APP);
        }
    }

    public void initAdView() {
        // The ad configuration is kept for 1000 * 60 * 5 = 300000 ms, five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        float DENSITY = this.getResources().getDisplayMetrics().density;
        // Converts a 320 x 52 dp banner to pixels, rounding by adding 0.5. At density 1.5, 320 dp
        // becomes 480 px, and 52 dp becomes 78.5, truncated to 78.
        int width = (int) (320 * DENSITY + 0.5f);
        int height = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 使adWhirlLayout在底
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); // 将adWhirlLayout置于中部
        // The banner is added to the root layout in code and pinned to the bottom centre.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id, the first time showDialog uses that id. The dialog fields keep those
        // instances so they can be dismissed later.
        Dialog dialog = null;
        switch (id) {
        case ALERT_LOAD_DATA:
            dialog_load_data = new ProgressDialog(this);
            dialog_load_data.setMessage(getString(R.string.load_data));
            dialog_load_data.setIndeterminate(true);
            // Back can cancel the load dialog, so LoadPageCountTask dismisses it only when it is
            // still showing.
            dialog_load_data.setCancelable(true);
            dialog = dialog_load_data;
            break;
        case NO_DATA:
            dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
            dialog = dialog_no_data;
            break;
        case FLINISH_APP:
            dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
                    .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isflinish = true;
                            finish();
                        }
                    }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            break;
        case NO_SEARCH_DATA:
            dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
            dialog = dialog_no_search_data;
            break;
        case NO_FAVORITE_DATA:
            dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
            dialog = dialog_no_favorite_data;
            break;
        case NO_HISTORY_DATA:
            dialog_no_history_data = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
            dialog = dialog_no_history_data;
            break;
        // Confirming the upload notice opens UploadActivity; cancelling just closes the dialog.
        case UPLOAD_DIALOG:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
                    .setMessage(R.string.upload_licensed)
                    .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent(context, UploadActivity.class);
                            startActivity(it);
                        }
                    }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            break;
        }
        return dialog;
    }

    private void initMainView() {
        viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);
    }

    /**
     * Inflates three four-slot page views for pages page, page + 1 and page + 2, added in that
     * order as children 0, 1 and 2.
     */
    public void addChild(int page) {
        for (int i = page; i < page + 3; i++) {
            // Each view comes from the images_4 layout, which holds the four slots named in
            // imageViewIds.
            View view = View.inflate(this, R.layout.images_4, null);
            setImageTag(view, i);
            viewGroup.addView(view);
        }
    }

    /**
     * Resets a page view to the loading state for another page number. The view tag becomes "view"
     * plus the page. Each slot j gets the placeholder background, no bitmap, the tag page_j_off
     * and a visible spinner tagged pb_page_j_off. For page 5, slot 2 is tagged "5_2_off".
     */
    private void setImageTag(View view, int page) {
        view.setTag("view" + page);
        for (int j = 0; j < imageViewIds.length; j++) {
            ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
            img.setBackgroundResource(R.drawable.imageback); // 设置背景图，用于提示没有图片加载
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

    /**
     * Retags all three children as page - 1, page and page + 1, then fills them. The second
     * argument of each checkPageFill call is the download delay in ms, and the current page goes
     * first.
     */
    @Override
    public void quickScreen(int page, int position) {
        btn_page.setText(page + "/" + pageCount);
        // With this ordering, child 0 is the page before, child 1 the current page and child 2 the
        // page after.
        setImageTag(viewGroup.getChildAt(0), (page - 1));
        setImageTag(viewGroup.getChildAt(1), page);
        setImageTag(viewGroup.getChildAt(2), (page + 1));
        checkPageFill(page, 0);
        checkPageFill((page - 1), 1000);
        checkPageFill((page + 1), 500);
    }

    @Override
    public void scrollToNext(int page, int position) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        AWLog.i("page:" + page + ">>isNext");
        // Swiping hides an open menu panel.
        if (view_menus.getVisibility() == View.VISIBLE) {
            view_menus.startAnimation(fade_out);
        }
        btn_page.setText(page + "/" + pageCount);
        // Recycles the leftmost child to the right end as the new next page, keeping the children
        // ordered previous, current, next. Moving to page 4, the view that held page 2 is retagged
        // as page 5.
        View view = viewGroup.getChildAt(0);
        setImageTag(view, (page + 1));
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        // The current page is filled with no download delay and its neighbours later. Slots
        // already showing an image are tagged "_on" and are skipped.
        checkPageFill(page, 0);
        checkPageFill((page - 1), 2000);
        checkPageFill((page + 1), 1000);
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
        // Mirror of scrollToNext: the rightmost child moves to the front as the new previous page.
        // Moving back to page 4, the view that held page 6 is retagged as page 3.
        View view = viewGroup.getChildAt(2);
        setImageTag(view, (page - 1));
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        checkPageFill(page, 0);
        checkPageFill((page - 1), 1000);
        checkPageFill((page + 1), 2000);
    }

    @Override
    public void onSingleTapUp(MotionEvent e, int page) {
        // Stays -1 for any status not listed below, so no photo screen opens.
        int position = -1;
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:
            // For remote listings a tap counts only when the page's listing is cached under
            // app.currURL(page) and the slot that get4Position derives from the tap coordinates
            // holds an item. With 3 items, a tap resolving to slot 3 is ignored.
            if (DalvonixApp.cache.containsKey(app.currURL(page))) {
                ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
                if (beans == null || beans.size() <= 0)
                    return;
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
            // createCurrPageData supplies this page's local entries, and a tap on a slot past them
            // is ignored.
            List<String> data = app.createCurrPageData(page);
            position = DalvonixTools.get4Position(e.getX(), e.getY());
            if (position >= data.size()) {
                return;
            }
            break;
        }
        if (position >= 0) {
            // PhotoActivity receives the 0-based slot, the page count and the 1-based page.
            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("position", position);
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", page);
            startActivity(i);
        }
    }

    // 检查当前页是否加载
    void checkPageFill(int page, int time) {
        // Skips pages the pager reports as out of range. time is not a delay for this call; it is
        // passed on as the delay for each thumbnail download the fill schedules.
        if (!viewGroup.isOutPageRange(page)) {
            switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                fetchRemote(page, time);
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                // Guards against a neighbour past the last local page, e.g. page 4 when pageCount
                // is 3.
                if (page > pageCount) {
                    break;
                }
                List<String> data = app.createCurrPageData(page);
                // Local fills run on the same pool, and the page's data list is taken on the UI
                // thread before queueing.
                app.tpe.execute(new FillViewWithLocalDataTask(page, data, time));
                break;
            }
        }
    }

    // 远程端获取图片
    private void fetchRemote(int page, int time) {
        // A null listing means the page has not been fetched. In that case all four slots go to
        // the loading state and LoadImageListThread fetches the listing; otherwise FillViewTask
        // fills from it.
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        if (beans == null) {
            for (int i = 0; i < 4; i++) { // 为空时显示loading
                onShowImage(page, i, true, null);
            }
            app.tpe.execute(new LoadImageListThread(page, time));
        } else {
            app.tpe.execute(new FillViewTask(page, beans, time));
        }
    }

    /**
     * Both helpers may run on pool threads. They hand the work to imageHandler, which runs on the
     * UI thread where views can be changed.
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
     * Fills one page from a fetched listing. Each listed slot gets its thumbnail from readImage
     * or, when that yields null, a loading state and a delayed download. Slots past the end of the
     * listing are hidden.
     */
    class FillViewTask implements Runnable {
        private int page;
        private ArrayList<DalvonixWallpaper> beans;
        private int time;
        /**
         * Records which of the four slots already showed an image when the task was built.
         */
        private boolean[] shown = new boolean[4];

        public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
            this.page = page;
            this.beans = beans;
            this.time = time;
            // Built on the UI thread, so the view tree is read here and not in run().
            for (int i = 0; i < 4; i++) {
                shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < 4; i++) {
                // A listing of 3 items fills slots 0 to 2 and hides slot 3.
                if (i < beans.size()) {
                    if (!shown[i]) {
                        // A null result leaves the spinner showing, and the slot gets a download
                        // after time ms through imageHandler.
                        Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
                        if (bitmap == null) {
                            handlerShowImage(page, i, null);
                            willLoadImage(page, i, time); // 加载图片延时加载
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
     * Same fill for favorites and history, whose items are plain image URLs rather than wallpaper
     * objects.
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
            for (int i = 0; i < 4; i++) {
                shown[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < 4; i++) {
                if (i < beans.size()) {
                    if (!shown[i]) {
                        String url = beans.get(i);
                        // The URL is rewritten with reDoUrl and "s240" exactly as LoadImageThread
                        // does, so readImage here and cacheImage there resolve the same URL.
                        url = StringUtil.reDoUrl(url, "s240");
                        Bitmap bitmap = DalvonixTools.readImage(context, url);
                        if (bitmap == null) {
                            handlerShowImage(page, i, null);
                            willLoadImage(page, i, time); // 加载图片延时加载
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
     * Fetches one thumbnail on a pool thread and posts it to its slot, unless the page left the
     * load range during the fetch.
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
            // Checked again on the worker, since the pool may start the task well after it was
            // queued.
            if (viewGroup.isOutWillLoadPageRange(page))
                return;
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
                // The flat index is (page - 1) * 4 + position. Page 2, slot 1 is index 5, which
                // needs at least 6 photos.
                if (local == null || (page - 1) * 4 + position >= local.size())
                    return;
                url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
                break;
            }
            // runUrls holds the URLs being fetched right now, so a second request for the same
            // thumbnail while one is running is dropped instead of fetching twice.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                // cacheImage runs on this worker thread. The URL leaves runUrls once it returns,
                // whether or not a bitmap came back.
                Bitmap bitmap = DalvonixTools.cacheImage(context, url);
                DalvonixApp.runUrls.remove(url);
                if (bitmap != null) {
                    // A bitmap for a page swiped away is recycled at once to free its memory
                    // instead of being posted.
                    if (viewGroup.isOutWillLoadPageRange(page)) {
                        bitmap.recycle();
                    } else {
                        handlerShowImage(page, position, bitmap);
                    }
                }

            }
        }
    };

    /**
     * Fetches a page's listing and caches it by URL in the shared map. It then schedules a delayed
     * download for each listed slot and hides the rest. A null or empty result caches nothing and
     * leaves the slots loading.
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
            // Another worker is already fetching this listing, so this one returns and leaves the
            // slots to that worker's result.
            if (DalvonixApp.runUrls.contains(url))
                return;
            DalvonixApp.runUrls.add(url);
            // GetImageList runs on this pool thread, and the URL is removed from runUrls when it
            // returns, successful or not.
            ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
            DalvonixApp.runUrls.remove(url);
            if (result != null && result.size() > 0) {
                // Keyed by app.currURL(page), the same key onSingleTapUp looks up to decide
                // whether a tap opens a photo.
                DalvonixApp.cache.put(url, result);
                for (int i = 0; i < 4; i++) {
                    if (i < result.size()) {
                        // The delay from checkPageFill arrives here, so the current page's slots
                        // download before its neighbours' slots.
                        willLoadImage(page, i, time); // 加载图片延时加载
                    } else {
                        handlerHideImage(page, i);
                    }
                }
            }
        }
    }

    /**
     * Works out pageCount for the current status, builds the picker labels and rebuilds the pager
     * at page 1, or signals that there is no data. The progress dialog shows for the whole run.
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
                // Remote page counts are cached under the listing's first URL, from currURL(0).
                String url = app.currURL(0);
                if (DalvonixApp.pageCache.containsKey(url)) {
                    pageCount = DalvonixApp.pageCache.get(url);
                } else {
                    pageCount = DataCenter.LoadPageCount(url);
                    // Only positive counts are cached, so a failed or empty count is requested
                    // again next time.
                    if (pageCount > 0) {
                        DalvonixApp.pageCache.put(url, pageCount);
                    }
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                // Favorites and history both come from showPhoto, keyed by the status.
                ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
                if (localTemp != null && localTemp.size() > 0) {
                    app.setLocalPhotos(localTemp);
                    // Rounds up to whole pages of four: 9 photos give (8 / 4) + 1 = 3 pages, and 8
                    // photos give (7 / 4) + 1 = 2.
                    pageCount = ((localTemp.size() - 1) / 4) + 1;
                } else {
                    pageCount = 0;
                }
                break;
            }
            if (pageCount > 0) {
                // Rebuilt for each positive count, so the picker lists exactly pageCount rows.
                pagenum = new String[pageCount];
                String page = getString(R.string.page);
                for (int i = 0; i < pageCount; i++) {
                    pagenum[i] = page + " " + (i + 1);
                }
                // The pager must be rebuilt on the UI thread, so the first page is shown from
                // onProgressUpdate rather than here.
                publishProgress(0);
            } else {
                // The no-data path goes through handler, which shows the dialog on the UI thread.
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
            // Dismissed only if still showing, since the user may have cancelled it with Back.
            if (dialog_load_data != null && dialog_load_data.isShowing()) {
                dialog_load_data.dismiss();
            }
        }
    }

    /***************************************************************************
     * 初始化程序，推荐应用提示
     * 
     */
    private class InitAppTask extends AsyncTask<Integer, String, Integer> {

        /**
         * Possible outcomes of doInBackground. onPostExecute posts a notification only for
         * NEED_INSTALL and NEED_UPDATE.
         */
        static final int ALREADY_INSTALL = 1;
        static final int NEED_UPDATE = 2;
        static final int NEED_INSTALL = 3;
        static final int NET_ERROR = 4;
        static final int NO_ALERT = 5;

        @Override
        protected Integer doInBackground(Integer... params) {
            tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
            HttpUtils.requestXML("http://api.example/status.php");
            DalvonixProp result = DataCenter.loadAppProp();
            int flag = 0;
            // A null property load counts as a network error, and no share text is stored.
            if (result == null) {
                flag = NET_ERROR;
            } else {
                // Stores the properties, plus the share title and description that the Share menu
                // item reads later.
                app.setProp(result);
                app.setShare_app_title(result.getShare_app_title());
                app.setShare_app_description(result.getShare_app_description());
                // ************************** 推荐下载alert提示 START ******************//
                if (result.getRecoment_alert_time() <= 0) {
                    flag = NO_ALERT;
                } else {
                    // 先存alert图标
                    Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
                            result.getRecommend_app_icon());
                    // The recommended app's icon is cached first, because onPostExecute reads it
                    // back from the category image cache for the notification. No icon means no
                    // alert.
                    if (bitmap == null) {
                        flag = NET_ERROR;
                    } else {
                        try {
                            // Waits the alert time, in seconds, on this worker before checking.
                            // For example, 10 gives 10000 ms.
                            Thread.sleep(result.getRecoment_alert_time() * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, and that is what selects NEED_INSTALL.
                            getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
                            flag = ALREADY_INSTALL;
                        } catch (PackageManager.NameNotFoundException e) {
                            AWLog.e("has not this app");
                            flag = NEED_INSTALL;
                        }
                    }
                }
                // ************************** 推荐下载alert提示 END ******************//
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The other outcomes only write a log line.
            switch (result) {
            case NEED_UPDATE:
            case NEED_INSTALL:
                tracker.trackPageView("/viewAlertView");
                DalvonixProp prop = app.getProp();
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Builds a notification with a custom layout showing the recommended app's icon,
                // title and description. It clears itself when tapped.
                Notification notification = new Notification(R.drawable.icon_alert,
                        prop.getRecommend_app_title(), System.currentTimeMillis());
                notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
                notification.contentView.setImageViewBitmap(R.id.notify_icon,
                        DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
                notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
                notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // A tap opens the store details page for the recommended package. The referrer is
                // percent-encoded: %3D stands for = and %26 for &.
                StringBuffer sb = new StringBuffer(
                        "http://market.android.com/details?id=");
                sb.append(prop.getRecommend_app());
                sb.append("&referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME).append(
                        "%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);
                notification.contentIntent = contentIntent;
                // The layout id doubles as the notification id, so a later alert replaces an
                // earlier one instead of adding another.
                nm.notify(R.layout.notification, notification);
                break;
            case NO_ALERT:
                AWLog.i("NO ALERT");
                break;
            case ALREADY_INSTALL:
                AWLog.i("Alert already intall");
                // 不提示
                break;
            case NET_ERROR:
                AWLog.i("Alert NET err");
                break;
            }
        }
    }

    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Progress codes for onProgressUpdate: show the current lists, show the merged lists, or
         * refresh after a cover image loads.
         */
        public final int SHOW_DEFAULT_CATEGORY = 0;
        public final int SHOW_CATEGORY = 1;
        public final int SHOW_CATEGORY_IMAGE = 2;
        private ArrayList<String> tags;
        private ArrayList<ArrayList<DalvonixCategory>> childs;

        @Override
        protected void onPreExecute() {
            // The spinner stays until SHOW_CATEGORY or the end of the task, whichever comes first.
            press_load_category.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            press_load_category.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Shows whatever lists are already held before any network work. onProgressUpdate
            // breaks out of its switch for this code and rebuilds the list adapter.
            publishProgress(SHOW_DEFAULT_CATEGORY);
            // With more than one section already held, the task stops here and fetches nothing.
            if (DalvonixApp.categoryTag.size() > 1) {
                return true;
            } else {
                ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
                // A failed or empty fetch leaves the lists that were shown at the start.
                if (datas == null || datas.size() <= 0) {
                    return true;
                }
                // tags holds each section once, and childs.get(i) holds the
                // categories of section i. Both lists must stay index-aligned, as the list adapter
                // and the gallery selection rely on it. They are copies that replace the static
                // lists the adapter shows on the UI thread (SHOW_CATEGORY).
                tags = new ArrayList<String>(DalvonixApp.categoryTag);
                childs = new ArrayList<ArrayList<DalvonixCategory>>();
                for (ArrayList<DalvonixCategory> list : DalvonixApp.categoryChild) {
                    childs.add(new ArrayList<DalvonixCategory>(list));
                }
                // Merge example: held sections [A] and fetched items in sections A, B, A give tags
                // [A, B]. childs[0] gets two new entries appended, and a new childs[1] holds one.
                for (DalvonixCategory ac : datas) {
                    String section = ac.getSection();
                    if (!tags.contains(section)) { // 判断父分类是否加入
                        tags.add(section);
                    }
                    int posi = tags.indexOf(section);
                    ArrayList<DalvonixCategory> cates;
                    if (posi < childs.size()) {
                        cates = childs.get(posi);
                    } else {
                        cates = new ArrayList<DalvonixCategory>();
                        childs.add(cates);
                    }
                    cates.add(ac);
                }
                // The merged copies replace the shared lists on the UI thread before the cover
                // images load, so the list shows titles first.
                publishProgress(SHOW_CATEGORY);
                Bitmap bitmap;
                for (int i = 0; i < childs.size(); i++) {
                    ArrayList<DalvonixCategory> acs = childs.get(i);
                    for (int j = 0; j < acs.size(); j++) {
                        DalvonixCategory ac = acs.get(j);
                        // 如果是favorites或者history跳过
                        if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
                            continue;
                        }
                        // 先存封面图
                        String url = ac.getCover();
                        // Covers are cached one by one. The copied lists hold the same category
                        // objects as the shown lists, so each bitmap set here is already visible
                        // to the adapter, and a notifyDataSetChanged redraw is enough.
                        bitmap = DalvonixTools.cacheCategoryImage(context, url);
                        if (bitmap != null) {
                            ac.setBitmap(bitmap);
                            // One progress update per cover loaded, each refreshing the list.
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
                break;
            case SHOW_CATEGORY:
                // Hides the spinner early; the task keeps running to fetch covers.
                press_load_category.setVisibility(View.GONE);
                // Both shared lists are cleared and refilled together on the UI thread, so the
                // adapter never sees one replaced without the other.
                DalvonixApp.categoryTag.clear();
                DalvonixApp.categoryTag.addAll(tags);
                DalvonixApp.categoryChild.clear();
                DalvonixApp.categoryChild.addAll(childs);
                galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
                // The gallery is shown only when there are more than two sections; otherwise it is
                // hidden.
                if (DalvonixApp.categoryTag.size() > 2) {
                    categallery.setAdapter(galleryAdapter);
                } else {
                    categallery.setVisibility(View.GONE);
                }
                break;
            case SHOW_CATEGORY_IMAGE:
                // Returns before the adapter rebuild below, keeping the current adapter and its
                // expanded groups.
                myAdapter.notifyDataSetChanged();
                return;
            default:
                return;
            }
            // Reached for SHOW_DEFAULT_CATEGORY and SHOW_CATEGORY: a new adapter over the shared
            // lists, with every group expanded.
            myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
            catelist.setAdapter(myAdapter);
            for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
                catelist.expandGroup(i);
            }
        }
    }

    /**
     * Runs every minute on the Timer thread and trims thumbnails kept in the app's private files.
     * Once more than 10 files lack the "cate_" prefix, every such file is deleted. Category images
     * named with that prefix stay.
     */
    class CacheFileMonitorTimer extends TimerTask {
        @Override
        public void run() {
            // fileList() names the files in the app's private files directory, the same place
            // SettingActivity clears.
            String[] files = fileList();
            if (files == null || files.length <= 0) {
                return;
            }
            AWLog.i("curr cache file count :" + files.length);
            int count = 0;
            for (String s : files) {
                if (!s.startsWith("cate_")) { // 不是分类图片
                    count++;
                }
            }
            // For example, 11 non-category files means all 11 are deleted, while 10 means none
            // are.
            if (count > 10) { // 缓存超过10文件开始删除
                for (String s : files) {
                    if (!s.startsWith("cate_")) { // 不是分类图片
                        // Both status branches delete the file. The status only matters in that
                        // any status outside these five deletes nothing.
                        switch (app.getStatus()) {
                        case DalvonixApp.APP_STATUS_LAUNCHER:
                        case DalvonixApp.APP_STATUS_SEARCH:
                        case DalvonixApp.APP_STATUS_CATEGORY:
                            deleteFile(s);
                            break;
                        case DalvonixApp.APP_STATUS_FAVORITE:
                        case DalvonixApp.APP_STATUS_HISTORY:
                            deleteFile(s);
                            break;
                        }
                    }
                }
            }
        }
    }
}
