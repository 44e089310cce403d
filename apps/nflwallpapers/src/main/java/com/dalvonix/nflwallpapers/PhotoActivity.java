/*
 * Shows wallpapers full screen one at a time, with four photos per page, using three reused child
 * views in SinglePictureView for the previous, current and next photo. Swipe callbacks
 * (scrollToNext, scrollToPrev, quickScreen) retag those views and call checkPageFill, which picks
 * a URL from the app's cached remote lists or its local photo list and queues FillViewTask on
 * app.tpe. That task reads the image from disk, or posts a delayed message that starts
 * LoadImageThread to fetch it. Results return to the main thread through imageHandler, which
 * places bitmaps in views found by tag. The menu buttons set the wallpaper, save, share and toggle
 * the favorite.
 */
package com.dalvonix.nflwallpapers;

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
import com.dalvonix.nflwallpapers.data.DalvonixProp;
import com.dalvonix.nflwallpapers.data.DalvonixWallpaper;
import com.dalvonix.nflwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.nflwallpapers.ui.SinglePictureView;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.dalvonix.nflwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {
	/**
	 * Holds three children: index 0 is the previous photo, 1 the one on screen and 2 the next. The
	 * container is tagged "page_position", the image "page_position_off" until a bitmap arrives
	 * and "_on" after, and the progress bar "pb_page_position_off".
	 */
	private SinglePictureView viewGroup;
	private DalvonixApp app;
	private Context context;
	GoogleAnalyticsTracker tracker;
	/**
	 * Created in onCreateDialog and kept here so SetWallpaperTask.onPostExecute can dismiss it.
	 */
	ProgressDialog setWallpaperDialog;
	/**
	 * Created in onCreateDialog and kept here so SaveToSdCardTask.onPostExecute can dismiss it.
	 */
	ProgressDialog saveToSDCardDialog;
	/**
	 * Mirrors the star shown on the favorite button for the photo on screen. It is set by
	 * toggleFavoriteStatus and by the favorite click, and decides whether the next click deletes
	 * or saves.
	 */
	private boolean isfavorite;
	private ImageButton favorite;
	private LinearLayout view_menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) this.findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = this.getIntent().getExtras();
		// getInt returns 0 for a missing key. Pages start at 1, so a 0 page is later skipped by
		// checkPageFill.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// For remote modes the last page's size comes from its cached list. If that list is
			// not cached yet it defaults to 1, and LoadImageListThread corrects it once the list
			// arrives.
			ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
			if (list != null) {
				viewGroup.setLastPageSize(list.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists fill four slots per page, so the last page holds the remainder. For
			// example, 10 photos give 2 and 8 give 4, never 0.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		default:
			break;
		}
		//takes page and position
		jumpToPage(currPage, position);
		initAdView();
	}

	// jump screen to page,position
	void jumpToPage(int currPage, int position) {
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(currPage, position);
		viewGroup.jumpToScreen(currPage, position);
	}

	/**
	 * Adds the children in previous, current, next order to match index 0, 1, 2. For example, page
	 * 2 position 0 gives page 1 position 3, then page 2 position 0, then page 2 position 1.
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
	 * Resets a reused view for a new item: it clears the old bitmap, shows the spinner and sets
	 * the "_off" tags that onShowImage searches for. This must run before the load is queued, or
	 * the result cannot find its view.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = ((ImageView) view.findViewById(R.id.img0));
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = ((ProgressBar) view.findViewById(R.id.process0));
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentPage, boolean isRight) {
	}

	@Override
	public void scrollToNext(int page, int position) {
		// Moving forward, the leftmost child is no longer needed, so it is retagged as the new
		// next item and moved to the end.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// load bitmap
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// The mirror of scrollToNext: the rightmost child is retagged as the new previous item and
		// moved to the front.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		// load bitmap
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		// Retags all three children in place without moving them, for a jump to an arbitrary item.
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int position) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	// fill data to Page and Position
	void checkPageFill(int currPage, int position, int time) {
		// Page 0 comes from prevPage on page 1 position 0 and has no data, so it is skipped along
		// with negative positions.
		if (currPage > 0 && position >= 0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(currPage, position, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(currPage, position, time);
				break;
			default:
				break;
			}
		}
	}

	private void fetchLocal(int currPage, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + currPage + "position:" + position);
		// createCurrPageData gives the up to four local URLs for this page. A position past its
		// end, as on a short last page, loads nothing.
		List<String> list = app.createCurrPageData(currPage);
		if (list != null && position < list.size()) {
			// The same reDoUrl form with "s480" is used by LoadImageThread and shareBitmap for
			// local photos, so all of them read the same cached file.
			String url = StringUtil.reDoUrl(list.get(position), "s480");
			app.tpe.execute(new FillViewTask(currPage, position, url, time));

		}
	}

	private void fetchRemote(int page, int position, int time) {

		ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
		// Without this page's listing no URL is known yet. LoadImageListThread fetches the listing
		// and then schedules the image with the same delay.
		if (list == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else if (position < list.size()) {
			AWLog.i("has list." + page);
			String url = list.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));

		}

	}

	/**
	 * Runs on the pool thread. It shows an image already on disk at once, or falls back to a
	 * delayed network load through willLoadImage.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		/**
		 * The stagger delay from checkPageFill. A value of 0 marks the photo on screen.
		 */
		private int time;
		private String url;

		private ImageView view;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read here, not on the pool thread.
			this.view = (ImageView) viewGroup.findViewWithTag(page + "_" + position + "_on");
		}

		@Override
		public void run() {
			// check if has imageview view
			// An "_on" tag means this item's bitmap is already in a view, so nothing is read
			// again.
			if (view != null) {
				// image already shown, only refresh the favorite state
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}

			} else {
				// This is a disk read only. On a miss, the null SHOW_IMAGE clears whatever the
				// view showed, and a download is then scheduled.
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

	/** quickscreen will load image */
	private void willLoadImage(int page, int posi, int time) {
		// When the delayed message fires, the handler checks the range again. An item scrolled
		// away during the delay is never downloaded.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/** load image */
	private void handlerShowImage(int page, int posi, Bitmap bitmap) {
		// Views can only be changed on the main thread, so the bitmap, or null, is handed to
		// imageHandler instead of being set here.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = bitmap;
		msg.sendToTarget();
	}

	// load wallpaper handler
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int position;
			int page;
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				// Downloads only if the item is still inside the loadable window when the delay
				// ends.
				if (!viewGroup.isOutPageRange(page) && !viewGroup.isOutWillLoadPageRange(page, position)) {
					app.tpe.execute(new LoadImageThread(page, position));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				page = msg.arg1;
				position = msg.arg2;
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap clears the image view and leaves its spinner visible.
				onShowImage(page, position, (bitmap == null), bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				// Sent by FillViewTask when the on-screen photo was already loaded, so only the
				// star needs refreshing.
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}

	};

	// load wallpaper thread
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// check in range
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
					if (list != null && position < list.size()) {
						url = list.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Items are indexed four per page. With 6 local photos, page 2 position 1 is
					// index 5 and loads, while position 2 is index 6 and returns.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
					break;
				default:
					break;
				}
				// DalvonixApp.runUrls holds URLs with a load in flight, so two tasks never fetch
				// the same URL at once. The URL is removed once cacheImage returns, whether or not
				// it gave a bitmap.
				if (!DalvonixApp.runUrls.contains(url)) {
					// skip urls that are already being loaded
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// The download can take long enough for the item to leave the window. The
						// bitmap is then freed instead of shown, since no view waits for it.
						if (viewGroup.isOutWillLoadPageRange(page, position)) {
							// out of range, recycle bitmap
							bitmap.recycle();
						} else {
							handlerShowImage(page, position, bitmap);
						}
					}
				}
			}
		}
	}

	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// The lookup by the "_off" tag succeeds only while a view still waits for this exact item.
		// If the view was retagged for another item meanwhile, both lookups return null and the
		// result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + posi + "_off");
		ProgressBar pbview = ((ProgressBar) viewGroup.findViewWithTag("pb_" + page + "_" + posi + "_off"));
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Marking the view "_on" makes a later FillViewTask for the same item skip the
				// disk read.
				imageview.setTag(page + "_" + posi + "_on");
				// Checking is this imageview on screen
				String[] currentImageTag = ((String) viewGroup.getChildAt(1).getTag()).split("_");
				int currentpage = Integer.parseInt(currentImageTag[0]);
				int currentposi = Integer.parseInt(currentImageTag[1]);
				if ((currentpage == page) && (currentposi == posi)) {
					toggleFavoriteStatus(page, posi);
				}

			} else {
				imageview.setImageBitmap(null);
			}

		}

	}

	/**
	 * Despite its name, this does not flip anything. It reads the favorite state of the given item
	 * from the database and sets the star and isfavorite to match. In remote modes it also records
	 * the view with savePhoto type 4 and a ViewPicture log each time it runs.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
			if (list != null) {
				app.getDb().savePhoto(list.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", list.get(posi).fullpic);
				// Type 3 is the list that the favorite click saves to and deletes from. A
				// non-empty result means the photo is a favorite.
				locadata = app.getDb().showPhoto(3, list.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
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
			// An empty URL remains if the status matches no case. The favorite calls below then
			// run with "".
			String url = "";
			// Save to DB
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list != null && viewGroup.getPosition() < list.size()) {
					url = list.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			default:
				break;
			}
			// The star and isfavorite follow the database result, so a failed delete keeps the
			// photo shown as a favorite. The operation log is written whether or not the change
			// succeeded.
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
		default:
			break;
		}
	}

	private void shareBitmap() {
		// Reads the image from the disk cache only, so a photo that has not finished loading
		// cannot be shared and shows the change_one message instead.
		DalvonixProp prop = app.getProp();
		// Without DalvonixProp there is no share title or text, so nothing happens.
		if (prop != null) {
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list != null && viewGroup.getPosition() < list.size()) {
					url = list.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}

				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			default:
				break;
			}

			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + path;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The ids match the showDialog calls in the two tasks: 1 for setting the wallpaper, 2 for
		// saving. Activity creates a managed dialog once per id and reuses it.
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
	 * Writes the bitmap to external storage and registers it in MediaStore so gallery apps list
	 * it. The bucket id is derived from the path's hashCode.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String imgPath = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(imgPath);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, f.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, imgPath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName());
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		// insert() returns null on failure; the result is not used.
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Sets the current photo as wallpaper off the main thread. Any failure returns false, which
	 * onPostExecute reports as a toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result == true) {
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
			boolean result = true;
			String url = null;
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list != null && viewGroup.getPosition() < list.size()) {
					url = list.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			}

			if (StringUtil.isNull(url)) {
				return false;
			} else {
				// The URL is rewritten with the device's desired wallpaper width, so the fetched
				// image is sized for the wallpaper rather than the 480 preview.
				url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bitmap == null) {
					publishProgress(0);
					return false;
				}

				try {
					// reset wallpaper
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					tracker.trackEvent("Clicks", // Category
							"Set Wallpapers", // Action
							url, // Label
							-1); // Value
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					result = false;
				} finally {
					// The system keeps its own wallpaper once setWallpaper returns, so the bitmap
					// is freed whether the call succeeded or threw.
					bitmap.recycle();
				}
			}
			return result;
		}
	}

	/**
	 * Result codes used by onPostExecute: 0 means nothing could be saved, 1 means external storage
	 * is not mounted, and 2 means saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;
			String url = null;
			// The storage check comes first, so the user is told about the card before any
			// download starts.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				result = 1;
				return result;
			}

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list != null && viewGroup.getPosition() < list.size()) {
					url = list.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}

				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			default:
				break;
			}
			if (StringUtil.isNull(url)) {
				result = 0;
			} else {
				// get pic in wallpaper size
				url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bitmap == null) {
					result = 0;
				} else {
					// save to SDCard
					saveImageAndThumbnails(bitmap);
					// saveImageAndThumbnails has already written the file by this point, so the
					// bitmap can be freed.
					bitmap.recycle();
					app.getDb().saveOperationLog("SavePicture", url);
					result = 2;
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
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pages hold positions 0 to 3. For example, page 2 position 3 advances to page 3 position 0,
	 * and any other position stays on the same page.
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	/**
	 * Page 1 position 0 gives page 0 position 3, which checkPageFill ignores, so nothing is shown
	 * before the first photo.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	private void initAdView() {
		// A timeout of 5 minutes, in milliseconds.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = context.getResources().getDisplayMetrics().density;
		// Converts 320 by 52 dp to pixels, rounding to nearest. At density 1.5 that is 480.5
		// truncated to 480 wide, and 78.5 truncated to 78 high.
		int width = (int)(320 * DENSITY + 0.5f);
		int height = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout photoviewLayout = (RelativeLayout) this.findViewById(R.id.photoview);
		photoviewLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		photoviewLayout.invalidate();
	}

	private void initView() {
		favorite = ((ImageButton) this.findViewById(R.id.favorite));
		favorite.setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) this.findViewById(R.id.view_menus);
	}

	/**
	 * Fetches one page's remote listing on the pool thread, caches it by its URL, and then
	 * schedules the image the item was waiting for.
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
			// List URLs share runUrls with image URLs, so a listing already being fetched is not
			// fetched again. That task then schedules only its own item.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				// A null or empty listing is not cached. Its views keep their spinners, and a
				// later checkPageFill will try again.
				if (list != null && list.size() > 0) {
					DalvonixApp.cache.put(url, list);
					// The last page may hold fewer than four items, so its real size replaces the
					// default of 1 set in onCreate.
					if (page == viewGroup.getPageCount()) {
						// this is the last page
						viewGroup.setLastPageSize(list.size());
					}
					if (position < list.size()) {
						willLoadImage(page, position, time);
					}
				}
			}
		}

	}

}
