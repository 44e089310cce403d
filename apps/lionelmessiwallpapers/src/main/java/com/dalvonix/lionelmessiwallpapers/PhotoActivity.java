/*
 * Shows one wallpaper at a time, full screen, lets the user swipe through a paged list of them,
 * and lets the user favorite, share, save or set the shown image as the wallpaper. Items are
 * addressed by a 1-based page and a position from 0 to 3, and the SinglePictureView keeps three
 * recycled child views, each tagged with its item's page and position: the previous, current and
 * next item. Swipe callbacks retag the children and call checkPageFill, which reads from the
 * remote list cache or the local photo list depending on app.getStatus() and runs FillViewTask on
 * app.tpe. On a miss it posts a delayed message that starts LoadImageThread, and every bitmap
 * reaches its view through imageHandler. The worker tasks share DalvonixApp.runUrls to skip a URL
 * another task is already fetching.
 */
package com.dalvonix.lionelmessiwallpapers;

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
import com.dalvonix.lionelmessiwallpapers.data.DalvonixProp;
import com.dalvonix.lionelmessiwallpapers.data.DalvonixWallpaper;
import com.dalvonix.lionelmessiwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lionelmessiwallpapers.ui.SinglePictureView;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the SinglePictureView's screen-change listener and as the click handler for the
 * buttons registered in initView.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * Used only after a wallpaper is set successfully, to record a click event.
	 */
	GoogleAnalyticsTracker tracker;
	private ImageButton favorite;
	/**
	 * Holds three children once jumpToPage has run: index 0 is the previous item, 1 the shown item
	 * and 2 the next.
	 */
	private SinglePictureView viewGroup;
	private Context context;
	private DalvonixApp app;
	/**
	 * Mirrors the star button; set by toggleFavoriteStatus and by the favorite click, and read to
	 * decide whether a click deletes or saves the favorite.
	 */
	private boolean isfavorite;
	private LinearLayout view_menus;
	/**
	 * Created by onCreateDialog when a task calls showDialog, and kept so the task's onPostExecute
	 * can dismiss it.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		// initView must follow setContentView, because it looks up the buttons in this layout.
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = getIntent().getExtras();
		// The extras give the item to open: its position 0 to 3 within its page, the total page
		// count and the page itself.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// The last page size is the number of local photos modulo 4, with a remainder of 0
			// meaning a full page. For example, 10 photos give 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Remote lists are cached per page, so the last page's size is known only if that page
			// was loaded before; otherwise 1 is assumed until LoadImageListThread fetches the list
			// and sets the real size.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null)
				viewGroup.setLastPageSize(data.size());
			else
				viewGroup.setLastPageSize(1);
			break;
		}
		// Builds the three children and starts loading; the ad is added afterwards to the same
		// root layout.
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds the children from scratch, adding the previous, current and next item in that order
	 * so the shown item sits at index 1 before the view scrolls to it.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * Neighbours wrap across pages, e.g. page 2 position 0 has page 1 position 3 before it and
	 * page 2 position 1 after it; at page 1 position 0 the previous entry becomes page 0, which
	 * checkPageFill skips.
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
	 * Resets a child to the unloaded state for the given item; the tags written here are how the
	 * loaders find the view later. The image and progress bar carry an _off suffix until
	 * onShowImage puts in a bitmap and marks the image _on, so a late result for the view's old
	 * item no longer finds it.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");// state off
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {

	}

	/**
	 * After a forward swipe the old previous view at index 0 is retagged for the new next item and
	 * moved to the end, keeping three children. Loads are staggered: the shown item at once, the
	 * next after 1000 ms, the one behind after 2000 ms; the delays only act on the download path
	 * through willLoadImage.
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
	 * Mirror of scrollToNext: the old next view at index 2 becomes the new previous one at the
	 * front, and the item in the direction of travel is loaded first.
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

	/**
	 * Retags all three existing children in place, current first, and loads them with the same 0,
	 * 1000 and 2000 ms stagger as a swipe.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:"+page +"position:"+position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position),
				nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position),
				prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		// A single tap shows or hides the button bar.
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops items whose page is below 1, as prevPage yields for the first item, then routes by app
	 * status: listing statuses read the remote list cache, favorite and history read the local
	 * photos.
	 */
	void checkPageFill(int page, int position, int time) {
		// 当前部分视图所在的页面id
		if (page > 0 && position >= 0) {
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
	 * Local photos are read per page through createCurrPageData; a position past the end of that
	 * page's list is ignored. The stored path is passed through reDoUrl with the s480 size token
	 * before loading.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+page +"position:"+position);
		List<String> data = app.createCurrPageData(page);
		if(data==null)
			return;
		if (position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * With no cached list for the page, LoadImageListThread fetches the list first and then
	 * schedules the image; with one, the item's fullpic URL goes straight to FillViewTask. A
	 * position past the list's end leaves the slot empty.
	 */
	private void fetchRemote(int page, int position, int time) {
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
	 * Posts WILL_DOWNLOAD_IMAGE after the given delay in ms; the handler rechecks the range when
	 * it arrives, so an item scrolled away in the meantime is not downloaded.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Hands a bitmap, or null for a failed read, to imageHandler so the view is changed on the UI
	 * thread, not on the worker that produced it.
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
	 * Created with the activity on the UI thread, so every view update from the worker tasks
	 * passes through here.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:// 加载图片
				int page = msg.arg1;
				// The delayed message may arrive after several swipes, so pages and items the view
				// reports as out of range are dropped before any download starts.
				if (viewGroup.isOutPageRange(page)) {
					break;
				}
				if (viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					break;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE: // 显示图片
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1,msg.arg2);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Finds the target views by their _off tags, so a view already showing its image, or recycled
	 * for another item, is not found and the result is dropped.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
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
			imageview.setTag(page + "_" + position + "_on");
			// refresh the favorite state if this is the visible image
			String[] tags = ((String) viewGroup.getChildAt(1).getTag())
					.split("_");
			// Child 1 holds the shown item; its tag has the form page_position, e.g. 3_2 gives
			// page 3 position 2.
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if (tagPage == page && tagPosition == position) {
				toggleFavoriteStatus(page,position);
			}
		} else {
			// A null bitmap clears the image but leaves the progress bar as it is.
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Sets the star and isfavorite from whether showPhoto with kind 3, the kind the favorite
	 * button saves, returns any row for the item; it does not flip the current state. For remote
	 * items it first stores the item with savePhoto kind 4 and logs ViewPicture; with no cached
	 * list it returns and leaves the star unchanged.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb()
						.savePhoto(beans.get(posi).fullpic,4);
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

	/**
	 * Moves one item forward, four positions per page, e.g. page 2 position 3 goes to page 3
	 * position 0.
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	/**
	 * Moves one item back, e.g. page 2 position 0 goes to page 1 position 3, and page 1 position 0
	 * goes to page 0.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * Fetches the remote list for a page not yet cached, keyed by app.currURL(page), and stores it
	 * in DalvonixApp.cache for later getCacheData calls. While one request for a list runs, a
	 * second for the same URL returns at once and schedules no image of its own.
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
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				// On the last page the real list size replaces the guess made in onCreate.
				if (page == viewGroup.getPageCount()) {
					viewGroup.setLastPageSize(result.size());
				}
				// The image is scheduled through willLoadImage with the original delay, so the
				// range check on the UI thread still applies.
				if (position < result.size()) {
					willLoadImage(page, position, time);
				}
			}
		}
	};

	/**
	 * Downloads one image with DalvonixTools.cacheImage after FillViewTask found nothing to read,
	 * skipping items outside the load range.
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
			// Checked before the download and again after it, since the user can scroll away while
			// it runs.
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
				// The global index is (page - 1) * 4 + position, e.g. page 3 position 1 is index
				// 9, which needs at least 10 local photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(
						app.createCurrPageData(page).get(position), "s480");
				break;
			}
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			// The URL is marked busy only during the download and removed before the result is
			// checked, so a failed download can be tried again by a later request.
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null) {
				return;
			}
			// A bitmap that will not be shown is recycled at once to free its memory.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				bitmap.recycle();
				return;
			}
			handlerShowImage(page, position, bitmap);
		}
	}

	/**
	 * Fills one slot from what readImage returns for the URL and falls back to a delayed download;
	 * if the slot already shows its image, it refreshes the star instead.
	 */
	class FillViewTask implements Runnable {

		private int page;
		private int position;
		private String url;
		private int time;

		/**
		 * Whether the slot already carried its _on tag when the task was created.
		 */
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
				// image already shown; only refresh the favorite state
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				// On a null result the slot is cleared and a download is scheduled with this
				// task's delay.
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

	@Override
	public void onClick(View v) {
		// Each action works on the item the view reports through getCurrPage and getPosition.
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
			// The URL is the favorite's key in the database, so it must match what
			// toggleFavoriteStatus looks up: fullpic for remote items and the local path without
			// size rewriting for favorite and history.
			String url = ""; 
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
				viewGroup.getPosition());
				break;
			}
			// A failed delete leaves the star on; UnFavPicture is logged whether or not the delete
			// worked.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture",url);
			} else {
				// The star, isfavorite and the toast follow savePhoto's result, and FavPicture is
				// logged either way.
				if (app.getDb().savePhoto( url,
						3)) {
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

	/**
	 * Shares the shown image as a file: reads the bitmap, writes a copy to the SD card and sends
	 * ACTION_SEND with a file URI and the subject and text from the app properties. It stops
	 * silently when no properties are loaded, and shows change_one when the item or its bitmap is
	 * missing.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null)
			return;
		String path = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
					.getCurrPage());
			if (data == null || viewGroup.getPosition() >= data.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			path = data.get(viewGroup.getPosition()).fullpic;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data2 = app.createCurrPageData(viewGroup
					.getCurrPage());
			if (data2 == null || viewGroup.getPosition() >= data2.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			// Local photos are shared at the s480 size fetchLocal displays; remote items use
			// fullpic as it is.
			path = StringUtil.reDoUrl(data2.get(viewGroup.getPosition()), "s480");
			break;
		}

		Bitmap bitmap = DalvonixTools.readImage(this, path);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}
		path = DalvonixTools.writeBitmap2SDCard(bitmap);
		// writeBitmap2SDCard gives a file path, so the file scheme is added to build a URI the
		// receiving app can open.
		path = "file://" + path;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				prop.getShare_app_description());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	/**
	 * Saves the shown image to external storage and registers it with the MediaStore. The result
	 * code drives onPostExecute: 0 for no usable item or bitmap, 1 for unmounted storage, 2 for
	 * success.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(SAVETOSDCARD_DIALOG);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data1 = app.getCacheData(viewGroup
						.getCurrPage());
				if (data1 == null || viewGroup.getPosition() >= data1.size()) {
					return 0;
				}
				path = data1.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data2 == null || viewGroup.getPosition() >= data2.size()) {
					return 0;
				}
				path = data2.get(viewGroup.getPosition());
				break;
			}
			if (StringUtil.isNull(path)) {
				return 0;
			}
			// Fetches the image at the size token s plus the wallpaper's desired minimum width,
			// e.g. s960 for 960, rather than the s480 used for display.
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			// The logged path is the URL after the size token was applied.
			app.getDb().saveOperationLog("SavePicture", path);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The field stays null if showDialog never created the dialog, hence the check.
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
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(
						R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+ DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Sets the shown image as the device wallpaper in the background, at the same width-based size
	 * as SaveToSdCardTask. When no usable item or bitmap is found it publishes progress so the
	 * change_one toast runs on the UI thread, followed by the failure toast in onPostExecute.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null) {
				if (setWallpaperDialog.isShowing())
					setWallpaperDialog.dismiss();
			}
			if (result)
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			else
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
		}

		@Override
		protected void onPreExecute() {
			showDialog(SETWALLPAPER_DIALOG);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				path = data.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
			}
			// An empty path fails with only the failure toast, without change_one.
			if (StringUtil.isNull(path)) {
				return false;
			}
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			// The bitmap is recycled in finally on success and failure alike; an exception from
			// setWallpaper is logged and the task returns false.
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture",path);
				tracker.trackEvent("Clicks", "Set Wallpapers", path, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				bitmap.recycle();
			}
			return false;
		}

	}

	/**
	 * Dialog ids passed to showDialog by the tasks and matched in onCreateDialog.
	 */
	private static final int SETWALLPAPER_DIALOG = 1;
	private static final int SAVETOSDCARD_DIALOG = 2;

	/**
	 * Called the first time each id is shown; the dialogs are kept in fields so the tasks can
	 * dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SETWALLPAPER_DIALOG:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case SAVETOSDCARD_DIALOG:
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
	 * Writes the bitmap with writeBitmap2SDCard and inserts one MediaStore row for the file; title
	 * and bucket name are both the file name and the bucket id is the path's hashCode. A failed
	 * insert is only logged and the file stays where it was written.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		Uri result = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (result == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}

	/**
	 * Adds the AdWhirl banner at the bottom centre of the root layout, sized 320 by 52
	 * density-independent pixels rounded to whole pixels: at density 1.5 that is 480 by 78.
	 */
	private void initAdView() {
		// 1000 * 60 * 5 ms gives a five-minute config expiry.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Makes this activity the click listener for favorite, save, share and wallpaper, and keeps
	 * the button bar for onSingleTapUp to toggle.
	 */
	private void initView() {
		favorite = ((ImageButton) findViewById(R.id.favorite));
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}

}
