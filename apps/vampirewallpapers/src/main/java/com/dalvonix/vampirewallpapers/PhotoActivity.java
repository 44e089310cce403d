/*
 * Shows one wallpaper at a time in a swipeable SinglePictureView that keeps three recycled
 * children: the previous, current and next slot, where each page holds positions 0 to 3. Each
 * scroll callback retags the moved child and calls checkPageFill, which queues work on app.tpe.
 * Worker threads read or download bitmaps and post the results to imageHandler, because only the
 * main thread touches views. Each child's state lives in its tags: "page_position" on the child,
 * and "_off" or "_on" on its image, which onShowImage switches once a bitmap is set. The favorite
 * star and isfavorite are kept in step by toggleFavoriteStatus and the favorite button, and the
 * bottom menu offers set wallpaper, save and share.
 */
package com.dalvonix.vampirewallpapers;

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
import com.dalvonix.vampirewallpapers.data.DalvonixProp;
import com.dalvonix.vampirewallpapers.data.DalvonixWallpaper;
import com.dalvonix.vampirewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.vampirewallpapers.ui.SinglePictureView;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;
import com.dalvonix.vampirewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * Holds exactly three children while this activity runs: index 0 is the previous slot, 1 the
	 * current slot and 2 the next slot.
	 */
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	private DalvonixApp app;
	private Context context;
	GoogleAnalyticsTracker tracker;

	private ImageButton favorite;
	/**
	 * Mirrors the star icon, and onClick reads it to choose between deletePhoto and savePhoto, so
	 * it must change whenever the icon does.
	 */
	private boolean isfavorite;
	/**
	 * Runs on the main thread and receives messages from FillViewTask, LoadImageThread and
	 * LoadImageListThread, so view updates never happen on a pool thread.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page= msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					// Scheduled by willLoadImage after a delay of 0, 1000 or 2000 ms, so the user
					// may have scrolled away by now; the range checks drop slots that no longer
					// matter.
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			// A null obj means the read failed, and onShowImage then clears the image but leaves
			// the progress bar showing.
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

	/**
	 * showing image in background
	 * 
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Checked again here because the task can wait in the pool queue while the user keeps
			// scrolling.
			if (viewGroup.isOutWillLoadPageRange(page, position))
				return;
			String url = "";
			// Statuses 1, 2 and 5 read from cached lists of DalvonixWallpaper. Statuses 3 and 4
			// read plain URL strings, which are rewritten to the "s480" size.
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
				// Worked example: page 3, position 1 maps to local index (3 - 1) * 4 + 1 = 9, so a
				// list of 9 or fewer photos returns here.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
						position), "s480");
				break;

			default:
				break;
			}

			// runUrls is a static set shared with LoadImageListThread, so a URL that is already
			// being fetched is not fetched again, and this load is then dropped with no retry.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// The range is checked again after the download, and a stale bitmap is
					// recycled rather than posted to a view that now shows another slot.
					if (viewGroup.isOutWillLoadPageRange(page, position))
						bitmap.recycle();
					else
						handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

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

		// The list screen supplies the tapped position (0 to 3), the page it is on and the total
		// page count.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The last page's size limits how far the view group may scroll. A value of 1 is used
			// until LoadImageListThread caches that page and sets the real size.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null)
				viewGroup.setLastPageSize(data.size());
			else
				viewGroup.setLastPageSize(1);

			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Worked example: 10 photos give 10 % 4 = 2, and 8 photos give 4 rather than
			// 0.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4
					: app.getLocalPhotos().size() % 4);

			break;

		default:
			break;
		}

		// Builds the three children before the ad view is added. The first checkPageFill for these
		// children arrives through the view group's callbacks.
		jumpToPage(currPage, position);
		initAdView();
	}

	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);

		// Discards any old children so that indexes 0, 1 and 2 once again mean previous, current
		// and next.
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	public void addChild(int page, int posi) {
		// The order of these calls fixes the child indexes. For example, page 2, position 0 adds
		// page 1/3, then page 2/0, then page 2/1.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));

		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);

		viewGroup.addView(view);
	}

	private void setImageTag(View view, int page, int position) {
		// onShowImage later finds these views again by these tag strings, so the formats here must
		// match the lookups there.
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		// Resetting the tag to "_off" makes FillViewTask treat this slot as not shown, so a
		// recycled child is loaded again.
		img.setTag(page + "_" + position + "_off");

		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int screen, boolean rightScrolling) {
	}

	@Override
	public void scrollToNext(int page, int position) {
		// After a forward scroll, the old previous child (index 0) is retagged as the new next
		// slot and moved to the end. The current slot is filled at once and its neighbours after 1
		// s and 2 s.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));

		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// Mirrors scrollToNext: the old next child (index 2) is reused as the new previous slot
		// and moved to the front.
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
		// Used for a jump, where none of the three children can be reused, so all three are
		// retagged before they are filled.
		View view = viewGroup.getChildAt(1);
		setImageTag(view, page, position);

		checkPageFill(page, position, 0);
		view = viewGroup.getChildAt(2);
		setImageTag(view, nextPage(page, position), nextPosi(position));

		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		view = viewGroup.getChildAt(0);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else
			view_menus.setVisibility(View.GONE);
	}

	void checkPageFill(int page, int position, int time) {
		// Page 0 comes from prevPage at page 1, position 0, so there is no slot before the first
		// picture.
		if ((page <= 0) || position < 0)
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

		default:
			break;
		}
	}

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		// createCurrPageData gives the up to four local URLs for this page, and position is an
		// index into that list.
		List<String> data = app.createCurrPageData(page);
		if (data == null || position >= data.size())
			return;

		String url = StringUtil
				.reDoUrl(data.get(position), "s480");
		app.tpe.execute(new FillViewTask(page, position, url, time));
	}

	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);

		// A page whose list is not cached yet must first be fetched by LoadImageListThread, which
		// then schedules the image download itself.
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
	 * 下一张postion，page
	 * 
	 * @param page
	 * @param posi
	 * @return
	 */
	private int nextPage(int page, int posi) {
		// Wraps across pages of four. For example, page 2, position 3 goes to page 3, position 0.
		return posi == 3 ? (page + 1) : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	private int prevPage(int page, int posi) {
		// For example, page 2, position 0 goes back to page 1, position 3, and page 1, position 0
		// gives page 0, which checkPageFill rejects.
		return posi == 0 ? (page - 1) : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : (posi - 1);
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
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favData = app.getCacheData(viewGroup
						.getCurrPage());
				if (favData == null || viewGroup.getPosition() >= favData.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favData.get(viewGroup.getPosition()).fullpic;
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;

			default:
				break;
			}

			// Both branches use category 3, the same one that toggleFavoriteStatus passes to
			// showPhoto, so the star and the database agree.
			if (isfavorite) {
				if (app.getDb()
						.deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				// When the save fails, the star is set off, so the icon always matches the last
				// database result.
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
		default:
			break;
		}
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		// The share text comes from prop, so sharing does nothing until the app's properties are
		// loaded.
		if (prop == null)
			return;
		String url = null;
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
			List<String> fdata = app
					.createCurrPageData(viewGroup.getCurrPage());
			if (fdata == null || viewGroup.getPosition() >= fdata.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			url = StringUtil.reDoUrl(fdata.get(viewGroup.getPosition()), "s480");
			break;

		default:
			break;
		}

		String path = null;
		// Only a bitmap that readImage can already supply is shared. If it returns null, the user
		// is asked to pick another picture.
		Bitmap bitmap = DalvonixTools.readImage(this, url);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		} else
			path = DalvonixTools.writeBitmap2SDCard(bitmap);

		// The bitmap is written to external storage, and ACTION_SEND is given a file URI to that
		// copy.
		url = "file://" + path;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The ids match showDialog(1) in SetWallpaperTask and showDialog(2) in SaveToSdCardTask.
		// The dialogs are kept in fields so that onPostExecute can dismiss them.
		case 1:
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);

			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);

			return saveToSDCardDialog;
		}
		return null;
	}

	private void initAdView() {
		// adwhirl setting
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		// Instantiate layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = context.getResources().getDisplayMetrics().density;
		// Converts a 320 by 52 dp banner to pixels, rounding to the nearest pixel. At density 1.5:
		// 320 * 1.5 + 0.5 = 480.5, so 480 px, and 52 * 1.5 + 0.5 = 78.5, so 78 px.
		int WIDTH = (int) (320 * DENSITY + 0.5f);
		int HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Shown on the main thread before doInBackground starts. onPostExecute dismisses it on
			// both success and failure.
			showDialog(1);
		}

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
		protected void onProgressUpdate(Integer... progresses) {
			// doInBackground runs on a pool thread and cannot show a toast, so it calls
			// publishProgress(0) and the toast is shown here on the main thread.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... index) {
			String url = null;
			// The current page and position are read from the view group when the task runs, so a
			// scroll just after the tap changes which picture is set.
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> fdata = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (fdata == null || viewGroup.getPosition() >= fdata.size()) {
					publishProgress(0);
					return false;
				}
				url = fdata.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
			}

			if (StringUtil.isNull(url))
				return false;

			// Asks for a size that matches the launcher's wallpaper width. For example, a desired
			// minimum width of 960 rewrites the URL with "s960".
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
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
			} catch (Exception e1) {
				AWLog.e(e1.getMessage());
				return false;
			} finally {
				// Runs after setWallpaper has returned or thrown, so the bitmap is freed on both
				// paths.
				bitmap.recycle();
			}
		}
	}

	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing())
				saveToSDCardDialog.dismiss();

			// The cases match the result codes returned by doInBackground, and any other value
			// shows nothing.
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
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+ " " + DalvonixApp.APPNAME);
				break;

			}
		}

		// 0:图片不可用
		// 1:sdcard不可用
		// 2:成功
		@Override
		protected Integer doInBackground(Integer... index) {
			// The external storage state is checked first, so no image is fetched when the card is
			// missing.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				String url = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
							.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size())
						return 0;
					url = data.get(viewGroup.getPosition()).fullpic;
					break;

				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> fdata = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (fdata == null || viewGroup.getPosition() >= fdata.size())
						return 0;
					url = fdata.get(viewGroup.getPosition());
					break;

				default:
					break;
				}

				if (StringUtil.isNull(url))
					return 0;
				// Uses the same size rewrite as SetWallpaperTask, so the saved file has the same
				// width as a set wallpaper.
				url = StringUtil.reDoUrl(url, "s"
						+ getWallpaperDesiredMinimumWidth());
				Bitmap b = DalvonixTools.cacheImage(context, url);
				if (b != null) {
					saveImageAndThumbnails(b);
					b.recycle();
					b = null;
					app.getDb().saveOperationLog("SavePicture", url);
					return 2;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Writes the bitmap to the SD card and then inserts a MediaStore row that points at that file,
	 * so gallery apps can list it. A failed insert is only logged.
	 */
	private void saveImageAndThumbnails(Bitmap b) {
		String filename = DalvonixTools.writeBitmap2SDCard(b);
		File f = new File(filename);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, f.getName());
		// The hash of the full path serves as the bucket id, so each saved file gets its own
		// bucket.
		values.put(MediaStore.Images.Media.BUCKET_ID, filename.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());

		ContentResolver cr = getContentResolver();
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			AWLog.e("MediaStore insert failed: " + filename);
		}
	}

	/**
	 * Fills one slot: time 0 means the current slot and 1000 or 2000 a neighbour. The same value
	 * is later used as the download delay in ms.
	 */
	class FillViewTask implements Runnable {
		private int page, position, time;
		private String url;
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view hierarchy is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			// A slot already tagged "_on" needs no new image. Only the current slot refreshes its
			// favorite star, through the handler.
			if (shown) {
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			// When readImage returns null, the slot is cleared at once and a download is scheduled
			// after time ms, which is handled by imageHandler's WILL_DOWNLOAD_IMAGE case.
			if (bitmap == null) {
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			} else
				handlerShowImage(page, position, bitmap);
		}
	}

	/**
	 * The delay staggers downloads: the current slot at once, and the neighbours after 1 s and 2
	 * s.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Called from pool threads. The bitmap travels in msg.obj to onShowImage on the main thread.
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
		// 更新VIEWGROUP 的图片
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		// A null result means the child was retagged for another slot after this load began, and
		// then nothing is updated.
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Switching to "_on" stops this child being matched again and makes the
				// FillViewTask constructor treat it as shown.
				imageview.setTag(page + "_" + position + "_on");

				// Index 1 is the visible child, so the star is refreshed only when the loaded
				// picture is the one on screen.
				String[] tags = ((String) viewGroup.getChildAt(1).getTag())
						.split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if (tagPage == page && tagPosition == position)
					toggleFavoriteStatus(page, position);
			} else
				imageview.setImageBitmap(null);
		}
	}

	/**
	 * Despite its name, this sets the star from the database rather than flipping it: a non-empty
	 * showPhoto(3, url) result turns the star on.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(page);
			if (data == null)
				return;
			// In the three remote statuses, viewing a picture also records it with category 4 and
			// writes a ViewPicture log entry each time this runs.
			app.getDb()
					.savePhoto(data.get(posi).fullpic, 4);
			app.getDb().saveOperationLog("ViewPicture", data.get(posi).fullpic);
			locadata = app.getDb().showPhoto(3,
					data.get(posi).fullpic);
			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;

		default:
			break;
		}

		// An empty list, a null list or an unknown status all leave the star off.
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * The showmenu button is not registered here, while onClick also handles it.
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) PhotoActivity.this
				.findViewById(R.id.view_menus);
	}

	/**
	 * Fetches the picture list for one page and caches it. If the list has the requested position,
	 * it schedules that picture's download after time ms.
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
			// Uses the shared runUrls guard, so two slots on the same uncached page cause only one
			// list request, and the second slot's load is dropped.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);

					// Once the final page is known, its real size replaces the placeholder of 1
					// that onCreate may have set.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					// A short last page may lack the requested position, and then nothing is
					// scheduled for that slot.
					if (position < result.size())
						willLoadImage(page, position, time);
				}
			}
		}
	}

}
