/*
 * Shows wallpapers one at a time in a swipeable SinglePictureView that holds three recycled
 * children, previous, current and next, with the current one at child index 1. Slots are addressed
 * by page and position, with four positions per page and pages counted from 1. Each view carries
 * string tags that name its slot and say whether its image has loaded. Screen callbacks retag the
 * children and call checkPageFill, which starts pool tasks that read an image, fetch a missing
 * remote list or download one. Results come back as messages to imageHandler, which updates the
 * views on the main thread. The star, save, share and wallpaper actions all act on the current
 * slot's URL, which is chosen by the app status.
 */
package com.dalvonix.quoteswallpapers;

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
import com.dalvonix.quoteswallpapers.data.DalvonixProp;
import com.dalvonix.quoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.quoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.quoteswallpapers.ui.SinglePictureView;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;
import com.dalvonix.quoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * Pager whose child at index 1 is the slot on screen; onShowImage reads that index to decide
	 * whether to refresh the star, so the children must stay in previous, current, next order.
	 */
	private SinglePictureView viewGroup;
	private Context context;
	private DalvonixApp app;
	private ImageButton favorite;
	/**
	 * Created by onCreateDialog for id 1, and the field below for id 2, so that the task which
	 * opened each dialog can dismiss it when it finishes.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Mirrors the star shown for the current slot; toggleFavoriteStatus and the star click set it,
	 * and the click reads it to choose between deleting and saving.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;
	/**
	 * Created on the main thread when the activity is built, so every message below is handled
	 * there; pool tasks send through it whenever they need to touch views.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Delayed download request from willLoadImage: it is dropped if the pager reports the
			// slot out of range by the time the delay ends, and otherwise queued as a
			// LoadImageThread.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int loadPage = msg.arg1;
				if (viewGroup.isOutPageRange(loadPage)
						|| viewGroup.isOutWillLoadPageRange(loadPage, msg.arg2)) {
					return;
				}
				app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
				break;
			// A null bitmap clears the slot and leaves its progress bar showing.
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				// refresh the favorite state of an already shown image
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}

	};

	private LinearLayout view_menus;

	/**
	 * Order matters here: initView binds the star button that image refreshes use, the last page
	 * size is set before jumpToPage starts loading, and the ad is added last, on top of the
	 * finished layout.
	 */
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

		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// statuses 1, 2 and 5 use the remote image lists, 3 and 4 the local ones
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The last page may hold fewer than four images; until its list is cached, 1 is
			// assumed, and LoadImageListThread corrects this once it fetches that page.
			ArrayList<DalvonixWallpaper> beanlist = app.getCacheData(pageCount);
			if (beanlist != null) {
				viewGroup.setLastPageSize(beanlist.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			int tatol = app.getLocalPhotos().size();
			// Local lists fill pages of four, so the last page holds the remainder, with 0 meaning
			// a full page: 10 photos give 2, 8 give 4.
			tatol = tatol % 4 == 0 ? 4 : tatol % 4;
			viewGroup.setLastPageSize(tatol);
			break;

		}

		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds all three children from scratch for the given slot and starts filling them.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * Adding in previous, current, next order puts the requested slot at child index 1. Example:
	 * page 2 position 0 adds page 1 position 3, then page 2 position 0, then page 2 position 1.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		View v = View.inflate(this, R.layout.images_1, null);
		setImageTag(v, page, position);
		viewGroup.addView(v);

	}

	/**
	 * Resets a child for a new slot. The container is tagged page_position, and the image and
	 * progress bar get tags ending in _off, which onShowImage looks up and which FillViewTask
	 * reads as not yet loaded. Clearing the bitmap stops the old picture from showing in the new
	 * slot.
	 */
	private void setImageTag(View v, int page, int position) {
		v.setTag(page + "_" + position);
		ImageView img = (ImageView) v.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");

		ProgressBar pb = (ProgressBar) v.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(ProgressBar.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {

	}

	/**
	 * Called with the slot that has just become current. The old previous child at index 0 is
	 * retagged as the slot after it and moved to the end, so the order stays previous, current,
	 * next without inflating a new view. The current slot is filled at once, the new next slot
	 * after 1000 ms and the previous slot after 2000 ms, so that downloads favour the image on
	 * screen.
	 */
	@Override
	public void scrollToNext(int page, int position) {

		View v = viewGroup.getChildAt(0);
		int tpage = nextPage(page, position);
		int posi = nextPosi(position);
		setImageTag(v, tpage, posi);
		viewGroup.removeViewAt(0);
		viewGroup.addView(v, 2);
		checkPageFill(page, position, 0);

		checkPageFill(tpage, posi, 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * Mirror of scrollToNext: the old next child at index 2 becomes the new previous slot and
	 * moves to the front.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		View v = viewGroup.getChildAt(2);
		int tpage = prevPage(page, position);
		int posi = prevPosi(position);
		setImageTag(v, tpage, posi);
		viewGroup.removeViewAt(2);
		viewGroup.addView(v, 0);
		checkPageFill(page, position, 0);

		checkPageFill(tpage, posi, 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	/**
	 * Retags all three children in place, keeping their order, and uses the same delays as a
	 * one-step scroll.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen..." + "page:" + page + "position:" + position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);

		int nxtPage = nextPage(page, position);
		int nxtPosi = nextPosi(position);
		setImageTag(viewGroup.getChildAt(2), nxtPage, nxtPosi);
		checkPageFill(nxtPage, nxtPosi, 1000);

		int prevPage = prevPage(page, position);
		int prevPosi = prevPosi(position);
		setImageTag(viewGroup.getChildAt(0), prevPage, prevPosi);
		checkPageFill(prevPage, prevPosi, 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if (this.view_menus.getVisibility() == View.GONE) {
			this.view_menus.setVisibility(View.VISIBLE);
		} else {
			this.view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * Entry point for filling a slot. Pages start at 1, so page 0, which is what stepping back
	 * from page 1 position 0 gives, is ignored. The time is the delay in ms, applied only if a
	 * download turns out to be needed; a time of 0 also marks the slot on screen.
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

	/**
	 * Local lists come page by page from createCurrPageData; the s480 form of the path is the same
	 * string that LoadImageThread downloads for this slot.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		List<String> filelist = app.createCurrPageData(page);

		if (filelist == null || position >= filelist.size()) {
			return;
		}

		String url = StringUtil.reDoUrl(filelist.get(position), "s480");

		app.tpe.execute(new FillViewTask(page, position, url, time));

	}

	/**
	 * Without a cached list for the page, the list is fetched first and the image load follows
	 * from it; a position beyond the end of a short last page does nothing.
	 */
	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);

		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			if (position >= beans.size()) {
				return;
			}
			AWLog.i("has list." + page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}

	}

	/**
	 * Posts a WILL_DOWNLOAD_IMAGE message after time ms, and the handler checks the range again
	 * when it fires.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Callable from pool threads: the message carries the result to onShowImage on the main
	 * thread.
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
	 * Only a view still tagged _off for this exact slot is updated. A result for a slot whose
	 * child was retagged in the meantime, or for one already loaded, finds no view and is dropped.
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
			// The _on tag makes FillViewTask skip this slot later and stops a second result from
			// overwriting it.
			imageview.setTag(page + "_" + position + "_on");

			// The star follows only the slot at child index 1, which is the one on screen.
			String tag = (String) viewGroup.getChildAt(1).getTag();
			String[] str = tag.split("_");
			int t_page = Integer.parseInt(str[0]);
			int t_posi = Integer.parseInt(str[1]);

			if (t_page == page && t_posi == position) {
				toggleFavoriteStatus(page, position);
			}
		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Sets the star from the database: it is on when the URL is stored under kind 3, the kind the
	 * star button saves and deletes. For remote statuses it first stores the URL under kind 4 and
	 * writes a ViewPicture log entry, so a remote image is logged each time its star is refreshed.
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
			List<String> filelist = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, filelist.get(posi));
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
		case R.id.wallpaper:
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		// Finds the current slot's URL the same way the loaders do, then flips its kind 3 entry.
		// After a failed delete the star stays on, and after a failed save it stays off; the log
		// entry is written in either case.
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
				List<String> filelist = app.createCurrPageData(viewGroup
						.getCurrPage());
				url = filelist.get(viewGroup.getPosition());
				break;
			}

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
		}

	}

	private void shareBitmap() {
		DalvonixProp prop = this.app.getProp();
		if (prop != null) {
			String cacheImage = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				} else {
					cacheImage = beans.get(viewGroup.getPosition()).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> filelist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (filelist == null
						|| viewGroup.getPosition() >= filelist.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				} else {
					cacheImage = StringUtil.reDoUrl(filelist.get(viewGroup.getPosition()), "s480");
				}
				break;
			}

			Bitmap readImage = DalvonixTools.readImage(this, cacheImage);
			if (readImage == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				cacheImage = DalvonixTools.writeBitmap2SDCard(readImage);
				String url = "file://" + cacheImage;
				Intent shareContent = new Intent(Intent.ACTION_SEND);
				shareContent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareContent.putExtra(Intent.EXTRA_SUBJECT,
						prop.getShare_app_title());
				shareContent.putExtra(Intent.EXTRA_TEXT,
						prop.getShare_app_description());
				shareContent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse(url));
				shareContent.setType("image/png");
				startActivity(shareContent);
			}
		}
	}

	/**
	 * Runs the image fetch and setWallpaper off the main thread. A progress update is used only to
	 * show the failure toast on the main thread, which doInBackground cannot do.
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
			// Shows the managed dialog that onCreateDialog builds for id 1, which fills
			// setWallpaperDialog so that onPostExecute can dismiss it.
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... way) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String cacheImage = null;
			// Any status other than the two local ones takes the remote path.
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					publishProgress(0);
					return false;
				} else {
					cacheImage = beans.get(viewGroup.getPosition()).fullpic;
				}
			} else {
				List<String> filelist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (filelist == null
						|| viewGroup.getPosition() >= filelist.size()) {
					publishProgress(0);
					return false;
				} else {
					cacheImage = filelist.get(viewGroup.getPosition());
				}
			}
			// An empty URL fails without the extra toast, so only the failure message appears.
			if (StringUtil.isNull(cacheImage)) {
				return false;
			}
			// Asks for a size that matches the wallpaper width: a desired minimum width of 960
			// gives the token s960.
			cacheImage = StringUtil.reDoUrl(cacheImage,
					"s" + getWallpaperDesiredMinimumWidth());

			Bitmap readImage = DalvonixTools.cacheImage(PhotoActivity.this,
					cacheImage);

			if (readImage == null) {
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(readImage);
				app.getDb().saveOperationLog("SetPicture", cacheImage);
				tracker.trackEvent("Clicks", "Set Wallpapers", cacheImage, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				readImage.recycle();
				readImage = null;
			}
		}

	}

	/**
	 * Managed dialogs are built once per id and reused by later showDialog calls; the field keeps
	 * a handle for the task that dismisses the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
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
	 * Result codes: 0 means no image for the slot, 1 means external storage is not mounted and 2
	 * means saved; onPostExecute maps each code to a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Checked first, so nothing is fetched when there is nowhere to write it.
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String cacheImage = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					return 0;
				} else {
					cacheImage = beans.get(viewGroup.getPosition()).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> filelist = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (filelist == null
						|| viewGroup.getPosition() >= filelist.size()) {
					return 0;
				} else {
					cacheImage = filelist.get(viewGroup.getPosition());
				}
				break;
			}
			if (StringUtil.isNull(cacheImage)) {
				return 0;
			}
			cacheImage = StringUtil.reDoUrl(cacheImage,
					"s" + getWallpaperDesiredMinimumWidth());

			Bitmap readImage = DalvonixTools.cacheImage(PhotoActivity.this,
					cacheImage);

			if (readImage == null) {
				return 0;
			}

			saveImageAndThumbnails(readImage);

			readImage.recycle();
			readImage = null;
			app.getDb().saveOperationLog("SavePicture", cacheImage);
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
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(
						context,
						getString(R.string.save_success) + " "
								+ DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * Writes the bitmap through DalvonixTools and registers the file with MediaStore so that
	 * gallery apps list it. The title and bucket name are the file name, and the bucket id is the
	 * hash code of the path.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String imgPath = DalvonixTools.writeBitmap2SDCard(bm);

		File imgFile = new File(imgPath);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, imgFile.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, imgPath.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, imgFile.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, imgFile.getAbsolutePath());
		getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Positions run from 0 to 3 within a page: page 2 position 3 steps forward to page 3 position
	 * 0, and prevPage and prevPosi step back the same way.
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

	/**
	 * Downloads one slot's image on the pool. The range is checked both before and after the
	 * download because the user may scroll away while it runs; a result that is no longer needed
	 * is recycled instead of shown.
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
				// The local index is (page - 1) * 4 + position: page 3 position 1 is index 9, so
				// with 9 local photos that slot is skipped.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> filelist = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(filelist.get(position), "s480");
				break;
			}

			// runUrls is a static set shared with LoadImageListThread. A URL already in it is
			// being fetched by another task, so this task stops; the URL is removed once the fetch
			// returns.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null) {
				return;
			}

			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				bitmap.recycle();
				bitmap = null;
				return;
			}
			handlerShowImage(page, position, bitmap);
		}
	}

	/**
	 * Fetches the image list for a page that is not yet cached, stores it in DalvonixApp.cache
	 * under its list URL, then schedules the download for the requested slot with the caller's
	 * delay.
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
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> beanlist = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (beanlist == null || beanlist.size() <= 0) {
				return;
			} else {
				DalvonixApp.cache.put(url, beanlist);
				// Only the last page can be short, and onCreate may have assumed a size of 1 for
				// it.
				if (page == viewGroup.getPageCount()) {
					viewGroup.setLastPageSize(beanlist.size());
				}

				if (position >= beanlist.size()) {
					return;
				}
				willLoadImage(page, position, time);
				return;
			}
		}
	}

	/**
	 * Fills a slot by trying DalvonixTools.readImage first, and schedules a download only when
	 * that gives null. A slot already tagged _on is left alone, but for the slot on screen, where
	 * time is 0, the star is refreshed instead.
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
			this.imageView = (ImageView) viewGroup.findViewWithTag(page
					+ "_" + position + "_on");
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
				// With no image, the slot is cleared and a download is scheduled after the slot's
				// delay.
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

	private void initAdView() {
		// Set timeout for configuration in 5 minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// Sets the mode of test banners.
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// The ad is shown at 320 x 52, scaled by the screen density
		float DENSITY = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: at density 1.5 the ad is 480 by 78 pixels.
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
	 * Must run after setContentView. The star button is kept in a field because each image refresh
	 * redraws it.
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		this.view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
}
