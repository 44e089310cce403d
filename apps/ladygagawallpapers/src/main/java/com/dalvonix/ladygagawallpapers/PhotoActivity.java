/*
 * Full-screen viewer that pages through wallpapers four to a page and keeps three slot views in
 * the pager: the previous picture, the current one and the next. Each slot is tagged
 * page_position, and its image view carries _off until a bitmap lands and _on after. Results
 * posted through imageHandler are matched by those tags, so a result for a slot that has since
 * been retagged is dropped. Pictures come from the cached server lists in launcher, search and
 * category modes, and from the local favorite or history list otherwise. Loading runs on app.tpe,
 * and the bottom bar sets, saves, shares or stars the current picture.
 */
package com.dalvonix.ladygagawallpapers;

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
import com.dalvonix.ladygagawallpapers.data.DalvonixProp;
import com.dalvonix.ladygagawallpapers.data.DalvonixWallpaper;
import com.dalvonix.ladygagawallpapers.ui.OnScreenChangeListener;
import com.dalvonix.ladygagawallpapers.ui.SinglePictureView;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;
import com.dalvonix.ladygagawallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片显示，全屏效果展示,多线程加载位图
 * @func:图片全屏显示
 *
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener{
	private DalvonixApp app;
	private SinglePictureView viewGroup;
	GoogleAnalyticsTracker tracker;
	private Context context;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private ImageButton favorite;
	private boolean isfavorite;
	private LinearLayout view_menus;
	
	/**
	 * Worker runnables post here so that views are changed only on the main thread.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// A delayed load is checked again when it is delivered, because the user may have
				// scrolled away during the delay; requests that are out of range are dropped
				// without loading.
				if(viewGroup.isOutPageRange(page)){
					return;
				}
				if(viewGroup.isOutWillLoadPageRange(page, msg.arg2)){
					return;
				}
				app.tpe.execute(new LoadImageThread(page,msg.arg2));
				break;
			// A null bitmap clears the slot's image but leaves its spinner showing.
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap)msg.obj;
				onShowImage(msg.arg1,msg.arg2,bitmap==null, bitmap);
				break;
			// Sent by FillViewTask for the current slot when its picture is already shown.
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1,msg.arg2);
				break;
			}
		}
	};
	
	/**
	 * Expects the extras position, pageCount and currPage in the starting intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app =(DalvonixApp)getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context=this;
		this.setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle dateBundle = getIntent().getExtras();
		int position = dateBundle.getInt("position");
		int pageCount = dateBundle.getInt("pageCount");
		int currPage=dateBundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// The last page may hold fewer than four pictures, and the pager needs that count to stop
		// at the end. In remote modes, when the last page's list is not cached, the count is
		// assumed to be 1 until LoadImageListThread fetches the list.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> atlist = app.getCacheData(pageCount);
			if(atlist != null){
				viewGroup.setLastPageSize(atlist.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// A remainder of 0 means the last page is full. For example, 10 photos give 2 and 8 give 4.
			int lastSize = app.getLocalPhotos().size()%4==0?4:app.getLocalPhotos().size()%4;
			viewGroup.setLastPageSize(lastSize);
			break;
		}
		
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Lays out three placeholder slots around currPage and position: previous, current and next at
	 * child indexes 0, 1 and 2. scrollToNext, scrollToPrev, quickScreen and onShowImage rely on
	 * that order. This method starts no load itself.
	 */
	void jumpToPage(int currPage,int position){
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(currPage,position);
		viewGroup.jumpToScreen(currPage,position);
	}
	
	public void addChild(int page,int posi){
		addViewToViewGroup(prevPage(page,posi),prevPosi(posi));
		addViewToViewGroup(page,posi);
		addViewToViewGroup(nextPage(page,posi), nextPosi(posi));
	}
	
	public void addViewToViewGroup(int page,int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * Resets a slot for reuse: it clears the bitmap, marks the image view and progress bar _off
	 * and shows the spinner. After this, late results for the slot's former picture no longer
	 * match it.
	 */
	private void setImageTag(View view,int page,int posi){
		view.setTag(page+"_"+posi);
		ImageView img = (ImageView)view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page+"_"+posi+"_off");
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.process0);
		pb.setTag("pb_"+page+"_"+posi+"_off");
		pb.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onScreenChange(int currentPage, boolean isRight) {
		
	}

	/**
	 * currentPage and position are the picture now centred. The old previous view at index 0 is
	 * retagged as the new next and moved to index 2, so the three views are reused without
	 * inflating new ones. Loads start with delays of 0, 1000 and 2000 ms: the current picture
	 * first, then the one ahead, then the one behind.
	 */
	@Override
	public void scrollToNext(int currentPage,int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currentPage,position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		checkPageFill(currentPage,position,0);
		checkPageFill(nextPage(currentPage, position),nextPosi(position),1000);
		checkPageFill(prevPage(currentPage, position),prevPosi(position),2000);
	}

	/**
	 * Mirror of scrollToNext: the view at index 2 becomes the new previous at index 0, and the
	 * picture behind now loads before the one ahead.
	 */
	@Override
	public void scrollToPrev(int currentPage,int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currentPage,position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		checkPageFill(currentPage,position,0);
		checkPageFill(prevPage(currentPage, position),prevPosi(position),1000);
		checkPageFill(nextPage(currentPage, position),nextPosi(position),2000);
	}

	/**
	 * For a jump, retags all three slots in place without moving any views, then loads them with
	 * the same 0, 1000 and 2000 ms staggering.
	 */
	@Override			
	public void quickScreen(int currentPage,int position) {
		AWLog.i("quickScreen..."+"page:"+currentPage+"position:"+position);
		View view = viewGroup.getChildAt(1);
		setImageTag(view, currentPage, position);
		checkPageFill(currentPage,position,0);
		View nview = viewGroup.getChildAt(2);
		setImageTag(nview, nextPage(currentPage,position), nextPosi(position));
		checkPageFill(nextPage(currentPage, position),nextPosi(position),1000);
		View pview = viewGroup.getChildAt(0);
		setImageTag(pview, prevPage(currentPage,position), prevPosi(position));
		checkPageFill(prevPage(currentPage, position),prevPosi(position),2000);
	}

	/**
	 * A single tap shows or hides the bottom button bar.
	 */
	@Override
	public void onSingleTapUp(MotionEvent event,int position) {
		if(view_menus.getVisibility()==View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Page numbers start at 1, so the page 0 that prevPage gives at the very first picture is
	 * skipped here. A short last page is cut off later, by the list-size checks in fetchLocal and
	 * fetchRemote.
	 */
	void checkPageFill(int page,int position,int time){
		if(page<=0){
			return;
		}
		if(position < 0){
			return;
		}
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

	//加载本地图片
	private void fetchLocal(int page,int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		// createCurrPageData gives this page's stored addresses; a position past its end, as on a
		// short last page, loads nothing.
		List<String> fileList = app.createCurrPageData(page);
		if(fileList == null){
			return;
		}
		if(position >= fileList.size()){
			return;
		}
		// For local pictures the viewer asks reDoUrl for the s480 form of the stored address.
		String imageUrl= StringUtil.reDoUrl(fileList.get(position), "s480");
		app.tpe.execute(new FillViewTask(page,position,imageUrl,time));
	}

	//加载网络图片
	private void fetchRemote(int page,int position, int time) {
		// When the page's list is not cached, the list is fetched first and the picture is queued
		// after it arrives. When the list is cached, a position past its end loads nothing.
		ArrayList<DalvonixWallpaper> atlist = app.getCacheData(page);
		if(atlist == null){
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,position,time));
		}else if(position < atlist.size()){
			AWLog.i("has list."+page);
			String imageUrl = atlist.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page,position,imageUrl,time));
		}
	}

	/**
	 * time is the staggering delay from checkPageFill, and imageHandler checks the range again
	 * when the message arrives.
	 */
	private void willLoadImage(int page, int posi,int time) {
		Message msg = imageHandler.obtainMessage();	
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * Posted without delay, because views may only be touched from the main thread.
	 */
	private void handlerShowImage(int page, int position,Bitmap image) {
		Message msg=imageHandler.obtainMessage();
		msg.what=DalvonixApp.SHOW_IMAGE;
		msg.arg1=page;
		msg.arg2=position;
		msg.obj=image;
		msg.sendToTarget();
	}
	
	/**
	 * The lookup by _off tags finds nothing when the slot has been retagged for another picture or
	 * already shows one, and the result is then dropped. On success the image view is marked _on
	 * so FillViewTask skips it later. The star is refreshed only when the slot is the middle one
	 * at index 1, the picture on screen.
	 */
	private void onShowImage(int page, int posi,boolean discolor,Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page+"_"+posi+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+posi+"_off");
		if(imageview==null||pbview==null){
			return;
		}
		if(bitmap==null){
			imageview.setImageBitmap(null);
		}else{
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page+"_"+posi+"_on");
			View childView = viewGroup.getChildAt(1);
			String tag = (String)childView.getTag();	
			String[] rs = tag.split("_");
			int currPage = Integer.parseInt(rs[0]);
			int currPosi = Integer.parseInt(rs[1]);
			if(currPage==page&&currPosi==posi){
				toggleFavoriteStatus(page,posi);
			}
		}
	}
	
	/**
	 * Sets the star for page and posi rather than flipping it: the star is on when showPhoto(3,
	 * url) returns a row, which is the same kind 3 that the star button saves and deletes. In
	 * remote modes it also records the picture with savePhoto(url, 4) and a ViewPicture log, each
	 * time the middle picture is shown or revisited.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> atlist = app.getCacheData(page);
			if(atlist == null){
				return;
			}
			app.getDb().savePhoto(atlist.get(posi).fullpic, 4);
			app.getDb().saveOperationLog("ViewPicture", atlist.get(posi).fullpic);
			locadata = app.getDb().showPhoto(3, atlist.get(posi).fullpic);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: 
			List<String> fileList = app.createCurrPageData(page);
			String imageUrl= fileList.get(posi);
		 	locadata= app.getDb().showPhoto(3,imageUrl);
			break;
		}
		if(locadata!=null&&locadata.size()>0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite=true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite=false;
		}		
	}
	
	/**
	 * Fetches one page's list in the remote modes, then schedules the picture load through
	 * willLoadImage with the caller's delay.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int position;
		private int time;
		
		public LoadImageListThread(int page,int position,int time){
			this.page=page;
			this.position=position;
			this.time=time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// DalvonixApp.runUrls holds URLs with a fetch in flight. A second request for the same
			// list returns at once and queues no picture for its slot.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> atlist=DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if(atlist==null){
				return;
			}
			// A null or empty answer is not cached, so the next checkPageFill for this page tries
			// again.
			if(atlist.size()<=0){
				return;
			}
			DalvonixApp.cache.put(url, atlist);
			// When the last page's list arrives, the pager learns that page's true size, replacing
			// the 1 assumed in onCreate.
			if(page == viewGroup.getPageCount()){
				viewGroup.setLastPageSize(atlist.size());
			}
			if(position >= atlist.size()){
				return;
			}
			willLoadImage(page, position,time);
		}
		
	}
	
	/**
	 * Fills a slot whose address is known. If the slot is already shown it does no loading;
	 * otherwise it tries readImage and, when that gives nothing, falls back to a LoadImageThread
	 * after the delay.
	 */
	class FillViewTask implements Runnable{
		private String url;
		private int position,page,time;
		
		/**
		 * Read only once. If the slot becomes shown after this task is built, run still loads the
		 * picture, and onShowImage drops the second bitmap because the _off tag is gone.
		 */
		private boolean shown;
		
		public FillViewTask(int page,int position,String url,int time){
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread, so the view tree is read there.
			this.shown = viewGroup.findViewWithTag(page+"_"+position+"_on") != null;
		}

		@Override
		public void run() {
			if(shown){
				// the image is already shown; only refresh the favorite state for the current screen
				if(time == 0){
					Message msg = imageHandler.obtainMessage();
		 			msg.arg1=page;
					msg.arg2=position;
					msg.what=DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			}else{
				// When readImage yields nothing, the slot is cleared and willLoadImage schedules a
				// LoadImageThread after time ms; that thread loads the picture with cacheImage.
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if(bitmap == null){
					handlerShowImage(page,position,null);
					willLoadImage(page, position,time);
				}else{
					handlerShowImage(page,position, bitmap);
				}	
			}
		}
	}
	
	/**
	 * Downloads with DalvonixTools.cacheImage, off the main thread, for a slot that passed the
	 * range check in imageHandler.
	 */
	private class LoadImageThread implements Runnable {
		private int position;
		private int page;
		
		public LoadImageThread(int page,int position) {
			this.position = position;
			this.page=page;
		}

		public void run() {
			// The range is checked both before and after the download, since scrolling may move
			// the slot out of range in the meantime.
			if(viewGroup.isOutWillLoadPageRange(page,position)){
				return;
			}
			String url="";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> atlist = app.getCacheData(page);
				if(atlist != null && position < atlist.size()){
					url = atlist.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: 
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Local pictures are indexed as (page - 1) * 4 + position. With 6 local photos,
				// page 2 position 1 is index 5 and loads, while position 2 is index 6 and returns.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> fileList = app.createCurrPageData(page);
				 url= StringUtil.reDoUrl(fileList.get(position),"s480");
				break;
			}
			// runUrls is shared with the list fetches. A URL that is already downloading is not
			// fetched twice, and this task then ends without showing anything.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if(bitmap == null){
				return;
			}
			// A bitmap that no slot can take any more is recycled at once.
			if(viewGroup.isOutWillLoadPageRange(page,position)){
				bitmap.recycle();
			}else{
				handlerShowImage(page,position,bitmap);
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
			// Finds the current picture's address: the list's fullpic in remote modes, and the
			// stored address as it is in favorite and history modes.
			String fullpicurl="";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favlist = app.getCacheData(viewGroup.getCurrPage());
				if(favlist==null||viewGroup.getPosition()>=favlist.size()){
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				fullpicurl = favlist.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> fileList=app.createCurrPageData(viewGroup.getCurrPage());
				fullpicurl=fileList.get(viewGroup.getPosition());
				break;
			}
			// isfavorite mirrors the star as last set by toggleFavoriteStatus or by this handler.
			// When the delete fails the star stays on. The UnFavPicture or FavPicture log is
			// written whatever the outcome.
			if(isfavorite){
				if(app.getDb().deletePhoto(fullpicurl, String.valueOf(3))){
					this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite=false;
				}else{
					isfavorite=true;
					this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", fullpicurl);
			}else{
				if(app.getDb().savePhoto(fullpicurl, 3)){
					this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite=true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}else{
					this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite=false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture", fullpicurl);
			}
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Shares the current picture as a file. It needs the app's prop for the subject and text, and
	 * returns silently without it. In favorite and history modes the s480 form of the stored
	 * address is used.
	 */
	private void shareBitmap(){
		DalvonixProp prop=app.getProp();
		if(prop==null){
			return;
		}
		String currurl = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> atlist = app.getCacheData(viewGroup.getCurrPage());
			if(atlist!=null&&viewGroup.getPosition()<atlist.size()){
				currurl=atlist.get(viewGroup.getPosition()).fullpic;
			}else{
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> fileList = app.createCurrPageData(viewGroup.getCurrPage());
			if(fileList!=null&&viewGroup.getPosition()<fileList.size()){
				currurl= StringUtil.reDoUrl(fileList.get(viewGroup.getPosition()), "s480");
			}else{
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		}
		
		// When no bitmap comes back, the change_one toast is shown instead of sharing.
		Bitmap bitmap= DalvonixTools.readImage(this, currurl);
		if(bitmap==null){
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}
		String imagePath = DalvonixTools.writeBitmap2SDCard(bitmap);
		String uri ="file://"+imagePath;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);  
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
	    shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(uri));
	    shareIntent.setType("image/png");  
	    startActivity(shareIntent);        
	}
	
	/**
	 * Id 1 is the wallpaper progress dialog and id 2 the save progress dialog, both shown by the
	 * tasks' onPreExecute. The fields keep them so that onPostExecute can dismiss them. A managed
	 * dialog is created once per id and then reused.
	 */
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
	 * Writes the bitmap to external storage, then inserts a MediaStore row for the file so
	 * galleries list it. The bucket id is the path's hashCode.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String pathwithname=DalvonixTools.writeBitmap2SDCard(bm);
		File file=new File(pathwithname);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, pathwithname.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Returns codes that onPostExecute reads: 0 when no picture was found or downloaded, 1 when
	 * external storage is not mounted, 2 when the picture is saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer,Integer,Integer>{

		@Override
		protected Integer doInBackground(Integer... arg0) {
			boolean exits = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (!exits) {
				return 1;
			}
			String currurl = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> atlist = app.getCacheData(viewGroup.getCurrPage());
				if(atlist!=null&&viewGroup.getPosition()<atlist.size()){
					currurl=atlist.get(viewGroup.getPosition()).fullpic;
				}else{
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> fileList = app.createCurrPageData(viewGroup.getCurrPage());
				if(fileList!=null&&viewGroup.getPosition()<fileList.size()){
					currurl= fileList.get(viewGroup.getPosition());
				}else{
					return 0;
				}
				break;
			}
			if(StringUtil.isNull(currurl)){
				return 0;
			}
			// Asks for the size that matches the wallpaper's desired width; a width of 960 passes
			// s960 to reDoUrl.
			currurl=StringUtil.reDoUrl(currurl,"s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap= DalvonixTools.cacheImage(PhotoActivity.this, currurl);
			if(bitmap==null){
				return 0;
			}else{
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", currurl);
				return 2;
			}
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog != null && saveToSDCardDialog.isShowing()){
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
				.setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null)
				.show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			}
		}
	}
	
	/**
	 * Returns true once the wallpaper is set. When nothing can be found or downloaded,
	 * publishProgress shows the change_one toast on the main thread, and onPostExecute then adds
	 * the failure toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null && setWallpaperDialog.isShowing()){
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
			String currurl;
			if(app.getStatus()!=DalvonixApp.APP_STATUS_FAVORITE&&app.getStatus()!=DalvonixApp.APP_STATUS_HISTORY){
				ArrayList<DalvonixWallpaper> atlist = app.getCacheData(viewGroup.getCurrPage());
				if(atlist!=null&&viewGroup.getPosition()<atlist.size()){
					currurl=atlist.get(viewGroup.getPosition()).fullpic;
				}else{
					publishProgress(0);
					return false;
				}
			}else{
				List<String> fileList = app.createCurrPageData(viewGroup.getCurrPage());
				if(fileList!=null&&viewGroup.getPosition()<fileList.size()){
					currurl= fileList.get(viewGroup.getPosition());
				}else{
					publishProgress(0);
					return false;
				}
			}
			// An empty address fails without the change_one toast.
			if(StringUtil.isNull(currurl)){
				return false;
			}
			currurl=StringUtil.reDoUrl(currurl,"s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap= DalvonixTools.cacheImage(PhotoActivity.this, currurl);
			if(bitmap==null){
				publishProgress(0);
				return false;
			}else{
				// The bitmap is recycled in finally, whether setWallpaper succeeds or throws. The
				// log and the tracker event are written only on success.
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", currurl);
					tracker.trackEvent("Clicks", "Set Wallpapers", currurl,-1);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				} finally{
					bitmap.recycle();
				}
				return true;
			}
		}
	}
	
	/**
	 * Slots step through four positions per page, so page 2 position 3 is followed by page 3
	 * position 0.
	 */
	private int nextPage(int page, int position) {
		if(position==3){
			page=page+1;
		}
		return page;
	}
	
	private int nextPosi(int position) {
		position=position==3?0:position+1;
		return position;
	}
	
	/**
	 * Page 1 position 0 gives page 0 position 3, which checkPageFill skips.
	 */
	private int prevPage(int page, int position) {
		if(position==0){
			page=page-1;
		}
		return page;
	}
	
	private int prevPosi(int position) {
		position=position==0?3:position-1;
		return position;
	}
	
	/**
	 * Places a 320x52 dp ad at the bottom centre of the photoview layout. Dp become pixels with
	 * rounding, so at density 1.5 the ad is 480x78. The ad config expires after 1000*60*5 ms,
	 * which is five minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 5);
		AdWhirlTargeting.setTestMode(false);	
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int mWidth = (int)(320*DENSITY + 0.5f);
		int mHeight = (int)(52*DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Routes the clicks of the wallpaper, save, share and favorite buttons to onClick. It must run
	 * after setContentView, since it looks the views up.
	 */
	private void initView() { 
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this); 
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
}
