/*
 * Shows one wallpaper at a time, full screen, and lets the user favorite, share, save or set it as
 * the wallpaper. Pictures come from a list split into pages of four, and each is addressed by a
 * page number and a slot from 0 to 3. The SinglePictureView keeps three children for the previous,
 * current and next slot, and the scroll callbacks move the child that fell out of reach to the
 * other end and retag it. checkPageFill hands a slot to a worker task that first reads the local
 * image cache; on a miss it posts a delayed WILL_DOWNLOAD_IMAGE to imageHandler, which starts the
 * download, and results return as SHOW_IMAGE messages handled on the UI thread. Slots are found
 * again by string tags, so the tag formats in setImageTag, onShowImage and FillViewTask must stay
 * in step.
 */
package com.dalvonix.baseballwallpapers;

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
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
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
import com.dalvonix.baseballwallpapers.data.DalvonixProp;
import com.dalvonix.baseballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.baseballwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.baseballwallpapers.ui.SinglePictureView;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;
import com.dalvonix.baseballwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements  OnScreenChangeListener, View.OnClickListener{
	private SinglePictureView viewGroup;
	/**
	 * Mirrors the star on the favorite button for the picture in the middle slot.
	 * toggleFavoriteStatus and the favorite click set it, and the click reads it to choose between
	 * delete and save.
	 */
	private boolean isfavorite;
	private Context context;
	private DalvonixApp app; 
	private ImageButton favorite;
	GoogleAnalyticsTracker tracker;
	/**
	 * Created by onCreateDialog for ids 1 and 2 and dismissed by the matching task's
	 * onPostExecute; each stays null until its showDialog first runs.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Strip holding the save, share, wallpaper and favorite buttons; a single tap switches it
	 * between visible and gone.
	 */
	private LinearLayout view_menus;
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
		// The grid screen's tap handler supplies these extras: position is the slot 0 to 3 on page
		// currPage, and pageCount is the number of pages in the current listing. The activity must
		// be started with them.
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		
		viewGroup.setPageCount(pageCount);

		// The view is told how many pictures the last page holds. Remote listings take the number
		// from the cached list for page pageCount, and local ones derive it from the photo count.
		switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(pageCount);
				if(beans != null){
					viewGroup.setLastPageSize(beans.size());
				}else{
					viewGroup.setLastPageSize(1);//set a fake size,until real value is returned
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// For example, 10 local photos give a last page of 2 and 8 give 4, since a page
				// never holds more than four.
				if (app.getLocalPhotos().size() % 4 == 0) {
					viewGroup.setLastPageSize(4);
				}else{
					viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4);
				}
				break;
		}

		// Builds the three children around the tapped picture before the ad bar is added to the
		// same layout.
		jumpToPage(currPage, position);

		initAdView();
	}

	/**
	 * Resets the view's page and position, then rebuilds its children from scratch and scrolls to
	 * the current one. removeAllViews must come first, because addChild appends three children and
	 * the scroll callbacks assume exactly three in previous, current, next order.
	 */
	void jumpToPage(int currPage,int position){
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(currPage, position);
		viewGroup.jumpToScreen(currPage,position);
	}
	
	/**
	 * Appends children in previous, current, next order, which the scroll callbacks rely on: index
	 * 0 is the previous slot, 1 the current and 2 the next. For page 1 slot 0 the previous child
	 * is tagged page 0 slot 3, and checkPageFill never fills that slot.
	 */
	public void addChild(int currPage,int position){
		addViewToViewGroup(prevPage(currPage, position), prevPosi(position));
		addViewToViewGroup(currPage,position);
		addViewToViewGroup(nextPage(currPage, position),nextPosi(position));
	}
	
	/**
	 * Inflates a fresh one-picture layout for the slot and tags it before adding it, so later
	 * lookups by tag can find it.
	 */
	public void addViewToViewGroup(int currpage,int position){
		View v = View.inflate(this, R.layout.images_1, null);
		this.setImageTag(v,currpage,position);
		viewGroup.addView(v);
	}

	/**
	 * Resets a child for reuse. The container gets "page_position", the image gets
	 * "page_position_off" with no bitmap, and the progress bar gets "pb_page_position_off" and is
	 * made visible. The "_off" suffix marks a slot still waiting: onShowImage looks slots up by it
	 * and switches it to "_on" once a bitmap lands. For page 2 slot 3 the tags are "2_3",
	 * "2_3_off" and "pb_2_3_off".
	 */
	private void setImageTag(View view,int page, int position) {
		view.setTag(page + "_" + position);
		
		ImageView img = ((ImageView)view.findViewById(R.id.img0));
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		
		ProgressBar pb = ((ProgressBar)view.findViewById(R.id.process0));
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentScreen, boolean isRight) {

	}
	
	/**
	 * Called after the view has moved forward to (currPage, position). The old previous child at
	 * index 0 is retagged for the slot after the new current one and moved to index 2, which
	 * restores the previous, current, next order. The delays of 1000 and 2000 ms postpone only the
	 * downloads for the neighbours, so the picture on screen starts downloading first. Delay 0
	 * also lets FillViewTask refresh the star when the current picture is already shown.
	 */
	@Override
	public void scrollToNext(int currPage,int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view,nextPage(currPage, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		
		checkPageFill(currPage, position, 0);
		checkPageFill(nextPage(currPage, position), nextPosi(position), 1000);
		checkPageFill(prevPage(currPage, position), prevPosi(position), 2000);
	}
	/**
	 * Mirror of scrollToNext: the old next child at index 2 is retagged for the slot before the
	 * new current one and moved to index 0.
	 */
	@Override
	public void scrollToPrev(int currPage,int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		
		checkPageFill(currPage, position, 0);
		checkPageFill(prevPage(currPage, position), prevPosi(position), 1000);
		checkPageFill(nextPage(currPage, position), nextPosi(position), 2000);
	}
	

	/**
	 * Used when the view jumps without a one-step scroll. All three children are retagged in
	 * place, index 1 for the current slot, 2 for the next and 0 for the previous, and whatever
	 * they showed is dropped.
	 */
	@Override
	public void quickScreen(int currPage, int position) {
		AWLog.i("quickScreen...page:"+currPage + "position:"+position);
		setImageTag(viewGroup.getChildAt(1),currPage, position);
		checkPageFill(currPage, position, 0);
		
		setImageTag(viewGroup.getChildAt(2),nextPage(currPage, position), nextPosi(position));
		checkPageFill(nextPage(currPage, position), nextPosi(position),1000);
		
		setImageTag(viewGroup.getChildAt(0),prevPage(currPage, position), prevPosi(position));
		checkPageFill(prevPage(currPage, position), prevPosi(position),2000);
	}

	/**
	 * Any single tap on the picture shows the action strip if it is gone and hides it otherwise.
	 */
	@Override
	public void onSingleTapUp(MotionEvent motionEvent, int currentScreen) {
		if(view_menus.getVisibility()==View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ignores slots on page 0 or with a negative position, which covers the previous slot of page
	 * 1 slot 0. Launcher, search and category statuses read the remote listing, favorites and
	 * history read the local photo list, and any other status does nothing. time is the delay
	 * before a download would start, and 0 also marks the slot on screen.
	 */
	void checkPageFill(int currPage, int posi, int time) {
		if(currPage>0 && posi>=0){
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					fetchRemote(currPage, posi, time);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					fetchLocal(currPage, posi, time);
					break;
			}
		}
	}

	/**
	 * Finds this slot's path in the local list for the page and reads it in the s480 form. A slot
	 * past the end of the page, as on a short last page, is skipped.
	 */
	private void fetchLocal(int currPage,int posi,int time){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+currPage+"position:"+posi);
		List<String> currArray = app.createCurrPageData(currPage);
		if(currArray!=null && posi < currArray.size()){
			String currURL = StringUtil.reDoUrl(currArray.get(posi), "s480");
			app.tpe.execute(new FillViewTask(currPage,posi,currURL,time));
		}
	}

	/**
	 * Without a cached listing for the page, the listing is fetched first and LoadImageListThread
	 * schedules the picture from there. With one, the slot's fullpic address is read, and a slot
	 * beyond the listing's size does nothing.
	 */
	private void fetchRemote(int currPage,int posi,int time) {
		ArrayList<DalvonixWallpaper> currArray = app.getCacheData(currPage);
		if (currArray ==null)
		{//request
			AWLog.i("no list." + currPage);
			app.tpe.execute(new LoadImageListThread(currPage,posi,time));
		}else
		{
			if(posi < currArray.size())
			{
				AWLog.i("has list." + currPage);
				String currURL = currArray.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(currPage,posi,currURL,time));
			}
		}
	}
	
	/**
	 * Fills one slot from the local image cache. shown is taken when the task is built: if the
	 * slot already shows its picture nothing is loaded, and for the slot on screen (time 0) only
	 * the favorite star is refreshed through CHANGE_PICTURE_STATUE. On a miss it posts a null
	 * image, which keeps the progress bar, and schedules the download after time ms.
	 */
	class FillViewTask implements Runnable{

		private String url;
		private int page;
		private int position;
		private int time;
		private boolean shown;
		public FillViewTask(int page,int posi,String url,int time){
			this.page = page;this.position = posi;this.url = url;this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			this.shown = viewGroup.findViewWithTag( page + "_" + posi +"_on") != null;
		}
		public void run() {
			if(shown){
				if(time == 0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}
			// Not download from server
			Bitmap bitmap = DalvonixTools.readImage(context,url);
			if (bitmap == null)
			{
				handlerShowImage(page,position,null);
				willLoadImage(page,position,time);				
			}else
			{
				handlerShowImage(page,position,bitmap);
			}
		}
		
	}
	
	/**
	 * Posts WILL_DOWNLOAD_IMAGE for the slot after delayTime ms. The handler runs the view's range
	 * checks when the message arrives, not now, so a slot the user has left during the delay can
	 * be dropped then.
	 */
	private void willLoadImage(int page,int posi,int delayTime) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, delayTime);
	}

	/**
	 * Sends the bitmap, or null, to imageHandler so that views are touched only on the UI thread.
	 * The handler is created with the activity on the main thread.
	 */
	private void handlerShowImage(int page,int position,Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * Sets the star from the database instead of flipping it: the star is on when a type 3 entry,
	 * the type the favorite button saves and deletes, exists for the picture's address. For remote
	 * listings, viewing also saves the picture as type 4, the type the settings screen clears as
	 * history, and logs ViewPicture. Without a cached listing for the page it returns and leaves
	 * the star as it is. The local branch uses the raw path, the same form the favorite button
	 * stores.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> ar = app.getCacheData(page);
			if(ar != null){
				app.getDb().savePhoto(ar.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",ar.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, ar.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> currArray = app.createCurrPageData(page);
			
			locadata = app.getDb().showPhoto(3, currArray.get(posi));
			break;
		}
		
		if(locadata != null && locadata.size()> 0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	
	/**
	 * Looks the slot up by its "_off" tags. If either view is missing, because the picture is
	 * already shown or the child was retagged for another slot while the image loaded, the result
	 * is dropped. A bitmap hides the progress bar and switches the tag to "_on". A null bitmap
	 * clears the image but leaves the progress bar spinning for the download that follows.
	 */
	private void onShowImage(int page,int posi,boolean changeBackground,Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + posi +"_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + posi +"_off");
		if(imageview == null || pbview == null){
			return;
		}
		
		if(bitmap != null){
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + posi +"_on");
			
			// refresh the favorite icon if this is the picture on screen
			String[] tags = ((String) viewGroup.getChildAt(1).getTag()).split("_");
			// The tag is split back into numbers: "3_2" gives page 3 and slot 2, and the star is
			// refreshed only when both match the slot just filled.
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if (tagPage == page && tagPosition == posi){
				toggleFavoriteStatus(page, posi);
			}
		} else{
			imageview.setImageBitmap(null);
		}
	}
	
	/**
	 * Slots wrap across pages of four. Stepping back from slot 0 goes to slot 3 of the page
	 * before, so (3, 0) becomes (2, 3), and (1, 0) becomes (0, 3), which checkPageFill ignores.
	 */
	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}
	/**
	 * Stepping forward from slot 3 goes to slot 0 of the next page, so (2, 3) becomes (3, 0); any
	 * other slot keeps its page and adds one.
	 */
	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}
		
	/**
	 * Created as a field, so it is bound to the main thread's looper and every case runs on the UI
	 * thread. SHOW_IMAGE draws a result. WILL_DOWNLOAD_IMAGE starts LoadImageThread only if the
	 * view still reports the slot in range. CHANGE_PICTURE_STATUE refreshes the star for the slot
	 * on screen.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DalvonixApp.SHOW_IMAGE:
					Bitmap bitmap = (Bitmap) msg.obj;
					onShowImage(msg.arg1,msg.arg2,bitmap == null,bitmap);
					break;
				case DalvonixApp.WILL_DOWNLOAD_IMAGE:
					int page = msg.arg1;
					int position = msg.arg2;
					if(!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page,position)){
						app.tpe.execute(new LoadImageThread(page,position));
					}
					break;
				case DalvonixApp.CHANGE_PICTURE_STATUE:
					int curpage = msg.arg1;
					int curposi = msg.arg2;
					toggleFavoriteStatus(curpage,curposi);
			};
		}

		
	};
	
	/**
	 * Fetches the listing for one page when no cached list exists. DalvonixApp.runUrls is shared
	 * with the grid screen and holds the addresses in flight, so a second request for the same
	 * address is skipped. A non-empty result is cached under its address. If it is the last page,
	 * its real size replaces the size set in onCreate, and the requested slot is scheduled for
	 * download after time ms. A null or empty result caches nothing, so a later fill asks again.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int position;
		private int time;
		public LoadImageListThread(int page,int posi,int time) {
			this.page = page;
			this.position = posi;
			this.time = time;
		}

		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url))
			{
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if(result != null && result.size()>0){
					DalvonixApp.cache.put(url, result);
					if (page == viewGroup.getPageCount())
					{
						viewGroup.setLastPageSize(result.size());
					}
					if(position < result.size())
						willLoadImage(page,position,time);
				}
			}
		}

	}

	/**
	 * Downloads the full picture for one slot. The range is checked before the download and again
	 * after it, because the user may scroll away meanwhile. A bitmap for a slot no longer in range
	 * is recycled instead of posted.
	 */
	private class LoadImageThread implements Runnable {
		
		private int page;private int position;
		
		public LoadImageThread(int page,int posi) {
			this.page = page;this.position = posi;
		}

		
		public void run() {
			if (viewGroup.isOutWillLoadPageRange(page,position))
				return ;
			String url = "";
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()){
						url =bean.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// (page - 1) * 4 + position is the slot's index in the whole local list. With
					// 10 photos, page 3 slot 2 gives 10, which is past the end, so nothing loads.
					if (local == null || (page - 1) * 4 + position >= local.size())
						return ;
					List<String> curArray = app.createCurrPageData(page);
					url =StringUtil.reDoUrl(curArray.get(position), "s480");
					break;
			}
			
			if (DalvonixApp.runUrls.contains(url))
			{   //if current url has been executed,done
			}else{
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context,url);//execute download
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null)
				{
					if (!viewGroup.isOutWillLoadPageRange(page,position)){
						handlerShowImage(page,position,bitmap);
					}else{
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		}
	}
	
	/**
	 * Save and wallpaper run as AsyncTasks behind progress dialogs; share runs on the UI thread.
	 * The favorite branch finds the address of the picture on screen from the view's current page
	 * and position, and shows change_one when that slot has no entry yet. It then deletes or saves
	 * a type 3 entry depending on isfavorite. The star follows the result of the database call,
	 * not the request, so a failed delete leaves it on.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.save:
				new SaveToSdCardTask().execute(0);
				break;
			case R.id.share:
				shareBitmap();
				break;
			case R.id.wallpaper:
				new SetWallpaperTask().execute(0);
				break;
			case R.id.favorite:
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> favAr = app.getCacheData(viewGroup.getCurrPage());
					if(favAr == null || viewGroup.getPosition()>=favAr.size()){
						DalvonixTools.tolMessage(this,R.string.change_one);
						return;
					}
					url = favAr.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> favList = app.createCurrPageData(viewGroup.getCurrPage());
					if(favList == null || viewGroup.getPosition()>=favList.size()){
						DalvonixTools.tolMessage(this,R.string.change_one);
						return;
					}
					url = favList.get(viewGroup.getPosition());
					break;
				}
				
				if (isfavorite) {
					if(app.getDb().deletePhoto(url, String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
					}
					app.getDb().saveOperationLog("UnFavPicture",url);
				}
				else{
					if(app.getDb().savePhoto(url, 3)){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						DalvonixTools.tolMessage(this,R.string.favorite_succ);
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						DalvonixTools.tolMessage(this,R.string.favorite_fail);
					}
					app.getDb().saveOperationLog("FavPicture",url);
				}
				break;
			case R.id.showmenu:
				view_menus.setVisibility(View.VISIBLE);
				break;
		}
		
	}
	
	private void shareBitmap(){
		DalvonixProp prop = app.getProp();
		if(prop != null){
			String picUrl = null;
			switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> ar = app.getCacheData(viewGroup.getCurrPage());
					if(ar != null && viewGroup.getPosition()<ar.size()){
						picUrl = ar.get(viewGroup.getPosition()).fullpic;
					}else{
						DalvonixTools.tolMessage(this,R.string.change_one);
						return;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> currArray = app.createCurrPageData(viewGroup.getCurrPage());
					if(currArray != null && viewGroup.getPosition()<currArray.size()){
						// The viewer caches local pictures at s480 (fetchLocal).
						picUrl = StringUtil.reDoUrl(currArray.get(viewGroup.getPosition()), "s480");
					}else{
						DalvonixTools.tolMessage(this,R.string.change_one);
						return;
					}
					break;
			}

			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, picUrl);
			if(bitmap == null){
				DalvonixTools.tolMessage(this, R.string.change_one);
			}else{
				String imageCard = DalvonixTools.writeBitmap2SDCard(bitmap);
				String url = "file://"+imageCard;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}
	
	/**
	 * Id 1 is the wallpaper progress dialog and id 2 the save one. The fields keep them so the
	 * tasks can dismiss them, and showDialog reuses a dialog once it has been built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;

		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		default:
			return null;
		}
	}
	
	/**
	 * Sets the picture on screen as the system wallpaper. The address is asked for at the
	 * wallpaper's desired minimum width, so a width of 960 passes "s960" to reDoUrl, and
	 * cacheImage then supplies the bitmap. A missing listing entry or a failed download publishes
	 * progress, which shows change_one on the UI thread, and returns false. The bitmap is recycled
	 * in finally whether setWallpaper succeeds or throws.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
	
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result)
				DalvonixTools.tolMessage(context,R.string.setwallsucc);
			else
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
		}
	
		@Override
		protected void onPreExecute() {
			showDialog(1);
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}
	
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if(app.getStatus() == DalvonixApp.APP_STATUS_HISTORY 
					|| app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE){
				List<String> currArray = app.createCurrPageData(viewGroup.getCurrPage());
				if (currArray ==null || viewGroup.getPosition()>=currArray.size()){
					this.publishProgress(0);
					return false;
				}
				url =  currArray.get(viewGroup.getPosition());
			}else{
				ArrayList<DalvonixWallpaper> ar = app.getCacheData(viewGroup.getCurrPage());
				if (ar == null || viewGroup.getPosition()>=ar.size())
				{
					this.publishProgress(0);
					return false;
				}
				url = ar.get(viewGroup.getPosition()).fullpic;
			}
	
			if (StringUtil.isNull(url))
				return false;
			url =StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url);
			if (bitmap == null){
				this.publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				bitmap.recycle();
			}
			return true;
		}
	
	}
	
	/**
	 * Returns 0 when no picture is available, 1 when external storage is not mounted and 2 on
	 * success; onPostExecute turns these into a toast, an alert and a success toast. A status
	 * outside both groups leaves url null, which also gives 0. The picture is fetched at the
	 * wallpaper width, as in SetWallpaperTask, then saved, registered and recycled.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
	
		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing())
				saveToSDCardDialog.dismiss();
	
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context,R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null)
						.show();
				break;
			case 2:
				DalvonixTools.tolMessage(context,getString(R.string.save_success) + " "+DalvonixApp.APPNAME);
				break;
			}
		}
	
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
	
		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				String url = null;
				if(app.getStatus() == DalvonixApp.APP_STATUS_HISTORY 
						|| app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE){
					List<String> currArray = app.createCurrPageData(viewGroup.getCurrPage());
					if (currArray ==null || viewGroup.getPosition()>=currArray.size()){
						return 0;
					}
					url =  currArray.get(viewGroup.getPosition());
				}else if(app.getStatus() == DalvonixApp.APP_STATUS_LAUNCHER || app.getStatus() == DalvonixApp.APP_STATUS_SEARCH
						|| app.getStatus() == DalvonixApp.APP_STATUS_CATEGORY){
					ArrayList<DalvonixWallpaper> ar = app.getCacheData(viewGroup.getCurrPage());
					if (ar == null || viewGroup.getPosition()>=ar.size())
					{
						return 0;
					}
					url = ar.get(viewGroup.getPosition()).fullpic;
				}
	
				if (StringUtil.isNull(url))
					return 0;
	
				url =StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url);
				if (bitmap == null)
					return 0;
	
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
	
				app.getDb().saveOperationLog("SavePicture",url);
				return 2;
			}
	
		}
	}
	
	/**
	 * Writes the bitmap out and inserts a row for the file into the media store's external images
	 * table. The row's title and bucket name are the file name, and its bucket id is the path's
	 * hashCode.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path  = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		
		ContentValues v = new ContentValues();
		v.put(Images.Media.TITLE, file.getName());
		v.put(ImageColumns.BUCKET_ID,path.hashCode());
		v.put(ImageColumns.BUCKET_DISPLAY_NAME,file.getName());
		v.put(ImageColumns.MIME_TYPE, "image/jpeg");
		v.put(ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		v.put(Images.Media.DATA, file.getAbsolutePath());
		Uri u = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v);
		if (u != null) {
			u.toString();
		}
	}
	
	/**
	 * Adds an AdWhirl banner of 320 by 52 dp at the bottom centre of the photo layout. The size is
	 * converted to pixels with rounding, so density 1.5 gives 480 by 78 pixels. The ad
	 * configuration is kept for five minutes (1000 * 60 * 5 ms).
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		final int widthDp = 320;
		final int heightDp = 52;
		int width = (int) (widthDp * DENSITY + 0.5f);
		int height = (int) (heightDp * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Wires the action buttons to onClick and keeps the star button and strip for later updates.
	 * It must run after setContentView, as onCreate does.
	 */
	private void initView() {
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus= (LinearLayout) findViewById(R.id.view_menus);
	}
	
}
