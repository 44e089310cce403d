/*
 * Shows one wallpaper at a time in a swipeable SinglePictureView and lets the user favorite,
 * share, save to the SD card or set it as the wallpaper. Each image is addressed by a page number
 * and a position from 0 to 3 within that page. The view group holds three children for the
 * previous, current and next slot, each tagged "page_posi". Loads run on app.tpe, and their
 * results come back to the UI thread through imageHandler, which flips an ImageView's tag from
 * "_off" to "_on" once its bitmap is shown. The app status picks the source: cached remote
 * listings for launcher, search and category, or the local photo list for favorite and history.
 */
package com.dalvonix.hellokittywallpapers;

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
import com.dalvonix.hellokittywallpapers.data.DalvonixProp;
import com.dalvonix.hellokittywallpapers.data.DalvonixWallpaper;
import com.dalvonix.hellokittywallpapers.ui.OnScreenChangeListener;
import com.dalvonix.hellokittywallpapers.ui.SinglePictureView;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.dalvonix.hellokittywallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	private SinglePictureView viewGroup;
	private DalvonixApp app;
	private boolean isfavorite;
	private ImageButton favorite;
	private Context context;
	/**
	 * Created lazily by onCreateDialog and kept here so the tasks' onPostExecute can dismiss them.
	 */
	ProgressDialog saveToSDCardDialog, setWallpaperDialog;
	private LinearLayout view_menus;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();

		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		// The launching intent must carry extras; a missing key reads as 0 through getInt.
		Bundle bundle = this.getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);

		// The last page size tells the view group how many slots the final page really has.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The cached listing for the final page gives its size; until that listing is loaded,
			// one slot is assumed.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null)
				viewGroup.setLastPageSize(data.size());
			else
				viewGroup.setLastPageSize(1);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// A page holds four images. The last page keeps the remainder of the local photo count
			// divided by 4, or a full 4 when it divides evenly: 10 photos give 2, 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : (app.getLocalPhotos().size() % 4));
			break;
		}

		jumpToPage(currPage, position);
		initAdView();
	}
    /**
     * Positions run 0 to 3, and stepping past either end crosses a page: next of (2,3) is (3,0),
     * and previous of (2,0) is (1,3).
     */
    private int nextPage(int page, int posi){
    	return posi == 3 ? page + 1 : page;
    }
    private int nextPosi(int posi){
    	return posi == 3 ? 0 : posi+1;
    }
    private int prevPage(int page, int posi){
    	return posi == 0 ? page - 1 : page;
    }
    private int prevPosi(int posi){
    	return posi == 0 ? 3 : posi - 1;
    }
    /**
	 * 让屏幕跳转到指定的页面
	 * 
	 * @param page
	 *            页码
	 */
	void jumpToPage(int page,int posi) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(posi);
		viewGroup.removeAllViews();
		addChild(page, posi);
		viewGroup.jumpToScreen(page,posi);
	}

	/**
	 * 让当前View拥有三个子元素，以备翻页的时候可以立即显示
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page,posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * 添加一个子元素到ViewGroup中
	 * 
	 * @param page
	 *            页码
	 */
	public void addViewToViewGroup(int page,  int posi) {
		// Each slot is inflated from images_1, which supplies the img0 image and the process0
		// progress bar looked up in setImageTag.
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, posi);
	
		viewGroup.addView(view);
	}

	
	/**
	 * Resets a reused child to its loading state for a new slot. The bitmap is cleared, the
	 * progress bar is shown and both tags end in "_off", so onShowImage can find them by tag
	 * later.
	 */
	private void setImageTag(View view, int page, int posi){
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
	public void onScreenChange(int screen, boolean isRight) {
	}

	//让图片从原view跳转到新的layout中，并刷新图片
	@Override
	public void scrollToNext(int currPage,int posi) {
		View view0 = viewGroup.getChildAt(0);
		setImageTag(view0, nextPage(currPage, posi), nextPosi(posi));
		
		viewGroup.removeViewAt(0);
		viewGroup.addView(view0, 2);

		checkPageFill(currPage,posi,0);
		checkPageFill(nextPage(currPage, posi), nextPosi(posi),1000);
		checkPageFill(prevPage(currPage, posi), prevPosi(posi),2000);
	}

	@Override
	public void scrollToPrev(int currPage, int posi) {
		View view2 = viewGroup.getChildAt(2);
		setImageTag(view2, prevPage(currPage, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view2, 0);
		checkPageFill(currPage,posi,0);
		checkPageFill(prevPage(currPage, posi),prevPosi(posi),1000);
		checkPageFill(nextPage(currPage, posi), nextPosi(posi),2000);
	}

	@Override
	public void quickScreen(int currPage, int posi) {
		AWLog.i("quickScreen...page:"+currPage+"position:"+posi);
		setImageTag(viewGroup.getChildAt(1), currPage, posi);
		checkPageFill(currPage, posi,0);
		setImageTag(viewGroup.getChildAt(2), nextPage(currPage, posi), nextPosi(posi));
		checkPageFill(nextPage(currPage, posi), nextPosi(posi),1000);
		setImageTag(viewGroup.getChildAt(0), prevPage(currPage, posi), prevPosi(posi));
		checkPageFill(prevPage(currPage, posi), prevPosi(posi),2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent event, int posi) {
		if(view_menus.getVisibility() == View.GONE)
			view_menus.setVisibility(View.VISIBLE);
		else
			view_menus.setVisibility(View.GONE);
		return;
	}
	
	/**
	 * Pages start at 1, so page 0, which is the slot before (1,0), is skipped. The delay is passed
	 * on and is only used if a download has to be scheduled.
	 */
	void checkPageFill(int page,int posi, int delay){
		if(page > 0 && posi >= 0)
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(page,posi,delay);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(page,posi,delay);
				break;
			}
	}
	/**
	 * createCurrPageData gives the local URLs for the page, and reDoUrl with "s480" picks the
	 * variant that is shown. A position past the end of a short last page loads nothing.
	 */
	private void fetchLocal(int page,int posi,int delay){
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+posi);
		List<String> data = app.createCurrPageData(page);
		if(data != null && posi < data.size()){
			String url = StringUtil.reDoUrl(data.get(posi), "s480");
			app.tpe.execute(new FillViewTask(page,posi,url,delay));
		}
	}
	/**
	 * When the page listing is not cached yet, the listing is fetched first and
	 * LoadImageListThread schedules the image afterwards. Otherwise the slot is filled directly if
	 * the position exists in the listing.
	 */
	private void fetchRemote(int page, int posi,int delay){
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,posi,delay));
		} else if(posi < beans.size()){
			AWLog.i("has list."+page);
			String url = beans.get(posi).fullpic;
			app.tpe.execute(new FillViewTask(page,posi,url,delay));
		}
	}
	/**
	 * Fills one slot from the pool thread. A slot that already shows its image only refreshes the
	 * star. Otherwise, if readImage returns null, the slot is cleared and a download is scheduled
	 * after `time` ms.
	 */
	class FillViewTask implements Runnable{
		private int page, position;
		private String url;
		private int time;
		// Whether this slot already shows its bitmap, read on the UI thread when the task is created.
		private boolean shown;
		public FillViewTask(int page, int position, String url, int time){
			super();
			this.page = page;
			this.position = position;			
			this.url = url;
			this.time = time;
			this.shown = viewGroup.findViewWithTag(page+"_"+position+"_on") != null;
		}

		@Override
		public void run() {
			if(shown){
				// Only the current slot, queued with delay 0, refreshes the star, so the
				// neighbours' fills cannot overwrite it with their own state.
				if(time == 0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			}else{
				Bitmap backgroundImage = DalvonixTools.readImage(context, url);
				if (backgroundImage == null) {
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, backgroundImage);
				}
			}
		}

	}
	/**
	 * Fetches the listing for a page. DalvonixApp.runUrls serves as an in-flight set, so a second
	 * request for the same URL returns at once. A null or empty result is not cached, so a later
	 * swipe tries again.
	 */
	class LoadImageListThread implements Runnable{
		private int page, position;
		private int time;
		
		public LoadImageListThread(int page, int position, int time){
			this.page = page;
			this.position = position;
			this.time = time;
		}
		
		@Override
		public void run(){
			String url = app.currURL(page);
			if(DalvonixApp.runUrls.contains(url))
				return;
			else
				DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if(result != null && result.size() > 0){
				DalvonixApp.cache.put(url, result);
				// A page that arrives as the last one may be shorter than four, so the view group
				// learns its real size.
				if (page == viewGroup.getPageCount())
					viewGroup.setLastPageSize(result.size());
				if (position < result.size()) {
					willLoadImage(page, position, time);
				}
			}
		}
	
	}

	/**
	 * Downloads one slot's image and hands it to the UI thread. The range is checked before the
	 * download and again after it; a bitmap for a slot the user has already left is recycled
	 * instead of being shown.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if(viewGroup.isOutWillLoadPageRange(page, position))
				return;
			String url = "";
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size())
					url = bean.get(position).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// A slot maps to local index (page - 1) * 4 + position; for example, page 3
				// position 1 is index 9 and needs at least 10 local photos.
				if (local == null || (page - 1) * 4 + position >= local.size())
					return;
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
				break;
			}
			
			// The same in-flight guard as the listing load keeps two threads from fetching one
			// URL. The URL is removed again once cacheImage returns.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}else{
				DalvonixApp.runUrls.add(url);
			}
			
			Bitmap backgroundImage = DalvonixTools.cacheImage(context,
					url);
			DalvonixApp.runUrls.remove(url);
			if (backgroundImage != null) {
				if(viewGroup.isOutWillLoadPageRange(page, position)){
					backgroundImage.recycle();
					return;
				}
				handlerShowImage(page, position, backgroundImage);
			}
		
		}

	}
	
	/**
	 * Message 定义
	 * 1 LOAD_IMAGE_LIST
	 * 2 SHOW_IMAGE
	 * 7 TOGGLE FAVORITE IMAGE
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int page, position;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:  
				page = msg.arg1;
				position = msg.arg2;
				// The message may have waited up to 2000 ms, so the page and slot are checked
				// again before the download is queued.
				if(!viewGroup.isOutPageRange(page)&&!viewGroup.isOutWillLoadPageRange(page, position))
					app.tpe.execute(new LoadImageThread(page, position));
				break;
			case DalvonixApp.SHOW_IMAGE: 
				page = msg.arg1;
				position = msg.arg2;
				Bitmap image = (Bitmap)msg.obj;
				onShowImage(page, position,image == null ? true : false, image);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				page = msg.arg1;
				position = msg.arg2;
				toggleFavoriteStatus(page, position);
				break;
			}
		}

	};

	/**
	 * The delay is in milliseconds; with the 0, 1000 and 2000 ms delays used above, the current
	 * slot's download is queued first.
	 */
	private void willLoadImage(int page, int posi,int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Passes the bitmap, or null to clear the slot, to the UI thread, since views are updated only
	 * there.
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
	 * Shows a loaded image in the view tagged with the given page and position.
	 * 
	 * @param page
	 */
	private void onShowImage(int page, int posi,
			boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page+"_"+posi+"_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+page+"_"+posi+"_off");
		if(imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {	
			
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page+"_"+posi+"_on");
			String tag = (String)viewGroup.getChildAt(1).getTag();
			String[] tags = tag.split("_");
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if(tagPage == page && tagPosition == posi){
				toggleFavoriteStatus(page,posi);
			}
		} else
			imageview.setImageBitmap(null);
	}
	/**
	 * Reads the favorite state rather than flipping it. For remote statuses it first saves the URL
	 * with savePhoto under 4 and logs "ViewPicture". The star is on when showPhoto(3, url) returns
	 * any row, where 3 is the value the favorite button saves and deletes under.
	 */
	private void toggleFavoriteStatus(int page, int posi){
		ArrayList<String> locadata = null;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else
				return;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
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
		switch (v.getId()) {
		case R.id.wallpaper: // 点击设置壁纸按钮
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save: // 保存到sdcard
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share: // 分享图片
			shareBitmap();
			break;
		case R.id.favorite:
			String url = "";
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if(beans != null && viewGroup.getPosition() < beans.size())
					url = beans.get(viewGroup.getPosition()).fullpic;
				else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition());
				break;
			}
			// The star and isfavorite follow the database result, so a failed delete leaves the
			// star on and a failed save leaves it off; the operation log is written in either
			// case.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url, String.valueOf(3)))
				{
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}
				else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				if (app.getDb().savePhoto(url, 3))
				{
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}
				else{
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
		default:
			break;
		}
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		
		if (prop == null)
			return;
		Uri uri;
		String url = null;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
			if(beans != null && viewGroup.getPosition() < beans.size())
				url = beans.get(viewGroup.getPosition()).fullpic;
			else{
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
			if (data == null || viewGroup.getPosition() >= data.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}	
			// Local entries are shown from their "s480" variant, which is the one cached.
			url = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
			break;
		}
		Bitmap bitmap = DalvonixTools.readImage(this,
				url);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}

		
		String path = DalvonixTools.writeBitmap2SDCard(bitmap);
		uri = Uri.parse("file://"+path);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				prop.getShare_app_description());
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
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
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Sets the current image as the wallpaper. publishProgress(0) shows the change_one toast on
	 * the UI thread when the slot has no URL or no bitmap. The URL is resized to the desired
	 * wallpaper width, so a width of 960 gives "s960".
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result)
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			else
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
		}

		@Override
		protected void onPreExecute() {
			PhotoActivity.this.showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			for (int action : values) {
				switch (action) {
				case 0:
					DalvonixTools.tolMessage(context, R.string.change_one);
					break;
				default:
					break;
				}
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if(beans != null && viewGroup.getPosition() < beans.size())
					url = beans.get(viewGroup.getPosition()).fullpic;
				else{
					publishProgress(0);
					return false;
				}
			} else {
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}	
				url = data.get(viewGroup.getPosition());
			}
			if(StringUtil.isNull(url))
				return false;
			else
				url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", // Category
						"Set Wallpapers", // Action
						url,// Label
						-1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Recycled in finally so the bitmap is released whether setWallpaper succeeds or
				// throws.
				bitmap.recycle();
			}
			return true;
		}

	}

	/**
	 * Returns 0 when there is no image for the slot, 1 when external storage is not mounted and 2
	 * after a save; onPostExecute turns each code into its message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			PhotoActivity.this.showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result;
			boolean isSDExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (!isSDExist) {
				result = 1;
			} else {
				String url = null;
				switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
					if(beans != null && viewGroup.getPosition() < beans.size())
						url = beans.get(viewGroup.getPosition()).fullpic;
					else
						return 0;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						return 0;
					}	
					url = data.get(viewGroup.getPosition());
					break;
				}
				if(StringUtil.isNull(url))
					return 0;
				else
					url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());

				Bitmap backgroundImage = DalvonixTools.cacheImage(
						PhotoActivity.this, url);
				if (backgroundImage == null) {
					result = 0;
				} else {
					saveImageAndThumbnails(backgroundImage);
					backgroundImage.recycle();
					app.getDb().saveOperationLog("SavePicture", url);
					result = 2;
				}
			}
			return result;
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
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Writes the bitmap to the SD card and inserts a MediaStore row for it, so gallery apps list
	 * the file. The bucket id is the hash of the file path.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				file.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		ContentResolver contentResolver = getContentResolver();

		Uri uri = contentResolver.insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null)
			uri.toString();
	}

	
	/**
	 * The ad configuration expires after 1000 * 60 * 5 = 300000 ms, and the banner is pinned to
	 * the bottom centre of the photoview layout.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		
		// Create the adwhirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// Calculate 320x52 in current device pixels
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels, rounding by adding 0.5 before truncating; at density 1.5
		// this gives 480 x 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);

		// Add the adwhirl layout to our display
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width,height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	/**
	 * Must run after setContentView and before any star refresh, because toggleFavoriteStatus and
	 * onSingleTapUp use favorite and view_menus.
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}
}
