/*
 * Shows wallpapers one at a time in a swipeable SinglePictureView. Its three children hold the
 * previous, current and next picture, grouped in pages of four (positions 0–3, pages counted from
 * 1). Pictures come from app.getCacheData in launcher, search and category status, or from the
 * local photo list in favorite and history status. checkPageFill queues work on app.tpe, and every
 * result returns to the UI thread through imageHandler, which finds target views by string tags,
 * so setImageTag, onShowImage and FillViewTask must agree on the tag format. Menu buttons set the
 * shown picture as wallpaper, save it, share it or toggle its favorite star.
 */
package com.dalvonix.justinbieberwallpapers;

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
import com.dalvonix.justinbieberwallpapers.data.DalvonixProp;
import com.dalvonix.justinbieberwallpapers.data.DalvonixWallpaper;
import com.dalvonix.justinbieberwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.justinbieberwallpapers.ui.SinglePictureView;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the pager's listener and as the click listener for the menu buttons wired in initView.
 * isfavorite mirrors the star image for the centre picture and decides whether a favorite click
 * deletes or saves.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	private DalvonixApp app;
	private Context context;
	GoogleAnalyticsTracker tracker;
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;
	private ImageButton favorite;
	private boolean isfavorite;
	/**
	 * Both dialogs are built by onCreateDialog for ids 1 and 2 and dismissed by the matching
	 * task's onPostExecute.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Bound to the thread that builds the activity, so every branch runs on the UI thread and may
	 * touch views. Worker threads only post messages here, with arg1 carrying the page and arg2
	 * the position.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// The range is checked again because a download request may have waited up to 2000
				// ms, during which the user can swipe away. Stale requests are dropped instead of
				// started.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the image view but leaves its progress bar visible and its
				// tag at _off, so the slot still counts as loading.
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Downloads one picture on app.tpe after a delayed WILL_DOWNLOAD_IMAGE message, then posts it
	 * back for display.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// The range is rechecked on the worker because the task may sit in the pool queue
			// after the handler's check.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				return;
			}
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
				// Local lists are flat, so page and position map to index (page - 1) * 4 +
				// position. For example, page 3, position 1 gives index 9, which must be below the
				// list size.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(
						app.createCurrPageData(page).get(position), "s480");
				break;
			default:
				break;
			}

			// runUrls is shared with LoadImageListThread and stops two workers from fetching the
			// same URL at once. A URL already in flight is skipped, so only the first task can
			// show that picture.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);

				Bitmap bitmap = DalvonixTools.cacheImage(context, url);

				// The URL is removed before the range check, so a later request for it can run
				// again even if this download returned nothing.
				DalvonixApp.runUrls.remove(url);

				if (bitmap != null) {
					if (!viewGroup.isOutWillLoadPageRange(page, position)) {
						handlerShowImage(page, position, bitmap);
					} else {
						// The user scrolled past this picture while it downloaded, so the bitmap
						// is freed rather than posted.
						bitmap.recycle();
					}
				}
			}
		}
	}

	/**
	 * Fetches the listing for a remote page that is not cached yet and stores it in
	 * DalvonixApp.cache under app.currURL(page). It then schedules the picture download with the
	 * caller's delay.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int p, int posi, int t) {
			page = p;
			position = posi;
			time = t;
		}

		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);

				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// The last page may be short, so the pager is given its real size once the
					// listing arrives; onCreate falls back to 1 when that listing was not cached.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					// A short page, for example one with two pictures, has nothing at positions 2
					// and 3, so no download is scheduled for them.
					if (position < result.size()) {
						willLoadImage(page, position, time);
					}
				}
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (DalvonixApp) this.getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);

		initView();

		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = this.getIntent().getExtras();
		// The caller passes the 1-based page and 0–3 position of the opened picture and the total
		// page count. A missing extra reads as 0.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Only the last page may hold fewer than four pictures. If its listing is not cached
			// yet, 1 is used until LoadImageListThread replaces it.
			ArrayList<DalvonixWallpaper> bean = app.getCacheData(pageCount);
			if (bean != null) {
				viewGroup.setLastPageSize(bean.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			viewGroup
					.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4
							: app.getLocalPhotos().size() % 4);
			break;
		default:
			break;
		}

		jumpToPage(currPage, position);

		initAdView();
	}

	/**
	 * Rebuilds the pager from scratch: old children are removed, three fresh views are added and
	 * the pager scrolls to the current picture.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();

		addChild(page, position);

		viewGroup.jumpToScreen(page, position);
	}

	public void addChild(int page, int posi) {
		// Order matters: child 0 is the previous picture, child 1 the current one and child 2 the
		// next. scrollToNext, scrollToPrev, quickScreen and onShowImage all rely on these indexes.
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
	 * Resets a possibly recycled child to the loading state for the given picture. Page 2,
	 * position 3 tags the container "2_3", the image "2_3_off" and the progress bar "pb_2_3_off".
	 * Clearing the bitmap stops the slot's old picture from staying visible.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");// 后缀为off，表示这个视图还没准备好，加载完成后改为on

		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	public void onScreenChange(int currentPage, boolean isRight) {
	}

	/**
	 * Called with the new current picture after a forward swipe. The old previous view at index 0
	 * is retagged for the picture after it and moved to index 2, so the children again read
	 * previous, current, next. Loads are staggered: the current picture at once, the next after
	 * 1000 ms and the previous after 2000 ms.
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
	 * Mirror of scrollToNext: the view at index 2 becomes the new previous at index 0, and the
	 * picture in the swipe direction gets the 1000 ms delay.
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
	 * Retags all three existing children in place without reordering them, and starts the same
	 * 0/1000/2000 ms staggered loads as a swipe.
	 */
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position);

		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(page, position),
				nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(page, position),
				prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	public void onSingleTapUp(MotionEvent e, int position) {
		// Any single tap on the picture toggles the button bar between shown and gone.
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	// 检测当前页是否填充满图片
	void checkPageFill(int page, int position, int time) {
		// prevPage turns page 1, position 0 into page 0, so the neighbour before the first picture
		// is skipped here.
		if (page <= 0 || position < 0) {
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
		default:
			break;
		}
	}

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		List<String> data = app.createCurrPageData(page);
		// The page's slice of the local list may hold fewer than four entries, as on a short last
		// page, so positions past its end are ignored.
		if (data == null || position >= data.size()) {
			return;
		}
		String url = data.get(position);
		// 以480像素加载
		url = StringUtil.reDoUrl(url, "s480");
		app.tpe.execute(new FillViewTask(page, position, url, time));
	}

	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			// 没有list
			// 需要线程去获取该page的数据，然后当从缓存获取的时候，判断该page是否在当前page附近的3页内，如果在，则继续获取图片，如果不在，则停止操作
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			// A cached listing shorter than four means a short page, so empty slots get no task.
			if (position >= beans.size()) {
				return;
			}
			AWLog.i("has list." + page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * Does the first stage of loading a picture. If the ImageView already has its _on tag, nothing
	 * is read again; the centre view (time 0) only gets its favorite star refreshed. Otherwise the
	 * image is read with readImage, and if that yields nothing the slot is marked loading and a
	 * download is requested.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;
		private boolean shown;

		public FillViewTask(int p, int posi, String u, int t) {
			page = p;
			position = posi;
			url = u;
			time = t;
			// Built on the UI thread, so the view tree is read there.
			shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		public void run() {
			if (shown) {
				if (time == 0) {
					// 当前视图
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					// 通知主线程显示加载中提示
					handlerShowImage(page, position, null);
					// The delay passed to checkPageFill is reused, so the centre picture downloads
					// first and its neighbours 1000 ms and 2000 ms later.
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}

		}
	}

	// 通知主线程去加载图片
	private void willLoadImage(int page, int posi, int time) {
		// The request goes through imageHandler instead of starting LoadImageThread directly, so
		// the range check runs after the delay, when the user may have moved on.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	// 通知主线程显示预览图片
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	// 刷新UI
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		// Only views still tagged _off are updated. A result for a slot already shown, or retagged
		// for another picture, finds no view and is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// Switching the tag to _on marks the picture as loaded, and FillViewTask checks for
			// that tag to skip a second read.
			imageview.setTag(page + "_" + position + "_on");

			// Child 1 is the centre view. Its "page_position" tag is split to see whether the
			// picture just shown is on screen, and only then is the star refreshed.
			String tag = (String) viewGroup.getChildAt(1).getTag();
			String[] tags = tag.split("_");
			int p = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			if (p == page && posi == position) {
				toggleFavoriteStatus(page, position);
			}

		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Sets rather than flips the star. It looks up the picture's URL in the database under code 3,
	 * the code the favorite button saves and deletes with, and sets the star and isfavorite to
	 * match. For remote pictures it first saves the URL under code 4 and logs ViewPicture, so each
	 * centre display writes to the database.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// 是否被收藏？
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb()
						.saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb()
						.showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;
		default:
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

	/**
	 * Sets the centre picture as the system wallpaper off the UI thread, reading viewGroup's page
	 * and position when it runs. The URL is rewritten to size "s" plus
	 * getWallpaperDesiredMinimumWidth(), giving "s960" for a width of 960, and fetched with
	 * cacheImage.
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
			// Id 1 makes onCreateDialog build setWallpaperDialog, which onPostExecute dismisses.
			showDialog(1);
		}

		/**
		 * Any publishProgress call, whatever its value, shows the change_one toast; it reports a
		 * missing picture or a failed download.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
			}
			// An empty URL fails without the change_one toast.
			if (StringUtil.isNull(url)) {
				return false;
			}
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			} else {
				boolean result = false;
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
					result = true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					result = false;
				} finally {
					// The bitmap is freed whether or not setWallpaper threw.
					bitmap.recycle();
				}
				return result;
			}
		}
	}

	/**
	 * Saves the centre picture at wallpaper width to external storage and registers it with
	 * MediaStore. The result is 0 for a missing or failed picture, 1 when storage is not mounted
	 * and 2 on success, and onPostExecute maps each to a toast or an alert.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// 保存到SDCard
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
			if (sdCardExist) {
				// 当前图片URL
				String url = null;
				// 处理图片数据
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					List<String> data = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						return 0;
					}
					url = data.get(viewGroup.getPosition());
					break;
				}
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
							.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						return 0;
					}
					url = data.get(viewGroup.getPosition()).fullpic;
					break;
				}
				default:
					break;
				}
				if (StringUtil.isNull(url)) {
					return 0;
				}
				url = StringUtil.reDoUrl(url, "s"
						+ getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bitmap == null) {
					return 0;
				} else {
					// The file is written before the bitmap is recycled, and the order cannot be
					// swapped because a recycled bitmap can no longer be drawn.
					saveImageAndThumbnails(bitmap);
					bitmap.recycle();
					app.getDb().saveOperationLog("SavePicture", url);
				}
				return 2;
			} else {
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 设置壁纸
		case R.id.wallpaper:
			new SetWallpaperTask().execute(0);
			break;
		// 保存图片
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;

		case R.id.share:
			shareBitmap();
			break;

		// 是否被收藏？
		case R.id.favorite:
			// Resolves the centre picture's URL the same way as the tasks, then isfavorite chooses
			// between deleting and saving under code 3. The star and isfavorite follow the boolean
			// the database call returns, and the operation is logged either way.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			default:
				break;
			}
			if (isfavorite) {
				// 执行删除收藏操作
				if (app.getDb()
						.deletePhoto(url,
								String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);

			} else {
				// 执行 添加收藏操作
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
		default:
			break;
		}
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}

		String url = null;
		// 处理图片数据
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
			if (data == null || viewGroup.getPosition() >= data.size()) {
				DalvonixTools.tolMessage(PhotoActivity.this,
						R.string.change_one);
				return;
			}
			url = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
			break;
		}
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
					.getCurrPage());
			if (data == null || viewGroup.getPosition() >= data.size()) {
				DalvonixTools.tolMessage(PhotoActivity.this,
						R.string.change_one);
				return;
			}
			url = data.get(viewGroup.getPosition()).fullpic;
			break;
		}
		default:
			break;
		}
		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url);
		if (bitmap == null) {
			DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
		} else {
			url = "file://" + DalvonixTools.writeBitmap2SDCard(bitmap);
			String shareSubject = prop.getShare_app_title();
			String shareBody = prop.getShare_app_description();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	/**
	 * Called through showDialog from the two tasks' onPreExecute. The dialog is kept in a field so
	 * onPostExecute can dismiss it; cancelling only hides it while the task keeps running.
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

	// 保存图片到SDCard
	private void saveImageAndThumbnails(Bitmap bm) {
		// The written file is entered into MediaStore so gallery apps list it. The bucket id is
		// the path's hashCode, and the MIME type is recorded as JPEG.
		String str_path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(str_path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, str_path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		ContentResolver cr = getContentResolver();

		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// 下一页
	private int nextPage(int page, int posi) {
		// Position 3 is the last slot of a page, so the picture after page 2, position 3 is page
		// 3, position 0.
		return posi == 3 ? page + 1 : page;
	}

	// 下一张图片
	private int nextPosi(int posi) {
		// Wraps 3 to 0 and otherwise adds one, pairing with nextPage.
		return posi == 3 ? 0 : posi + 1;
	}

	// 上一页
	private int prevPage(int page, int posi) {
		// Going back from position 0 moves to the previous page: page 2 gives page 1, and page 1
		// gives page 0, which checkPageFill ignores.
		return posi == 0 ? page - 1 : page;
	}

	// 上一张图片
	private int prevPosi(int posi) {
		// Wraps 0 to 3, the last slot of the previous page.
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * Adds an AdWhirl banner at the bottom centre of the photoview layout. The 320 by 52 size is
	 * in density-independent units rounded to pixels. At density 1.5, 320 × 1.5 + 0.5 = 480.5
	 * gives 480, and 52 × 1.5 + 0.5 = 78.5 gives 78.
	 */
	private void initAdView() {
		// The ad configuration expires after 1000 × 60 × 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this,
				getString(R.string.adwhirl_key));
		final float DENSITY = PhotoActivity.this.getResources()
				.getDisplayMetrics().density;
		// Convert pixel sizes here
		int requestedWidth = (int) (320 * DENSITY + 0.5f);
		int requestedHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(requestedWidth,
				requestedHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Wires the favorite, save, share and wallpaper buttons to onClick. onCreate runs it after
	 * setContentView and before jumpToPage, because toggleFavoriteStatus and onSingleTapUp use
	 * favorite and view_menus.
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
