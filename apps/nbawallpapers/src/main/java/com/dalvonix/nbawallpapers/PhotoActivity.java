/*
 * Shows one wallpaper at a time in a swipeable pager that jumpToPage fills with three child views
 * (previous, current and next), and each swipe recycles the outermost one. Items are addressed by
 * a page number starting at 1 and a position from 0 to 3 inside that page. The status reported by
 * DalvonixApp decides whether a page's URLs come from cached remote lists or from local photo
 * lists. Image loads run on the app's thread pool, and their results come back to the main thread
 * through imageHandler, which puts bitmaps into views found by string tags and refreshes the
 * favorite star. The menu buttons set the wallpaper, save the image to external storage, share it,
 * or toggle a favorite, always for the item currently shown.
 */
package com.dalvonix.nbawallpapers;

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
import com.dalvonix.nbawallpapers.data.DalvonixProp;
import com.dalvonix.nbawallpapers.data.DalvonixWallpaper;
import com.dalvonix.nbawallpapers.ui.OnScreenChangeListener;
import com.dalvonix.nbawallpapers.ui.SinglePictureView;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;
import com.dalvonix.nbawallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 显示大图
 *
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {

	private DalvonixApp app;
	private SinglePictureView viewGroup;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private ImageButton favorite;
	private LinearLayout view_menus;
	/**
	 * Mirrors the star on the favorite button, and decides whether a tap on it deletes the current
	 * item or saves it.
	 */
	private boolean isfavorite;
	/**
	 * Same object as this; the inner tasks and runnables use it for toasts and image reads.
	 */
	private Context context;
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
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			// For remote lists, the last page's size comes from its cached list. When that list is
			// not cached yet, 1 is used, and LoadImageListThread corrects it once the list
			// arrives.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null)
				viewGroup.setLastPageSize(data.size());
			else
				viewGroup.setLastPageSize(1);
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Always 1..4, from the number of local photos: e.g. 10 -> 2, 8 -> 4.
			int photoCount = app.getLocalPhotos().size();
			viewGroup.setLastPageSize(photoCount % 4 == 0 ? 4 : photoCount % 4);
			break;
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds the pager around one item. The old children are removed before the three new ones
	 * are added, so the child indices 0, 1 and 2 always mean previous, current and next.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	public void addChild(int page, int posi) {
		// Adds the views in the order previous, current, next; the scroll methods and onShowImage
		// rely on that order. Neighbours wrap into the adjacent page: for example, page 2 position
		// 3 has page 3 position 0 as its next.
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
	 * Resets a recycled child for a new item. Page 2 position 1 gives the child tag "2_1", the
	 * image tag "2_1_off" (kept until a bitmap is shown) and the progress bar tag "pb_2_1_off".
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		// Clearing the old bitmap keeps the previous item from showing while the new one loads.
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {

	}

	/**
	 * 向后滑屏：把最前面的视图移到最后，并设为下一张图
	 */
	@Override
	public void scrollToNext(int page, int position) {
		// page and position are the new current item. Child 0 was the old previous and is now two
		// steps behind, so it becomes the new next at index 2.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Delays of 0, 1000 and 2000 ms order the downloads: the current item first, then the one
		// ahead, then the one behind.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * 向前滑屏：把最后面的视图移到最前，并设为上一张图
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		// Mirror of scrollToNext: child 2 was the old next and becomes the new previous at index
		// 0.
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
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		// Retags all three children in place, without moving them, for a jump to any item.
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * Runs on the pool. If the item's image already has its "_on" tag, it only refreshes the star,
	 * and only for the current item (time 0). Otherwise it tries readImage and, if that gives
	 * nothing, clears the view and schedules a download after time ms.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;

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
			if (imageView != null) {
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
					// A SHOW_IMAGE message with a null bitmap clears the image view while the
					// download is pending.
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * 在滑屏到前一页或后一页后，判断前后页面是否已经有图片
	 */
	void checkPageFill(int page, int position, int time) {
		// Pages start at 1, so the previous item of page 1 position 0 (page 0) is skipped here.
		if (page <= 0 || position < 0)
			return;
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

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		// createCurrPageData gives the local URLs of one page; the "s480" variant of each URL is
		// used for display.
		List<String> data = app.createCurrPageData(page);
		if (data == null)
			return;
		if (position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, int time) {
		// If the page's list is not cached, the list is fetched first and the image load is queued
		// after it. Positions past the end of the list are ignored.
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

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		// A tap on the picture shows the button bar or hides it.
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else
			view_menus.setVisibility(View.GONE);
	}

	/**
	 * Created during activity construction on the main thread, so it handles messages there; image
	 * and star updates from pool threads go through it.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				int position = msg.arg2;
				// The delayed message may arrive after the user has swiped away; in that case
				// nothing is loaded.
				if (viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, position))
					;
				else
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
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

	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Checked again on the pool thread, because time has passed while the task waited in
			// the queue.
			if (viewGroup.isOutWillLoadPageRange(page, position))
				return;
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size())
					url = bean.get(position).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Local items are indexed as (page - 1) * 4 + position. For example, page 3
				// position 1 is index 9, which needs at least 10 photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
				break;
			}
			// runUrls holds the URLs being fetched, so the same download is not started twice. The
			// URL is removed when cacheImage returns, whether or not it gave a bitmap.
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null)
				return;
			//本地加载时，前一个可能快速滑屏滑走，因此本地加载时，要判断这图是否需要显示，不需要则回收掉
			if (viewGroup.isOutWillLoadPageRange(page, position))
				bitmap.recycle();
			else
				handlerShowImage(page, position, bitmap);
		}
	}

	/**
	 * Fetches one page's wallpaper list on the pool and stores it in DalvonixApp.cache under that
	 * page's list URL. It then queues the image load for the wanted position.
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
			if (DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// An empty or failed result is not cached, so a later checkPageFill for this page
			// fetches the list again.
			if (result == null || result.size() <= 0)
				return;
			DalvonixApp.cache.put(url, result);
			// Only the last page can hold fewer than four items, so only that page updates the
			// pager's last page size.
			if (page == viewGroup.getPageCount())
				viewGroup.setLastPageSize(result.size());
			if (position < result.size())
				willLoadImage(page, position, time);
		}
	}

	/**
	 * Bitmaps decoded on pool threads are handed to the main thread here, because views are
	 * changed only there.
	 */
	private void handlerShowImage(int page, int position, Bitmap bitmap) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = bitmap;
		msg.sendToTarget();
	}

	/**
	 * time is the delay in ms: 0 for the current item, 1000 for the next, 2000 for the previous,
	 * as passed by the scroll methods.
	 */
	private void willLoadImage(final int page, final int posi, final int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		// The "_off" tags find a view only if it is still waiting for this exact item. If the
		// child was recycled for another item in the meantime, nothing is shown.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview == null || pbview == null)
			return;
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// The "_on" tag lets FillViewTask see later that this image is already loaded.
			imageview.setTag(page + "_" + position + "_on");
			// Child 1 is the one on screen. Its tag, for example "3_2", is split to check whether
			// this image is the current item before the star is refreshed.
			String[] tags = ((String) viewGroup.getChildAt(1).getTag()).split("_");
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if (tagPage == page && tagPosition == position) {//收藏按钮
				toggleFavoriteStatus(page, position);
			}
		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Sets the star from the database rather than flipping it. For remote statuses it first
	 * records the viewed item with type 4 and logs ViewPicture. The item then counts as a favorite
	 * when showPhoto finds any entry of type 3 for its URL; 3 is the type the favorite button
	 * saves with.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans == null)
				return;
			app.getDb().savePhoto(beans.get(posi).fullpic, 4);
			app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
			locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
		}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		if (locadata == null || locadata.size() <= 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper: {
			SetWallpaperTask task = new SetWallpaperTask();
			task.execute(0);
			break;
		}
		case R.id.save: {
			SaveToSdCardTask task = new SaveToSdCardTask();
			task.execute(0);
			break;
		}
		case R.id.share: {
			shareBitmap();
			break;
		}
		case R.id.favorite:
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Acts on the item the pager reports as current. For remote statuses, a missing
				// list or position shows the change_one toast and stops.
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
			if (isfavorite) {
				// The star follows the database result, so it stays on if the delete fails.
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
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * Writes the current item's bitmap to external storage and hands it to another app through
	 * ACTION_SEND, with the share title and text from DalvonixProp. Remote items use fullpic;
	 * local items use the "s480" variant.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null)
			return;
		String url = null;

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
			List<String> data1 = app.createCurrPageData(viewGroup.getCurrPage());
			if (data1 == null || viewGroup.getPosition() >= data1.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			url = StringUtil.reDoUrl(data1.get(viewGroup.getPosition()), "s480");
			break;
		}

		Bitmap bitmap = DalvonixTools.readImage(this, url);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}
		String path = DalvonixTools.writeBitmap2SDCard(bitmap);
		url = "file://" + path;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());

		Uri uri = Uri.parse(url);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask. The
		// dialogs are kept in fields so that onPostExecute can dismiss them; any other id gives
		// null.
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
	 * Writes the bitmap to external storage and inserts a MediaStore row for the file, so gallery
	 * apps list it; BUCKET_ID is the hashCode of the path.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Shows dialog 1 while it resolves the current item, loads it at a size matching the desired
	 * wallpaper width, and sets it as the wallpaper. The Boolean result tells whether that worked.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result)
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			else
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// doInBackground calls publishProgress to get the change_one toast shown, because this
			// method runs on the UI thread.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
			}
			// An empty URL fails without the toast, unlike the other failures.
			if (StringUtil.isNull(url))
				return false;
			// The size token follows the desired width: for example, a width of 960 gives "s960".
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Recycled in every case, including when setWallpaper throws, since the bitmap is
				// not used afterwards.
				bitmap.recycle();
			}
			return true;
		}

	}

	/**
	 * Result codes are 1 when external storage is not mounted, 0 when there is no item or image,
	 * and 2 when the file was saved and logged. onPostExecute turns each code into a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Checked first, so nothing is downloaded when there is no storage to write to.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					return 0;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data1 = app.createCurrPageData(viewGroup.getCurrPage());
				if (data1 == null || viewGroup.getPosition() >= data1.size()) {
					return 0;
				}
				url = data1.get(viewGroup.getPosition());
				break;
			// Any other status leaves url null, and the isNull check below handles it.
			default:
				break;
			}
			if (StringUtil.isNull(url)) {
				return 0;
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				return 0;
			} else {
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", url);
				return 2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing())
				saveToSDCardDialog.dismiss();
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
	 * Pages hold four items at positions 0 to 3. The next of page 2 position 3 is page 3 position
	 * 0, and the previous of page 3 position 0 is page 2 position 3.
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

	private void initAdView() {
		// The ad configuration expires after 1000 * 60 * 5 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320 by 52 dp banner to pixels. At density 1.5 the width is 320 * 1.5 + 0.5 =
		// 480.5, truncated to 480, and the height is 78.5, truncated to 78.
		final int WIDTH = (int) (320 * DENSITY + 0.5F);
		final int HEIGHT = (int) (52 * DENSITY + 0.5F);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Must run after setContentView, because it looks up views in that layout. onCreate calls it
	 * before setting up the pager.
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
