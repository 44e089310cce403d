/*
 * A full-screen image pager in which images are grouped into pages of four positions, 0 to 3, and
 * pages are numbered from 1. SinglePictureView holds three child views, for the previous, current
 * and next image, each tagged "page_position". Scrolling moves one child to the other end and
 * retags it, rather than inflating a new view. checkPageFill picks a remote cached list or the
 * local photo list according to app.getStatus(), and runs loading work on the app.tpe pool. Pool
 * threads post their results to imageHandler, so the bitmap and the favorite star are updated on
 * the UI thread. The menu buttons set the wallpaper, save the image, share it or toggle it as a
 * favorite, through AsyncTasks and the app database.
 */
package com.dalvonix.christmasfatherpics;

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
import com.dalvonix.christmasfatherpics.data.DalvonixProp;
import com.dalvonix.christmasfatherpics.data.DalvonixWallpaper;
import com.dalvonix.christmasfatherpics.ui.OnScreenChangeListener;
import com.dalvonix.christmasfatherpics.ui.SinglePictureView;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.dalvonix.christmasfatherpics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * a single view image slider.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener{
	/**
	 * After jumpToPage it holds three children, at index 0 (previous), 1 (current) and 2 (next).
	 * The scroll and quickScreen methods rely on these indexes.
	 */
	private SinglePictureView viewGroup;
	GoogleAnalyticsTracker tracker;
	private Context context;	
	
	private LinearLayout view_menus;
	
	private DalvonixApp app;
	private ImageButton favorite;
	
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Mirrors the star icon for the current image. onClick reads it to decide whether to delete or
	 * save the favorite.
	 */
	private boolean isfavorite;
	
	/**
	 * Created with the activity on the main thread, so messages posted from pool threads are
	 * handled where views can be changed. arg1 is always a page and arg2 a position.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			// A delayed load request. Both ranges are checked again because the user may have
			// scrolled while the message waited.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if(!viewGroup.isOutPageRange(page) ){
					if(!viewGroup.isOutWillLoadPageRange(page,msg.arg2)){
						app.tpe.execute(new LoadImageThread(page,msg.arg2));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap)msg.obj;
				// A null bitmap clears the image instead of showing one.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				// Sent by FillViewTask when the current image is already on screen, so only the
				// star needs refreshing.
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        app = (DalvonixApp)this.getApplication();
        tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		this.setContentView(R.layout.photoview);
		initView();
		
		viewGroup = (SinglePictureView)this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = this.getIntent().getExtras();
        // The extras must be present: getExtras() returning null would fail here.
        final int position = bundle.getInt("position");
        final int pageCount = bundle.getInt("pageCount");
        final int currPage = bundle.getInt("currPage");
        
        viewGroup.setPageCount(pageCount);
        switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// For remote lists, the last page's size comes from its cached list. If that page
				// is not cached yet, 1 is used until LoadImageListThread fetches it and corrects
				// the size.
				ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
				if(list!=null){
					viewGroup.setLastPageSize(list.size());
				}
				else{//not loaded can't list
					viewGroup.setLastPageSize(1);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// Each page holds four items, so the last page size is the remainder of the photo
				// count, or a full 4 when it divides evenly, e.g. 10 photos give 2 and 8 give 4.
				viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
				break;
		}
        jumpToPage(currPage, position);
        initAdView();
	}
	
	/**
	 * Discards all children, rebuilds the three views around the target, then scrolls to it.
	 */
	void jumpToPage(int page,int position){
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}
	
	public void addChild(int page,int posi){
		// For example, page 2 position 0 gives children (1,3), (2,0) and (2,1).
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}
	

	public void addViewToViewGroup(int page,int position){
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view,page,position);
		viewGroup.addView(view);
	}
	
	private void setImageTag(View view,int page,int position){
		// Tags end in "_off" until a bitmap arrives. onShowImage finds the ImageView and
		// ProgressBar by these tags and then switches the image tag to "_on".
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
	public void onScreenChange(int screenId, boolean isNext) {	
		
	}
	/**
	 * scroll to next: move the first view to the end and refill the views.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		// The page and position passed in are the new current item. The old previous child at
		// index 0 is retagged as the new next item and moved to index 2. For example, page 1
		// position 3 makes it (2,0).
		View view = viewGroup.getChildAt(0);
		setImageTag(view,nextPage(page, position),nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Delays of 0, 1000 and 2000 ms load the current image first. A time of 0 also marks the
		// one request that may refresh the star in FillViewTask.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position),nextPosi(position), 1000);
		checkPageFill(prevPage(page, position),prevPosi(position), 2000);
	}
	
	@Override
	public void scrollToPrev(int page,int position) {
		// The mirror of scrollToNext: the old next child at index 2 becomes the new previous child
		// at index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view,prevPage(page, position),prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position),prevPosi(position), 1000);
		checkPageFill(nextPage(page, position),nextPosi(position), 2000);
	}	

	/**
	 * for quick screen switch, fill all view from current page and position
	 * @param page
	 * @param position
	 */
	public void quickScreen(int page,int position){
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		// Retags all three children in place without reordering them, for a jump of more than one
		// screen.
		setImageTag(viewGroup.getChildAt(1),page, position);
		checkPageFill(page, position, 0);
		
		setImageTag(viewGroup.getChildAt(2),nextPage(page,position), nextPosi(position));
		checkPageFill(nextPage(page,position), nextPosi(position),
				1000);
		setImageTag(viewGroup.getChildAt(0),prevPage(page,position), prevPosi(position));
		checkPageFill(prevPage(page,position), prevPosi(position),
				2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e,int screenId) {
		if(view_menus.getVisibility() == View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	void checkPageFill(int page,int position, int time){
		// Previous of page 1 position 0 is page 0, so this guard skips loading anything before the
		// first page.
		if(page <= 0 || position < 0){
			return;
		}
		switch(app.getStatus()){
			// remote image lists
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page, position, time); 
				break;
			// local image lists
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(page, position, time);
				break;
		}
	}
	
	private void fetchLocal(int page,int position,int time){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		// Holds the page's entries, up to four, which position indexes.
		List<String> list = app.createCurrPageData(page);
		if(list != null && position < list.size()){
			String url = StringUtil.reDoUrl(list.get(position), "s480");
			app.tpe.execute(new FillViewTask(page,position,url,time));
		}
	}
	private void fetchRemote(int page,int position,int time){
		// Without a cached list, LoadImageListThread fetches and caches it, then schedules the
		// image load. A position past the end of the list loads nothing, as on a short last page.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans == null){
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,position,time));
		}else{
			if(position < beans.size()){
				AWLog.i("has list."+page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page,position,url,time));
			}
		}
	}
	
	private void willLoadImage(int page,int posi,int time){
		// The message comes from the handler's pool and is delivered after time milliseconds.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	/**
	 * for thread call back show the image. once message queue.
	 * @param page
	 * @param position
	 * @param image
	 */
	private void handlerShowImage(int page,int position,Bitmap image){
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	/**
	 * load image and image from sdcard/cache is complete. show the image to page
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		// Looked up by the "_off" tag. If the view has since been retagged for another item or
		// already shows an image, the lookup fails and the result is dropped.
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page + "_"
				+ position + "_off");
		if(imageview ==null || pbview == null){
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// The "_on" tag makes a later FillViewTask see the image as shown and skip reloading
			// it.
			imageview.setTag(page + "_" + position + "_on");
			
			// Child 1 is the current view, and its tag "page_position" splits into page and
			// position. The star is refreshed only when the loaded image is the current one.
			String[] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if(tagPage == page && tagPosition == position){
				toggleFavoriteStatus(page, position);
			}
		} else {
			imageview.setImageBitmap(null);
		}
	}
	
	/**
	 * Refreshes the star from the database rather than flipping it: the image is a favorite when
	 * showPhoto(3, url) returns any rows. For remote lists it also saves the URL with 4 and logs
	 * ViewPicture each time it runs.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans != null){
				//cache into db
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> _list = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, _list.get(posi));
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
			// The URL of the current page and position. Remote lists show the change_one message
			// and stop if the page is not cached or the position is past its end.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favList = app.getCacheData(viewGroup.getCurrPage());
				if(favList == null || viewGroup.getPosition() >= favList.size()){
					DalvonixTools.tolMessage(this,R.string.change_one);
					return;
				}
				url = favList.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> _list = app.createCurrPageData(viewGroup.getCurrPage());
				url = _list.get( viewGroup.getPosition());
				break;
			}
			// The star is set from the database result. A failed delete therefore leaves the image
			// marked as a favorite. A log entry is written either way.
			if (isfavorite) { //del favorite
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else { //add favorite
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

	private void shareBitmap() {
		// Nothing happens while the app has no prop loaded, since the share title and description
		// come from it.
		DalvonixProp prop = app.getProp();
		if(prop != null){
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if(list == null || viewGroup.getPosition() >= list.size() ){
					DalvonixTools.tolMessage(this,R.string.change_one);
					return;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> userLocalImages = app.createCurrPageData(viewGroup.getCurrPage());
				if (userLocalImages == null || viewGroup.getPosition() >= userLocalImages.size()) {
					DalvonixTools.tolMessage(this,R.string.change_one);
					return;
				}
				url = StringUtil.reDoUrl(userLocalImages.get(viewGroup.getPosition()), "s480");
				break;
			}
			Bitmap image = DalvonixTools.readImage(this, url);
			if(image == null){
				DalvonixTools.tolMessage(this,R.string.change_one);
				return;
			}
			String filePath = DalvonixTools.writeBitmap2SDCard(image);
			url = "file://"+filePath;
				
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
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
	 * save local bitmap file and thumbs
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm){
	    // Writes the file, then inserts a row into the external MediaStore images table so gallery
	    // apps list it. The bucket id is the hashCode of the path.
	    String filePath = DalvonixTools.writeBitmap2SDCard(bm);
	    File file = new File(filePath);
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, file.getName());
	    values.put(MediaStore.Images.Media.BUCKET_ID,filePath.hashCode());
	    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,file.getName());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
	    values.put(MediaStore.Images.Media.DATA,file.getAbsolutePath());
	    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Returns 0 when no image is available, 1 when external storage is not mounted, and 2 on
	 * success. onPostExecute maps each code to a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer,Integer,Integer>{
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = null;
			switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
					if(list == null || viewGroup.getPosition() >= list.size() ){
						return 0;
					}
					url = list.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> userLocalImages = app.createCurrPageData(viewGroup.getCurrPage());
					if (userLocalImages == null || viewGroup.getPosition() >= userLocalImages.size()) {
						return 0;
					}
					url = userLocalImages.get(viewGroup.getPosition());
					break;
			}
			if(StringUtil.isNull(url) ){
				return 0;
			}
			// The size argument is built from the wallpaper's desired minimum width; a width of
			// 960 gives "s960".
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap image = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (image == null) {
				return 0;
			}
			saveImageAndThumbnails(image);
			// Recycled once saved, to free bitmap memory before the task returns.
			image.recycle();
			app.getDb().saveOperationLog("SavePicture", url);
			return 2;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog != null && saveToSDCardDialog.isShowing()){
				saveToSDCardDialog.dismiss();
			}			
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context,R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null)
				.show();
				break;
			case 2:
				DalvonixTools.tolMessage(context,getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			}			
		}
	}
	
	/**
	 * Returns whether the wallpaper was set. doInBackground cannot touch the UI, so it calls
	 * publishProgress(0) to show the change_one message on the UI thread.
	 */
	class SetWallpaperTask extends AsyncTask<Integer,Integer,Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null && setWallpaperDialog.isShowing()){
				setWallpaperDialog.dismiss();
			}
			if (result){
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			}
			else{	
				DalvonixTools.tolMessage(context,R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context,R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			// Favorite and history use the local list; every other status falls back to the remote
			// cache.
			if(app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY){
				List<String> userLocalImages = app.createCurrPageData(viewGroup.getCurrPage());
				if (userLocalImages == null || viewGroup.getPosition() >= userLocalImages.size()) {
					publishProgress(0);
					return false;
				}
				url = userLocalImages.get(viewGroup.getPosition());
			}else{
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if(list == null || viewGroup.getPosition() >= list.size() ){
					publishProgress(0);
					return false;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
			}
			if(StringUtil.isNull(url) ){
				// A null or empty URL fails without the change_one message.
				return false;
			}
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap image = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (image == null) {
				publishProgress(0);
				return false;
			}
			try{				
				// Any exception, such as an IOException from setWallpaper, is logged and turns
				// into false. The finally block recycles the bitmap on both paths.
				setWallpaper(image);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
			}catch(Exception ex){
				AWLog.e(ex.getMessage());
				return false;
			}finally{
				image.recycle();
			}
			return true;
		}
	}
	
	private int nextPage(int page,int posi){
		// Positions run from 0 to 3 within a page, so (2,3) is followed by (3,0). Likewise,
		// prevPage and prevPosi map (2,0) back to (1,3).
		return posi == 3 ? page + 1 : page;
	}
	private int nextPosi(int posi){
		return posi == 3 ? 0 : posi + 1;
	}
	
	private int prevPage(int page,int posi){
		return posi == 0 ? page - 1 : page;
	}
	
	private int prevPosi(int posi){
		return posi == 0 ? 3 : posi - 1;
	}
	
	/**
	 * display ads
	 */
	private void initAdView(){
		// 1000 * 60 * 5 is 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);//set to online
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,this.getString(R.string.adwhirl_key));
		
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels, with rounding; density 1.5 gives 480 x 78.
		int mAdWidth = (int) (320 * DENSITY + 0.5f);
		int mAdHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(mAdWidth, mAdHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout view = (RelativeLayout)this.findViewById(R.id.photoview);
		
		view.addView(adWhirlLayout, adWhirlLayoutParams);
		view.invalidate();
	}
	
	private void initView(){
		// Must run after setContentView, or findViewById returns null.
		favorite = (ImageButton)this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);

		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)this.findViewById(R.id.view_menus);
	}
	
	/**
	 * load image thread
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
			// Checked before and after the download, so a user who scrolls away neither waits for
			// this load nor receives the stale bitmap, which is recycled.
			if(viewGroup.isOutWillLoadPageRange(this.page,this.position)){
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
				// Slot index (page-1)*4+position; for example, page 3 position 1 is slot 9 and
				// needs at least 10 photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> _list = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(_list.get(position),"s480");
				break;
			}
			// DalvonixApp.runUrls is shared between pool threads and keeps one URL from being
			// downloaded by two tasks at once. The URL is removed after the download finishes.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				if(viewGroup.isOutWillLoadPageRange(page,position) ){
					bitmap.recycle();
					return;
				}
				handlerShowImage(page,position,bitmap);
			}
		}
		
	}
		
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
			// The page's list URL is both the download key in runUrls and the cache key.
			String url = app.currURL(page);
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result == null || result.size() <= 0) {
				return;
			}
			DalvonixApp.cache.put(url, result);
			// On the last page, this corrects the placeholder size set in onCreate.
			if(page == viewGroup.getPageCount()){
				viewGroup.setLastPageSize(result.size());
			}
			if (position < result.size()) {
				// The image load is scheduled through imageHandler with the original delay, so the
				// range checks run again on the UI thread.
				willLoadImage(page, position, time);
			}
		}
	}
	
	class FillViewTask implements Runnable{
		private String url;
		private int time;
		private int page;
		private int position;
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
			// Only the current item (time 0) refreshes the star. An image that is already shown is
			// never loaded again.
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
			// When readImage returns nothing, the view is cleared and a delayed download is
			// queued. That download goes through LoadImageThread and cacheImage.
			Bitmap bitmap = DalvonixTools.readImage(context,url);
			if(bitmap == null){
				handlerShowImage(page,position,null);
				willLoadImage(page,position,time);
			}else{
				handlerShowImage(page,position,bitmap);
			}
		}
		
	}
}
