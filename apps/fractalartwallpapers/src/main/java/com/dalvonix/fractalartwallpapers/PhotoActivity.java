/*
 * Shows the pictures of a paged listing one at a time, four to a page, with buttons to favorite,
 * share, save or set the current picture as wallpaper. The SinglePictureView keeps three children
 * in the order previous, current, next. Each swipe reuses the far child for the newly adjacent
 * slot, and checkPageFill then fills all three, passing 0, 1000 and 2000 ms as the delay before
 * any download. Loading runs on app.tpe: FillViewTask shows a cached image or schedules a delayed
 * WILL_DOWNLOAD_IMAGE, which imageHandler turns into a LoadImageThread if the slot is still in
 * range. Images reach their views only through imageHandler on the main thread, and
 * app.getStatus() chooses between server lists and local photo lists throughout.
 */
package com.dalvonix.fractalartwallpapers;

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
import com.dalvonix.fractalartwallpapers.data.DalvonixProp;
import com.dalvonix.fractalartwallpapers.data.DalvonixWallpaper;
import com.dalvonix.fractalartwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.fractalartwallpapers.ui.SinglePictureView;
import com.dalvonix.fractalartwallpapers.util.AWLog;
import com.dalvonix.fractalartwallpapers.util.DalvonixTools;
import com.dalvonix.fractalartwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	private DalvonixApp app;
	private Context context;
	private ImageButton favorite;

	private SinglePictureView viewGroup;
	private LinearLayout view_menus;

	/**
	 * Mirrors the star on the favorite button for the centered picture; set by
	 * toggleFavoriteStatus and the favorite click, and read by the click to choose between delete
	 * and save.
	 */
	private boolean isfavorite;

	/**
	 * SetWallpaperTask reports each wallpaper it sets through this tracker.
	 */
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();

		context = this;
		setContentView(R.layout.photoview);

		// initView binds favorite and view_menus before any picture can load, since
		// toggleFavoriteStatus and onSingleTapUp use them.
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// Statuses 1, 2 and 5 read per-page cached DalvonixWallpaper lists. Statuses 3 and 4 read
		// string lists from createCurrPageData. Other statuses leave the last page size unset.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> aBeans = app.getCacheData(pageCount);
			// With no cached list for the last page yet, one picture is assumed;
			// LoadImageListThread replaces this once that page's list arrives.
			if (aBeans != null) {
				viewGroup.setLastPageSize(aBeans.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Sized from the local photos: 10 photos give a last page size of 2, and 8 give 4, never 0.
			viewGroup
					.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : (app.getLocalPhotos().size() % 4));
			break;
		}

		// Builds the slots around the picture named by the currPage and position extras.
		jumpToPage(currPage, position);

		// AdWhirl
		initAdView();
	}

	/**
	 * removeAllViews drops any earlier slots, so the view group holds exactly the three that
	 * addChild adds.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}
	/**
	 * Child 0 is previous, 1 current and 2 next, an order that scrollToNext, scrollToPrev,
	 * quickScreen and onShowImage all rely on. For page 1 position 0 the previous slot is tagged
	 * page 0, which checkPageFill never fills.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int posi) {
		View view = View.inflate(PhotoActivity.this, R.layout.images_1, null);
		setImageTag(view, page, posi);
		viewGroup.addView(view);
	}

	/**
	 * Resets a slot for reuse: clears its bitmap, marks the image _off and shows the spinner, so
	 * onShowImage can find it by its page_posi tags. The view itself carries page_posi with no
	 * suffix, which onShowImage parses for the centered child.
	 */
	private void setImageTag(View view, int page, int posi) {
		view.setTag(page + "_" + posi);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);

		img.setTag(page + "_" + posi + "_off");

		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + posi + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	public void onScreenChange(int currpage, boolean isRight) {

	}

	/**
	 * Called with the new current slot. The old previous child is retagged for the slot after it
	 * and moved to the end, keeping the order previous, current, next; page 2 position 3 retags it
	 * as page 3 position 0.
	 */
	@Override
	public void scrollToNext(int page, int posi) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, posi), nextPosi(posi));

		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		// The current slot loads with no delay, the new next slot after 1000 ms and the previous
		// one after 2000 ms, so the direction of travel downloads first.
		checkPageFill(page, posi, 0);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	/**
	 * Mirror of scrollToNext: the old next child becomes the new previous; page 3 position 0
	 * retags it as page 2 position 3.
	 */
	@Override
	public void scrollToPrev(int page, int posi) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, posi, 0);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 2000);
	}

	/**
	 * Retags all three children in place without moving them, then fills current, next and
	 * previous with delays 0, 1000 and 2000 ms.
	 */
	@Override
	public void quickScreen(int page, int posi) {
		AWLog.i("quickScreen..." + "page:" + page + "position:" + posi);
		View view = viewGroup.getChildAt(1);
		setImageTag(view, page, posi);
		checkPageFill(page, posi, 0);
		View viewr = viewGroup.getChildAt(2);
		setImageTag(viewr, nextPage(page, posi), nextPosi(posi));
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		View viewl = viewGroup.getChildAt(0);
		setImageTag(viewl, prevPage(page, posi), prevPosi(posi));
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	/**
	 * Created on the main thread, so every message it handles runs there; the worker tasks post to
	 * it instead of touching views.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap makes onShowImage clear the slot instead of showing it.
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false,
						bitmap);
				break;
			// Checked on delivery, after the delay given to willLoadImage: a slot the user has
			// scrolled away from by then is never downloaded.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				if (viewGroup.isOutPageRange(page)) {
					return;
				}
				if (viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}

		}
	};

	/**
	 * Despite its name this only reads the favorite state: the star is on when the picture has a
	 * type 3 row. For server listings it first records the picture under type 4 and logs
	 * ViewPicture, once for each time a centered picture is shown.
	 */
	@SuppressWarnings("unchecked")
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			// The page's list may not be cached yet; the star is then left as it was.
			if (beans == null) {
				return;
			}
			app.getDb().savePhoto(beans.get(posi).fullpic, 4);
			app.getDb().saveOperationLog("ViewPicture",
					beans.get(posi).fullpic);

			locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> datas = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, datas.get(posi));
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
	 * Page 0 is the slot before page 1 position 0, and a negative position names no picture; both
	 * are skipped. Statuses other than the five listed load nothing.
	 */
	void checkPageFill(int page, int posi, int time) {
		if (page <= 0) {
			return;
		}
		if (posi < 0) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, posi, time);
			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(page, posi, time);
			break;
		}
	}

	/**
	 * Local entries are loaded at their s480 size; positions past the list's end, as on a short
	 * last page, are skipped.
	 */
	private void fetchLocal(int page, int posi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		List<String> datas = app.createCurrPageData(page);
		if (datas == null || posi >= datas.size()) {
			return;
		}
		String url = StringUtil.reDoUrl(datas.get(posi), "s480");
		app.tpe.execute(new FillViewTask(page, posi, url, time));
	}

	/**
	 * Without the page's list cached, LoadImageListThread fetches it and then schedules the
	 * picture; with it, the picture goes straight to FillViewTask. A position past the list's end
	 * loads nothing.
	 */
	private void fetchRemote(int page, int posi, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, time));
		} else {
			if (posi < beans.size()) {
				AWLog.i("has list." + page);
				String url = beans.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, url, time));
			}
		}
	}

	/**
	 * Runs on app.tpe. Shows the picture from the local image cache when readImage finds it, else
	 * blanks the slot and schedules a download after time ms.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int posi;
		private String url;
		private int time;
		private boolean shown;

		public FillViewTask(int page, int posi, String url, int time) {
			this.page = page;
			this.posi = posi;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + posi + "_on") != null;
		}

		@Override
		public void run() {
			if (shown) {
				// already shown: only refresh the favorite state for the current image
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url);
			if (bitmap == null) {
				// The slot stays blank with its spinner, and the download request reaches
				// imageHandler after time ms.
				handlerShowImage(page, posi, null);
				willLoadImage(page, posi, time);
			} else {
				handlerShowImage(page, posi, bitmap);
			}
		}
	}

	/**
	 * For example, a next slot filled with time 1000 reaches the handler a second later, where its
	 * range is checked again before any download starts.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Fetches one page's list from the server on app.tpe, then schedules the requested picture
	 * from it.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int posi;
		private int time;

		public LoadImageListThread(int page, int posi, int time) {
			this.page = page;
			this.posi = posi;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// runUrls is shared across all tasks: a list already being fetched for this URL is not
			// fetched again, and this request ends without scheduling its picture.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			} else {
				DalvonixApp.runUrls.add(url);
			}
			ArrayList<DalvonixWallpaper> imageBeans = DataCenter
					.GetImageList(url);
			// Removed before the result is checked, so a failed or empty fetch can be tried again
			// by a later fill.
			DalvonixApp.runUrls.remove(url);
			if (imageBeans != null && imageBeans.size() > 0) {
				DalvonixApp.cache.put(url, imageBeans);
				// Sets the last page's real size, replacing the value from onCreate.
				if (page == viewGroup.getPageCount()) {
					viewGroup.setLastPageSize(imageBeans.size());
				}
				if (posi < imageBeans.size()) {
					willLoadImage(page, posi, time);
				}
			}

		}
	}

	/**
	 * Downloads one picture into the image cache and posts it for display, checking the slot's
	 * range both before and after the download.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			if (viewGroup.isOutWillLoadPageRange(page, posi)) {
				return;
			}
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && posi < bean.size()) {
					url = bean.get(posi).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// For example, page 3 position 1 is local entry (3 - 1) * 4 + 1 = 9, so with nine
				// local photos nothing loads.
				if (local == null || (page - 1) * 4 + posi >= local.size()) {
					return;
				}
				List<String> datas = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(datas.get(posi), "s480");
				break;
			}

			// The same shared guard as the list fetch: a picture already being downloaded is not
			// downloaded twice at once.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			} else {
				DalvonixApp.runUrls.add(url);
			}
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// The user may have scrolled during the download; a bitmap for a slot that has
				// left the range is recycled instead of shown.
				if (viewGroup.isOutWillLoadPageRange(page, posi)) {
					bitmap.recycle();
					bitmap = null;
					return;
				}
				handlerShowImage(page, posi, bitmap);
			} else {
				return;
			}
		}
	}

	/**
	 * Posts to the main thread, where onShowImage places the bitmap.
	 */
	private void handlerShowImage(int page, int posi, Bitmap obj) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Finds the slot by its _off tags; if the slot was retagged for another picture since the load
	 * began, nothing matches and the bitmap is not shown.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap obj) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (obj != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(obj);
			// With the _on tag, a later FillViewTask for this slot sees it as shown and skips
			// reloading.
			imageview.setTag(page + "_" + posi + "_on");
			// Child 1 is the centered slot; its page_posi tag tells whether this picture is the
			// one on screen, and only then is the star refreshed.
			View v = viewGroup.getChildAt(1);

			String[] tags = ((String) v.getTag()).split("_");
			int page1 = Integer.parseInt(tags[0]);
			int posi1 = Integer.parseInt(tags[1]);
			if (page1 == page && posi1 == posi) {
				toggleFavoriteStatus(page, posi);
			}
		} else {
			imageview.setImageBitmap(null);
		}

	}

	// four images per page, positions 0..3
	private int nextPage(int page, int posi) {
		// Page 2 position 3 is followed by page 3 position 0; other positions stay on the same
		// page.
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	/**
	 * Page 2 position 0 is preceded by page 1 position 3.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * Each action works on the picture at the view group's current page and position.
	 */
	@SuppressWarnings("unchecked")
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
				ArrayList<DalvonixWallpaper> favBeans = app.getCacheData(viewGroup.getCurrPage());
				// A list not yet cached or a position past its end has no picture: the change_one
				// message is shown and nothing else changes.
				if (favBeans == null || viewGroup.getPosition() >= favBeans.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
					return;
				}
				url = favBeans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			default:
				break;
			}

			// If the delete fails the star stays on; the UnFavPicture log entry is written either
			// way.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog(
						"UnFavPicture", url);
			} else {
				// Saved under type 3, the type toggleFavoriteStatus looks up to light the star.
				if (app.getDb().savePhoto(url,
						3)) {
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
				app.getDb().saveOperationLog(
						"FavPicture", url);
			}

			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}
		String url = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
					.getCurrPage());
			if (beans == null || viewGroup.getPosition() >= beans.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			url = beans.get(viewGroup.getPosition()).fullpic;

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> datas = app.createCurrPageData(viewGroup
					.getCurrPage());
			if (datas == null || viewGroup.getPosition() >= datas.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			url = StringUtil.reDoUrl(datas.get(viewGroup.getPosition()), "s480");
			break;
		default:
			url = null;
			break;
		}
		Bitmap b = DalvonixTools.readImage(this, url);
		if (b == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}
		url = DalvonixTools.writeBitmap2SDCard(b);
		url = "file://" + url;
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		intent.setType("image/png");
		startActivity(intent);
	}

	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;

	/**
	 * Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask. The dialogs
	 * are kept in fields so each task's onPostExecute can dismiss the one it showed.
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
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Downloads the current picture at the wallpaper width and sets it. publishProgress(0) only
	 * shows change_one on the main thread just before the task fails.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null) {
				if (setWallpaperDialog.isShowing()) {
					setWallpaperDialog.dismiss();
				}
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

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> datas = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					publishProgress(0);
					return false;
				}
				url = datas.get(viewGroup.getPosition());

			} else {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					publishProgress(0);
					return false;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
			}

			if (StringUtil.isNull(url)) {
				return false;
			}
			// For example, a desired minimum width of 960 asks for the s960 size.
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture",
						url);

				// 记录统计事件

				tracker.trackEvent("Clicks", // Category
						"Set Wallpapers", // Action
						url, // Label
						-1); // Value

				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				// Recycled in finally, after setWallpaper has returned or thrown.
				bitmap.recycle();
				bitmap = null;
			}
			return false;
		}
	}

	/**
	 * The result is a code onPostExecute reads: 0 when no picture could be had, 1 when external
	 * storage is not mounted, 2 when saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Integer... params) {
			// 判断SD卡是否已挂载
			String storageState = Environment.getExternalStorageState();
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				String url = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:

					ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
							.getCurrPage());
					if (beans == null || viewGroup.getPosition() >= beans.size()) {
						return 0;
					}
					url = beans.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> datas = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (datas == null
							|| viewGroup.getPosition() >= datas.size()) {
						return 0;
					}
					url = datas.get(viewGroup.getPosition());
					break;
				default:
					url = null;
					break;
				}
				if (StringUtil.isNull(url)) {
					return 0;
				}
				// Sized like SetWallpaperTask, by the desired wallpaper width.
				url = StringUtil.reDoUrl(url, "s"
						+ getWallpaperDesiredMinimumWidth());

				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url);
				if (bitmap == null) {
					return 0;
				}
				// The bitmap is recycled only after its file has been written and registered.
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				bitmap = null;
				app.getDb().saveOperationLog("SavePicture",
						url);
				return 2;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null) {
				if (saveToSDCardDialog.isShowing()) {
					saveToSDCardDialog.dismiss();
				}
			}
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
				DalvonixTools.tolMessage(context,
						getString(R.string.save_success) + " "
								+ DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Writes the bitmap to the SD card, then inserts a row for it under the external images URI,
	 * with DATA holding the file's absolute path. A failed insert is only logged; the file stays
	 * written.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File fPath = new File(path);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fPath.getName());
		// The bucket id is derived from the file's path.
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, fPath.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, fPath.getAbsolutePath());
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
		if (uri == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}

	private void initAdView() {
		// 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		// 新建一个动态广告视图
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// 320 x 52 dp converted to pixels and rounded: at density 1.5 this gives 480 x 78.
		int mWidth = (int) (320 * DENSITY + 0.5f);
		int mHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				mWidth, mHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout photoview = (RelativeLayout) findViewById(R.id.photoview);

		// 在布局中添加动态广告
		photoview.addView(adWhirlLayout, adWhirlLayoutParams);
		photoview.invalidate();
	}

	private void initView() {
		// favorite is kept in a field because its star image changes as pictures are shown and
		// toggled.
		favorite = (ImageButton) this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}

	@Override
	public void onSingleTapUp(MotionEvent ev, int currentPage) {
		// A single tap shows or hides the menu bar.
		if (view_menus.getVisibility() == View.GONE)
			view_menus.setVisibility(View.VISIBLE);
		else
			view_menus.setVisibility(View.GONE);

	}
}
