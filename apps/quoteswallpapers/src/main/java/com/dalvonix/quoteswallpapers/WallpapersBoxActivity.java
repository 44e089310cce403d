/*
 * Shows wallpaper thumbnails four to a page in a pager that keeps three page views (previous,
 * current, next). The pages come either from remote listings (launch, sort order, category,
 * search) or from local favorites and history lists, and the activity also runs a category drawer,
 * a startup configuration check and a periodic cache trim. changeAppStatus stores the mode in the
 * application object, then LoadPageCountTask sets pageCount and builds the pager. The pager's
 * screen callbacks retag the recycled views and call checkPageFill. Listing and image work runs on
 * app.tpe or in AsyncTasks and returns through imageHandler, which finds each slot by its string
 * tag.
 */
package com.dalvonix.quoteswallpapers;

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
import com.dalvonix.quoteswallpapers.adapter.MyAdapter;
import com.dalvonix.quoteswallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.quoteswallpapers.data.DalvonixCategory;
import com.dalvonix.quoteswallpapers.data.DalvonixProp;
import com.dalvonix.quoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.quoteswallpapers.ui.MyViewGroup;
import com.dalvonix.quoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;
import com.dalvonix.quoteswallpapers.util.HttpUtils;
import com.dalvonix.quoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for every button wired in initView, and as the screen listener of the
 * pager, so pager moves arrive in scrollToNext, scrollToPrev, quickScreen and onSingleTapUp.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
        OnScreenChangeListener {

    /**
     * Listing orders handed to app.setUrlType by the three sort buttons; LATEST is also set on
     * launch and whenever a category is picked, so each new listing starts in that order.
     */
    private static final String POPULAR = "_POPULAR";
    private static final String RANDOM = "_RANDOM";
    private static final String LATEST = "_LATEST";

    private TextView btn_page;
    private TextView latestbutton, popularbutton, randombutton;
    private ImageButton searchbutton;
    private ImageView showmenu;
    private ViewFlipper viewFlipper;
    private RelativeLayout searchview;
    private LinearLayout view_menus;

    private ExpandableListView catelist;
    private Gallery categallery;

    private ProgressBar press_load_category;

    /**
     * Static, so it always points at the search box of the most recently created instance;
     * changeAppStatus reads it both directly and through the class name.
     */
    public static EditText searchtext;
    private MyGalleryAdapter galleryAdapter;
    private MyAdapter myAdapter;

    /**
     * Application object holding the shared mode (status), the current URL and URL type, the local
     * photo list, the database and the executor app.tpe that runs every image task here.
     */
    private DalvonixApp app;
    private Context context;
    GoogleAnalyticsTracker tracker;
    /** 更多其它,查找,分享,设置 菜单选项 */
    private static final int MENU_INFO = Menu.FIRST;
    /**
     * The ids are not in declaration order (PREFERENCES is FIRST + 3), but the menu shows the
     * items in the order onCreateOptionsMenu adds them, because all use group 0 and order 0.
     */
    private static final int MENU_APP = Menu.FIRST + 1;
    private static final int MENU_SEARCH = Menu.FIRST + 2;
    private static final int MENU_UPLOAD = Menu.FIRST + 4;
    private static final int MENU_SHARE = Menu.FIRST + 5;
    private static final int MENU_PREFERENCES = Menu.FIRST + 3;
    /**
     * Shares the onCreateDialog switch with the ids below, so it must stay distinct from 1 to 6.
     */
    private static final int UPLOAD_DIALOG = 7;

    public static final int ALERT_LOAD_DATA = 1;
    public static final int NO_DATA = 2;
    /**
     * Used both as a dialog id (the exit confirmation) and as a message code for handler, where it
     * means a listing came back empty.
     */
    public static final int FLINISH_APP = 3;
    public static final int NO_SEARCH_DATA = 4;
    public static final int NO_FAVORITE_DATA = 5;
    public static final int NO_HISTORY_DATA = 6;

    /**
     * Filled in by onCreateDialog the first time each dialog is shown and null before then;
     * handler checks for null before dismissing.
     */
    public AlertDialog dialog_no_data;
    public AlertDialog dialog_no_search_data;
    public AlertDialog dialog_no_favorite_data;
    public AlertDialog dialog_no_history_data;
    public ProgressDialog dialog_load_data;

    /**
     * Number of four-item pages in the current listing. It is set on the background thread of
     * LoadPageCountTask and is 0 when a local list is empty or the remote count fails.
     */
    public int pageCount;

    public GestureDetector mGestureDetector;

    /**
     * Labels for the page picker opened from btn_page, one per page ("Page 1" and so on); rebuilt
     * each time a positive page count loads.
     */
    private String[] pagenum;
    /**
     * Pager whose three children are, in order, the views for the previous, current and next page;
     * the scroll callbacks rotate and retag them rather than inflating new ones.
     */
    MyViewGroup viewGroup;
    public RelativeLayout view1, view2;

    /**
     * Runs CacheFileMonitorTimer once startJob schedules it, and is cancelled in onDestroy.
     */
    Timer timer = new Timer();

    public Animation fade_in, fade_out;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        tracker = GoogleAnalyticsTracker.getInstance();
        // The tracker is started here and stopped in onDestroy; startJob and onDestroy dispatch
        // its queued events.
        tracker.start("UA-XXXXXXXX-X", this);
        app = (DalvonixApp) this.getApplication();
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wallpaperbox);
        // The order matters: initAdView looks up the root layout, and initMainView must set
        // viewGroup before changeAppStatus starts the tasks that end in jumpToPage.
        initView();
        initAdView();
        initAnimation();
        initMainView();
        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
    }

    /**
     * Stores the new mode in app and starts the load that matches it; all later tasks and fills
     * read app.getStatus(), so the status must be set before any of them run.
     */
    private void changeAppStatus(int status) {

        // An empty query only shows a toast, before the status changes.
        if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
            // Returns before the status is stored, so the previous mode and its listing stay in
            // effect.
            tolMessage(getString(R.string.input_not_null));
            return;
        }
        if (app.getStatus() != status) {
            app.setStatus(status);
        }

        switch (app.getStatus()) {

            case DalvonixApp.APP_STATUS_LAUNCHER: // default
                // 初始化的时候调用
                app.setUrlType(LATEST);
                app.setCurrUrl(getString(R.string.default_url));
                startJob();// 调用
                break;
            case DalvonixApp.APP_STATUS_SEARCH: // search
                if (WallpapersBoxActivity.searchtext.getText().length() == 0) {
                    tolMessage(getString(R.string.input_not_null));
                } else {
                    // Records the query, hides the soft keyboard and, since 3 matches none of the
                    // generated R.id button values, clears the highlight on all three sort buttons
                    // before reloading page counts.
                    tracker.trackEvent("Clicks", "Search",
                            searchtext.getText().toString(), 0);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            WallpapersBoxActivity.searchtext
                                    .getApplicationWindowToken(), 0);
                    buttonCheck(3);

                    new LoadPageCountTask().execute(0);
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE: // favorites
                // Local lists have no sort order, so all three sort buttons are shown unselected.
                buttonCheck(3);
                new LoadPageCountTask().execute(0);
                break;
            case DalvonixApp.APP_STATUS_HISTORY: // history
                buttonCheck(3);
                new LoadPageCountTask().execute(0);
                break;
            case DalvonixApp.APP_STATUS_CATEGORY: // category / tags
                // 读去总页数
                new LoadPageCountTask().execute(0);
                break;
            default:
                break;
        }

    }

    /**
     * With no active network it shows an error whose button closes the activity. Otherwise it
     * sends queued analytics, starts the cache trim every 60 seconds after a first 60-second wait,
     * and starts the page count and the app configuration load.
     */
    private void startJob() {

        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec.getActiveNetworkInfo() == null) {
            new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
                    .setMessage(R.string.net_err)
                    .setPositiveButton(R.string.sure,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Set first so the overridden finish() closes the database and
                                    // really finishes instead of asking for confirmation.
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
        tracker.dispatch();
        tracker.stop();
        AWLog.i("onDestory...");
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Page is 1-based. It rebuilds the pager around it: jumpToPage(3) calls addChild(2), which
     * inflates views tagged for pages 2, 3 and 4, then moves to screen 3.
     */
    void jumpToPage(int page) {

        viewGroup.initPage(page - 1, pageCount);

        viewGroup.removeAllViews();
        addChild(page - 1);
        // 跳转
        viewGroup.jumpToScreen(page);

    }

    /**
     * Lookups use the "_off" tags, so a slot that already shows a bitmap (retagged "_on") is left
     * alone; the slot changes only when both its image and its progress bar are found.
     */
    private void onHideImage(int page, int position) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
                + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup
                .findViewWithTag("pb_" + page + "_" + position + "_off");
        if (imageview != null && pbview != null) {
            imageview.setBackgroundDrawable(null);
            pbview.setVisibility(View.GONE);
        }

    }

    /**
     * With a bitmap it hides the progress bar and retags the image "_on", which makes the fill
     * tasks skip the slot later. With null it only clears the image and leaves the bar spinning.
     */
    private void onShowImage(int page, int position, boolean discolor,
            Bitmap bitmap) {

        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
                + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup
                .findViewWithTag("pb_" + page + "_" + position + "_off");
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
        switch (item.getItemId()) {
            
            case MENU_APP: {
                Uri uri = Uri
                        .parse("market://search?q=pub:ExamplePublisher");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                return true;
            }
            case MENU_INFO: {
                Intent i = new Intent(this, FeedBack.class);
                startActivity(i);
                return true;
            }
            case MENU_SEARCH: {
                // Opening the search bar hides the page label, the menu toggle and the menu panel
                // so they do not overlap it.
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
                return true;
            }
            case MENU_PREFERENCES: {
                Intent it = new Intent(this, SettingActivity.class);
                startActivity(it);
                return true;
            }
            case MENU_SHARE: {
                // The share texts come from InitAppTask, so sharing does nothing until the
                // configuration has loaded.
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
                return true;
            }
            case MENU_UPLOAD: {
                // The dialog's OK button opens UploadActivity.
                showDialog(UPLOAD_DIALOG);
            }
        }
        // Ids not handled above, and the upload item, reach the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues a download request for one slot that imageHandler receives after time milliseconds.
     * The fill code passes 0 for the current page and longer waits for its neighbours so the
     * visible page loads first.
     */
    private void willLoadImage(int page, int posi, int time) {

        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);

    }

    /**
     * Created as a field on the main thread, so its messages run on the UI thread; the worker
     * tasks send to it to touch views safely.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                    int page = msg.arg1;
                    // Checked when the delayed message arrives, because the user may have scrolled
                    // away while it waited; pages the pager reports out of range are dropped
                    // without a download.
                    if (viewGroup.isOutPageRange(page)
                            || viewGroup.isOutWillLoadPageRange(page)) {
                        break;
                    }
                    app.tpe.execute(new LoadImageThread(page, msg.arg2));
                    break;
                case DalvonixApp.SHOW_IMAGE:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // The second argument is true only when no bitmap came back.
                    onShowImage(msg.arg1, msg.arg2, bitmap == null ? true
                            : false, bitmap);
                    break;
                case DalvonixApp.HIDE_IMAGE:
                    onHideImage(msg.arg1, msg.arg2);

            }
        };
    };

    /**
     * Downloads one thumbnail on app.tpe and posts it to imageHandler. Remote modes take the URL
     * from the cached listing for the page, and local modes take it from the page's slice of the
     * local list with the "s240" size token.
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

            // The page may have left the load range between queuing and running.
            if (viewGroup.isOutWillLoadPageRange(page)) {
                return;
            }

            String url = "";
            switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    // A missing listing or a slot past its end leaves url as set above.
                    if (bean != null && position < bean.size()) {
                        url = bean.get(position).thumbnail;
                    }
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    // A load queued for the earlier listing may ask for a slot the local list has not.
                    List<String> local = app.getLocalPhotos();
                    // Example: page 3, slot 2 is index (3 - 1) * 4 + 2 = 10, so the local list
                    // needs at least 11 entries.
                    if (local == null || (page - 1) * 4 + position >= local.size()) {
                        return;
                    }
                    List<String> list = app.createCurrPageData(page);
                    url = StringUtil.reDoUrl(list.get(position), "s240");
                    break;
            }

            // runUrls is shared by every task, so a URL already being fetched elsewhere is not
            // fetched twice; the URL is taken out again once cacheImage returns.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                Bitmap bitmap = DalvonixTools.cacheImage(context, url);
                DalvonixApp.runUrls.remove(url);
                if (bitmap != null) {
                    // If the user scrolled away during the download, the bitmap is recycled rather
                    // than posted to a slot that now belongs to another page.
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
     * fade_in opens the menu panel and fade_out closes it. The listeners check the panel's
     * visibility so they act only on a real change, swapping the menu toggle and page label for
     * the panel and back.
     */
    public void initAnimation() {
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Hides the toggle and page label as the panel starts to appear; the panel itself
                // is made visible only when the animation ends.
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
                // Puts the toggle and page label back once the panel has faded.
                if (view_menus.getVisibility() == View.VISIBLE) {
                    view_menus.setVisibility(View.GONE);
                    showmenu.setVisibility(View.VISIBLE);
                    btn_page.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Dispatches clicks from the views wired in initView by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 主页菜单切换
            case R.id.btn_home: {
                // btn_home and tags both move the flipper to its next child, switching between the
                // pager and the category screen; tags also reloads the categories.
                viewFlipper.showNext();
                break;
            }
            case R.id.tags: {
                new LoadCategorysTask().execute(true);
                viewFlipper.showNext();
                break;
            }

            case R.id.latest:
                // The sort buttons keep the current URL and change only the order, so they re-sort
                // whichever category or default listing is showing.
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
                // The picker lists pagenum, and the chosen index is 0-based, so picking the first
                // label jumps to page 1.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.page_num)
                        .setIcon(R.drawable.book)
                        .setItems(pagenum,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        jumpToPage(which + 1);
                                    }
                                }).show();
                break;
        }

    }

    /**
     * Shows a short toast.
     */
    public void tolMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds the views kept in fields, registers this activity as their click listener, and wires
     * the category list and gallery.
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

            // Flips back to the pager first, then loads the tapped category. Entries titled
            // "Favorites" and "History" switch to the local modes, and any other entry sets its
            // source URL and resets the order to latest.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                viewFlipper.showNext();
                DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(
                        childPosition);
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
                // Returning false leaves the list's own click handling in place.
                return false;
            }
        });

        categallery = (Gallery) findViewById(R.id.categallery);
        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The gallery and the list are both built from DalvonixApp.categoryTag, so a gallery
            // position is also the matching group index in catelist.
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
     * Highlights one of three segments (white text on a selected background) and shows the other
     * two unselected; any other id, such as 3, unselects all three.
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

    /**
     * Gate for finish(): false makes finish() ask for confirmation, true lets it close.
     */
    private boolean isflinish = false;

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
     * Main-thread handler for empty results. FLINISH_APP shows the "no data" dialog that matches
     * the mode and, 2000 ms later, HIDE_DIALOG dismisses it.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FLINISH_APP: {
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
                    // Schedules the automatic dismissal 2000 ms after the dialog appears.
                    Message msg2 = handler.obtainMessage();
                    msg2.what = DalvonixApp.HIDE_DIALOG;
                    handler.sendMessageDelayed(msg2, 2000);
                }
                    break;
                case DalvonixApp.HIDE_DIALOG:
                    // The status is read again when the dismissal runs. Search modes put focus
                    // back in the search box, and the other modes flip to the next flipper child
                    // so another category can be picked.
                    switch (app.getStatus()) {
                        case DalvonixApp.APP_STATUS_LAUNCHER:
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
                        case DalvonixApp.APP_STATUS_CATEGORY:
                            if (dialog_no_data != null) {
                                dialog_no_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Adds a banner container pinned to the bottom centre of the root layout. Its 320 x 52 dp size
     * becomes pixels with rounding: at density 1.5 that is (int) 480.5 = 480 by (int) 78.5 = 78.
     */
    public void initAdView() {

        // 1000 * 60 * 5 ms gives a five-minute config expiry.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
                getString(R.string.adwhirl_key));
        final float DENSITY = getResources().getDisplayMetrics().density;
        int widthPx = (int) (320 * DENSITY + 0.5f);
        int heightPx = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                widthPx, heightPx);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }

    /**
     * The activity creates each managed dialog once per id and reuses it with showDialog. The
     * no-data dialogs are kept in fields so handler can dismiss them, and unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ALERT_LOAD_DATA:
                dialog_load_data = new ProgressDialog(this);
                dialog_load_data.setMessage(getString(R.string.load_data));
                dialog_load_data.setIndeterminate(true);
                // Cancelable, so the user can dismiss the loading dialog before the page count
                // arrives; onPostExecute dismisses it only if it is still showing.
                dialog_load_data.setCancelable(true);
                return dialog_load_data;
            case NO_DATA:
                dialog_no_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_data).create();
                return dialog_no_data;

            case NO_SEARCH_DATA:
                dialog_no_search_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_search_data).create();
                return dialog_no_search_data;

            case NO_FAVORITE_DATA:
                dialog_no_favorite_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_favorite_data).create();
                return dialog_no_favorite_data;
            case NO_HISTORY_DATA:
                dialog_no_history_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_histroy_data).create();
                return dialog_no_history_data;

            case FLINISH_APP:
                return new AlertDialog.Builder(this)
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
            case UPLOAD_DIALOG:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.upload_title)
                        .setMessage(R.string.upload_licensed)
                        .setPositiveButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Intent it = new Intent(context,
                                                UploadActivity.class);
                                        startActivity(it);
                                    }
                                })
                        .setNegativeButton(R.string.alert_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                }).create();

        }
        return null;

    }

    /**
     * Registering the listener routes the pager's screen changes, scrolls and taps to the
     * callbacks of this activity.
     */
    private void initMainView() {
        viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
        // 添加屏幕改变监听器
        viewGroup.setScreenChangeListener(this);
    }

    /**
     * Inflates three four-slot page views for pages page, page + 1 and page + 2, in that order, so
     * child index 1 is the middle page.
     */
    public void addChild(int page) {
        for (int i = page; i < page + 3; i++) {
            View view = View.inflate(this, R.layout.images_4, null);
            setImageTag(view, i);
            viewGroup.addView(view);
        }
    }

    /**
     * Parallel to progressBarIds: entry i of each belongs to slot i (0 to 3) of a page view.
     */
    static final int imageViewIds[] = { R.id.img0, R.id.img1, R.id.img2,
            R.id.img3 };

    static final int progressBarIds[] = { R.id.process0, R.id.process1,
            R.id.process2, R.id.process3 };

    /**
     * Resets a page view for a new page. Each slot gets the tags "page_i_off" and "pb_page_i_off",
     * an empty image and a visible progress bar, and every other method finds slots through these
     * exact tag strings.
     */
    private void setImageTag(View view, int page) {
        view.setTag("view" + page);
        for (int i = 0; i < imageViewIds.length; i++) {
            ImageView img = (ImageView) view.findViewById(imageViewIds[i]);
            img.setBackgroundColor(R.drawable.imageback);
            img.setImageBitmap(null);

            img.setTag(page + "_" + i + "_off");

            ProgressBar pb = (ProgressBar) view
                    .findViewById(progressBarIds[i]);
            pb.setTag("pb_" + page + "_" + i + "_off");
            pb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only logs; the work on page changes is done in scrollToNext, scrollToPrev and quickScreen.
     */
    @Override
    public void onScreenChange(int page, boolean isNext) {
        AWLog.i("page:" + page + ">>isNext:" + isNext);

    }

    /**
     * After a direct jump, all three children are retagged as page - 1, page and page + 1. The
     * current page fills at once, the next after 500 ms and the previous after 1000 ms.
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

    /**
     * On a forward swipe the first child is reused as the new last child. Example: children for
     * pages 3, 4, 5 with page now 5 become 4, 5, 6 when the view for 3 is retagged for 6.
     */
    @Override
    public void scrollToNext(int page, int position) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        AWLog.i("page:" + page + ">>isNext");
        // 隐藏menu
        if (view_menus.getVisibility() == View.VISIBLE) {
            // Closes the menu panel if it was open when the page changed.
            view_menus.startAnimation(fade_out);
        }
        btn_page.setText(page + "/" + pageCount);
        // 重置tag
        View view = viewGroup.getChildAt(0);
        setImageTag(view, page + 1);
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        // The current page fills at once, the new next page after 1000 ms and the previous after
        // 2000 ms.
        checkPageFill(page, 0);
        checkPageFill(page - 1, 2000);
        checkPageFill(page + 1, 1000);

    }

    /**
     * Mirror of scrollToNext: the last child is retagged for page - 1 and moved to the front.
     * Example: children 4, 5, 6 with page now 4 become 3, 4, 5.
     */
    @Override
    public void scrollToPrev(int page, int position) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        // 隐藏menu
        if (view_menus.getVisibility() == View.VISIBLE) {
            view_menus.startAnimation(fade_out);
        }
        AWLog.i("page:" + page + ">>isPrev");
        btn_page.setText(page + "/" + pageCount);

        View view = viewGroup.getChildAt(2);
        setImageTag(view, page - 1);
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        // The current page fills at once, the previous after 1000 ms and the next after 2000 ms.
        checkPageFill(page, 0);
        checkPageFill(page - 1, 1000);
        checkPageFill(page + 1, 2000);

    }

    /**
     * Maps the tap to a slot with get4Position and opens PhotoActivity for it with the page, slot
     * and page count. position stays -1 for any other status, and nothing opens then.
     */
    @Override
    public void onSingleTapUp(final MotionEvent e, int page) {

        ArrayList<DalvonixWallpaper> beans = null;
        List<String> data = null;
        int position = -1;
        switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                // A tap counts only when the listing for this page is already cached and has an
                // entry at the tapped slot.
                if (DalvonixApp.cache.containsKey(app.currURL(page))) {
                    beans = DalvonixApp.cache.get(app.currURL(page));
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
                data = app.createCurrPageData(page);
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
     * Starts filling a page's four slots unless the pager reports the page out of range. Remote
     * modes go through fetchRemote, and local modes build the page data here on the main thread
     * and fill it on app.tpe.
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
                    // Pages past pageCount have no local data; after an empty list pageCount is 0,
                    // so nothing fills.
                    if (page > pageCount) {
                        break;
                    }
                    List<String> data = app.createCurrPageData(page);
                    app.tpe.execute(new FillViewWithLocalDataTask(page, data,
                            time));
                    break;
            }
        }

    }

    /**
     * Without a cached listing it clears all four slots and fetches the listing; with one it fills
     * from it directly.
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
     * Fetches one page's listing on app.tpe. A non-empty result is stored in DalvonixApp.cache, a
     * download is scheduled for each slot that has an entry, and the rest are hidden. Example: 3
     * results schedule slots 0 to 2 and hide slot 3.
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

            // A fetch of the same URL already running elsewhere makes this one return at once.
            if (DalvonixApp.runUrls.contains(url)) {
                return;
            } else {
                DalvonixApp.runUrls.add(url);
            }

            ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);

            DalvonixApp.runUrls.remove(url);

            // A null or empty result stores nothing and leaves the slots unchanged, so a later
            // checkPageFill fetches again.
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
    };

    /**
     * Fills a page from a cached listing, skipping slots already retagged "_on". Each other slot
     * is read from the local image cache, and a miss shows an empty image and schedules a download
     * after time ms. Slots beyond the listing are hidden.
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
            // Built on the main thread, so the "_on" lookups read the view tree here.
            for (int i = 0; i < 4; i++) {
                onViews[i] = (ImageView) viewGroup
                        .findViewWithTag(page + "_" + i + "_on");
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < 4; i++) {
                if (i < beans.size()) {
                    ImageView imageView = onViews[i];
                    // A found "_on" view means the slot already shows its bitmap.
                    if (imageView == null) {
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
     * Same as FillViewTask but for local favorites or history, whose entries are turned into
     * "s240" thumbnail URLs first.
     */
    class FillViewWithLocalDataTask implements Runnable {

        private int page;
        private List<String> beans;
        private int time;

        private ImageView[] onViews = new ImageView[4];

        public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
            this.page = page;
            this.beans = beans;
            this.time = time;
            // These lookups also happen in the constructor, on the main thread that calls
            // checkPageFill.
            for (int i = 0; i < 4; i++) {
                onViews[i] = (ImageView) viewGroup
                        .findViewWithTag(page + "_" + i + "_on");
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < 4; i++) {
                if (i < beans.size()) {
                    ImageView imageView = onViews[i];
                    if (imageView == null) {
                        String url = StringUtil.reDoUrl(beans.get(i), "s240");
                        Bitmap bitmap = DalvonixTools.readImage(context, url);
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
     * Posts without delay, so worker threads can hand a bitmap (or null) to onShowImage on the
     * main thread.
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
     * Asks the main thread to run onHideImage for a slot that has no item.
     */
    void handlerHideImage(int page, int position) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.HIDE_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.sendToTarget();
    }

    /**
     * Shows the loading dialog, computes pageCount for the current mode off the main thread, then
     * either rebuilds the pager at page 1 or signals an empty result to handler.
     */
    private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            showDialog(ALERT_LOAD_DATA);
        }

        /**
         * Remote counts are read through pageCache keyed by app.currURL(0). Only positive counts
         * are stored, so a failed count is fetched again next time.
         */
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
                        if (pageCount > 0) {
                            DalvonixApp.pageCache.put(url, pageCount);
                        }
                    }

                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:

                    // Local lists come from the database for the current status. pageCount = (n -
                    // 1) / 4 + 1 rounds up: 9 items give 8 / 4 + 1 = 3 pages, and 8 give 7 / 4 + 1
                    // = 2.
                    ArrayList<String> localTemp = app.getDb().showPhoto(
                            app.getStatus(), null);
                    if (localTemp != null && localTemp.size() > 0) {
                        app.setLocalPhotos(localTemp);
                        pageCount = (localTemp.size() - 1) / 4 + 1;
                    } else {
                        // An empty list leaves the previously stored local photos in place, which
                        // is why the local paths check pageCount and list size.
                        pageCount = 0;
                    }
                    break;
            }

            if (pageCount > 0) {
                pagenum = new String[pageCount];
                String page = getString(R.string.page);
                for (int i = 0; i < pageCount; i++) {
                    // 根据页数做菜单显示,从用户那里得到选定菜单的页数
                    pagenum[i] = page + " " + (i + 1);
                }
                // publishProgress makes jumpToPage(1) run on the main thread, where views may be
                // changed.
                publishProgress(0);
            } else {
                // handler shows the empty-result dialog for the current mode.
                handler.sendEmptyMessage(FLINISH_APP);
            }

            return true;
        }

        /**
         * Rebuilds the pager at the first page once the count is known.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            jumpToPage(1);
        }

        /**
         * Dismisses the loading dialog whether or not data was found.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog_load_data != null && dialog_load_data.isShowing()) {
                dialog_load_data.dismiss();
            }

        }
    }

    /**
     * Loads the category drawer. It binds whatever categories DalvonixApp already holds, fetches
     * the category list only if at most one section exists, groups it by section, then downloads
     * cover images one by one and refreshes the list after each.
     */
    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Progress codes for onProgressUpdate; they arrive on the main thread in the order
         * published, so the adapter bound by SHOW_DEFAULT_CATEGORY exists before any
         * SHOW_CATEGORY_IMAGE.
         */
        public final int SHOW_DEFAULT_CATEGORY = 0;
        public final int SHOW_CATEGORY = 1;
        public final int SHOW_CATEGORY_IMAGE = 2;
        /**
         * Working copies of the shared section names and their child lists, which are swapped into
         * DalvonixApp on the main thread.
         */
        private ArrayList<String> tagList;
        private ArrayList<ArrayList<DalvonixCategory>> childList;

        @Override
        protected void onPreExecute() {
            press_load_category.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            press_load_category.setVisibility(View.GONE);
        }

        /**
         * Returns true on every path; onPostExecute only hides the spinner.
         */
        @Override
        protected Boolean doInBackground(Boolean... args) {

            publishProgress(SHOW_DEFAULT_CATEGORY);

            // The category lists are static in DalvonixApp, so once more than one section exists
            // they are not fetched again; the default bind above still shows them.
            if (DalvonixApp.categoryTag.size() > 1) {
                return true;
            }

            // A null or empty result publishes nothing more, so the drawer keeps the default
            // categories.
            ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
            if (datas != null && datas.size() > 0) {
                // The sections are gathered in copies; SHOW_CATEGORY puts them into the shared
                // lists on the main thread, where the list adapter reads them.
                tagList = new ArrayList<String>(DalvonixApp.categoryTag);
                childList = new ArrayList<ArrayList<DalvonixCategory>>();
                for (ArrayList<DalvonixCategory> cs : DalvonixApp.categoryChild) {
                    childList.add(new ArrayList<DalvonixCategory>(cs));
                }
                for (DalvonixCategory dalvonixCategory : datas) {
                    String section = dalvonixCategory.getSection();
                    if (!tagList.contains(section)) {
                        tagList.add(section);
                    }
                    // A newly added section has index equal to childList.size(), so a new child
                    // list is appended and the two lists stay parallel. Example: sections A, B, A
                    // put items 1 and 3 under A and item 2 under B.
                    int posi = tagList.indexOf(section);
                    ArrayList<DalvonixCategory> cates;
                    if (posi < childList.size()) {
                        cates = childList.get(posi);
                    } else {
                        cates = new ArrayList<DalvonixCategory>();
                        childList.add(cates);
                    }
                    cates.add(dalvonixCategory);
                }

                // Sends the grouped copies to the main thread for binding before the slow cover
                // downloads start.
                publishProgress(SHOW_CATEGORY);

                for (int i = 0; i < childList.size(); i++) {
                    ArrayList<DalvonixCategory> acs = childList
                            .get(i);
                    for (int j = 0; j < acs.size(); j++) {
                        DalvonixCategory ac = acs.get(j);
                        if (!"Favorites".equals(ac.getTitle())
                                && !"History".equals(ac.getTitle())) {
                            // Favorites and History entries have no cover to fetch. The other
                            // bitmaps are set on the same category objects now in the shared
                            // lists, so notifyDataSetChanged shows them.
                            String url = ac.getCover();

                            Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
                                    url);
                            if (bitmap != null) {
                                ac.setBitmap(bitmap);
                                publishProgress(SHOW_CATEGORY_IMAGE);
                            }
                        }
                    }
                }
            }
            return true;

        }

        /**
         * SHOW_CATEGORY swaps in the grouped lists and shows the gallery only when there are more
         * than two sections. SHOW_CATEGORY_IMAGE only refreshes the adapter, and
         * SHOW_DEFAULT_CATEGORY goes straight to the rebind below.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            switch (progress[0]) {
                case SHOW_DEFAULT_CATEGORY:
                    break;
                case SHOW_CATEGORY:
                    press_load_category.setVisibility(View.GONE);
                    DalvonixApp.categoryTag.clear();
                    DalvonixApp.categoryTag.addAll(tagList);
                    DalvonixApp.categoryChild.clear();
                    DalvonixApp.categoryChild.addAll(childList);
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

            // the category list is (re)bound for both the default and the loaded categories
            myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
                    DalvonixApp.categoryChild);

            catelist.setAdapter(myAdapter);

            // Expands every group so all categories are visible without tapping headers.
            for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
                catelist.expandGroup(i);
            }
        }
    }

    /**
     * Loads the app configuration at startup. After the configured number of seconds it checks
     * whether the recommended package is installed, and if not, posts a notification recommending
     * it.
     */
    private class InitAppTask extends AsyncTask<Integer, String, Integer> {
        /**
         * Result codes returned from doInBackground and handled in onPostExecute.
         */
        static final int ALREADY_INSTALL = 1;
        static final int NEED_UPDATE = 2;
        static final int NEED_INSTALL = 3;
        static final int NET_ERROR = 4;
        static final int NO_ALERT = 5;

        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs on the background thread, recording an app-open event with value -1 before the
            // network calls.
            tracker.trackEvent("sys", "Open app", "Open Application:"
                    + DalvonixApp.APPNAME, -1);
            String url = "http://wo.example/status.php";
            // The response of this request is not used.
            HttpUtils.requestXML(url);

            DalvonixProp result = DataCenter.loadAppProp();

            if (result == null) {
                return NET_ERROR;
            } else {
                // Storing the share texts makes the share menu item work.
                app.setProp(result);
                app.setShare_app_title(result.getShare_app_title());
                app.setShare_app_description(result.getShare_app_description());
                // An alert time of zero or less turns the recommendation off.
                if (result.getRecoment_alert_time() <= 0) {
                    return NO_ALERT;
                }
                // 更新图标
                Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
                        result.getRecommend_app_icon());
                // Without the cached icon the notification could not be drawn, so the
                // recommendation is dropped.
                if (bitmap == null) {
                    // 图标更新失败
                    return NET_ERROR;
                }
                try {
                    // Waits on the task's background thread; a value of 30 gives a 30000 ms pause.
                    Thread.sleep(result.getRecoment_alert_time() * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which selects NEED_INSTALL.
                    getPackageManager().getPackageInfo(
                            result.getRecommend_app(), 0);
                    return ALREADY_INSTALL;
                } catch (PackageManager.NameNotFoundException e) {
                    AWLog.e("has not this app");
                    return NEED_INSTALL;

                }
            }
        }

        /**
         * Runs on the main thread. Only NEED_INSTALL comes from doInBackground here and posts a
         * notification; the other codes are logged.
         */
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
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // A custom layout shows the recommended app's icon from the category image
                    // cache, its title and its description. FLAG_AUTO_CANCEL removes it once
                    // tapped.
                    Notification notification = new Notification(
                            R.drawable.icon_alert, prop.getRecommend_app_title(),
                            System.currentTimeMillis());
                    notification.contentView = new RemoteViews(getPackageName(),
                            R.layout.notification);
                    notification.contentView.setImageViewBitmap(
                            R.id.notify_icon,
                            DalvonixTools.readCategoryImage(WallpapersBoxActivity.this,
                                    prop.getRecommend_app_icon()));
                    notification.contentView.setTextViewText(R.id.notify_title,
                            prop.getRecommend_app_title());
                    notification.contentView.setTextViewText(
                            R.id.notify_message,
                            prop.getRecommend_app_description());

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The tap opens the store page of the recommended package, with referrer
                    // parameters naming this app and the alert campaign.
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
                    // Using R.layout.notification as the id makes a later post replace this
                    // notification instead of adding another.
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
     * Runs on the Timer's thread every 60 seconds. It counts the app's private files, keeping
     * those named with the "cate_" prefix out of the count.
     */
    class CacheFileMonitorTimer extends TimerTask {

        public void run() {
            String[] files = fileList();
            if (files != null && files.length > 0) {
                AWLog.i("curr cache file count :" + files.length);
                int count = 0;
                for (String s : files) {
                    if (!s.startsWith("cate_")) {
                        count++;
                    }
                }
                // When more than 10 counted files exist, every file without the "cate_" prefix is
                // deleted in all five modes. Example: 12 such files are all removed, while 10 are
                // kept.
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
