/*
 * Shows wallpapers full screen one at a time with swipes between them, and offers
 * set-as-wallpaper, save, share and favorite actions for the picture in the middle. Items are
 * addressed by a 1-based page and a position from 0 to 3, four per page. The pager holds three
 * recycled child views for the previous, current and next item, each tagged with its page and
 * position. Loading starts in checkPageFill and runs on app.tpe: a missing remote list is fetched
 * first, a stored image is shown at once, and otherwise a delayed message schedules a download.
 * Bitmaps come back through imageHandler, so views are only changed on the main thread, and an
 * image's tag flips from _off to _on once it is shown.
 */
package com.dalvonix.mileycyruswallpapers;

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
import android.provider.MediaStore.Images.Media;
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
import com.dalvonix.mileycyruswallpapers.data.DalvonixProp;
import com.dalvonix.mileycyruswallpapers.data.DalvonixWallpaper;
import com.dalvonix.mileycyruswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.mileycyruswallpapers.ui.SinglePictureView;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the pager's OnScreenChangeListener: scrollToNext, scrollToPrev and quickScreen receive
 * the new current slot after the view group moves, and onClick serves the menu buttons.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
	private SinglePictureView viewGroup;
	private ImageButton favorite;
	/**
	 * Mirrors the star on the favorite button; toggleFavoriteStatus and onClick set it, and
	 * onClick reads it to choose between deleting and saving the favorite.
	 */
	private boolean isfavorite;
	private DalvonixApp app;
	GoogleAnalyticsTracker tracker;
	private Context context;
	private LinearLayout view_menus;
	/**
	 * Both dialogs are created in onCreateDialog, for ids 2 and 1 in that order, and are dismissed
	 * by the task that showed them; each stays null until its first showDialog call.
	 */
	ProgressDialog saveToSDCardDialog;	
	ProgressDialog setWallpaperDialog;
	
	/**
	 * Built with the activity on the main thread, so every message is handled on the UI thread,
	 * including messages sent from pool threads and delayed ones. In every message type arg1 is
	 * the page and arg2 is the position.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// A download request can arrive up to two seconds after it was queued, so the slot
				// is checked again against the pager's ranges before it reaches the pool.
				if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE: //显示图片
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				// FillViewTask sends this when the current picture is already on screen, so only
				// the star and the view record are refreshed.
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		
		setContentView(R.layout.photoview);
	
		initView();
		
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = getIntent().getExtras();
		// position is 0 to 3 within currPage; pageCount is the number of pages and so is also the
		// number of the last page.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// 单页的大小
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			// If the last page's list is not cached yet, its size is set to 1; LoadImageListThread
			// sets the real count when it fetches that page.
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		// Local photos fill pages of four, so the last page holds the remainder: 10 photos give 10
		// % 4 = 2, while 8 photos give 0 and so a full page of 4.
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// 单页的大小
			viewGroup.setLastPageSize((app.getLocalPhotos().size() % 4 == 0) ? 4 : app.getLocalPhotos().size() % 4);
			break;
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Drops any existing children and rebuilds the trio around the given slot, so the current item
	 * ends up as child 1, which onShowImage relies on.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * Children are added in the order previous, current, next: page 2 position 0 gives 1_3, 2_0
	 * and 2_1. At page 1 position 0 the previous slot is 0_3, which checkPageFill never loads.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}
	
	/**
	 * Resets a recycled child for a new slot: it clears the bitmap, marks the image _off so
	 * onShowImage will accept a result for it, and shows the progress bar. Because the tags encode
	 * the slot, a late result for the child's old slot no longer finds a view.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);	
	}

	
	/**
	 * Left empty; loading is driven by scrollToNext, scrollToPrev and quickScreen.
	 */
	@Override
	public void onScreenChange(int page, boolean isRight) {
	}
	
	/**
	 * Called with the new current slot after a forward swipe. The old previous child at index 0 is
	 * retagged as the new next and moved to index 2, so no view is inflated. Loads follow for
	 * current, next and previous with delays of 0, 1000 and 2000 ms; the delays apply only to the
	 * download step that willLoadImage schedules.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * Mirror of scrollToNext: the old next child at index 2 becomes the new previous at index 0,
	 * and the neighbour in the direction of travel gets the 1000 ms delay.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:"+page+"position:"+position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);	
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		// Any single tap on the pager shows or hides the menu bar; the page argument is not used.
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pages are 1-based, so the page 0 that prevPage gives at the very first item is skipped. time
	 * is passed on as the delay for any download, and time 0 also marks the current picture for
	 * FillViewTask.
	 */
	void checkPageFill(int page, int position, int time) {
		if (page <= 0 || position < 0) { // 取首页问题
			return;
		}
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
	
	/**
	 * 根据page和position读取图片url；做缓存和显示操作
	 * 
	 * @param page
	 * @param position
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page+"position:"+position);
		// Each local URL is rewritten with the s480 token before it is read, and LoadImageThread
		// rewrites it the same way, so both paths ask for the same image.
		List<String> data = app.createCurrPageData(page);
		if (data != null && position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * 根据page和position读取图片url；做缓存和显示操作
	 * 
	 * @param page
	 * @param position
	 */
	private void fetchRemote(int page, int position, int time) {
		// A missing list starts LoadImageListThread, which goes straight to the download step once
		// the list arrives. A cached list goes through FillViewTask, which tries the stored image
		// first. Remote URLs are used unchanged.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			// 后台线程读取list
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else if (position < beans.size()) {
			AWLog.i("has list." + page);					
			String url = beans.get(position).fullpic;
			// 根据url缓存图片
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * The download request is sent through imageHandler after time ms instead of being run
	 * directly, so the handler can check the range again when the delay ends.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	// 显示ViewImage
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	// 显示imageView
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		// Views are looked up by their _off tags, so a slot that already shows an image, or a
		// child since retagged to another slot, is left alone.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
				
				// Child 1 is the centre view. The star is refreshed and the view recorded only
				// when the image belongs to it, so neighbours loading in the background do not
				// change the star.
				String[] tags = ((String) viewGroup.getChildAt(1).getTag()).split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if (tagPage == page && tagPosition == position) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}
	
	/**
	 * Despite its name it does not flip anything. In remote modes it records the picture with
	 * savePhoto(..., 4) and a ViewPicture log. In every mode it then looks the URL up with
	 * showPhoto(3, ...), the same 3 the favorite button saves and deletes, and sets the star and
	 * isfavorite from whether any row came back.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			// Without a cached list nothing is known about the slot, so the star is left as it
			// was.
			if (beans == null) {
				return;
			}
			// 记录浏览
			app.getDb().savePhoto(beans.get(posi).fullpic, 4);
			app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
			
			locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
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
		case R.id.wallpaper: // 设置墙纸
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save: // 保存到sdcard
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share: // 分享
			shareBitmap();
			break;
		case R.id.favorite: // 收藏 chuli
			// The URL is taken from the list unchanged in both groups of modes, which matches the
			// URL toggleFavoriteStatus looks up.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			// The star follows the database result: a failed delete leaves it on and a failed save
			// leaves it off. The operation log is written whether or not the change succeeded.
			if (isfavorite) { // 取消收藏
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else { // 加入收藏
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

	/**
	 * 分享图片
	 */	
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					path = data.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app.createCurrPageData(viewGroup.getCurrPage());
				if (data2 != null && viewGroup.getPosition() < data2.size()) {
					path = StringUtil.reDoUrl(data2.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}
	        Bitmap bitmap = DalvonixTools.readImage(this, path);
	        if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
	        } else {	        	
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String url = "file://" + path;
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
	 * Fetches a remote page's list on a pool thread and caches it under the page's URL. runUrls is
	 * shared with image downloads: while a fetch of the same URL runs, a second request returns at
	 * once and schedules nothing for its slot.
	 */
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
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Fetching the last page gives its true size and replaces the size onCreate
					// set.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					// The slot goes straight to the delayed download step. A list shorter than
					// four leaves some positions empty, and those get no load.
					if (position < result.size()) {
						PhotoActivity.this.willLoadImage(page, position, time);
					}
				}
			}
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
	
	/**
	 * Downloads the current picture at the device's wallpaper width and adds it to the media
	 * library; onPostExecute turns the result code into a toast or an alert.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int resultCode = 0;// 0 faild ;1 check sdcard ; 2 success

			String status = android.os.Environment.getExternalStorageState();
			if (!status.equals(android.os.Environment.MEDIA_MOUNTED)) {
				resultCode = 1;
			} else {
				String path = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
					if (data != null && viewGroup.getPosition() < data.size()) {
						path = data.get(viewGroup.getPosition()).fullpic;
					} else {
						return resultCode;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> data2 = app.createCurrPageData(viewGroup.getCurrPage());
					if (data2 != null && viewGroup.getPosition() < data2.size()) {
						path = data2.get(viewGroup.getPosition());
					} else {
						return resultCode;
					}
					break;
				}
				if (StringUtil.isNull(path)) {
					return resultCode;
				}
				// The size token follows the wallpaper width: a desired minimum width of 960 gives
				// s960. The operation log records this rewritten URL.
				path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
				Bitmap fullscreen = DalvonixTools.cacheImage(PhotoActivity.this, path);

				if (fullscreen == null) {
					return resultCode;
				}
				// 写入媒体库，这样会在图库中显示
				saveImageAndThumbnails(fullscreen);

				resultCode = 2;

				// Recycled only after saveImageAndThumbnails has written the bitmap out, because a
				// recycled bitmap cannot be drawn.
				fullscreen.recycle();

				app.getDb().saveOperationLog("SavePicture", path);
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is cancelable and may already be gone, so dismiss is called only while it
			// is showing.
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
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
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Same lookup and download as SaveToSdCardTask, then sets the bitmap as the system wallpaper
	 * and reports the outcome as a Boolean.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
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

		/**
		 * publishProgress serves only as a failure signal so the toast is shown from the UI
		 * thread; the value passed is ignored.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path = null;
			switch (app.getStatus()) {
			// default is listed first but still only catches statuses other than FAVORITE and
			// HISTORY, so the three remote modes and any other status read from the cache.
			default:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					path = data.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app.createCurrPageData(viewGroup.getCurrPage());
				if (data2 != null && viewGroup.getPosition() < data2.size()) {
					path = data2.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
				break;
			}
			// An empty path returns false without the toast that the other failures show.
			if (StringUtil.isNull(path)) {
				return false;
			}
			Boolean flag = false;

			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());

			Bitmap fullscreen = DalvonixTools.cacheImage(PhotoActivity.this, path);

			if (fullscreen == null) {
				publishProgress(0);
				return false;
			}

			// Any exception from setWallpaper is logged and turns the result into false. The log
			// entry and tracking event are written only on success, and finally recycles the
			// bitmap either way.
			try {
				setWallpaper(fullscreen);
				app.getDb().saveOperationLog("SetPicture", path);
				tracker.trackEvent("Clicks", "Set Wallpapers", path, -1);
				flag = true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				if (fullscreen != null) {
					fullscreen.recycle();
				}
				fullscreen = null;
			}

			return flag;
		}
	}

	/**
	 * Writes the bitmap to external storage, then inserts a MediaStore row pointing at that file
	 * so the gallery lists it. The bucket id is the hash of the full path; the title and bucket
	 * name are the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(Media.TITLE, file.getName());
		values.put(Media.BUCKET_ID, Integer.valueOf(path.hashCode()));
		values.put(Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(Media.MIME_TYPE, "image/jpeg");
		values.put(Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Media.DATA, file.getAbsolutePath());
		ContentResolver cr = getContentResolver();
		cr.insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * The download step, run by the handler. It resolves the slot's URL for the current mode,
	 * downloads it with cacheImage unless runUrls shows that URL already in progress, and posts
	 * the bitmap back through handlerShowImage.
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
					// Local modes rewrite the URL to "s480", the same as fetchLocal.
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// The index assumes four photos per page and 1-based pages: page 3 position 1
					// is index (3 - 1) * 4 + 1 = 9, which needs at least 10 local photos.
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

					if (bitmap != null) {
						// The user may have swiped away during the download, so a bitmap that is
						// no longer wanted is recycled instead of posted.
						if (viewGroup.isOutWillLoadPageRange(page, position)) {
							bitmap.recycle();
							return;
						}
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}

	/**
	 * 创建page
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;

		/**
		 * Non-null only when the slot's image is already shown (tag _on); run uses this to skip
		 * reading the image again.
		 */
		private ImageView imageView;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read here, not on the pool thread.
			this.imageView = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_on");
		}

		@Override
		public void run() {
			// An image already on screen needs no reload; for the current slot (time 0) only the
			// star and the view record are refreshed through CHANGE_PICTURE_STATUE.
			if (imageView != null) {
				if (time == 0) {					
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}					
			} else {
				// readImage is tried first. On null the view is cleared and the download step is
				// scheduled with this slot's delay, so the current picture downloads at once and
				// its neighbours after 1 or 2 seconds.
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}
	
	/**
	 * Position 3 is the last on a page, so page 2 position 3 is followed by page 3 position 0; no
	 * upper bound is checked here.
	 */
	private int nextPage(int page, int posi) {
		if (posi == 3) {
			return page + 1;
		}
		return page;
	}

	private int nextPosi(int posi) {
		if (posi == 3)
			return 0;
		return posi + 1;
	}

	/**
	 * Position 0 steps back to position 3 of the page before: page 2 position 0 gives page 1
	 * position 3, and page 1 position 0 gives page 0, which checkPageFill ignores.
	 */
	private int prevPage(int page, int posi) {
		if (posi == 0) {
			return page - 1;
		}
		return page;
	}

	private int prevPosi(int posi) {
		if (posi == 0)
			return 3;
		return posi - 1;
	}
	
	private void initAdView() {
		// The AdWhirl configuration expires after 1000 * 60 * 5 = 300000 ms, which is five
		// minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// Enables the testing mode. Please set test mode to false when app is released.
		AdWhirlTargeting.setTestMode(false);
		// Create an ad whirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// Turns 320 by 52 dp into pixels, adding 0.5 to round: at density 1.5 that is 480.5 to 480
		// and 78.5 to 78.
		float DENSITY = getResources().getDisplayMetrics().density;
		// Calculate the width and height of ads
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);

		// Set the ad whirl layout width and height
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		// Put it at the bottom
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Put it at the center
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Add the ad whirl layout to the activity
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Connects the favorite, save, share and wallpaper buttons to onClick and keeps the menu bar
	 * for onSingleTapUp to show and hide. It needs setContentView to have run first.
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
