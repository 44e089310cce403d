/*
 * Shows one picture at a time, with pictures grouped in pages of four. They come from the server
 * listing cached in DalvonixApp or from the local favorite and history photos, chosen by
 * app.getStatus(). The SinglePictureView holds three child slots: previous, current and next.
 * Scroll callbacks reuse the slot that left the screen, retag it and call checkPageFill to fill
 * it. Work runs on app.tpe (FillViewTask reads, LoadImageListThread fetches a page list,
 * LoadImageThread downloads) and results return to imageHandler on the main thread, which shows
 * bitmaps and refreshes the favorite star.
 */
package com.dalvonix.taylorlautnerwallpapers;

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
import android.util.DisplayMetrics;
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
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixProp;
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixWallpaper;
import com.dalvonix.taylorlautnerwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.taylorlautnerwallpapers.ui.SinglePictureView;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
	private DalvonixApp app;
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;
	/**
	 * Tracks whether the star is on for the current picture; onClick reads it to choose between
	 * removing and adding the favorite.
	 */
	private boolean isfavorite = false;
	private ImageButton favorite;
	private Context context;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = this.getIntent().getExtras();
		// position is 0 to 3 within a page. Pages count from 1, because checkPageFill ignores page
		// 0 and below.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			// The last page's size comes from the cached list for page pageCount. With no list yet
			// it is set to 1; LoadImageListThread corrects it when that page's list arrives.
			ArrayList<DalvonixWallpaper> result = app.getCacheData(pageCount);
			if (result != null) {
				viewGroup.setLastPageSize(result.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			// Each page holds four pictures. For example, 10 photos give 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		}
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds the pager from nothing: old children are dropped and three freshly tagged slots are
	 * added before the view jumps to the requested picture.
	 */
	void jumpToPage(int page, int posi) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(posi);
		viewGroup.removeAllViews();
		addChild(page, posi);
		viewGroup.jumpToScreen(page, posi);
	}

	/**
	 * The order sets the child indices that scrollToNext, scrollToPrev, quickScreen and
	 * onShowImage rely on: 0 is previous, 1 is current, 2 is next. For example, page 2 position 0
	 * adds slots (1,3), (2,0) and (2,1).
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int posi) {
		View imageView = View.inflate(this, R.layout.images_1, null);
		setImageTag(imageView, page, posi);

		viewGroup.addView(imageView);
	}

	/**
	 * Loaders find views through these tags. The slot gets "page_posi". The image gets
	 * "page_posi_off" until a bitmap is shown, when it becomes "_on". The progress bar gets
	 * "pb_page_posi_off". onShowImage only looks up "_off" tags, and FillViewTask looks for "_on"
	 * to skip a picture already shown.
	 */
	private void setImageTag(View imageView, int page, int posi) {
		imageView.setTag(page + "_" + posi);
		ImageView img = ((ImageView) imageView.findViewById(R.id.img0));
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + posi + "_off");
		ProgressBar pb = ((ProgressBar) imageView.findViewById(R.id.process0));
		pb.setTag("pb_" + page + "_" + posi + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {

	}

	@Override
	public void scrollToNext(int page, int posi) {
		// The slot that left on the left (child 0) becomes the new next slot at index 2, so one
		// view is retagged per swipe. The willload delays 0, 1000 and 2000 ms are passed to
		// sendMessageDelayed for downloads, so the visible picture is fetched first.
		View imageView = viewGroup.getChildAt(0);
		setImageTag(imageView, nextPage(page, posi), nextPosi(posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(imageView, 2);
		checkPageFill(page, posi, 0);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	@Override
	public void scrollToPrev(int page, int posi) {
		// Mirror of scrollToNext: child 2 moves to index 0 and becomes the new previous slot.
		View imageView = viewGroup.getChildAt(2);
		setImageTag(imageView, prevPage(page, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(imageView, 0);

		checkPageFill(page, posi, 0);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 2000);

	}

	@Override
	public void quickScreen(int page, int posi) {
		AWLog.i("quickScreen...page:" + page + "position:" + posi);
		View view = viewGroup.getChildAt(1);
		setImageTag(view, page, posi);
		checkPageFill(page, posi, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(page, posi), nextPosi(posi));
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(page, posi), prevPosi(posi));
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);

	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	void checkPageFill(int page, int posi, int willload) {
		// Skips slots before the first picture, such as the page 0 that prevPage gives for page 1
		// position 0.
		if (page <= 0 || posi < 0) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:

			fetchRemote(page, posi, willload);

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:

			fetchLocal(page, posi, willload);
			break;
		}

	}

	private void fetchLocal(int page, int posi, int willload) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+"page:"+page+"position:"+posi);
		// createCurrPageData gives the local URLs of that page. A position past its end, as on a
		// short last page, loads nothing.
		List<String> urls_local = app.createCurrPageData(page);
		if (urls_local != null && posi < urls_local.size()) {
			String url = StringUtil.reDoUrl(urls_local.get(posi), "s480");
			app.tpe.execute(new FillViewTask(page, posi, url, willload));
		}

	}

	private void fetchRemote(int page, int posi, int willload) {
		// With no cached list, LoadImageListThread fetches the list first and then schedules the
		// download. With a list, FillViewTask tries to read the picture straight away. A position
		// past the list end loads nothing.
		ArrayList<DalvonixWallpaper> result = app.getCacheData(page);
		if (result == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, willload));
		} else {
			if (posi < result.size()) {
				AWLog.i("has list." + page);
				String url = result.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, url, willload));
			}

		}

	}

	private void willLoadImage(int page, int posi, int willload) {
		// The download is only scheduled here. handleMessage checks again, after the delay,
		// whether the slot is still wanted before starting LoadImageThread.
		android.os.Message imgmsg = imageHandler.obtainMessage();
		imgmsg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		imgmsg.arg1 = page;
		imgmsg.arg2 = posi;
		imageHandler.sendMessageDelayed(imgmsg, willload);
	}

	private void handlerShowImage(int page, int posi, Bitmap image) {
		// Sends the bitmap, or null, to imageHandler, because the views may only be changed on the
		// main thread.
		android.os.Message handlermsg = imageHandler.obtainMessage();
		handlermsg.what = DalvonixApp.SHOW_IMAGE;
		handlermsg.arg1 = page;
		handlermsg.arg2 = posi;
		handlermsg.obj = image;
		handlermsg.sendToTarget();
	}

	private void onShowImage(int page, int position, boolean start, Bitmap bitmap) {
		// If the slot was retagged or already shows a picture, these lookups return null and the
		// bitmap is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");

		if (imageview == null || pbview == null)
			return;
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
			// The current slot's tag, such as "3_2", is parsed so that the star is refreshed only
			// when the picture just shown is the one on screen.
			String mytag = (String) viewGroup.getChildAt(1).getTag();
			String[] mpv = mytag.split("_");
			int myPage = Integer.parseInt(mpv[0]);
			int myPosi = Integer.parseInt(mpv[1]);
			if (myPage == page && myPosi == position) {
				toggleFavoriteStatus(page, position);
			}
		} else {
			// On a miss the progress bar stays visible and the tags stay "_off", so a later
			// download can still fill this slot.
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Reads the favorite state rather than changing it: a non-empty showPhoto(3, url) result turns
	 * the star on. In launcher, search and category modes it also saves the URL with 4 and writes
	 * a ViewPicture log each time the current picture is shown.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> result = app.getCacheData(page);
			if (result != null) {
				app.getDb().savePhoto(result.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", result.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, result.get(posi).fullpic);
			} else {
				return;
			}
			break;
		}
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
		// The URL is resolved the same way as in shareBitmap, but a local URL is used without
		// reDoUrl. A delete or save that fails leaves the star as it was, and the operation log
		// entry is written either way.
		switch (v.getId()) {
		case R.id.favorite:
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> result = app.getCacheData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = result.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			if (isfavorite) {
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {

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
		case R.id.wallpaper:
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;

		}

	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			Bitmap bitmap = null;
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> result = app.getCacheData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = result.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> result = app.createCurrPageData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = StringUtil.reDoUrl(result.get(viewGroup.getPosition()), "s480");
				break;
			}
			}
			bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + path;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				intent.setType("image/png");
				startActivity(intent);
			}
		}
	}

	/**
	 * onPreExecute shows dialog 1. Before setWallpaper, the URL's segment is rewritten to "s" plus
	 * the desired wallpaper width; for example, 960 gives "s960". Every failure except an empty
	 * URL calls publishProgress, so the change_one toast appears on the main thread before the
	 * setwallfaild toast.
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			String url = null;
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> result = app.getCacheData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					publishProgress(0);
					return false;
				}
				url = result.get(viewGroup.getPosition()).fullpic;
			} else {
				List<String> result = app.createCurrPageData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					publishProgress(0);
					return false;
				}
				url = result.get(viewGroup.getPosition());
			}

			if (StringUtil.isNull(url)) {
				return false;
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			boolean isSuccess = true;
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				isSuccess = false;
			} finally {
				// The bitmap is recycled whether setWallpaper succeeded or threw.
				bitmap.recycle();
			}

			return isSuccess;

		}
	}

	/**
	 * Downloads one picture. The range is checked before and after the download, because the user
	 * may swipe away while cacheImage runs; a bitmap no longer needed is recycled instead of
	 * shown. DalvonixApp.runUrls holds URLs in flight, and a URL already there is skipped.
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
				String file_ori = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						file_ori = bean.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// The index into the local list is (page - 1) * 4 + position; for example,
					// page 3 position 1 is index 9 and needs at least 10 photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					file_ori = app.createCurrPageData(page).get(position);
					file_ori = StringUtil.reDoUrl(file_ori, "s480");
					break;
				}
				if (!DalvonixApp.runUrls.contains(file_ori)) {
					DalvonixApp.runUrls.add(file_ori);
					Bitmap bitmap = DalvonixTools.cacheImage(context, file_ori);
					DalvonixApp.runUrls.remove(file_ori);
					if (bitmap != null) {
						if (viewGroup.isOutWillLoadPageRange(page, position)) {
							bitmap.recycle();
						} else {
							handlerShowImage(page, position, bitmap);
						}
					}
				}
			}

		}
	}

	/**
	 * Fetches one page's list from currURL(page) and stores it in DalvonixApp.cache under that
	 * same URL. A null or empty result stores nothing, so a later visit asks again. A URL already
	 * in runUrls is skipped, and this request then schedules no download.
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
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result == null || result.size() <= 0) {
				} else {
					DalvonixApp.cache.put(url, result);
					// Only the last page can be short, so its real size replaces the placeholder
					// set in onCreate.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size()) {
						willLoadImage(page, position, time);
					}
				}
			}
			

		}
	}

	/**
	 * Tries to read the picture without downloading. When the slot already shows it, only the
	 * current slot (time 0) asks the main thread to refresh the star. On a miss the slot is
	 * cleared and a download is scheduled after time ms.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private int position;
		private String url;
		private int time;
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			if (shown) {
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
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
	 * Created as a field while the activity is built on the main thread, so its messages run
	 * there. A WILL_DOWNLOAD_IMAGE request is dropped if, when it is delivered, its page is out of
	 * range or outside the load range.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
				} else {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	// Each page holds four pictures, positions 0 to 3.
	private int nextPage(int page, int posi) {
		// Steps forward across a page boundary; for example, (2,3) goes to (3,0), and prevPage and
		// prevPosi take (3,0) back to (2,3).
		if (posi == 3) {
			return page + 1;
		}
		return page;
	}

	private int nextPosi(int posi) {
		if (posi == 3) {
			return 0;
		}
		return posi + 1;
	}

	private int prevPage(int page, int posi) {
		if (posi == 0) {
			return page - 1;
		}
		return page;
	}

	private int prevPosi(int posi) {
		if (posi == 0) {
			return 3;
		}
		return posi - 1;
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
		}
		return dialog;
	}


	/**
	 * Writes the bitmap to external storage and adds the file to MediaStore so galleries list it,
	 * using the hash of the path as the bucket id. A failed insert is only logged.
	 */
	private void saveImageAndThumbnails(Bitmap image) {
		String path = null;
		path = DalvonixTools.writeBitmap2SDCard(image);

		File f = new File(path);

		String title = f.getName();
		String mimeType = "image/jpeg";

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		Uri media = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (media == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}

	/**
	 * doInBackground returns 1 when no external storage is mounted, 0 when there is no picture to
	 * save, and 2 after saving. onPostExecute maps these to an alert, a change_one toast and a
	 * success toast. The URL segment is rewritten as in SetWallpaperTask.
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
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> result = app.getCacheData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					return 0;
				}
				url = result.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> result = app.createCurrPageData(viewGroup.getCurrPage());
				if (result == null || viewGroup.getPosition() >= result.size()) {
					return 0;
				}
				url = result.get(viewGroup.getPosition());
				break;
			}
			}

			if (StringUtil.isNull(url)) {
				return 0;
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				return 0;
			}
			// The bitmap is saved first and recycled only after that, since the save still reads
			// it.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", url);

			return 2;

		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			}

		}

	}

	private void initAdView() {
		// The config expires after 1000 * 5 * 60 = 300000 ms.
		AdWhirlManager.setConfigExpireTimeout( 1000 * 5 * 60);
		AdWhirlTargeting.setTestMode(false);   
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float DENSITY = dm.density;
		// The 320 x 52 banner is scaled by density and rounded; for example, density 1.5 gives 480
		// x 78 pixels.
		int adWhirlLayoutWidth = (int) (320 * DENSITY + 0.5f);
		int adWhirlLayoutHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlLayoutWidth, adWhirlLayoutHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * Makes this activity the click handler for the favorite, save, share and wallpaper buttons.
	 * view_menus is kept for onSingleTapUp to show and hide.
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		View save = findViewById(R.id.save);
		save.setOnClickListener(this);
		View share = findViewById(R.id.share);
		share.setOnClickListener(this);
		View wallpaper = findViewById(R.id.wallpaper);
		wallpaper.setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);

	}

}
