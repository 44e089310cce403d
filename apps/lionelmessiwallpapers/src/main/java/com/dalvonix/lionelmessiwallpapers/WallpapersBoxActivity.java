/*
 * Runs the main wallpaper browser: a pager of pages with four thumbnails each, a category list on
 * the other side of a ViewFlipper, search, and local favorites and history. A status kept on the
 * application object picks the source. changeAppStatus sets it, LoadPageCountTask counts the pages
 * (a remote count, or local photos divided by four), and jumpToPage builds a three-page window in
 * the pager. As pages change, scrollToNext, scrollToPrev and quickScreen retag the reused page
 * views and call checkPageFill, whose runnables on the app's executor fetch listings and
 * thumbnails and post the results to imageHandler on the UI thread. Slots are found by string tags
 * ending in _off, switched to _on once an image shows, and startup also schedules cache cleanup
 * and may post an app recommendation.
 */
package com.dalvonix.lionelmessiwallpapers;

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
import com.dalvonix.lionelmessiwallpapers.adapter.MyAdapter;
import com.dalvonix.lionelmessiwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixCategory;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixProp;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.lionelmessiwallpapers.ui.MyViewGroup;
import com.dalvonix.lionelmessiwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.dalvonix.lionelmessiwallpapers.util.HttpUtils;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the toolbar buttons and as the screen-change listener that
 * initMainView registers on the pager.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
        OnScreenChangeListener {

    public GestureDetector mGestureDetector;

    /**
     * Dialog id for an empty remote listing in launcher or category mode; like the other dialog
     * ids it is turned into a dialog by onCreateDialog.
     */
    public static final int NO_DATA = 2;

    /**
     * Used twice: as the dialog id of the exit confirmation shown by finish, and as the handler
     * message code sent when a page count of zero is loaded.
     */
    public static final int FLINISH_APP = 3;

    public static final int NO_SEARCH_DATA = 4;

    public static final int NO_FAVORITE_DATA = 5;

    public static final int NO_HISTORY_DATA = 6;

    /**
     * Dialog id of the upload license prompt offered from the options menu.
     */
    private static final int UPLOAD_DIALOG = 7;

    private ViewFlipper viewFlipper;

    private MyAdapter myAdapter;

    private Gallery categallery;

    private ExpandableListView catelist;

    private TextView popularbutton;

    private TextView latestbutton;

    private TextView randombutton;

    private ImageButton searchbutton;

    /**
     * Application object holding the shared browsing state used by every task here: status,
     * current URL and URL type, the executor tpe, local photos and the database.
     */
    private DalvonixApp app;

    private ProgressBar press_load_category;

    /**
     * Query field read by changeAppStatus, both to refuse an empty search and as the label of the
     * analytics event.
     */
    public static EditText searchtext;

    /**
     * Page indicator showing current/total; tapping it opens a picker built from pagenum.
     */
    private TextView btn_page;

    private ImageView showmenu;

    /**
     * Spinner created by onCreateDialog for ALERT_LOAD_DATA and dismissed in
     * LoadPageCountTask.onPostExecute.
     */
    public ProgressDialog dialog_load_data;

    /**
     * Kept so the HIDE_DIALOG message can dismiss each one two seconds after it appears; each
     * stays null until its dialog is first shown.
     */
    public AlertDialog dialog_no_data, dialog_no_favorite_data,
            dialog_no_history_data, dialog_no_search_data;

    /**
     * Pager holding three page views at a time: the previous, current and next page.
     */
    MyViewGroup viewGroup;

    /**
     * Pages of four wallpapers in the current listing; written by LoadPageCountTask on its worker
     * thread, and zero after an empty listing.
     */
    public int pageCount;

    /**
     * Picker labels, one per page, rebuilt whenever a positive page count loads.
     */
    private String[] pagenum;

    /**
     * fade_in shows the menu bar and fade_out hides it; their listeners keep the menu bar and the
     * showmenu and page buttons from being visible at the same time.
     */
    public Animation fade_in, fade_out;

    GoogleAnalyticsTracker tracker;

    public RelativeLayout view1, view2;

    private LinearLayout view_menus;

    /**
     * Suffixes passed to app.setUrlType to choose the sort of the remote listing; LATEST is set on
     * launch and whenever a category is opened.
     */
    private static final String POPULAR = "_POPULAR";

    private static final String LATEST = "_LATEST";

    private static final String RANDOM = "_RANDOM";

    /**
     * Options menu ids, counted up from Menu.FIRST so each item id is distinct and non-zero.
     */
    private static final int MENU_INFO = Menu.FIRST;

    private static final int MENU_APP = Menu.FIRST + 1;

    private static final int MENU_SEARCH = Menu.FIRST + 2;

    private static final int MENU_PREFERENCES = Menu.FIRST + 3;

    private static final int MENU_UPLOAD = Menu.FIRST + 4;

    /**
     * Dialog id of the spinner shown while a page count loads.
     */
    public static final int ALERT_LOAD_DATA = 1;
    
    private static final int MENU_SHARE = Menu.FIRST + 5;

    private RelativeLayout searchview;

    private Context context;

    /**
     * Runs CacheFileMonitorTimer on its own thread; cancelled in onDestroy.
     */
    Timer timer = new Timer();

    /**
     * Sets up the full-screen window, wires the views, ad banner, animations and pager, then
     * enters launcher mode, which starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        tracker = GoogleAnalyticsTracker.getInstance();
        // Start the tracker in manual dispatch mode...
        tracker.start("UA-XXXXXXXX-X", this);
        app = (DalvonixApp) getApplication();
        // The title feature has to be requested before setContentView, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.wallpaperbox);
        // initView must run before the others: initAdView adds to the root layout and the
        // animation listeners use views it finds. viewGroup must be set by initMainView before
        // changeAppStatus starts a page load that calls jumpToPage.
        initView();

        initAdView();
        initAnimation();

        initMainView();

        changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
    }

    /**
     * Switches the browsing mode and starts loading its pages. Every branch ends in a
     * LoadPageCountTask, which reads app.getStatus in the background to decide where the count
     * comes from; launcher mode goes through startJob so the network check comes first.
     */
    private void changeAppStatus(int status) {

        // The guard runs before setStatus, so the URL, page count and pager keep the previous
        // mode's listing.
        if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
            tolMessage(getString(R.string.input_not_null));
            return;
        }
        if (app.getStatus() != status) {
            app.setStatus(status);
        }

        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
            app.setUrlType(LATEST);
            app.setCurrUrl(getString(R.string.default_url));
            startJob();
            break;
        case DalvonixApp.APP_STATUS_SEARCH:
            // An empty query only shows a toast; it was refused above, so the status is unchanged.
            if (searchtext.getText().length() == 0) {
                tolMessage(getString(R.string.input_not_null));
            } else {
                tracker.trackEvent("Clicks", // Category
                        "Search", // Action
                        searchtext.getText().toString(), // Label
                        0); // Value
                // Hides the soft keyboard so the results pager is visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);

                // 3 matches none of the three button ids, so buttonCheck takes its default branch
                // and shows all sort buttons unselected.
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
        // Category mode keeps whatever URL and sort type the caller set just before this call.
        case DalvonixApp.APP_STATUS_CATEGORY:
            new LoadPageCountTask().execute(0);
            break;
        }
    }

    /**
     * Checks for a network before any remote work; without one only a quit dialog appears and
     * nothing is loaded.
     */
    private void startJob() {
        ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is connected.
        if (connec.getActiveNetworkInfo() == null) {
            new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
                    R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Set before finish so the overridden finish closes the database and
                            // exits instead of asking again.
                            isflinish = true;
                            finish();
                        }

                    }).show();
        } else {
            // Dispatch any stored events to the tracker URL
            tracker.dispatch();

            // First run one minute after start, then every minute after that.
            CacheFileMonitorTimer task = new CacheFileMonitorTimer();
            timer.schedule(task, 1000 * 60, 1000 * 60);

            // Starts the page count for the launcher listing; InitAppTask then loads app
            // properties and the recommendation notice.
            new LoadPageCountTask().execute(0);
            // init app
            new InitAppTask().execute(0);
        }

    }

    /**
     * Sends queued analytics, stops the tracker and cancels the timer so cache cleanup no longer
     * runs once the activity is gone.
     */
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
     * Rebuilds the pager around a 1-based page. Three fresh views are tagged page-1, page and
     * page+1 and replace the old ones, then jumpToScreen receives the page; initPage receives the
     * 0-based index and the total. For page 1 the views are tagged 0, 1 and 2.
     */
    void jumpToPage(int page) {
        viewGroup.initPage(page - 1, pageCount);
        viewGroup.removeAllViews();
        addChild(page - 1);
        viewGroup.jumpToScreen(page);
    }

    /**
     * Used for slots with no wallpaper, such as the empty cells of a short last page: it clears
     * the background and hides the spinner. Only slots still tagged _off are found, so a slot
     * already showing an image, or a page no longer in the pager, is left alone.
     */
    private void onHideImage(int page, int position) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position
                + "_off");
        if (imageview == null || pbview == null) {
            return;
        }
        imageview.setBackgroundDrawable(null);
        pbview.setVisibility(View.GONE);
    }

    /**
     * Puts a thumbnail into a slot found by its _off tag. A non-null bitmap hides the spinner and
     * retags the image _on, which makes the fill tasks skip it and later shows for that slot find
     * nothing. A null bitmap only blanks the image and leaves the spinner running, the state used
     * while a download is pending.
     */
    private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position
                + "_off");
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

    /**
     * Adds six items, each with a letter shortcut; returning true lets the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
                android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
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

    /**
     * Handles the options menu. Every branch but upload and the default returns true to mark the
     * item handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case MENU_INFO:
            Intent i = new Intent(this, FeedBack.class);
            startActivity(i);
            result = true;
            break;
        case MENU_APP:
            // Opens the market app's search for the publisher's apps.
            Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            result = true;
            break;
        case MENU_SEARCH:
            // Shows the search bar and hides the page indicator, menu toggle and menu bar so
            // nothing overlaps it.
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
            Intent it2 = new Intent(this, SettingActivity.class);
            startActivity(it2);
            result = true;
            break;
        case MENU_UPLOAD:
            showDialog(UPLOAD_DIALOG);
            result = super.onOptionsItemSelected(item);
            break;
        case  MENU_SHARE:
            // Share does something only after InitAppTask has stored a share title that
            // StringUtil.isNotNull accepts; before that the item is silently ignored.
            if (StringUtil.isNotNull(app.getShare_app_title())) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
                shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Gate for finish: while false, finish asks for confirmation; once true, it closes the
     * database and exits. Set only by the OK buttons of the network-error and exit dialogs.
     */
    private boolean isflinish = false;

    /**
     * Schedules a thumbnail download for one slot after time milliseconds by posting to
     * imageHandler. The fill tasks pass their delay, so neighbour pages load after the current
     * one; after quickScreen on page 5, misses on page 4 wait 1000 ms and on page 6 500 ms.
     */
    private void willLoadImage(int page, int posi, int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Created on the UI thread with the activity, so each message is handled there; worker threads
     * reach the views only through this handler.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                int page = msg.arg1;
                // Checked again on delivery, since the user may have scrolled away during the
                // delay; a stale request is dropped instead of downloading.
                if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page)) {
                    app.tpe.execute(new LoadImageThread(page, msg.arg2));
                }
                break;
            case DalvonixApp.SHOW_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                // A null bitmap here leaves the slot's spinner running.
                onShowImage(msg.arg1, msg.arg2,bitmap==null,bitmap);
                break;

            case DalvonixApp.HIDE_IMAGE:
                onHideImage(msg.arg1, msg.arg2);
                break;
            }

        }
    };

    /**
     * Loads the platform fade animations and hooks listeners that switch between the menu bar and
     * the two toggle buttons.
     */
    public void initAnimation() {

        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fade_in.setAnimationListener(new Animation.AnimationListener() {

            // Hides the toggle and page buttons as soon as the menu bar starts to fade in, so both
            // never show together.
            public void onAnimationStart(Animation animation) {
                if (view_menus.getVisibility() != View.VISIBLE) {
                    showmenu.setVisibility(View.GONE);
                    btn_page.setVisibility(View.GONE);
                }
            }

            public void onAnimationRepeat(Animation animation) {

            }

            // The menu bar becomes visible only when the fade ends.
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

            // When the bar has faded out, it is hidden and the toggle and page buttons come back.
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
     * Routes toolbar clicks: the sort buttons set the URL type and reload in category mode, tags
     * and home turn the flipper, showmenu fades the menu in, and the page text opens the picker.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tags:
            // The category list loads while the flipper turns to it; the task shows its own
            // spinner.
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
            // Lists one label per page; choosing index which jumps to page which + 1, so the third
            // label rebuilds the pager around page 3.
            new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.page_num)
                    .setIcon(R.drawable.book)
                    .setItems(pagenum, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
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

        Toast.makeText(WallpapersBoxActivity.this, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Finds the views, hooks click listeners on the toolbar, and links the category list and
     * section gallery.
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

        // Opening a category picks its source from the same static lists the adapter shows, so
        // groupPosition and childPosition index them directly.
        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // Flips back to the wallpaper pager before switching the listing.
                viewFlipper.showNext();

                DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(
                        childPosition);
                // Favorites and History are entries in the category list matched by title; they
                // switch to the local database modes instead of a remote URL.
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


                // Returning false reports the click as not consumed.
                return false;
            }
        });

        categallery = (Gallery) findViewById(R.id.categallery);

        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                view.setBackgroundResource(R.drawable.button_all_radius_unselect);
                // Keeps gallery and list in step: gallery item n selects group n, which works
                // because both are built from categoryTag.
                catelist.setSelectedGroup(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Highlights one of the three segmented sort buttons: the chosen one gets the selected
     * drawable and white text, the others the unselected drawable and black text. Any other id
     * unselects all three.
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
     * Fills the category screen. doInBackground first rebuilds the list from the static lists,
     * then, only on the first load in the process, downloads the categories, swaps them into the
     * static lists on the UI thread and caches each cover, asking for a redraw after each one.
     */
    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Progress codes handled by onProgressUpdate.
         */
        public final int SHOW_DEFAULT_CATEGORY = 0;

        public final int SHOW_CATEGORY = 1;

        public final int SHOW_CATEGORY_IMAGE = 2;

        /**
         * Worker-side copies merged with the new categories; onProgressUpdate reads them only for
         * SHOW_CATEGORY, which is published after they are complete.
         */
        private ArrayList<String> tags;

        private ArrayList<ArrayList<DalvonixCategory>> childs;

        LoadCategorysTask() {

        }

        @Override
        protected void onPreExecute() {

            // Spinner stays until SHOW_CATEGORY or onPostExecute hides it.
            press_load_category.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            press_load_category.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Shows the lists as they stand, so anything already loaded appears before a download.
            publishProgress(SHOW_DEFAULT_CATEGORY);

            // More than one section means the static lists were already filled in this process.
            // The download is then skipped, only the first publishProgress rebuilds the adapter,
            // and onPostExecute hides the spinner.
            if (DalvonixApp.categoryTag.size() > 1) {
                return true;
            }
            ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
            if (datas != null && datas.size() > 0) {

                // tags and childs stay index-aligned. A new section is appended to the tags, and
                // its child list is appended when its index equals the child list size.
                // Categories keep their arrival order within each section. Both are copies of
                // the static lists, swapped in on the UI thread by SHOW_CATEGORY, since the list
                // shown already reads the static lists.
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
                publishProgress(SHOW_CATEGORY);
                // Covers are set on the same category objects the static lists now hold, so
                // notifyDataSetChanged on the adapter is enough to show each one.
                for (int i = 0; i < childs.size(); i++) {
                    ArrayList<DalvonixCategory> acs = childs.get(i);
                    for (int j = 0; j < acs.size(); j++) {
                        DalvonixCategory ac = acs.get(j);
                        // The two local entries are skipped when caching covers.
                        if ("Favorites".equals(ac.getTitle())
                                || "History".equals(ac.getTitle())) {
                            continue;
                        }
                        String url = ac.getCover();
                        Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
                        if (null != bitmap) {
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
            // Runs on the UI thread, the only place the static lists and adapters are replaced.
            switch (values[0]) {
            case SHOW_CATEGORY:
                press_load_category.setVisibility(View.GONE);
                DalvonixApp.categoryTag.clear();
                DalvonixApp.categoryTag.addAll(tags);
                DalvonixApp.categoryChild.clear();
                DalvonixApp.categoryChild.addAll(childs);
                galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);

                // The section gallery shows only with more than two sections; with two or fewer it
                // is hidden.
                if (DalvonixApp.categoryTag.size() > 2) {
                    categallery.setAdapter(galleryAdapter);
                } else {
                    categallery.setVisibility(View.GONE);
                }
                break;
            case SHOW_DEFAULT_CATEGORY:
                // Falls through to rebuild the list adapter below, as SHOW_CATEGORY does.
                break;
            case SHOW_CATEGORY_IMAGE:
                // Returns early: only a cover changed, so the current adapter is refreshed instead
                // of rebuilt.
                myAdapter.notifyDataSetChanged();
                return;
            default:
                return;
            }
            // Rebuilt from the static lists with every group expanded, so the whole category tree
            // is visible.
            myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);

            catelist.setAdapter(myAdapter);
            for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
                catelist.expandGroup(i);

        }
    }

    /**
     * Section adapter shown in categallery, rebuilt each time the categories are swapped in.
     */
    private MyGalleryAdapter galleryAdapter;

    /**
     * Back and every finish call come here. The first call shows the exit confirmation; only once
     * isflinish is set does it close the shared database helper and really finish.
     */
    public void finish() {
        if (isflinish) {
            app.getDb().dbHelper.close();
            super.finish();
        } else {
            showDialog(FLINISH_APP);
        }
    }

    public void initAdView() {
        // AdWhirl treats its configuration as fresh for five minutes (1000 * 60 * 5 ms).
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        // 添加 AdWhirlLayout 到你的 UI
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

        // 根据设备的 density 计算广告的尺寸.
        final float DENSITY = getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 1.5, 320 * 1.5 + 0.5 = 480.5 casts to 480, and 52 * 1.5
        // + 0.5 = 78.5 casts to 78.
        int scaledWidth = (int) (320.0f * DENSITY + 0.5f);
        int scaledHeight = (int) (52.0f * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                scaledWidth, scaledHeight);

        // Pins the banner to the bottom centre of the root layout.
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();

    }

    /**
     * Called once per id by showDialog; the Activity keeps the dialog and shows the same instance
     * on later calls, so the dialog_* fields keep pointing at what is on screen. Unknown ids get
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case ALERT_LOAD_DATA:
            dialog_load_data = new ProgressDialog(this);
            dialog_load_data.setMessage(getString(R.string.load_data));
            dialog_load_data.setIndeterminate(true);
            // Cancelable, so Back can close the spinner while the count still loads.
            dialog_load_data.setCancelable(true);

            dialog = dialog_load_data;
            break;
        case NO_DATA:
            dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
            dialog = dialog_no_data;
            break;
        case FLINISH_APP:
            dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(
                    R.string.alert_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            isflinish = true;
                            finish();
                        }

                    }).setNegativeButton(R.string.alert_cancel,
                    new DialogInterface.OnClickListener() {

                        // Cancel just closes the dialog and the app keeps running.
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
            dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(
                    R.string.upload_licensed).setPositiveButton(R.string.alert_ok,
                    new DialogInterface.OnClickListener() {

                        // Confirming the license opens the upload screen.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent(context, UploadActivity.class);
                            startActivity(it);
                        }

                    }).setNegativeButton(R.string.alert_cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }

                    }).create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    /**
     * Links the pager to this activity for page-change callbacks.
     */
    private void initMainView() {
        viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);
    }

    /**
     * Inflates three four-slot pages for page, page+1 and page+2 and appends them in that order;
     * jumpToPage passes page-1 so the current page sits in the middle.
     */
    public void addChild(int page) {
        for (int i = page; i < page + 3; i++) {
            View view = View.inflate(this, R.layout.images_4, null);
            setImageTag(view, i);

            viewGroup.addView(view);
        }

    }

    /**
     * Four slots per page; index j here is the slot number used in tags and as the position within
     * the page.
     */
    static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2, R.id.img3 };

    static final int[] progressBarIds = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };

    /**
     * Resets a page view for reuse: tags it view plus page, blanks every image, and retags image
     * and spinner as page_j_off and pb_page_j_off so show and hide messages for that page find
     * them. Page 3, slot 2 gives 3_2_off and pb_3_2_off.
     */
    private void setImageTag(View view, int page) {
        view.setTag("view" + page);
        for (int j = 0; j < imageViewIds.length; j++) {
            ImageView img = (ImageView) view.findViewById(imageViewIds[j]);
            img.setBackgroundColor(R.drawable.imageback);
            img.setImageBitmap(null);
            img.setTag(page + "_" + j + "_off");
            ProgressBar pb = ((ProgressBar) view.findViewById(progressBarIds[j]));
            pb.setTag("pb_" + page + "_" + j + "_off");
            pb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only logs; page loading is driven by the scroll callbacks below.
     */
    public void onScreenChange(int page, boolean isNext) {
        AWLog.i("page:" + page + ">>isNext:" + isNext);
    }

    /**
     * Retags all three children around page and refills them: the current page at once, the next
     * after 500 ms, the previous after 1000 ms.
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
     * Moving forward reuses the leftmost view as the new right neighbour so only one page is
     * rebuilt.
     */
    public void scrollToNext(int page, int position) {
        // The pager holds no page until a page count has loaded.
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        AWLog.i("page:" + page + ">>isNext");
        if (view_menus.getVisibility() == View.VISIBLE) {
            // Any scroll closes an open menu bar.
            view_menus.startAnimation(fade_out);
        }
        btn_page.setText(page + "/" + pageCount);
        // Going from page 3 to 4 the children were tagged [2,3,4]; child 0 becomes page 5 and
        // moves to the end, giving [3,4,5].
        View view = viewGroup.getChildAt(0);
        setImageTag(view, page + 1);
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        // Current page first, then the page ahead after 1000 ms and the one behind after 2000 ms.
        checkPageFill(page, 0);
        checkPageFill(page - 1, 2000);
        checkPageFill(page + 1, 1000);
    }

    /**
     * Mirror of scrollToNext: the rightmost view is reused as the new left neighbour.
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
        // Going from page 5 to 4 the children were [4,5,6]; child 2 becomes page 3 and moves to
        // the front, giving [3,4,5].
        View view = viewGroup.getChildAt(2);
        setImageTag(view, page - 1);
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        // Current page first, then the one behind after 1000 ms and the one ahead after 2000 ms.
        checkPageFill(page, 0);
        checkPageFill(page - 1, 1000);
        checkPageFill(page + 1, 2000);
    }

    /**
     * Opens the tapped photo full screen. For remote modes the page's listing must already be
     * cached; a tap before it arrives, or on an empty cell, does nothing.
     */
    public void onSingleTapUp(MotionEvent e, int page) {
        int position = -1;
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:
            if (DalvonixApp.cache.containsKey(app.currURL(page))) {
                ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(page));
                if (beans != null && beans.size() > 0) {

                    // get4Position maps the tap to a slot; a slot past the end of the list, such
                    // as an empty cell on the last page, is ignored.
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
            if(position>=data.size()){
                return;
            }
            break;
        }
        // position stays -1 when the status matches no case, and nothing opens.
        if (position >= 0) {
            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("position", position);
            // PhotoActivity gets the slot, the page and the total so it can page through the
            // listing.
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", page);
            startActivity(i);
        }else{
            return;
        }
    }

    /**
     * Starts filling one page after time ms, for pages inside the pager's range only; remote modes
     * go through fetchRemote, local modes read the page from the stored photo list.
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
                // Beyond the last local page there is nothing to read.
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
     * 远程获取图片
     */
    private void fetchRemote(int page, int time) {

        // app.getCacheData gives the page's listing if already fetched; otherwise the four slots
        // are blanked with spinners and the listing is fetched first.
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        if (beans == null) {
            for(int i=0;i<4;i++){
               onShowImage(page, i, true, null);
            }
            app.tpe.execute(new LoadImageListThread(page, time));
        } else {
            app.tpe.execute(new FillViewTask(page, beans, time));
        }
    }

    /**
     * Posts from any thread to imageHandler; a null image leaves the spinner.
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
     * Fills a page from an already fetched remote listing, reading cached thumbnails and
     * scheduling downloads for the rest.
     */
    class FillViewTask implements Runnable {

        private int page;

        private ArrayList<DalvonixWallpaper> beans;

        private int time;

        /**
         * Snapshot of which slots already show an image, taken in the constructor.
         */
        private boolean[] filled = new boolean[4];

        public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans, int time) {
            this.page = page;
            this.beans = beans;
            this.time = time;
            // Built on the UI thread, so the view tree is read there.
            for (int i = 0; i < 4; i++) {
                filled[i] = viewGroup.findViewWithTag(page + "_" + i + "_on") != null;
            }
        }

        /**
         * For each slot: cached thumbnails are posted at once; a miss posts a blank slot and
         * schedules a download after time ms; slots past the list are hidden. A last page of two
         * wallpapers shows slots 0 and 1 and hides 2 and 3.
         */
        public void run() {
            for (int i = 0; i < 4; i++) {
                if (i < beans.size()) {

                    if (!filled[i]) {
                        String url = beans.get(i).thumbnail;
                        Bitmap bitmap = DalvonixTools.readImage(context, url);
                        if(bitmap==null){
                            handlerShowImage(page, i, null);
                            willLoadImage(page, i, time);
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
     * Same as FillViewTask but for a page of local photo URLs from favorites or history.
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
                            // The URL is rewritten by reDoUrl with s240, the same rewrite
                            // LoadImageThread uses, so the read and the later download use one
                            // URL.
                            Bitmap bitmap = DalvonixTools.readImage(context,
                                    StringUtil.reDoUrl(url, "s240"));
                            if (null == bitmap) {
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
     * Fetches one page's remote listing, caches it by URL and schedules the thumbnail downloads
     * for its slots.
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
            // runUrls marks URLs being fetched; a second request for the same listing while one
            // runs returns at once, leaving the first to schedule the slot loads.
            if (DalvonixApp.runUrls.contains(url)) {
                return;
            }
            DalvonixApp.runUrls.add(url);
            ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
            DalvonixApp.runUrls.remove(url);
            // Only a non-empty result is cached; on failure or an empty list the spinners stay and
            // a later fill of the page tries again.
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

    /**
     * Downloads one thumbnail and posts it, dropping it if its page has left the pager's range.
     */
    private class LoadImageThread implements Runnable {
        private int page;

        private int position;

        public LoadImageThread(int page, int position) {
            this.page = page;
            this.position = position;
        }

        public void run() {
            // Checked first, since the task may start after the user scrolled away.
            if (viewGroup.isOutWillLoadPageRange(page)) {
                return;
            }
            String url = "";
            switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                if(bean!=null && position < bean.size()){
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
                url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s240");
                break;
            }
            // The same in-flight set as for listings, so two requests for one thumbnail lead to
            // one download; the second returns without showing anything.
            if (DalvonixApp.runUrls.contains(url)) {
                return;
            } else {
                DalvonixApp.runUrls.add(url);
            }

            Bitmap bitmap = DalvonixTools.cacheImage(context, url);
            DalvonixApp.runUrls.remove(url);
          
            if (bitmap != null) {
                // Checked again after the download: a bitmap for a page no longer in range is
                // recycled instead of posted.
                if (viewGroup.isOutWillLoadPageRange(page)) {
                    bitmap.recycle();
                    return;
                }
                handlerShowImage(page, position, bitmap);
            }

        }
    }

    /**
     * Counts the pages of the current mode, then rebuilds the pager at page 1, or reports an empty
     * listing; the spinner covers the whole load.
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
                // The page 0 URL keys the count for the whole listing. Only positive counts go
                // into pageCache, so a failed or empty count is fetched again next time.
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
            case DalvonixApp.APP_STATUS_HISTORY:
                // Local modes read the photos from the database and keep them on the app for
                // createCurrPageData; four per page rounded up, so 9 photos give (9 - 1) / 4 + 1 =
                // 3 pages and 8 give 2.
                ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
                if (localTemp != null && localTemp.size() > 0) {
                    app.setLocalPhotos(localTemp);
                    pageCount = ((localTemp.size() - 1) / 4) + 1;
                } else {
                    pageCount = 0;
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
                ArrayList<String> favoriteTemp = app.getDb().showPhoto(app.getStatus(), null);
                if (favoriteTemp != null && favoriteTemp.size() > 0) {
                    app.setLocalPhotos(favoriteTemp);
                    pageCount = ((favoriteTemp.size() - 1) / 4) + 1;
                } else {
                    pageCount = 0;
                }
                break;
            }
            // A positive count builds labels and rebuilds the pager on the UI thread via
            // publishProgress; zero goes to handler as FLINISH_APP, which shows the matching
            // no-data dialog.
            if (pageCount > 0) {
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
            // Runs on the UI thread, where the pager may be rebuilt.
            jumpToPage(1);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner may already be closed by Back, since it is cancelable.
            if (dialog_load_data != null && dialog_load_data.isShowing()) {
                dialog_load_data.dismiss();
            }
        }
    }

    /**
     * Shows the no-data dialog for the current mode and closes it automatically two seconds later.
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
                }
                // Queues HIDE_DIALOG two seconds later to close the message without user action.
                msg = handler.obtainMessage();
                msg.what = DalvonixApp.HIDE_DIALOG;
                handler.sendMessageDelayed(msg, 2000);
                break;

            case DalvonixApp.HIDE_DIALOG:
                // Status is read again at that moment; list modes turn the flipper after closing,
                // while search puts focus back in the query field.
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
     * Keeps the app's private file cache small, running on the Timer thread every minute.
     */
    class CacheFileMonitorTimer extends TimerTask {

        public void run() {
            String[] files = WallpapersBoxActivity.this.fileList();
            if (files != null && files.length > 0) {
                AWLog.i("curr cache file count :" + files.length);
                int count = 0;
                for (String s : files) {
                    // Files whose names start with cate_ are neither counted nor deleted.
                    if (!s.startsWith("cate_")) {
                        count++;
                    }
                }

                // Past ten other files, all of them are deleted, not only the excess: 12 such
                // files are all removed, 10 are kept. Deletion happens only while the status is
                // one of the five modes.
                if (count > 10) {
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
        }

    }

    /**
     * Loads app properties at startup and may post a notification recommending another app;
     * doInBackground picks an outcome and onPostExecute acts on it on the UI thread.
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
                    "Open Application:"+DalvonixApp.APPNAME, // Label
                    -1); // Value

            HttpUtils.requestXML("http://wallpapers.example/status.php");
            DalvonixProp result = DataCenter.loadAppProp();
            if (result == null) {
                return NET_ERROR;
            } else {
                // Share title and description are stored for the Share menu item.
                app.setProp(result);
                app.setShare_app_title(result.getShare_app_title());
                app.setShare_app_description(result.getShare_app_description());
                // A non-positive alert time means no recommendation.
                if(result.getRecoment_alert_time()<=0){
                    return NO_ALERT;
                }
                // The icon is cached first so the notification can read it back with
                // readCategoryImage; failing to get it counts as NET_ERROR.
                Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
                        result.getRecommend_app_icon());
                if (bitmap == null) {
                    return NET_ERROR;
                } else {
                    try {
                        // Waits the alert time, in seconds, on the worker thread before checking;
                        // 30 gives a 30000 ms sleep. An interrupt just ends the wait early.
                        Thread.sleep(result.getRecoment_alert_time() * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // getPackageInfo throws NameNotFoundException when the recommended package
                        // is not installed, which is how NEED_INSTALL is chosen.
                        WallpapersBoxActivity.this.getPackageManager().getPackageInfo(
                                result.getRecommend_app(), 0);
                        return ALREADY_INSTALL;
                    } catch (PackageManager.NameNotFoundException e) {
                        AWLog.e("has not this app");
                        return NEED_INSTALL;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only NEED_INSTALL and NEED_UPDATE produce a notification; the other outcomes are
            // just logged.
            switch (result) {
            case ALREADY_INSTALL:
                AWLog.i("Alert already intall");
                break;
            case NEED_INSTALL:
            case NEED_UPDATE:
                tracker.trackPageView("/viewAlertView");
                DalvonixProp prop = app.getProp();
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.icon_alert, prop.getRecommend_app_title(),
                        System.currentTimeMillis());
                notification.contentView = new RemoteViews(getPackageName(),
                        R.layout.notification);
                notification.contentView.setImageViewBitmap(R.id.notify_icon,
                        DalvonixTools.readCategoryImage(WallpapersBoxActivity.this, prop.getRecommend_app_icon()));
                notification.contentView.setTextViewText(R.id.notify_title,
                        prop.getRecommend_app_title());
                notification.contentView.setTextViewText(R.id.notify_message,
                        prop.getRecommend_app_description());

                // Auto cancel removes the notification once it is tapped.
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                // The referrer is percent-encoded, so the market link carries
                // utm_source=APPNAME&utm_medium=alertview&utm_campaign=recommendapp as one
                // parameter.
                StringBuffer sb = new StringBuffer("http://market.android.com/details?id=");
                sb.append(prop.getRecommend_app());
                sb.append("&referrer=");
                sb.append("utm_source%3D").append(DalvonixApp.APPNAME);
                sb.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent contentIntent = PendingIntent.getActivity(WallpapersBoxActivity.this,
                        0, it, 0);
                notification.contentIntent = contentIntent;

                // The layout id doubles as the notification id, so a later recommendation replaces
                // the earlier one instead of adding a second.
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
