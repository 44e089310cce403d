/*
 * Shows wallpapers one at a time in a swipeable view holding three recycled children: the
 * previous, current and next photo. Each photo is addressed by a 1-based page and a position 0 to
 * 3 within that page. Each move retags the children and calls checkPageFill for the current, next
 * and previous slots with delays of 0, 1000 and 2000 ms. Images are read or downloaded on app.tpe
 * and reach the image views through imageHandler on the main thread. The app status chooses
 * between remote page lists (launcher, search, category) and local lists (favorite, history)
 * whenever a URL is needed, and the toolbar sets the wallpaper, saves, shares or changes the type
 * 3 favorite row.
 */
package com.dalvonix.twilightwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.twilightwallpapers.data.DalvonixProp;
import com.dalvonix.twilightwallpapers.data.DalvonixWallpaper;
import com.dalvonix.twilightwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.twilightwallpapers.ui.SinglePictureView;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;
import com.dalvonix.twilightwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives scroll and tap callbacks from the SinglePictureView and clicks from the toolbar. The
 * view group's children must stay ordered previous, current, next, because scrollToNext,
 * scrollToPrev, quickScreen and onShowImage address them by index 0, 1 and 2.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
    GoogleAnalyticsTracker tracker;
    private Context context;
    private SinglePictureView viewGroup;
    private ImageButton favorite;
    /**
     * Mirrors the star on the favorite button for the middle photo. onClick reads it to choose
     * between deleting and saving the favorite row, so it is set every time the star image
     * changes.
     */
    private boolean isfavorite;
    private DalvonixApp app;
    private LinearLayout view_menus;
    /**
     * Assigned by onCreateDialog the first time ids 1 and 2 are shown. Managed dialogs are reused
     * on later showDialog calls, so these fields keep pointing at the instance the tasks later
     * dismiss.
     */
    ProgressDialog setWallpaperDialog;
    ProgressDialog saveToSDCardDialog;

    /**
     * Main-thread handler through which worker tasks change the image views. arg1 carries the
     * page, arg2 the position, and obj the bitmap for SHOW_IMAGE.
     */
    Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                    int page = msg.arg1;
                    // Download requests arrive after a delay, so a request for a slot the view
                    // group now reports as out of range is dropped instead of downloaded.
                    if (viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
                        return;
                    }
                    // The download itself runs on the app's executor, off the main thread.
                    app.tpe.execute(new LoadImageThread(page, msg.arg2));
                    break;
                case DalvonixApp.SHOW_IMAGE:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap tells onShowImage to clear the slot and leave its progress bar
                    // showing.
                    onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
                    break;
                case DalvonixApp.CHANGE_PICTURE_STATUE:
                     // Sent by FillViewTask when the current slot already shows its image, so only
                     // the star needs refreshing.
                     toggleFavoriteStatus(msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DalvonixApp) getApplication();
        tracker = GoogleAnalyticsTracker.getInstance();
        context = this;
        setContentView(R.layout.photoview);

        initView();

        viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);
        // currPage is the 1-based page and position is 0 to 3 within it. pageCount marks the last
        // page, whose size is set below.
        Bundle b = getIntent().getExtras();
        int position = b.getInt("position");
        int pageCount = b.getInt("pageCount");
        int currPage = b.getInt("currPage");
        viewGroup.setPageCount(pageCount);

        switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                // If the last page's list is already cached, its length sizes that page. Otherwise
                // the size stays 1 until LoadImageListThread loads that page and corrects it.
                ArrayList<DalvonixWallpaper> beans = app.getCacheData(pageCount);
                if (beans != null)
                    viewGroup.setLastPageSize(beans.size());
                else
                    viewGroup.setLastPageSize(1);
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                // Gives the size of the last page, 1 to 4. For example, 10 photos give 2 and 8
                // photos give 4.
                viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
                break;
        }
        // Builds the three children around the opening photo before the ad banner is added.
        jumpToPage(currPage, position);
        initAdView();
    }

    /**
     * Rebuilds all three children from scratch around the given slot, then moves the view group to
     * it; the page and position are stored first so later lookups of getCurrPage and getPosition
     * match.
     */
    void jumpToPage(int currPage, int position) {
        viewGroup.setCurrPage(currPage);
        viewGroup.setPosition(position);
        viewGroup.removeAllViews();
        addChild(currPage, position);
        viewGroup.jumpToScreen(currPage, position);
    }

    public void addChild(int currPage, int posi) {
        // Children are added as previous, current, next, giving indexes 0, 1 and 2. For page 2
        // position 0 they become page 1 position 3, page 2 position 0, and page 2 position 1.
        addViewToViewGroup(prevPage(currPage, posi), prevPosi(posi));
        addViewToViewGroup(currPage, posi);
        addViewToViewGroup(nextPage(currPage, posi), nextPosi(posi));
    }

    public void addViewToViewGroup(int page, int posi) {
        // Each child is a fresh inflation; after this, children are only recycled and retagged,
        // never inflated again, until the next jumpToPage.
        View view = View.inflate(this, R.layout.images_1, null);
        setImageTag(view, page, posi);
        viewGroup.addView(view);
    }
    

    /**
     * Resets a recycled child for a new slot. It clears the old bitmap, shows the progress bar,
     * and writes tags that onShowImage and FillViewTask later look up.
     */
    private void setImageTag(View view, int page, int posi) {
        view.setTag(page + "_" + posi);
        ImageView img = (ImageView) view.findViewById(R.id.img0);
        img.setBackgroundColor(R.drawable.imageback);
        img.setImageBitmap(null);
        // The "_off" suffix means no image yet. onShowImage only fills views still tagged "_off",
        // and FillViewTask treats a "_on" tag as already shown.
        img.setTag(page + "_" + posi + "_" + "off");
        
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
        pb.setTag("pb_"+page + "_" + posi + "_" + "off");
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScreenChange(int currentPage, boolean isFull) {
    }

    @Override
    public void scrollToNext(int currPage, int posi) {
        // After moving forward, the old previous child at index 0 becomes the new next child at
        // index 2, retagged for the slot after the current one. For example, at page 2 position 3
        // it becomes page 3 position 0.
        View view = viewGroup.getChildAt(0);
        setImageTag(view, nextPage(currPage, posi), nextPosi(posi));
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        // The current slot is fetched first with delay 0, then the next slot after 1 s and the
        // previous after 2 s. The delay only holds back downloads queued through willLoadImage,
        // and 0 also marks the slot whose star FillViewTask refreshes.
        checkPageFill(currPage, posi, 0);
        checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);
        checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
    }

    @Override
    public void scrollToPrev(int currPage, int posi) {
        // Mirror of scrollToNext: the old next child at index 2 moves to index 0 and is retagged
        // for the slot before the current one.
        View view = viewGroup.getChildAt(2);
        setImageTag(view, prevPage(currPage, posi), prevPosi(posi));
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        // As in scrollToNext, the slot toward the direction of travel gets the shorter 1 s delay.
        checkPageFill(currPage, posi, 0);
        checkPageFill(prevPage(currPage, posi), prevPosi(posi), 1000);
        checkPageFill(nextPage(currPage, posi), nextPosi(posi), 2000);
    }

    @Override
    public void quickScreen(int currPage, int posi) {
        AWLog.i("quickScreen...page:"+currPage+"position:"+posi);
        // Retags all three children in place without reordering them, for a jump to a slot not
        // adjacent to the old one.
        setImageTag(viewGroup.getChildAt(1), currPage, posi);
        checkPageFill(currPage, posi, 0);
        setImageTag(viewGroup.getChildAt(2), nextPage(currPage, posi), nextPosi(posi));
        checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);
        setImageTag(viewGroup.getChildAt(0), prevPage(currPage, posi), prevPosi(posi));
        checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
    }

    @Override
    public void onSingleTapUp(MotionEvent e, int currPage) {
        // A single tap shows or hides the toolbar.
        if (view_menus.getVisibility() == View.GONE) {
            view_menus.setVisibility(View.VISIBLE);
        } else {
            view_menus.setVisibility(View.GONE);
        }
    }

    void checkPageFill(int page, int posi, int time) {
        // prevPage of page 1 position 0 gives page 0, the slot before the first photo. That child
        // keeps its progress bar and nothing is fetched for it.
        if (page <= 0 || posi < 0) {
            return;
        }
        switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                fetchLocal(page, posi, time);
                break;
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_CATEGORY:
                fetchRemote(page, posi, time);
                break;
        }
    }

    private void fetchLocal(int page, int posi, int time) {
    	AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+posi);
    	// createCurrPageData gives the stored entries for this page. A position past its end, as
    	// on a short last page, fetches nothing.
    	List<String> contents = app.createCurrPageData(page);
        if (contents != null && posi < contents.size()) {
            // The stored entry is rewritten with reDoUrl and "s480" before it is read.
            String url = StringUtil.reDoUrl(contents.get(posi), "s480");
            app.tpe.execute(new FillViewTask(page, posi, url, time));
        }
    }

    private void fetchRemote(int page, int posi, int time) {
        // Without a cached list for the page, the list is loaded first. LoadImageListThread then
        // schedules the image download itself, so no FillViewTask runs for this slot now.
        ArrayList<DalvonixWallpaper> cache = app.getCacheData(page);
        if (cache == null) {
        	AWLog.i("no list." + page);
            app.tpe.execute(new LoadImageListThread(page, posi, time)); 
        } else if (posi < cache.size()) {
        	AWLog.i("has list." + page);
            String url = cache.get(posi).fullpic;
            app.tpe.execute(new FillViewTask(page, posi, url, time));
        }
    }

    /**
     * Queues a WILL_DOWNLOAD_IMAGE message that fires after the given delay in milliseconds, so
     * the handler can drop it if the user has moved on.
     */
    private void willLoadImage(int page, int posi, int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Called from worker threads. It hands the bitmap, or null on failure, to the main thread for
     * display.
     */
    private void handlerShowImage(int page, int posi, Bitmap bitmap) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        msg.obj = bitmap;
        msg.sendToTarget();
    }
    
    private void onShowImage(int page, int posi, boolean isError, Bitmap bitmap) {
        // The lookup uses the "_off" tags. It returns null if the child has since been retagged
        // for another slot or already shows an image, so late results are dropped.
        ImageView view = (ImageView) viewGroup.findViewWithTag(page + "_" + posi + "_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + posi + "_off");
        if (view == null || pbview == null) {
            return;
        }
        if (bitmap != null) {
            pbview.setVisibility(View.GONE);
            view.setImageBitmap(bitmap);
            // The "_on" tag lets a later FillViewTask skip reloading this slot.
            view.setTag(page + "_" + posi + "_on");
            // Child 1 is the photo on screen, so the star is refreshed only when the loaded slot
            // is the visible one. A tag of "3_2" gives page 3 position 2.
            String tag = (String)viewGroup.getChildAt(1).getTag();
            String temp[] = tag.split("_");
            int viewPage = Integer.parseInt(temp[0]);
            int viewPosi = Integer.parseInt(temp[1]);
            if (viewPage == page && viewPosi == posi) {
                toggleFavoriteStatus(page,posi);
            }
            
        } else {
            // On failure the image is cleared and the progress bar stays visible.
            view.setImageBitmap(null);
        }
    }

    /**
     * Sets the star and isfavorite from the database rather than flipping them: a non-empty
     * showPhoto(3, url) result means favorite. For remote lists it also records the view with
     * savePhoto(url, 4) and a ViewPicture log entry on each call.
     */
    private void toggleFavoriteStatus(int page, int posi) {
        ArrayList<String> locadata = null;
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:
            ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
            if (beans != null) {
                app.getDb().savePhoto(beans.get(posi).fullpic, 4);
                app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
                locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
            }else{
            	// Without a cached list for the page, the star is left as it was.
            	return;
            }
            break;
        case DalvonixApp.APP_STATUS_FAVORITE:
        case DalvonixApp.APP_STATUS_HISTORY:
            List<String> currPageData = app.createCurrPageData(page);
            locadata = app.getDb().showPhoto(3, currPageData.get(posi));
            break;
        }
        if (locadata != null && locadata.size() > 0) {
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
        } else {
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wallpaper:
                // Setting the wallpaper runs in the background behind progress dialog 1.
                new SetWallpaperTask().execute(0);
                break;
            case R.id.save:
                // Saving runs in the background behind progress dialog 2.
                new SaveToSdCardTask().execute(0);
                break;
            case R.id.share:
                shareBitmap();
                break;
            case R.id.favorite:
                // url stays empty if the status matches none of the cases below.
                String url = "";
                switch (app.getStatus()) {
                    case DalvonixApp.APP_STATUS_LAUNCHER:
                    case DalvonixApp.APP_STATUS_SEARCH:
                    case DalvonixApp.APP_STATUS_CATEGORY:
                        ArrayList<DalvonixWallpaper> favList = app.getCacheData(viewGroup.getCurrPage());
                        // The page list may not be loaded yet, or the position may lie past the
                        // end of a short page. Either case shows change_one and changes nothing.
                        if (favList == null || viewGroup.getPosition() >= favList.size()) {
                            DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
                            return;
                        }
                        url = favList.get(viewGroup.getPosition()).fullpic;
                        break;
                    case DalvonixApp.APP_STATUS_FAVORITE:
                    case DalvonixApp.APP_STATUS_HISTORY:
                    	List<String> currPageData = app.createCurrPageData(viewGroup.getCurrPage());
                        url = currPageData.get(viewGroup.getPosition());
                        break;
                }
                // When the photo is starred, its type 3 row is deleted. The star follows the
                // result, staying on if the delete fails, and the UnFavPicture log is written
                // either way.
                if (isfavorite) {
                    if (app.getDb().deletePhoto(url, String.valueOf(3))) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                    app.getDb().saveOperationLog("UnFavPicture", url);
                } else {
                    // Otherwise a type 3 row is saved, and the star and toast follow whether the
                    // save succeeded. FavPicture is logged in both cases.
                    if (app.getDb().savePhoto(url, 3)) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        isfavorite = true;
                        DalvonixTools.tolMessage(this, R.string.favorite_succ);
                    } else {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                        DalvonixTools.tolMessage(this, R.string.favorite_fail);
                    }
                    app.getDb().saveOperationLog("FavPicture", url);
                }
                break;
            case R.id.showmenu:
                view_menus.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Runs on the main thread and needs the app properties for the share subject and text, so a
     * null prop makes the button do nothing. Remote photos use their fullpic URL and local ones
     * the "s480" rewrite.
     */
    private void shareBitmap() {
        DalvonixProp prop = app.getProp();
        if (prop == null) return;
        String url = null;
        switch (app.getStatus()) {
        	case DalvonixApp.APP_STATUS_LAUNCHER:
        	case DalvonixApp.APP_STATUS_SEARCH:
        	case DalvonixApp.APP_STATUS_CATEGORY:
                ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                if (beans != null && viewGroup.getPosition() < beans.size()) {
                    url = beans.get(viewGroup.getPosition()).fullpic;
                } else {
                    DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
                    return;
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                List<String> currPageData = app.createCurrPageData(viewGroup.getCurrPage());
                if (currPageData != null && viewGroup.getPosition() < currPageData.size()) {
                	url = StringUtil.reDoUrl(currPageData.get(viewGroup.getPosition()), "s480");
                } else {
                    DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
                    return;
                }
                break;
        }
        // getbitmap
        Bitmap bitmap = DalvonixTools.readImage(this, url);
        if (bitmap != null) {
            // to sdcard
            String sdCardPath = DalvonixTools.writeBitmap2SDCard(bitmap);
            url = "file://" + sdCardPath;
            // share
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
            intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            intent.setType("image/png");
            startActivity(intent);
        } else {
            DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) { 
        Dialog dialog = null; 
        switch (id) { 
                case 1: 
                    setWallpaperDialog = new ProgressDialog(this);
                    setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
                    setWallpaperDialog.setIndeterminate(true);
                    setWallpaperDialog.setCancelable(true);
                    dialog = setWallpaperDialog;
                    break;
                case 2:
                    saveToSDCardDialog = new ProgressDialog(this);
                    saveToSDCardDialog.setMessage(getString(R.string.savepicing));
                    saveToSDCardDialog.setIndeterminate(true);
                    saveToSDCardDialog.setCancelable(true);
                    dialog = saveToSDCardDialog;
                    break;
                default: 
                    dialog = null; 
                    break; 
        } 
        return dialog; 
    } 
    
    /**
     * Shows dialog 1, then picks the current photo's URL, fetches the bitmap and sets it as the
     * wallpaper in the background. publishProgress(0) shows the change_one toast while the task
     * goes on to return false, so the user sees that toast followed by setwallfaild.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            showDialog(1);
        }
        @Override
        protected Boolean doInBackground(Integer... p) {
            String url = "";
            boolean result = true;
            // Favorite and history read the local page data; every other status reads the cached
            // remote list.
            if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
            	List<String> currPageData = app.createCurrPageData(viewGroup.getCurrPage());
                if (currPageData != null && viewGroup.getPosition() < currPageData.size()) {
                	url = currPageData.get(viewGroup.getPosition());
                } else {
                    publishProgress(0);
                    return false;
                }
            } else {
                ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                if (beans != null && viewGroup.getPosition() < beans.size()) {
                    url = beans.get(viewGroup.getPosition()).fullpic;
                } else {
                	 publishProgress(0);
                     return false;
                }
            }
            if (StringUtil.isNull(url)) {
                result = false;
            } else {
                // The URL is rewritten for the desired wallpaper width; a width of 960 passes
                // "s960" to reduce.
                int w = getWallpaperDesiredMinimumWidth();
                url = StringUtil.reDoUrl(url, "s" + w);
                Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, url);
                if (bm != null) {
                    try {
                        // Any exception from setting the wallpaper or logging turns the result
                        // false. The finally block recycles the bitmap in both cases.
                        setWallpaper(bm);
                        app.getDb().saveOperationLog("SetPicture", url);
                        tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
                    } catch (Exception e) {
                        AWLog.e(e.getMessage());
                        result = false;
                    } finally {
                        bm.recycle();
                        bm = null;
                    }
                } else {
                    result = false;
                    publishProgress(0);
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... arg0) {
            DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
        };

        /**
         * Dismisses the dialog only if it is still showing, since the user may have cancelled it.
         */
        protected void onPostExecute(Boolean result) {
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }
            if (result) {
                DalvonixTools.tolMessage(PhotoActivity.this, R.string.setwallsucc);
            } else {
                DalvonixTools.tolMessage(PhotoActivity.this, R.string.setwallfaild);
            }
        }
        
    }
    
	/**
	 * The background step returns a code for onPostExecute: 0 when there is no photo or no image,
	 * 1 when external storage is not mounted, and 2 after a successful save.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            showDialog(2);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // 1 survives only when the mount check below fails.
            int ret = 1;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String url = null;
                switch (app.getStatus()) {
                	case DalvonixApp.APP_STATUS_LAUNCHER:
                	case DalvonixApp.APP_STATUS_SEARCH:
                	case DalvonixApp.APP_STATUS_CATEGORY:
                        ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                        if (beans != null && viewGroup.getPosition() < beans.size()) {
                            url = beans.get(viewGroup.getPosition()).fullpic;
                        } else {
                            return 0;
                        }
                        break;
                    case DalvonixApp.APP_STATUS_FAVORITE:
                    case DalvonixApp.APP_STATUS_HISTORY:
                    	List<String> currPageData = app.createCurrPageData(viewGroup.getCurrPage());
                        if (currPageData != null && viewGroup.getPosition() < currPageData.size()) {
                            url = currPageData.get(viewGroup.getPosition());
                        } else {
                            return 0;
                        }
                        break;
                }
                
                if ( StringUtil.isNull(url)) {
                    ret = 0;
                } else {
                    // The same width-based rewrite as the wallpaper task, so the saved file
                    // matches the wallpaper size.
                    int w = getWallpaperDesiredMinimumWidth();
                    url = StringUtil.reDoUrl(url, "s" + w);
                    Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
                    if (bitmap == null) {
                        ret = 0;
                    } else {
                        // The bitmap is recycled right after saving, so nothing later in this
                        // method may use it.
                        saveImageAndThumbnails(bitmap);
                        bitmap.recycle();
                        bitmap = null;
                        app.getDb().saveOperationLog("SavePicture", url);
                        ret = 2;
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
                saveToSDCardDialog.dismiss();
            }
            switch (ret) {
            	case 0:
            		DalvonixTools.tolMessage(context, R.string.change_one);
            		break;
            	case 1:
                    new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).
                        setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
                    break;
            	case 2:
            		DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
                    break;
            }
        }
    }
    
	/**
	 * Writes the bitmap to external storage, then inserts a MediaStore row pointing at the file so
	 * it appears in the device gallery.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
        String path = DalvonixTools.writeBitmap2SDCard(bm);
        File f = new File(path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, f.getName());
        // The bucket id is the hash of the file path, and the bucket display name is the file
        // name.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
        values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert is only logged; the file stays written and the task still reports
        // success.
        if (uri == null) {
            AWLog.e("MediaStore insert failed: " + path);
        }
    }

    /**
     * Downloads one slot's image on the executor and posts it for display.
     */
    private class LoadImageThread implements Runnable {
        private int page;
        private int posi;

        public LoadImageThread(int page, int posi) {
            this.page = page;
            this.posi = posi;
        }

        @Override
        public void run() {
            // The task may sit in the executor queue while the user scrolls, so the range is
            // checked again before any work.
            if (viewGroup.isOutWillLoadPageRange(page, posi)) return;
            Bitmap bitmap = null;
            String url = "";
            switch (app.getStatus()) {
            	case DalvonixApp.APP_STATUS_LAUNCHER:
            	case DalvonixApp.APP_STATUS_SEARCH:
            	case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    if (bean != null && posi < bean.size())
                        url = bean.get(posi).fullpic;
                    break;
            	case DalvonixApp.APP_STATUS_FAVORITE:
            	case DalvonixApp.APP_STATUS_HISTORY:
            		// A load queued for the earlier listing may ask for a slot the local list has not.
            		List<String> local = app.getLocalPhotos();
            		// Pages hold four photos, so page 3 position 1 is local index (3 - 1) * 4 + 1
            		// = 9 and needs at least 10 photos.
            		if (local == null || (page - 1) * 4 + posi >= local.size()) {
            		    return;
            		}
            		List<String> contents = app.createCurrPageData(page);
                	url = StringUtil.reDoUrl(contents.get(posi), "s480");
                	break;
            }
            // runUrls is shared by all loaders. While one run is fetching a URL, another run for
            // the same URL returns at once and leaves the posting to the first.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                bitmap = DalvonixTools.cacheImage(context, url);
                DalvonixApp.runUrls.remove(url);
                if (bitmap != null) {
                    // No view will take a bitmap for a slot that has left the load range, so it is
                    // recycled here.
                    if (viewGroup.isOutWillLoadPageRange(page, posi)) {
                    	// no longer in the load range
                        bitmap.recycle();
                    } else {
                        handlerShowImage(page, posi, bitmap);
                    }
                }
            }
        }
    }

    /**
     * Loads the photo list for one page, caches it, and then schedules the image download the
     * caller could not start without it.
     */
    class LoadImageListThread implements Runnable {
        private int page;
        private int posi;
        private int time;

        public LoadImageListThread(int page, int posi, int time) {
            this.page = page;
            this.posi = posi;
            this.time = time;
        }

        @Override
        public void run() {
            // currURL gives the list URL for the page, and runUrls keeps a second load of the same
            // list from starting while one runs.
            String url = app.currURL(page);

            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                DalvonixApp.runUrls.remove(url);
                if (result != null && result.size() > 0) {
                    // An empty or failed result is not cached, so the next checkPageFill for this
                    // page tries again.
                    DalvonixApp.cache.put(url, result);
                    // The last page's real length replaces the estimate made in onCreate.
                    if (page == viewGroup.getPageCount()) {
                        viewGroup.setLastPageSize(result.size());
                    }
                    // The download keeps the delay the caller chose, so the current slot is still
                    // fetched before its neighbours.
                    if (posi < result.size()) {
                        willLoadImage(page, posi, time);
                    }
                }
            }
        }
    }

    /**
     * Fills one slot from an image that may already be available, falling back to a delayed
     * download.
     */
    class FillViewTask implements Runnable {

        private int page;
        private int posi;
        private String url;
        private int time;
        private boolean shown;

        public FillViewTask(int page, int posi,  String url, int time) {
            this.page = page;
            this.posi = posi;
            this.url = url;
            this.time = time;
            // Built on the main thread, so the view hierarchy is read there.
            this.shown = viewGroup.findViewWithTag(page + "_" + posi + "_on") != null;
        }

        @Override
        public void run() {
            // If the slot already shows its image, only the current slot, marked by delay 0, asks
            // the main thread to refresh the star.
            if (shown) {
                if (time == 0) {
                    Message msg = imageHandler.obtainMessage();
                    msg.arg1 = page;
                    msg.arg2 = posi;
                    msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
                    msg.sendToTarget();
                }
                return;
            }
            // readImage is tried first. On a miss the slot is cleared and a download is queued
            // after the same delay.
            Bitmap bitmap = DalvonixTools.readImage(context, url);
            if (bitmap == null) {
                handlerShowImage(page, posi, null);
                willLoadImage(page, posi, time);
            } else {
                handlerShowImage(page, posi, bitmap);
            }

        }

    }
    /**
     * Steps forward one slot across four positions per page: page 2 position 3 gives page 3, and
     * any other position keeps the page.
     */
    private int nextPage(int currpage, int posi) {
        return posi == 3 ? currpage + 1 : currpage;
    }

    /**
     * Position 3 wraps to 0; the others add 1.
     */
    private int nextPosi(int posi) {
        return posi == 3 ? 0 : posi + 1;
    }

    /**
     * Steps back one slot: position 0 moves to the previous page, which may be page 0 before the
     * first photo.
     */
    private int prevPage(int currpage, int posi) {
        return posi == 0 ? currpage - 1 : currpage;
    }

    /**
     * Position 0 wraps to 3; the others subtract 1.
     */
    private int prevPosi(int posi) {
        return posi == 0 ? 3 : posi - 1;
    }
    
    private void initAdView(){
    	// The ad configuration expires after 1000 * 60 * 5 = 300000 ms, five minutes.
    	AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
    	AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        float DENSITY = this.getResources().getDisplayMetrics().density;
        // The 320 by 52 dp banner size is converted to pixels with rounding. At density 1.5 this
        // gives 480 by 78.
        int WIDTH = (int) (320 * DENSITY + 0.5f);
        int HEIGHT = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                WIDTH, HEIGHT);
        // The banner sits at the bottom center of the root layout, added after the content so it
        // draws on top.
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.photoview);
        relativeLayout.addView(adWhirlLayout, adWhirlLayoutParams);
        relativeLayout.invalidate();
    }
    
    /**
     * Wires the favorite, save, share and wallpaper buttons to onClick. The favorite button is
     * kept in a field because its star image changes later.
     */
    private void initView(){
        favorite = (ImageButton) findViewById(R.id.favorite);
        favorite.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        view_menus = (LinearLayout) findViewById(R.id.view_menus);
    }
}
