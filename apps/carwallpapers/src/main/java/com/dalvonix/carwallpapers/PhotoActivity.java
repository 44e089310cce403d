/*
 * Shows one wallpaper at a time in a swiping pager and lets the user set it as wallpaper, save it,
 * share it or mark it as a favorite. Each picture is addressed by a page number and a position
 * from 0 to 3, four per page. Pictures come either from per-page remote lists cached in the app or
 * from the app's local favorite or history list, chosen by app.getStatus(). The pager keeps three
 * child views, previous, current and next, which are re-tagged and reused as the user scrolls.
 * Each slot is filled by a background task that reads the image cache; on a miss, a delayed
 * handler message starts a download, and the bitmap comes back to the UI thread through the same
 * handler.
 */
package com.dalvonix.carwallpapers;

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
import com.dalvonix.carwallpapers.data.DalvonixProp;
import com.dalvonix.carwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.carwallpapers.ui.SinglePictureView;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;
import com.dalvonix.carwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered in onCreate as the pager's screen-change listener and, in initView, as the click
 * listener of the menu buttons. initView must run after setContentView, because it looks up
 * favorite and view_menus in that layout.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener{

	private SinglePictureView viewGroup;
	private ImageButton favorite;
	/**
	 * Mirrors the star shown on the favorite button. toggleFavoriteStatus and onClick set it, and
	 * onClick reads it to decide between deleting and saving the favorite.
	 */
	private boolean isfavorite;			// if current photo is favorited?
		
	private android.content.Context context;
	private LinearLayout view_menus;
	
	private DalvonixApp app;
	GoogleAnalyticsTracker tracker ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		
        // get parameter from last activity
        Bundle bundle = this.getIntent().getExtras();
        int position = bundle.getInt("position");
        int pageCount = bundle.getInt("pageCount");
        int currPage = bundle.getInt("currPage");
        // The page count from the extras bounds the pager. The last page's size is set separately
        // below, since that page may hold fewer than four pictures.
        viewGroup.setPageCount(pageCount);
        
    	switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// With four pictures per page, the remainder of the photo count gives the size of the
			// last page, and 0 means a full page. For example, 10 gives 2 and 8 gives 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size()%4==0?4:app.getLocalPhotos().size()%4);
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:	
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// In the remote modes the cached list for the last page gives its size. When that list
			// is not cached yet, 1 is used, and LoadImageListThread replaces it once the page's
			// list has been downloaded.
			ArrayList<DalvonixWallpaper> pData = app.getCacheData(pageCount);
			if(pData!=null){
				viewGroup.setLastPageSize(pData.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
			break;
		}
        // Builds the three child views around the tapped picture and moves the pager to it.
        // initAdView comes after this because it adds the banner into the R.id.photoview layout.
        jumpToPage(currPage, position);
		initAdView();
	}
	
	/**
	 * Rebuilds the pager from scratch. The page and position are stored first, then all children
	 * are dropped and three fresh ones are added in previous, current, next order, so child index
	 * 1 is the picture on screen.
	 */
	void jumpToPage(int currPage, int position){
        viewGroup.setCurrPage(currPage);
        viewGroup.setPosition(position);
        
		viewGroup.removeAllViews();
		addChild(currPage, position);	
		viewGroup.jumpToScreen(currPage,position);
	}
	
	/**
	 * Neighbours wrap across pages: for page 2 position 0, the three children are tagged 1_3, 2_0
	 * and 2_1.
	 */
	public void addChild(int currPage, int posi){
		//left
        addViewToViewGroup(prevPage(currPage, posi), prevPosi(posi));
        //now
        addViewToViewGroup(currPage, posi);
        //next
        addViewToViewGroup(nextPage(currPage, posi),nextPosi(posi));

	}
	
	public void addViewToViewGroup(int currPage,int posi){
        View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, currPage, posi);
        viewGroup.addView(view);
	}
	
	/**
	 * Tags are how background results find their view. The child gets "page_pos", its ImageView
	 * "page_pos_off" and its ProgressBar "pb_page_pos_off". The "_off" suffix marks a slot still
	 * waiting for a picture; onShowImage switches it to "_on" once a bitmap is drawn. A reused
	 * view must therefore have its bitmap, suffix and spinner reset together, as done here.
	 */
	private void setImageTag(View view ,int currPage,int posi){
		view.setTag(currPage+"_"+posi);
		ImageView imbt = (ImageView) view.findViewById(R.id.img0);
		imbt.setBackgroundColor(R.drawable.imageback);
		imbt.setImageBitmap(null);
		imbt.setTag(currPage+"_"+posi+"_off");
		ProgressBar procenum = (ProgressBar) view.findViewById(R.id.process0);
		procenum.setTag("pb_"+currPage+"_"+posi+"_off");
		procenum.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentPage, boolean isRight) {
	}

	@Override
	public void scrollToNext(int currPage,int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currPage, position), nextPosi(position));
		viewGroup.removeViewAt(0);viewGroup.addView(view,2);

		checkPageFill(currPage, position,0);
		checkPageFill(nextPage(currPage, position), nextPosi(position),1000);
		checkPageFill(prevPage(currPage, position), prevPosi(position),2000);
		
	}

	@Override
	public void scrollToPrev(int currPage,int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, position), prevPosi(position));
		viewGroup.removeViewAt(2);viewGroup.addView(view,0);
		
		checkPageFill( currPage, position,0);
		checkPageFill(prevPage(currPage, position), prevPosi(position),1000);
		checkPageFill(nextPage(currPage, position), nextPosi(position),2000);

	}
	
	@Override
	public void quickScreen(int currPage,int position) {
		AWLog.i("quickScreen..."+"page:"+currPage+"position:"+position);
		setImageTag(viewGroup.getChildAt(1), currPage, position);
		checkPageFill(currPage, position,0);
		
		setImageTag(viewGroup.getChildAt(2), nextPage(currPage, position), nextPosi(position));
		checkPageFill(nextPage(currPage, position), nextPosi(position),1000);
		
		setImageTag(viewGroup.getChildAt(0), prevPage(currPage, position), prevPosi(position));
		checkPageFill(prevPage(currPage, position), prevPosi(position),2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent event, int currPage){
		if(view_menus.getVisibility()==View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Slots on page 0 or below, or with a negative position, are skipped. For example, the
	 * previous slot of page 1 position 0 is page 0 position 3, so nothing is loaded for it. The
	 * time value is used only to delay a download when the image has to be fetched.
	 */
	void checkPageFill(int currPage, int pos,int time){
		if(currPage > 0 && pos >=0){
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(currPage,pos,time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(currPage,pos,time);
				break;
			}
		}
	}
	
	/**
	 * Resolves the page's list of local URLs, takes the "s480" variant of the entry and hands it
	 * to FillViewTask. Positions past the end of a short last page are ignored.
	 */
	private void fetchLocal(int page, int position, int time){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+"page:"+page+"position:"+position);
		
		List<String> urls = app.createCurrPageData(page);
		if(urls!=null&&position<urls.size()){
			String url = urls.get(position);
			url = StringUtil.reDoUrl(url, "s480");
			app.tpe.execute(new FillViewTask( page,  position,  url,  time));
		}
	}
	
	/**
	 * When the page's list is not cached, it is downloaded first, and LoadImageListThread then
	 * schedules the image itself. With a cached list, the full picture URL goes straight to
	 * FillViewTask.
	 */
	private void fetchRemote(int page, int position, int time){
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if( beans == null){
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread( page,  position,  time));
		}else{
			if(position<beans.size()){
				AWLog.i("has list."+page);
				String url = beans.get( position).fullpic;
				app.tpe.execute(new FillViewTask( page,  position,  url,  time));
			}
		}
	}
	
	/**
	 * Downloads one picture once the delay set by willLoadImage has passed. The range is checked
	 * both before and after the download, because the user may have scrolled away in between. A
	 * bitmap that is no longer wanted is recycled instead of being posted.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		
		public LoadImageThread(int page,int position) {
			super();
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if(!viewGroup.isOutWillLoadPageRange(page, position)){
				String url = "";
				switch(app.getStatus()){
					case DalvonixApp.APP_STATUS_LAUNCHER:
					case DalvonixApp.APP_STATUS_SEARCH:
					case DalvonixApp.APP_STATUS_CATEGORY:
						ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
						if(bean!=null && position < bean.size()){
							url =bean.get(position).fullpic;
						}
						break;
					case DalvonixApp.APP_STATUS_FAVORITE:
					case DalvonixApp.APP_STATUS_HISTORY:
						// A load queued for the earlier listing may ask for a slot the local list has not.
						List<String> local = app.getLocalPhotos();
						// For page 3 position 1, the index checked is (3-1)*4+1 = 9, so with nine
						// local photos the load stops here.
						if(local == null || (page - 1) * 4 + position >= local.size()){
							return;
						}
						url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s480");
						break;
				}
				// DalvonixApp.runUrls records the URLs being fetched. A second task for a URL
				// already in it does nothing, and the URL is removed again as soon as cacheImage
				// returns.
				if(!DalvonixApp.runUrls.contains(url)){
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url) ;
					DalvonixApp.runUrls.remove(url);
					if(bitmap!=null){
						if(!viewGroup.isOutWillLoadPageRange(page, position)){
							handlerShowImage(page, position, bitmap);
						}else{
							bitmap.recycle();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the picture list for a remote page and stores it in DalvonixApp.cache under the
	 * key app.currURL(page), using the same in-progress guard as LoadImageThread. A null or empty
	 * list leaves the cache unchanged.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int position;
		private int time;
		public LoadImageListThread(int page, int position, int time) {
			super();
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if(list!=null&&list.size()>0){
					DalvonixApp.cache.put(url, list);
					// For the last page, the real count replaces the placeholder size set in
					// onCreate.
					if(page==viewGroup.getPageCount()){
						viewGroup.setLastPageSize(list.size());
					}
					// The image is scheduled only when the requested position exists on this page.
					// It goes through the handler, so the range checks run on the UI thread.
					if(position<list.size()){
						willLoadImage( page, position, time);
					}
				}
			}
		}
	}

	/** handler Region **/
	Handler imageHandler = new Handler(){
		// Runs on the thread the activity was created on, so every draw and every delayed download
		// start happens there. WILL_DOWNLOAD_IMAGE starts a LoadImageThread only while the page
		// and position are still in range. SHOW_IMAGE draws or clears a slot, and
		// CHANGE_PICTURE_STATUE refreshes the star.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if(!viewGroup.isOutPageRange(page)){
					if(!viewGroup.isOutWillLoadPageRange(page, msg.arg2)){
						app.tpe.execute(new LoadImageThread(page,msg.arg2));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:  
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap==null), bitmap);
				break;
				
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1,msg.arg2);
			default:
				break;
			}
		}
	};
	
	/**
	 * Background threads do not touch views; they post each result here as a SHOW_IMAGE message
	 * with the page, the position and the bitmap. A null bitmap clears the slot.
	 */
	private void handlerShowImage(int page,int position,Bitmap bitmap){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;msg.arg2 = position;msg.obj = bitmap;
		msg.sendToTarget();
	}
	
	/**
	 * First step in filling a slot: it reads the image through DalvonixTools.readImage. When that
	 * returns null, it clears the slot and queues a download after the task's delay.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private int position;
		private String url;
		private int time;
		// Whether the picture is already shown, read on the UI thread when the task is created.
		private boolean shown;
		public FillViewTask(int page, int position, String url, int time) {
			super();
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			this.shown = viewGroup.findViewWithTag(page + "_" + position +"_"+ "on") != null;
		}

		@Override
		public void run() {
			// is current pic?
			if (shown) {
				// refresh the status of favorite!
				if (time == 0) {
					// Only the undelayed request, which is the picture on screen, refreshes the
					// star. Neighbours requested with a 1000 or 2000 ms delay do not.
					Message msg = imageHandler.obtainMessage();
	                msg.arg1 = page;msg.arg2 = position;
	                msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();					
				}
				return;
			}
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			if (bitmap == null) {
				handlerShowImage(page, position, null);// color = null.
				willLoadImage(page, position, time);// loadURL to TPool.
			}else {
				handlerShowImage(page, position, bitmap);// color = bitmap
			}
		}
	}
	
	/**
	 * Posts the download request after time milliseconds. A slot requested with 2000 starts
	 * downloading two seconds later; by then the user may have moved on, and the handler's range
	 * checks drop the request.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
        msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;msg.arg1 = page;msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg,time);
	}
	
	/**
	 * Looks the slot up by its "_off" tags, so a slot already showing a picture, or one re-tagged
	 * for a different picture since the request, finds nothing and is left alone. After drawing,
	 * the star is refreshed only when the drawn picture is the one in child 1, the view on screen.
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		// if not in current screen don't draw it.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_"+ "off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_" + position + "_"+ "off");

		if(imageview==null||pbview==null)return;
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_"+ "on");
			// refresh the status of favorite
			String[] ids = ((String)viewGroup.getChildAt(1).getTag()).split("_");
			int crutpage = Integer.parseInt(ids[0]);
			int crutposi = Integer.parseInt(ids[1]);
			if(crutpage == page && crutposi == position){
				toggleFavoriteStatus(page, position);
			}
		} else {
			imageview.setImageBitmap(null);
		}
	}
	
	/**
	 * Sets the star from the database: a picture counts as a favorite when showPhoto(3, url)
	 * returns a non-empty list. In the remote modes it also saves the picture with type 4 and logs
	 * "ViewPicture", so both records are written whenever the star is refreshed there.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		if (locadata!= null &&locadata.size() > 0 ) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite=true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite=false;
		}		
	}
	

	@Override
	public void onClick(View v) {
		// Wallpaper and save run as AsyncTasks with progress dialogs. Share and favorite run
		// directly on the UI thread.
		switch(v.getId()){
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
			// The favorite is resolved from the pager's current page and position. If that slot
			// has no entry yet, only the change_one message is shown.
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favBeans = app.getCacheData(viewGroup.getCurrPage());
				if(favBeans==null||viewGroup.getPosition()>=favBeans.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favBeans.get(viewGroup.getPosition()).fullpic;
				break;
				
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> favUrls = app.createCurrPageData(viewGroup.getCurrPage());
				if(favUrls==null||viewGroup.getPosition()>=favUrls.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favUrls.get(viewGroup.getPosition());
				break;
			}
	
			// Removal uses type "3", the same type that savePhoto and showPhoto use for favorites.
			// If the delete fails, the star stays on. The operation is logged either way.
			if(isfavorite){
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite=false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			}else{
				// The star follows the result of savePhoto, so a failed save leaves it off and
				// shows favorite_fail.
				if (app.getDb().savePhoto(url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite=true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite=false;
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
	
	private void shareBitmap(){
		DalvonixProp prop = app.getProp();
		if(prop!=null){
			String url = null;
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(viewGroup.getCurrPage());
				if(bean!=null&&viewGroup.getPosition()<bean.size()){
					url = bean.get(viewGroup.getPosition()).fullpic;
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urls =app.createCurrPageData(viewGroup.getCurrPage());
				if(urls!=null&&viewGroup.getPosition()<urls.size()){
					// Local entries are shown from their "s480" variant, which is the one cached.
					url = StringUtil.reDoUrl(urls.get(viewGroup.getPosition()), "s480");
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}
			
			Bitmap b = DalvonixTools.readImage(this, url);
			if(b==null){
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}else{
				url = DalvonixTools.writeBitmap2SDCard(b);
				url="file://"+url; 
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				intent.setType("image/png");startActivity(intent);
			}
		}
	}

	/**
	 * onCreateDialog creates these for ids 1 and 2, and the matching task's onPostExecute
	 * dismisses them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case 1:
			setWallpaperDialog=new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog=new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		return null;
	}
	
	/**
	 * Sets the current picture as the device wallpaper off the UI thread, showing dialog 1 before
	 * the work and dismissing it afterwards.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog!=null&&setWallpaperDialog.isShowing()){
				setWallpaperDialog.dismiss();
			}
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			if(app.getStatus()!=DalvonixApp.APP_STATUS_FAVORITE&&app.getStatus()!=DalvonixApp.APP_STATUS_HISTORY){
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(viewGroup.getCurrPage());
				if(bean!=null&&viewGroup.getPosition()<bean.size()){
					url = bean.get(viewGroup.getPosition()).fullpic;
				}else{
					publishProgress(0);
					return false;
				}
			}else{
				List<String> urls = app.createCurrPageData(viewGroup.getCurrPage());
				if(urls!=null&&viewGroup.getPosition()<urls.size()){
					url = urls.get(viewGroup.getPosition());
				}else{
					publishProgress(0);
					return false;
				}
			}
			if(StringUtil.isNull(url)){
				return false;
			}
			// Asks for the size that fits the wallpaper: a desired minimum width of 960 gives the
			// token "s960".
			url = StringUtil.reDoUrl(url, "s"+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url) ;
			if(bitmap==null){
				publishProgress(0);
				return false;
			}else{
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					tracker.trackEvent(
						           "Clicks",     // Category
						           "Set Wallpapers",  // Action
						           url, // Label
						           -1);           // Value
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}finally{
					bitmap.recycle();
				}
			}
		}

    }
	
	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row for it. The bucket id is
	 * the hash code of the file path, and the bucket name is the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, f.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION,DalvonixApp.APPNAME);
		values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());

		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			uri.toString();
		}
	}

	/**
	 * Result codes: 0 when no picture could be found or loaded, 1 when external storage is not
	 * mounted, 2 when the picture was saved. onPostExecute maps each code to a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Storage is checked first, so nothing is looked up or downloaded when the file cannot
			// be written.
			if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
				return 1;
			}
			String url = null;
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(viewGroup.getCurrPage());
				if(bean!=null&&viewGroup.getPosition()<bean.size()){
					url =bean.get(viewGroup.getPosition()).fullpic;
				}else{
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urls = app.createCurrPageData(viewGroup.getCurrPage());
				if(urls!=null&&viewGroup.getPosition()<urls.size()){
					url = urls.get(viewGroup.getPosition());
				}else{
					return 0;
				}
				break;
			}

			if(StringUtil.isNull(url))return 0;
			// Uses the same size token as SetWallpaperTask, so the saved file is the
			// wallpaper-sized image.
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url) ;
			if(bitmap==null){
				return 0;
			}else{
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", url);
				return 2;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog!=null&&saveToSDCardDialog.isShowing()){
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context,getString(R.string.save_success)+" "+DalvonixApp.APPNAME );
				break;
			}
		}
	}

	/**
	 * Position 3 is the last on a page, so the picture after page 2 position 3 is page 3 position
	 * 0. Otherwise the page stays the same and the position goes up by one.
	 */
	private int nextPage(int currPage,int posi) {
		if (posi == 3) {
			return (currPage + 1);
		} else {
			return currPage;
		}
	}

	private int nextPosi(int posi) {
		if (posi == 3) {
			return 0;
		 } else {
			 return (posi + 1);
		 }
	}

	/**
	 * Position 0 is the first on a page, so the picture before page 2 position 0 is page 1
	 * position 3. Page 1 position 0 gives page 0, which checkPageFill ignores.
	 */
	private int prevPage(int currPage,int posi) {
		if (posi == 0) {
			return (currPage - 1);
		} else {
			return currPage;
		}
	}

	private int prevPosi(int posi) {
		if (posi == 0) {
			return 3;
		 } else {
			 return (posi - 1);
		 }
	}

	/**
	 * Adds a 320 by 52 dp ad banner at the bottom centre of the photo layout. Dp are converted to
	 * pixels with rounding, so at density 1.5 the banner is 480 by 78 pixels. The ad config expiry
	 * is set to 1000*60*5 ms, five minutes.
	 */
	private void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;    
		int intWidth = (int) ((320*DENSITY)+0.5f);
		int intHeight = (int) ((52*DENSITY)+0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(intWidth, intHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Wires the favorite, save, share and wallpaper buttons to onClick and keeps the menu bar that
	 * onSingleTapUp shows and hides.
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus =(LinearLayout) findViewById(R.id.view_menus);
	}
}
