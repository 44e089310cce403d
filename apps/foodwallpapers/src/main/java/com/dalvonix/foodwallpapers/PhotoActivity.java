/*
 * Shows one wallpaper at a time in a three-child swipe view (previous, current, next), where each
 * picture is addressed by a page number and a position from 0 to 3 within that page. Where a
 * picture's address comes from depends on the app status: launcher, search and category read
 * server listings from the app cache and fetch a listing first when it is missing, while favorite
 * and history read the locally stored photo list. Loads run on the app's pool (tpe) and report
 * back through imageHandler on the main thread, which finds the target views by string tags that
 * change from "_off" to "_on" once filled. The menu buttons set the wallpaper, save, share or
 * toggle the favorite for the picture at viewGroup's current page and position.
 */
package com.dalvonix.foodwallpapers;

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
import com.dalvonix.foodwallpapers.data.DalvonixProp;
import com.dalvonix.foodwallpapers.data.DalvonixWallpaper;
import com.dalvonix.foodwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.foodwallpapers.ui.SinglePictureView;
import com.dalvonix.foodwallpapers.util.AWLog;
import com.dalvonix.foodwallpapers.util.DalvonixTools;
import com.dalvonix.foodwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	private Context context;
	private SinglePictureView viewGroup;
	private DalvonixApp app;
	private ImageButton favorite;
	private boolean isfavorite;
	private LinearLayout view_menus;
	GoogleAnalyticsTracker tracker;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * pool-thread tasks post here to touch views on the main thread; arg1 is always the page and
	 * arg2 the position.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			case DalvonixApp.SHOW_IMAGE: {
				int page = msg.arg1;
				int posi = msg.arg2;
				// A null bitmap arrives from FillViewTask when reading failed; onShowImage then
				// clears the slot's image.
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(page, posi, bitmap == null, bitmap);
				break;
			}
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				int posi = msg.arg2;
				// Delayed messages from willLoadImage are checked again when they fire, so a slot
				// the user has already swiped away from is not queued for download.
				if (!viewGroup.isOutPageRange(page)) {
					if (!viewGroup.isOutWillLoadPageRange(page, posi)) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			}
			default:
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
		// getExtras returns null for an intent without extras, so this screen needs position,
		// pageCount and currPage to be passed in.
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {

		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// For server listings the last page's size is the cached listing's size, or 1 until
			// that listing arrives; LoadImageListThread corrects it once the last page is fetched.
			ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);

			if (list != null) {
				viewGroup.setLastPageSize(list.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local data: a remainder of 0 means a full last page. For example, 9 photos give 1 and
			// 8 give 4.
			int lastSize = app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4;
			viewGroup.setLastPageSize(lastSize);
			break;
		default:
			break;
		}

		// Runs after the page count and the last page size are set, since jumping lays out the
		// three slots against them.
		jumpToPage(currPage, position);
		initAdView();

	}

	/**
	 * Rebuilds the three children from scratch around (currPage, position) and then moves the view
	 * to that screen.
	 */
	void jumpToPage(int currPage, int position) {
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(currPage, position);
		viewGroup.jumpToScreen(currPage, position);
	}

	/**
	 * Adds the children in the order previous, current, next, so that child 1 is always the
	 * current slot; for example page 2 position 0 gives slots (1,3), (2,0) and (2,1).
	 */
	public void addChild(int currPage, int position) {
		int prevPage = prevPage(currPage, position);
		int prevPosi = prevPosi(position);
		addViewToViewGroup(prevPage, prevPosi);
		addViewToViewGroup(currPage, position);
		addViewToViewGroup(nextPage(currPage, position),
				nextPosi(position));

	}

	public void addViewToViewGroup(int currPage, int positoin) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, currPage, positoin);
		viewGroup.addView(view);
	}

	/**
	 * Resets a slot to its loading state; onShowImage finds the image and progress bar through the
	 * "_off" tags, and FillViewTask takes an "_on" tag to mean the slot already shows its picture.
	 */
	private void setImageTag(View view, int page, int posi) {
		view.setTag(page + "_" + posi);

		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + posi + "_off");

		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + posi + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Swipes are handled by scrollToNext, scrollToPrev and quickScreen instead.
	 */
	public void onScreenChange(int page, boolean isRight) {

	}

	/**
	 * Reuses child 0 as the new next slot by retagging it and moving it to the end, which keeps
	 * the order previous, current, next. The current slot is filled at once with time 0, which
	 * also refreshes the star, while the neighbours use 1000 and 2000 as the delay for any later
	 * download. For example cp=1, pos=3 makes the new next slot (2,0).
	 */
	public void scrollToNext(final int cp, final int pos) {
		int nextPage = nextPage(cp, pos);
		int nextPosi = nextPosi(pos);
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage, nextPosi);
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(cp, pos, 0);
		checkPageFill(nextPage, nextPosi, 1000);
		int prevPage = prevPage(cp, pos);
		int prevPosi = prevPosi(pos);
		checkPageFill(prevPage, prevPosi, 2000);
	}

	/**
	 * Mirror of scrollToNext: child 2 is retagged as the new previous slot and moved to the front.
	 */
	public void scrollToPrev(final int cp, final int pos) {
		int prevPage = prevPage(cp, pos);
		int prevPosi = prevPosi(pos);
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage, prevPosi);
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(cp, pos, 0);
		checkPageFill(prevPage, prevPosi, 1000);
		int nextPage = nextPage(cp, pos);
		int nextPosi = nextPosi(pos);
		checkPageFill(nextPage, nextPosi, 2000);

	}

	/**
	 * Retags all three children in place without moving them, for when the view lands on a screen
	 * that is not adjacent to the old one.
	 */
	public void quickScreen(final int cp, final int pos) {
		AWLog.i("quickScreen...page:" + cp + "position:" + pos);
		int nextPage = nextPage(cp, pos);
		int nextPosi = nextPosi(pos);
		int prevPage = prevPage(cp, pos);
		int prevPosi = prevPosi(pos);
		setImageTag(viewGroup.getChildAt(1), cp, pos);
		checkPageFill(cp, pos, 0);
		setImageTag(viewGroup.getChildAt(2), nextPage, nextPosi);
		checkPageFill(nextPage, nextPosi, 1000);
		setImageTag(viewGroup.getChildAt(0), prevPage, prevPosi);
		checkPageFill(prevPage, prevPosi, 2000);
	}

	public void onSingleTapUp(MotionEvent event, int page) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);

		} else {
			view_menus.setVisibility(View.GONE);

		}
	}

	/**
	 * Skips slots before the first page, such as the previous slot of page 1 position 0, where
	 * prevPage gives page 0. Status picks whether the picture's address comes from a server
	 * listing or from the local list.
	 */
	void checkPageFill(int cp, int posi, int time) {
		if (cp <= 0 || posi < 0) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(cp, posi, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(cp, posi, time);
			break;
		default:
			break;
		}

	}

	private void fetchLocal(int page, int posi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		// createCurrPageData gives the addresses of one page of local photos; a null result or a
		// position past the end leaves the slot loading.
		List<String> urllist = app.createCurrPageData(page);
		if (urllist == null) {
			return;
		}
		if (posi < urllist.size()) {
			String url = StringUtil.reDoUrl(urllist.get(posi), "s480");
			app.tpe.execute(new FillViewTask(page, posi, url, time));
		}
	}

	/**
	 * With no cached listing for the page, the listing is fetched first, and LoadImageListThread
	 * schedules the image once it has arrived; a position past the listing's end is ignored.
	 */
	private void fetchRemote(int page, int posi, int time) {
		ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
		if (list == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, time));
		} else {
			if (posi < list.size()) {
				AWLog.i("has list." + page);
				String url = list.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, url, time));
			}
		}
	}

	/**
	 * time is the delay in milliseconds before imageHandler decides whether to start a
	 * LoadImageThread for the slot.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Hands a bitmap decoded on a pool thread to the main thread, where onShowImage places it.
	 */
	private void handlerShowImage(int page, int posi, Bitmap bitmap) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = bitmap;
		msg.sendToTarget();
	}

	/**
	 * Finds the slot by its "_off" tags, so a result for a slot that has since been retagged or
	 * already filled finds nothing and is dropped.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + posi + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + posi + "_on");
			// Child 1 is the current slot, and its container tag has the form "page_posi"; the
			// star is refreshed only when the loaded picture is the one on screen.
			String tag = (String) viewGroup.getChildAt(1).getTag();
			String[] tags = tag.split("_");
			int currentPage = Integer.parseInt(tags[0]);
			int currentPosi = Integer.parseInt(tags[1]);
			if (currentPage == page && currentPosi == posi) {
				toggleFavoriteStatus(page, posi);
			}

		} else {
			imageview.setImageBitmap(null);
		}

	}

	/**
	 * Sets the star from the database rather than flipping it: the picture counts as a favorite
	 * when showPhoto(3, url) returns rows, with 3 being the same type that the favorite button
	 * saves. Viewing a server picture also stores it with type 4 and writes a ViewPicture log.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> serdata = app.getCacheData(page);
			if (serdata != null) {
				app.getDb().savePhoto(serdata.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",
						serdata.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						serdata.get(posi).fullpic);
			} else {
				return;
			}

			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> urllist = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, urllist.get(posi));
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
	 * Dispatches the menu buttons; each action works on the picture at viewGroup's current page
	 * and position.
	 */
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
				// A listing that is not cached yet, or a position past its end, means the picture
				// cannot be named yet, so the user is told to pick another one.
				ArrayList<DalvonixWallpaper> favList = app.getCacheData(viewGroup.getCurrPage());
				if (favList == null || viewGroup.getPosition() >= favList.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favList.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urllist = app.createCurrPageData(viewGroup.getCurrPage());
				url = urllist.get(viewGroup.getPosition());
				break;
			default:
				break;
			}

			// The star follows whether the delete or save actually succeeded, and the operation is
			// logged either way.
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
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.favorite_fail);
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
	 * Shares a copy of the picture: it is read, written to the SD card and sent as a file URI
	 * together with the share title and text from the app properties. Nothing happens when the
	 * properties are null.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app
						.getCacheData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urllist = app.createCurrPageData(viewGroup.getCurrPage());
				if (urllist == null || viewGroup.getPosition() >= urllist.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				// Local addresses are rewritten with the "s480" size token, as fetchLocal does
				// when it shows them.
				url = StringUtil.reDoUrl(urllist.get(viewGroup.getPosition()), "s480");
				break;
			default:
				break;
			}

			// A null bitmap, including one read from a null address under an unknown status, ends
			// in a toast instead of a share.
			Bitmap bmp = DalvonixTools.readImage(this, url);
			if (bmp == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				String mBitmapPath = DalvonixTools.writeBitmap2SDCard(bmp);
				String fileURI = "file://" + mBitmapPath;
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						prop.getShare_app_title());
				shareIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						prop.getShare_app_description());
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
						Uri.parse(fileURI));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog builds the matching progress dialog.
	 */
	static final int SET_WALLPAPER_DIALOG = 1;
	static final int SAVE_TOSDCARD_DIALOG = 2;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * The dialogs are kept in fields so that each task's onPostExecute can dismiss the one it
	 * showed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SET_WALLPAPER_DIALOG:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case SAVE_TOSDCARD_DIALOG:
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

	// 存储图片到SD卡
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap to the SD card and then inserts a MediaStore row for the file so it
		// appears among the device's images; the bucket id is the hash code of the written path.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.TITLE, file.getName());
		image.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		image.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		image.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		ContentResolver cr = getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
	}

	/**
	 * Four positions per page: position 3 rolls over to the next page, so nextPage(2,3) is 3 and
	 * nextPosi(3) is 0.
	 */
	private int nextPage(int cp, int ps) {
		if (ps == 3) {
			return cp + 1;
		} else {
			return cp;
		}
	}

	private int nextPosi(int ps) {
		if (ps == 3) {
			return 0;
		} else {
			return ps + 1;
		}
	}

	/**
	 * Position 0 rolls back to position 3 of the page before, so prevPage(2,0) is 1 and
	 * prevPosi(0) is 3; page 1 position 0 gives page 0, which checkPageFill skips.
	 */
	private int prevPage(int cp, int ps) {
		if (ps == 0) {
			return cp - 1;
		} else {
			return cp;
		}
	}

	private int prevPosi(int ps) {
		if (ps == 0) {
			return 3;
		} else {
			return ps - 1;
		}
	}

	/**
	 * Sets the current picture as the wallpaper with a progress dialog: onPreExecute shows it,
	 * doInBackground downloads and applies the picture, and onPostExecute dismisses it and reports
	 * the result.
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
			showDialog(SET_WALLPAPER_DIALOG);
		}

		/**
		 * doInBackground publishes progress only to show this toast when the picture's listing or
		 * bitmap is not available.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> urllist = app.createCurrPageData(viewGroup.getCurrPage());
				if (urllist == null || viewGroup.getPosition() >= urllist.size()) {
					publishProgress(0);
					return false;
				}
				url = urllist.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					publishProgress(0);
					return false;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return false;
			}

			// The address gets a size token from the wallpaper's desired minimum width; a width of
			// 960 gives "s960".
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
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
					// The bitmap is recycled whether or not setWallpaper threw.
					bitmap.recycle();
				}
			}
			return true;
		}
	}

	/**
	 * Result codes: 1 when external storage is not mounted, 0 when there is no picture or it could
	 * not be loaded, and 2 when it was saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(SAVE_TOSDCARD_DIALOG);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urllist = app.createCurrPageData(viewGroup.getCurrPage());
				if (urllist == null || viewGroup.getPosition() >= urllist.size()) {
					return 0;
				}
				url = urllist.get(viewGroup.getPosition());
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					return 0;
				}
				url = list.get(viewGroup.getPosition()).fullpic;
				break;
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
			}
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
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard).setTitle(
								R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
								+ " " + DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Downloads one slot's picture on the pool thread, but only while viewGroup still reports the
	 * slot within its load range.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> temp = app.getCacheData(page);
					if (temp != null && position < temp.size()) {
						url = temp.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Local photo at page p, position q sits at index (p-1)*4+q; for example page
					// 3 position 1 is index 9 and needs at least 10 photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					List<String> urllist = app.createCurrPageData(page);
					url = StringUtil.reDoUrl(urllist.get(position), "s480");
					break;

				default:
					break;
				}
				// The shared runUrls set stops the same address from being downloaded by two tasks
				// at once; an empty url is used when the listing lacks the slot.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// Checked again after the download because the user may have swiped away
						// while it ran; a stale bitmap is recycled instead of shown.
						if(viewGroup.isOutWillLoadPageRange(page, position)){
							bitmap.recycle();
						}else{
							handlerShowImage(page, position, bitmap);
						}
						
					}
				}
			}

		}
	}

	/**
	 * Fetches one page's listing from the server, caches it under the page's address and then
	 * schedules the requested slot's image after time milliseconds.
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

		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> tempList = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (tempList != null && tempList.size() > 0) {
					DalvonixApp.cache.put(url, tempList);

					// Only the last page can hold fewer than four pictures, so its real size
					// replaces the guess made in onCreate.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(tempList.size());
					}
					if (position < tempList.size()) {
						willLoadImage(page, position, time);
					}

				}
			}

		}
	}

	/**
	 * Fills one slot from a known address: the picture is read without downloading it, and a full
	 * download through willLoadImage follows when that fails.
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

		public void run() {
			// An "_on" tag means the slot already shows this picture; only the current slot (time
			// 0) asks for a star refresh.
			if (imageView != null) {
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
			if (bitmap == null) {
				// Clears the slot first, then schedules the download after the slot's delay.
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			} else {
				handlerShowImage(page, position, bitmap);
			}
		}
	}

	/**
	 * Adds a banner sized 320x52 dp at the bottom centre; at density 1.5 that is 320*1.5+0.5 = 480
	 * by 52*1.5+0.5 = 78 pixels after truncation.
	 */
	private void initAdView() {
		long timeout = 300000L;
		AdWhirlManager.setConfigExpireTimeout(timeout);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (320 * density + 0.5f);
		int height = (int) (52 * density + 0.5f);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, layoutParams);
		layout.invalidate();
	}
	
	/**
	 * Binds the menu buttons to onClick and keeps the favorite star and the menu bar for later
	 * changes.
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
