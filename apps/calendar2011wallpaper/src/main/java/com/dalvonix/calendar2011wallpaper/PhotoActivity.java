/*
 * Shows wallpaper photos one at a time in a swipeable SinglePictureView that keeps three slot
 * views: previous, current and next. Pages hold four photos, are numbered from 1, and use
 * positions 0 to 3. Photo URLs come from the app's cached remote lists for the launcher, search
 * and category statuses, and from createCurrPageData for favorites and history. Slots are found by
 * string tags. Work on the app.tpe executor reads cached bitmaps or downloads them, and every view
 * change goes back through imageHandler on the main thread. The menu buttons save, share, set as
 * wallpaper or favorite the slot at the view group's current page and position.
 */
package com.dalvonix.calendar2011wallpaper;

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
import com.dalvonix.calendar2011wallpaper.data.DalvonixProp;
import com.dalvonix.calendar2011wallpaper.data.DalvonixWallpaper;
import com.dalvonix.calendar2011wallpaper.ui.OnScreenChangeListener;
import com.dalvonix.calendar2011wallpaper.ui.SinglePictureView;
import com.dalvonix.calendar2011wallpaper.util.AWLog;
import com.dalvonix.calendar2011wallpaper.util.DalvonixTools;
import com.dalvonix.calendar2011wallpaper.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener {
	private DalvonixApp app;
	private Context context;
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon. It is set by toggleFavoriteStatus and by the favorite click, and the
	 * click reads it to choose between delete and save.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;
	/**
	 * Created on the main thread, so every message is handled there; worker tasks post here
	 * instead of touching views. In every message arg1 is the page and arg2 the position.
	 */
	Handler imageHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DalvonixApp.CHANGE_PICTURE_STATUE:{
				//refresh the favorite state
				toggleFavoriteStatus(msg.arg1,msg.arg2);
				break;
			}
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:{
				//load a requested image
				int page = msg.arg1;
				// The message may arrive after its delay, when the user has already swiped on, so
				// the range is checked again before any download is queued.
				if(viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, msg.arg2)){
					//out of range, skip
				}else{
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break; 
			}
			case DalvonixApp.SHOW_IMAGE : {
				//show a loaded image
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2,bitmap==null,bitmap);
				break;
			}
			default:
				break;
			}
		}
	};
	/**
	 * Assigned in onCreateDialog the first time dialog id 1 is shown, and null before that.
	 */
	ProgressDialog setWallpaperDialog;//dialog shown while setting the wallpaper
	ProgressDialog saveToSDCardDialog;//dialog shown while saving to the SD card
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		this.setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = getIntent().getExtras();
		// The extras are read with getInt, so a missing key gives 0.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// Statuses 1, 2 and 5 read cached DalvonixWallpaper lists, and 3 and 4 read
		// createCurrPageData. The same split recurs throughout this class.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:{
			// Remote lists are fetched per page, so the list for pageCount is the last page. Until
			// it is loaded, the last page size is taken as 1; LoadImageListThread replaces it once
			// the list arrives.
			ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
			if(list!=null)
				viewGroup.setLastPageSize(list.size());//number of pictures on the last page
			else
				viewGroup.setLastPageSize(1);
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Gives a value from 1 to 4. For example, 9 photos give 1 and 8 photos give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
		}
		jumpToPage(currPage, position);
		
		initAdView();
	}
	
	/**
	 * Sets page and position on the view group before rebuilding, because the menu actions read
	 * the shown slot back from it.
	 */
	void jumpToPage(int page,int position){
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}
	
	private void initAdView() {
		// 1000 * 60 * 5 ms is 300000 ms, or five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		// Converts a 320 x 52 dp banner to pixels with rounding. For example, density 1.5 gives
		// (int)480.5 = 480 and (int)78.5 = 78.
		final float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	private void initView() {
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
	
	/**
	 * Adds the previous, current and next slots in that order, so child 1 is the shown slot;
	 * onShowImage relies on this. At page 1 position 0 the previous slot is page 0, which gets a
	 * view but is never filled.
	 */
	public void addChild(int page,int posi){
		this.addViewToViewGroup(prevPage(page, posi),prevPosi(posi));
		this.addViewToViewGroup(page,posi);
		this.addViewToViewGroup(nextPage(page, posi),nextPosi(posi));
	}
	
	
	public void addViewToViewGroup(int page,int position){
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view,page,position);
		this.viewGroup.addView(view);
	}
	
	/**
	 * Returns a slot to its loading state. The container is tagged "page_position", the image
	 * "page_position_off" and the progress bar "pb_page_position_off". onShowImage fills only
	 * views with the _off tags and flips the image tag to _on, and FillViewTask looks for _on to
	 * find a slot that is already loaded.
	 */
	private void setImageTag(View view,int page,int position){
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
	public void onScreenChange(int screen, boolean isRight) {
	}

	/**
	 * page and position are the new current slot. Child 0 has left the window, so it is retagged
	 * as the slot after the current one and moved to the end. The delays of 0, 1000 and 2000 ms
	 * load the shown slot first; a delay of 0 also tells FillViewTask to refresh the star.
	 */
	@Override
	public void scrollToNext(int page,int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page,position),nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		checkPageFill(page, position,0);
		checkPageFill(nextPage(page,position),nextPosi(position),1000);
		checkPageFill(prevPage(page,position),prevPosi(position),2000);
	}

	/**
	 * Mirror of scrollToNext: child 2 is retagged as the slot before the current one and moved to
	 * the front.
	 */
	@Override
	public void scrollToPrev(int page,int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page,position),prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		checkPageFill(page,position,0);
		checkPageFill(prevPage(page,position),prevPosi(position),1000);
		checkPageFill(nextPage(page,position),nextPosi(position),2000);
	}
	
	/**
	 * Retags all three children in place instead of recycling one, for jumps that skip the scroll
	 * order.
	 */
	@Override
	public void quickScreen(int page,int position) {
		AWLog.i("quickScreen...page:"+page+"position:"+position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page,position,0);
		setImageTag(viewGroup.getChildAt(2), nextPage(page,position),nextPosi(position));
		checkPageFill(nextPage(page, position),nextPosi(position), 1000);
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position),prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		if(view_menus.getVisibility() == View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Page 0 comes from prevPage at page 1 position 0 and is skipped here, as is any negative
	 * position.
	 */
	void checkPageFill(int page,int position,int time){
		if(page > 0 && position >= 0)
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, position,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(page,position,time);
		default:
			break;
		}
	}

	/**
	 * If the page has no data, or fewer entries than position, nothing is queued and the spinner
	 * keeps showing.
	 */
	private void fetchLocal(int page, int position,int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"+position);
		List<String> data = app.createCurrPageData(page);
		if(data != null && position < data.size()){
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url,time));
		}
	}

	/**
	 * A page whose list is not cached yet fetches the list first. A position past the end of a
	 * cached list is ignored.
	 */
	private void fetchRemote(int page, int position,int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans == null){
			//no list yet: load the list first, then the image
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position,time));
		}else{
			if(position < beans.size()){
				AWLog.i("has list." + page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, url,time));
			}
		}
	}
	/**
	 * Loads the image list of a page.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int position;
		private int  time;
		public LoadImageListThread(int page,int position,int time){
			this.page = page;
			this.position = position;
			this.time = time;
		}
		@Override
		public void run() {
			// The list URL is both the cache key and the marker in DalvonixApp.runUrls, so a list
			// that is already being fetched is not fetched twice; in that case this task does
			// nothing.
			String url = app.currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// An empty or null result is not cached, and no image is requested.
				if(result != null && result.size() > 0){
					DalvonixApp.cache.put(url, result);
					// The real size of the last page replaces the value set in onCreate.
					if (page==viewGroup.getPageCount()){
						viewGroup.setLastPageSize(result.size());//number of pictures on the last page
					}
					if(position < result.size()){
						// The download is not started here. It is posted through the handler after
						// the slot's delay, and the handler rechecks the range on the main thread.
						willLoadImage(page,position,time);
					}
				}
			}
		}
	}
	
	/**
	 * Loads the image of one position and shows it if still in range.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		public LoadImageThread(int page,int position){
			this.page = page;
			this.position = position;
		}
		@Override
		public void run() {
			// Checked before and after the download, because the user may swipe away during either
			// wait.
			if(viewGroup.isOutWillLoadPageRange(page, position)) return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:{
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
				if(beans != null && position < beans.size())
					url = beans.get(position).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Pages are 1-based with four photos each. For example, page 3 position 1 is index
				// (3-1)*4+1 = 9, so with 9 local photos this returns.
				if(local == null || (page - 1) * 4 + position >= local.size()) return;
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
				break;
			default:
				break;
			}
			// A URL that is still in runUrls is being downloaded by another task, so this task
			// returns without showing anything.
			if(DalvonixApp.runUrls.contains(url)) return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			// A failed download leaves the slot with its spinner.
			if(bitmap == null) return;
			// An image for a slot that has left the window is recycled at once instead of being
			// shown.
			if(viewGroup.isOutWillLoadPageRange(page, position)){
				//no longer visible, drop it
				bitmap.recycle();
			}else{
				handlerShowImage(page, position, bitmap);
			}
		}
	}
	
	/**
	 * time is the slot's delay in ms, so the request for the shown slot reaches the handler before
	 * those of its neighbours.
	 */
	private void willLoadImage(int page,int posi,int time){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * Runs findViewWithTag on the main thread through imageHandler and blocks the calling worker
	 * until it answers. Calling it from the main thread would wait forever, because the lookup is
	 * queued behind the caller. Any failure, including interruption, gives null, which
	 * FillViewTask treats as not yet loaded.
	 */
	private ImageView findSlotOnMainThread(final String tag) {
		FutureTask<View> lookup = new FutureTask<View>(new Callable<View>() {
			public View call() {
				return viewGroup.findViewWithTag(tag);
			}
		});
		imageHandler.post(lookup);
		try {
			return (ImageView) lookup.get();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills one slot from the URL chosen by fetchLocal or fetchRemote. A slot already tagged _on
	 * is left as it is. Otherwise readImage is tried, and a miss falls back to a download through
	 * willLoadImage and LoadImageThread.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private int position;
		private String url;
		private int time;
		
		public FillViewTask(int page,int position,String url,int time){
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
		}
		@Override
		public void run() {
			ImageView imageView = findSlotOnMainThread(page + "_" + position + "_on");
			if(imageView != null){
				// Neighbouring slots that are already loaded need nothing; only the shown slot,
				// with delay 0, is handled here.
				if(this.time == 0){
					//already shown: only refresh the favorite state
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			}else{
				Bitmap bitmap = DalvonixTools.readImage(context,url);
				if(bitmap == null){
					// A null SHOW_IMAGE clears the picture but keeps the spinner. The download is
					// then requested after this slot's delay.
					handlerShowImage(page,position,null);
					willLoadImage(page,position,time);
				}else{
					handlerShowImage(page,position,bitmap);
				}
			}
		}
	}
	
	/**
	 * Hands a worker's result to the main thread; null means no bitmap was found.
	 */
	private void handlerShowImage(int page,int position,Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 =page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	/**
	 * Shows a loaded image.
	 * @param page
	 * @param position
	 * @param discolor
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		// Only a slot still tagged _off for this page and position is updated. A result that
		// arrives after the view was retagged for another slot, or after the slot was filled,
		// finds no view and is dropped.
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if(imageview != null && pbview != null){
			if(bitmap != null){
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position+"_on");
				// Child 1 is the shown slot. Its "page_position" tag is split to see whether this
				// image belongs to it, and only then is the star updated. For example, tag "3_2"
				// gives page 3, position 2.
				String [] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if(tagPage == page && tagPosition == position){
					toggleFavoriteStatus(page, position);
				}
			}else{
				imageview.setImageBitmap(null);
			}
		}
	}
	
	/**
	 * Sets the star rather than flipping it. The picture is looked up with showPhoto type 3, the
	 * same type that onClick saves and deletes under, and any hit turns the star on. For remote
	 * pictures each call also stores the URL with savePhoto type 4 and writes a "ViewPicture" log.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			//online pictures
			while (true) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
				if(beans == null) return;
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,beans.get(posi).fullpic);
				break;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			//local pictures
			locadata = app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
			break;
		default:
			break;
		}
		if(locadata != null && locadata.size() > 0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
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
			// Acts on the view group's current page and position. If that slot has no entry yet, a
			// change_one toast is shown and nothing is stored.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				//online pictures
				ArrayList<DalvonixWallpaper> favlist = app.getCacheData(viewGroup.getCurrPage());
				if(favlist == null || viewGroup.getPosition() >= favlist.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favlist.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> favdata = app.createCurrPageData(viewGroup.getCurrPage());
				if(favdata == null || viewGroup.getPosition() >= favdata.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favdata.get(viewGroup.getPosition());
				break;
			default:
				break;
			}
			// isfavorite picks the action. A failed delete keeps the star on and a failed save
			// keeps it off, and the log is written whatever the outcome.
			if(this.isfavorite){
				if(app.getDb().deletePhoto(url,String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			}else{
				if(app.getDb().savePhoto(url, 3)){
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this,R.string.favorite_succ);
				}else{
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
		default:
			break;
		}
	}
	
	 /**
	  * Saves the shown picture to external storage in the background. onPreExecute shows dialog 2,
	  * and onPostExecute dismisses it and reports one of the three result codes.
	  */
	 class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{
		private final static int NO_RIGHT = 0;
		private final static int NO_SDCARD = 1;
		private final static int SUCCESS = 2;
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String url = null;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) //no SD card
			{
				return NO_SDCARD;
			} 
			// The loop runs once. A status outside the switch leaves url null for the isNull
			// check.
			while(true){
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					//online pictures
					ArrayList<DalvonixWallpaper> listdata = app.getCacheData(viewGroup.getCurrPage());
					if(listdata == null || viewGroup.getPosition() >= listdata.size()) return NO_RIGHT;
					url = listdata.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
					if(data == null || viewGroup.getPosition() >= data.size()) return NO_RIGHT;
					url = data.get(viewGroup.getPosition());
					break;
				default:
					break;
				}
				break;
			}
			if(StringUtil.isNull(url)) return NO_RIGHT;
			// The URL is rewritten with "s" followed by getWallpaperDesiredMinimumWidth(), for
			// example "s960" when that is 960, the same size SetWallpaperTask uses.
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap == null) return NO_RIGHT;
			// The bitmap is recycled only after saveImageAndThumbnails has written it out.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", url);
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog != null && saveToSDCardDialog.isShowing())
				saveToSDCardDialog.dismiss();
			switch (result) {
			case SUCCESS:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			case NO_SDCARD:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).
				setTitle(R.string.check_sdcard).
				setPositiveButton(R.string.sure, null).show();
				break;
			case NO_RIGHT:
				DalvonixTools.tolMessage(context, R.string.change_one);
			default:
				break;
			}
		}
	}
	
	/**
	 * Sets the current picture as wallpaper.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if(result){
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			}else{
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * doInBackground cannot show a toast itself, so it calls publishProgress, and this method
		 * shows change_one on the main thread.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		/**
		 * Resolves the shown slot like SaveToSdCardTask. Here the check is an if/else, so every
		 * status other than history and favorite reads the remote cache.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			 String url = null;
			if(app.getStatus() == DalvonixApp.APP_STATUS_HISTORY ||
					app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE){
				//local pictures
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if(data == null || viewGroup.getPosition() >= data.size()){
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition());
			}else{
				//online pictures
				ArrayList<DalvonixWallpaper> listdata = app.getCacheData(viewGroup.getCurrPage());
				if(listdata == null || viewGroup.getPosition() >= listdata.size()){
					publishProgress(0);
					return false;
				}
				url = listdata.get(viewGroup.getPosition()).fullpic;
			}
			if(StringUtil.isNull(url)) return false;
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());//size for the wallpaper width
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap == null){
				publishProgress(0);
				return false;
			}
			// Any exception from setWallpaper is logged and reported as failure. The finally block
			// recycles the bitmap on success and on failure alike.
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks",  // Category
						"Set Wallpapers",  // Action
						url,  // Label
						-1);       // Value
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				bitmap.recycle();
			}
		}
		
	}
	
	/**
	 * Shares the current picture.
	 */
	private void shareBitmap(){
		DalvonixProp prop = app.getProp();
		// The share subject and text come from these properties, so without them nothing happens.
		if(prop == null){
			return;
		}
		String url = null;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:{
			//online pictures
			ArrayList<DalvonixWallpaper> listdata = app.getCacheData(viewGroup.getCurrPage());
			if(listdata == null || viewGroup.getPosition() >= listdata.size()){
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			url = listdata.get(viewGroup.getPosition()).fullpic;
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:{
			List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
			if(data == null || viewGroup.getPosition() >= data.size()){
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			// Local entries are shown from their "s480" variant, which is the one cached.
			url = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
			break;
		}
		}
		// Only an image that readImage can already read is shared; no download is started, so a
		// slot that is not loaded gives the change_one toast.
		Bitmap bitmap = DalvonixTools.readImage(this,url);
		if(bitmap == null){
			DalvonixTools.tolMessage(this, R.string.change_one);
		}else{
			String pathfile = DalvonixTools.writeBitmap2SDCard(bitmap);
			String localurl = "file://" + pathfile;
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(localurl));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}
	
	/**
	 * Ids 2 and 1 match the showDialog calls in SaveToSdCardTask and SetWallpaperTask. The
	 * Activity calls this only the first time an id is shown, so each field keeps the dialog built
	 * then. Other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	@SuppressWarnings("deprecation")
	private void saveImageAndThumbnails(Bitmap bm) {
		String pathfile = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(pathfile);
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, f.getName());
		values.put(Images.Media.BUCKET_ID, pathfile.hashCode());
		values.put(Images.Media.BUCKET_DISPLAY_NAME, f.getName());
		values.put(Images.Media.DATA, f.getAbsolutePath());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		
		ContentResolver cs = getContentResolver();
		Uri uri = cs.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if(uri != null){
			uri.toString();
		}
	}
	
	/**
	 * Slots step through four positions per page. For example, page 2 position 3 is followed by
	 * page 3 position 0.
	 */
	private int nextPage(int page,int posi){
		return posi == 3 ? page + 1 : page;
	}
	private int nextPosi(int posi){
		return posi == 3 ? 0 : posi + 1;
	}
	/**
	 * Page 2 position 0 is preceded by page 1 position 3. At page 1 this gives page 0, which
	 * checkPageFill ignores.
	 */
	private int prevPage(int page,int posi){
		return posi == 0 ? page - 1 : page;
	}
	private int prevPosi(int posi){
		return posi == 0 ? 3 : posi - 1;
	}
}
