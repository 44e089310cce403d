package com.dalvonix.christmastreepics;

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
import com.dalvonix.christmastreepics.data.DalvonixProp;
import com.dalvonix.christmastreepics.data.DalvonixWallpaper;
import com.dalvonix.christmastreepics.ui.OnScreenChangeListener;
import com.dalvonix.christmastreepics.ui.SinglePictureView;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.dalvonix.christmastreepics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows photos one at a time in a swipeable SinglePictureView, with photos grouped four to a page,
 * addressed as a 1-based page and a slot from 0 to 3. The view always holds three children,
 * previous, current and next; on each scroll the child that falls off one end is retagged and
 * moved to the other end, and checkPageFill loads its picture. Launcher, search and category
 * statuses read cached remote lists, fetching a page's list first when it is missing, while
 * favorite and history read the local photo list. Work runs on app.tpe and reports back through
 * imageHandler, which updates views and the favorite star on the UI thread. The menu sets the
 * wallpaper, saves, shares or toggles the favorite for the current photo.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener{
	private DalvonixApp app;
	
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;
	private ImageButton favorite;
	
	/**
	 * Mirrors the star icon for the current photo; set by toggleFavoriteStatus and by the favorite
	 * button, and read to decide between saving and deleting.
	 */
	private boolean isfavorite;
	
	/**
	 * Both dialogs are built in onCreateDialog and kept here so the tasks' onPostExecute can
	 * dismiss them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	
	private Context context;
	GoogleAnalyticsTracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((DalvonixApp)getApplication());
		tracker = GoogleAnalyticsTracker.getInstance();
		context=this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView)findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle =getIntent().getExtras();
		// position is the slot 0 to 3 inside currPage; pageCount tells the view which page is the
		// last one.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			
			// Until the last page's list is cached its size is taken as 1; LoadImageListThread
			// sets the real size once it fetches that page.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if(data != null){
				viewGroup.setLastPageSize(data.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// The last page holds the remainder of the photo count divided by 4, and a remainder of 0
			// means a full page. For example, 10 photos give 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4==0 ? 4:app.getLocalPhotos().size() % 4);
			break;
		}
		jumpToPage(currPage,position);
		initAdView();
	}
	
	/**
	 * Rebuilds all three children around the given photo, then lets the view scroll to it.
	 */
	void jumpToPage(int page,int position){
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page,position);
		viewGroup.jumpToScreen(page,position);
	}
	
	/**
	 * Children are added in the order previous, current, next so that index 1 is always the
	 * current photo, which onShowImage and the scroll callbacks rely on. For example page 2 slot 0
	 * gives children tagged 1_3, 2_0 and 2_1.
	 */
	public void addChild(int page,int posi){
		addViewToViewGroup(prevPage(page,posi),prevPosi(posi));
		addViewToViewGroup(page,posi);
		addViewToViewGroup(nextPage(page,posi),nextPosi(posi));
	}

	public void addViewToViewGroup(int page,int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view,page,position);
		viewGroup.addView(view);
	}

	/**
	 * Resets a child for a new slot: the "_off" tags let onShowImage find the slot when its
	 * picture arrives, and the cleared bitmap with a visible progress bar hides the picture the
	 * recycled child showed before.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page+"_"+position);
		ImageView img = (ImageView)view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page+"_"+position+"_off");
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.process0);
		pb.setTag("pb_"+page+"_"+position+"_off");
		pb.setVisibility(View.VISIBLE); 
	}
	
	
	@Override
	public void onScreenChange(int currPage,boolean isRight) {
		
	}

	/**
	 * page and position are the new current photo. The old previous child becomes the new next
	 * one; the current photo loads with no delay and its neighbours with delays of 1000 and 2000
	 * ms, used only when a download is needed.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page,position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view,2);
		checkPageFill(page, position,0);
		checkPageFill(nextPage(page,position), nextPosi(position),1000);
		checkPageFill(prevPage(page,position), prevPosi(position),2000);
	}
	
	/**
	 * Mirror of scrollToNext: the old next child at index 2 is moved to index 0 and retagged as
	 * the new previous photo.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page,position), prevPosi(position));
		
		viewGroup.removeViewAt(2);
		viewGroup.addView(view,0);
		
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page,position), prevPosi(position),1000);
		checkPageFill(nextPage(page,position), nextPosi(position),2000);
	}
	
	/**
	 * Retags the three children in place, without moving any, for a jump to a distant photo.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:"+page+"position:"+position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position,0);
		
		setImageTag(viewGroup.getChildAt(2), nextPage(page,position), nextPosi(position));
		checkPageFill(nextPage(page,position), nextPosi(position),1000);
		
		setImageTag(viewGroup.getChildAt(0), prevPage(page,position), prevPosi(position));
		checkPageFill(prevPage(page,position), prevPosi(position),2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e,int index) {
		if(view_menus.getVisibility()==View.GONE)
		{
			view_menus.setVisibility(View.VISIBLE);
		}
		else{
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pages start at 1, so the previous neighbour of page 1 slot 0, which is page 0 slot 3, is
	 * skipped here; slots past the end of a list are dropped later by the size checks in
	 * fetchLocal and fetchRemote.
	 */
	void checkPageFill(int page, int position,int time){
		if (page<=0 || position < 0) {
			return;
		}
		// statuses 1, 2 and 5 load from remote lists, 3 and 4 from the app's page data
		switch(app.getStatus()){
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
	
	/**
	 * Reads the page's local URLs, rewrites the chosen one with "s480" and queues a FillViewTask;
	 * a slot beyond the page's list is ignored.
	 */
	private void fetchLocal(int page, int position,int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		List<String> data = ((DalvonixApp)getApplication()).createCurrPageData(page);
		if(data==null)return;
		if(position < data.size()){
			String url = data.get(position); 
			url = StringUtil.reDoUrl(url, "s480");
			app.tpe.execute(new FillViewTask(page, position, url,time));
		}
	}

	/**
	 * With no cached list for the page, the list is fetched first and the picture is scheduled
	 * from there; otherwise the photo's fullpic is filled directly.
	 */
	private void fetchRemote(int page, int position,int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null){
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,position,time));
		}else if(position < beans.size()){
			AWLog.i("has list."+page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url,time));
		}
	}
	
	/**
	 * The range checks in imageHandler run when the delayed message arrives, so a slot scrolled
	 * away during the delay is never downloaded.
	 */
	private void willLoadImage(int page, int posi,int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * Called from worker threads; the message carries the bitmap to imageHandler so that views are
	 * touched only on the UI thread.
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
	 * Created with no Looper argument while the activity is built, so it runs on that thread's
	 * Looper, the main thread.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DalvonixApp.WILL_DOWNLOAD_IMAGE:
					int willPage = msg.arg1;
					if(!viewGroup.isOutPageRange(willPage) && !viewGroup.isOutWillLoadPageRange(willPage, msg.arg2)){
						app.tpe.execute(new LoadImageThread(willPage, msg.arg2));
					}
					break;
				case DalvonixApp.SHOW_IMAGE:
					Bitmap bt = (Bitmap)msg.obj;
					onShowImage(msg.arg1,msg.arg2,bt==null,bt);
					break;
				case DalvonixApp.CHANGE_PICTURE_STATUE:
					toggleFavoriteStatus(msg.arg1,msg.arg2);
					break;
			}
		}
	};
	
	/**
	 * Looks the slot up by its "_off" tags, so if the child was retagged for another photo while
	 * loading, nothing is found and the bitmap is not shown. After showing, the image tag becomes
	 * "_on", which FillViewTask checks to skip reloading; the progress bar tag is left as it was.
	 */
	private void onShowImage(int page, int position,boolean discolor,Bitmap bitmap) {
		ImageView imageview = (ImageView)viewGroup.findViewWithTag(page+"_"+position+"_off");
		ProgressBar pbview = (ProgressBar)viewGroup.findViewWithTag("pb_"+page+"_"+position+"_off");
		if(imageview == null || pbview == null)return; 
		if(bitmap != null){
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page+"_"+position+"_on");
			View currView = viewGroup.getChildAt(1);
			// A tag such as "2_3" parses to page 2, slot 3.
			String [] strPage = ((String)currView.getTag()).split("_");
			int nPage = Integer.parseInt(strPage[0]);
			int nPosi = Integer.parseInt(strPage[1]);
			if(nPage == page && nPosi == position){
				toggleFavoriteStatus(page,position);
			}
		}else{
			imageview.setImageBitmap(null);
		}
	
	}
	
	/**
	 * Sets the star from whether a type 3 entry, the type the favorite button saves and deletes,
	 * exists for the photo's URL. For remote statuses it first stores the URL as type 4 and logs a
	 * ViewPicture entry, so this runs each time the current remote photo is shown; with no cached
	 * list it returns and leaves the star as it was.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		List<String> locadata = null;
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
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * For favorites the current photo's URL is taken unchanged, the same key toggleFavoriteStatus
	 * looks up. The star follows the database result, so a failed delete leaves it on, and the
	 * operation is logged in either case.
	 */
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
				String url = "";
				switch(app.getStatus()){
					case DalvonixApp.APP_STATUS_LAUNCHER:
					case DalvonixApp.APP_STATUS_SEARCH:
					case DalvonixApp.APP_STATUS_CATEGORY:
						ArrayList<DalvonixWallpaper> remoteData = app.getCacheData(viewGroup.getCurrPage());
						if(remoteData == null || viewGroup.getPosition() >= remoteData.size()){
							DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
							return;
						}
						url = remoteData.get(viewGroup.getPosition()).fullpic;
						break;
					case DalvonixApp.APP_STATUS_FAVORITE:
					case DalvonixApp.APP_STATUS_HISTORY:
						List<String> localData = app.createCurrPageData(viewGroup.getCurrPage());
						if(localData == null || viewGroup.getPosition() >= localData.size()){
							DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
							return;
						}
						url = localData.get(viewGroup.getPosition());
						break;
				}
				if(isfavorite){
					if(app.getDb().deletePhoto(url, String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
					app.getDb().saveOperationLog("UnFavPicture", url);
				}else{
					if(app.getDb().savePhoto(url, 3) == true){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						DalvonixTools.tolMessage(PhotoActivity.this, R.string.favorite_succ);
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						DalvonixTools.tolMessage(PhotoActivity.this, R.string.favorite_fail);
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
	 * Runs on the UI thread. The path is the one the viewer loaded, rewritten with "s480" for
	 * local statuses just as fetchLocal does; the bitmap is written to external storage and sent
	 * as a file URI in an ACTION_SEND intent. Without properties nothing happens.
	 */
	private void shareBitmap(){
		DalvonixProp prop = app.getProp();
		if(prop==null)return;
		String path=null;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
			if(data != null){
				if(viewGroup.getPosition() < data.size()){
					path = data.get(viewGroup.getPosition()).fullpic;
				}else{
					DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
					return;
				}
			}else{
				DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
				return;
			}
			
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> local = app.createCurrPageData(viewGroup.getCurrPage());
			if(local != null){
				if(viewGroup.getPosition() < local.size()){
					path = StringUtil.reDoUrl(local.get(viewGroup.getPosition()), "s480");
				}else{
					DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
					return;
				}
			}else{
				DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
				return;
			}
			break;
		}
		
		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path);
		if(bitmap==null){
			DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
		}else{
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			String uritemp = "file://" + path;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uritemp));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}
	
	/**
	 * Activity.showDialog creates each id only once, so these dialogs are built on first use and
	 * then reused; id 1 is for the wallpaper, id 2 for saving.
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
	 * Fetches the list for a page the cache lacks. DalvonixApp.runUrls marks URLs in progress so a
	 * second request for the same list is dropped while the first runs. An empty or null result is
	 * not cached, so a later checkPageFill tries again.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int position;
		private int time;
		
		public LoadImageListThread(int page,int position,int time){
			this.page = page;
			this.position = position;
			this.time = time;
		}
		
		@Override
		public void run() {
			String url = ((DalvonixApp)getApplication()).currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if(result != null && result.size() > 0){
					DalvonixApp.cache.put(url, result);
					// The list for the last page may be shorter than four, which fixes the size
					// set in onCreate.
					if(page==viewGroup.getPageCount()){
						viewGroup.setLastPageSize(result.size());
					}
					if(position < result.size()){
						willLoadImage(page, position,time);
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the picture for a slot, checking the will-load range both before and after the
	 * download; a bitmap for a slot that has left the range is recycled instead of shown.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;

		public LoadImageThread(int page,int position){
			this.page = page;
			this.position = position;
		}
		public void run() {
			if(!viewGroup.isOutWillLoadPageRange(page, position)){
				String url="";
				switch(app.getStatus()){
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
					// For example page 2 slot 1 is overall index (2-1)*4+1 = 5, so it needs at
					// least 6 local photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = app.createCurrPageData(page).get(position);
					url = StringUtil.reDoUrl(url, "s480");
					break;
				}
				if(!DalvonixApp.runUrls.contains(url)){
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if(bitmap != null){
						if(viewGroup.isOutWillLoadPageRange(page, position)){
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
	 * Tries the image already on disk first. When the slot already shows its picture, only the
	 * current photo, queued with time 0, refreshes the star. When readImage returns null, the slot
	 * is cleared and a download is scheduled after time ms.
	 */
	class FillViewTask implements Runnable{
		private int page;
		private int position;
		private String url;
		private int time;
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
				if(time==0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			}else{
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if(bitmap == null){
					handlerShowImage(page, position, null);
					willLoadImage(page, position,time);
				}else{
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}
	
	/**
	 * Sets the current photo as wallpaper in the background, showing dialog 1 meanwhile.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		

		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog!=null && setWallpaperDialog.isShowing()){
				setWallpaperDialog.dismiss();	
			}

			if (result) {
				DalvonixTools.tolMessage(PhotoActivity.this, R.string.setwallsucc);
			} else {
				DalvonixTools.tolMessage(PhotoActivity.this, R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * publishProgress is used only to signal failure, letting the toast be shown on the UI
		 * thread instead of in doInBackground.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
			
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			String path=null;
			if(app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY){
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if(data != null){
					if(viewGroup.getPosition() < data.size()){
						path = data.get(viewGroup.getPosition()).fullpic;
					}else{
						publishProgress(0);
						return false;
					}
				}else{
					publishProgress(0);
					return false;
				}
			}else{
				List<String> local = app.createCurrPageData(viewGroup.getCurrPage());
				if(local != null){
					if(viewGroup.getPosition() < local.size()){
						path = local.get(viewGroup.getPosition());
					}else{
						publishProgress(0);
						return false;
					}
				}else{
					publishProgress(0);
					return false;
				}
			}
			
			if(StringUtil.isNull(path))return false;
			// The size part follows the launcher's wanted wallpaper width; for example a width of
			// 960 rewrites the URL with "s960".
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,path);
			if(bitmap==null){
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", path);
				tracker.trackEvent("Clicks",  // Category
	                	"Set Wallpapers",  // Action
	                	path,  // Label
	                	-1);           // Value
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				// Runs after the return in the try block too, so the bitmap is recycled once
				// setWallpaper is done or has failed.
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Result codes: 0 means no photo or image could be found and gives a toast, 1 means external
	 * storage is not mounted and gives an alert, 2 means the picture was saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{
		
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String picfile = null;
			// Checked before any lookup, so missing storage is always reported with the alert
			// rather than the generic toast.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if(data != null){
					if(viewGroup.getPosition() < data.size()){
						picfile = data.get(viewGroup.getPosition()).fullpic;
					}else{
						return 0;
					}
				}else{
					return 0;
				}
				
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> local = app.createCurrPageData(viewGroup.getCurrPage());
				if(local != null){
					if(viewGroup.getPosition() < local.size()){
						picfile = local.get(viewGroup.getPosition());
					}else{
						return 0;
					}
				}else{
					return 0;
				}
				break;
			}
			if (StringUtil.isNull(picfile)){
				return 0;
			}
			
			picfile = StringUtil.reDoUrl(picfile, "s"+String.valueOf(getWallpaperDesiredMinimumWidth()));
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,picfile);
			if (bitmap != null) {
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", picfile);
				return 2;
			} else {
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog!=null && saveToSDCardDialog.isShowing()){
				saveToSDCardDialog.dismiss();	
			}
			
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure,null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" " + DalvonixApp.APPNAME);
				break;
			}
		}
	}
	
	/**
	 * Writes the bitmap to external storage and registers the file in the MediaStore images table
	 * so that gallery apps list it; the bucket id is the path's hashCode.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		final String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, file.getName());
		values.put(Images.Media.BUCKET_ID, path.hashCode());
		values.put(Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Images.Media.DATA, file.getAbsolutePath());
		getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Each page has slots 0 to 3, so after slot 3 comes slot 0 of the next page; page 2 slot 3 is
	 * followed by page 3 slot 0, and page 2 slot 0 is preceded by page 1 slot 3.
	 */
	private int nextPage(int index,int posi){
		index = posi==3 ? index + 1 : index;
		return index;
	}
	private int nextPosi(int posi){
		posi = posi==3 ? 0:posi+1;
		return posi;
	}
	private int prevPage(int index,int posi){
		index = posi==0 ? index - 1 : index;
		return index;
	}
	private int prevPosi(int posi){
		posi = posi==0 ? 3 : posi-1;
		return posi;
	}
	
	private void initAdView() {
		// 1000 * 60 * 5 ms keeps the ad configuration for five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		// Converts the 320 by 52 dp banner to pixels, rounding by adding 0.5; at density 1.5 that
		// gives 480 by 78.
		int h = (int) (52 * density + 0.5f);
		int width = (int) (320 * density + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout relative = (RelativeLayout) findViewById(R.id.photoview);
		relative.addView(adWhirlLayout, adWhirlLayoutParams);
		relative.invalidate();
	}
	
	/**
	 * Must run before any favorite update, since toggleFavoriteStatus and the click handler set
	 * the icon on the favorite field.
	 */
	private void initView(){
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(PhotoActivity.this);
		findViewById(R.id.save).setOnClickListener(PhotoActivity.this);
		findViewById(R.id.share).setOnClickListener(PhotoActivity.this);
		findViewById(R.id.wallpaper).setOnClickListener(PhotoActivity.this);
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
}
