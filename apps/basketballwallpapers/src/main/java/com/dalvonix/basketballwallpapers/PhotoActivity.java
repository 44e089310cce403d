/*
 * Full-screen viewer that pages through wallpapers four to a page, with pages numbered from 1 and
 * positions 0 to 3. A SinglePictureView holds three child slots for the previous, current and next
 * picture, and each slot is tagged "page_position". In launcher, search and category status the
 * pictures come from the app's cached remote lists; in favorite and history status they come from
 * local photo lists. checkPageFill hands each slot to a Runnable on the app's executor, which
 * reads a stored image or else schedules a download through imageHandler with a delay that ranks
 * the slot, and all view updates are posted back to imageHandler. A bottom menu offers favorite,
 * share, save and set-as-wallpaper; the last two run as AsyncTasks behind progress dialogs 1 and
 * 2.
 */
package com.dalvonix.basketballwallpapers;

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
import com.dalvonix.basketballwallpapers.data.DalvonixProp;
import com.dalvonix.basketballwallpapers.data.DalvonixWallpaper;
import com.dalvonix.basketballwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.basketballwallpapers.ui.SinglePictureView;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.dalvonix.basketballwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
	/**
	 * Held so worker threads and the async tasks can pass a Context to the image tools.
	 */
	private Context context;
	private DalvonixApp app;
	private SinglePictureView viewGroup;
	private ImageButton favorite;
	/**
	 * Mirrors the star shown on the favorite button, and onClick uses it to choose between
	 * deleting and saving the current picture.
	 */
	private boolean isfavorite;
	/**
	 * Bottom menu bar. A single tap switches it between VISIBLE and GONE, and the show-menu button
	 * makes it visible.
	 */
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
		Bundle extrs = getIntent().getExtras();
		// position indexes into currPage, and pageCount is the number of the last page.
		// checkPageFill never loads pages below 1.
		int position = extrs.getInt("position");
		int pageCount = extrs.getInt("pageCount");
		int currPage = extrs.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The size of the last page comes from that page's cached list. With no list yet, 1 is
			// assumed until LoadImageListThread fetches the list and sets the real size.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// For example, 10 local photos give a last page size of 2, and 8 give 4.
			int lastpageSize = app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4;
			viewGroup.setLastPageSize(lastpageSize);
			break;

		}
		// The three slots must exist before any image can be shown in them.
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Resets the view group to one picture: it clears the children, rebuilds the prev, current and
	 * next slots, then lets the view group move to that picture.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * The child order must stay prev, current, next, because the scroll methods, quickScreen and
	 * onShowImage treat child 1 as the centre. For example, page 2 position 0 gives slots tagged
	 * 1_3, 2_0 and 2_1.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * add view to viewgroup
	 * 
	 * @param page
	 * @param position
	 */
	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * Readies a slot for another picture. The image is cleared and tagged "_off" so that
	 * onShowImage can find it, and the progress bar shows again until a bitmap arrives.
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

	/**
	 * scroll to the right image
	 * 
	 * @param page
	 * @param position
	 */
	public void scrollToNext(int page, int position) {
		// After a move forward, the old previous slot (child 0) is no longer needed. It is
		// retagged for the picture after the new centre and moved to the end, which keeps the
		// prev, current, next order without inflating a new view.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// set image
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * scroll to the left
	 * 
	 * @param page
	 * @param position
	 */
	public void scrollToPrev(int page, int position) {
		// Mirror of scrollToNext: child 2, now the furthest ahead, is retagged for the picture
		// before the new centre and moved to the front.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		// set image
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	/**
	 * quick scroll,no animator
	 * 
	 * @param page
	 * @param position
	 */
	public void quickScreen(int page, int position) {
		// A jump retags all three slots in place without moving any children, and the centre is
		// requested first.
		AWLog.i("quickScreen..." + "page:" + page + "position:" + position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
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

	/************************************************************************************/
	void checkPageFill(int page, int position, final int time) {
		// Rejects page 0 and below, which prevPage gives for the slot before the very first
		// picture, and negative positions. Statuses other than the five listed load nothing.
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
	 * In local mode the page's paths come from createCurrPageData, and the position picks one of
	 * them. A position past the end of a short last page loads nothing.
	 */
	private void fetchLocal(int page, int position, final int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "page:" + page + "position:" + position);
		List<String> bean;
		bean = app.createCurrPageData(page);

		if (bean == null || position >= bean.size()) {
			return;
		} else {
			// Local pictures are requested with the "s480" size token, the same form that
			// LoadImageThread and shareBitmap use.
			String url = StringUtil.reDoUrl(bean.get(position),"s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, final int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// Without the page's list, the list is fetched first. LoadImageListThread then schedules
		// the download itself, so the stored-image read in FillViewTask is skipped for this call.
		if (beans == null) {// no list
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {// has list
			// The last page may hold fewer than four pictures.
			if (position >= beans.size())
				return;
			AWLog.i("has list." + page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * Runs on the app's executor. It either refreshes the star for a slot that already shows its
	 * picture, or tries the stored copy of the image and falls back to a delayed download.
	 */
	class FillViewTask implements Runnable {

		private int page, position;
		private String url;
		private int time;
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			super();
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread, so the view tree is read here and not in run().
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			// A view is tagged "_on" only after its bitmap is shown, so a match means this slot
			// already holds the image and no load is needed. A time of 0 marks the centre slot,
			// which alone refreshes the favorite star.
			// exist in current
			if (shown) {
				if (time == 0) {
					final Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();// toggle favorite status
				}
			} else {
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					// load again
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * The range checks happen when the message is handled, not now, so a picture scrolled away
	 * during the delay is not downloaded.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Views may only be changed on the UI thread, so worker threads pass the bitmap, or null, to
	 * imageHandler.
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
	 * handler of multi-thread
	 */

	Handler imageHandler = new Handler() {
		// The handler is created along with the activity on the UI thread, so these cases run
		// there. arg1 carries the page and arg2 the position in every message.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:// loading remote image
				int page = msg.arg1;
				// The range checks are repeated because the message may have waited up to 2000 ms.
				if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}

				break;
			case DalvonixApp.SHOW_IMAGE:// show image
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				Bitmap b = (Bitmap) msg.obj;

				onShowImage(page1, posi1, b == null ? true : false, b);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:// set favorite status
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * load remote image
	 */
	private class LoadImageThread implements Runnable {
		/**
		 * Downloads one picture. The URL is looked up from the current data when the task runs,
		 * not passed in when the task is made.
		 */
		private int page, position;

		public LoadImageThread(int page, int position) {
			super();
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// if beyond range, no load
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
				// For example, with 6 local photos, page 2 position 1 is index 5 and loads, while
				// position 2 is index 6 and returns.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> urls = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(urls.get(position), "s480");
				break;
			}

			// runUrls is shared by every loader on the executor, and a URL already being fetched
			// is skipped here. The URL is removed again once cacheImage returns.
			if (!app.runUrls.contains(url)) {
				app.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				app.runUrls.remove(url);
				if (bitmap == null) {

				} else {
					// If the user scrolled away during the download, the bitmap is recycled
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

	/**
	 * load image list
	 */
	class LoadImageListThread implements Runnable {
		/**
		 * Fetches a page's picture list, stores it in the shared cache under the page URL from
		 * currURL, then schedules the image download that checkPageFill asked for.
		 */
		private int page, position;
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
			if (!app.runUrls.contains(url)) {
				app.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result;
				result = DataCenter.GetImageList(url);
				app.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// When the last page's list arrives, its real size replaces the size guessed
					// in onCreate, for example the 1 used when no list was cached yet.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					// Only positions that exist in the fetched list are downloaded.
					if (position < result.size()) {
						willLoadImage(page, position, time);
					}
				}
			}
		}
	}

	/********* thread end *************/

	private void onShowImage(int page, int posi, boolean isnull, Bitmap image) {

		// Only a slot still tagged "_off" for this page and position matches. If the slot was
		// retagged for another picture, or already shows this one, nothing changes.
		ImageView imageview = (ImageView) (viewGroup.findViewWithTag(page + "_" + posi + "_off"));
		ProgressBar pbview = (ProgressBar) (viewGroup.findViewWithTag("pb_" + page + "_" + posi + "_off"));
		if (imageview == null || pbview == null) {// not view
		} else {
			if (image != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(image);
				imageview.setTag(page + "_" + posi + "_on");
				// The star belongs to the centre picture only, so it is refreshed just when the
				// image shown is child 1's.
				String center_tag = (String) viewGroup.getChildAt(1).getTag();// tag of the centre child: page_position
				String[] split = center_tag.split("_");
				int ipage = Integer.parseInt(split[0]);
				int iposi = Integer.parseInt(split[1]);
				if (ipage == page && iposi == posi) {
					toggleFavoriteStatus(page, posi);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * This sets the star rather than flipping it: the picture counts as a favorite when the
	 * database lists it under type 3, the type that favorite clicks save with.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans == null) {
				return;
			} else {
				// For a remote picture, each refresh also saves the URL under type 4 and logs a
				// ViewPicture entry.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);

				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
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

	// menus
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
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = datas.get(viewGroup.getPosition());
				break;
			}
			// After a failed delete the star stays on, and after a failed save it stays off. The
			// operation is logged either way.
			if (isfavorite) {
				boolean result = app.getDb().deletePhoto(url, String.valueOf(3));
				if (result) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				boolean result = app.getDb().savePhoto(url, 3);
				if (result) {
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
	 * Shares the current picture by writing its image to external storage and sending it with
	 * ACTION_SEND. Nothing happens when the app has no DalvonixProp, and a missing list or image
	 * shows the change_one message.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> datas = app.getCacheData(viewGroup.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				} else {
					url = datas.get(viewGroup.getPosition()).fullpic;
				}

				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				} else {
					// The viewer caches local pictures at s480 (fetchLocal).
					url = StringUtil.reDoUrl(list.get(viewGroup.getPosition()), "s480");
				}
				break;
			}

			Bitmap bitmap = DalvonixTools.readImage(this,url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				Uri uri = Uri.parse("file://" + url);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	/***************************** AsyncTask *******************************/
	/** Set Wallpaper Asynchrnous Task */
	ProgressDialog setWallpaperDialog;

	/**
	 * Shows dialog 1 before it runs. In the background it fetches the current picture at the width
	 * the wallpaper manager wants, and it reports success or failure with a message.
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
		protected void onProgressUpdate(Integer... progress) {
			// Progress is only published on failure paths, so the change_one message is shown on
			// the UI thread while doInBackground returns false.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> datas = app.createCurrPageData(viewGroup.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					publishProgress(0);
					return false;
				} else {
					url = datas.get(viewGroup.getPosition());
				}
			} else {
				ArrayList<DalvonixWallpaper> datas = app.getCacheData(viewGroup.getCurrPage());

				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					publishProgress(0);
					return false;
				} else {
					url = datas.get(viewGroup.getPosition()).fullpic;
				}
			}
			if (StringUtil.isNull(url)) {
				return false;
			} else {
				// For example, a desired minimum width of 960 gives the size token "s960".
				url = StringUtil.reDoUrl(url,"s"+getWallpaperDesiredMinimumWidth());
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			} else {
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				} finally {
					// The bitmap is recycled whether setting the wallpaper succeeded or threw.
					bitmap.recycle();
				}
				return true;
			}
		}

	}

	/** Save to SDCard task */
	ProgressDialog saveToSDCardDialog;

	/**
	 * The result codes read by onPostExecute are: 1 when external storage is not mounted, 0 when
	 * no picture or image could be got, and 2 after the picture was written and registered.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 1;
			String url = null;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return result;
			}
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> datas = app.getCacheData(viewGroup.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					return 0;
				} else {
					url = datas.get(viewGroup.getPosition()).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> bean = app.createCurrPageData(viewGroup.getCurrPage());
				if (bean == null || viewGroup.getPosition() >= bean.size()) {
					return 0;
				} else {
					url = bean.get(viewGroup.getPosition());
				}
				break;
			}
			if (StringUtil.isNull(url)) {
				return 0;
			} else {
				// Uses the same width token as the wallpaper task, so the saved copy matches the
				// wallpaper size.
				url = StringUtil.reDoUrl(url,"s"+getWallpaperDesiredMinimumWidth());
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				return 0;
			}

			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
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
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * Ids 1 and 2 are the ones that SetWallpaperTask and SaveToSdCardTask show. The dialogs are
	 * kept in fields so that onPostExecute can dismiss them.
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
		}
		return dialog;
	}

	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row that points at the file.
	 * The file name serves as both title and bucket name, and the bucket id is the hash code of
	 * the path.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String filepath = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(filepath);
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, filepath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		ContentResolver cr = getContentResolver();
		Uri mediaUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (mediaUri != null) {
			mediaUri.toString();
		}
	}

	/**
	 * Positions run from 0 to 3 within a page, so page 2 position 3 is followed by page 3 position
	 * 0.
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	/**
	 * Page 2 position 0 is preceded by page 1 position 3. From page 1 position 0 this gives page
	 * 0, which checkPageFill ignores.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {

		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * initial ad view
	 */
	private void initAdView() {
		// Five minutes in milliseconds, which is 300000.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		float density = this.getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp banner to pixels, rounded to nearest. At density 1.5 that is 480
		// x 78.
		int width = (int) (320 * density + 0.5f);
		int height = (int) (52 * density + 0.5f);
		adWhirlLayoutParams.width = width;
		adWhirlLayoutParams.height = height;
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	/**
	 * Must run before any image is shown, because toggleFavoriteStatus and onSingleTapUp use
	 * favorite and view_menus.
	 */
	private void initView(){
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		// save
		findViewById(R.id.save).setOnClickListener(this);
		// share
		findViewById(R.id.share).setOnClickListener(this);
		// set wallpaper
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}
}
