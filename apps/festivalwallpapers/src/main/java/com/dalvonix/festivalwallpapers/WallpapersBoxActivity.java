/*
 * Shows wallpaper thumbnails four to a page in a swipeable pager. They come either from remote
 * listings (latest, popular, random, a category or a search) or from the local favorites and
 * history lists, chosen by the status kept on DalvonixApp. changeAppStatus sets that status and
 * the listing URL, then LoadPageCountTask works out how many pages exist, and jumpToPage builds
 * three page views that the pager rotates as the user swipes. Each page change re-tags those views
 * and calls checkPageFill, which queues runnables on app.tpe; these read stored images or download
 * lists and thumbnails, then post SHOW_IMAGE, HIDE_IMAGE or delayed WILL_DOWNLOAD_IMAGE messages
 * to imageHandler, which alone touches the slot views, finding them by string tags built from page
 * and slot index. The activity also hosts a category list in a ViewFlipper, an ad banner, an exit
 * confirmation, a timer that prunes cached files and a notification for a recommended app.
 */
package com.dalvonix.festivalwallpapers;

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
import com.dalvonix.festivalwallpapers.adapter.MyAdapter;
import com.dalvonix.festivalwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.festivalwallpapers.data.DalvonixCategory;
import com.dalvonix.festivalwallpapers.data.DalvonixProp;
import com.dalvonix.festivalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.festivalwallpapers.ui.MyViewGroup;
import com.dalvonix.festivalwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.festivalwallpapers.util.AWLog;
import com.dalvonix.festivalwallpapers.util.DalvonixTools;
import com.dalvonix.festivalwallpapers.util.HttpUtils;
import com.dalvonix.festivalwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, OnScreenChangeListener {
    /**
     * Order suffixes handed to app.setUrlType; LATEST is also forced on launch and whenever a
     * category is picked from the list.
     */
    private static final String LATEST = "_LATEST";
    private static final String POPULAR = "_POPULAR";
    private static final String RANDOM = "_RANDOM";
    /**
     * Dialog ids for showDialog and onCreateDialog. FLINISH_APP doubles as a message code on
     * handler, where it means an empty result rather than the exit prompt.
     */
    public static final int ALERT_LOAD_DATA = 1;
    public static final int NO_DATA = 2;
    public static final int FLINISH_APP = 3;
    public static final int NO_SEARCH_DATA = 4;
    public static final int NO_FAVORITE_DATA = 5;
    public static final int NO_HISTORY_DATA = 6;
    private static final int UPLOAD_DIALOG = 7;
    // menu类型
    private static final int MENU_INFO = Menu.FIRST;
    /**
     * Item ids only; every item is added with order 0, so the menu lists them in the order
     * onCreateOptionsMenu adds them, which puts share before preferences.
     */
    private static final int MENU_APP = Menu.FIRST + 1;
    private static final int MENU_SEARCH = Menu.FIRST + 2;
    private static final int MENU_PREFERENCES = Menu.FIRST + 3;
    private static final int MENU_UPLOAD = Menu.FIRST + 4;
    private static final int MENU_SHARE = Menu.FIRST + 5;
    /**
     * Slot j of a page view pairs imageViewIds[j] with progressBarIds[j]; j is the 0 to 3 slot
     * index used in every view tag and every handler message.
     */
    static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };
    static final int[] progressBarIds = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
    private ViewFlipper viewFlipper;
    private ExpandableListView catelist;
    private Gallery categallery;
    private TextView btn_page;
    private LinearLayout view_menus;
    private MyAdapter myAdapter;
    private MyGalleryAdapter galleryAdapter;
    /**
     * Application object holding the status, URLs, caches, database and the thread pool tpe that
     * every background runnable here runs on.
     */
    private DalvonixApp app;
    /**
     * Each is created on the first showDialog of its id and then reused by the Activity, so
     * handler can dismiss these exact instances; each stays null until its dialog has been shown
     * once.
     */
    public AlertDialog dialog_no_data;
    public AlertDialog dialog_no_search_data;
    public AlertDialog dialog_no_favorite_data;
    public AlertDialog dialog_no_history_data;
    public ProgressDialog dialog_load_data;
    public GestureDetector mGestureDetector;// 手势变换对象
    /**
     * Number of pages for the current listing, written by LoadPageCountTask on its background
     * thread and read on the UI thread for the page label, page jumps and bounds checks; 0 after
     * an empty local list.
     */
    public int pageCount;
    /**
     * Labels for the page-jump dialog, one per page, rebuilt whenever a positive page count loads.
     */
    private String[] pagenum;
    private TextView popularbutton, latestbutton, randombutton;
    private ImageButton searchbutton;
    private RelativeLayout searchview;
    public RelativeLayout view1, view2;
    private ImageView showmenu;
    /**
     * Runs CacheFileMonitorTimer once startJob schedules it; cancelled in onDestroy.
     */
    Timer timer = new Timer();
    private ProgressBar press_load_category;
    /**
     * Static, and read by changeAppStatus to refuse empty searches.
     */
    public static EditText searchtext;
    public Animation fade_in, fade_out;
    /**
     * Same object as this; used inside inner classes and background tasks that need a Context.
     */
    private Context context;
    GoogleAnalyticsTracker tracker;

    // 动态图片
    Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DalvonixApp.WILL_DOWNLOAD_IMAGE:// 加载图片
                // arg1 is the page and arg2 the slot. The message may have waited out its delay,
                // so the range is checked again on arrival and the download is dropped if the user
                // has moved away from that page.
                int page = msg.arg1;
                if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page)) {
                    app.tpe.execute(new LoadImageThread(page, msg.arg2));
                }
                break;
            case DalvonixApp.SHOW_IMAGE:// 显示图片
                // A null bitmap clears the slot's image and leaves its progress bar showing.
                Bitmap bitmap = (Bitmap) msg.obj;
                onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
                break;
            // Sent for slots past the end of a page's list.
            case DalvonixApp.HIDE_IMAGE:
                onHideImage(msg.arg1, msg.arg2);
                break;
            }
        }

    };
    /**
     * Custom pager bound in initMainView; it holds the three page views that jumpToPage builds and
     * that the scroll callbacks rotate.
     */
    MyViewGroup viewGroup;

    /**
     * Setup order matters: the views, animations and pager must exist before changeAppStatus
     * starts loading, since its tasks end in jumpToPage and button updates.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.context = this;
        tracker = GoogleAnalyticsTracker.getInstance();
        // Start the tracker in manual dispatch mode...
        tracker.start("UA-XXXXXXXX-X", this);

        // get Application
        app = (DalvonixApp) getApplication();

        // Android requires requestWindowFeature before setContentView, so the layout is set only
        // after these two calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wallpaperbox);
        // init view
        initView();
        // init ad view
        initAdView();
        // init animation
        initAnimation();
        // init main view
        initMainView();
        // change App Status
        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
    }

    /**
     * For a search with empty text only a toast appears and the status is left alone. Otherwise
     * the status is stored on app and the switch starts the load for it even when the status did
     * not change, so tapping the current order button reloads the listing.
     */
    private void changeAppStatus(int value) {
        if (value == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
            tolMessage(getString(R.string.input_not_null));
            return;
        }
        if (app.getStatus() != value) {
            app.setStatus(value);
        }
        switch (app.getStatus()) {
        // Launch resets the URL to the default listing and goes through startJob, the only path
        // that checks the network, starts the prune timer and runs InitAppTask.
        case DalvonixApp.APP_STATUS_LAUNCHER:// 默认显示最新
            app.setUrlType(LATEST);
            app.setCurrUrl(getString(R.string.default_url));
            startJob();
            break;
        case DalvonixApp.APP_STATUS_SEARCH:// 搜索结果
            // Empty text was refused above, before the status changed; only the toast appears and
            // nothing is loaded.
            if (searchtext.getText().length() == 0) {
                tolMessage(getString(R.string.input_not_null));
            } else {
                // The search text is sent as the analytics event label before the keyboard is
                // hidden.
                tracker.trackEvent("Clicks", "Search", searchtext.getText().toString(), 0);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
                // 3 is none of the three order button ids, so buttonCheck falls to its default
                // branch and shows all three as unselected.
                buttonCheck(3);
                new LoadPageCountTask().execute(0);
            }
            break;
        // Local lists skip startJob; LoadPageCountTask reads them from the database.
        case DalvonixApp.APP_STATUS_FAVORITE:// 收藏夹
            buttonCheck(3);
            new LoadPageCountTask().execute(0);
            break;
        case DalvonixApp.APP_STATUS_HISTORY:// 历史记录
            buttonCheck(3);
            new LoadPageCountTask().execute(0);
            break;
        // Keeps whatever URL and order type the caller left on app: the default URL or a
        // category's source URL.
        case DalvonixApp.APP_STATUS_CATEGORY:// 分类界面
            new LoadPageCountTask().execute(0);
            break;
        }
    }

    /**
     * 开启Job
     */
    private void startJob() {
        // Check Network Link
        ConnectivityManager connec = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the dialog's button marks isflinish so finish() closes the activity
        // instead of showing the exit prompt.
        if ((connec.getActiveNetworkInfo() ==null)) {
            new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isflinish = true;
                            WallpapersBoxActivity.this.finish();
                        }
                    }).show();
        } else {
            // Sends the analytics events queued so far.
            tracker.dispatch();
            // First run after one minute, then every minute (1000 * 60 ms).
            CacheFileMonitorTimer task = new CacheFileMonitorTimer();
            timer.schedule(task,1000*60,1000*60);
            // Both tasks run on their own; the page count does not wait for the app properties.
            new LoadPageCountTask().execute(0);
            new InitAppTask().execute(0);
        }
    }

    /**
     * dispatch before stop flushes events still queued; cancelling the timer stops further prune
     * runs after the activity is gone.
     */
    public void onDestroy() {
        super.onDestroy();
        tracker.dispatch();
        tracker.stop();
        AWLog.i("onDestory...");
        if (timer!=null){
            timer.cancel();
        }
    }

    // 初始化第几页
    void jumpToPage(int page) {
        // page is 1-based. The pager is rebuilt with three views tagged page - 1, page and page +
        // 1, so the middle child holds the requested page; for page 3 the tags are 2, 3 and 4.
        viewGroup.initPage(page - 1, pageCount);
        viewGroup.removeAllViews();
        addChild(page - 1);
        viewGroup.jumpToScreen(page);
    }

    // 隐藏图片
    private void onHideImage(int nCurrPage, int index) {
        // Looks up by the _off tag, so a slot that already shows its bitmap is left as is, and a
        // message for a page whose view has since been re-tagged finds nothing and is ignored.
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(nCurrPage + "_" + index + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + nCurrPage + "_" + index + "_off");
        if (imageview != null && pbview != null) {
            imageview.setBackgroundDrawable(null);
            pbview.setVisibility(View.GONE);
        }
    }

    /**
     * On success the slot is re-tagged _on, which makes later fill tasks skip it and later hide or
     * show messages miss it; a null bitmap only clears the image, leaving the progress bar
     * spinning until a download succeeds.
     */
    private void onShowImage(int nCurrPage, int index, boolean discolor, Bitmap bitmap) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(nCurrPage + "_" + index + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + nCurrPage + "_" + index + "_off");
        if (imageview != null && pbview != null) {
            if (bitmap != null) {
                pbview.setVisibility(View.GONE);
                imageview.setImageBitmap(bitmap);
                imageview.setTag(nCurrPage + "_" + index + "_on");
            } else {
                imageview.setImageBitmap(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details)
                .setAlphabeticShortcut('I');
        menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
                .setAlphabeticShortcut('A');
        menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut(
                'Q');
        menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload)
                .setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
                .setAlphabeticShortcut('P');
        return true;
    }

    /**
     * Returns true for handled items, except upload, which leaves returnValue false so
     * super.onOptionsItemSelected also runs after the dialog is requested.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
        case MENU_INFO:
            Intent i = new Intent(this, FeedBack.class);
            startActivity(i);
            returnValue = true;
            break;
        case MENU_APP:
            Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            returnValue = true;
            break;
        case MENU_SEARCH:
            // Opens the search bar and hides the page button, the menu toggle and the order menu.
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
            returnValue = true;
            break;
        case MENU_PREFERENCES:
            Intent it3 = new Intent(this, SettingActivity.class);
            startActivity(it3);
            returnValue = true;
            break;
        case MENU_UPLOAD:
            // Only asks for the dialog; UploadActivity opens from its OK button.
            showDialog(UPLOAD_DIALOG);
            break;
        case MENU_SHARE:
            // The share texts are set only when InitAppTask loads the app properties; until then
            // share does nothing but still counts as handled.
            if (StringUtil.isNotNull(app.getShare_app_title())) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
                shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
            returnValue = true;
            break;
        }
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Called from pool threads; posting to imageHandler works from any thread. time delays the
     * download in ms, so neighbouring pages start downloading later than the current one.
     */
    private void willLoadImage(int nCurrPage, int index, int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = nCurrPage;
        msg.arg2 = index;
        imageHandler.sendMessageDelayed(msg, time);
    }

    /**
     * fade_in and fade_out are shared instances; the visibility checks in their listeners keep a
     * repeated start from toggling the views twice.
     */
    public void initAnimation() {
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Showing the menu: the toggle and page button vanish as the fade starts, and the menu bar
        // becomes visible only when it ends.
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
        // Hiding the menu, started from the scroll callbacks: at the end the bar goes and the
        // toggle and page button return.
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

    /**
     * Order buttons only set the type and reload in category status, so the URL of the current
     * listing is kept and only its order changes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Starts loading categories, then flips the ViewFlipper without waiting for the load.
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
        case R.id.pageText:// 点击页码进行跳转
            // which is the 0-based row, so row 0 jumps to page 1.
            new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            jumpToPage(which + 1);
                        }
                    }).show();
            break;
        case R.id.btn_home:
            // showNext wraps to the first child after the last one.
            viewFlipper.showNext();
            break;
        }
    }

    public void tolMessage(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();

    }

    /**
     * Binds views and listeners; it must run before any status change, since buttonCheck and
     * changeAppStatus use these fields.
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
        // init catalogList
        catelist = (ExpandableListView) findViewById(R.id.catelist);
        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Flips back to the pager first. Entries titled Favorites and History switch to the
            // local lists; any other entry loads its source URL in latest order and highlights the
            // latest button. Returning false leaves the click unconsumed.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                viewFlipper.showNext();
                DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
                // 显示收藏夹/历史记录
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

        // init galleryList
        categallery = (Gallery) findViewById(R.id.categallery);
        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Gallery positions match group positions because both adapters are built from
            // DalvonixApp.categoryTag, so selecting an item moves the list to that group.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                view.setBackgroundResource(R.drawable.button_all_radius_unselect);
                catelist.setSelectedGroup(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * 按钮状态
     * 
     * @param id
     */

    void buttonCheck(int id) {
        // Highlights one of the three segmented order buttons and resets the other two; any other
        // id resets all three.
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
     * Set to true only by the exit prompt's OK button and the no-network dialog; while false,
     * finish() shows the prompt instead of closing.
     */
    private boolean isflinish = false;

    /**
     * Back presses reach here too. The database helper is closed before super.finish, and only
     * after confirmation.
     */
    public void finish() {
        if (isflinish) {
            this.app.getDb().dbHelper.close();
            super.finish();
        } else {
            showDialog(FLINISH_APP);
        }
    }

    /**
     * Created on the main thread, so LoadPageCountTask can send from its background thread and the
     * dialogs still open on the UI thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            // An empty listing: shows the no-data dialog matching the status and schedules its
            // dismissal 2000 ms later.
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
            // Dismisses that dialog; for browse, favorites and history it also flips the
            // ViewFlipper, while search keeps the pager and puts focus back in the search box.
            // Each dialog field is set only after its first showDialog, hence the null checks.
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
     * Runs on the Timer thread. Counts files in the app's files directory whose names do not start
     * with cate_; when more than 10 exist, all of them are deleted. For example 14 such files are
     * all removed, while 9 are kept along with any number of cate_ files. SettingActivity's clear
     * action empties the same directory, cate_ files included.
     */
    class CacheFileMonitorTimer extends TimerTask {

        @Override
        public void run() {
            String[] files = fileList();
            if (files!=null && files.length > 0){
                AWLog.i("curr cache file count :"+files.length);
                int count=0;
                for (String s : files) {
                    if (!s.startsWith("cate_")){
                        count++;
                    }
                }
                if (count > 10){
                    for (String path : files) {
                        if (!path.startsWith("cate_")){
                            // Each of the five statuses deletes the file; any other status value
                            // keeps it. The status is only read here.
                            switch (app.getStatus()) {
                            case DalvonixApp.APP_STATUS_LAUNCHER:
                            case DalvonixApp.APP_STATUS_CATEGORY:
                                deleteFile(path);
                                break;
                            case DalvonixApp.APP_STATUS_SEARCH:
                                deleteFile(path);
                                break;
                            case DalvonixApp.APP_STATUS_FAVORITE:
                                deleteFile(path);
                                break;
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
    /**
     * 初始化广告条
     */
    public void initAdView() {

        // Ad configuration is refetched after 1000 * 60 * 5 ms, five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        // set test mode
        AdWhirlTargeting.setTestMode(false);
        // create adwhirl layout
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        // calculate size in pixels ( for 320 x 52 banner )
        float DENSITY = getResources().getDisplayMetrics().density;
        // 320 by 52 dp turned into pixels, the + 0.5f rounding to nearest: at density 1.5 this
        // gives 480 by 78.
        int sizeInPixelsWidth = (int) (320 * DENSITY + 0.5f);
        int sizeInPixelsHeight = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(sizeInPixelsWidth, sizeInPixelsHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Or any other placement rule to the bottom.
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // add the ad banner to the main layout
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
        // Added last, so the banner is drawn over the layout's other children, at the bottom
        // centre.
        mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
        mainLayout.invalidate();
    }

    /**
     * showDialog calls this only once per id and reuses the result, so the fields assigned here
     * keep pointing at the dialogs that are shown; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case ALERT_LOAD_DATA:
            dialog_load_data = new ProgressDialog(this);
            dialog_load_data.setMessage(getString(R.string.load_data));
            dialog_load_data.setIndeterminate(true);
            // Cancelable, so back can close the loading spinner early; onPostExecute checks
            // isShowing before dismissing.
            dialog_load_data.setCancelable(true);
            dialog = dialog_load_data;
            break;
        case NO_DATA:
            dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
            dialog = dialog_no_data;
            break;
        case FLINISH_APP:
            dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok,
                    new DialogInterface.OnClickListener() {
                        // Marks the exit as confirmed, then calls finish again, which now closes.
                        public void onClick(DialogInterface dialog, int which) {
                            isflinish = true;
                            WallpapersBoxActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            break;
        case NO_SEARCH_DATA:
            dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
            dialog = dialog_no_search_data;
            break;
        case UPLOAD_DIALOG:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // context is this activity, so UploadActivity starts as an ordinary
                            // activity launch.
                            Intent it = new Intent(context,UploadActivity.class);
                            startActivity(it);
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
        }

        return dialog;
    }

    /** 初始化主界面显示 */
    private void initMainView() {
        // Registers this activity for the pager's screen, scroll and tap callbacks.
        viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);
    }

    /** 添加孩子记录 */
    public void addChild(int page) {
        // page is the tag of the first of three new views, so the pager gets exactly three
        // children, which the scroll callbacks rotate without inflating more.
        for (int i = page; i < (page + 3); i++) {
            View view = View.inflate(this, R.layout.images_4, null);
            setImageTag(view, i);
            viewGroup.addView(view);
        }
    }

    /** 初始imageView 的tag */
    private void setImageTag(View view, int page) {
        // Resets a page view for reuse: clears each slot's bitmap, shows its spinner and tags slot
        // j as page_j_off and its bar as pb_page_j_off, so page 5 slot 2 gives 5_2_off and
        // pb_5_2_off.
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

    /**
     * 切换中
     */
    @Override
    public void onScreenChange(int currentScreen, boolean isNext) {
        // Only logs; the view updates happen in quickScreen and the scroll callbacks.
        AWLog.i("page:" + currentScreen + ">>isNext:" + isNext);
    }

    /**
     * 快切
     */
    @Override
    public void quickScreen(int currentScreen, int position) {
        // Re-tags all three children around currentScreen, discarding any shown images, then
        // refills: the current page at once, the next after 500 ms and the previous after 1000 ms.
        // The delays apply only to thumbnail downloads; images already stored are read straight
        // away.
        btn_page.setText(currentScreen + "/" + pageCount);
        setImageTag(viewGroup.getChildAt(0), currentScreen - 1);
        setImageTag(viewGroup.getChildAt(1), currentScreen);
        setImageTag(viewGroup.getChildAt(2), currentScreen + 1);

        checkPageFill(currentScreen, 0);
        checkPageFill(currentScreen - 1, 1000);
        checkPageFill(currentScreen + 1, 500);
    }

    /**
     * 移动后的效果
     */
    @Override
    public void scrollToNext(int currentScreen, int position) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        AWLog.i("page:" + currentScreen + ">>isNext");
        if (view_menus.getVisibility() == View.VISIBLE) {
            view_menus.startAnimation(fade_out);
        }
        btn_page.setText(currentScreen + "/" + pageCount);
        // Child 0 held the page two behind the new current page; it is re-tagged for currentScreen
        // + 1 and moved to the end. With tags 4, 5, 6 and a move to 6 the order becomes 5, 6, 7.
        View view = viewGroup.getChildAt(0);
        setImageTag(view, currentScreen + 1);
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);

        // The two kept views keep their _on images, so only their slots still tagged _off are
        // refilled.
        checkPageFill(currentScreen, 0);
        checkPageFill(currentScreen - 1, 2000);
        checkPageFill(currentScreen + 1, 1000);

    }

    @Override
    public void scrollToPrev(int currentScreen, int position) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        if (view_menus.getVisibility() == View.VISIBLE) {
            view_menus.startAnimation(fade_out);
        }
        AWLog.i("page:" + currentScreen + ">>isPrev");
        btn_page.setText(currentScreen + "/" + pageCount);
        // Mirror of scrollToNext: child 2 is re-tagged for currentScreen - 1 and moved to the
        // front, so tags 5, 6, 7 and a move to 5 become 4, 5, 6.
        View view = viewGroup.getChildAt(2);
        setImageTag(view, currentScreen - 1);
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);

        // Here the next page's downloads wait longest, 2000 ms.
        checkPageFill(currentScreen, 0);
        checkPageFill(currentScreen - 1, 1000);
        checkPageFill(currentScreen + 1, 2000);
    }

    /**
     * 单击查看图片
     */
    @Override
    public void onSingleTapUp(MotionEvent e, int currentScreen) {
        // 计算需要显示哪张图片
        int position = -1;
        // Turns the tap position into a slot with DalvonixTools.get4Position and opens
        // PhotoActivity only if that slot holds a wallpaper of the current list; taps on remote
        // pages whose list is not loaded yet do nothing. position stays -1 for any other status.
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:
            // Same key that LoadImageListThread stores the page's list under.
            if (DalvonixApp.cache.containsKey(app.currURL(currentScreen))) {
                ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currentScreen));
                if (beans != null && beans.size() > 0) {
                    position = DalvonixTools.get4Position(e.getX(), e.getY());
                    if (position >= beans.size()) {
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
            if (currentScreen > pageCount) {
                return;
            }
            List<String> data = app.createCurrPageData(currentScreen);
            position = DalvonixTools.get4Position(e.getX(), e.getY());
            if (position >= data.size()) {
                return;
            }
            break;
        }

        if (position >= 0) {
            // PhotoActivity gets the slot, the page and the page count; the list itself stays on
            // app.
            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("position", position);
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", currentScreen);
            startActivity(i);
        }
    }

    /**
     * 页面填充
     * 
     * @param page
     * @param time
     */
    void checkPageFill(int page, int time) {
        // Pages outside the pager's range are skipped. Remote statuses go through fetchRemote;
        // local ones take that page's entries from app.createCurrPageData here on the UI thread
        // and hand them to a pool task. time is the download delay in ms.
        if (!viewGroup.isOutPageRange(page)) {
            switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:// 填充远程URL
            case DalvonixApp.APP_STATUS_SEARCH:// 填充远程URL
            case DalvonixApp.APP_STATUS_CATEGORY:
                fetchRemote(page, time);
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:// 填充本地URL
            case DalvonixApp.APP_STATUS_HISTORY:// 填充本地URL
                // A local page beyond the count has no entries.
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
     * 远程拉取 如果Cache里面有数据,直接显示图片,如果Cache无数据,触发点滴图片,并且加载数据
     * 
     * @param page
     * @param time
     */
    private void fetchRemote(int page, int time) {
        // Without a cached list the four slots are cleared and the list is downloaded, which then
        // schedules the thumbnails; with one, FillViewTask reads or schedules each thumbnail.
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
     * 向handler发送消息，显示图片
     * 
     * @param page
     * @param position
     * @param image
     */
    void handlerShowImage(int page, int position, Bitmap image) {
        // Callable from pool threads; the bitmap travels in msg.obj and is drawn by imageHandler
        // on the UI thread.
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.obj = image;
        msg.sendToTarget();
    }

    /**
     * 向handler发送消息，隐藏图片
     * 
     * @param page
     * @param position
     */
    void handlerHideImage(int page, int position) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.HIDE_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.sendToTarget();
    }

    /**
     * 远程拉取
     */
    class FillViewTask implements Runnable {
        private int page;
        private ArrayList<DalvonixWallpaper> beans;
        private int time;

        /**
         * A non-null entry is a slot already tagged _on, showing its image; run leaves it alone.
         */
        private ImageView[] onViews = new ImageView[4];

        public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
            this.page = page;
            this.beans = beans;
            this.time = time;
            // Built on the main thread, so the view tree is read here, not on the pool thread.
            for (int i = 0; i < 4; i++) {
                onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_" + i + "_on");
            }
        }

        /**
         * For each of the four slots: past the list's end it is hidden; already _on it is skipped;
         * otherwise the stored thumbnail is read and shown, or, if none is read, the slot is
         * cleared and its download scheduled after time ms. For a list of 3, slots 0 to 2 load and
         * slot 3 is hidden.
         */
        public void run() {
            for (int i = 0; i < 4; i++) {
                if (i < beans.size()) {// show image
                    ImageView imageView = onViews[i];
                    if (imageView == null) {
                        Bitmap bitmap = DalvonixTools.readImage(context, beans.get(i).thumbnail);
                        if (bitmap == null) {
                            handlerShowImage(page, i, null);
                            willLoadImage(page, i, time);
                        } else {
                            handlerShowImage(page, i, bitmap);
                        }
                    }
                } else {// hide image
                    handlerHideImage(page, i);
                }
            }
        }
    }

    /**
     * 填充本地数据 缩略图数据,用于从图库浏览显示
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
            for (int i = 0; i < 4; i++) {
                onViews[i] = (ImageView) viewGroup.findViewWithTag(page + "_" + i + "_on");
            }
        }

        /**
         * Same steps as FillViewTask, but the entries are plain URLs, read under their s240 form.
         */
        public void run() {
            for (int i = 0; i < 4; i++) {
                if (i < beans.size()) {
                    ImageView imageView = onViews[i];
                    if (imageView == null) {
                        String url = beans.get(i);
                        Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
                        if (bitmap == null) {
                            handlerShowImage(page, i, null);
                            willLoadImage(page, i, time);
                        } else {
                            handlerShowImage(page, i, bitmap);
                        }
                    }
                } else {// hide image
                    handlerHideImage(page, i);
                }
            }
        }
    }

    /**
     * 下载图片线程 远程拉取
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
            // Runs on the pool. The range is checked before and after the download, since the user
            // can move on meanwhile; a bitmap for a page that has left the range is recycled
            // instead of shown.
            if (!viewGroup.isOutWillLoadPageRange(page)) {
                String url = "";
                switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:// 填充远程URL
                case DalvonixApp.APP_STATUS_SEARCH:// 填充远程URL
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    // A remote list that is missing or shorter than position leaves url empty.
                    if (bean!=null && position < bean.size()){
                        url = bean.get(position).thumbnail;
                    }
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:// 填充本地URL
                case DalvonixApp.APP_STATUS_HISTORY:// 填充本地URL
                    // This must use the same "s240" rewrite as FillViewWithLocalDataTask, so the
                    // file written here is the one that task reads back.
                    // A load queued for the earlier listing may ask for a slot the local list has not.
                    List<String> local = app.getLocalPhotos();
                    // Slot index in the whole local list: page 3 slot 1 is (3 - 1) * 4 + 1 = 9, so
                    // at least 10 entries are needed.
                    if (local == null || (page - 1) * 4 + position >= local.size()) {
                        return;
                    }
                    url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
                    break;
                }
                // runUrls holds URLs being fetched; if this URL is already in flight, this request
                // is dropped rather than started twice.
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
     * 下载图片列表 (远程data)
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
            // Fetches the list for a page unless it is already being fetched. A non-empty result
            // is cached under the page URL, then slots with an entry get a download scheduled
            // after time ms and the rest are hidden; for 2 results slots 0 and 1 load while 2 and
            // 3 hide. A null or empty result changes nothing, so the slots keep their spinners.
            String url = app.currURL(page);
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                DalvonixApp.runUrls.remove(url);
                if (result != null && result.size() > 0) {
                    // Cached first, then the downloads are scheduled.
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
     * 下载Gallery列表
     */
    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Progress codes for onProgressUpdate: adapter from the lists at hand, adapter from the
         * merged lists, refresh after a cover image.
         */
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
            // categoryTag and categoryChild are static on DalvonixApp. Once more than one section
            // exists, the lists from an earlier load are reused.
            if (DalvonixApp.categoryTag.size() > 1) {
                return true;
            }
            // The fetched categories are merged into copies of the static lists, grouped by
            // section in first-seen order; the static lists themselves change only in
            // onProgressUpdate on the UI thread.
            ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
            if (datas != null && datas.size() > 0) {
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
                    // Example: with tags [A] and fetched items in sections B, A, B, B is appended
                    // as tag 1 with a new child list holding both B items, and the A item joins
                    // A's existing list.
                    int posi = tags.indexOf(section);
                    ArrayList<DalvonixCategory> cates;
                    if (posi < childs.size()) {
                        cates = childs.get(posi);
                    } else {
                        cates = new ArrayList<DalvonixCategory>();
                        childs.add(cates);
                    }
                    cates.add(dalvonixCategory);
                }

                // 首先显示Text
                publishProgress(SHOW_CATEGORY);
                // 加载Image
                for (int i = 0; i < childs.size(); i++) {
                    // The copied lists hold the same category objects the adapter now shows, so
                    // setBitmap on one of them appears after the next notifyDataSetChanged.
                    ArrayList<DalvonixCategory> acs = childs.get(i);

                    for (int j = 0; j < acs.size(); j++) {
                        DalvonixCategory ac = acs.get(j);
                        // The Favorites and History entries have no cover to load.
                        if (!"Favorites".equals(ac.getTitle()) && !"History".equals(ac.getTitle())) {
                            String url = ac.getCover();
                            Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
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

        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. The list adapter is built from the lists at hand first (all of
            // them on a relaunch), again once the fetched sections arrive, and every later cover
            // only refreshes the list.
            switch (values[0]) {
            case SHOW_DEFAULT_CATEGORY:
                myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
                catelist.setAdapter(myAdapter);
                for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
                    catelist.expandGroup(i);
                }
                break;
            case SHOW_CATEGORY:
                press_load_category.setVisibility(View.GONE);
                // Replaced in place, so code that reads these static lists, such as onChildClick,
                // sees the merged sections.
                DalvonixApp.categoryTag.clear();
                DalvonixApp.categoryTag.addAll(tags);
                DalvonixApp.categoryChild.clear();
                DalvonixApp.categoryChild.addAll(childs);
                myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
                catelist.setAdapter(myAdapter);
                galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
                // The section gallery shows only with more than two sections; otherwise it is
                // hidden.
                if (DalvonixApp.categoryTag.size() > 2) {
                    categallery.setAdapter(galleryAdapter);
                } else {
                    categallery.setVisibility(View.GONE);
                }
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
     * 下载PageCount
     */
    private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * Shows the loading dialog, which onPostExecute dismisses whether or not pages were found.
         */
        protected void onPreExecute() {
            showDialog(ALERT_LOAD_DATA);
        }

        /**
         * Finds the page count for the current status, then either builds the page labels and
         * jumps to page 1 through publishProgress, or sends FLINISH_APP to handler for the empty
         * case.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:// 填充远程URL
            case DalvonixApp.APP_STATUS_SEARCH:// 填充远程URL
            case DalvonixApp.APP_STATUS_CATEGORY:
                // currURL(0) is the key for the whole listing; a positive count is cached there so
                // later visits skip the request, while a count of 0 or less is not cached and is
                // asked for again next time.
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
            case DalvonixApp.APP_STATUS_FAVORITE:// 填充本地URL
            case DalvonixApp.APP_STATUS_HISTORY:// 填充本地URL
                ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
                if (localTemp != null && localTemp.size() > 0) {
                    app.setLocalPhotos(localTemp);
                    // Four per page, rounded up: 9 entries give (9 - 1) / 4 + 1 = 3 pages, 4 give
                    // 1, 1 gives 1.
                    pageCount = (localTemp.size() - 1) / 4 + 1;
                } else {
                    // The earlier local list is left on app.
                    pageCount = 0;
                }
                break;
            }

            if (pageCount > 0) {
                // 在这里做一件事情 , 初始化页码
                pagenum = new String[pageCount];
                String page = getString(R.string.page);
                for (int i = 0; i < pageCount; i++) {
                    pagenum[i] = page + " " + (i + 1);
                }
                publishProgress(0);
            } else {
                // 无数据时弹出提示
                handler.sendEmptyMessage(FLINISH_APP);
            }
            return true;
        }

        protected void onProgressUpdate(Integer... values) {
            // publishProgress makes this run on the UI thread, where the pager can be rebuilt.
            jumpToPage(1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog may already have been cancelled by the user.
            if (dialog_load_data != null && dialog_load_data.isShowing()) {
                dialog_load_data.dismiss();
            }
        }
    }

    /**
     * 初始化APP
     */
    private class InitAppTask extends AsyncTask<Integer, String, Integer> {
        /**
         * Results that onPostExecute switches on.
         */
        static final int ALREADY_INSTALL = 1;
        static final int NEED_UPDATE = 2;
        static final int NEED_INSTALL = 3;
        static final int NET_ERROR = 4;
        static final int NO_ALERT = 5;

        /**
         * Logs the app-open event, requests a status URL and ignores the reply, then loads the app
         * properties; a null result counts as no network. With a positive alert time the
         * recommended app's icon is cached, the task sleeps that many seconds and then asks
         * PackageManager for the package.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            tracker.trackEvent("sys", "Open app", "Open Application:" + DalvonixApp.APPNAME, -1);
            HttpUtils.requestXML("http://api.example/status.php");
            // 获取宣传的APP
            DalvonixProp result = DataCenter.loadAppProp();
            if (result == null) {
                return NET_ERROR;// 断网情况

            } else {
                // The share menu item reads these texts.
                app.setProp(result);
                app.setShare_app_title(result.getShare_app_title());
                app.setShare_app_description(result.getShare_app_description());
                if (result.getRecoment_alert_time() <= 0) {
                    return NO_ALERT;
                } else {
                    Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
                    if (bitmap == null) {
                        return NET_ERROR;
                    } else {
                        // 做Alert
                        try {
                            // Seconds to ms: an alert time of 30 waits 30000 ms, on the background
                            // thread only.
                            Thread.sleep(result.getRecoment_alert_time() * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, which is the case that leads to the notification.
                            getPackageManager().getPackageInfo(result.getRecommend_app(), 0);

                            // 存在 不作弹出操作
                            return ALREADY_INSTALL;
                        } catch (PackageManager.NameNotFoundException e) {
                            AWLog.e("has not this app");
                            return NEED_INSTALL;
                        }
                    }
                }
            }
        }

        /**
         * Only the install case posts anything; the other results just log.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // 如果是足够条件 就弹出Alert
            switch (result) {
            // 断网情况
            case NET_ERROR:
                AWLog.i("Alert NET err");
                break;
            case ALREADY_INSTALL:
                AWLog.i("Alert already intall");
                break;
            case NO_ALERT:
                AWLog.i("NO ALERT");
                break;
            case NEED_UPDATE:
            case NEED_INSTALL:
                tracker.trackPageView("/viewAlertView");
                DalvonixProp prop = app.getProp();
                // 发送通知条
                NotificationManager nm = (NotificationManager) WallpapersBoxActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Custom notification showing the recommended app's cached icon, title and
                // description; it cancels itself when tapped.
                Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(), System
                        .currentTimeMillis());
                // 定义Notification的各种属性
                notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);

                notification.contentView.setImageViewBitmap(R.id.notify_icon, DalvonixTools.readCategoryImage(
                        WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
                notification.contentView.setTextViewText(R.id.notify_title, prop.getRecommend_app_title());
                notification.contentView.setTextViewText(R.id.notify_message, prop.getRecommend_app_description());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // A tap opens the app store page for the recommended package. The referrer value
                // is percent-encoded so its own = and & stay inside the single referrer parameter.
                StringBuffer sb = new StringBuffer();
                sb.append("http://market.android.com/details?id=");
                sb.append(prop.getRecommend_app());
                sb.append("&referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME);

                sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");

                Uri uri = Uri.parse(sb.toString());

                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this, 0, it, 0);

                notification.contentIntent = contentIntent;

                // R.layout.notification doubles as the notification id, so a later alert replaces
                // this one instead of stacking.
                nm.notify(R.layout.notification, notification);
                break;
            }
        }
    }

}
