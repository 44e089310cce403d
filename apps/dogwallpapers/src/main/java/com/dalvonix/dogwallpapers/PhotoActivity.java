/*
 * Full-screen wallpaper viewer that pages through pictures four to a page, each addressed by a
 * page number and a slot from 0 to 3. SinglePictureView keeps three children (previous, current,
 * next), each tagged "page_posi". On each scroll callback the activity moves the far child to the
 * other end, retags it and asks for its image. Images come from the remote list cache in the
 * launcher, search and category states, and from the local photo list in the favorite and history
 * states. Loading runs on app.tpe, and results return through imageHandler on the UI thread. The
 * menu sets the wallpaper, saves, shares or toggles the favorite record in the app database.
 */
package com.dalvonix.dogwallpapers;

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
import com.dalvonix.dogwallpapers.data.DalvonixProp;
import com.dalvonix.dogwallpapers.data.DalvonixWallpaper;
import com.dalvonix.dogwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.dogwallpapers.ui.SinglePictureView;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;
import com.dalvonix.dogwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives paging callbacks from SinglePictureView and clicks from the menu buttons.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	GoogleAnalyticsTracker tracker;
	private SinglePictureView viewGroup;
	private DalvonixApp app;

	/**
	 * Both dialogs are created in onCreateDialog and kept here so each task's onPostExecute can
	 * dismiss its own.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private Context context;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon; set by toggleFavoriteStatus and by the favorite click, and read by
	 * the click to choose between delete and save.
	 */
	private boolean isfavorite;
	private LinearLayout view_menus;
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
		Bundle bun = getIntent().getExtras();
		// The launching intent must carry these extras; a missing int reads as 0.
		int position = bun.getInt("position");
		int pageCount = bun.getInt("pageCount");
		int currPage = bun.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// The last page may hold fewer than four pictures, and SinglePictureView needs its size to
		// limit paging.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> mylist = app.getCacheData(pageCount);
			// If the last page's list is not cached yet, 1 is a placeholder; LoadImageListThread
			// sets the real size once that page's list arrives.
			if (mylist != null)
				viewGroup.setLastPageSize(mylist.size());
			else
				viewGroup.setLastPageSize(1);
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			// The last page holds the remainder of four, or a full four when the photo count
			// divides evenly. For example, 10 photos give 2 and 8 give 4.
			int n = app.getLocalPhotos().size();
			viewGroup.setLastPageSize(n % 4 == 0 ? 4 : n % 4);
			break;
		}
		}
		// Builds the three-child window before the ad banner is added on top of the layout.
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds the window around a page and slot: clears all children, adds previous, current and
	 * next, then moves the view to that screen.
	 */
	void jumpToPage(int page, int posi) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(posi);
		viewGroup.removeAllViews();
		addChild(page, posi);
		viewGroup.jumpToScreen(page, posi);
	}

	/**
	 * The order fixes the child indexes: 0 is previous, 1 is current and 2 is next. scrollToNext,
	 * scrollToPrev, quickScreen and onShowImage all rely on these indexes. Example: page 2 slot 0
	 * gives (1,3), (2,0), (2,1); from page 1 slot 0 the previous is (0,3), which checkPageFill
	 * ignores.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int posi) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, posi);
		viewGroup.addView(view);
	}

	/**
	 * Resets a child for reuse: it clears the bitmap, shows the spinner and sets tags ending in
	 * "_off" so onShowImage can find the placeholder. The outer "page_posi" tag is what
	 * onShowImage parses from child 1.
	 */
	private void setImageTag(View view, int page, int posi) {
		view.setTag(page + "_" + posi);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + posi + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + posi + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {
	}

	/**
	 * page and posi are the new current picture. The old previous child becomes the new next. The
	 * current image is requested at once, then next and previous 1000 and 2000 ms later, so
	 * downloads of the current image are queued first.
	 */
	@Override
	public void scrollToNext(int page, int posi) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, posi), nextPosi(posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, posi, 0);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	/**
	 * Mirror of scrollToNext: the old next child becomes the new previous, and the staggered
	 * requests go current, previous, next.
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

	@Override
	public void quickScreen(int page, int posi) {
		AWLog.i("quickScreen..." + "page:" + page + "position:" + posi);
		setImageTag(viewGroup.getChildAt(1), page, posi);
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
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Pages start at 1, so page 0, which is the neighbour before the first picture, is skipped.
	 * States other than the five listed request nothing.
	 */
	void checkPageFill(int page, int posi, int delay) {
		if (page > 0 && posi >= 0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				fetchRemote(page, posi, delay);
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				fetchLocal(page, posi, delay);
				break;
			}
			}
		}
	}

	/**
	 * createCurrPageData returns that page's local addresses. A slot past the end, on a short last
	 * page, is ignored. The address is rewritten to the s480 size before the cache read.
	 */
	private void fetchLocal(int page, int posi, int delay) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "page:" + page + "position:"
				+ posi);
		List<String> urls = app.createCurrPageData(page);
		if (urls != null && posi < urls.size()) {
			String url = urls.get(posi);
			url = StringUtil.reDoUrl(url, "s480");
			app.tpe.execute(new FillViewTask(page, posi, url, delay));
		}
	}

	/**
	 * With no cached list for the page, the list is fetched first and that task then schedules the
	 * image; with a list, slots past its end are ignored.
	 */
	private void fetchRemote(int page, int posi, int delay) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, delay));
		} else {
			if (posi < beans.size()) {
				AWLog.i("has list." + page);
				String url = beans.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, url, delay));
			}
		}
	}

	/**
	 * Posts a cached bitmap if readImage finds one. On a miss it posts null so the placeholder
	 * stays empty, and it queues a download after the given delay.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int posi;
		private String url;
		private int delay;
		private boolean shown;

		public FillViewTask(int page, int posi, String url, int delay) {
			this.page = page;
			this.posi = posi;
			this.url = url;
			this.delay = delay;
			// Built on the UI thread (checkPageFill), so the view tree is read there; run() goes on the pool.
			shown = viewGroup.findViewWithTag(page + "_" + posi + "_on") != null;
		}

		public void run() {
			// 可能已经缓在在view中,当前view已显示大图片
			if (shown) {
				// Only checkPageFill calls for the current picture pass delay 0, so only the
				// current picture refreshes the star when it is already shown.
				if(delay==0){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				Bitmap bm = DalvonixTools.readImage(context, url);
				if (bm == null) {
					handlerShowImage(page, posi, null);
					willLoadImage(page, posi, delay);
				} else {
					handlerShowImage(page, posi, bm);
				}
			}
		}

	}

	/**
	 * Fetches one page's picture list, caches it under its address and then schedules the image
	 * for the requested slot.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;
		private int delay;

		public LoadImageListThread(int page, int posi, int delay) {
			this.page = page;
			this.posi = posi;
			this.delay = delay;
		}

		public void run() {
			String url = app.currURL(page);
			// runUrls keeps two tasks from fetching the same address at once; a second request for
			// an address in flight returns without scheduling anything.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				// Removed before the result is checked, so a failed or empty fetch can be retried
				// by a later call.
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// When the fetched page is the last one, its real size replaces the
					// placeholder set in onCreate.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (posi < result.size()) {
						willLoadImage(page, posi, delay);
					}
				}
			}
		}
	}

	/**
	 * Downloads one picture after its delay. The range check is repeated after the download,
	 * because the user may have scrolled away in the meantime.
	 */
	private class LoadImageThread implements Runnable {
		private int page;

		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page, posi)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && posi < bean.size())
						url = bean.get(posi).fullpic;
					break;
				}
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Slot index is (page - 1) * 4 + posi; for example, page 3 slot 2 is index 10
					// and needs at least 11 local photos.
					if (local == null || (page - 1) * 4 + posi >= local.size())
						return;
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							posi), "s480");
					break;
				}
				}
				// url stays empty when the remote list or slot is missing, and the empty string is
				// then the runUrls key.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bm = null;
					bm = DalvonixTools.cacheImage(context, url);
					// Cleared before the result is used, so a failed download can be retried.
					DalvonixApp.runUrls.remove(url);
					if (bm != null) {
						// A bitmap for a slot that left the range is recycled instead of shown.
						if (viewGroup.isOutWillLoadPageRange(page, posi)) {
							bm.recycle();
						} else {
							handlerShowImage(page, posi, bm);
						}
					}
				}
			}
		}
	}

	/**
	 * Created on the UI thread as a field initializer, so every message is handled there. Pool
	 * threads use it to reach the views.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				int posi = msg.arg2;
				// Slots that SinglePictureView reports out of range are dropped when the delay
				// ends, so fast scrolling starts no download for them.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, posi)) {
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			}
			case DalvonixApp.SHOW_IMAGE: {
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			}
			case DalvonixApp.CHANGE_PICTURE_STATUE: {
				toggleFavoriteStatus(msg.arg1, msg.arg2);
			}
			}
		}
	};
	/**
	 * time is a delay in milliseconds. With delays of 0, 1000 and 2000 the current, then next,
	 * then previous downloads are queued in that order.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Sends the bitmap to the UI thread, because the views may only be changed there; a null
	 * bitmap clears the image.
	 */
	private void handlerShowImage(int page, int posi, Bitmap b) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = b;
		msg.sendToTarget();
	}

	/**
	 * Looks up the placeholder by its "_off" tag. If the child was retagged for another slot, or
	 * already shows an image, the lookup fails and the result is dropped. On success the tag
	 * becomes "_on", which FillViewTask reads as already shown.
	 */
	private void onShowImage(int page, int posi, boolean isnull, Bitmap bm) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview != null && pbview != null) {
			if (bm != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bm);
				imageview.setTag(page + "_" + posi + "_on");
				// Child 1 is the current picture; its tag "2_3" parses to page 2, slot 3. The star
				// is refreshed only when the loaded picture is that one.
				String[] tags = ((String) viewGroup.getChildAt(1).getTag()).split("_");
				int currentPage = Integer.parseInt(tags[0]);
				int currentPosi = Integer.parseInt(tags[1]);
				if(currentPage==page&&currentPosi==posi){
					toggleFavoriteStatus(page, posi);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Sets the star from the database rather than flipping it. In the remote states it also
	 * records the picture with savePhoto type 4 and a ViewPicture log entry. The star is on when
	 * type-3 records exist for the address.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog(
						"ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			}else{
				// Without the page's cached list the star and isfavorite keep their previous
				// values.
				return;
			}
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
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
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each button works on the picture at viewGroup's current page and slot.
		case R.id.wallpaper:
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite: {
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> temp = app.getCacheData(viewGroup
						.getCurrPage());
				// The current slot has no data yet, so the user is asked to pick another picture.
				if (temp == null || viewGroup.getPosition() >= temp.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = temp.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_HISTORY:
			case DalvonixApp.APP_STATUS_FAVORITE: {
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			}
			}
			if (isfavorite) {// 当前已经关注

				// The star follows the database result, so a failed delete leaves it on.
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog(
						"UnFavPicture", url);
				break;

			} else {
				// A failed save leaves the star off and shows a failure toast.
				if (app.getDb().savePhoto(url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture",
						url);
			}

			break;
		}
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}

	}

	private void shareBitmap() {
		DalvonixProp appProp = app.getProp();
		if (appProp != null) {
			String uriString = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> mylist = app.getCacheData(viewGroup
						.getCurrPage());
				if (mylist == null
						|| viewGroup.getPosition() >= mylist.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				uriString = mylist.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_HISTORY:
			case DalvonixApp.APP_STATUS_FAVORITE: {
				List<String> mylist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (mylist == null
						|| viewGroup.getPosition() >= mylist.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				// The local viewer caches the picture under its s480 address.
				uriString = StringUtil.reDoUrl(mylist.get(viewGroup.getPosition()), "s480");
				break;
			}
			}
			Bitmap bitmap = DalvonixTools.readImage(this, uriString);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {

				// The returned path becomes a file URI for the share intent.
				uriString = DalvonixTools.writeBitmap2SDCard(bitmap);
				uriString = "file://" + uriString;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, appProp
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, appProp
						.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}

	}

	/**
	 * Result codes read by onPostExecute: 0 means no data or a failed fetch, 1 means no mounted
	 * external storage, and 2 means saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result = null;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) // 没有sd卡
				result = 1;
			else {// 有SDCard
				String url = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> mylist = app
							.getCacheData(viewGroup.getCurrPage());
					if (mylist == null
							|| viewGroup.getPosition() >= mylist.size())
						return 0;
					url = mylist.get(viewGroup.getPosition()).fullpic;
					break;
				}
				case DalvonixApp.APP_STATUS_HISTORY:
				case DalvonixApp.APP_STATUS_FAVORITE: {
					List<String> mylist = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (mylist == null
							|| viewGroup.getPosition() >= mylist.size())
						return 0;
					url = mylist.get(viewGroup.getPosition());
					break;
				}
				}
				if (StringUtil.isNull(url))
					return 0;
				else {
					// Asks for the wallpaper size instead of the s480 preview; a desired width of
					// 960 gives the label s960.
					url = StringUtil.reDoUrl(url, "s"
							+ getWallpaperDesiredMinimumWidth());
					Bitmap b = DalvonixTools.cacheImage(PhotoActivity.this, url);
					if (b == null)
						return 0;
					else {
						saveImageAndThumbnails(b);
						// The bitmap is not shown anywhere, so it is recycled once written.
						b.recycle();
						app.getDb().saveOperationLog(
								"SavePicture", url);
						result = 2;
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
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1: {
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard).setTitle(
								R.string.check_sdcard).setPositiveButton(
								R.string.sure, null).show();
				break;
			}
			case 2:
				DalvonixTools
						.tolMessage(
								context,
								getString(R.string.save_success) + " "
										+ DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Returns true only when setWallpaper succeeds. publishProgress(0) lets the background step
	 * show its toast on the UI thread.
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
			String url = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> mylist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (mylist == null || viewGroup.getPosition() >= mylist.size()) {
					publishProgress(0);
					return false;
				}
				url = mylist.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> mylist = app
						.getCacheData(viewGroup.getCurrPage());
				if (mylist == null
						|| viewGroup.getPosition() >= mylist.size()) {
					publishProgress(0);
					return false;
				}
				url = mylist.get(viewGroup.getPosition()).fullpic;
			}
			// An empty address gives only the failure toast, with no progress toast first.
			if (StringUtil.isNull(url)) {
				return false;
			}
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap b = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (b == null) {
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(b);
				app.getDb().saveOperationLog("SetPicture",
						url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Runs whether setWallpaper succeeds or throws, so the downloaded bitmap is always
				// released.
				b.recycle();
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1: {
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		}
		case 2: {
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		}
		return null;
	}

	/**
	 * Writes the bitmap to the SD card, then inserts a MediaStore row whose DATA points at that
	 * file so the gallery lists it. The bucket id comes from the path's hash code.
	 */
	private void saveImageAndThumbnails(Bitmap b) {
		String path = DalvonixTools.writeBitmap2SDCard(b);
		File imagefile = new File(path);
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.TITLE, imagefile.getName());
		image.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, imagefile.getName());
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		image.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		image.put(MediaStore.Images.ImageColumns.DATA, imagefile.getAbsolutePath());
		Uri uri = this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		if (uri != null) {
			uri.toString();
		}
	}

	/**
	 * Four pictures per page: the slot after 3 is slot 0 of the next page, so (2,3) goes to (3,0).
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? (page + 1) : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : (posi + 1);
	}

	/**
	 * The slot before 0 is slot 3 of the previous page, so (2,0) goes to (1,3), and (1,0) goes to
	 * (0,3).
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? (page - 1) : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : (posi - 1);
	}
	
	/**
	 * Adds an ad banner at the bottom centre of the photo layout, with the ad configuration
	 * expiring after 5 minutes (300000 ms).
	 */
	private void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		int extraWidth = 320;
		int extraHeight = 52;
		float densityScale = getResources().getDisplayMetrics().density;
		// dp to pixels with rounding; at density 1.5 the banner is 480 by 78 pixels.
		int newWidth = (int) (extraWidth * densityScale + 0.5f);
		int newHeight = (int) (extraHeight * densityScale + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout =(RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Must run after setContentView and before any code touches favorite or view_menus.
	 */
	private void initView(){
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}
}
