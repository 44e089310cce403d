/*
 * Shows wallpaper photos full screen one at a time and lets the user set, save, share or favorite
 * the one in view. Items come in pages of four (positions 0 to 3), from remote listings or from
 * local lists, depending on the app status. A SinglePictureView always holds three children: the
 * previous, current and next item. Each swipe moves one child to the other end and retags it for
 * its new item. Image loading runs on app.tpe: FillViewTask tries readImage, and if that gives
 * nothing, a delayed LoadImageThread downloads the image. Results go back through imageHandler to
 * the UI thread, matched by view tags.
 */
package com.dalvonix.creativewallpapers;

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
import com.dalvonix.creativewallpapers.data.DalvonixProp;
import com.dalvonix.creativewallpapers.data.DalvonixWallpaper;
import com.dalvonix.creativewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.creativewallpapers.ui.SinglePictureView;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;
import com.dalvonix.creativewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,View.OnClickListener {
	private DalvonixApp app;
	private Context context;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon. toggleFavoriteStatus and the favorite click set it, and the favorite
	 * click reads it to decide between delete and save.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;
	/**
	 * Both dialogs are built in onCreateDialog and kept here so the tasks' onPostExecute can
	 * dismiss them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private final static int DIALOG_SETWALL = 1;
	private final static int DIALOG_SAVETOSDCARD = 2;
	private LinearLayout view_menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		// initView needs the layout set just above, or its findViewById calls return null.
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		// position is the 0 to 3 slot within currPage, and pages are counted from 1, as
		// checkPageFill and LoadImageThread assume.
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);
		// statuses 1, 2 and 5 show remote lists; 3 and 4 show local ones
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> cachedata = app.getCacheData(pageCount);
			if (cachedata != null) {
				viewGroup.setLastPageSize(cachedata.size());
			} else {
				// The remote list for the last page may not be fetched yet, so 1 is a placeholder.
				// LoadImageListThread sets the real size once that page's list arrives.
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists hold four items per page, so the last page has the remainder of four, or
			// a full four when the remainder is 0. For example, 10 local photos give 2 and 8
			// give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		default:
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	private SinglePictureView viewGroup;

	/**
	 * Clears the group and adds the previous, current and next children in that order, so child
	 * indexes 0, 1 and 2 match them, as the scroll callbacks and onShowImage expect.
	 */
	void jumpToPage(int currPage, int jumpPosi) {
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(jumpPosi);
		viewGroup.removeAllViews();
		addChild(currPage, jumpPosi);
		viewGroup.jumpToScreen(currPage, jumpPosi);
	}

	/**
	 * Neighbours cross page edges. For page 2 position 0, the previous slot is page 1 position 3.
	 * For page 1 position 0 it is page 0, which checkPageFill never fills.
	 */
	public void addChild(int currPage, int posi) {
		addViewToViewGroup(prevPage(currPage, posi), prevPosi(posi));
		addViewToViewGroup(currPage, posi);
		addViewToViewGroup(nextPage(currPage, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int currpage, int position) {
		View item = View.inflate(this, R.layout.images_1, null);
		setImageTag(item, currpage, position);
		viewGroup.addView(item);
	}

	/**
	 * Resets a child to its loading look and tags it for page and position, for example "2_3",
	 * "2_3_off" and "pb_2_3_off". The "_off" tags let onShowImage find the views. Because a
	 * recycled child gets new tags, a late result for its old slot finds no view and is dropped.
	 */
	private void setImageTag(View item, int page, int position) {
		item.setTag(page + "_" + position);
		ImageView img = (ImageView) item.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) item.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(ProgressBar.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentPage, boolean bo) {
	}

	/**
	 * The group has moved forward and currPage/currPosi are the new current item. The old previous
	 * child (index 0) becomes the new next child at index 2. Fills are staggered 0, 1000 and 2000
	 * ms for current, next and previous; the delay only applies when a download is needed.
	 */
	@Override
	public void scrollToNext(int currPage, int currPosi) {
		View item = viewGroup.getChildAt(0);
		setImageTag(item, nextPage(currPage, currPosi), nextPosi(currPosi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(item, 2);
		checkPageFill(currPage, currPosi, 0);
		checkPageFill(nextPage(currPage, currPosi), nextPosi(currPosi), 1000);
		checkPageFill(prevPage(currPage, currPosi), prevPosi(currPosi), 2000);
	}

	/**
	 * Mirror of scrollToNext: the old next child (index 2) becomes the new previous child at index
	 * 0, and the previous side gets the 1000 ms delay.
	 */
	@Override
	public void scrollToPrev(int currPage, int currPosi) {
		View item = viewGroup.getChildAt(2);
		setImageTag(item, prevPage(currPage, currPosi), prevPosi(currPosi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(item, 0);
		checkPageFill(currPage, currPosi, 0);
		checkPageFill(prevPage(currPage, currPosi), prevPosi(currPosi), 1000);
		checkPageFill(nextPage(currPage, currPosi), nextPosi(currPosi), 2000);
	}

	/**
	 * Retags all three children in place instead of rotating one, then requests fills in the same
	 * 0, 1000, 2000 ms order.
	 */
	@Override
	public void quickScreen(int currPage, int currPosi) {
		AWLog.i("quickScreen...page:" + currPage + "position:" + currPosi);
		setImageTag(viewGroup.getChildAt(1), currPage, currPosi);
		checkPageFill(currPage, currPosi, 0);
		setImageTag(viewGroup.getChildAt(2),nextPage(currPage, currPosi), nextPosi(currPosi));
		checkPageFill(nextPage(currPage, currPosi), nextPosi(currPosi), 1000);
		setImageTag(viewGroup.getChildAt(0),prevPage(currPage, currPosi), prevPosi(currPosi));
		checkPageFill(prevPage(currPage, currPosi), prevPosi(currPosi), 2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e, int currPage) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		}else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * page > 0 skips the slot before page 1. Positions past a short last page are filtered later
	 * by the list-size checks in fetchLocal and fetchRemote.
	 */
	void checkPageFill(int page, int posi, int time) {
		if (page > 0 && posi >= 0) {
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
			default:
				break;
			}
		}
	}

	private void fetchLocal(int page, int posi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		// Positions beyond this page's local list, such as slot 3 on a last page of two, are
		// skipped silently.
		List<String> urlDatas = app.createCurrPageData(page);
		if (urlDatas != null && posi < urlDatas.size()) {
			String fullUrl = StringUtil.reDoUrl(urlDatas.get(posi), "s480");
			app.tpe.execute(new FillViewTask(page, posi, fullUrl, time));
		}
	}

	/**
	 * With no cached list for the page, LoadImageListThread fetches it and then schedules the
	 * image itself. A cached list shorter than posi leaves the slot as a placeholder.
	 */
	private void fetchRemote(int page, int posi, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, time));
		} else if (posi < beans.size()) {
			AWLog.i("has list." + page);
			String fullUrl = beans.get(posi).fullpic;
			app.tpe.execute(new FillViewTask(page, posi, fullUrl, time));
		}
	}

	/**
	 * This goes through the handler so the load is delayed by time milliseconds. The range is
	 * then checked again when the message runs.
	 */
	private void willLoadImage(int page, int position, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		// sendMessageDelayed with time 0 queues the message at once. The 1000 and 2000 ms cases
		// give the user time to scroll on before a download starts.
		imageHandler.sendMessageDelayed(msg, time);
	}

	private void handlerShowImage(int page, int position, Bitmap bitmap) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = bitmap;
		msg.sendToTarget();
	}

	/**
	 * Created with the activity on the UI thread, so every message runs there. This is the only
	 * path the background runnables use to touch views.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: // load image
				int msgpage = msg.arg1;
				int msgposition = msg.arg2;
				// Drops download requests whose slot is no longer within the group's range, so
				// fast scrolling does not download images already scrolled past.
				if (viewGroup.isOutPageRange(msgpage) || viewGroup.isOutWillLoadPageRange(msgpage, msgposition)) {
					break;
				}
				app.tpe.execute(new LoadImageThread(msgpage, msgposition));
				break;
			case DalvonixApp.SHOW_IMAGE: // show image
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE: // refresh favorite status
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only views still tagged "_off" for this page and position are found. A retagged or already
	 * shown slot makes this a no-op. On success the image is tagged "_on", and if it is the center
	 * child (tag "3_2" splits into page 3 position 2), the star is refreshed.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + posi + "_off");
		if (imageview == null || pbview == null)
			return;
		if (bitmap != null) {
			pbview.setVisibility(ProgressBar.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + posi + "_on");
			String tag = (String) viewGroup.getChildAt(1).getTag();
			String tarray[] = tag.split("_");
			int centerpage = Integer.parseInt(tarray[0]);
			int centerposi = Integer.parseInt(tarray[1]);
			if (centerpage == page && centerposi == posi) {
				toggleFavoriteStatus(page, posi);
			}
		} else {
			// A null bitmap clears the image but leaves the progress bar showing while the
			// download is pending.
			imageview.setImageBitmap(null);
		}
	}

	// 收藏状态切换
	private void toggleFavoriteStatus(int page, int posi) {
		// Reads stored state; it does not flip it. For remote lists each call also saves the URL
		// with type 4 and logs "ViewPicture". The star is on when any type 3 row exists for the
		// URL, the same type the favorite button saves and deletes. If the remote list is not
		// cached, it returns and leaves the star as it was.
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
	 * Downloads one image with DalvonixTools.cacheImage. The range is checked before the download
	 * and again after it. A bitmap whose slot has scrolled away is recycled and never shown.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				return;
			}
			String fullPageUrl = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					fullPageUrl = bean.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// Local index is (page - 1) * 4 + position. Page 3 position 1 gives 9, which is
				// out of range when only nine photos remain.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> urldatas = app.createCurrPageData(page);
				fullPageUrl = StringUtil.reDoUrl(urldatas.get(position), "s480");
				break;
			default:
				break;
			}
			// runUrls is shared with LoadImageListThread. While a URL is being fetched, a second
			// request for it returns without showing anything.
			if (DalvonixApp.runUrls.contains(fullPageUrl)) {
			} else {
				DalvonixApp.runUrls.add(fullPageUrl);
				Bitmap bitmap = DalvonixTools.cacheImage(context, fullPageUrl);
				DalvonixApp.runUrls.remove(fullPageUrl);
				if (bitmap != null) {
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
	 * Cheap first step of a fill. It tries DalvonixTools.readImage, and only a null result falls
	 * back to the delayed download in LoadImageThread.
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

		public void run() {
			// An image tagged "_on" is already shown. Only the current item (time 0) asks the
			// handler to refresh the star.
			if (shown) {
				if(time == 0){
					Message m = imageHandler.obtainMessage();
					m.arg1 = page;
					m.arg2 = position;
					m.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					m.sendToTarget();
				}
				return;
			}
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			// When readImage returns nothing, the image is cleared and a LoadImageThread is
			// scheduled after time.
			if (bitmap == null) {
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			} else {
				handlerShowImage(page, position, bitmap);
			}
		}
	}

	/**
	 * Fetches the listing for a remote page from app.currURL(page) and stores it in
	 * DalvonixApp.cache under that URL. If page is the last one, it corrects the placeholder
	 * last-page size from onCreate, then schedules the image load with the original delay. An
	 * empty or null listing caches nothing.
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

		public void run() {
			String url = app.currURL(page);
			if (DalvonixApp.runUrls.contains(url)) {
			} else {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> data = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (data != null && data.size() > 0) {
					DalvonixApp.cache.put(url, data);
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(data.size());
					}
					if (posi < data.size()) {
						willLoadImage(page, posi, time);
					}
				}
			}
		}
	}

	/**
	 * Wallpaper and save run as AsyncTasks, so their downloads stay off the UI thread. Share runs
	 * here directly.
	 */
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
			String fullUrl = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Remote favorites need the page's list to be cached; otherwise the user gets the
				// change_one toast and nothing is stored.
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				fullUrl = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				// The local URL is used unchanged, the same key toggleFavoriteStatus looks up, so
				// the star and the stored row agree.
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				fullUrl = data.get(viewGroup.getPosition());
				break;
			}
			// The icon follows the database result: a failed delete keeps the star on, and a
			// failed save keeps it off. The operation log is written either way.
			if (isfavorite) {
				if (app.getDb().deletePhoto(fullUrl, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", fullUrl);
			} else {
				if (app.getDb().savePhoto(fullUrl, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture", fullUrl);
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
		if (prop != null) {
			String url = null;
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
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if (datas != null && viewGroup.getPosition() < datas.size()) {
					url = StringUtil.reDoUrl(datas.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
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
	 * Called through showDialog the first time each id is shown. Both dialogs are cancelable, so a
	 * task may finish after the user dismissed its dialog, which is why onPostExecute checks
	 * isShowing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case DIALOG_SETWALL:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case DIALOG_SAVETOSDCARD:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		default:
		}
		return dialog;
	}

	/**
	 * Looks up the current item's URL and downloads it sized to the wallpaper width. It returns
	 * true only when setWallpaper succeeds.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result.booleanValue()) {
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			} else {
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_SETWALL);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// publishProgress(0) from doInBackground lands here on the UI thread; it is how a
			// missing item or failed download shows the change_one toast.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			String url = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if (datas != null && viewGroup.getPosition() < datas.size()) {
					url = datas.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}

			// A null or blank URL fails without a toast.
			if (StringUtil.isNull(url))
				return false;
			// The size token comes from the device. A desired minimum width of 960 gives "s960".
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
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Runs on success and on exception alike, so the downloaded bitmap is always
				// recycled once this returns.
				bitmap.recycle();
			}
		}
	}

	/**
	 * Results: 0 means no usable image (toast), 1 means external storage is not mounted (alert), 2
	 * means saved (success toast with the app name).
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_SAVETOSDCARD);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String url = null;
			// Checked first, so an unmounted card reports 1 before any list lookup or download.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if (datas != null && viewGroup.getPosition() < datas.size()) {
					url = datas.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			}
			if (StringUtil.isNull(url))
				return 0;
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null)
				return 0;
			// The bitmap is recycled only after saveImageAndThumbnails has written it.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			bitmap = null;
			app.getDb().saveOperationLog("SavePicture", url);
			return 2;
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
			default:
			}
		}
	}

	/**
	 * Writes the bitmap to external storage, then inserts a MediaStore row pointing at that file
	 * so other apps can list it. BUCKET_ID is the path's hashCode.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, f.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
		ContentResolver cr = getContentResolver();
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			uri.toString();
		}
	}

	/**
	 * Positions run 0 to 3, so only the last slot moves to the next page: nextPage(2, 3) is 3, and
	 * nextPosi(3) returns -1 + 1 = 0.
	 */
	private int nextPage(int page, int posi) {
		if (posi == 3) {
			page++;
		}
		return page;
	}

	private int nextPosi(int posi) {
		if (posi == 3) {
			posi = -1;
		}
		return posi + 1;
	}

	/**
	 * The mirror step: prevPage(2, 0) is 1, and prevPosi(0) returns 4 - 1 = 3.
	 */
	private int prevPage(int page, int posi) {
		if (posi == 0) {
			page--;
		}
		return page;
	}

	private int prevPosi(int posi) {
		if (posi == 0) {
			posi = 4;
		}
		return posi - 1;
	}

	/**
	 * Adds an AdWhirl banner at the bottom center of the photoview layout, with its config cached
	 * for five minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// Calculate the appropriate dimension based on the current density
		float density = getResources().getDisplayMetrics().density;
		// Converts 52 by 320 dp to pixels with rounding. At density 1.5 that is 78.5 cast to 78
		// high and 480.5 cast to 480 wide.
		int height = (int) (52.0f * density + 0.5f);
		int width = (int) (320.0f * density + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Get the view to which you need to add AdWhirlLayout
		RelativeLayout adlayout = (RelativeLayout) findViewById(R.id.photoview);

		// Add AdWhirlLayout
		adlayout.addView(adWhirlLayout, adWhirlLayoutParams);
		adlayout.invalidate();
	}
	
	/**
	 * Wires the favorite, save, share and wallpaper buttons to onClick and keeps the favorite
	 * button and the menu bar for later toggling.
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
