/*
 * Shows wallpapers full screen one at a time, taken from pages of four: remote listings kept in
 * the app cache in launcher, search and category modes, or local photo lists in favorite and
 * history modes. A SinglePictureView holds three reused children for the previous, current and
 * next picture. The scroll callbacks retag those children and call checkPageFill, which queues
 * FillViewTask or LoadImageListThread on the app's executor. Worker tasks report back through
 * imageHandler on the UI thread, which starts downloads with LoadImageThread and puts bitmaps into
 * views found by their tags. The menu buttons set the wallpaper, save to storage, share, or change
 * the favorite star kept in the app database.
 */
package com.dalvonix.happynewyearwallpaper;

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
import com.dalvonix.happynewyearwallpaper.data.DalvonixProp;
import com.dalvonix.happynewyearwallpaper.data.DalvonixWallpaper;
import com.dalvonix.happynewyearwallpaper.ui.OnScreenChangeListener;
import com.dalvonix.happynewyearwallpaper.ui.SinglePictureView;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	private Context context;

	/**
	 * Children stay in prev, current, next order (indices 0, 1, 2), set up by addChild and kept by
	 * scrollToNext and scrollToPrev; onShowImage reads child 1's tag as the picture on screen.
	 */
	private SinglePictureView viewGroup;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon. The favorite click reads it to choose between deleting and saving the
	 * current URL, and toggleFavoriteStatus resets it from the database.
	 */
	private boolean isfavorite;

	/**
	 * Used only to record a wallpaper-set event in SetWallpaperTask.
	 */
	GoogleAnalyticsTracker tracker;

	/**
	 * Button bar that a single tap shows or hides and that the showmenu button shows.
	 */
	private LinearLayout view_menus;

	private DalvonixApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object holds the shared state used throughout: status mode, page caches,
		// local photo lists, the tpe executor and the database.
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		setContentView(R.layout.photoview);

		initView();
		// 滑屏控件
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);

		viewGroup.setScreenChangeListener(this);

		// 接收参数
		Bundle bundle = this.getIntent().getExtras();
		// Missing extras read as 0. Pages are numbered from 1, since checkPageFill ignores page 0,
		// and position is the index 0..3 within the page.
		int posi = bundle.getInt("position");
		int pagecount = bundle.getInt("pageCount");
		int currpage = bundle.getInt("currPage");

		viewGroup.setPageCount(pagecount);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			// In remote modes the last page's size comes from its cached listing when present;
			// otherwise 1 is set until LoadImageListThread fetches that page and resets it.
			ArrayList<DalvonixWallpaper> datas = app
					.getCacheData(pagecount);
			if (datas != null) {
				viewGroup.setLastPageSize(datas.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
		}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local modes derive the last page size from the photo count modulo 4, with 0 mapped to
			// a full page. Example: 10 photos give 2, 8 photos give 4.
			int n = app.getLocalPhotos().size();
			viewGroup.setLastPageSize((n % 4 == 0) ? 4
					: (n % 4));
			break;
		}

		// Rebuilds the three children around the requested picture and moves the view there.
		jumpToPage(currpage, posi);

		initAdView();
	}

	/**
	 * Sets the view's current page and position first. removeAllViews is needed so that addChild
	 * leaves exactly three children before jumpToScreen.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * Adds the previous, current and next picture in that order, so they become child indices 0, 1
	 * and 2. Example: page 2, position 0 adds 1_3, 2_0 and 2_1.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi)); // 第一个参数表示这个View要放在屏幕的第几页
																// 第二个参数表示这个View是页中的第几个view
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * Each child is a fresh images_1 inflation; after this, children are reused by retagging
	 * rather than inflated again.
	 */
	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * Tags record which picture a reused child holds: the container gets page_position, the image
	 * page_position_off and the progress bar pb_page_position_off. The _off suffix marks an
	 * unfilled slot; onShowImage looks views up by these tags and switches the image tag to _on
	 * once it has a bitmap. Clearing the bitmap and showing the progress bar here keeps a reused
	 * child from showing its old picture.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb" + "_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Left empty; all view reuse is done in scrollToNext, scrollToPrev and quickScreen.
	 */
	@Override
	public void onScreenChange(int currentScreen, boolean isScrollRight) {

	}

	/**
	 * After a move forward, the old previous child (index 0) is retagged for the picture after the
	 * current one and moved to the end, so the order stays prev, current, next. Example: at page 1
	 * position 3 it becomes 2_0. Downloads are spaced out: the current picture at once, the next
	 * after 1000 ms, the trailing one after 2000 ms.
	 */
	@Override
	public void scrollToNext(int currentScreen, int position) {

		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currentScreen, position),
				nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(currentScreen, position, 0);
		checkPageFill(nextPage(currentScreen, position),
				nextPosi(position), 1000);
		checkPageFill(prevPage(currentScreen, position),
				prevPosi(position), 2000);
	}

	/**
	 * Mirror of scrollToNext: the old next child (index 2) is retagged for the picture before the
	 * current one and moved to the front. Example: at page 2 position 0 it becomes 1_3.
	 */
	@Override
	public void scrollToPrev(int currentScreen, int position) {

		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currentScreen, position),
				prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(currentScreen, position, 0);
		checkPageFill(prevPage(currentScreen, position),
				prevPosi(position), 1000);
		checkPageFill(nextPage(currentScreen, position),
				nextPosi(position), 2000);
	}

	/**
	 * Retags all three children in place, without moving any, to the given picture and its
	 * neighbours, then queues loads with the same 0, 1000 and 2000 ms spacing.
	 */
	@Override
	public void quickScreen(int currentScreen, int position) {

		AWLog.i("quickScreen...page:" + currentScreen + "position:" + position);

		setImageTag(viewGroup.getChildAt(1), currentScreen, position);
		checkPageFill(currentScreen, position, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(currentScreen, position),
				nextPosi(position));
		checkPageFill(nextPage(currentScreen, position),
				nextPosi(position), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(currentScreen, position),
				prevPosi(position));
		checkPageFill(prevPage(currentScreen, position),
				prevPosi(position), 2000);
	}

	/**
	 * Created as an activity field, so it is bound to the UI thread's looper; worker tasks post
	 * here so every view change runs on that thread. In all three message kinds arg1 is the page
	 * and arg2 the position.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int currpage = msg.arg1;
				int position = msg.arg2;
				// A delayed download is dropped if, when it fires, the page is out of the view's
				// range or the picture has left the will-load window, so fast scrolling does not
				// pile up downloads.
				if (!viewGroup.isOutPageRange(currpage)) {
					if (!viewGroup.isOutWillLoadPageRange(currpage, position)) {
						app.tpe.execute(new LoadImageThread(currpage, position));
					}
				}
			}
				break;
			case DalvonixApp.SHOW_IMAGE: {
				Bitmap bm = ((Bitmap) msg.obj);
				// A null bitmap counts as the error case: it clears the image but leaves the
				// progress bar visible while a download is pending.
				onShowImage(msg.arg1, msg.arg2, bm == null ? true : false, bm);
			}
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE: {
				toggleFavoriteStatus(msg.arg1, msg.arg2);
			}
				break;
			}
		}
	};

	/**
	 * Downloads one picture on the executor after WILL_DOWNLOAD_IMAGE. It checks the will-load
	 * window again because time has passed since the message was sent, resolves the URL for the
	 * current mode, and skips the work if another task is already fetching that URL.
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
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).fullpic;
					}
				}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Example with 10 local photos: page 3 position 2 maps to index 8 + 2 = 10 and
					// returns; position 1 maps to 9 and loads.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s480");
				}
					break;
				}
				// runUrls is a static collection of URLs being fetched, shared with
				// LoadImageListThread. The URL is added before the fetch and removed after it, so
				// other tasks for the same URL skip it meanwhile.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bm = DalvonixTools.cacheImage(
							PhotoActivity.this.context, url);
					DalvonixApp.runUrls.remove(url);

					if (bm != null) {
						// The view may have moved on during the download; the bitmap is then
						// recycled instead of shown.
						if (viewGroup.isOutWillLoadPageRange(page, position)) {
							bm.recycle();
						} else {
							handlerShowImage(page, position, bm);
						}
					}
				}
			}
		}
	}

	/**
	 * Any single tap on a picture flips the menu bar between visible and gone.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int viewGroupSeq) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Entry point for filling one slot; page 0, which prevPage yields from page 1 position 0, is
	 * skipped. time is the delay before a download message if FillViewTask's read finds nothing,
	 * and a time of 0 also marks the picture on screen, whose star gets refreshed.
	 */
	void checkPageFill(int page, int position, int time) {
		if (page > 0 && position >= 0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				fetchRemote(page, position, time);
			}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				fetchLocal(page, position, time);
			}
				break;
			}
		}
	}

	/**
	 * Local pictures are addressed by their s480 variant, the same URL form LoadImageThread uses,
	 * so FillViewTask's read and a later download use the same URL.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		List<String> datas = app.createCurrPageData(page);
		if (datas != null && position < datas.size()) {
			String url = StringUtil.reDoUrl(datas.get(position), "s480");
			PhotoActivity.this.app.tpe.execute(new FillViewTask(page, position,
					url, time));
		}
	}

	/**
	 * If this page's listing is not cached yet, LoadImageListThread fetches it and then sends the
	 * delayed download itself; otherwise the fullpic URL goes straight to FillViewTask. A position
	 * beyond a short last page does nothing.
	 */
	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
		if (list == null) {
			AWLog.i("no list." + page);
			PhotoActivity.this.app.tpe.execute(new LoadImageListThread(page,
					position, time));
		} else {
			if (position < list.size()) {
				AWLog.i("has list." + page);
				// 显示
				String url = list.get(position).fullpic;
				PhotoActivity.this.app.tpe.execute(new FillViewTask(page,
						position, url, time));
			}

		}
	}

	// 发送加载消息
	private void willLoadImage(int page, int position, int time) {
		// Also called from executor threads; the message is still handled on the UI thread, after
		// time milliseconds.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		imageHandler.sendMessageDelayed(msg, time);
	}

	// 发送显示图片消息
	private void handlerShowImage(int page, int position, Bitmap bm) {
		// The bitmap travels in msg.obj, and sendToTarget delivers it to imageHandler with no
		// delay.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = bm;
		msg.sendToTarget();
	}

	// 填充图片
	private void onShowImage(int page, int position, boolean hasError,
			Bitmap bitmap) {

		// Only slots still tagged _off match, so a picture already filled, or a slot retagged for
		// another picture, is left alone.
		ImageView iv = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb" + "_"
				+ page + "_" + position + "_off");
		if (iv != null && pb != null) {
			if (bitmap != null) {
				pb.setVisibility(View.GONE);
				iv.setImageBitmap(bitmap);
				// 设置标志表明图片已经加载
				iv.setTag(page + "_" + position + "_on");

				// Child 1's container tag, for example 3_2, names the picture on screen; the star
				// is refreshed only when the image just filled is that one.
				String[] tag = viewGroup.getChildAt(1).getTag().toString()
						.split("_");
				int tagPage = Integer.parseInt(tag[0]);
				int tagPosition = Integer.parseInt(tag[1]);
				if ((tagPage == page) && (tagPosition == position)) {
					// 修改收藏图标
					toggleFavoriteStatus(page, position);
				}

			} else {
				iv.setImageBitmap(null);
			}
		}
	}

	/**
	 * Sets the star from the database rather than flipping it: whether showPhoto(3, url) returns
	 * entries decides on or off. In remote modes it also records the URL with savePhoto(url, 4)
	 * and a ViewPicture log. That happens each time the on-screen picture is filled or checked
	 * again. If the remote listing is not cached, nothing changes.
	 */
	private void toggleFavoriteStatus(int currpage, int position) {
		List<String> locald = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> result = app.getCacheData(currpage);
			if (result != null) {
				app.getDb().savePhoto(result.get(position).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",
						result.get(position).fullpic);

				locald = app.getDb().showPhoto(3,
						result.get(position).fullpic);
			} else {
				return;
			}
		}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			locald = app.getDb().showPhoto(3,
					app.createCurrPageData(currpage).get(position));
		}
			break;
		}

		if (locald != null && locald.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * Handles five button ids. The wallpaper and save actions run as AsyncTasks, so download and
	 * file work stay off the UI thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			// 设置壁纸
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save: {
			// 保存到SD卡
			new SaveToSdCardTask().execute(0);
		}
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite: {
			// The URL is taken in its listed form, without the s480 rewrite, which is the same
			// form toggleFavoriteStatus looks up.
			String url = "";

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> result = app
						.getCacheData(viewGroup.getCurrPage());
				if (result != null && viewGroup.getPosition() < result.size()) {
					url = result.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
			}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> result = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (result != null && viewGroup.getPosition() < result.size()) {
					url = result.get(viewGroup.getPosition());
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
			}
				break;
			}
			// 操作保存到数据库
			if (isfavorite) {
				// The star follows the database result, so a failed delete leaves it on and a
				// failed save leaves it off; both branches log the action whatever the outcome.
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

					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;

					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture", url);
			}

		}
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 分享图片
	private void shareBitmap() {

		// The subject and text come from the app properties; if none are loaded, the tap does
		// nothing.
		DalvonixProp propBean = app.getProp();
		if (propBean != null) {
			String url = null;
			Bitmap bm = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> result = app
						.getCacheData(viewGroup.getCurrPage());
				if (result != null && viewGroup.getPosition() < result.size()) {
					url = result.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}

			}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> result = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (result != null && viewGroup.getPosition() < result.size()) {
					// Local entries are shown from their "s480" variant, which is the one cached.
					url = StringUtil.reDoUrl(result.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}

			}
				break;
			}
			// If readImage returns null, the user gets the change_one message and nothing is
			// shared.
			bm = DalvonixTools.readImage(this, url);
			if (bm == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}

			url = DalvonixTools.writeBitmap2SDCard(bm);
			url = "file://" + url;

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, propBean.getShare_app_title());
			intent.putExtra(Intent.EXTRA_TEXT,
					propBean.getShare_app_description());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			intent.setType("image/png");
			startActivity(intent);
		}
	}

	// 设置壁纸进度条
	ProgressDialog setWallpaperDialog;

	/**
	 * Sets the current picture as wallpaper off the UI thread. onPreExecute shows dialog 1,
	 * doInBackground downloads a copy sized for the wallpaper and applies it, and onPostExecute
	 * dismisses setWallpaperDialog and reports the result. publishProgress(0) only shows the
	 * change_one message on the UI thread when the picture cannot be resolved or downloaded.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			} else
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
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
			String url = null;

			Bitmap bm = null;
			if ((app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE)
					|| (app.getStatus() == DalvonixApp.APP_STATUS_HISTORY)) {
				List<String> result = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (result != null && viewGroup.getPosition() < result.size()) {
					url = result.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}

			} else {
				ArrayList<DalvonixWallpaper> result = app
						.getCacheData(viewGroup.getCurrPage());
				if (result != null && viewGroup.getPosition() < result.size()) {
					url = result.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			boolean flag = false;

			if (StringUtil.isNull(url)) {
				flag = false;
			} else {
				// The size token is s plus the desired minimum wallpaper width, for example s960
				// when that width is 960.
				url = StringUtil.reDoUrl(url, "s"
						+ getWallpaperDesiredMinimumWidth());
				bm = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bm == null) {
					publishProgress(0);
					flag = false;
				} else {
					try {
						setWallpaper(bm);
						flag = true;

						app.getDb().saveOperationLog("SetPicture", url);
						tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
					} catch (Exception e) {
						AWLog.e(e.getMessage());
						flag = false;
					} finally {
						// Recycled in finally, after setWallpaper returns or throws, so the bitmap
						// memory is released either way.
						bm.recycle();
					}
				}

			}

			return flag;
		}
	}

	// 保存图片进度条
	ProgressDialog saveToSDCardDialog;

	/**
	 * Saves the current picture to external storage and registers it with the media store. The
	 * result is a code for onPostExecute: 0 means the picture could not be resolved or downloaded,
	 * 1 means storage is not mounted, 2 means saved. onPreExecute shows dialog 2, whose instance
	 * saveToSDCardDialog is dismissed at the end.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				result = 1;
			} else {
				String url = null;
				Bitmap bm = null;
				if ((app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE)
						|| (app.getStatus() == DalvonixApp.APP_STATUS_HISTORY)) {
					List<String> datas = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (datas != null && viewGroup.getPosition() < datas.size()) {
						url = datas.get(viewGroup.getPosition());
					} else {
						result = 0;
					}
				} else if ((app.getStatus() == DalvonixApp.APP_STATUS_LAUNCHER)
						|| (app.getStatus() == DalvonixApp.APP_STATUS_SEARCH)
						|| (app.getStatus() == DalvonixApp.APP_STATUS_CATEGORY)) {
					ArrayList<DalvonixWallpaper> datas = app
							.getCacheData(viewGroup.getCurrPage());
					if (datas != null
							&& viewGroup.getPosition() < datas.size()) {
						url = datas.get(viewGroup.getPosition()).fullpic;
					} else {
						result = 0;
					}
				}
				if (StringUtil.isNull(url)) {
					result = 0;
				} else {
					// Uses the same wallpaper-width size as SetWallpaperTask, so the saved file is
					// that sized copy.
					url = StringUtil.reDoUrl(url, "s"
							+ getWallpaperDesiredMinimumWidth());
					bm = DalvonixTools.cacheImage(PhotoActivity.this, url);
					if (bm == null) {
						result = 0;
					} else {
						saveImageAndThumbnails(bm);
						// Recycled right after writing, since only the file and its media store
						// row are kept.
						bm.recycle();
						app.getDb().saveOperationLog("SavePicture", url);
						result = 2;
					}
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0: {
				DalvonixTools.tolMessage(context, R.string.change_one);
			}
				break;
			case 1: {
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
			}
				break;
			case 2: {
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
			}
				break;
			}
		}

	}

	/**
	 * Activity calls this the first time showDialog is used with an id and reuses the dialog
	 * afterwards. Each field is therefore set once, and the tasks dismiss that same instance. Id 1
	 * is the wallpaper dialog and id 2 the save dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row for it. The bucket id is
	 * the path's hashCode, and the title and bucket name are the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);

		File saveFile = new File(path);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, saveFile.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				saveFile.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, saveFile.getAbsolutePath());
		Uri uri = context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			String imagePath = uri.toString();
		}
	}

	// 下载图片列表
	class LoadImageListThread implements Runnable {
		private int page = 0;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		/**
		 * Fetches the listing for an uncached page, using app.currURL(page) as both the request
		 * and the cache key. A non-empty result is stored in DalvonixApp.cache, updates the last
		 * page size when this is the final page, and then sends the delayed download for the
		 * wanted position with the original delay. An empty or null result, or a URL already being
		 * fetched, ends the task with no retry.
		 */
		@Override
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size())
						willLoadImage(page, position, time);
				}
			}
		}

	}

	/**
	 * Fills one slot from what is already available. If the picture already shows, it only asks
	 * the handler to refresh the star, and only for the on-screen slot (time 0). Otherwise it
	 * tries readImage: a hit is shown at once, while a miss posts a null SHOW_IMAGE and schedules
	 * a download after time milliseconds.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;

		// Whether the picture is already shown, read on the UI thread when the task is created.
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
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
				Bitmap bm = DalvonixTools.readImage(context, url);
				if (bm == null) {
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					// 显示
					handlerShowImage(page, position, bm);
				}
			}

		}
	}

	/**
	 * Pages hold four pictures at positions 0..3, and stepping past 3 moves to position 0 of the
	 * next page. Example: page 2, position 3 gives page 3, position 0.
	 */
	private int nextPage(int page, int position) {
		return position == 3 ? page + 1 : page;
	}

	private int nextPosi(int position) {
		return position == 3 ? 0 : (position + 1);
	}

	/**
	 * Stepping back from position 0 goes to position 3 of the previous page: page 2 position 0
	 * gives page 1 position 3, and page 1 gives page 0, which checkPageFill ignores.
	 */
	private int prevPage(int page, int position) {
		return position == 0 ? page - 1 : page;
	}

	private int prevPosi(int position) {
		return position == 0 ? 3 : position - 1;
	}

	/**
	 * Adds a 320 x 52 dp banner at the bottom centre of the photo layout, converting dp to pixels
	 * with rounding; at density 1.5 that is 480 x 78 px. The config expiry timeout is 1000 * 60 *
	 * 5 = 300000 ms, which is 5 minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(
				R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int newHeightDipi = (int) (52 * DENSITY + 0.5f);
		int newWidthDipi = (int) (320 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				newWidthDipi, newHeightDipi);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Must run after setContentView, since it looks up views from that layout. It makes this
	 * activity the click listener for the favorite, save, share and wallpaper buttons.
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
