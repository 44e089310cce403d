/*
 * Shows one wallpaper full screen and steps through a listing of four pictures per page, each
 * identified by page (from 1) and position (0 to 3). The SinglePictureView keeps three children
 * for the previous, current and next picture. Each scroll callback retags the child that falls off
 * one end for the new neighbour, then calls checkPageFill for all three slots with delays of 0,
 * 1000 and 2000 ms. Pictures come from the cached remote lists in launcher, search and category
 * status, and from the local photo list in favorite and history status; a missing remote list is
 * first fetched by LoadImageListThread. FillViewTask calls readImage; when that yields nothing, a
 * delayed message runs LoadImageThread to fetch the picture with cacheImage. Every result returns
 * through imageHandler on the main thread, which fills the slot's view and refreshes the favorite
 * star for the middle child.
 */
package com.dalvonix.asiancelebritywallpapers;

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
import com.dalvonix.asiancelebritywallpapers.data.DalvonixProp;
import com.dalvonix.asiancelebritywallpapers.data.DalvonixWallpaper;
import com.dalvonix.asiancelebritywallpapers.ui.OnScreenChangeListener;
import com.dalvonix.asiancelebritywallpapers.ui.SinglePictureView;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片单页显示，负责获取图片并显示到界面
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
    /**
     * Analytics tracker; SetWallpaperTask reports each wallpaper it sets.
     */
    GoogleAnalyticsTracker tracker;
    /**
     * Created by onCreateDialog for id 1 and dismissed in SetWallpaperTask.onPostExecute.
     */
    ProgressDialog setWallpaperDialog;
    /**
     * Created by onCreateDialog for id 2 and dismissed in SaveToSdCardTask.onPostExecute.
     */
    ProgressDialog saveToSDCardDialog;
    private SinglePictureView viewGroup;
    private Context context;
    private DalvonixApp app;
    private ImageButton favorite;
    /**
     * Mirrors the star button. It is set by toggleFavoriteStatus and by the favorite click, and it
     * decides whether the next click deletes or saves the favorite row.
     */
    private boolean isfavorite;
    /**
     * The menu bar that a single tap shows or hides.
     */
    private LinearLayout view_menus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (DalvonixApp) getApplication();
        tracker = GoogleAnalyticsTracker.getInstance();
        this.context = this;
        setContentView(R.layout.photoview);
        initView();
        viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
        // This activity receives the scroll and tap callbacks, which keep the three children
        // aligned with the current picture.
        viewGroup.setScreenChangeListener(this);
        Bundle bundle = getIntent().getExtras();
        // Missing extras read as 0 through getInt.
        int position = bundle.getInt("position");//单页加载图片索引(0~3)
        int pageCount = bundle.getInt("pageCount");//总页数
        int currPage = bundle.getInt("currPage");//当前页码

        // The page count is set before the last-page size because the view judges range from both.
        viewGroup.setPageCount(pageCount);
        //计算最后一页包含的图片数量
        switch (this.app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                // getCacheData(pageCount) is the list of the last page. If it is not loaded yet, a
                // size of 1 is assumed until LoadImageListThread stores the real size.
                ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(pageCount);
                if (beans != null) {
                    viewGroup.setLastPageSize(beans.size());
                } else {
                    viewGroup.setLastPageSize(1);
                }
                break;
            // With no local photos the expression yields 4, since 0 % 4 is 0.
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                // The last page holds the local photo count modulo 4: 10 photos give 2, 8 give 4.
                viewGroup.setLastPageSize((app.getLocalPhotos().size() % 4 == 0) ? 4 : (app.getLocalPhotos().size() % 4));
                break;
        }

        jumpToPage(currPage, position);//定位到某一页
        initAdView();
    }

    /**
     * 初始化广告条
     */
    private void initAdView() {
        // The ad configuration is reused for five minutes (300000 ms).
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        final float DENSITY = getResources().getDisplayMetrics().density;
        // The 320 x 52 dp banner is converted to pixels with rounding: at density 1.5 it is 480 x
        // 78.
        int scaledWidth = (int) (320 * DENSITY + 0.5f);
        int scaledHeight = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }

    /**
     * 定位到某一页
     *
     * @param currPage 当前页码
     * @param position 单页加载图片索引(0~3)
     */
    void jumpToPage(int currPage, int position) {
        // Page and position are stored before the children are rebuilt, so later reads of
        // getCurrPage and getPosition see the new picture.
        viewGroup.setCurrPage(currPage);
        viewGroup.setPosition(position);
        // Removing the old children first means addChild leaves exactly three.
        viewGroup.removeAllViews();
        addChild(currPage, position);
        viewGroup.jumpToScreen(currPage, position);
    }

    /**
     * Adds the previous, current and next slots in that order; the scroll callbacks depend on
     * child 0 being previous, child 1 current and child 2 next. Example: page 2 position 0 gives
     * page 1 position 3, page 2 position 0 and page 2 position 1. For page 1 position 0 the
     * previous slot is page 0, which checkPageFill ignores, so that slot stays empty.
     */
    public void addChild(int currPage, int posi) {
        addViewToViewGroup(prevPage(currPage, posi), prevPosi(posi));
        addViewToViewGroup(currPage, posi);
        addViewToViewGroup(nextPage(currPage, posi), nextPosi(posi));
    }

    /**
     * 将图片显示到视图中
     *
     * @param currPage 当前页码
     * @param posi     单页加载图片索引(0~3)
     */
    public void addViewToViewGroup(int currPage, int posi) {
        // Each slot gets a fresh view inflated from images_1 here; later moves reuse these three
        // views.
        View view_images = View.inflate(PhotoActivity.this, R.layout.images_1, null);
        setImageTag(view_images, currPage, posi);
        viewGroup.addView(view_images);
    }

    /**
     * 给view设置tag
     *
     * @param view
     * @param currPage
     * @param posi
     */
    private void setImageTag(View view, int currPage, int posi) {
        // The slot root holds the tag "page_posi" and the progress bar "pb_page_posi_off". The
        // image is tagged "page_posi_off" until it is filled and "_on" after. onShowImage finds
        // views by the "_off" tags, so once a reused view is retagged, late results for its old
        // picture find nothing.
        view.setTag(currPage + "_" + posi);
        ImageView view_image = (ImageView) view.findViewById(R.id.img0);
        view_image.setBackgroundColor(R.drawable.imageback);
        // Clears the bitmap this view showed before and shows the progress bar again, so a reused
        // view starts blank.
        view_image.setImageBitmap(null);
        view_image.setTag(currPage + "_" + posi + "_off");
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
        pb.setTag("pb_" + currPage + "_" + posi + "_off");
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScreenChange(int currPage, boolean isRight) {
    }

    /**
     * Called with the new current picture after moving forward. The old previous child is retagged
     * as the new next and moved to the end; for example, a new current of page 1 position 3 retags
     * it as page 2 position 0. The current slot loads at once, the next after 1 s and the previous
     * after 2 s; the delay only postpones downloads.
     */
    @Override
    public void scrollToNext(int currPage, int posi) {
        View view = viewGroup.getChildAt(0);//将首个子项设置为下一图片内容。
        setImageTag(view, nextPage(currPage, posi), nextPosi(posi));
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        this.checkPageFill(currPage, posi, 0);
        this.checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);
        this.checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
    }

    /**
     * Mirror of scrollToNext: the old next child (index 2) becomes the new previous at index 0,
     * and the new previous loads before the next one.
     */
    @Override
    public void scrollToPrev(int currPage, int posi) {
        View view = viewGroup.getChildAt(2);//将最后一个子项设置为上一图片内容。
        setImageTag(view, prevPage(currPage, posi), prevPosi(posi));
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        this.checkPageFill(currPage, posi, 0);
        this.checkPageFill(prevPage(currPage, posi), prevPosi(posi), 1000);
        this.checkPageFill(nextPage(currPage, posi), nextPosi(posi), 2000);
    }

    /**
     * Used for jumps: retags all three children in place without moving them, starting with the
     * current one.
     */
    @Override
    public void quickScreen(int currPage, int posi) {
        AWLog.i("quickScreen...page:" + currPage + "position:" + posi);
        this.setImageTag(viewGroup.getChildAt(1), currPage, posi);
        this.checkPageFill(currPage, posi, 0);
        this.setImageTag(viewGroup.getChildAt(2), nextPage(currPage, posi), nextPosi(posi));
        this.checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);
        this.setImageTag(viewGroup.getChildAt(0), prevPage(currPage, posi), prevPosi(posi));
        this.checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
    }

    /**
     * A tap toggles the menu bar; the page argument is not used.
     */
    @Override
    public void onSingleTapUp(MotionEvent event, int currPage) {
        if (view_menus.getVisibility() == View.GONE) {
            view_menus.setVisibility(View.VISIBLE);
        } else {
            view_menus.setVisibility(View.GONE);
        }
    }

    /**
     * 通过页码和该页的索引，查找到图片对象，并通过线程加载
     *
     * @param currPage
     * @param posi:图片索引（从0开始）
     */
    void checkPageFill(int currPage, int posi, int time) {
        // A page below 1 or a negative position is the slot before the first picture, and it is
        // left empty. Positions past the end of a short last page are rejected later, in
        // fetchLocal and fetchRemote.
        if (currPage <= 0 || posi < 0) {
            return;
        }
        // Statuses other than these five load nothing.
        switch (this.app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                this.fetchRemote(currPage, posi, time);
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                this.fetchLocal(currPage, posi, time);
                break;
        }
    }

    private void fetchLocal(int currPage, int posi, int time) {
        AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + currPage + "position:" + posi);
        // createCurrPageData returns the stored URLs for that page; a short last page has fewer
        // than four.
        List<String> arrayData = this.app.createCurrPageData(currPage);
        if (arrayData == null || posi >= arrayData.size()) return;
        String url = arrayData.get(posi);
        // Local pictures are shown at the s480 size, the same size LoadImageThread and shareBitmap
        // use, so all three name the same image.
        url = StringUtil.reDoUrl(url, "s" + 480);
        this.app.tpe.execute(new FillViewTask(currPage, posi, url, time));
    }

    private void fetchRemote(int currPage, int posi, int time) {
        ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(currPage);
        // Without the page list nothing can be shown yet; LoadImageListThread fetches the list and
        // then schedules the image.
        if (beans == null) {
            AWLog.i("no list." + currPage);
            this.app.tpe.execute(new LoadImageListThread(currPage, posi, time));
            return;
        } else if (posi < beans.size()) {
            AWLog.i("has list." + currPage);
            String full = beans.get(posi).fullpic;
            this.app.tpe.execute(new FillViewTask(currPage, posi, full, time));
        }
    }

    /**
     * 加载图片
     *
     * @param currPage
     * @param posi
     * @param time:    延迟加载时间(毫秒)，立刻加载=0
     */
    private void willLoadImage(int currPage, int posi, int time) {
        // The page and position travel in arg1 and arg2; the delay lets the current picture
        // download before its neighbours.
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = currPage;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Worker threads hand their bitmap to the main thread this way; a null bitmap clears the slot.
     */
    private void handlerShowImage(int currPage, int posi, Bitmap bmp) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = currPage;
        msg.arg2 = posi;
        msg.obj = bmp;
        msg.sendToTarget();
    }

    /**
     * Created with no Looper while the activity is constructed, so it handles messages on the main
     * thread, where views may be touched.
     */
    Handler imageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                    int currPage = msg.arg1;
                    int posi = msg.arg2;
                    // A download starts only if the page is in range and the slot is still near
                    // the current picture, as the view judges. This drops requests left behind by
                    // fast scrolling.
                    if (!viewGroup.isOutPageRange(currPage) && !viewGroup.isOutWillLoadPageRange(currPage, posi)) {
                        app.tpe.execute(new LoadImageThread(currPage, posi));
                    }
                    break;
                case DalvonixApp.SHOW_IMAGE:
                    Bitmap bmp = (Bitmap) msg.obj;
                    onShowImage(msg.arg1, msg.arg2, bmp == null, bmp);
                    break;
                // Posted by FillViewTask when the current slot was already shown, so the star
                // follows the picture.
                case DalvonixApp.CHANGE_PICTURE_STATUE:
                    toggleFavoriteStatus(msg.arg1, msg.arg2);
                    break;
            }
        }

    };

    /**
     * Runs on the app's tpe pool and decides whether a slot needs a download.
     */
    class FillViewTask implements Runnable {
        private int page;
        private int position;
        private String url;
        private int time;//延迟加载时间(毫秒)，立刻加载=0
        private boolean shown;

        public FillViewTask(int page, int posi, String url, int time) {
            this.page = page;
            this.position = posi;
            this.url = url;
            this.time = time;
            // Built on the main thread, so the view hierarchy is read there.
            this.shown = viewGroup.findViewWithTag(page + "_" + posi + "_on") != null;
        }

        @Override
        public void run() {
            // An already-filled slot is not reloaded. Only for the current slot (delay 0) is the
            // star refreshed, because onShowImage, which normally does that, will not run again
            // for it.
            if (shown) {
                if (time == 0) {
                    Message msg = imageHandler.obtainMessage();
                    msg.arg1 = page;
                    msg.arg2 = position;
                    msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
                    msg.sendToTarget();
                }
                return;
            }
            // When readImage yields no bitmap, the slot is cleared and a download is scheduled
            // with the slot's delay.
            Bitmap bmp = DalvonixTools.readImage(context, this.url);
            if (bmp == null) {
                handlerShowImage(page, position, null);//清空ImageView内容
                willLoadImage(page, position, time);//加载图片
            } else {
                handlerShowImage(page, position, bmp);
            }
        }
    }

    /**
     * If the slot was retagged for another picture while it loaded, the "_off" lookups fail and
     * the result is dropped. A shown image switches its tag to "_on", which FillViewTask later
     * treats as filled.
     */
    private void onShowImage(int page, int posi, boolean discolor, Bitmap bmp) {
        ImageView imgview = (ImageView) viewGroup.findViewWithTag(page + "_" + posi + "_off");
        ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + posi + "_off");
        if (imgview == null || pb == null) return;
        if (bmp != null) {
            pb.setVisibility(View.GONE);
            imgview.setImageBitmap(bmp);
            imgview.setTag(page + "_" + posi + "_on");
            // The middle child's tag, for example "3_2", splits into page 3 and position 2. The
            // star is updated only when the loaded picture is the current one.
            String[] arr = ((String) viewGroup.getChildAt(1).getTag()).split("_");
            int pageC = Integer.parseInt(arr[0]);
            int posiC = Integer.parseInt(arr[1]);
            if (pageC == page && posiC == posi) {
                toggleFavoriteStatus(page, posi);
            }
        } else {
            imgview.setImageBitmap(null);
        }
    }

    // 切换“已收藏”按钮的状态
    private void toggleFavoriteStatus(int page, int posi) {
        // In remote statuses, each showing of the current picture saves it as a type 4 row and
        // logs ViewPicture before the type 3 lookup; local statuses only look it up. Remote
        // pictures are matched by fullpic, local ones by their stored URL.
        ArrayList<String> locadata = null;
        switch (this.app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(page);
                // Without the list, the star is left as it was.
                if (beans == null) return;
                this.app.getDb().savePhoto(beans.get(posi).fullpic, 4);//保存查看到本地-数据库
                this.app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);//保存操作记录
                locadata = this.app.getDb().showPhoto(3, beans.get(posi).fullpic);//查找是否收藏
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                locadata = this.app.getDb().showPhoto(3, this.app.createCurrPageData(page).get(posi));
                break;
        }
        // Any matching type 3 row turns the star on.
        if (locadata != null && locadata.size() > 0) {
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
        } else {
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite = false;
        }
    }

    /**
     * Downloads one picture on the tpe pool and hands it to imageHandler.
     */
    private class LoadImageThread implements Runnable {
        private int page;
        private int position;

        public LoadImageThread(int currPage, int posi) {
            this.page = currPage;
            this.position = posi;
        }

        @Override
        public void run() {
            // Checked again because the task may have waited in the pool while the user scrolled
            // on.
            if (viewGroup.isOutWillLoadPageRange(this.page, this.position)) {
                return;
            }
            String url = "";
            switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    if (bean != null && position < bean.size()) {
                        url = bean.get(position).fullpic;
                    }
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    // A load queued for the earlier listing may ask for a slot the local list has not.
                    List<String> local = app.getLocalPhotos();
                    // The slot's index in the local list is (page - 1) * 4 + position. Page 2
                    // position 1 is index 5, which needs at least six photos.
                    if (local == null || (page - 1) * 4 + position >= local.size()) {
                        return;
                    }
                    url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s" + 480);
                    break;
            }

            // DalvonixApp.runUrls is static and shared. A URL already being fetched is skipped,
            // and that caller returns without a bitmap.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                Bitmap bmp = DalvonixTools.cacheImage(context, url);
                DalvonixApp.runUrls.remove(url);
                if (bmp != null) {
                    // Checked once more after the download; a bitmap that is no longer in range is
                    // recycled instead of shown.
                    if (viewGroup.isOutWillLoadPageRange(page, position)) {
                        bmp.recycle();//已移出加载范围，立即释放图片
                    } else {
                        handlerShowImage(page, position, bmp);
                    }
                }
            }
            return;
        }
    }

    /**
     * Fetches the picture list of one page, caches it in DalvonixApp.cache under the URL it came
     * from, and then schedules the requested image.
     */
    class LoadImageListThread implements Runnable {
        private int page;
        private int position;
        private int time;//延迟加载时间(毫秒)，立刻加载=0

        public LoadImageListThread(int page, int posi, int time) {
            this.page = page;
            this.position = posi;
            this.time = time;
        }

        @Override
        public void run() {
            String url = app.currURL(page);
            // The same runUrls check keeps one list URL from being fetched twice at once.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                DalvonixApp.runUrls.remove(url);
                // A null or empty list caches nothing, so the next checkPageFill for this page
                // asks again.
                if (result == null || result.size() <= 0) {
                    return;
                }
                DalvonixApp.cache.put(url, result);//完整图片数据
                // Replaces the placeholder last-page size that onCreate set when the last list was
                // not yet loaded.
                if (page == viewGroup.getPageCount()) {
                    viewGroup.setLastPageSize(result.size());
                }
                if (position < result.size()) {
                    willLoadImage(page, position, time);
                }
            }
            return;
        }
    }

    /**
     * 上一张图片的索引
     *
     * @param posi
     * @return
     */
    private int prevPosi(int posi) {
        // Positions wrap within four, so 0 goes back to 3.
        return (posi == 0) ? 3 : posi - 1;
    }

    /**
     * 上一张图片所在页码
     *
     * @param page
     * @param posi
     * @return
     */
    private int prevPage(int page, int posi) {
        // Only position 0 crosses to the previous page: the picture before page 3 position 0 is
        // page 2 position 3.
        return (posi == 0) ? page - 1 : page;
    }

    /**
     * 下一张图片的索引
     *
     * @param posi
     * @return
     */
    private int nextPosi(int posi) {
        // Position 3 wraps forward to 0.
        return (posi == 3) ? 0 : posi + 1;
    }

    /**
     * 下一张图片所在页码
     *
     * @param page
     * @param posi
     * @return
     */
    private int nextPage(int page, int posi) {
        // Only position 3 crosses to the next page: page 3 position 3 is followed by page 4
        // position 0. Pages past the last are left to the view's range checks.
        return (posi == 3) ? page + 1 : page;
    }

    /**
     * 设置为桌面壁纸
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * 执行完doInBackground开始执行
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is cancelable, so it may already be closed.
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }
            if (result) {
                DalvonixTools.tolMessage(context, R.string.setwallsucc);
            } else {
                DalvonixTools.tolMessage(context, R.string.setwallfaild);
            }
        }

        /**
         * 先被调用
         */
        @Override
        protected void onPreExecute() {
            // showDialog(1) builds setWallpaperDialog through onCreateDialog on first use and
            // reuses it afterwards.
            showDialog(1);//显示进度提醒
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Any published progress means failure and shows the change_one toast; the value
            // itself is ignored.
            DalvonixTools.tolMessage(context, R.string.change_one);
        }

        /**
         * 开始被调用
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            // Reads the current page and position from viewGroup. Failure paths publish progress
            // so the user sees a toast, except a blank URL, which fails silently.
            String url = null;
            if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
                    || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
                List<String> arrData = app.createCurrPageData(viewGroup.getCurrPage());
                if (arrData == null || viewGroup.getPosition() >= arrData.size()) {
                    publishProgress(0);
                    return false;
                }
                url = arrData.get(viewGroup.getPosition());
            } else {
                ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
                if (data == null || viewGroup.getPosition() >= data.size()) {
                    publishProgress(0);
                    return false;
                }
                url = data.get(viewGroup.getPosition()).fullpic;
            }
            if (StringUtil.isNull(url)) return false;
            // The image is requested at the wallpaper width rather than the s480 size the viewer
            // shows, for example "s960" for a desired minimum width of 960.
            url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
            if (bitmap == null) {
                publishProgress(0);
                return false;
            }
            try {
                // setWallpaper is the Context method. Any exception is logged and reported as
                // failure, and the finally block recycles the bitmap on both paths.
                setWallpaper(bitmap);
                app.getDb().saveOperationLog("SetPicture", url);
                tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
            } catch (Exception e) {
                AWLog.e(e.getMessage());
                return false;
            } finally {
                bitmap.recycle();
            }
            return true;
        }

    }

    /***********
     * 保存图片到SD卡
     */

    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            // Results: 1 means no mounted external storage, 0 means no picture and 2 means saved;
            // onPostExecute maps each to a dialog or a toast.
            showDialog(2);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return 1;
            }
            String url = null;
            switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                    if (beans == null || viewGroup.getPosition() >= beans.size()) {
                        return 0;
                    }
                    url = beans.get(viewGroup.getPosition()).fullpic;
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    List<String> arrData = app.createCurrPageData(viewGroup.getCurrPage());
                    if (arrData == null || viewGroup.getPosition() >= arrData.size()) {
                        return 0;
                    }
                    url = arrData.get(viewGroup.getPosition());
                    break;
            }
            // A status outside the five leaves url null, which also returns 0.
            if (StringUtil.isNull(url)) return 0;
            url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());//保存大图
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
            if (bitmap == null) {
                return 0;
            }
            // The bitmap is written out and registered before it is recycled.
            saveImageAndThumbnails(bitmap);
            bitmap.recycle();
            app.getDb().saveOperationLog("SavePicture", url);
            return 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
                saveToSDCardDialog.dismiss();
            }
            // Result 1 shows the check_sdcard dialog, 2 a success toast naming the app, and 0 the
            // change_one toast.
            switch (result) {
                case 1:
                    AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoActivity.this);
                    dialog.setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
                            .setPositiveButton(R.string.sure, null).show();
                    break;
                case 2:
                    DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
                    break;
                case 0:
                    DalvonixTools.tolMessage(context, R.string.change_one);
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 1 and 2 are the progress dialogs of the two tasks; any other id returns null.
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
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wallpaper:
                new SetWallpaperTask().execute(0);
                break;
            case R.id.save:
                new SaveToSdCardTask().execute(0);
                break;
            case R.id.share:
                shareBitmap();
                break;
            case R.id.favorite:
                // In remote statuses, the current entry must exist in the cached list, or only the
                // change_one toast appears.
                String url = "";
                ArrayList<DalvonixWallpaper> beans = null;
                switch (this.app.getStatus()) {
                    case DalvonixApp.APP_STATUS_LAUNCHER:
                    case DalvonixApp.APP_STATUS_SEARCH:
                    case DalvonixApp.APP_STATUS_CATEGORY:
                        beans = this.app.getCacheData(viewGroup.getCurrPage());
                        if (beans == null || viewGroup.getPosition() >= beans.size()) {
                            DalvonixTools.tolMessage(this, R.string.change_one);
                            return;
                        }
                        url = beans.get(viewGroup.getPosition()).fullpic;
                        break;
                    case DalvonixApp.APP_STATUS_FAVORITE:
                    case DalvonixApp.APP_STATUS_HISTORY:
                        List<String> arrData = this.app.createCurrPageData(viewGroup.getCurrPage());
                        url = arrData.get(viewGroup.getPosition());
                        break;
                }
                // isfavorite chooses between deleting and saving the type 3 row. The star and the
                // flag follow what the database call returned, and the action is logged either
                // way.
                if (isfavorite) {//取消“已收藏”
                    if (app.getDb().deletePhoto(url, String.valueOf(3))) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                    this.app.getDb().saveOperationLog("UnFavPicture", url);//保存操作记录
                } else {
                    if (app.getDb().savePhoto(url, 3)) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        isfavorite = true;
                        DalvonixTools.tolMessage(this, R.string.favorite_succ);
                    } else {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                        DalvonixTools.tolMessage(this, R.string.favorite_fail);
                    }
                    this.app.getDb().saveOperationLog("FavPicture", url);//保存操作记录
                }
                break;
            case R.id.showmenu:
                view_menus.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initView() {
        // Routes the favorite, save, share and wallpaper clicks to onClick.
        favorite = (ImageButton) findViewById(R.id.favorite);
        favorite.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        view_menus = (LinearLayout) findViewById(R.id.view_menus);
    }

    private void saveImageAndThumbnails(Bitmap bm) {
        // Writes the bitmap with writeBitmap2SDCard, then inserts a MediaStore row for that file
        // as a JPEG with the app name as its description. The bucket id is the hash of the path.
        String path = DalvonixTools.writeBitmap2SDCard(bm);
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void shareBitmap() {
        // Sharing needs the loaded settings for its subject and text; without them, nothing
        // happens.
        DalvonixProp prop = this.app.getProp();
        if (prop == null) return;
        String url = null;
        switch (this.app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(viewGroup.getCurrPage());
                if (beans != null && viewGroup.getPosition() < beans.size()) {
                    // Remote pictures are shared by fullpic, the same URL FillViewTask used for
                    // them.
                    url = beans.get(viewGroup.getPosition()).fullpic;
                } else {
                    DalvonixTools.tolMessage(this, R.string.change_one);
                    return;
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                List<String> arrData = this.app.createCurrPageData(viewGroup.getCurrPage());
                if (arrData != null && viewGroup.getPosition() < arrData.size()) {
                    // The viewer caches local pictures at s480 (fetchLocal).
                    url = StringUtil.reDoUrl(arrData.get(viewGroup.getPosition()), "s" + 480);
                } else {
                    DalvonixTools.tolMessage(this, R.string.change_one);
                    return;
                }
                break;
        }
        // Shares only a picture that readImage can already return; nothing is downloaded here, and
        // no bitmap gives the change_one toast.
        Bitmap bitmap = DalvonixTools.readImage(this, url);
        if (bitmap == null) {
            DalvonixTools.tolMessage(this, R.string.change_one);
        } else {
            url = DalvonixTools.writeBitmap2SDCard(bitmap);
            url = "file://" + url;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
            shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            shareIntent.setType("image/png");
            startActivity(shareIntent);
        }
    }
}
