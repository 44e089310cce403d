/*
 * Shows one picture at a time from a paged list with four pictures per page. It reuses three slot
 * views in SinglePictureView, ordered previous, current and next, and retags them as the user
 * scrolls. Depending on app.getStatus(), pictures come either from remote lists cached per page or
 * from local photo lists. Work on the app.tpe pool reads or downloads images and posts the results
 * through imageHandler to the UI thread, where view tags match each result to its slot. A menu bar
 * offers favorite, save, share and set-wallpaper actions, and an ad banner sits at the bottom.
 */
package com.dalvonix.funnypics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import com.dalvonix.funnypics.data.DalvonixProp;
import com.dalvonix.funnypics.data.DalvonixWallpaper;
import com.dalvonix.funnypics.ui.OnScreenChangeListener;
import com.dalvonix.funnypics.ui.SinglePictureView;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;
import com.dalvonix.funnypics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener{
    
    /**
     * The same object as this; kept so inner tasks and Runnables can pass the activity as a
     * Context.
     */
    private Context context;
    
    private SinglePictureView viewGroup;
    
    private DalvonixApp app;
    
    private ImageButton favorite;
    private LinearLayout view_menus;
    
    GoogleAnalyticsTracker tracker;
    
    /**
     * Mirrors the star icon currently shown. toggleFavoriteStatus and the favorite button set it,
     * and onClick reads it to choose between deleting and saving the favorite.
     */
    private boolean isfavorite;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DalvonixApp)getApplication();
        
        tracker = GoogleAnalyticsTracker.getInstance();
        
        context = this;
        setContentView(R.layout.photoview);
        initView();
        viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
        
        viewGroup.setScreenChangeListener(this);
        
        // Expects the launching intent to carry these extras: position is the slot 0 to 3 within a
        // page, currPage the page (pages below 1 are ignored by checkPageFill), and pageCount the
        // number of pages.
        Bundle bundle = getIntent().getExtras();
        int position = bundle.getInt("position");
        int pageCount = bundle.getInt("pageCount");
        int currPage = bundle.getInt("currPage");
        
        viewGroup.setPageCount(pageCount);
        
        // Tells the view group how many pictures the last page holds. In remote statuses this
        // comes from the cached list of page pageCount. If that page is not cached yet the value
        // starts at 1, and LoadImageListThread replaces it once the list arrives.
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:
            ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
            if(data != null) viewGroup.setLastPageSize(data.size());
            else{
                viewGroup.setLastPageSize(1);
            }
            break;
        case DalvonixApp.APP_STATUS_FAVORITE:
        case DalvonixApp.APP_STATUS_HISTORY:
            // Remainder of the photo count over four, with 0 meaning a full page: 10 photos give
            // 2 and 8 give 4.
            int n = app.getLocalPhotos().size();
            viewGroup.setLastPageSize(n%4==0?4:n%4);
            break;
        }
        
        jumpToPage(currPage, position);        
        
        initAdView();
    }
    
    /**
     * Rebuilds the three slot views around (page, position) from scratch. removeAllViews must come
     * first so the new children end at indexes 0, 1 and 2 as previous, current and next, the order
     * the scroll callbacks rely on.
     */
    void jumpToPage(int page , int position){
        viewGroup.setCurrPage(page);
        viewGroup.setPosition(position);
        viewGroup.removeAllViews();
        addChild(page, position);
        viewGroup.jumpToScreen(page, position);
    }
    
    /**
     * Adds previous, current and next in that order. A page boundary moves the slot across pages:
     * page 2 slot 0 gives previous page 1 slot 3 and next page 2 slot 1.
     */
    public void addChild(int page , int posi) {
        addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
        addViewToViewGroup(page, posi);
        addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
    }
    
    public void addViewToViewGroup(int page, int posi) {
        View view = View.inflate(this, R.layout.images_1, null);
        setImageTag(view, page, posi);
        viewGroup.addView(view);
    }
    
    /**
     * Resets a slot view to its loading state for a new picture and rewrites three tags that tie
     * it to (page, posi): the container gets "page_posi", the image "page_posi_off" and the
     * progress bar "pb_page_posi_off". The "_off" suffix marks an image not yet filled. Because
     * onShowImage finds views only by these tags, a result that arrives after its slot has been
     * retagged finds nothing and is dropped.
     */
    private void setImageTag(View view, int page, int posi) {
        view.setTag(page+"_"+posi);
        ImageView img = (ImageView) view.findViewById(R.id.img0);
        img.setBackgroundResource(R.drawable.imageback);
        img.setImageBitmap(null);
        img.setTag(page+"_"+posi+"_off");
        ProgressBar pb=(ProgressBar) view.findViewById(R.id.process0);
        pb.setTag("pb_"+page+"_"+posi+"_off");
        pb.setVisibility(View.VISIBLE);
    }
    
    /**
     * Nothing to do here; slots are recycled in scrollToNext, scrollToPrev and quickScreen.
     */
    @Override
    public void onScreenChange(int page, boolean isRight) {
    }
    
    /**
     * Called with the new current picture. The view at index 0, the old previous, is recycled as
     * the new next at index 2, so the children stay ordered previous, current, next without
     * inflating a new view. Fills are then requested with delays of 0 ms for the current picture,
     * 1000 ms for the next one in the direction of travel, and 2000 ms for the one behind.
     */
    @Override
    public void scrollToNext(int page,int position) {
        View view = viewGroup.getChildAt(0);
        
        setImageTag(view, nextPage(page, position), nextPosi(position));
        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        
        checkPageFill(page, position , 0);
        checkPageFill(nextPage(page, position), nextPosi(position) , 1000);
        checkPageFill(prevPage(page, position), prevPosi(position) , 2000);
    }
    
    /**
     * Mirror of scrollToNext. The old next at index 2 becomes the new previous at index 0, and the
     * previous picture, now ahead in the direction of travel, gets the 1000 ms delay.
     */
    @Override
    public void scrollToPrev(int page,int position) {
        View view = viewGroup.getChildAt(2);
        
        setImageTag(view, prevPage(page, position), prevPosi(position));
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        
        checkPageFill(page, position , 0);
        checkPageFill(prevPage(page, position), prevPosi(position) , 1000);
        checkPageFill(nextPage(page, position), nextPosi(position) , 2000);
    }
    
    /**
     * Retags all three existing children in place for a jump to (page, position) instead of
     * rotating them. Fills are then requested with the same 0, 1000 and 2000 ms delays as a
     * scroll.
     */
    @Override
    public void quickScreen(int page, int position) {
        AWLog.i("quickScreen..."+"page:"+page+"position:"+position);        
        setImageTag(viewGroup.getChildAt(1),page, position);
        checkPageFill(page, position , 0);
        setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
        checkPageFill(nextPage(page, position), nextPosi(position) , 1000);
        setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
        checkPageFill(prevPage(page, position), prevPosi(position) , 2000);
    }
    
    /**
     * Skips slots before the first page, such as prevPage(1, 0), which gives page 0, and negative
     * positions. The time argument only delays a download that may follow; FillViewTask itself is
     * queued at once.
     */
    void checkPageFill(int page, int position , int time){
        if(page <= 0 || position < 0) return ;
        // statuses 3 and 4 show locally stored lists, the others load lists remotely
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:            
            fetchRemote(page, position , time);            
            break;
        case DalvonixApp.APP_STATUS_FAVORITE:
        case DalvonixApp.APP_STATUS_HISTORY:        
            fetchLocal(page, position , time);            
            break;
        }
    }
    
    
    private void fetchLocal(int page, int position, int time) {
        AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+"page:"+page+"position:"+position);        
        // For favorite and history lists the page's URLs come from createCurrPageData, and a
        // position beyond that list, as on a short last page, queues nothing. The URL gets the
        // "s480" token, the same form LoadImageThread and shareBitmap use for local photos.
        List<String> data = app.createCurrPageData(page);
        if(data != null && position < data.size()){  
            String url = StringUtil.reDoUrl(data.get(position), "s480");
            app.tpe.execute(new FillViewTask(page, position, url , time));
        }
    }
    
    private void fetchRemote(int page, int position, int time) {
        // With no cached list for the page, the list is fetched first and LoadImageListThread
        // schedules the picture download itself. Otherwise the picture URL is the item's fullpic,
        // and positions past the end of the list are ignored.
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        if (beans == null) {
            AWLog.i("no list."+page);
            app.tpe.execute(new LoadImageListThread(page, position , time));
        } else {
            AWLog.i("has list."+page);
            if(position < beans.size()){
                String url = beans.get(position).fullpic;
                app.tpe.execute(new FillViewTask(page, position, url , time));
            }
        }
    }
    
    /**
     * Runs on app.tpe. If the picture is already shown ("_on") and is the current one (time 0), it
     * only asks the UI thread to refresh the favorite star. Otherwise it tries
     * DalvonixTools.readImage and falls back to a delayed load.
     */
    class FillViewTask implements Runnable{
        private int page;
        private int position;
        private String url;
        private int time;
        /**
         * Non-null only when the slot already shows this picture.
         */
        private ImageView imageView;
        public FillViewTask(int page, int position,String url , int time) {
            super();
            this.page = page;
            this.position = position;
            this.url = url;
            this.time = time;
            // Built on the main thread, so the view tree is read here, not on the pool thread.
            this.imageView = (ImageView) viewGroup.findViewWithTag(page + "_"+ position+"_on");
        }

        @Override
        public void run() {
            if (imageView != null) {
                if(time == 0){
                    Message msg = imageHandler.obtainMessage();
                    msg.arg1 = page;
                    msg.arg2 = position;
                    msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
                    msg.sendToTarget();
                }
            }else{
                // On a miss the slot is cleared at once with a null bitmap and a download is
                // scheduled after time ms. The current picture starts loading immediately, and its
                // neighbours follow after one and two seconds.
                Bitmap bitmap = DalvonixTools.readImage(context, url);
                if (bitmap == null) {
                    handlerShowImage(page, position, null);
                    willLoadImage(page, position, time);
                } else {
                    handlerShowImage(page, position, bitmap);
                }
            }
        }
    }
    
    /**
     * Runs on the thread that created the activity, so every view change requested from pool
     * threads goes through it. WILL_DOWNLOAD_IMAGE starts a LoadImageThread, SHOW_IMAGE puts a
     * bitmap in its slot, and CHANGE_PICTURE_STATUE refreshes the star.
     */
    Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                int page = msg.arg1;
                // A delayed download request is checked against SinglePictureView's two range
                // tests when it fires. If the user has moved away during the delay, the request is
                // dropped before any network work starts.
                if(!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page,msg.arg2)){
                    app.tpe.execute(new LoadImageThread(page, msg.arg2));
                }
                break;
            case DalvonixApp.SHOW_IMAGE:
                Bitmap bitmap = (Bitmap)msg.obj;
                onShowImage(msg.arg1 , msg.arg2 , bitmap == null , bitmap);
                break;
            case DalvonixApp.CHANGE_PICTURE_STATUE:
                // Falls through to default, which only breaks.
                toggleFavoriteStatus(msg.arg1 , msg.arg2);
            default:
                break;
            }
        }

    };

    /**
     * The delay is in milliseconds: 0 posts at once, and 1000 posts after one second.
     */
    private void willLoadImage(int page , int posi , int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;        
        imageHandler.sendMessageDelayed(msg, time);
    }
    
    /**
     * Carries a bitmap from a pool thread to the UI thread; a null image clears the slot.
     */
    private void handlerShowImage(int page, int position , Bitmap image) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.obj = image;
        msg.sendToTarget();
    }
    
    private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap){
        // Looks views up by their "_off" tags, so only a slot still waiting for this exact picture
        // matches. After a rotation or an earlier successful show, the lookup returns null and the
        // bitmap is not applied.
        ImageView imageview = (ImageView) viewGroup.findViewWithTag(page+"_"+posi+"_off");
        ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+page+"_"+posi+"_off");
        if(imageview != null && pbview != null){
            if(bitmap != null){
                pbview.setVisibility(View.GONE);                
                //set bitmap to imagview
                
                imageview.setImageBitmap(bitmap);
                // Switching the tag to "_on" makes later SHOW_IMAGE messages for the same picture
                // miss this view. It also lets FillViewTask's constructor find the view and skip
                // reloading it.
                imageview.setTag(page+"_"+posi+"_on");
                
                // The child at index 1 is the current slot. Its container tag is split to check
                // whether the newly shown picture is the one on screen, and only then is the star
                // refreshed; for example, tag "2_3" matches page 2, posi 3.
                String[] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
                int tagPage = Integer.parseInt(tags[0]);
                int tagPosition= Integer.parseInt(tags[1]);
                if(tagPage == page && tagPosition == posi){
                    toggleFavoriteStatus(page,posi);
                }
            }else{
                imageview.setImageBitmap(null);
            }
        }
    }
    
    /**
     * Sets the star from the database rather than flipping it. If the type 3 lookup returns any
     * row the star turns on, otherwise off, and isfavorite follows. In remote statuses each call
     * also stores the picture as type 4 and logs a "ViewPicture" entry. If that page's list is not
     * cached, it returns without touching the star.
     */
    private void toggleFavoriteStatus(int page,int posi) {
        List<String> locadata = null;
        switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:            
            ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
            if (beans != null) {
                app.getDb().savePhoto(beans.get(posi).fullpic, 4);
                app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
                //update favorites button status
                locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
            }else return;
            break;
            
       case DalvonixApp.APP_STATUS_FAVORITE:
       case DalvonixApp.APP_STATUS_HISTORY:
           locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
           break;
        }
        
        if (locadata != null && locadata.size() > 0) {
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
        }else{
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite = false;
        }
    }
    
    
    @Override
    public void onSingleTapUp(MotionEvent ev , int page) {
        if(view_menus.getVisibility() == View.GONE){
            view_menus.setVisibility(View.VISIBLE);
        }else{
            view_menus.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            String url = "";
            switch(app.getStatus()){
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                // If the remote list is not loaded or the position is past its end, a toast is
                // shown and the method returns before any database write.
                ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                if (beans == null || viewGroup.getPosition() >= beans.size()) {
                    DalvonixTools.tolMessage(this, R.string.change_one);
                    return;
                }
                url =beans.get(viewGroup.getPosition()).fullpic;
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
                break;
             
            }
            // When the delete fails, the star stays on. The "UnFavPicture" entry is logged
            // whichever way the delete went, and "FavPicture" below is logged the same way.
            if(isfavorite){
                if(app.getDb().deletePhoto(url, String.valueOf(3))){
                    favorite.setImageResource(android.R.drawable.btn_star_big_off);
                    isfavorite = false;
                }else{
                    isfavorite = true;
                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
                }
                app.getDb().saveOperationLog("UnFavPicture",   url);
                
            }else{
                // savePhoto reports whether the row was stored; the star, isfavorite and the toast
                // all follow that result.
                if(app.getDb().savePhoto(url, 3)){
                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    isfavorite = true;
                    DalvonixTools.tolMessage(this, R.string.favorite_succ);
                }else{
                    favorite.setImageResource(android.R.drawable.btn_star_big_off);
                    isfavorite = false;
                    DalvonixTools.tolMessage(this, R.string.favorite_fail);
                }
                app.getDb().saveOperationLog("FavPicture", url);
            }
            break;
        case R.id.showmenu:
            view_menus.setVisibility(View.VISIBLE);
        }
    }
    
    private void shareBitmap() {
        String path = null;
        DalvonixProp prop = app.getProp();
        if (prop != null) {
            switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
                ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                if(beans!=null && viewGroup.getPosition() < beans.size()){
                    path = beans.get(viewGroup.getPosition()).fullpic;
                }else{
                    DalvonixTools.tolMessage(this, R.string.change_one);
                    return ;
                }
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
                if(data != null && viewGroup.getPosition() < data.size()){
                    path = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
                }else{
                    DalvonixTools.tolMessage(this, R.string.change_one);
                    return ;
                }
                break;
            }

            Bitmap bitmap = DalvonixTools.readImage(this, path);
            if(bitmap == null){
                DalvonixTools.tolMessage(this, R.string.change_one);
            }else{
                // path is reused here to hold the location of the written file, which becomes the
                // shared stream.
                path = DalvonixTools.writeBitmap2SDCard(bitmap);
                String url = "file://" + path;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,prop.getShare_app_title());
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,prop.getShare_app_description());
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                shareIntent.setType("image/png");
                startActivity(shareIntent);
            }
        }
    }
    
    /**
     * Created the first time showDialog is called with id 1 or 2, so both fields stay null until
     * then. The tasks check for null before dismissing.
     */
    ProgressDialog setWallpaperDialog;
    ProgressDialog saveToSDCardDialog;
    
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
            break;
        }

        return dialog;
    }
    
    /**
     * Sets the current picture as the system wallpaper off the UI thread. onPreExecute shows
     * dialog 1, doInBackground looks up and downloads the picture, and onPostExecute dismisses the
     * dialog and shows a toast with the outcome.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }
            if (result) {
                DalvonixTools.tolMessage(context,R.string.setwallsucc);
            } else {
                DalvonixTools.tolMessage(context,R.string.setwallfaild);
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }

        /**
         * publishProgress serves only as a failure signal from doInBackground, so each call shows
         * the "change_one" toast on the UI thread. onPostExecute then adds the failure toast as
         * well.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            DalvonixTools.tolMessage(context,R.string.change_one);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            String path;
            // Takes the picture URL for the current page and position from the local list or the
            // remote cache. A missing list or a position past its end reports failure.
            if(app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY)
            {
                List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
               
                if(data != null && viewGroup.getPosition() < data.size()){
                    path = data.get(viewGroup.getPosition());
                }else{
                    publishProgress(0);
                    return false;
                }
            }
            else
            {
                ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
                
                if (data != null && viewGroup.getPosition() < data.size()) {
                    path = data.get(viewGroup.getPosition()).fullpic;
                } else {
                    publishProgress(0);
                    return false;
                }
            }

            // An empty path fails without calling publishProgress, so only the failure toast from
            // onPostExecute appears.
            if (StringUtil.isNull(path)) {
                return false;
            }

            // The size token comes from the desired wallpaper width; a desired width of 960 gives
            // "s960".
            path = StringUtil.reDoUrl(path, "s"
                    + getWallpaperDesiredMinimumWidth());
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
            if (bitmap == null) {
                publishProgress(0);
                return false;
            } else {
                try {
                    // The finally block recycles the bitmap after setWallpaper in every case,
                    // whether it returned true or threw, so nothing may use the bitmap after this
                    // block.
                    setWallpaper(bitmap);
                    app.getDb().saveOperationLog("SetPicture", path);
                    tracker.trackEvent("Clicks", "Set Wallpapers", path, -1);
                    return true;
                } catch (Exception e) {
                    AWLog.e(e.getMessage());
                } finally {
                    bitmap.recycle();
                }
                return false;
            }
        }
    }

    /**
     * Saves the current picture to external storage and registers it with the media store.
     * Outcomes are passed as result codes to onPostExecute.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            showDialog(2);
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            int result = 0;//0,fail. 1,sdcard can not write. 2,save scuccss.
            String path = null;
            // Storage is checked first. If external storage is not mounted, no picture is looked
            // up and result 1 brings up the sdcard alert.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                result = 1;
            } else {
                switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                    if(beans!=null && viewGroup.getPosition() < beans.size()){
                        path = beans.get(viewGroup.getPosition()).fullpic;
                    }else return 0;
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
                    if(data != null && viewGroup.getPosition() < data.size()){
                        path = data.get(viewGroup.getPosition());
                    }else return 0;
                    break;
                }

                if (StringUtil.isNull(path)) {
                    return 0;
                } else {
                    // Uses the same "s" plus desired wallpaper width token as SetWallpaperTask, so
                    // the saved file is the wallpaper-sized image.
                    path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
                    Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
                    if (bitmap == null) {
                        result = 0;
                    } else {
                        saveImageAndThumbnails(bitmap);
                        // Recycled only after saveImageAndThumbnails has finished writing it.
                        bitmap.recycle();
                        app.getDb().saveOperationLog("SavePicture", path);
                        result = 2;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
                saveToSDCardDialog.dismiss();
            }
            // Result 0 covers any lookup or download failure and shows the "change_one" toast.
            // Result 1 shows an alert whose only button just closes it. Result 2 shows the success
            // text followed by the app name.
            switch (result) {
            case 0:
                DalvonixTools.tolMessage(context,R.string.change_one);
                break;
            case 1:
                new AlertDialog.Builder(PhotoActivity.this)
                        .setIcon(R.drawable.sdcard)
                        .setTitle(R.string.check_sdcard)
                        .setPositiveButton(R.string.sure, null).show();
                break;
            case 2:
                DalvonixTools.tolMessage(context, getString(R.string.save_success)
                                + " " + DalvonixApp.APPNAME);
                break;
            }
        }
    }
    
    /**
     * Writes the bitmap with writeBitmap2SDCard and inserts a MediaStore row pointing at the
     * written file, so gallery apps can list it. The bucket id is the full path's hashCode, and
     * the bucket name is the file name.
     */
    private void saveImageAndThumbnails(Bitmap bm) {
        String path = DalvonixTools.writeBitmap2SDCard(bm);
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        ContentResolver cr = getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    /**
     * Pages hold four slots, 0 to 3, and the slot after 3 is slot 0 of the following page: (4, 3)
     * gives page 5 and (4, 1) stays on page 4.
     */
    private int nextPage (int page , int posi) {
        return posi == 3 ? page+1 : page;
    }
    
    /**
     * Slot 3 wraps to 0; any other slot moves up by one, so 1 gives 2.
     */
    private int nextPosi (int posi) {
        return posi == 3 ? 0 : posi+1;
    }
    
    /**
     * The inverse step: slot 0 goes back to slot 3 of the previous page, so (4, 0) gives page 3.
     * From page 1 this yields page 0, which checkPageFill ignores.
     */
    private int prevPage (int page , int posi) {
        return posi == 0 ? page-1 : page;
    }
    
    private int prevPosi (int posi) {
        return posi == 0 ? 3 : posi-1;
    }
    
    
    /**
     * Downloads one picture on app.tpe and posts it to its slot. The range test runs both before
     * the lookup and after the download, since the user may scroll away while cacheImage runs. A
     * bitmap that is no longer wanted is recycled instead of posted.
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
            if (!viewGroup.isOutWillLoadPageRange(page,position)) {
                String url = "";
                switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    if(bean != null && position < bean.size()) url = bean.get(position).fullpic;
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    // A load queued for the earlier listing may ask for a slot the local list has not.
                    List<String> local = app.getLocalPhotos();
                    // Index into the whole local list; page 3, position 1 gives (3-1)*4+1 = 9,
                    // which needs at least 10 photos.
                    if (local == null || (page - 1) * 4 + position >= local.size()) {
                        return;
                    }
                    url = StringUtil.reDoUrl(
                            app.createCurrPageData(page).get(position), "s480");
                    break;
                }
                // runUrls is shared through DalvonixApp with LoadImageListThread and keeps one
                // fetch per URL. While a URL is in the set, other threads skip it, and the URL is
                // removed once cacheImage returns so later requests can try again. A skipped
                // request posts nothing itself.
                if (!DalvonixApp.runUrls.contains(url)) {
                    DalvonixApp.runUrls.add(url);
                    Bitmap bitmap = DalvonixTools.cacheImage(context, url);
                    DalvonixApp.runUrls.remove(url);
                    if (bitmap != null) {
                        if (viewGroup.isOutWillLoadPageRange(page,position)) {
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
     * Fetches the picture list for a page that has no cached list. currURL(page) gives the list
     * URL, runUrls stops two threads from fetching it at once, and a non-empty result is stored in
     * DalvonixApp.cache keyed by that URL. A null or empty result caches nothing and schedules
     * nothing.
     */
    class LoadImageListThread implements Runnable{
        private int page;
        private int position;
        private int time;
        public LoadImageListThread(int page,int position, int time) {
            this.page = page;
            this.position = position;
            this.time = time;
        }

        @Override
        public void run() {
            String url = app.currURL(page);
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                
                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                
                DalvonixApp.runUrls.remove(url);
                if (result != null && result.size()>0) {
                    DalvonixApp.cache.put(url,result);
                    // Once the last page's list is known, its real size replaces the placeholder 1
                    // set in onCreate.
                    if (page == viewGroup.getPageCount()) {
                        viewGroup.setLastPageSize(result.size());
                    }
                    if(position < result.size()){
                        // The picture download is scheduled through the handler with the caller's
                        // delay rather than started here. That way it passes the same range checks
                        // as every other delayed load.
                        willLoadImage(page, position, time);
                    }
                }
            }
        }        
    }
    
    /**
     * Must run after setContentView so findViewById finds the buttons. The favorite button and
     * view_menus are kept in fields for later updates.
     */
    private void initView(){
        favorite = (ImageButton)findViewById(R.id.favorite);
        favorite.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        view_menus = (LinearLayout)findViewById(R.id.view_menus);
    }

    private void initAdView(){
        // 1000 * 60 * 5 is 300000 ms, or five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        final float DENSITY = this.getResources().getDisplayMetrics().density;
        // Converts the 320 by 52 dp banner to pixels, rounding to the nearest: at density 1.5,
        // 320*1.5+0.5 = 480.5 becomes 480 and 52*1.5+0.5 = 78.5 becomes 78.
        int adWidth = (int) (320 * DENSITY + 0.5f);
        int adHeight = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = 
                new RelativeLayout.LayoutParams(adWidth, adHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The banner is added to the photoview root layout, pinned to the bottom and centred
        // horizontally.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.photoview);
        rl.addView(adWhirlLayout, adWhirlLayoutParams);
        rl.invalidate();
    }
    
}
