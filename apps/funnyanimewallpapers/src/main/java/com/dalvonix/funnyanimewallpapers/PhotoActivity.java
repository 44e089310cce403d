/*
 * Shows one wallpaper at a time in a swipeable SinglePictureView that keeps three children:
 * previous, current and next, in that order, each tagged "page_position". The view's swipe
 * callbacks recycle the child that fell off one end, retag it and call checkPageFill.
 * checkPageFill reads either a cached remote list or the local list and hands loading work to
 * app.tpe. The background runnables return their results through imageHandler, which runs on the
 * main thread, shows bitmaps and refreshes the favorite star. The buttons set the current image as
 * wallpaper, save it, share it or toggle it as a favorite, each resolving the image from the
 * view's current page and position.
 */
package com.dalvonix.funnyanimewallpapers;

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
import com.dalvonix.funnyanimewallpapers.data.DalvonixProp;
import com.dalvonix.funnyanimewallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnyanimewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.funnyanimewallpapers.ui.SinglePictureView;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Photo View.
 * 
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {

	/**
	 * Created by onCreateDialog for ids 1 and 2 and kept here so each task's onPostExecute can
	 * dismiss its dialog; null until that dialog has been shown once.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Pager holding the previous, current and next image views at child indexes 0, 1 and 2; its
	 * current page and position are what the wallpaper, save, share and favorite actions act on.
	 */
	private SinglePictureView viewGroup;
	private DalvonixApp app;
	private Context context;
	/**
	 * Mirrors whether the star shows on; onClick reads it to choose between deleting and saving
	 * the type 3 photo row.
	 */
	private boolean isfavorite;
	private ImageButton favorite;
	private LinearLayout view_menus;
	
	/**
	 * Only SetWallpaperTask reports an event through this tracker.
	 */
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

		Bundle bundle = getIntent().getExtras();
		// Pages count from 1 and positions run 0 to 3 within a page; Bundle.getInt yields 0 for a
		// missing key, and checkPageFill skips a page of 0.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);
		// 设置最后一页尺寸
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Remote lists are cached per page; while the last page is not cached, a size of 1 is
			// a placeholder that LoadImageListThread replaces once that page's list arrives.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		// Example: 10 local photos give 10 % 4 = 2 images on the last page, while 8 give 8 % 4 =
		// 0, which here means a full last page of 4.
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// 因为本地每页数量为4，所以此处把最后一页大小设置为4，如果每页数量有变，此处也需要改变
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		default:
			break;
		}

		jumpToPage(currPage, position);
		
		// 初始化广告
		initAdView();
	}

	/**
	 * Created while the activity is being built on the main thread, so its messages run there;
	 * background tasks use it to reach the UI, and WILL_DOWNLOAD_IMAGE is the only case that sends
	 * work back out to app.tpe.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // load image
				int page = msg.arg1;
				// A delayed request may fire after the user has swiped away; the view's range
				// checks drop it before any download starts.
				if (viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE: // show image
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap also arrives here, so the slot is cleared and keeps its progress
				// bar.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE: // show favorite icon
				// Sent by FillViewTask when the current image is already on screen, so only the
				// star needs refreshing.
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Resets the pager to one image: all children are removed and rebuilt around page and
	 * position.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		this.addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * 在ViewGroup内添加view
	 * 
	 * @param page
	 * @param posi
	 */
	public void addChild(int page, int posi) {
		// The order prev, current, next puts the current image at index 1, which onShowImage and
		// the scroll callbacks rely on. For page 2, position 0 this adds 1_3, 2_0 and 2_1.
		this.addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		this.addViewToViewGroup(page, posi);
		this.addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * 创建view并设置tag
	 * 
	 * @param page
	 * @param position
	 */
	public void addViewToViewGroup(int page, int position) {
		// Each child is a fresh images_1 layout; setImageTag puts it in the empty, loading state.
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * 判断是否需要刷新页面及预览图
	 * 
	 * @param page
	 * @param position
	 */
	void checkPageFill(int page, int position, int time) {
		// The neighbours of the first image fall outside the list: the previous of page 1,
		// position 0 is page 0, position 3, and it stops here. Remote modes go through the cached
		// list; favorite and history go through the local list.
		if (page <= 0 || position < 0) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			this.fetchRemote(page, position, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			this.fetchLocal(page, position, time);
			break;
		default:
			break;
		}
	}

	/**
	 * 当屏幕改变时阅读器回掉此函数
	 * 
	 * @param page
	 * @param isRight
	 */
	@Override
	public void onScreenChange(int page, boolean isRight) {
	}

	/**
	 * 滑动到下一页时，阅读器回调此函数
	 * 
	 * @param page
	 * @param posi
	 */
	@Override
	public void scrollToNext(int page, int posi) {
		// The old previous child at index 0 becomes the new next one and moves to index 2, so the
		// prev, current, next order holds without inflating a view. The current image is requested
		// at once, the one ahead after 1000 ms and the one behind after 2000 ms.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, posi), nextPosi(posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		this.checkPageFill(page, posi, 0);
		this.checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		this.checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	/**
	 * 滑动到上一页时，阅读器回调此函数
	 * 
	 * @param page
	 * @param posi
	 */
	@Override
	public void scrollToPrev(int page, int posi) {
		// Mirror of scrollToNext: the old next child at index 2 becomes the new previous one at
		// index 0, and the delays now favour the previous side.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		this.checkPageFill(page, posi, 0);
		this.checkPageFill(prevPage(page, posi), prevPosi(posi), 1000);
		this.checkPageFill(nextPage(page, posi), nextPosi(posi), 2000);
	}

	/**
	 * 快速定位到某页某说时，阅读器回调此函数
	 * 
	 * @param page
	 * @param posi
	 */
	@Override
	public void quickScreen(int page, int posi) {
		AWLog.i("quickScreen...page:" + page + "position:" + posi);
		// A jump leaves the three children in place and only retags them, so each shows its
		// loading state until its image is filled in.
		View view = viewGroup.getChildAt(1);
		setImageTag(view, page, posi);
		this.checkPageFill(page, posi, 0);
		view = viewGroup.getChildAt(2);
		setImageTag(view, nextPage(page, posi), nextPosi(posi));
		this.checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		view = viewGroup.getChildAt(0);
		setImageTag(view, prevPage(page, posi), prevPosi(posi));
		this.checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * 从远端获取图像列表信息
	 * 
	 * @param page
	 * @param position
	 */
	private void fetchRemote(int page, int position, int time) {
		// Remote modes need the page's list before any URL is known. With no cached list, the list
		// is fetched first and LoadImageListThread schedules the image load. A position past the
		// end of the list, as on a short last page, loads nothing.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			if (position < beans.size()) {
				AWLog.i("has list." + page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, url, time));
			}
		}
	}

	/**
	 * 从本地获取图像列表信息
	 * 
	 * @param page
	 * @param position
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		// Local entries are rewritten with reDoUrl and "s480", the same URL form that
		// LoadImageThread and shareBitmap use for local images.
		List<String> data = app.createCurrPageData(page);
		if (data != null && position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * 读取已缓存的图像并填充到视图的任务
	 *
	 */
	class FillViewTask implements Runnable {

		private int page;
		private int position;
		private String url;
		private int time;

		/**
		 * Found only when the slot already shows a bitmap, because onShowImage switches its tag
		 * from _off to _on; run then skips reading the image.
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
			// Only the immediate request (time 0, the current image) refreshes the star; neighbour
			// requests for images already loaded do nothing.
			if (imageView != null) {
				// 如果图片已经加载，而且需要延迟设置图片icon.
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}
			// When readImage gives no bitmap, the slot is cleared and a download is scheduled
			// after this request's own delay.
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			if (bitmap == null) {
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			} else {
				handlerShowImage(page, position, bitmap);
			}
		}
	}

	/**
	 * 获取图像列表数据的任务
	 *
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
			// runUrls is shared with LoadImageThread and keyed by URL, so a list another task is
			// already fetching is not fetched twice; the URL is removed once GetImageList returns.
			String url = app.currURL(page);
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// An empty or failed result caches nothing and schedules no image load.
			if (result == null || result.size() <= 0) {
				return;
			}
			DalvonixApp.cache.put(url, result);
			// On the last page, this replaces the placeholder size of 1 set in onCreate with the
			// real count.
			if (page == viewGroup.getPageCount()) {
				viewGroup.setLastPageSize(result.size());
			}
			// For example, a last page with 2 entries ignores requests for positions 2 and 3.
			if (position < result.size()) {
				willLoadImage(page, position, time);
			}
		}
	}

	/**
	 * 在获取图像列表数据之后，加载图像
	 *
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
			// Checked again on the pool thread, because the request may have waited in the
			// executor's queue while the user swiped on.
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
				// Example: page 3, position 1 is local index (3 - 1) * 4 + 1 = 9, so it needs at
				// least 10 local photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
				break;
			default:
				break;
			}
			// A download already running for this URL is not started a second time.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null) {
				return;
			}
			// if scroll to page already, then recycle bitmap.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				bitmap.recycle();
				return;
			}
			handlerShowImage(page, position, bitmap);
		}
	}

	/**
	 * Resets a child to the loading state for page_position. The container gets the plain tag, and
	 * the image and progress bar get the _off tags that onShowImage searches for, so a recycled
	 * view never keeps the old bitmap or _on tag.
	 */
	private void setImageTag(View view, int page, int position) {
		// 设置image
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		// 设置progress bar
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * 延迟毫秒后将图片加载到主线程
	 * 
	 * @param page
	 * @param posi
	 */
	private void willLoadImage(int page, int posi, int time) {
		// time is the delay in milliseconds: 0, 1000 or 2000 from the scroll callbacks, which
		// staggers the downloads so the current image starts first.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * 把位图传递到主线程
	 * 
	 * @param page
	 * @param position
	 * @param image
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		// Lets pool threads hand a bitmap, or null, to onShowImage on the main thread.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * 显示图片
	 * 
	 * @param bitmap
	 * @param page
	 * @param position
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		// The lookup by _off tags only finds a slot still waiting for this page and position; if
		// the child has been retagged or already shows its image, the result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// Switching to _on marks the slot loaded, which FillViewTask checks before reading the
			// image again.
			imageview.setTag(page + "_" + position + "_on");
			// 判断当前页是否显示中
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

	/**
	 * show or cancel favoriteStatus
	 * 
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// Remote modes record each viewed image with savePhoto type 4 and a ViewPicture log before
		// querying type 3, the type the favorite button saves and deletes; the star turns on when
		// a type 3 row exists for the URL.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		if (locadata != null && locadata.size() > 0) {
			this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
			this.isfavorite = true;
		} else {
			this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
			this.isfavorite = false;
		}
	}

	/**
	 * set WallPaper task
	 * 
	 *
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// Checked because the dialog is cancelable and may already be gone when the task ends.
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
			// showDialog(1) builds setWallpaperDialog through onCreateDialog on first use and
			// reuses it on later calls.
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread; doInBackground calls publishProgress(0) only to show this
			// toast when no image can be resolved or loaded.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					this.publishProgress(0);
					return false;
				}
				path = data.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					this.publishProgress(0);
					return false;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
			}
			if (StringUtil.isNull(path)) {
				return false;
			}
			// The URL is rewritten for the launcher's desired wallpaper width, e.g. "s960" for a
			// width of 960 pixels, then loaded with cacheImage, the same call LoadImageThread uses
			// to fetch images.
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				this.publishProgress(0);
				return false;
			} else {
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", path);
					tracker.trackEvent(
							"Clicks",  // Category
							"Set Wallpapers",  // Action
							path, // Label
							-1);       // Value
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				} finally {
					// Recycled in every outcome, success or exception, since the bitmap is not
					// needed after setWallpaper.
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * save Image And Thumbnails to mobile sdcard
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap to external storage and inserts a MediaStore row for the file so that
		// gallery apps can list it; BUCKET_ID is the hashCode of the full file path.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, file.getName());
		values.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Images.ImageColumns.DATA, file.getAbsolutePath());
		this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Reports a code to onPostExecute: 0 when no image is found, 1 when external storage is not
	 * mounted, 2 after a successful save.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Storage is checked first, so nothing is downloaded when there is nowhere to save it.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					return 0;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datalist = app.createCurrPageData(viewGroup.getCurrPage());
				if (datalist == null || viewGroup.getPosition() >= datalist.size()) {
					return 0;
				}
				path = datalist.get(viewGroup.getPosition());
				break;
			}
			if (StringUtil.isNull(path)) {
				return 0;
			}
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				return 0;
			} else {
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", path);
				return 2;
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
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask; both
		// dialogs are indeterminate and cancelable.
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		return null;
	}

	/**
	 * get next page
	 * 
	 * @param page
	 * @param posi
	 * @return page
	 */
	private int nextPage(int page, int posi) {
		// Four images per page: position 3 wraps to position 0 of the next page, e.g. page 2,
		// position 3 is followed by page 3, position 0.
		return (posi) == 3 ? page + 1 : page;
	}

	/**
	 * get next posi
	 * 
	 * @param posi
	 * @return position
	 */
	private int nextPosi(int posi) {
		return (posi) == 3 ? 0 : posi + 1;
	}

	/**
	 * get prev page
	 * 
	 * @param page
	 * @param posi
	 * @return page
	 */
	private int prevPage(int page, int posi) {
		// Position 0 steps back to position 3 of the previous page, so page 1, position 0 gives
		// page 0, which checkPageFill ignores.
		return (posi) == 0 ? page - 1 : page;
	}

	/**
	 * get prev posi
	 * 
	 * @param posi
	 * @return position
	 */
	private int prevPosi(int posi) {
		return (posi) == 0 ? 3 : posi - 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper: // set wallpaper
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save: // save to sdcard
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			this.shareBitmap();
			break;
		case R.id.favorite: // favorite
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			if (isfavorite) {
				// The star follows the database result: a failed delete leaves it on, and the
				// UnFavPicture log is written either way.
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				// Favoriting stores the URL with type 3, the type toggleFavoriteStatus queries to
				// set the star.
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
		DalvonixProp prop = app.getProp();
		// The share title and text come from the app's props; without them nothing is shared.
		if (prop == null) {
			return;
		}
		String path = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
			if (data == null || viewGroup.getPosition() >= data.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			path = data.get(viewGroup.getPosition()).fullpic;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> datalist = app.createCurrPageData(viewGroup.getCurrPage());
			if (datalist == null || viewGroup.getPosition() >= datalist.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			path = StringUtil.reDoUrl(datalist.get(viewGroup.getPosition()), "s480");
			break;
		}
		
		// Remote images use fullpic as stored, local ones the s480 form; readImage is used without
		// a download fallback, so a null result only shows a toast.
		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
		} else {
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			String url = "file://" + path;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			intent.setType("image/png");
			startActivity(intent);
		}
	}

	private void initAdView() {
		// The ad config expires after 1000 * 60 * 5 = 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels with rounding; at a density of 1.5 this gives 480 x 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	private void initView() {
		// The favorite, save, share and wallpaper buttons all route to onClick; view_menus is the
		// bar that onSingleTapUp shows and hides.
		favorite = (ImageButton) this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) this.findViewById(R.id.view_menus);
	}

}
