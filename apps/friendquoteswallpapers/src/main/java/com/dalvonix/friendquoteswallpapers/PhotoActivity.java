/*
 * PhotoActivity pages through wallpapers one at a time, grouped four to a page, and offers
 * set-as-wallpaper, save, share and favorite actions on the picture in view. The three children of
 * a SinglePictureView hold the previous, current and next slot; scroll callbacks from that view
 * reuse one child for the newly exposed slot and start filling it. Work runs on app.tpe, which
 * reads an already cached image, fetches a missing page list, or downloads a missing image, and
 * results come back through imageHandler messages on the main thread. Slots are matched to child
 * views by string tags such as "2_3_off", which switch to "_on" once a bitmap is shown. In
 * launcher, search and category modes data comes from app.getCacheData; in favorite and history
 * modes it comes from app.createCurrPageData and app.getLocalPhotos.
 */
package com.dalvonix.friendquoteswallpapers;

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
import android.provider.MediaStore.Images;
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
import com.dalvonix.friendquoteswallpapers.data.DalvonixProp;
import com.dalvonix.friendquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.friendquoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.friendquoteswallpapers.ui.SinglePictureView;
import com.dalvonix.friendquoteswallpapers.util.AWLog;
import com.dalvonix.friendquoteswallpapers.util.DalvonixTools;
import com.dalvonix.friendquoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
    private DalvonixApp app;

    /**
     * Holds exactly three children once jumpToPage has run: index 0 is the previous slot, 1 the
     * current slot and 2 the next slot; onShowImage relies on index 1 being the slot the user
     * sees.
     */
    private SinglePictureView viewGroup;

    private Context context;

    private ImageButton favorite;

    /**
     * Mirrors the star icon and decides whether a favorite click deletes or saves; it is set only
     * by toggleFavoriteStatus and the favorite branch of onClick.
     */
    private boolean isfavorite;

	private LinearLayout view_menus;

	/**
	 * Created lazily in onCreateDialog the first time showDialog(2) or showDialog(1) runs, so both
	 * stay null until then; the tasks test them for null before dismissing.
	 */
	ProgressDialog saveToSDCardDialog;

	ProgressDialog setWallpaperDialog;

	GoogleAnalyticsTracker tracker;

    // message codes: 1 load image, 2 show image, 7 refresh favorite star
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DalvonixApp.WILL_DOWNLOAD_IMAGE:
                    int page = msg.arg1;
                    // Both range checks run when the delayed message arrives, not when it was
                    // sent, so a slot the user has scrolled away from during the delay is never
                    // downloaded.
                    if (!viewGroup.isOutPageRange(page)) {
                    	if (!viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
                        app.tpe.execute(new LoadImageThread(page, msg.arg2));
                    	}
                    }
                    break;
                case DalvonixApp.SHOW_IMAGE:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap takes the discolor path, which clears the image but keeps the
                    // progress bar and "_off" tag so a later message can still fill the slot.
                    onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
                    break;
                case DalvonixApp.CHANGE_PICTURE_STATUE:
                    toggleFavoriteStatus(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DalvonixApp)getApplication();
        tracker = GoogleAnalyticsTracker.getInstance();
        // Background tasks use this field to read images and show toasts.
        context = this;

        setContentView(R.layout.photoview);

        initView();

        viewGroup = (SinglePictureView)findViewById(R.id.myViewGroup);
        viewGroup.setScreenChangeListener(this);

        // The caller must supply position (0 to 3), currPage (1-based) and pageCount; pageCount
        // also counts as the index of the last page.
        Bundle bundle = getIntent().getExtras();
        int position = bundle.getInt("position");
        int pageCount = bundle.getInt("pageCount");
        int currPage = bundle.getInt("currPage");
        viewGroup.setPageCount(pageCount);
        // The last page may hold fewer than four pictures, and the view group needs its size to
        // stop scrolling past the final picture.
        switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY: {
                ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
                if (data != null) {
                    // Only a cached list for the last page gives its true size;
                    // LoadImageListThread corrects the value later once it fetches that page.
                    viewGroup.setLastPageSize(data.size());
                }else{
                	viewGroup.setLastPageSize(1);
                }
                break;
            }
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY: {
                // Local modes take the remainder of the photo count over 4, with 0 meaning a full
                // page: 10 photos give 2, and 8 give 4.
                viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
                break;
            }
            default:
                break;

        }

        // Must come after setPageCount and setLastPageSize so the view group's range checks use
        // the right bounds.
        jumpToPage(currPage, position);
        
        initAdView();
    }

    /**
     * Resets the pager to a slot from scratch: stored page and position first, then three freshly
     * inflated children, then the view group's own jump.
     */
    void jumpToPage(int page, int position) {

        viewGroup.setCurrPage(page);
        viewGroup.setPosition(position);
        // Clearing first keeps the child count at exactly three, which scrollToNext, scrollToPrev
        // and quickScreen all index into.
        viewGroup.removeAllViews();

        addChild(page, position);
        viewGroup.jumpToScreen(page, position);
    }

    /**
     * Order matters: the children land at indexes 0, 1 and 2 as previous, current and next, for
     * example page 2 position 0 gives 1_3, 2_0, 2_1.
     */
    public void addChild(int page, int posi) {
        addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
        addViewToViewGroup(page, posi);
        addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
    }

    public void addViewToViewGroup(int page, int position) {
        View view = View.inflate(this, R.layout.images_1, null);
        setImageTag(view, page, position);
        viewGroup.addView(view);
    }

    /**
     * Puts a reused or new child back into the loading state for a slot: the outer tag
     * "page_position" identifies the slot, and the "_off" suffixes on image and progress bar mark
     * it as not yet shown, which is the only form onShowImage searches for.
     */
    private void setImageTag(View view, int page, int position) {
        view.setTag(page + "_" + position);

        ImageView img = (ImageView)view.findViewById(R.id.img0);
        img.setBackgroundColor(R.drawable.imageback);
        img.setImageBitmap(null);
        img.setTag(page + "_" + position + "_off");

        ProgressBar pb = (ProgressBar)view.findViewById(R.id.process0);
        pb.setTag("pb_" + page + "_" + position + "_off");
        pb.setVisibility(View.VISIBLE);

    }

    @Override
    public void onScreenChange(int page, boolean isRight) {
    }

    @Override
    public void scrollToNext(int page, int position) {
        // Called with the new current slot; the old previous child at index 0 is no longer needed,
        // so it is retagged for the slot after the new current one and moved to the end.
        View view = viewGroup.getChildAt(0);

        setImageTag(view, nextPage(page, position), nextPosi(position));

        viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);

        // Only the delay differs: the current slot gets 0, the neighbours 1000 and 2000 ms; the
        // delay applies only to a download scheduled through willLoadImage, and 0 also lets
        // FillViewTask refresh the star.
        checkPageFill(page, position, 0);

        checkPageFill(nextPage(page, position), nextPosi(position), 1000);
        checkPageFill(prevPage(page, position), prevPosi(position), 2000);
    }

    @Override
    public void scrollToPrev(int page, int position) {
        // Mirror of scrollToNext: the old next child at index 2 becomes the new previous slot at
        // index 0, and the previous neighbour gets the shorter delay.
        View view = viewGroup.getChildAt(2);
        setImageTag(view, prevPage(page, position), prevPosi(position));
        
        viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
        checkPageFill(page, position, 0);
        checkPageFill(prevPage(page, position), prevPosi(position), 1000);
        checkPageFill(nextPage(page, position), nextPosi(position), 2000);
    }

    @Override
    public void quickScreen(int page, int position) {
        AWLog.i("quickScreen...page:" + page + "position:" + position);
        // Retags all three children in place for a jump, without reordering them, so index 1 again
        // holds the current slot.
        setImageTag(viewGroup.getChildAt(1), page, position);
        checkPageFill(page, position, 0);

        setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
        checkPageFill(nextPage(page, position), nextPosi(position), 1000);
        setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
        checkPageFill(prevPage(page, position), prevPosi(position), 2000);
    }

    @Override
    public void onSingleTapUp(MotionEvent e, int page) {
    	
    	// A single tap shows the action bar if hidden and hides it otherwise.
    	if(view_menus.getVisibility()==View.GONE)
    		view_menus.setVisibility(View.VISIBLE);
    	else
    		view_menus.setVisibility(View.GONE);
    }

    /**
     * page 0 appears when prevPage steps back from page 1 position 0, and is skipped here; modes
     * other than the five listed do nothing.
     */
    void checkPageFill(int page, int position, int time) {
        if (page > 0 && position >= 0) {
            // statuses 1, 2, 5 use remote lists; 3, 4 use local data
            switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    fetchRemote(page, position, time);
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                    fetchLocal(page, position, time);
                    break;
            }
        }

    }

    /**
     * Local lists are served from app.createCurrPageData without a network list fetch; positions
     * past the end of a short last page are ignored, and the URL is rewritten by
     * StringUtil.reDoUrl with "s480" before FillViewTask reads it.
     */
    private void fetchLocal(int page, int position, int time) {
        AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
        List<String> data = app.createCurrPageData(page);
        if (data != null) {
            if (position < data.size()) {
            	String url = StringUtil.reDoUrl(data.get(position), "s480");
            	app.tpe.execute(new FillViewTask(page, position, url, time));
            }
        }
    }

    /**
     * Without a cached list for the page, the list is fetched first and LoadImageListThread
     * schedules the download itself; with a list, FillViewTask tries the cached image for that
     * wallpaper's fullpic URL.
     */
    private void fetchRemote(int page, int position, int time) {

        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        if (beans == null) {
            AWLog.i("no list." + page);
            app.tpe.execute(new LoadImageListThread(page, position, time));
        } else {
            if (position < beans.size()) {
                AWLog.i("has list." + page);
                String url = beans.get(position).fullpic;

                app.tpe.execute(new FillViewTask(page, position, url, time));
            }
        }
    }

    /**
     * Delayed by the slot's time so neighbours start downloading after the current picture; the
     * actual download starts in the handler.
     */
    private void willLoadImage(int page, int posi, int time) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
        msg.arg1 = page;
        msg.arg2 = posi;
        imageHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Posts to the handler because views may only be changed on the main thread, and most callers
     * run on app.tpe.
     */
    private void handlerShowImage(int page, int position, Bitmap image) {
        Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.SHOW_IMAGE;
        msg.arg1 = page;
        msg.arg2 = position;
        msg.obj = image;
        msg.sendToTarget();
    }

    /**
     * Finds the child only while its image still carries the "_off" tag; if the slot was retagged
     * for another page or is already shown, the lookup fails and the result is dropped.
     */
    private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
        ImageView imageview = (ImageView)viewGroup.findViewWithTag(page+"_"+position+"_off");
        ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");

		if (imageview != null && pbview != null) {
			// Switching the tag to "_on" makes a later FillViewTask for this slot skip reloading;
			// a null bitmap only clears the image.
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
				
				// Child 1 is the visible slot, and its outer tag splits into page and position,
				// for example "3_1" gives page 3 and position 1; only that slot updates the star.
				String[] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
				int tagPage =Integer.parseInt(tags[0]);
 			   	int tagPosition =Integer.parseInt(tags[1]);

				if(tagPage==page&&tagPosition==position)
					toggleFavoriteStatus(page, position);
				
			} else
				imageview.setImageBitmap(null);
		}
    }

    /**
     * Refreshes the star for one slot from the database: the star is on when showPhoto(3, url)
     * returns any row, the same code 3 the favorite button saves and deletes under. In remote
     * modes it also stores the URL under code 4 and writes a ViewPicture log entry, and returns
     * early, leaving the star as it is, when the page list is not cached.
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
                }else
                	return;
                break;
            case DalvonixApp.APP_STATUS_FAVORITE:
            case DalvonixApp.APP_STATUS_HISTORY:
                locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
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
    public void onClick(View v) {
    	
        // Wallpaper and save work run in AsyncTasks because they may download a full image; share
        // runs inline.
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
                switch (app.getStatus()) {
                    case DalvonixApp.APP_STATUS_LAUNCHER:
                    case DalvonixApp.APP_STATUS_SEARCH:
                    case DalvonixApp.APP_STATUS_CATEGORY:
                        ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
                        // Remote pages may not be loaded yet, or a short last page may lack this
                        // position; the toast stops the action without touching the star.
                        if (beans == null || viewGroup.getPosition() >= beans.size()) {
                            DalvonixTools.tolMessage(this, R.string.change_one);
                            return;
                        }
                        url = beans.get(viewGroup.getPosition()).fullpic;
                        break;
                    case DalvonixApp.APP_STATUS_FAVORITE:
                    case DalvonixApp.APP_STATUS_HISTORY:
                        url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
                        break;

                }
               
                // The star and flag follow the database result: a failed delete leaves the picture
                // marked, a failed save leaves it unmarked.
                if (isfavorite) {
                    if (app.getDb().deletePhoto(url, String.valueOf(3))) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                    // The log entry is written whether or not the delete succeeded; the save
                    // branch does the same with FavPicture.
                    app.getDb().saveOperationLog("UnFavPicture", url);

                } else {
                    if (app.getDb().savePhoto(url, 3)) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        isfavorite = true;
                        DalvonixTools.tolMessage(this,R.string.favorite_succ);
                    } else{
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                        DalvonixTools.tolMessage(this,R.string.favorite_fail);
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
     * Sharing needs the app's share title and description, so nothing happens when app.getProp()
     * is null.
     */
    private void shareBitmap() {
        DalvonixProp prop = app.getProp();
        if (prop != null) {
        	String path=null;
        	
            switch (app.getStatus()) {
	            case DalvonixApp.APP_STATUS_LAUNCHER:
	            case DalvonixApp.APP_STATUS_SEARCH:
	            case DalvonixApp.APP_STATUS_CATEGORY:
	            	ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
	            	if(data!=null&&viewGroup.getPosition() < data.size()){
	            		
	            		path =data.get(viewGroup.getPosition()).fullpic;
	            		
	            	}else{
	            		DalvonixTools.tolMessage(this, R.string.change_one);
	            		return;
	            	}
	                break;
	            case DalvonixApp.APP_STATUS_FAVORITE:
	            case DalvonixApp.APP_STATUS_HISTORY:
	            	List<String> ldata = app.createCurrPageData(viewGroup.getCurrPage());
	            	if(ldata!=null&&viewGroup.getPosition() < ldata.size()){
	                	
	            		// Local entries are rewritten with "s480" before reading, while remote
	            		// entries use fullpic unchanged.
	            		path = StringUtil.reDoUrl(ldata.get(viewGroup.getPosition()), "s480");
	            		
	            	}else{
	            		DalvonixTools.tolMessage(this, R.string.change_one);
	            		return;
	            	}
	                break;
	        }
        	
	        // This is the same read FillViewTask uses before falling back to a download, so a
	        // picture not yet shown usually yields the change_one toast.
	        Bitmap bitmap = DalvonixTools.readImage(this,path);
		        if(bitmap == null){
		            DalvonixTools.tolMessage(this, R.string.change_one);
		        }else{
		        	path = DalvonixTools.writeBitmap2SDCard(bitmap);
		        	String url = "file://"+path;
	            	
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


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:{
                setWallpaperDialog = new ProgressDialog(this);
                setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
                setWallpaperDialog.setIndeterminate(true);
                setWallpaperDialog.setCancelable(true);
                dialog =setWallpaperDialog; 
                break;
            }
            case 2:{
                saveToSDCardDialog = new ProgressDialog(this);
                saveToSDCardDialog.setMessage(getString(R.string.savepicing));
                saveToSDCardDialog.setIndeterminate(true);
                saveToSDCardDialog.setCancelable(true);
                dialog =saveToSDCardDialog;
                break;
            }
        }
        return dialog;
    }
    
   /**
    * Tries to fill one slot from the image cache; on a miss it clears the slot and schedules a
    * download after time milliseconds through willLoadImage.
    */
   class FillViewTask implements Runnable {
        private int page;

        private int position;

        private String url;

        private int time;
        private boolean shown;

        public FillViewTask(int page, int position, String url, int time) {
            this.page = page;
            this.position = position;
            this.url = url;
            this.time = time;
            // Built on the main thread, so the view hierarchy is read there.
            this.shown = viewGroup.findViewWithTag(page+"_"+position+"_on") != null;
        }

        @Override
        public void run() {
            if (shown) {
                // A slot that is already shown is not reread; only the current slot (delay 0)
                // refreshes the favorite star, for example after scrolling back to a loaded
                // picture.
                if (time == 0) {
                    Message msg = imageHandler.obtainMessage();
                    msg.arg1 = page;
                    msg.arg2 = position;
                    msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
                    msg.sendToTarget();
                }
                return;
            }
           
            // Runs on app.tpe, so the read stays off the main thread; the bitmap reaches the view
            // only through handlerShowImage.
            Bitmap bitmap = DalvonixTools.readImage(context, url);
            if (bitmap == null) {
                handlerShowImage(page, position, null);
                willLoadImage(page, position, time);
            } else {
                handlerShowImage(page, position, bitmap);
            }
        }
    }
   
    /**
     * Downloads one slot's image, skipped when the slot left the load range or the same URL is
     * already being fetched.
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
        	
        	// The slot may have moved out of range between the handler's check and this task
        	// running on the pool.
        	if(viewGroup.isOutWillLoadPageRange(page, position)){
        		return;
        	}
        	
            String url = "";
            switch (app.getStatus()) {
                case DalvonixApp.APP_STATUS_LAUNCHER:
                case DalvonixApp.APP_STATUS_SEARCH:
                case DalvonixApp.APP_STATUS_CATEGORY:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    if(bean!=null && position < bean.size())
                    	url = bean.get(position).fullpic;
                    break;
                case DalvonixApp.APP_STATUS_FAVORITE:
                case DalvonixApp.APP_STATUS_HISTORY:
                	// A load queued for the earlier listing may ask for a slot the local list has not.
                	List<String> local = app.getLocalPhotos();
                	// Each local page holds four entries, so page 3 position 2 needs at least (3 -
                	// 1) * 4 + 2 + 1 = 11 photos.
                	if (local == null || (page - 1) * 4 + position >= local.size()) {
                	    return;
                	}
                	url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
                    break;
            }
            // app.runUrls lists URLs being downloaded, so two scrolls landing on the same picture
            // start only one download; the URL is removed once cacheImage returns, whatever its
            // result.
            if (!app.runUrls.contains(url)) {
                app.runUrls.add(url);
                Bitmap bitmap = DalvonixTools.cacheImage(context, url);
                app.runUrls.remove(url);
                if(bitmap != null){
                	// The slot may have scrolled out while downloading, so the bitmap is recycled
                	// instead of being posted to a view.
                	if(viewGroup.isOutWillLoadPageRange(page, position)){
  	                	bitmap.recycle();
  	          		}else{
  	                    handlerShowImage(page, position, bitmap);
  	                }
                }
            }
        }
    }
    /**
     * Fetches the list of wallpapers for one remote page and then schedules the image download for
     * the requested slot.
     */
    class LoadImageListThread implements Runnable {
        private int page;

        private int position;

        private int time;

        public LoadImageListThread(int page, int position, int time) {
            this.page = page;
            this.position = position;
            this.time = time;
        }

        @Override
        public void run() {
            // The list URL for a page comes from app.currURL; it shares app.runUrls with image
            // downloads to suppress duplicate fetches.
            String url = app.currURL(page);
            if (!app.runUrls.contains(url)) {
                app.runUrls.add(url);
                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                app.runUrls.remove(url);
                if (result != null && result.size() > 0) {
                    // Empty or failed results are not cached, so a later fill of the same page
                    // tries the fetch again.
                    app.cache.put(url, result);
                    // Fixes the last page size that onCreate defaulted to 1 when the last page's
                    // list was not cached.
                    if (page == viewGroup.getPageCount())
                        viewGroup.setLastPageSize(result.size());

                    // The image download goes through willLoadImage with the same delay, so the
                    // handler's range checks still apply.
                    if (position < result.size()) {
                        willLoadImage(page, position, time);
                    }
                }
            }
        }
    }

    /**
     * Shows progress dialog 1, sets the current picture as the system wallpaper in the background,
     * and reports the result with a toast.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override

        protected void onPreExecute() {
            showDialog(1);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            DalvonixTools.tolMessage(context,R.string.change_one);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }
            if (result)
                DalvonixTools.tolMessage(context, R.string.setwallsucc);
            else
                DalvonixTools.tolMessage(context, R.string.setwallfaild);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            
        	String path;
            // Favorite and history modes read local URLs; every other mode reads the cached remote
            // page.
            if(app.getStatus()==DalvonixApp.APP_STATUS_FAVORITE||app.getStatus()==DalvonixApp.APP_STATUS_HISTORY){
            	List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
            	if(data==null||viewGroup.getPosition() >= data.size()){
                    publishProgress(0);
                    return false;
                }
            	path = data.get(viewGroup.getPosition());
            }else{
            	ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
            	if(data==null||viewGroup.getPosition() >= data.size()){
                    publishProgress(0);
                    return false;
                }
            	path = data.get(viewGroup.getPosition()).fullpic;
            }
        	
             // An empty path fails without the change_one toast, though onPostExecute still
             // reports failure.
             if(StringUtil.isNull(path)){
            	 return false;
            }
            // The size token is "s" followed by the desired wallpaper width, for example a width
            // of 960 gives "s960".
            path = StringUtil.reDoUrl(path,"s"+getWallpaperDesiredMinimumWidth());
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
            if (bitmap == null) {
                publishProgress(0);
                return false;
            } else {
                try {
                    // Success is reported only when setWallpaper returns without throwing; the log
                    // entry and analytics event follow it.
                    setWallpaper(bitmap);
                    app.getDb().saveOperationLog("SetPicture", path);
                    tracker.trackEvent("Clicks", // Category
                            "Set Wallpapers", // Action
                            path, // Label
                            -1); // Value
                    return true;
                } catch (Exception e) {
                    AWLog.e(e.getMessage());
                } finally{
                	// The bitmap is recycled in every branch after the attempt, since it is not
                	// used after this method.
                	bitmap.recycle();
                }
                return false;
            }

        }
    }

    /**
     * Saves the current picture to external storage and adds it to the media store; results are 2
     * for saved, 1 for no mounted storage and 0 for any other failure.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override

        protected void onPreExecute() {
            showDialog(2);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
                saveToSDCardDialog.dismiss();
            }

           // Result 1 opens a dialog asking the user to check the SD card; 0 and any unexpected
           // value show change_one.
           switch (result) {
		        case 2 :
		        	DalvonixTools.tolMessage(context, getString(R.string.save_success) + " "+ DalvonixApp.APPNAME);
		            break;
		        case 1 :
		            new AlertDialog.Builder(PhotoActivity.this).setIcon(
		                    R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(
		                    R.string.sure, null).show();
		            break;
		        default :
		            DalvonixTools.tolMessage(context, R.string.change_one);
		            break;
		    }
           
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // Storage state is checked before any download, so an unmounted card returns 1 without
            // network work.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	String path = null;
                switch (app.getStatus()) {
                	case DalvonixApp.APP_STATUS_LAUNCHER:
    	            case DalvonixApp.APP_STATUS_SEARCH:
    	            case DalvonixApp.APP_STATUS_CATEGORY:
    	            	ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
    	            	if(data!=null&& viewGroup.getPosition() < data.size()){
    	            		
    	            		path =data.get(viewGroup.getPosition()).fullpic;
    	            		
    	            	}else{
    	            		return 0;
    	            	}
    	                break;
    	            case DalvonixApp.APP_STATUS_FAVORITE:
    	            case DalvonixApp.APP_STATUS_HISTORY:
    	            	List<String> ldata = app.createCurrPageData(viewGroup.getCurrPage());
    	            	if(ldata!=null&&viewGroup.getPosition() < ldata.size()){
    	                	
    	            		path = ldata.get(viewGroup.getPosition());
    	            		
    	            	}else{
    	            		return 0;
    	            	}
    	                break;
            	}

                if(StringUtil.isNull(path))
                	return 0;
                // Both modes are rewritten to the wallpaper width here, as in SetWallpaperTask, so
                // the saved file matches the wallpaper size.
                path = StringUtil.reDoUrl(path,"s"+getWallpaperDesiredMinimumWidth());
                
                Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
                if(bitmap==null)
                	return 0;
                // Recycling follows the save, since the file write in saveImageAndThumbnails still
                // reads the bitmap.
                saveImageAndThumbnails(bitmap);
                bitmap.recycle();
                app.getDb().saveOperationLog("SavePicture", path);
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * Writes the bitmap to external storage and registers the file with the media store so gallery
     * apps can list it.
     */
    private void saveImageAndThumbnails(Bitmap bm) {
        String path = DalvonixTools.writeBitmap2SDCard(bm);
        File file = new File(path);
        ContentValues values = new ContentValues();

        values.put(Images.Media.TITLE, file.getName());
        // The bucket id is derived from the file path's hashCode, and the bucket display name
        // reuses the file name.
        values.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());

        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
        // DATA points the media store row at the already written file; a null insert result is
        // logged and otherwise ignored.
        values.put(Images.ImageColumns.DATA, file.getAbsolutePath());

        ContentResolver cr = getContentResolver();
        Uri uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            AWLog.e("MediaStore insert failed: " + path);
        }
    }

    /**
     * Positions run 0 to 3 within a page, so page 2 position 3 advances to page 3 position 0, and
     * any other position stays on its page.
     */
    private int nextPage(int page, int posi) {
        return posi == 3 ? page + 1 : page;
    }

    private int nextPosi(int posi) {
        return posi == 3 ? 0 : posi + 1;
    }

    /**
     * Steps back across a page boundary, so page 2 position 0 gives page 1 position 3; from page 1
     * position 0 it gives page 0, which checkPageFill ignores.
     */
    private int prevPage(int page, int posi) {
        return posi == 0 ? page - 1 : page;
    }

    private int prevPosi(int posi) {
        return posi == 0 ? 3 : posi - 1;
    }
    /**
     * Adds a banner pinned to the bottom centre of the photoview layout; the config timeout is
     * 1000 * 60 * 5 = 300000 ms.
     */
    private void initAdView(){
    	//set new adwhirl expire time to 5 minutes
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		
		//targeting test mode
		AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        
		// Converts 320 by 52 dp to pixels with rounding, for example density 1.5 gives 320 * 1.5 +
		// 0.5 = 480.5, truncated to 480, and 52 * 1.5 + 0.5 = 78.5, truncated to 78.
		float DENSITY = getResources().getDisplayMetrics().density;
		int w = (int) ((320 * DENSITY) + 0.5f);
		int h = (int) ((52 * DENSITY) + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(w, h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
    }
    /**
     * Must run after setContentView, since it looks up the buttons and menu bar in the inflated
     * layout; favorite and view_menus are used by later callbacks.
     */
    private void initView(){
    	
        favorite = (ImageButton)findViewById(R.id.favorite);
        favorite.setOnClickListener(this);
        
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        
        view_menus =(LinearLayout)findViewById(R.id.view_menus);
    }

}
