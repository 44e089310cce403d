/*
 * Shows one wallpaper at a time in a sliding view with three children: previous, current and next.
 * Each picture is addressed as (page, position), with four positions per page. When the view
 * scrolls, an outer child is moved to the far side and retagged, and checkPageFill is asked to
 * fill the current slot and its neighbours. Favorite and history modes read URLs from the app's
 * local photo list; the other modes use a cached list for each page, loading it first on the
 * shared thread pool if needed. Background runnables post to imageHandler, which starts downloads
 * on the main thread and places each finished bitmap into the view whose tag still matches. The
 * buttons set the wallpaper, save to external storage, share, or toggle a favorite record in the
 * app database.
 */
package com.dalvonix.funnyanimalwallpapers;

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
import com.dalvonix.funnyanimalwallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimalwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimalwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.funnyanimalwallpapers.ui.SinglePictureView;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered in onCreate as the screen-change listener of the picture view, and in initView as the
 * click listener of the menu buttons.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * After jumpToPage it holds three children tagged "page_position": index 0 is the previous
	 * slot, 1 the current slot and 2 the next slot.
	 */
	private SinglePictureView viewGroup;

	private Context context;

	private DalvonixApp app;

	/**
	 * Mirrors the star icon. toggleFavoriteStatus and the favorite click set it, and it decides
	 * whether the next click deletes or saves the favorite.
	 */
	private boolean isfavorite;

	/**
	 * Action panel that onSingleTapUp shows and hides.
	 */
	private LinearLayout view_menus;

	private ImageButton favorite;
	
	// GA Tracker
	GoogleAnalyticsTracker tracker;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();

		context = this;

		setContentView(R.layout.photoview);

		// Must run after setContentView, because initView looks the buttons up by id.
		initView();

		viewGroup = (SinglePictureView) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		// 获取参数
		Intent intent = getIntent();
		// The launching intent is expected to carry position, pageCount and currPage; a missing
		// key reads as 0.
		Bundle bundle = intent.getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);

		// Tells the view how many slots the final page holds. Remote modes take this from the
		// cached list for the last page, and fall back to 1 until LoadImageListThread reports the
		// real size.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Remainder of the local photo count by 4, with 4 when it divides evenly. Example: 10
			// photos give 2, 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		}
		// Runs only after the page count and last-page size are set, so the view can bound the
		// jump.
		jumpToPage(currPage, position);

		initAdView();

	}

	/**
	 * removeAllViews comes first so that addChild leaves exactly three children, in previous,
	 * current, next order, before the view scrolls to the slot.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * For example, (2,0) adds (1,3), (2,0) and (2,1). For (1,0) the previous slot is (0,3), which
	 * checkPageFill later ignores.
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
	 * Resets a child that may be recycled: it clears the old bitmap and shows the spinner. The
	 * "_off" tags let onShowImage find a slot still waiting for its image; onShowImage flips the
	 * image tag to "_on", and FillViewTask checks for "_on" to skip reloading.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	// ------------------------UI操作------------------

	public void onScreenChange(int currentIndex, boolean isRight) {
	}

	/**
	 * Moves the old previous child to the end and retags it as the new next slot, so the order is
	 * kept without inflating a view. Fill delays are 0 ms for the current slot, 1000 ms for the
	 * next and 2000 ms for the previous; they apply when a download has to be scheduled.
	 */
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
	 * Mirrors scrollToNext: the old next child moves to the front as the new previous slot, and
	 * the slot in the direction of travel is filled first.
	 */
	public void scrollToPrev(int page, int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);

	}

	/**
	 * Retags all three children in place without reordering them, for jumps where the children are
	 * already in order.
	 */
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		View view = viewGroup.getChildAt(1); // 设置当前的View
		setImageTag(view, page, position);
		checkPageFill(page, position, 0);

		View viewNext = viewGroup.getChildAt(2);
		setImageTag(viewNext, nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);

		View viewPrev = viewGroup.getChildAt(0);
		setImageTag(viewPrev, prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	// -----------------------UI 点击均分 -----------------
	public void onSingleTapUp(MotionEvent event, int screen) {

		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}

	}

	// --------------------自动获取Image------------
	void checkPageFill(int page, int position, int time) {
		// Page 0 comes from prevPage at the first slot. Such requests, and negative positions, are
		// dropped.
		if (page <= 0 || position < 0) {
			return;
		}

		// statuses 3 and 4 use local data, 1, 2 and 5 load remote lists
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_HISTORY:
		case DalvonixApp.APP_STATUS_FAVORITE:
			fetchLocal(page, position, time);
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_CATEGORY:
		case DalvonixApp.APP_STATUS_SEARCH:
			fetchRemote(page, position, time);
			break;
		}

	}

	/**
	 * createCurrPageData gives the URLs of one page. A position past the end, as on a short last
	 * page, loads nothing.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		List<String> data = app.createCurrPageData(page);
		if (data == null || position >= data.size()) {
			return;
		}
		String url = StringUtil.reDoUrl(data.get(position), "s480");
		app.tpe.execute(new FillViewTask(page, position, url, time));

	}

	/**
	 * If the page's list is not cached yet, LoadImageListThread fetches it and then schedules the
	 * image itself. Otherwise, only positions inside the list are loaded.
	 */
	private void fetchRemote(int page, int position, int time) {
		DalvonixWallpaper bean = null;
		ArrayList<DalvonixWallpaper> beans = null;
		beans = app.getCacheData(page);
		if (beans == null) {
			// 加载图片列表
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			if (position < beans.size()) {
				AWLog.i("has list." + page);
				bean = beans.get(position);
				String url = bean.fullpic;
				app.tpe.execute(new FillViewTask(page, position, url, time));
			}
		}
	}

	// ---------------------------------------加载Image-----------
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE; // 是否加载图片
		msg.arg1 = page; // 当前的页面
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);

	}

	/**
	 * Runs on the pool to download one page's list, then chains into willLoadImage for the slot
	 * that asked for it.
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

		public void run() {

			String url = app.currURL(page);

			// runUrls is shared with LoadImageThread, so a URL that another request is fetching is
			// skipped. The URL is removed after the call, so a later request can retry.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					// Cached under the list URL. An empty or null result is not cached, so the
					// next fill request tries again.
					DalvonixApp.cache.put(url, result);

					// Once the last page's list arrives, its true size replaces the fallback of 1
					// set in onCreate.
					if (page == viewGroup.getPageCount()) {
						// -- 设置页尾的大小
						viewGroup.setLastPageSize(result.size());
					}

					// Schedules the image only if the list actually has that slot.
					if (position < result.size()) {
						// 加载图片
						willLoadImage(page, position, time);
					}

				}

			}

		}
	}

	/**
	 * Downloads the full picture with cacheImage and passes it to the UI thread through
	 * handlerShowImage.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {

			// The slot may have left the load range while this task waited in the queue.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				return;
			}

			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// The flat index is (page - 1) * 4 + position. For example, page 3, position 1 is
				// index 9 and needs at least 10 local photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = app.createCurrPageData(page).get(position);
				url = StringUtil.reDoUrl(url, "s480");
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).fullpic;
				}
				break;
			}

			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);

				if (bitmap != null) {
					// Checked again after the download. If the user has scrolled away, the bitmap
					// is recycled instead of shown.
					if (viewGroup.isOutWillLoadPageRange(page, position)) {
						bitmap.recycle();
						return;
					}
					handlerShowImage(page, position, bitmap);
				}

			}

		}
	}

	/**
	 * Created as the activity is built on the main thread, so every message below is handled on
	 * the UI thread.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // LoadImageThread
				int page = msg.arg1;
				int position = msg.arg2;
				// Both range checks run when the delayed message is delivered, not when it was
				// posted.
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page, position)) {
						app.tpe
								.execute(new LoadImageThread(page,
										position));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:// Show image
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE: // FavoriteStatus TOTHREAD
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Lets background threads hand a result to the UI thread. A null bitmap makes onShowImage
	 * clear the image.
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE; // 显示图片
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {

		// Looking up by the "_off" tag means a slot that already shows its image, or has been
		// retagged for another picture, is not found, and the bitmap is not placed.
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");

		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");

		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");

				// 是否设置FavoriteBtn的状态
				View curr = viewGroup.getChildAt(1);
				String[] tags = ((String) curr.getTag()).split("_");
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
	 * Reads the star state from the database rather than flipping it: a non-empty showPhoto(3,
	 * url) means the URL is saved under kind 3, which the favorite button uses. Remote modes also
	 * save the URL under kind 4 and log a ViewPicture entry.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// 更新ImageBtnFavortie
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);

				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
				return;
			}

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3,
					data.get(posi));
			break;
		}

		if (locadata != null && locadata.size() > 0) {
			// 选择态
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			// 非选择态
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * Wallpaper and save run as AsyncTasks so that downloading stays off the UI thread; share runs
	 * directly.
	 */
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

			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				// The current slot's list may not be loaded yet, or may be shorter than the
				// position; the user is then asked to pick another picture.
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				DalvonixWallpaper bean = beans.get(viewGroup.getPosition());
				url = bean.fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				url = data.get(viewGroup.getPosition());
				break;
			}

			// If the delete fails, the star stays on. The UnFavPicture log is written whether or
			// not the delete succeeded.
			if (isfavorite) { // 取消收藏
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				// savePhoto's result sets the star and the toast, and FavPicture is logged either
				// way.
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
			// 显示操作面板
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			
			String url = null;
			
			switch(app.getStatus() ) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if ( beans == null || viewGroup.getPosition() >= beans.size() ) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if ( data == null || viewGroup.getPosition() >= data.size() ) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
				break;	
			}
			
			// As in FillViewTask, a null from readImage means the picture is not available here,
			// so sharing stops with a toast.
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			
			String path = DalvonixTools.writeBitmap2SDCard(bitmap);

			url = "file://" + path;

			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			share.setType("image/png");
			startActivity(share);
		}
	}

	/**
	 * Built by onCreateDialog for ids 1 and 2 and dismissed by the matching task.
	 */
	ProgressDialog setWallpaperDialog;

	ProgressDialog saveToSDCardDialog;

	/**
	 * Resolves the current picture's URL in the background, asks for a copy sized to the wallpaper
	 * width, downloads it and sets it. publishProgress(0) only shows the "pick another" toast on
	 * the UI thread before returning false.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean status = true;

			String url = "";

			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> list = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					publishProgress(0);
					return false;
				}
				url = list.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					publishProgress(0);
					return false;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
			}

			// An empty URL fails without the extra toast; onPostExecute still reports failure.
			if (StringUtil.isNull(url)) {
				return false;
			}
			// The size parameter is "s" followed by the desired minimum wallpaper width; for
			// example, 960 gives "s960".
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if( bitmap == null ) {
				publishProgress(0);
				return false;
			}

			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				
				tracker.trackEvent(
						  "Clicks",  // Category
						  "Set Wallpapers",  // Action
						  url, // Label
						  -1);       // Value
				
				
			} catch (Exception e) {
				status = false;
				AWLog.e(e.getMessage());
			} finally {
				// Recycled in finally, once setWallpaper has used it, whether or not it succeeded.
				bitmap.recycle();
			}

			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so it may already be gone.
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result)
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			else {
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			}

		}

		@Override
		protected void onPreExecute() {
			// The first showDialog(1) makes the Activity call onCreateDialog(1); after that, the
			// Activity reuses that dialog.
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

	}

	/**
	 * Id 1 is the wallpaper progress dialog and id 2 the save progress dialog. Any other id
	 * returns null.
	 */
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
	 * Result codes: 2 means saved, 1 means storage not mounted, and 0 means no picture could be
	 * resolved or downloaded. It starts at 2 and is lowered on failure.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 2;

			String sdState = Environment.getExternalStorageState();
			// 如果sd卡不存在
			if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
				result = 1;
			} else {

				String url = null;

				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_HISTORY:
				case DalvonixApp.APP_STATUS_FAVORITE:
					List<String> data = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						result = 0;
						return result;
					}
					url = data.get(viewGroup.getPosition());
					break;
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> beans = app
							.getCacheData(viewGroup.getCurrPage());
					if (beans == null
							|| viewGroup.getPosition() >= beans.size()) {
						result = 0;
						return result;
					}
					url = beans.get(viewGroup.getPosition()).fullpic;
					break;
				}

				if (StringUtil.isNull(url)) {
					result = 0;
				} else {
					// ---缓存大图----
					url = StringUtil.reDoUrl(url, "s"
							+ getWallpaperDesiredMinimumWidth());
					Bitmap cacheBitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
					if (cacheBitmap == null) {
						result = 0;
					} else {
						// The bitmap is recycled only after it has been written and registered.
						saveImageAndThumbnails(cacheBitmap);
						cacheBitmap.recycle();
						app.getDb().saveOperationLog("SavePicture", url);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			// Each code maps to the UI: 2 gives a success toast with the app name, 1 an alert
			// asking to check storage, and 0 the "pick another" toast.
			switch (result) {
			case 2:// save to sdcard success
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;

			}

		}

	}

	/**
	 * Writes the bitmap to a file, then inserts a MediaStore row pointing at its path so galleries
	 * can list it. If the insert fails, this is only logged and the written file stays.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, f.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		Uri uri = this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}

	/**
	 * Positions run from 0 to 3 within a page. For example, the next slot after (2,3) is (3,0),
	 * and the previous slot before (2,0) is (1,3).
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * The banner is 320 by 52 dp, converted to pixels with rounding; at density 1.5 that gives 480
	 * by 78. It is placed at the bottom centre of the photoview layout, and the ad config expires
	 * after 1000 * 60 * 5 ms, which is five minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = this.getResources().getDisplayMetrics().density;
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The favorite button is kept in a field because its icon changes; the other buttons only need
	 * the click listener.
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);

		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}

	/**
	 * Runs on the pool. If the slot already shows its image, it may only refresh the star.
	 * Otherwise, it tries readImage and either shows the result or clears the slot and schedules a
	 * download after time ms.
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

		public void run() {

			if (shown) {

				// Only the current slot is requested with time 0, so neighbouring slots never
				// change the star.
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget(); // 设置Favorite状态
				}

			} else {
				// Load
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					// The slot is cleared first, then the full download is queued after the slot's
					// delay.
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					// 显示正常
					handlerShowImage(page, position, bitmap);
				}
			}
		}

	};

}
