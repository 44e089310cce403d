/*
 * Shows full-size wallpapers one at a time in a swipeable strip, loading each image in the
 * background and offering save, share, set-as-wallpaper and favorite actions for the photo in
 * view. Photos are addressed by a 1-based page number and a position from 0 to 3. The view group
 * holds three child views, for the previous, current and next photo, and they are recycled as the
 * user scrolls. URLs come from per-page remote lists cached in the application object or from a
 * local photo list, chosen by the application's status, and workers on the application's executor
 * hand bitmaps and favorite refreshes back to the main thread through one handler.
 */
package com.dalvonix.taylorswiftwallpapers;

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
import com.dalvonix.taylorswiftwallpapers.data.DalvonixProp;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorswiftwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.taylorswiftwallpapers.ui.SinglePictureView;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the view group for scroll, jump and tap events, and to its own action buttons for
 * clicks.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * Holds the three recycled child views in the order previous, current, next; its current page
	 * and position decide which photo every action works on.
	 */
	private SinglePictureView viewGroup ;
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;
	private  ImageButton favorite;
	/**
	 * Mirrors the star shown on the favorite button; the favorite click uses it to choose between
	 * deleting and saving.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;
	/**
	 * The activity itself, kept so worker threads and tasks can pass it to the image loading and
	 * toast helpers.
	 */
	private Context context ;
	private LinearLayout view_menus;
	private DalvonixApp app;
	/**
	 * Reads the tapped photo's position, the page count and the current page from the intent
	 * extras. It tells the view group how many photos the last page holds, then builds the three
	 * child views around the chosen photo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this) ;
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position") ;
		int pageCount = bundle.getInt("pageCount") ;
		int currPage = bundle.getInt("currPage") ;
		viewGroup.setPageCount(pageCount) ;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if(data != null){
				viewGroup.setLastPageSize(data.size()) ;
			}else{
				// Until the last page's list is cached, 1 is used; LoadImageListThread replaces it
				// when it fetches that page.
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// The last page holds the remainder of the photo count over 4, or a full 4 when it
			// divides evenly: 10 photos give 2, 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4) ;
			break;
		}
		jumpToPage(currPage ,position) ;
		initAdView();
	}
	
	/**
	 * Clears the view group and rebuilds its three children for the given photo before moving the
	 * view group to it, so the child order matches previous, current, next.
	 */
	void jumpToPage(int page, int position){
		viewGroup.setCurrPage(page) ;
		viewGroup.setPosition(position) ;
		viewGroup.removeAllViews(); 
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}
	
	/**
	 * Adds the children in the order previous, current, next, so indexes 0, 1 and 2 of the view
	 * group hold them, and the scroll handlers rely on that order. For example, page 2 position 0
	 * adds page 1 position 3, then page 2 position 0, then page 2 position 1.
	 */
	public void addChild(int page, int posi) {
			addViewToViewGroup(prevPage(page,posi),prevPosi(posi)) ;
			addViewToViewGroup(page, posi );
			addViewToViewGroup(nextPage(page,posi),nextPosi(posi)) ;
	}
	
	/**
	 * Inflates one photo slot and tags it before adding it at the end of the view group; the slot
	 * stays empty until checkPageFill loads its image.
	 */
	public void addViewToViewGroup(int page, int position){
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}
	/**
	 * Resets a slot for a new photo. The slot gets the tag "page_position", the image view is
	 * cleared and tagged with the "_off" suffix, and the progress bar is shown and tagged with a
	 * "pb_" prefix. onShowImage finds views by these "_off" tags, so a slot whose image was
	 * already set (tag switched to "_on") is not filled again.
	 */
	private void setImageTag(View view, int page, int position){
		/***item整个布局 **/
		view.setTag(page + "_"+ position ) ;
		ImageView img = (ImageView)view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback) ;
		img.setImageBitmap(null) ;
		img.setTag(page +"_" + position+ "_off");
		
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.process0) ;
		pb.setTag("pb_" +page + "_" + position +OFF_SUFFIX) ;
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {

	}

	/**
	 * Called with the photo that has just become current after a forward scroll. The old previous
	 * view at index 0 is retagged as the new next photo and moved to the end. The current photo is
	 * then loaded at once, the next after 1000 ms and the previous after 2000 ms, so the visible
	 * image is fetched first.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		//取出 第一个View
		View view = viewGroup.getChildAt(0) ;
		setImageTag(view, nextPage(page, position), nextPosi(position)) ;
		viewGroup.removeViewAt(0) ;
		viewGroup.addView(view, 2) ;
		checkPageFill(page,position,0);
		checkPageFill(nextPage(page, position), nextPosi(position) ,1000);
		checkPageFill(prevPage(page, position), prevPosi(position),2000);
	}

	/**
	 * Mirror of scrollToNext: the old next view at index 2 is retagged as the new previous photo
	 * and moved to the front. The previous photo gets the 1000 ms delay and the next one the 2000
	 * ms delay.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		//取出 第三个View
		View view = viewGroup.getChildAt(2) ;
		setImageTag(view, prevPage(page, position), prevPosi(position)) ;
		viewGroup.removeViewAt(2) ;
		viewGroup.addView(view, 0);
		checkPageFill(page,position,0);
		checkPageFill(prevPage(page, position), prevPosi(position) ,1000);
		checkPageFill(nextPage(page, position), nextPosi(position),2000);
	}

	/**
	 * Retags all three existing children in place for a jump to another photo, without moving any
	 * view. It then loads the current, next and previous photos with delays of 0, 1000 and 2000
	 * ms.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position) ;
		View view = viewGroup.getChildAt(1) ;
		setImageTag(view, page, position) ;
		checkPageFill(page, position,0);
		
		view = viewGroup.getChildAt(2) ;
		setImageTag(view, nextPage(page,position),nextPosi(position)) ;
		checkPageFill(nextPage(page,position), nextPosi(position),1000);
		
		view = viewGroup.getChildAt(0) ;
		setImageTag(view, prevPage(page,position),prevPosi(position)) ;
		checkPageFill(prevPage(page,position), prevPosi(position),2000);
		
	}
	
	/**
	 * Shows the action menu if it is hidden and hides it otherwise.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}
    private static final String OFF_SUFFIX ="_off" ;
	/**
	 * Ignores page 0, which prevPage returns for position 0 of page 1, and negative positions.
	 * Otherwise it loads from the remote lists or the local list, depending on app status. The
	 * time value is the delay in milliseconds used if the image must be downloaded.
	 */
	void checkPageFill( int page, int position, int time){
		if(page> 0 && position >= 0){
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page,position,time) ;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(page,position,time) ;
				break;
			}
		}
	}
	
	/**
	 * Rewrites the local URL with the "s480" size token and hands it to a FillViewTask; positions
	 * past the end of the page's list are skipped.
	 */
	private void fetchLocal(int page, int position, int time){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position) ;
		List<String> data = app.createCurrPageData(page);
		if(data != null && position  < data.size()){
			String url = StringUtil.reDoUrl(data.get(position), "s480") ;
			app.tpe.execute(new FillViewTask(page, position, url, time)) ;
		}
	}
	
    /**
     * Without a cached list for the page, the list is fetched first and the image load follows it.
     * With a cached list, the photo's full-size URL is filled directly if the position exists.
     */
    private void fetchRemote(int page, int position, int time){
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans == null){
			AWLog.i("no list." + page) ;
			app.tpe.execute(new LoadImageListThread(page,position,time)) ;
		}else if(position < beans.size()){
			AWLog.i("has list." + page) ;
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time)) ;
		}
	}
	
	/**
	 * Fetches the photo list of one remote page, caches it under the page's URL, then queues the
	 * image for the requested slot.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		private int time;
		
		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time ;
		}
		@Override
		public void run() {
			String url = app.currURL(page);
			// The shared set of in-flight URLs makes a second request for the same list return at
			// once instead of fetching it again.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url) ;
			}else{
				return ;
			}
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url) ;
			// An empty or failed list is neither cached nor followed by an image load.
			if (result != null&& result.size() >0) {
				DalvonixApp.cache.put(url,result) ;
				// Once the last page's list is known, its real size replaces the placeholder set
				// in onCreate.
				if(page == viewGroup.getPageCount()){
					viewGroup.setLastPageSize(result.size()) ;
				}
				if(position < result.size()){
					willLoadImage(page,position,time);
				}
			}
		}
	}
	
	/**
	 * Posts a download request for a slot to the main-thread handler after the given delay, so the
	 * handler's range check happens when the delay ends, not when the request was made.
	 */
	private void willLoadImage(int page, int posi, int time){
		Message msg = imageHandler.obtainMessage() ;
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page ;
		msg.arg2 = posi ;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * Created on the main thread during activity construction, so every message here runs on the
	 * UI thread, where views may be touched.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1 ;
				// A slot that scrolled out of range during the delay gets no download.
				if(!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page,msg.arg2)){
					app.tpe.execute(new LoadImageThread(page, msg.arg2)) ;
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj ;
				// A null bitmap clears the slot's image.
				onShowImage(msg.arg1,msg.arg2,bitmap== null,bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};
	
	/**
	 * Downloads the full-size image for one slot after resolving its URL from the remote cache or
	 * the local list.
	 */
	private class LoadImageThread implements Runnable{
		private int page ;
		private int position ;
		public LoadImageThread(int page, int position){
			this.page = page ;
			this.position = position ;
		}
		@Override
		public void run() {
			if(!viewGroup.isOutWillLoadPageRange(page,position)){
				String url = "" ;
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
					// With 6 local photos, page 2 position 2 maps to index (2 - 1) * 4 + 2 = 6,
					// which is past the end, so nothing is loaded.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s480") ;
					break;
				}
				// A URL that another task is already downloading is skipped; the guard entry is
				// removed once cacheImage returns.
				if(!DalvonixApp.runUrls.contains(url)){
					DalvonixApp.runUrls.add(url) ;
					Bitmap bitmap = DalvonixTools.cacheImage(context,url);
					DalvonixApp.runUrls.remove(url) ;
					if(bitmap != null){
						// The range is checked again after the download because the user may have
						// scrolled away while it ran.
						if(viewGroup.isOutWillLoadPageRange(page,position)){//释放不在显示范围的图片
							bitmap.recycle();
						}else{
							handlerShowImage(page,position,bitmap);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Posts the bitmap, or null, for a slot to the main-thread handler, which shows it through
	 * onShowImage.
	 */
	private void handlerShowImage(int page, int position ,Bitmap image){
		Message msg = imageHandler.obtainMessage() ;
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page ;
		msg.arg2 = position ;
		msg.obj = image ;
		msg.sendToTarget() ;
	}
	
	/**
	 * Finds the slot's image and progress bar by their "_off" tags; if the slot was retagged for
	 * another photo or already filled, nothing is found and nothing is shown. On success it hides
	 * the progress bar, shows the image and switches the tag to "_on", so later fills see the slot
	 * as shown.
	 */
	private void onShowImage(int page, int position, boolean discolor,Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page +"_" + position + OFF_SUFFIX);
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_" + page+"_" + position + OFF_SUFFIX);
    	if(imageview != null && pbview != null ){
    		if(bitmap != null ){
    			pbview.setVisibility(View.GONE);
    			imageview.setImageBitmap(bitmap) ;
    			imageview.setTag(page +"_" + position+ "_on");
    			// Child 1 is the current photo. Its tag, for example "3_2", is split to decide
    			// whether the loaded image is the one in view, and only then is the star
    			// refreshed.
    			String arr[] = ((String) viewGroup.getChildAt(1).getTag()).split("_");
    			int tagPage = Integer.parseInt(arr[0]);
        		int tagPosition = Integer.parseInt(arr[1]);
        		if (tagPage == page && tagPosition == position) {
        			toggleFavoriteStatus(page ,position);
        		} 
    		}else{
    			imageview.setImageBitmap(null) ;
    		}
    	}
	}
	
	/**
	 * Toggle favorite button status
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi){
		// Sets the star to match the database instead of flipping it: the photo counts as a
		// favorite when showPhoto with 3 returns any row. In remote modes, showing a photo also
		// calls savePhoto(url, 4) and logs a "ViewPicture" operation. A page with no cached list
		// leaves the star unchanged.
		ArrayList<String> locadata = null ;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans != null){
				app.getDb().savePhoto(beans.get(posi).fullpic,4) ;
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,beans.get(posi).fullpic);
			}else{
				return ;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
			break;
		}
		if(locadata != null && locadata.size() > 0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false ;
		}
	}
	
	/**
	 * Positions run from 0 to 3 within a page, so stepping forward from position 3 moves to
	 * position 0 of the next page: page 2 position 3 gives page 3 position 0.
	 */
	private int nextPage(int page, int posi){
		return posi == 3 ? (page + 1) :page ;
	}
	private int nextPosi(int posi){
		return posi == 3 ? 0: (posi+1);
	}
	
	/**
	 * Stepping back from position 0 goes to position 3 of the previous page; from page 1 this
	 * gives page 0, which checkPageFill ignores.
	 */
	private int prevPage(int page, int posi){
		return posi == 0 ?(page - 1):page ;
	}
	private int prevPosi(int posi){
		return posi ==0 ? 3 :(posi -1) ;
	}
	

	/**
	 * Dispatches the action buttons: save and set-wallpaper run as async tasks, while share runs
	 * on the main thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			shareBitmap();
			break;
		case R.id.save:// 保存到sdcard
			new SaveToSdCardTask().execute(0);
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
				// Acts on the view group's current page and position; in remote modes a missing
				// list or position asks the user to pick another photo.
				ArrayList<DalvonixWallpaper> favData = app.getCacheData(viewGroup.getCurrPage());
				if(favData == null || viewGroup.getPosition() >= favData.size()){
					DalvonixTools.tolMessage(this,R.string.change_one);
					return ;
				}
				url = favData.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition()) ;
				break;
			}
			// The star follows the database result: a failed delete keeps it on, a failed save
			// keeps it off, and the operation is logged either way.
			if (isfavorite) {
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off) ;
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on) ;
				}
				app.getDb().saveOperationLog("UnFavPicture",url) ;
			} else {
				if (app.getDb().savePhoto(url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on) ;
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off) ;
					isfavorite = false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture",url) ;
			}
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Looks up the favorite button and the menu container, and registers this activity as the
	 * click listener of the favorite, save, share and wallpaper buttons.
	 */
	private void initView(){
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}

	/**
	 * Saves the current photo to external storage in the background, showing the SAVING dialog
	 * meanwhile and passing SDCARD_ERROR, FAIL or SUCC to onPostExecute.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			showDialog(SAVING);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Without mounted external storage, nothing is downloaded.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
                return SDCARD_ERROR ;
			} else {
				String url = null ;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
					if(data != null && viewGroup.getPosition() < data.size()){
						url = data.get(viewGroup.getPosition()).fullpic ;
					}else{
						return  FAIL;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					 List<String> data2 = app.createCurrPageData(viewGroup.getCurrPage())  ;
					 if(data2 != null && viewGroup.getPosition() < data2.size()){
						 url = data2.get(viewGroup.getPosition());
					 }else{
							return  FAIL;
					 }
					break;
				}
				if(StringUtil.isNull(url)){
					return FAIL;
				}
				// Requests the size that matches the desired wallpaper width: a desired minimum
				// width of 960 gives the token "s960".
				url = StringUtil.reDoUrl(url,"s" +getWallpaperDesiredMinimumWidth()) ;
				Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bm==null){
					return FAIL;
				}else{
					// The bitmap is recycled right after it is written, since only the saved file
					// is needed from here on.
					saveImageAndThumbnails(bm) ;
					bm.recycle();
					app.getDb().saveOperationLog("SavePicture", url) ;
					return SUCC;
				}
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog field is set by onCreateDialog, and the dialog may already be gone if the
			// user cancelled it.
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case SDCARD_ERROR:
				new AlertDialog.Builder(PhotoActivity.this)
				.setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null)
				.show();
				break;
			case SUCC:
				  DalvonixTools.tolMessage(context,
						  getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			case FAIL:
				DalvonixTools.tolMessage(context,R.string.change_one);
				break;
			}
		}
	}
	
	/**
	 * Sets the current photo as the system wallpaper in the background. If the photo cannot be
	 * resolved or loaded, a progress update tells the user to pick another photo, followed by the
	 * failure toast from onPostExecute.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if(result){
				DalvonixTools.tolMessage(context,R.string.setwallsucc);
			}else{
				DalvonixTools.tolMessage(context,R.string.setwallfaild);
			}
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(LOADING);
		}
		
		/**
		 * Runs on the main thread for each publishProgress call; the value passed is not used.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context,R.string.change_one);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null ;
			 if(app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY  ){
				 List<String> data2 = app.createCurrPageData(viewGroup.getCurrPage())  ;
				 if(data2 != null && viewGroup.getPosition() < data2.size()){
					 url = data2.get(viewGroup.getPosition());
				 }else{
					 publishProgress(0);
					 return false ;
				 }
			 }else{// 在线
				 ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				 if(data != null && viewGroup.getPosition() < data.size() ){
					 url = data.get(viewGroup.getPosition()).fullpic;
				 }else{
					 publishProgress(0);
					 return false;
				 }
			 }
			// An empty URL fails without the extra progress toast.
			if (StringUtil.isNull(url)) {
				return false ;
			}
			url = StringUtil.reDoUrl(url,"s" +getWallpaperDesiredMinimumWidth()) ;
			Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bm==null){
				publishProgress(0) ;
				return false ;
			}else{
				// The bitmap is recycled in finally, so it is released whether setWallpaper
				// succeeds or throws; an exception is logged and reported as failure.
				try {
					setWallpaper(bm);
					app.getDb().saveOperationLog("SetPicture", url) ;
					tracker.trackEvent(
							"Clicks", 
							"Set Wallpapers", 
							url, 
							-1);
				}catch(Exception e){
					AWLog.e(e.getMessage()) ;
					return false ;
				}finally{
					bm.recycle() ;
				}
			}
			return true;
		}
	}
	
	/**
	 * Builds the progress dialogs for showDialog, and keeping them in fields lets the tasks
	 * dismiss them. Both are cancelable, which hides the dialog but does not stop the running
	 * task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOADING:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case SAVING:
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
	 * Writes the bitmap to external storage through writeBitmap2SDCard and registers the file with
	 * the media store so galleries can list it; the bucket id is the hash of the file path. A
	 * failed insert is only logged, and the file stays on disk.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String fileName = DalvonixTools.writeBitmap2SDCard(bm);
		File imageFile = new File(fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, imageFile.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, fileName.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, imageFile.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
		Uri uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
		if (uri == null) {
			AWLog.e("MediaStore insert failed: " + fileName);
		}
	}
	
	/**
	 * SAVING and LOADING are dialog ids for onCreateDialog, while SDCARD_ERROR, FAIL and SUCC are
	 * results of SaveToSdCardTask; they are separate sets of values even where the numbers match.
	 */
	private static final int SAVING = 2;
	private static final int LOADING = 1;
	private static final int SDCARD_ERROR = 1 ;
	private static final int FAIL = 0;
	private static final int SUCC =2 ;
	
	/**
	 * Shares the current photo as a stream attachment: the image is read, written to external
	 * storage and sent as a file URI, with the subject and text taken from the application's
	 * properties. Without those properties nothing happens.
	 */
	private void shareBitmap() {
		DalvonixProp porp = app.getProp() ;
		if(porp != null){
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if(data != null && viewGroup.getPosition() < data.size()){
					url = data.get(viewGroup.getPosition()).fullpic;
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return  ;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				 List<String> data2 = app.createCurrPageData(viewGroup.getCurrPage())  ;
				 if(data2 != null && viewGroup.getPosition() < data2.size()){
					 // Local URLs get the "s480" token, as in fetchLocal, while remote ones use
					 // the full-size URL as stored.
					 url = StringUtil.reDoUrl(data2.get(viewGroup.getPosition()), "s480");
				 }else{
					 DalvonixTools.tolMessage(this,R.string.change_one);
					 return  ;
				 }
				break;
			}
			String sharePicPath = null;
			Bitmap bitmap = DalvonixTools.readImage(this,url);
			if(bitmap== null){
				DalvonixTools.tolMessage(this, R.string.change_one);
			}else{
				sharePicPath =  DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://"+ sharePicPath;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,porp.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, porp.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}
	
	/**
	 * Fills one slot from an image that can be read without downloading, or schedules the download
	 * after the slot's delay when none is available.
	 */
	class FillViewTask implements Runnable{
		private int page ; 
		private int position ;
		private String url ;
		private int time ;
		private boolean shown ;
		
		public FillViewTask(int page, int position, String url, int time){
			this.page = page; 
			this.position = position ;
			this.url = url ;
			this.time = time ;
			// Built on the main thread, so the view hierarchy is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null ;
		}
		
		@Override
		public void run() {
			// A slot already shown needs no image. For the current slot (time 0) the star is
			// refreshed instead, since scrolling back to it loads nothing new.
			if(shown){
				if(time == 0){
					Message msg = imageHandler.obtainMessage() ;
					msg.arg1 = page ;
					msg.arg2 = position ;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE ;
					msg.sendToTarget() ;
				}
				return ;
			}
			Bitmap bitmap = DalvonixTools.readImage(context,url) ;
			if(bitmap == null){
				// Null clears the slot before the delayed download starts.
				handlerShowImage(page,position,null);
				willLoadImage(page,position,time) ;
			}else{
				handlerShowImage(page,position,bitmap) ;
			}
		}
	}
	
	/**
	 * Adds a banner ad of 320 by 52 density-independent pixels at the bottom centre of the layout,
	 * with the ad configuration expiring after 5 minutes (300000 ms). Sizes are rounded to pixels:
	 * at density 1.5 the banner is 480 by 78.
	 */
	private void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this, getString(R.string.adwhirl_key));
		float DENSITY = PhotoActivity.this.getResources().getDisplayMetrics().density ;
		int adWidth = (int) (DENSITY * 320 + 0.5f);
		int adHeight = (int) (DENSITY * 52 + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
	    layout.invalidate() ;
	}
}
