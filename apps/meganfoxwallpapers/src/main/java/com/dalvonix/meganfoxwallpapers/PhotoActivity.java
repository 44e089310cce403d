/*
 * Shows one wallpaper at a time in a pager that keeps three child views (previous, current, next),
 * and lets the user star, save, share or set the picture as wallpaper. Each picture is addressed
 * by a page, counted from 1, and a position 0 to 3 within that page. The data source depends on
 * the app status: cached remote lists for launcher, search and category, or the local photo list
 * for favorite and history. Loading runs as Runnables on the app's thread pool, which hand results
 * back through imageHandler so views are changed only on the UI thread. String tags on the child
 * views record which page and position each slot holds and whether its bitmap has been filled.
 */
package com.dalvonix.meganfoxwallpapers;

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
import com.dalvonix.meganfoxwallpapers.data.DalvonixProp;
import com.dalvonix.meganfoxwallpapers.data.DalvonixWallpaper;
import com.dalvonix.meganfoxwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.meganfoxwallpapers.ui.SinglePictureView;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements
		OnScreenChangeListener, View.OnClickListener {
	private DalvonixApp app;
	/**
	 * Set to this activity in onCreate, so the inner tasks can pass it to the loading helpers from
	 * pool threads.
	 */
	private Context context;
	private ImageButton favorite;
	/**
	 * Filled by onCreateDialog for ids 2 and 1 and kept so that the tasks' onPostExecute can
	 * dismiss the same dialog they asked for.
	 */
	ProgressDialog saveToSDCardDialog, setWallpaperDialog;
	GoogleAnalyticsTracker tracker;
	private LinearLayout view_menus;
	private SinglePictureView viewGroup;
	/**
	 * Mirrors the star shown on the favorite button, so that onClick knows whether a tap should
	 * delete the picture or save it.
	 */
	private boolean isfavorite;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there even
	 * when pool threads send the messages.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				// A WILL_DOWNLOAD_IMAGE message may arrive up to 2000 ms after it was sent, so the
				// range is checked again before any download is queued.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
			}
				break;
			case DalvonixApp.SHOW_IMAGE: {
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
			}
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE: {
				toggleFavoriteStatus(msg.arg1, msg.arg2);
			}
				break;
			}
		}
	};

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

		// getInt returns 0 for a missing key, and checkPageFill ignores page 0, so a launch
		// without these extras loads nothing.
		Bundle bundle = getIntent().getExtras();

		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		ArrayList<DalvonixWallpaper> data = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Only the last page can hold fewer than four pictures, so its cached list gives the
			// size; 1 is a placeholder until LoadImageListThread fetches that page and corrects
			// it.
			data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Photo counts that are multiples of 4 fill the last page: 8 gives 4 and 10 gives 2.
			int n = app.getLocalPhotos().size();
			viewGroup.setLastPageSize(n % 4 == 0 ? 4 : n % 4);
			break;
		}

		// Picks the page size before building children, so the pager knows how far the last page
		// reaches.
		jumpToPage(currPage, position);

		initAdView();
	}

	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		// The scroll handlers rely on exactly three children in the order previous, current, next,
		// so old children are cleared first.
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	public void addChild(int page, int posi) {
		// At page 1 position 0 the previous slot becomes page 0 position 3; it is still inflated,
		// but checkPageFill never fills a page below 1.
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
	 * Resets the child view and tags it, its image and its progress bar with
	 * the given page and position.
	 * 
	 * @param view
	 * @param page
	 * @param position
	 */
	private void setImageTag(View view, int page, int position) {
		// The suffix "_off" marks a slot that is not yet filled; onShowImage finds slots only by
		// that tag and switches it to "_on", and FillViewTask checks "_on" to skip a reload.
		// Retagging here therefore drops any late result meant for the slot's old picture.
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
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
	 * The page and position given are the screen now in the middle. The old previous child is
	 * reused as the new next one, so views are moved and retagged instead of inflated.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// The current picture loads at once and the neighbours after 1000 and 2000 ms; the delays
		// take effect only when a picture has to be downloaded through willLoadImage.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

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

	@Override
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

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Pages below 1 and negative positions do nothing. Statuses other than the five listed also
	 * load nothing.
	 */
	void checkPageFill(int page, int position, int time) {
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
		}
	}

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		// Positions beyond the list, such as 3 on a last page of two photos, are skipped.
		List<String> data = app.createCurrPageData(page);
		if (data != null && position < data.size()) {
			// The "s480" tag matches the address that LoadImageThread downloads in local mode.
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, int time) {

		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no list cached, the list is fetched first, and that task schedules the picture with
		// the same delay.
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else if (position < beans.size()) {
			AWLog.i("has list." + page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * Called from pool threads; the delay postpones only the download, and handleMessage then
	 * decides whether it still needs to run.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * A null bitmap is still posted, so the slot's image is cleared.
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off"); 
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off"); 
		// A slot retagged since the load began no longer matches the "_off" tags, so nothing is
		// drawn.
		if (imageview != null && pbview != null) { 
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
				// Child 1 is the middle slot and its tag has no suffix: "2_3" gives page 2
				// position 3. The star is refreshed only when the picture just shown is the one on
				// screen.
				String[] tags = ((String) viewGroup.getChildAt(1).getTag())
						.split("_");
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
	 * Does not flip the star. It sets the star from the database: a non-empty result from
	 * showPhoto(3, url) shows it as starred. In remote modes each call also saves the picture
	 * under 4 and logs "ViewPicture". When no list is cached it returns and leaves the star
	 * unchanged.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<DalvonixWallpaper> beans = null;
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_CATEGORY:
			beans = app.getCacheData(page);
			if (beans != null) {
				// Local modes skip the bounds checks the remote branch gets from its caller,
				// because that list comes from createCurrPageData.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
		case DalvonixApp.APP_STATUS_FAVORITE:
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite:
			String url = "";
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
				List<String> data = app.createCurrPageData(viewGroup
						.getCurrPage());
				url = data.get(viewGroup.getPosition());
				break;
			}
			// If the database call fails the star is set back to its old state, but the operation
			// log is written in every case.
			if (isfavorite) {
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
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.wallpaper:
			new SetWallpaperTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		}
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		// Without app properties there is no share title or text, so the tap does nothing.
		if (prop != null) {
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
				List<String> dataLocal = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (dataLocal == null
						|| viewGroup.getPosition() >= dataLocal.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				// The local viewer caches the picture under its s480 address.
				path = StringUtil.reDoUrl(dataLocal.get(viewGroup.getPosition()), "s480");
				break;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, path);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				String savedPath = DalvonixTools.writeBitmap2SDCard(bitmap);
				path = "file://" + savedPath;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask. Managed
		// dialogs are created once per id, so the fields keep the first instance.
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
	 * Fetches the picture list for a page that has none cached, then schedules the requested
	 * picture.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position, int time) {
			super();
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// runUrls holds list addresses being fetched, so a second task for the same page
			// returns at once instead of fetching it twice.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty list caches nothing and schedules no picture, so the slot keeps
				// its progress bar.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// This corrects the placeholder last-page size set in onCreate once the real
					// last page arrives.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size()) {
						willLoadImage(page, position, time);
					}
				}
			}
		}

	}

	/**
	 * Downloads one picture after the delay, unless the pager has moved so far that the slot is
	 * out of the load range.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			super();
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page, this.position)) {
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
					// Local photos are four to a page, so page 3 position 1 is index (3-1)*4+1 = 9
					// and needs at least ten photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s480");
					break;
				}
				// The same in-flight set as for lists keeps two tasks from downloading one address
				// together.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// The pager may have moved during the download; then the bitmap is freed
						// instead of posted.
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
	 * Reads a picture that needs no download and posts it; if the read fails, it falls back to a
	 * delayed download.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			super();
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread (checkPageFill), so the view tree is read there; run() goes on the pool.
			shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {

			if (shown) {
				// A slot already filled needs no image, so only the middle screen (delay 0) asks
				// the UI thread to refresh the star.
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
					// The slot is cleared before the download is scheduled.
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}

	}

	/**
	 * Results are 0 when there is no picture to save, 1 when no storage is mounted and 2 when
	 * saved; onPostExecute maps them to messages.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// The current page and position are read when the task runs, so a swipe made
				// before that changes which picture is saved.
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					return 0;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> dataLocal = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (dataLocal == null
						|| viewGroup.getPosition() >= dataLocal.size()) {
					return 0;
				}
				path = dataLocal.get(viewGroup.getPosition());
				break;
			}
			if (StringUtil.isNull(path)) {
				return 0;
			}
			// Asks for a size tag built from the wallpaper width, for example "s960" for a width
			// of 960.
			path = StringUtil.reDoUrl(path, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			// Freed only after the file and media row are written.
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", path);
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
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			}
		}

	}

	/**
	 * Writes the bitmap to the SD card and adds a media row that points to the file; the bucket id
	 * is the path's hash code.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				file.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
				DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * publishProgress is used only to show the "change_one" message on the UI thread when no
	 * picture can be found or loaded.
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
		protected Boolean doInBackground(Integer... arg0) {
			String path = null;
			// Favorite and history read the local list; every other status, not only the three
			// remote ones, reads the cached remote list.
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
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
			// An empty path returns false without the message that the other failures show.
			if (StringUtil.isNull(path)) {
				return false;
			}
			path = StringUtil.reDoUrl(path, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			} else {
				try {
					// Any exception from setting the wallpaper is logged and reported as failure;
					// the finally block frees the bitmap on success and failure alike.
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", path);
					tracker.trackEvent("Clicks", // Category
							"Set Wallpapers", // Action
							path, // Label
							-1);
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				} finally {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Four positions per page: page 2 position 3 moves to page 3 position 0, otherwise only the
	 * position grows.
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	/**
	 * Page 2 position 0 steps back to page 1 position 3; page 1 position 0 gives page 0, which
	 * checkPageFill ignores.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	private void initAdView() {
		// The timeout is given in milliseconds, 300000.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // 5 mins
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320 by 52 density-independent pixels to pixels with rounding: at density 1.5
		// the sum 480.5 gives 480 and 78.5 gives 78.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams
				.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The ad is pinned to the bottom centre of the layout's root, so setContentView must
		// already have run.
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Must run after setContentView and before any star update, because toggleFavoriteStatus and
	 * onClick use favorite and onSingleTapUp uses view_menus.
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
