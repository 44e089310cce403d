/*
 * Full-screen viewer that pages through wallpapers one at a time and lets the user set one as
 * wallpaper, save it, share it or toggle it as a favorite. The pager keeps three child views: the
 * previous, the current and the next photo, each tagged page_position. A photo is addressed as
 * slot 0 to 3 of a numbered page of four, taken from the remote list cache or from the local
 * favorites or history list, according to app.getStatus(). Loading runs on app.tpe workers, which
 * hand bitmaps and follow-up requests back to imageHandler on the main thread. A slot's views
 * carry an _off tag until a bitmap is shown, and _on after that.
 */
package com.dalvonix.abstractwallpapers;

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
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.abstractwallpapers.data.DalvonixProp;
import com.dalvonix.abstractwallpapers.data.DalvonixWallpaper;
import com.dalvonix.abstractwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.abstractwallpapers.ui.SinglePictureView;
import com.dalvonix.abstractwallpapers.util.AWLog;
import com.dalvonix.abstractwallpapers.util.DalvonixTools;
import com.dalvonix.abstractwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,OnClickListener {
	private DalvonixApp app;
	private Context context;
	private SinglePictureView viewGroup;
	private ImageButton favorite;
	/**
	 * Whether the current photo is a favorite. It is set by toggleFavoriteStatus and by the
	 * favorite click, and read to choose between deleting and saving.
	 */
	private boolean isfavorite;
	private LinearLayout view_menus;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((DalvonixApp) getApplication());
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		
		Bundle bundle = getIntent().getExtras();
		// The extras come from WallpapersBoxActivity.onSingleTapUp: position is slot 0 to 3 on
		// page currPage, and pages count from 1.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:

			// The last page may hold fewer than four photos. Until that page's list is cached the
			// size is set to 1, and LoadImageListThread sets the real size once it loads that
			// page.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists fill pages of four, so the last page holds the remainder: 10 photos give
			// 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		}
		jumpToPage(currPage, position);
		initAdView();
	}


	/**
	 * Stores the slot as current in the pager, replaces all children with fresh views for the
	 * previous, current and next slots, and then jumps to it.
	 */
	void jumpToPage(int page,int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page,position);
	}
	
	/**
	 * Adds the previous, current and next views in that order, so child 1 is the current photo;
	 * onShowImage relies on this when it reads child 1's tag. Example: page 2, slot 0 gives page 1
	 * slot 3, page 2 slot 0 and page 2 slot 1.
	 */
	public void addChild(int page ,int posi){
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}
	
	public void addViewToViewGroup(int page,int position){
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view,page,position);
		viewGroup.addView(view);
	}
	
	/**
	 * Resets a recycled view for a new slot. The outer view gets page_position, the image gets
	 * page_position_off and the spinner gets pb_page_position_off, so a later lookup by tag only
	 * finds views that still show that slot. Example: page 3, slot 1 gives 3_1, 3_1_off and
	 * pb_3_1_off.
	 */
	private void setImageTag(View view,int page,int position){
		view.setTag(page+"_"+position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position+"_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_"+page + "_" + position+"_off");
		pb.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onScreenChange(int currentScreen, boolean bool) {
		
	}

	/**
	 * page and position are the new current slot. Child 0, the old previous view, is retagged as
	 * the slot after it and moved to the end, which keeps the order previous, current, next. The
	 * current slot is filled at once, and its neighbours after 1 and 2 seconds.
	 */
	@Override
	public void scrollToNext(int page,int position){
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, position,0);
		checkPageFill(nextPage(page, position), nextPosi(position),1000);
		checkPageFill(prevPage(page, position), prevPosi(position),2000);
	}
	
	@Override
	public void scrollToPrev(int page,int position){
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position,0);
		checkPageFill(prevPage(page, position), prevPosi(position),1000);
		checkPageFill(nextPage(page, position), nextPosi(position),2000);
	}
	
	@Override
	public void quickScreen(int page,int position){
		AWLog.i("quickScreen...page:"+page+"position:"+position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position),1000);
		
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position),2000);
	}
	

	@SuppressWarnings("unchecked")
	void checkPageFill(int page, int position,int time) {
		if (page>0&&position>=0) {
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
	 * Local photos are fetched at the s480 size. A position past the end of the page's list, as on
	 * a short last page, loads nothing.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		List<String> data = app.createCurrPageData(page);
		if (data!=null&&position<data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url,time));
		}
	}

	/**
	 * If the page has no cached list, LoadImageListThread loads the list first. Otherwise the
	 * slot's fullpic URL goes to FillViewTask.
	 */
	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		//从服务端段加载对应页图片列表
		if (beans == null) {
			AWLog.i("no list."+page);
			app.tpe.execute(new LoadImageListThread(page,position,time));
		}else{
			//加载完成显示对应index的图片
			if (position<beans.size()) {
				AWLog.i("has list."+page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, url,time));
			}
		}
	}
	
	/**
	 * Posts WILL_DOWNLOAD_IMAGE after time ms. When it arrives, the handler checks the pager's
	 * ranges and only then starts LoadImageThread, so a slot scrolled away during the delay is not
	 * loaded.
	 */
	private void willLoadImage(int page, int posi,int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg,time);
	}
	/**
	 * 通过handler显示图片
	 * @param page 页码
	 * @param position  位置
	 * @param image 需要显示的图片
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		// Called from worker threads. The bitmap travels in msg.obj and onShowImage applies it on
		// the main thread.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	@SuppressWarnings("unchecked")
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + posi+"_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"+page + "_" + posi+"_off");
		if (imageview!=null&&pbview!=null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + posi+"_on");
				//当前显示的图片则更新收藏状态
				String[] tags = ((String) viewGroup.getChildAt(1).getTag()).split("_");
				// Child 1's tag is page_position, so parts 0 and 1 are its page and its slot.
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if (tagPage==page&&tagPosition==posi) {
					toggleFavoriteStatus(page,posi);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}
	
	/**
	 * Sets the star from stored state rather than flipping it. For a remote photo, it first stores
	 * the URL with type 4 and logs ViewPicture; type 4 is the history that SettingActivity clears
	 * and WallpapersBoxActivity lists. The star is then on if a type 3 favorite row exists for the
	 * URL.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(page);
			if (data!=null) {
				app.getDb().savePhoto(data.get(posi).fullpic, 4);	
				app.getDb().saveOperationLog("ViewPicture", data.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, data.get(posi).fullpic);
			}else{
				// With no cached list the photo cannot be identified, so the star keeps its state.
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		
		if (locadata!=null&&locadata.size()>0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	
	/**
	 * Runs on the main thread. The workers reach the views only through these messages.
	 */
	Handler imageHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int willpage = msg.arg1;
				if(!viewGroup.isOutPageRange(willpage)&&!viewGroup.isOutWillLoadPageRange(willpage, msg.arg2)){
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2,bitmap==null, bitmap);
				break;
			// FillViewTask sends this when the current slot is already shown, to refresh the star.
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		};
	};

	/**
	 * Fills one slot from url. If the slot already shows an image (tag _on), it only refreshes the
	 * star, and only for the current slot, which is requested with time 0. Otherwise it tries
	 * readImage. On null it clears the slot and asks for a delayed load with the same delay.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;
		private ImageView imageView;
		public FillViewTask(int page, int position, String url,int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read here, not on the pool thread.
			this.imageView = (ImageView) viewGroup.findViewWithTag(page + "_" + position+"_on");
		}

		@Override
		public void run() {
			if(imageView!=null){
				if (time==0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			}else{
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap ==null) {
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				}else{
					handlerShowImage(page, position, bitmap);
				}
			}
		}

	}

	/**
	 * Loads the list for page from the server. runUrls marks the list URL as in progress, so
	 * another worker asking for the same URL returns at once. The result is stored in
	 * DalvonixApp.cache under that URL; a null or empty result stores nothing.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position,int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Only the last page can be short. This replaces the size of 1 that onCreate
					// set when the list was not yet cached.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size()) {
						willLoadImage(page, position,time);
					}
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
			// Finds the current photo's URL the same way sharing and saving do: fullpic from the
			// remote list, or the stored local URL.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			
			// Removes or adds a type 3 favorite row. The star follows the database result, so a
			// failed delete keeps it on and a failed save keeps it off. The action is logged in
			// both cases.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			}else{
				if (app.getDb().savePhoto(url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}else{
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


	/**
	 * Slots run from 0 to 3 on each page, and slot 0 of the next page follows slot 3. Example:
	 * page 2 slot 3 gives page 3 slot 0, and page 2 slot 1 gives page 2 slot 2.
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? (page + 1) : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : (posi + 1);
	}
	
	/**
	 * Slot 3 of the previous page comes before slot 0. Example: page 2 slot 0 gives page 1 slot 3.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? (page - 1) : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : (posi - 1);
	}

	@Override
	public void onSingleTapUp(MotionEvent detectEvent,int status) {
		if (view_menus.getVisibility()==View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the properties stored by WallpapersBoxActivity's InitAppTask for the subject and text;
	 * if they are not there, nothing happens. The image is read on the calling thread and written
	 * out by writeBitmap2SDCard, and the returned path becomes the shared file URI.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = null;
			Bitmap bitmap = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null&&viewGroup.getPosition()<data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if(datas!=null&&viewGroup.getPosition()<datas.size()){
					// Local URLs are rewritten to the s480 size, while remote fullpic URLs are
					// used as they are.
					url = StringUtil.reDoUrl(datas.get(viewGroup.getPosition()), "s480");
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}
			
			bitmap = DalvonixTools.readImage(this,url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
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

	/**
	 * onPostExecute reads these result codes: 1 when external storage is not mounted, 0 when no
	 * image could be had, and 2 after a save.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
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
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null&&viewGroup.getPosition()<data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				}else{
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if(datas!=null&&viewGroup.getPosition()<datas.size()){
					url = datas.get(viewGroup.getPosition());
				}else{
					return 0;
				}
				break;
			}
			
			if (StringUtil.isNull(url))
				return 0;
			
			// The size token passed to reDoUrl follows the desired wallpaper width. Example: a
			// width of 960 gives s960.
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap img = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (img == null) {
				return 0;
			} else {
				saveImageAndThumbnails(img);
				// Recycled only after saveImageAndThumbnails has written the file.
				img.recycle();
				img = null;
				app.getDb().saveOperationLog("SavePicture", url);
				return 2;
			}
		}

		protected void onPostExecute(Integer resultCode) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			switch (resultCode) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) +" "+ DalvonixApp.APPNAME);
				break;
			}
		}
	}

	ProgressDialog saveToSDCardDialog;

	/**
	 * Writes the bitmap out, then inserts a MediaStore row that points at the file path so gallery
	 * apps can list it. The bucket id is the hash code of the path.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String fullfile = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(fullfile);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, fullfile.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	ProgressDialog setWallpaperDialog;

	/**
	 * When no photo is found, publishProgress(0) shows the change_one toast on the main thread,
	 * and the false result then adds the setwallfaild toast, so both appear.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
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

		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
			return;
		}

		protected Boolean doInBackground(Integer... params) {
			String url = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE||app.getStatus()==DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data!=null&&viewGroup.getPosition()<data.size()) {
					url = data.get(viewGroup.getPosition());
				}else{
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null&&viewGroup.getPosition()<data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				}else{
					publishProgress(0);
					return false;
				}
			}
			
			if (StringUtil.isNull(url))
				return false;
			
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap wallpaper = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (wallpaper == null) {
				publishProgress(0);
				return false;
			}

			try {
				setWallpaper(wallpaper);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				// Recycled in both cases, once setWallpaper has returned or thrown.
				wallpaper.recycle();
				wallpaper = null;
			}
			return false;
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
		default:
			break;
		}
		return dialog;
	}
	
	//初始化广告
	private void initAdView() {
		// The ad config expires after 5 minutes, which is 300000 ms. The banner is 320 by 52
		// density-independent pixels, rounded to pixels: at density 1.5 that is 480 by 78.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int deviceWidth = (int) (320 * DENSITY + 0.5f);
		int deviceHeight = (int) (52 * DENSITY + 0.5f);
		LayoutParams adWhirlLayoutParams = new LayoutParams(deviceWidth, deviceHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	

	private void initView(){
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}
	
	/**
	 * Loads the full-size image for one slot on a worker. It checks the pager's range before and
	 * after the load, and recycles a bitmap whose slot has left the range. runUrls keeps two
	 * workers from loading the same URL at once; a second request returns without loading.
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
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// The local index is (page - 1) * 4 + position. Example: page 3 slot 1 is
					// index 9 and needs at least 10 local photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
					break;
				}
				
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null){
						if (viewGroup.isOutWillLoadPageRange(page, position)) {
							bitmap.recycle();
						}else{
							handlerShowImage(page, position, bitmap);
						}
					}
				}
			}
		}

	}
}
