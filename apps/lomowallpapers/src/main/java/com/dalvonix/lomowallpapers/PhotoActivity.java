/*
 * Shows wallpapers full screen one at a time, in pages of four positions, using a three-view pager
 * whose children hold the previous, current and next photo. On each scroll the pager calls back
 * here; the reused child views are retagged and checkPageFill loads each slot. Launcher, search
 * and category browsing read from the cached remote list, while favorite and history browsing read
 * from the local photo list. Runnables on the app's executor fetch lists and bitmaps and post
 * results to imageHandler, which matches them to views by string tags and flips those tags from
 * "_off" to "_on". The menu buttons set the wallpaper, save the photo, share it or toggle the
 * favorite star, each resolving the current photo from the pager's page and position.
 */
package com.dalvonix.lomowallpapers;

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
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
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
import com.dalvonix.lomowallpapers.data.DalvonixProp;
import com.dalvonix.lomowallpapers.data.DalvonixWallpaper;
import com.dalvonix.lomowallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lomowallpapers.ui.SinglePictureView;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;
import com.dalvonix.lomowallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the pager's screen listener and as the click handler for the menu buttons wired in
 * initView.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	GoogleAnalyticsTracker tracker;

	private Context context;
	private DalvonixApp app;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon; it is set together with the image so the next favorite click knows
	 * whether to delete or save.
	 */
	private boolean isfavorite;
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;

	/**
	 * Created by onCreateDialog for ids 1 and 2 and kept here so each task's onPostExecute can
	 * dismiss its own dialog.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Created with the activity's thread, so worker Runnables post here to touch views; every case
	 * carries the page in arg1 and the position in arg2.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// The bitmap itself, not the boolean, decides in onShowImage whether the slot is
				// filled or cleared.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// The message may arrive up to two seconds late, so the slot is checked against
				// the pager's range again before any download starts.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}

				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The pager is given the page count and the last page's size because that page may hold fewer
	 * than four photos.
	 */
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
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// For remote browsing the last page's cached list gives its size; without it 1 is used
			// until LoadImageListThread fetches that page and corrects it.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Statuses 3 and 4 take the last page's size from the photo count modulo 4, with 4 when
			// the remainder is 0. For example, 10 photos give 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		default:
			break;
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * removeAllViews before addChild leaves exactly three children at indexes 0, 1 and 2, which
	 * scrollToNext, scrollToPrev and quickScreen index directly.
	 */
	void jumpToPage(int currPage, int currPosi) {
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(currPosi);
		viewGroup.removeAllViews();
		addChild(currPage, currPosi);
		viewGroup.jumpToScreen(currPage, currPosi);
	}

	/**
	 * Adds previous, current and next in that order so child 1 is the photo on screen. For
	 * example, page 2 position 0 adds page 1 position 3, page 2 position 0, then page 2 position
	 * 1.
	 */
	public void addChild(int currPage, int currPosi) {
		addViewToViewGroup(prevPage(currPage, currPosi), prevPosi(currPosi));
		addViewToViewGroup(currPage, currPosi);
		addViewToViewGroup(nextPage(currPage, currPosi), nextPosi(currPosi));
	}

	public void addViewToViewGroup(int currPage, int currPosi) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, currPage, currPosi);
		viewGroup.addView(view);
	}

	/**
	 * Resets a view for a new slot. The view tag names the slot, the image tag ending in "_off"
	 * marks it unloaded, and the progress bar tag lets onShowImage find the spinner. For page 2
	 * position 1 these are "2_1", "2_1_off" and "pb_2_1_off". Clearing the bitmap keeps the slot's
	 * old photo from showing.
	 */
	private void setImageTag(View view, int currPage, int currPosi) {
		view.setTag(currPage + "_" + currPosi);
		ImageView img = ((ImageView) view.findViewById(R.id.img0));
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(currPage + "_" + currPosi + "_off");
		ProgressBar pb = ((ProgressBar) view.findViewById(R.id.process0));
		pb.setTag("pb_" + currPage + "_" + currPosi + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Left empty; recycling and loading happen in scrollToNext, scrollToPrev and quickScreen.
	 */
	@Override
	public void onScreenChange(int currentScreen, boolean isRight) {
	}

	/**
	 * Called with the new current slot after a forward move. The old previous child at index 0 is
	 * retagged as the slot after the new current one and moved to index 2, so the three views
	 * rotate without inflating. The delays only postpone downloads queued through willLoadImage: 0
	 * for current, 1000 ms ahead, 2000 ms behind.
	 */
	@Override
	public void scrollToNext(int currPage, int currPosi) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currPage, currPosi), nextPosi(currPosi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(currPage, currPosi, 0);
		checkPageFill(nextPage(currPage, currPosi), nextPosi(currPosi), 1000);
		checkPageFill(prevPage(currPage, currPosi), prevPosi(currPosi), 2000);
	}

	/**
	 * Mirror of scrollToNext: child 2 becomes the new previous slot at index 0, and the previous
	 * slot, now in the direction of travel, gets the 1000 ms delay.
	 */
	@Override
	public void scrollToPrev(int currPage, int currPosi) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, currPosi), prevPosi(currPosi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(currPage, currPosi, 0);
		checkPageFill(prevPage(currPage, currPosi), prevPosi(currPosi), 1000);
		checkPageFill(nextPage(currPage, currPosi), nextPosi(currPosi), 2000);
	}

	@Override
	public void quickScreen(int currPage, int currPosi) {
		AWLog.i("quickScreen...page:" + currPage + "position:" + currPosi);
		setImageTag(viewGroup.getChildAt(1), currPage, currPosi);
		checkPageFill(currPage, currPosi, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(currPage, currPosi),
				nextPosi(currPosi));
		checkPageFill(nextPage(currPage, currPosi), nextPosi(currPosi), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(currPage, currPosi),
				prevPosi(currPosi));
		checkPageFill(prevPage(currPage, currPosi), prevPosi(currPosi), 2000);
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
	 * Pages start at 1, so the slot before page 1 position 0, which prevPage reports as page 0, is
	 * never loaded. A time of 0 marks the slot on screen, which FillViewTask uses to refresh the
	 * star. Unknown statuses load nothing.
	 */
	void checkPageFill(int currPage, int currPosi, int time) {
		if (currPage > 0 && currPosi >= 0) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				fetchRemote(currPage, currPosi, time);
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				fetchLocal(currPage, currPosi, time);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Local entries are rewritten with reDoUrl and "s480" before reading; a position past the
	 * page's list, as on a short last page, loads nothing.
	 */
	private void fetchLocal(final int currPage, final int currPosi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + currPage + "position:"
				+ currPosi);
		List<String> data = app.createCurrPageData(currPage);
		if (data != null && currPosi < data.size()) {
			String url = StringUtil.reDoUrl(data.get(currPosi), "s480");
			app.tpe.execute(new FillViewTask(currPage, currPosi, url, time));
		}
	}

	/**
	 * Without a cached list for the page, LoadImageListThread fetches it and then schedules the
	 * image; with one, the slot's fullpic goes straight to FillViewTask. Positions past the list's
	 * end are ignored.
	 */
	private void fetchRemote(final int currPage, final int currPosi, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
		if (beans == null) {
			AWLog.i("no list." + currPage);
			app.tpe.execute(new LoadImageListThread(currPage, currPosi, time));
		} else {
			if (currPosi < beans.size()) {
				AWLog.i("has list." + currPage);
				String url = beans.get(currPosi).fullpic;
				app
						.tpe
						.execute(
								new FillViewTask(currPage, currPosi, url, time));
			}
		}
	}

	/**
	 * Defers a download by time milliseconds; the handler then runs LoadImageThread only if the
	 * slot is still in range.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Lets worker threads hand a bitmap, or null to clear the slot, to the handler's thread.
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message uiMsg = imageHandler.obtainMessage();
		uiMsg.what = DalvonixApp.SHOW_IMAGE;
		uiMsg.arg1 = page;
		uiMsg.arg2 = position;
		uiMsg.obj = image;
		uiMsg.sendToTarget();
	}

	/**
	 * Views are looked up by their "_off" tags, so a slot that is already shown, or was retagged
	 * for another slot meanwhile, is not found and the bitmap is ignored. On success the "_on" tag
	 * tells later FillViewTask runs to skip reloading. The discolor argument is not read.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
				// Child 1's view tag, for example "2_1", is split so the star is refreshed only
				// when the loaded slot is the one on screen.
				String[] tags = ((String) viewGroup.getChildAt(1).getTag())
						.split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if (tagPage == page && tagPosition == position)
					toggleFavoriteStatus(page, position);
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Sets the star from the database rather than flipping it. Remote browsing first records the
	 * view, saving the url under type 4 and logging ViewPicture, then looks it up under type 3.
	 * Local browsing only does the lookup. A non-empty result turns the star on; anything else,
	 * including an unknown status, turns it off.
	 */
	private void toggleFavoriteStatus(int currPage, int currPosi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
			// Without the page's cached list there is no url, so the star and isfavorite keep
			// their state.
			if (beans == null) {
				return;
			}
			app.getDb().savePhoto(beans.get(currPosi).fullpic, 4);
			app.getDb().saveOperationLog("ViewPicture", beans.get(currPosi).fullpic);
			locadata = app.getDb().showPhoto(3, beans.get(currPosi).fullpic);
			break;

		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(currPage).get(currPosi));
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
			// For an unknown status the url stays empty and is still passed to the database calls
			// below.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> wallpapers = app
						.getCacheData(viewGroup.getCurrPage());
				if (wallpapers != null && viewGroup.getPosition() < wallpapers.size()) {
					url = wallpapers.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			default:
				break;
			}
			// Follows isfavorite. A failed delete leaves the star on and a failed save leaves it
			// off. The operation log records the attempt whether or not the database call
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
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when getProp returns null, because the share subject and text come from it.
	 * Remote photos use fullpic unchanged, while local ones use the "s480" rewrite. The bitmap
	 * from readImage is written to external storage and sent as a file URI with type image/png.
	 */
	private void shareBitmap() {// 得到图片的uri路径
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> wallpapers = app
						.getCacheData(viewGroup.getCurrPage());
				if (wallpapers != null && viewGroup.getPosition() < wallpapers.size()) {
					url = wallpapers.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;

			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> localDatas = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (localDatas != null && viewGroup.getPosition() < localDatas.size()) {
					url = StringUtil.reDoUrl(localDatas.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			default:
				break;
			}

			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap != null) {
				String fullpath = DalvonixTools.writeBitmap2SDCard(bitmap);
				Uri uri = Uri.parse("file://" + fullpath);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.setType("image/png");
				startActivity(share);
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
			}
		}
	}

	/**
	 * Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask; any other
	 * id gives null. Cancelling only closes the dialog: the task keeps running, and onPostExecute
	 * checks isShowing before dismissing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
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

	/**
	 * Writes the bitmap to external storage and adds a row to MediaStore's external images table.
	 * BUCKET_ID is the path's String.hashCode. A null insert result is only logged, and the
	 * written file stays.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String fullPath = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(fullPath);
		ContentValues values = new ContentValues();
		values.put(ImageColumns.TITLE, file.getName());
		values.put(ImageColumns.BUCKET_ID, fullPath.hashCode());
		values.put(ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(ImageColumns.DATA, file.getAbsolutePath());
		ContentResolver resolver = getContentResolver();
		if (resolver.insert(Media.EXTERNAL_CONTENT_URI, values) == null) {
			AWLog.e("MediaStore insert failed: " + fullPath);
		}
	}

	/**
	 * Positions run 0 to 3, so moving on from 3 enters the next page: page 2 position 3 goes to
	 * page 3 position 0. No upper bound is checked here.
	 */
	private int nextPage(int currPage, int currPosi) {
		if (currPosi == 3) {
			return currPage + 1;
		} else {
			return currPage;
		}
	}

	private int nextPosi(int currPosi) {
		if (currPosi == 3) {
			return 0;
		} else {
			return currPosi + 1;
		}
	}

	/**
	 * Moving back from position 0 gives position 3 of the previous page: page 2 position 0 goes to
	 * page 1 position 3. From page 1 this yields page 0, which checkPageFill skips.
	 */
	private int prevPage(int currPage, int currPosi) {
		if (currPosi == 0) {
			return currPage - 1;
		} else {
			return currPage;
		}
	}

	private int prevPosi(int currPosi) {
		if (currPosi == 0) {
			return 3;
		} else {
			return currPosi - 1;
		}
	}

	// *****************ad**************

	private void initAdView() {
		// 1000 * 60 * 5 is 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// 插入广告到当前的布局当中
		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 by 52 dp to pixels, rounding by adding 0.5 before truncation. At density
		// 1.5 this gives 480.5 and 78.5, so 480 by 78 px.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Anchors the banner at the bottom centre of the photoview RelativeLayout.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	// ***********保存图片任务多线程管理器***********
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Id 2 makes onCreateDialog build saveToSDCardDialog.
			showDialog(2);
		}

		/**
		 * Result codes: 1 when external storage is not mounted, 0 when the slot has no list entry
		 * or image, and 2 when saved. onPostExecute maps each code to a toast or dialog. The
		 * pager's page and position are read from the worker thread.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					url = beans.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> localDatas = app.createCurrPageData(viewGroup.getCurrPage());
				if (localDatas != null && viewGroup.getPosition() < localDatas.size()) {
					url = localDatas.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			default:
				break;
			}
			if (StringUtil.isNull(url)) {
				return 0;
			}
			// Appends the desired minimum wallpaper width, so a width of 960 passes "s960" to
			// reDoUrl.
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					url);
			if (bitmap == null) {
				return 0;
			} else {
				saveImageAndThumbnails(bitmap);
				// The bitmap is only written, never shown, so it is recycled once the file and
				// MediaStore row exist.
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", url);
			}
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
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}

	// **********设置壁纸多线程*********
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
			// Local browsing reads the url from the page data; every other status reads fullpic
			// from the cached remote list.
			String url;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> localDatas = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (localDatas == null || viewGroup.getPosition() >= localDatas.size()) {
					// publishProgress only triggers the change_one toast on the UI thread. An
					// empty url returns false without that toast.
					publishProgress(0);
					return false;
				}
				url = localDatas.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					publishProgress(0);
					return false;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return false;
			}
			// Rewritten with "s" plus the desired minimum wallpaper width, as in SaveToSdCardTask.
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			} else {
				// The finally block recycles the bitmap after both the success return and an
				// exception. Failures from setWallpaper or the logging are logged and fall through
				// to return false.
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
				} finally {
					bitmap.recycle();
				}
			}
			return false;
		}
	}

	// ********载入图像线程********
	private class LoadImageThread implements Runnable {
		/**
		 * Page and position of the slot this download serves.
		 */
		private int page;
		private int position;

		public LoadImageThread(int p, int posi) {
			page = p;
			position = posi;
		}

		/**
		 * The range is checked before and after the download because scrolling can move on
		 * meanwhile; a bitmap for a slot now out of range is recycled instead of shown.
		 */
		public void run() {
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
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s480");
					break;
				default:
					break;
				}
				// runUrls is a shared collection of in-flight urls. A url already present is
				// skipped here, and the skipping worker posts nothing for its slot.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context,
							url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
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

	// **************[补充]图像列表*************
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		/**
		 * The list url comes from app.currURL and shares the runUrls guard. A non-empty result is
		 * cached under that url, corrects the last page's size when the page is the last one, then
		 * schedules the slot's image with the same delay. A null or empty result caches and shows
		 * nothing.
		 */
		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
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

	// *********本地填充图片任务********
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

		/**
		 * An already shown slot is not reloaded; only the slot on screen, with time 0, refreshes
		 * the star through CHANGE_PICTURE_STATUE. Otherwise readImage is tried: a hit is shown,
		 * and a miss clears the slot and queues a download after the slot's delay.
		 */
		public void run() {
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
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	// *****************界面初始化********************

	private void initView() {
		// Needs the photoview layout set first, as onCreate does before calling this.
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}
}
