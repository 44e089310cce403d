/*
 * Full-screen picture viewer that pages through four pictures per page, reusing three child views
 * in the SinglePictureView: previous at index 0, current at 1, next at 2. Addresses come from the
 * app's cached remote page lists in launcher, search and category status, or from its local
 * favorite or history list rewritten to s480. The view calls back on swipes and jumps,
 * checkPageFill queues work on app.tpe, and the worker runnables hand results back through
 * imageHandler, which updates views and the favorite star on the UI thread. Views are found by
 * string tags built from page and position.
 */
package com.dalvonix.funnyquotespics;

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
import com.dalvonix.funnyquotespics.data.DalvonixProp;
import com.dalvonix.funnyquotespics.data.DalvonixWallpaper;
import com.dalvonix.funnyquotespics.ui.OnScreenChangeListener;
import com.dalvonix.funnyquotespics.ui.SinglePictureView;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	private DalvonixApp app;
	private LinearLayout view_menus;

	/**
	 * Created on the UI thread, so each message handled here may touch views; worker runnables
	 * reach the UI only through these three message kinds, with arg1 the page and arg2 the
	 * position.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// The message may arrive up to 2000 ms late, so the slot is checked again against
				// the view's ranges before a download is queued.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	private SinglePictureView viewGroup;
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;
	GoogleAnalyticsTracker tracker;

	private Context context;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon; the favorite button uses it to choose between deleting and saving.
	 */
	private boolean isfavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		PhotoActivity.this.setContentView(R.layout.photoview);
		initView();

		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = PhotoActivity.this.getIntent().getExtras();

		// currPage is 1-based (checkPageFill ignores page 0) and position runs 0 to 3 within a
		// page.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);
		// Tells the view how many slots the last page has; a remote list not cached yet falls back
		// to 1 until LoadImageListThread learns the real count.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local statuses derive it from the number of photos, e.g. 10 gives 2 and 8 gives 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;

		}

		jumpToPage(currPage, position);

		initAdView();
	}

	/**
	 * Used for a jump: removeAllViews first so addChild leaves exactly previous, current and next
	 * at indexes 0, 1 and 2.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	public void addChild(int page, int posi) {
		// Order matters, since onShowImage and quickScreen read index 1 as the current picture.
		// Example: page 2, position 0 adds 1_3, 2_0 and 2_1.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(PhotoActivity.this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * Tags drive every later lookup: the child gets page_position, the image page_position_off
	 * until onShowImage switches it to _on, and the progress bar pb_page_position_off. Clearing
	 * the bitmap keeps a reused view from showing its old picture.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {
	}

	@Override
	public void scrollToNext(int page, int position) {
		// 添加下一个view
		View view = viewGroup.getChildAt(0);
		// The old previous view at index 0 is reused as the new next one, so no view is inflated
		// per swipe; page 2, position 3 retags it 3_0.
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		// Loads are staggered: the current picture at once, the one ahead after 1000 ms, the one
		// behind after 2000 ms.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	private int nextPage(int page, int posi) {
		// Four pictures per page: position 3 rolls over to position 0 of the next page.
		return (posi == 3) ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return (posi == 3) ? 0 : posi + 1;
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// 添加前一个view
		View view = viewGroup.getChildAt(2);
		// Mirror of scrollToNext: the old next view moves to index 0 as the new previous one, so
		// page 3, position 0 retags it 2_3. Here the picture behind loads before the one ahead.
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	private int prevPage(int page, int posi) {
		// Gives page 0 for page 1, position 0; checkPageFill drops that slot.
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return (posi == 0) ? 3 : posi - 1;
	}

	@Override
	public void quickScreen(int page, int position) {
		// Retags the three existing children in place around page and position without reordering
		// them, then loads with the same 0, 1000 and 2000 ms stagger.
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		// 当前View
		setImageTag(viewGroup.getChildAt(1), page, position);

		checkPageFill(page, position, 0);

		// 下一个View
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position),
				nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);

		// 前一个View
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

	void checkPageFill(int page, int position, int time) {
		// Pages start at 1, so the slot before page 1, position 0 arrives as page 0 and is dropped
		// here.
		if (page <= 0 || position < 0)
			return;
		// Remote statuses read the cached page lists, favorite and history the local photo list;
		// any other status loads nothing.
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
		List<String> data = app.createCurrPageData(page);
		// Positions past the end of a short last page are skipped. The size segment is swapped for
		// s480, e.g. .../s1024/a.jpg becomes .../s480/a.jpg, the same address shareBitmap reads.
		if (data != null && position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// Without the page's list nothing can be loaded yet; LoadImageListThread fetches it and
		// then schedules the picture itself.
		if (beans == null) { // cache not exists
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
	 * Delivers the download request later on the UI thread; time is the stagger delay in ms (0,
	 * 1000 or 2000).
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Called from worker threads; the bitmap travels in msg.obj to onShowImage.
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
		// Only a slot still tagged _off is filled, so a result for a slot already shown, or for a
		// view since retagged to another slot, is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
					imageview.setImageBitmap(bitmap);
					imageview.setTag(page + "_" + position + "_on");
				// 判断当前页面是否是显示的页面
				View currView = viewGroup.getChildAt(1);
				// The current child's tag is page_position, e.g. 2_3; the star is refreshed only
				// when the loaded picture is that one, so neighbors loading in the background
				// leave it alone.
				String tags[] = ((String) currView.getTag()).split("_"); // page
																			// &
																			// position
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
	 * Runs on the UI thread when the current picture appears or is re-shown. In remote statuses it
	 * also records the URL under 4, the value the settings screen's clear-history button deletes,
	 * and logs ViewPicture; it then looks the URL up under 3, the value the star button saves, and
	 * sets the star from whether a row came back.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local statuses look up the URL as stored, not the s480 form used for display, so it
			// matches what the star button saved.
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
		case R.id.wallpaper:
			new SetWallpaperTask().execute(new Integer(0));
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(new Integer(0));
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
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				// With no list, or a position past its end, there is nothing to mark, so a
				// change_one toast is shown and the click ends.
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			}
			// A failed delete leaves the star on and a failed save leaves it off; the operation
			// log entry is written either way.
			if (isfavorite) {
				boolean deleted = app.getDb().deletePhoto(url, String.valueOf(3));
				if (deleted) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				boolean saved = app.getDb().savePhoto(url, 3);
				if (saved) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools
							.tolMessage(this, R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools
							.tolMessage(this, R.string.favorite_fail);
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
		// Share title and text come from the app's props, so without them nothing is shared.
		if (prop == null)
			return;
		String path = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
					.getCurrPage());
			if (data != null && viewGroup.getPosition() < data.size()) {
				path = (data.get(viewGroup.getPosition()).fullpic);
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> datas = app
					.createCurrPageData(viewGroup.getCurrPage());
			if (datas != null && viewGroup.getPosition() < datas.size()) {
				// The viewer caches local pictures at s480 (fetchLocal).
				path = StringUtil.reDoUrl(datas.get(viewGroup.getPosition()), "s480");
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		}

		// readImage is the same call FillViewTask makes before falling back to a download; a null
		// here ends with the change_one toast.
		Bitmap bitmap = DalvonixTools.readImage(this, path);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}

		path = DalvonixTools.writeBitmap2SDCard(bitmap);
		String url = "file://" + path;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent
				.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		shareIntent.setType("image/png");

		startActivity(shareIntent);
	}

	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		// 以dip为单位，根据像素密度换算成像素
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeigth = (int) (52 * DENSITY + 0.5f);
		// 广告条在底部水平居中显示
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeigth);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview); // 映射主界面方式“根元素”
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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
		default:
			return null;
		}
	}

	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}

	/**
	 * Sets the current picture as wallpaper off the UI thread. doInBackground returns false and,
	 * through publishProgress, shows the change_one toast when the slot has no list or address or
	 * the download fails; a throwing setWallpaper returns false without the toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				DalvonixTools
						.tolMessage(context, R.string.setwallsucc);
			} else {
				DalvonixTools
						.tolMessage(context, R.string.setwallfaild);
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
			String path;
			// The default branch covers the remote statuses and any other; local URLs are used as
			// stored.
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datas = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					publishProgress(0);
					return false;
				} else {
					path = datas.get(viewGroup.getPosition());
				}
				break;
			default:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				} else {
					path = (data.get(viewGroup.getPosition()).fullpic);
				}
			}

			if (StringUtil.isNull(path)) {
				return false;
			}
			// Asks for the wallpaper's size: a desired minimum width of 960 turns .../s480/a.jpg
			// into .../s960/a.jpg.
			path = StringUtil.reDoUrl(path, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				// 设为壁纸埋点
				app.getDb().saveOperationLog("SetPicture", path);
				tracker.trackEvent("Clicks", // Category
						"Set Wallpapers", // Action
						path, // Label
						-1); // Value
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Recycled on success and failure alike once setWallpaper is done with it.
				bitmap.recycle();
			}
			return true;
		}

	}

	/**
	 * doInBackground answers with a code for onPostExecute: 0 no picture for the slot or the
	 * download failed, 1 external storage not mounted, 2 saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			if (!android.os.Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				String path = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app
							.getCacheData(viewGroup.getCurrPage());
					if (data != null && viewGroup.getPosition() < data.size()) {
						path = data.get(viewGroup.getPosition()).fullpic;
					} else {
						return 0;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> datas = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (datas != null && viewGroup.getPosition() < datas.size()) {
						path = datas.get(viewGroup.getPosition());
					} else {
						return 0;
					}
					break;
				}

				if (StringUtil.isNull(path)) {
					return 0;
				}
				// Saves at the wallpaper's desired width, as SetWallpaperTask does, not at the
				// size shown.
				path = StringUtil.reDoUrl(path, "s"+getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						path);
				if (bitmap == null) {
					return 0;
				} else {
					saveImageAndThumbnails(bitmap);
					bitmap.recycle();
					// 保存图片埋点
					app.getDb().saveOperationLog("SavePicture", path);
				}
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
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row pointing at that file so
	 * it is listed as an image; the bucket id is the path's hashCode.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

		ContentResolver resolver = getContentResolver();
		Uri url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (url != null) {
			url.toString();
		}
	}

	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Checked again because the user may have swiped away while the task waited in the
			// pool.
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {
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
					// Page p, position i maps to index (p - 1) * 4 + i, so page 3, position 1
					// needs at least 10 photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s480");
					break;
				}
				// runUrls is shared by all the app's loaders: an address already being fetched is
				// skipped rather than downloaded twice, and is removed once cacheImage returns.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// A picture no longer near the view is recycled instead of posted.
						if (!viewGroup.isOutWillLoadPageRange(page, position)) {
							handlerShowImage(page, position, bitmap);
						} else {
							bitmap.recycle();
						}
					}
				}
			}
		}

	}

	class LoadImageListThread implements Runnable {

		private int position;
		private int page;
		private int time;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			// The list goes into DalvonixApp.cache under app.currURL(page); runUrls keeps a second
			// fetch of the same list from starting.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url); // 标记为正在载入中...

				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// An empty or failed answer caches nothing, so a later checkPageFill for this page
				// tries again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result); // 存进缓存控件
					// For the last page, the placeholder size set in onCreate is replaced by the
					// real count.
					if (page == viewGroup
							.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size()) { // 如果当前页面的数量足够，直接去返回器加载图片
						willLoadImage(page, position, time);
					}
				}
			}
		}

	}

	/**
	 * Shows a picture from what readImage returns, scheduling a download only when that is null.
	 */
	class FillViewTask implements Runnable {

		private String url;
		private int page;
		private int position;
		private int time;
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			// A slot already shown is not reloaded; only the current one (time 0) refreshes the
			// star on the UI thread.
			if (shown) {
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
					// The image is cleared first, then the download is scheduled with the same
					// stagger delay.
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}
}
