/*
 * Shows one wallpaper at a time in a pager of three views, and offers set-as-wallpaper, save,
 * share and favorite actions on the current picture. Each picture has a page number from 1 and a
 * position from 0 to 3. app.getStatus() decides whether pictures come from cached remote page
 * lists or from the app's local URL lists. FillViewTask on app.tpe fills each slot; when it gets
 * no bitmap, a delayed WILL_DOWNLOAD_IMAGE message on imageHandler queues LoadImageThread to
 * download it. Views are found again through string tags "page_position", where _off and _on mark
 * an ImageView still loading or already showing.
 */
package com.dalvonix.illusionpics;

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
import com.dalvonix.illusionpics.data.DalvonixProp;
import com.dalvonix.illusionpics.data.DalvonixWallpaper;
import com.dalvonix.illusionpics.ui.OnScreenChangeListener;
import com.dalvonix.illusionpics.ui.SinglePictureView;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;
import com.dalvonix.illusionpics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * Holds three children: previous, current and next. scrollToNext and scrollToPrev rotate these
	 * instead of inflating new ones, and onShowImage treats child 1 as the picture on screen.
	 */
	private SinglePictureView viewGroup;

	/**
	 * Mirrors the star icon for the current picture. toggleFavoriteStatus and the favorite click
	 * set it, and that click reads it to choose between delete and save.
	 */
	private boolean isfavorite;

	private Context context;

	private DalvonixApp app;

	/**
	 * Created by onCreateDialog(1) when SetWallpaperTask calls showDialog(1), and kept here so the
	 * task's onPostExecute can dismiss it.
	 */
	ProgressDialog setWallpaperDialog;

	/**
	 * Created by onCreateDialog(2) for SaveToSdCardTask, and kept for dismissal in its
	 * onPostExecute.
	 */
	ProgressDialog saveToSDCardDialog;

	private ImageButton favorite;

	private LinearLayout view_menus;

	GoogleAnalyticsTracker tracker;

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
		Bundle bundle = this.getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);

		// 设置最后一页的数量
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// A remainder of 0 means a full last page, e.g. 8 photos give 4 and 10 give 2.
			int n = app.getLocalPhotos().size();
			viewGroup.setLastPageSize(n % 4 == 0 ? 4
					: n % 4);
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// For remote lists the last page is the one numbered pageCount. If that page's list is
			// not cached yet, the size falls back to 1, and LoadImageListThread corrects it once
			// the page arrives.
			ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
			if (list != null) {
				viewGroup.setLastPageSize(list.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds the pager around one picture. It clears every child, adds the previous, current and
	 * next slots through addChild, then lets the pager move to the picture. The new slots start
	 * with _off tags and no bitmap, and nothing in this method starts a load.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * 被添加到ViewGroup中的时候 分别添加，上一张(page,posi)、正常（page,posi）、下一张(page,posi)
	 * 
	 * @param page
	 * @param posi
	 */
	public void addChild(int page, int posi) {
		// Neighbours wrap across pages. For (2, 0) the slots are (1, 3), (2, 0) and (2, 1). On
		// page 1, position 0, the previous slot is (0, 3), which checkPageFill never loads because
		// the page must be above 0.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));

	}

	public void addViewToViewGroup(int page, int position) {
		View layout = View.inflate(this, R.layout.images_1, null);
		setImageTag(layout, page, position);
		viewGroup.addView(layout);
	}

	/**
	 * view赋tag
	 * 
	 * @param view
	 * @param page
	 * @param position
	 */
	private void setImageTag(View view, int page, int position) {
		// Retagging also clears the old bitmap and shows the spinner, so a reused view never shows
		// its previous picture under the new key. The _off suffix is what onShowImage searches
		// for.
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	public void onScreenChange(int currentScreen, boolean isNext) {

	}

	/**
	 * 切换到下一页
	 */
	public void scrollToNext(int page, int posi) {
		// 获得所有的View，找到第一个View赋上当前页，然后放到最后
		View view = viewGroup.getChildAt(0);
		// page and posi name the picture now in the middle. The old previous view is retagged as
		// the new next: moving to (2, 0) turns the view that held (1, 2) into (2, 1), and the old
		// middle (1, 3) becomes the previous slot unchanged.
		setImageTag(view, nextPage(page, posi), nextPosi(posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2); // 加到第三页
		// Delays of 0, 1000 and 2000 ms request the picture on screen first, then the next, then
		// the previous. The delay only matters when FillViewTask finds nothing and falls back to
		// willLoadImage; time 0 also marks the slot whose star is refreshed.
		checkPageFill(page, posi, 0);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	/**
	 * 切换到上一页
	 */
	public void scrollToPrev(int page, int posi) {
		// 获得所有的View，找到最后一个View赋上当前页，然后放到最前
		View view = viewGroup.getChildAt(2);
		// Mirror of scrollToNext: the old next view becomes the new previous. Moving back to (1,
		// 3) from (2, 0) retags the view that held (2, 1) as (1, 2).
		setImageTag(view, prevPage(page, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, posi, 0);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 2000);
	}

	/**
	 * 快速拉动页面，填充三个，改变变量，并load数据
	 */
	public void quickScreen(int page, int posi) {
		// All three children are retagged in place with no reordering, so this suits a jump of any
		// distance, not just a single step. The same 0, 1000 and 2000 ms order applies.
		AWLog.i("quickScreen...page:" + page + "position:" + posi);
		// 填充当前页
		View currentView = viewGroup.getChildAt(1);
		setImageTag(currentView, page, posi);
		checkPageFill(page, posi, 0);
		// 填充下一页
		View nextView = viewGroup.getChildAt(2);
		setImageTag(nextView, nextPage(page, posi), nextPosi(posi));
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		// 填充前一页
		View prevView = viewGroup.getChildAt(0);
		setImageTag(prevView, prevPage(page, posi), prevPosi(posi));
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent ev, int page) {
		// Toggle the menu bar
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Page numbers start at 1, so page 0 (the neighbour of (1, 0)) and negative positions are
	 * skipped. Remote states look up a cached page list, and local states read
	 * app.createCurrPageData. Any other status loads nothing.
	 */
	void checkPageFill(int page, int posi, int time) {
		if (page > 0 && posi >= 0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				fetchRemote(page, posi, time);
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				fetchLocal(page, posi, time);
				break;
			}
			}
		}
	}

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		// createCurrPageData gives the URLs of one page, so a position past its end, as on a short
		// last page, loads nothing. The "s480" size matches what LoadImageThread and shareBitmap
		// use for local pictures, so all three ask for the same URL.
		List<String> urls = app.createCurrPageData(page);
		if (urls != null && position < urls.size()) {
			String url = urls.get(position);
			url = StringUtil.reDoUrl(url, "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, int time) {
		// 从缓存中拿出来
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no cached list for the page, the list itself is fetched first. LoadImageListThread
		// schedules the image once the list is stored.
		if (beans == null) {
			AWLog.i("no list." + page);
			// 从页面上拿不到数据去下载，只有从远端
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else if (position < beans.size()) {
			AWLog.i("has list." + page);
			String imageUrl = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, imageUrl, time));
		}
	}

	/**
	 * Posts WILL_DOWNLOAD_IMAGE after time ms, with the page in arg1 and the position in arg2. The
	 * handler checks the range again when the message arrives, so a slot that has left the pager's
	 * load range by then is dropped.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message message = imageHandler.obtainMessage();
		message.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		message.arg1 = page;
		message.arg2 = posi;
		imageHandler.sendMessageDelayed(message, time);
	}

	/**
	 * Can be called from worker threads. The bitmap travels in msg.obj, and onShowImage applies it
	 * on the UI thread; a null bitmap clears the slot's image.
	 */
	private void handlerShowImage(int page, int position, Bitmap bitmap) {
		Message message = imageHandler.obtainMessage();
		message.what = DalvonixApp.SHOW_IMAGE;
		message.arg1 = page;
		message.arg2 = position;
		message.obj = bitmap;
		message.sendToTarget();
	}
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {

		// Only views still tagged _off match. A bitmap for a slot that was already filled, or
		// retagged to another key, finds no view and is not shown.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// The _on tag marks the slot as loaded; FillViewTask checks for it before reading
				// the image again.
				imageview.setTag(page + "_" + position + "_on");
				// The middle child's tag "page_position" tells whether this picture is the one on
				// screen, and only then is the star refreshed. For example, a bitmap for (2, 1)
				// arriving while (2, 0) is shown leaves the star as it is.
				View currView = viewGroup.getChildAt(1);
				String viewKey = (String) currView.getTag();
				String[] keys = viewKey.split("_");
				int currentPage = Integer.parseInt(keys[0]);
				int currentPosition = Integer.parseInt(keys[1]);
				if (currentPage == page && currentPosition == position) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Sets the star and isfavorite from whether showPhoto(3, url) returns any rows. In remote
	 * states it first calls savePhoto(url, 4) and logs ViewPicture, so every time the middle
	 * picture is shown a record is added. With no cached list it returns without touching the
	 * star.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				// 新建一个浏览的
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			List<String> urls = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, urls.get(posi));
			break;
		}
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
	 * Created with the activity on the UI thread and bound to its looper, so every view change
	 * requested by the worker tasks passes through these three message kinds.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// 开始加载msg.arg1和msg.arg2的图片
				int page = msg.arg1;
				// Checked here before a worker is used, and checked again inside LoadImageThread,
				// because the pager may move between the two checks.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				// Sent by FillViewTask for an on-screen slot that is already showing, so only the
				// star changes.
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Downloads one slot's picture. It works out the URL the same way as the fetchRemote and
	 * fetchLocal paths. A fetched bitmap is handed to the UI thread only if the slot is still
	 * within the load range.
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
			// 判断posi的页面和当前的一不一致
			if (viewGroup.isOutWillLoadPageRange(page, position)) {

			} else {
				// 下载图片
				String imageurl = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size())
						imageurl = bean.get(position).fullpic;
					break;
				}
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Pages hold four pictures, so (2, 1) is index 5 and needs at least six local
					// URLs.
					if (local == null || (page - 1) * 4 + position >= local.size())
						return;
					List<String> urls = app.createCurrPageData(page);
					imageurl = StringUtil.reDoUrl(urls.get(position), "s480");
					break;
				}
				}
				// runUrls is shared by the app's loaders. The URL is added before the fetch and
				// removed after it, so a request for the same picture made during that time is
				// skipped rather than fetched twice.
				if (!DalvonixApp.runUrls.contains(imageurl)) {
					DalvonixApp.runUrls.add(imageurl);
					Bitmap bitmap = DalvonixTools.cacheImage(context, imageurl);
					DalvonixApp.runUrls.remove(imageurl);
					if (bitmap != null) {
						// 已离开加载范围的图片直接回收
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
	 * Fetches the picture list for one remote page from app.currURL(page) and stores it in
	 * DalvonixApp.cache under that URL. An empty or failed list is not stored, so the next
	 * checkPageFill for that page starts the fetch again.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;
		private int position;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url= app.currURL(page);
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> beans=DataCenter.GetImageList(url);
				//去除当前的url
				DalvonixApp.runUrls.remove(url);
				if (beans != null && beans.size() > 0) {
					// 储存数据列表到cache
					DalvonixApp.cache.put(url, beans);
					// When the fetched page is the last one, its real size replaces the fallback
					// of 1 that onCreate may have set.
					if (page == viewGroup.getPageCount()) {
						// 设置最后一页的数量
						viewGroup.setLastPageSize(beans.size());
					}
					// The image is scheduled only if the position exists on this page. For
					// example, position 3 on a last page of two pictures loads nothing.
					if (position < beans.size()) {
						willLoadImage(page, position, time);
					}
				} 
			}
		}
	}
	/**
	 * Tries one slot with DalvonixTools.readImage before any download. A slot already tagged _on
	 * is not read again; if it is the picture on screen (time 0), only its star is refreshed. A
	 * null read clears the slot and schedules a delayed download.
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
			// Built on the UI thread, so the view tree is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			if (shown) {
				// 向msg发送当前的page，posi
				if (time == 0) {
					Message message = imageHandler.obtainMessage();
					message.arg1 = page;
					message.arg2 = position;
					message.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					message.sendToTarget();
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
	 * Sets the current picture as the system wallpaper. The URL comes from viewGroup's current
	 * page and position, and its size token becomes "s" plus the desired wallpaper width (960
	 * gives "s960") before DalvonixTools.cacheImage fetches it. publishProgress(0) only shows the
	 * change_one toast on the UI thread.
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
		protected Boolean doInBackground(Integer... params) {
			String imageUrl = "";
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> urls = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (urls != null && viewGroup.getPosition() < urls.size()) {
					imageUrl = urls.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					imageUrl = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			// An empty URL returns false without the toast that the other failure paths show.
			if (StringUtil.isNull(imageUrl)) {
				return false;
			} else {
				imageUrl = StringUtil.reDoUrl(imageUrl, "s" +
						getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, imageUrl);
				if (bitmap == null) {
					publishProgress(0);
					return false;
				} else {
					try {
						setWallpaper(bitmap);
						app.getDb().saveOperationLog("SetPicture", imageUrl);
						tracker.trackEvent("Clicks", "Set Wallpapers", imageUrl,
								-1);
						return true;
					} catch (Exception e) {
						AWLog.e(e.getMessage());
						return false;
					} finally {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		}

	}

	/**
	 * Saves the current picture to external storage and registers it with MediaStore.
	 * doInBackground returns a code, 0, 1 or 2, that onPostExecute turns into a toast or a dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Checked before any download, so nothing is fetched when storage is not mounted.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1; // sdcard打不开
			}
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					url = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> urls = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (urls != null && viewGroup.getPosition() < urls.size()) {
					url = urls.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			}
			}
			if (StringUtil.isNull(url)) {
				return 0;
			} else {
				// Uses the same wallpaper-width size token as SetWallpaperTask.
				url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth()); 
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bitmap == null) {
					return 0;
				} else {
					saveImageAndThumbnails(bitmap);
					bitmap.recycle();
					bitmap = null;
					app.getDb().saveOperationLog("SavePicture", url);
					return 2;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0: // 加载图片失败
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1: // SDCard 未加载
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2: // 保存成功
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}
	private void shareBitmap(){
		DalvonixProp prop = app.getProp();
		if( prop != null){
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					url = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> urls = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (urls != null && viewGroup.getPosition() < urls.size()) {
					url = StringUtil.reDoUrl(urls.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}
			}
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if(bitmap == null){
				DalvonixTools.tolMessage(this, R.string.change_one);
			}else{
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			} 
		}
	}

	/* 当dialog first出现的时候 ，取得dialog的id次 */
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the showDialog calls in the two tasks' onPreExecute. Each dialog is
		// kept in a field so its task can dismiss it; any other id gives null.
		Dialog pd = null;
		switch (id) {
		// 设置壁纸的ProgressDialog
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			pd = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			pd = saveToSDCardDialog;
			break;
		}
		return pd;
	}

	/**
	 * Writes the bitmap with DalvonixTools.writeBitmap2SDCard and inserts a MediaStore row for the
	 * returned path. The bucket id is the path's hash code, and the title and bucket name are the
	 * file name.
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
		ContentResolver cr = getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * Positions run from 0 to 3 on each page: after (1, 3) comes (2, 0), and prevPage with
	 * prevPosi goes back from (2, 0) to (1, 3). No upper page limit is applied here.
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
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				// A remote picture whose list is not loaded shows change_one and changes nothing.
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> urls = app.createCurrPageData(viewGroup
						.getCurrPage());
				url = urls.get(viewGroup.getPosition());
				break;
			}
			}
			// isfavorite decides the action: a favorite is deleted under "3", and anything else is
			// saved under 3. The star follows the result of the database call, so a failed delete
			// leaves it on. The action is logged either way.
			if (isfavorite) {
				// 删除
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				// 操作记录   取消标记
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
				// 操作记录  添加标记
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

	private void initAdView() {
		// 1000 * 60 * 5 ms is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// convert dp value to pixels
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320 by 52 dp to pixels, rounding by adding 0.5 before truncating; at density
		// 1.5 that gives 480 by 78.
		int width_dp = (int) (320 * DENSITY + 0.5f);
		int height_dp = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width_dp, height_dp);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Runs in onCreate right after setContentView. It binds favorite and view_menus, which the
	 * click and star-refresh paths use.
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
