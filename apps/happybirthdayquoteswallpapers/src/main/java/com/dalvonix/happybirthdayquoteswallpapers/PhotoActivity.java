/*
 * Shows one wallpaper at a time in a three-child pager whose children hold the previous, current
 * and next picture, where pictures are addressed as page (from 1) and position (0 to 3). Swipes
 * and taps call back into this activity, which retags the recycled children and asks checkPageFill
 * to load each slot, from the cached remote listing (launcher, search, category) or from the local
 * photo list (favorite, history). Loading runs as Runnables on app.tpe, which post messages to
 * imageHandler; the handler updates views, schedules downloads and refreshes the favorite star.
 * Tags of the form "page_position" plus an "_off"/"_on" suffix tie each child to its slot and
 * record whether its image is shown. The buttons set the wallpaper, save to storage, share or
 * toggle the favorite for the slot in viewGroup.getCurrPage() and getPosition().
 */
package com.dalvonix.happybirthdayquoteswallpapers;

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
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixProp;
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.happybirthdayquoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.happybirthdayquoteswallpapers.ui.SinglePictureView;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,android.view.View.OnClickListener {

	private DalvonixApp app;
	private SinglePictureView viewGroup;
	/**
	 * Created lazily in onCreateDialog for id 1 and dismissed in SetWallpaperTask.onPostExecute;
	 * null until the first wallpaper request.
	 */
	ProgressDialog setWallpaperDialog;
	/**
	 * Created in onCreateDialog for id 2 and dismissed in SaveToSdCardTask.onPostExecute.
	 */
	ProgressDialog saveToSDCardDialog;
	private Context context;
	private ImageButton favorite;
	private LinearLayout view_menus;
	/**
	 * Mirrors the star icon for the current picture; set by toggleFavoriteStatus and the favorite
	 * click, and decides whether the next click deletes or saves.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		
		tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		// Registered before jumpToPage so the pager's scroll and tap callbacks reach this
		// activity.
		viewGroup.setScreenChangeListener(this);
		
		Bundle b = getIntent().getExtras();
		int position = b.getInt("position");
		int pageCount = b.getInt("pageCount");
		int currPage = b.getInt("currPage");
		
		viewGroup.setPageCount(pageCount);
		
		// last page is not full
		switch (app.getStatus()) {
        case DalvonixApp.APP_STATUS_LAUNCHER:
        case DalvonixApp.APP_STATUS_SEARCH:
        case DalvonixApp.APP_STATUS_CATEGORY:
        	// Until the last page's listing is cached its size is unknown, so 1 is used;
        	// LoadImageListThread sets the real size once it loads page == pageCount.
        	ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
        	if(list != null){
				viewGroup.setLastPageSize(list.size());
        	}else {
				viewGroup.setLastPageSize(1);
			}
            break;
        case DalvonixApp.APP_STATUS_FAVORITE:
        case DalvonixApp.APP_STATUS_HISTORY:
    		// last page is not full
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
            break;
        }
		
		jumpToPage(currPage,position);
		initAdView();
	}

	/**
	 * Records the slot in the pager, rebuilds its three children around it and then scrolls to it.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}
	
	/**
	 * Children are added as previous, current, next, so indices 0, 1 and 2 keep that meaning for
	 * scrollToNext, scrollToPrev and quickScreen. From page 2 position 0 the neighbours are page 1
	 * position 3 and page 2 position 1; from page 1 position 0 the previous slot is page 0, which
	 * checkPageFill skips.
	 */
	public void addChild(int page, int posi) {
		int prevPage = prevPage(page, posi);
		int prevPosi = prevPosi(posi);

		int nextPage = nextPage(page, posi);
		int nextPosi = nextPosi(posi);

		addViewToViewGroup(prevPage, prevPosi);
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage, nextPosi);
	}

	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view,page,position);
		viewGroup.addView(view);
	}

	/**
	 * set tag ,clear background pic
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView)view.findViewById(R.id.img0);
		
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position+"_off");
		
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.process0);
		pb.setTag("pb_"+page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currScreenIndex, boolean toLeft) {
	}

	//if use finger to touch
	@Override
	public void scrollToNext(int currPage, int position) {
		// The old previous child is reused as the new next one and moved from index 0 to 2,
		// keeping the previous, current, next order. The delays 0, 1000 and 2000 ms only matter if
		// a download must be scheduled, and 0 also marks the current slot for a favorite refresh.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currPage, position), nextPosi(position));
		viewGroup.removeViewAt(0);
        viewGroup.addView(view, 2);
        
        // fill current view
        checkPageFill(currPage,position,0);
		// fill next view
    	checkPageFill(nextPage(currPage, position),nextPosi(position),1000);
        // fill prev view
    	checkPageFill(prevPage(currPage, position),prevPosi(position),2000);
	}

	//if use finger to touch
	@Override
	public void scrollToPrev(int currPage, int position) {
		// Mirror of scrollToNext: the old next child moves from index 2 to 0 and becomes the new
		// previous slot.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, position), prevPosi(position));
		viewGroup.removeViewAt(2);
        viewGroup.addView(view, 0);
		
        // fill current view
        checkPageFill(currPage,position,0);
		// fill prev view
    	checkPageFill(prevPage(currPage, position),prevPosi(position),1000);
        // fill next view
    	checkPageFill(nextPage(currPage, position),nextPosi(position),2000);
	}

	//if single tap up
	@Override
	public void quickScreen(int atPage, int position) {
		AWLog.i("quickScreen...page:"+atPage+"position:"+position);
		// Retags all three children in place without reordering them, since the pager has jumped
		// rather than scrolled by one.
		setImageTag(viewGroup.getChildAt(1), atPage, position);
        
        // fill current view
		checkPageFill(atPage,position,0);
        
		// fill next view
		setImageTag(viewGroup.getChildAt(2), nextPage(atPage, position), nextPosi(position));
    	checkPageFill(nextPage(atPage, position),nextPosi(position),1000);
        
        // fill prev view
		setImageTag(viewGroup.getChildAt(0), prevPage(atPage, position), prevPosi(position));
    	checkPageFill(prevPage(atPage, position),prevPosi(position),2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		if (view_menus.getVisibility() == View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pages start at 1, so page 0 (before the first picture) is skipped; an app status outside the
	 * five cases loads nothing.
	 */
	void checkPageFill(int page,int position,int time){
		if (page > 0 && position >= 0) {
			switch (app.getStatus()) {
            case DalvonixApp.APP_STATUS_LAUNCHER:
            case DalvonixApp.APP_STATUS_SEARCH:
            case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page,position,time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(page,position,time);
				break;
			}
		}
	}

	private void fetchLocal(int page,int position,int time){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		// Positions past the end of a short last page load nothing; the entry goes through
		// StringUtil.reDoUrl with "s480", the same key that shareBitmap reads back.
		List<String> list = app.createCurrPageData(page);
		if(list == null){
			return;
		}else if( position < list.size()){
			String fullurl = StringUtil.reDoUrl(list.get(position), "s480");
			app.tpe.execute(new FillViewTask(page,position,fullurl,time));
		}
	}

	private void fetchRemote(int page, int position,int time) {
		ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
		// Without a cached listing the listing is fetched first, and LoadImageListThread then
		// schedules the download itself.
		if(list == null){
			// cache not exist
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,position,time));
		}else if( position < list.size()){
			// cache exist
			AWLog.i("has list."+page);
			String url = list.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page,position,url,time));
		}
	}

	private void willLoadImage(int page,int posi,int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		// The handler checks the page range again on delivery, so a slot scrolled away from during
		// the delay is not downloaded.
		imageHandler.sendMessageDelayed(msg,time);
	}

	/**
	 * Posts to imageHandler so the views change on its thread; a null bitmap makes onShowImage
	 * blank the image.
	 */
	private void handlerShowImage(int page, int position, Bitmap bit) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = bit;
		msg.sendToTarget();
	}
	
	private void onShowImage(int page, int position, boolean discolor,Bitmap bitmap) {
		// If the child has been retagged for another slot in the meantime, the lookup fails and
		// the result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_" + position+"_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page+"_"+position+"_on");
			
			// The middle child's tag, for example "3_2", parses to page 3 position 2; only when
			// the shown slot is that current one is the favorite star refreshed.
			String oldtags = (String) viewGroup.getChildAt(1).getTag();
			String[] indexs = oldtags.split("_");
			int tagPage = Integer.parseInt(indexs[0]);
			int tagPosition = Integer.parseInt(indexs[1]);
			if (tagPage == page && tagPosition == position) {
				toggleFavoriteStatus(page,position);
			} 
		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Despite the name this only refreshes the star: a non-empty showPhoto(3, url) result, 3 being
	 * the type the favorite button saves and deletes, means favorited. In remote modes it first
	 * records the view with savePhoto(..., 4) and a ViewPicture log entry; local modes use the raw
	 * list entry, as onClick does.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		ArrayList<String> photos = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> apl = app.getCacheData(page);
			if(apl == null){
				return;
			}else{
				app.getDb().savePhoto(apl.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",apl.get(posi).fullpic);
				photos = app.getDb().showPhoto(3, apl.get(posi).fullpic);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			photos = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
		}
		
		if (photos != null && photos.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	

	/**
	 * A Handler built with no looper argument binds to the thread that creates it, here the thread
	 * constructing the activity, so view work in handleMessage happens there.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;// willLoad page
				// Both range checks are repeated here because a delayed message can arrive after
				// the user has moved on.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute((new LoadImageThread(page , msg.arg2)));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1,msg.arg2);
				break;
			}
		}
	};
	
	/**
	 * Fetches one page's listing, caches it under the page URL and then schedules the image
	 * download for the waiting slot.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int position;
		private int time;
		public LoadImageListThread(int pg, int pos, int time) {
			this.page = pg;
			this.position = pos;
			this.time = time;
		}
		public void run() {
			String url = app.currURL(page);
			// DalvonixApp.runUrls holds URLs being fetched; a second task for the same URL returns
			// at once and schedules nothing.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty listing caches nothing and schedules no download, so the slot
				// keeps its spinner.
				if (list != null && list.size() > 0) {
					DalvonixApp.cache.put(url, list);
					if(page == viewGroup.getPageCount()){
						viewGroup.setLastPageSize(list.size());
					}
					if(position<list.size()){
						willLoadImage(page,position,time);
					}
				}
			}
		}
	}
	
	/**
	 * Downloads one picture for a slot scheduled by willLoadImage and hands it to the handler
	 * unless the slot has left the range.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		public LoadImageThread(int page,int position) {
			this.page = page;
			this.position = position;
		}
		@Override
		public void run() {
			if(viewGroup.isOutWillLoadPageRange(page,position)){
				return;
			}
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean != null && position < bean.size()){
					url = bean.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Local index is (page - 1) * 4 + position: page 3 position 1 is index 9, so at
				// least 10 photos are needed.
				if(local == null || (page - 1) * 4 + position >= local.size()){
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s480");
			}
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if(bitmap != null){
					// The range is checked again after the download; a bitmap no longer wanted is
					// recycled instead of shown.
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
	 * Fills a slot from an image read by DalvonixTools.readImage, or schedules a download when
	 * that yields nothing.
	 */
	class FillViewTask implements Runnable {
		private int position;
		private int page;
		private String url;
		private int time;
		private boolean shown;
		public FillViewTask(int pg, int pos, String url, int time) {
			this.page = pg;
			this.position = pos;
			this.url = url;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			this.shown = viewGroup.findViewWithTag(pg + "_" + pos+"_on") != null;
		}
		@Override
		public void run() {
			if(shown){
				// An already shown picture is not reloaded; only the current slot (time 0) gets
				// its favorite star refreshed.
				if(time == 0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			}else{
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if(bitmap == null){
					// Blanks the view first, then asks for a download after the slot's delay.
					handlerShowImage(page, position, null);
					willLoadImage(page,position,time);
				}else{
					handlerShowImage(page, position, bitmap);
				}
			}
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
			// The favorite branch acts on the pager's current slot; in remote modes a missing
			// listing or a position past its end shows change_one and stops.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if(data == null || viewGroup.getPosition() >= data.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage())
						.get(viewGroup.getPosition());
			}
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					// A failed delete leaves the picture marked as favorite; the UnFavPicture log
					// entry is written either way.
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture",url);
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
				// FavPicture is logged whether or not savePhoto succeeded.
				app.getDb().saveOperationLog("FavPicture",url);
			}
			

			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Shares the current picture as a file written to external storage, with subject and text
	 * taken from DalvonixProp; with no prop it returns silently.
	 */
	private void shareBitmap(){
		DalvonixProp prop = app.getProp();
		if(prop == null){
			return ;
		}
		String url = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
			if(data != null && viewGroup.getPosition()<data.size()){
				url = data.get(viewGroup.getPosition()).fullpic;
			}else{
				DalvonixTools.tolMessage(this, R.string.change_one);
				return ;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
			if(list != null && viewGroup.getPosition() < list.size()){
				// The viewer caches local pictures at s480 (fetchLocal).
				url = StringUtil.reDoUrl(list.get(viewGroup.getPosition()), "s480");
			}else{
				DalvonixTools.tolMessage(this, R.string.change_one);
				return ;
			}
		}
		
		
		Bitmap bitmap = DalvonixTools.readImage(this,url);
		// With no readable image for the slot only the change_one message is shown.
		if(bitmap == null){
			DalvonixTools.tolMessage(this, R.string.change_one);
		}else{
			url = DalvonixTools.writeBitmap2SDCard(bitmap);

			
			// The path from writeBitmap2SDCard becomes a file URI for EXTRA_STREAM.
			url = "file://" + url;
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.putExtra(Intent.EXTRA_SUBJECT,prop.getShare_app_title());  
			share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());  
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));  
			share.setType("image/png");  
			startActivity(share); 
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
		}
		return dialog;
	}
	
	/**
	 * Sets the current picture as the wallpaper in the background, between a progress dialog shown
	 * in onPreExecute and a result message in onPostExecute.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result) {
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			} else {
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// publishProgress routes this message to the UI thread, since doInBackground cannot
			// show it; such failures then also show setwallfaild from onPostExecute.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			String url = null;
			if(app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY){
				List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
				if(list == null || viewGroup.getPosition()>=list.size()){
					publishProgress(0);
					return false;
				}
				url = list.get(viewGroup.getPosition());
			}else{
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if(list == null || viewGroup.getPosition()>=list.size()){
					publishProgress(0);
					return false;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
			}
			if(StringUtil.isNull(url)){
				return false;
			}
			
			// The size key follows the device: a desired minimum wallpaper width of 960 gives
			// "s960".
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth() );
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap == null){
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture",url);
				tracker.trackEvent("Clicks","Set Wallpapers", url, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// The bitmap is recycled after setWallpaper whether it succeeded or threw.
				bitmap.recycle();
			}
			return true;
		}

	}
	/**
	 * Saves the current picture to external storage and registers it with the media store;
	 * doInBackground returns 0 when there is nothing to save, 1 when storage is not mounted and 2
	 * on success, which onPostExecute maps to messages.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		@Override
		protected Integer doInBackground(Integer... arg0) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if(list == null || viewGroup.getPosition()>=list.size()){
					return 0;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> localist = app.createCurrPageData(viewGroup.getCurrPage());
				if(localist == null || viewGroup.getPosition()>=localist.size()){
					return 0;
				}
				url = localist.get(viewGroup.getPosition());
				break;
			}
			
			if (StringUtil.isNull(url)) {
				return 0;
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth() );

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url);
			if(bitmap == null){
				return 0;
			}
			// Recycled only after saveImageAndThumbnails has written the file.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture",url);
			return 2;
		}
		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing())
				saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard).setPositiveButton(
								R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context,getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}
	/**
	 * Writes the bitmap through writeBitmap2SDCard, then inserts a MediaStore row pointing at that
	 * file so gallery apps can list it; the bucket id is the path's hash code.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);

		File f = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, f.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID,  path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
		getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// four pictures per page, positions 0..3
	private int nextPage(int page, int posi) {
		// No bounds apply here: nextPage(2, 3) is page 3 position 0 and prevPage(2, 0) is page 1
		// position 3, and results outside the valid pages are filtered by checkPageFill and the
		// pager's range checks.
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}
	
	private void initAdView(){
		// 1000 * 60 * 5 ms is a five-minute ad config expiry.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout   adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));   

		float DENSITY =getResources().getDisplayMetrics().density;
		// A 320 by 52 dp banner converted to pixels and rounded: at density 1.5 that is 480 by 78
		// pixels.
		int width = (int)(320 * DENSITY+ 0.5f);
		int height = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width,
			    height);    
		// Anchored at the bottom centre of the photoview layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);     
		layout.invalidate();  
	}
	/**
	 * Must run after setContentView, since it looks up the buttons and menu bar and routes
	 * favorite, save, share and wallpaper clicks to onClick.
	 */
	private void initView(){
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
}
