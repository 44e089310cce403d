/*
 * Full-screen viewer that steps through pictures one at a time. Each picture is a page plus a
 * position 0 to 3, and a pager holds three reused child views for the previous, current and next
 * picture. By app status, a page's pictures come from remote listings cached by DalvonixApp or
 * from local favorite and history URLs. Loading is staged: a pool task checks the private file
 * cache; on a miss a delayed handler message queues a download, posted back to the UI thread. The
 * current picture drives the favorite star, and the toolbar sets it as wallpaper, saves it or
 * shares it.
 */
package com.dalvonix.catwallpapers;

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
import android.provider.MediaStore.Images;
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
import com.dalvonix.catwallpapers.data.DalvonixProp;
import com.dalvonix.catwallpapers.data.DalvonixWallpaper;
import com.dalvonix.catwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.catwallpapers.ui.SinglePictureView;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;
import com.dalvonix.catwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each child view is tagged "page_position", its image "page_position_off" until a bitmap lands
 * and then "_on", and its spinner "pb_page_position_off". Results find their view by these tags,
 * so retagging a reused view makes late results for its old slot find nothing.
 */
@SuppressWarnings("unused")
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	private Context context;
	private SinglePictureView viewGroup;
	private DalvonixApp app;
	ProgressDialog setWallpaperDialog;
	private LinearLayout view_menus;
	private ImageButton favorite;
	/**
	 * Whether the current picture has a type 3 row; set by toggleFavoriteStatus and flipped by the
	 * favorite button.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (DalvonixApp) this.getApplication();
		this.tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// For remote statuses the last page's size comes from its cached list; without a list it
		// starts at 1 and LoadImageListThread corrects it once the list arrives.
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
			// For the last page this gives the photo count % 4, or 4 when it divides evenly: 10
			// photos give 2, 8 give 4. Control then falls into the default break.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4
					: app.getLocalPhotos().size() % 4);
		default:
			break;
		}
		// Runs after the page count and last-page size are set, so the view already has them when
		// told to jump.
		jumpToPage(currPage, position);
		initAdView();
	}

	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		// Drops every child and builds the three slots fresh around (page, position).
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * The order matters: the view keeps previous, current and next at indices 0, 1 and 2, which
	 * scrollToNext, scrollToPrev, quickScreen and onShowImage rely on.
	 */
	public void addChild(int page, int posi) {
		/** add the previous view */
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		/** add the current view */
		addViewToViewGroup(page, posi);
		/** add the next view */
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * Resets a view for a new slot: clears the bitmap, shows the spinner and tags everything _off,
	 * so it waits for a fresh delivery.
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
		// nothing yet.
	}

	@Override
	public void scrollToNext(int page, int position) {
		// After moving forward, the old previous view at index 0 is retagged as the new next and
		// moved to the end. With (1, 3) as the new current, the new next is (2, 0).
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Staggered delays: the current slot at once, the one ahead after 1 s and the one behind
		// after 2 s. The delay only applies to the download stage set up by willLoadImage.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// Mirror of scrollToNext: the old next at index 2 becomes the new previous at index 0, and
		// the slot behind now gets the 1 s delay.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	/**
	 * Retags all three children in place for a jump to (page, position), keeping the order
	 * previous, current, next, and refills them with the same staggered delays.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		// check current page
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		// check next
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position),
				nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		// check pre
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
		// Skips slots before the first picture: the previous of (1, 0) is (0, 3), and page 0 is
		// never fetched.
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
		default:
			return;
		}
	}

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		List<String> data = this.app.createCurrPageData(page);
		// A local page may hold fewer than four entries, so a position past its end stays empty.
		if (data == null || position >= data.size()) {
			return;
		}
		// Local pictures are read and cached under their s480 variant URL.
		String url = StringUtil.reDoUrl(data.get(position), "s480");
		app.tpe.execute(new FillViewTask(page, position, url, time));
	}

	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// Without the page's list, the list is fetched first, and that task schedules this slot's
		// download once the list is cached.
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			// A position past the end of a short last page has no picture and is skipped.
			if (position < beans.size()) {
				AWLog.i("has list." + page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, url, time));
			}
		}
	}

	/**
	 * Posts SHOW_ORIGIN_VIEW after time ms, and the handler decides then whether the slot is still
	 * worth downloading.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = SHOW_ORIGIN_VIEW;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Pool threads must not touch views, so bitmaps, or null, go to the UI thread through the
	 * handler.
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = this.imageHandler.obtainMessage();
		msg.what = SHOW_GET_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {

		// Looks the slot's views up by their _off tags; if the view was retagged or already shows
		// a picture, nothing matches and the result is dropped.
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");

			// Child 1 is the current slot, so only a picture landing there refreshes the star; its
			// "page_position" tag is split back into numbers to compare.
			String[] tags = ((String) viewGroup.getChildAt(1).getTag())
					.split("_");
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if (tagPage == page && tagPosition == position) {
				toggleFavoriteStatus(page, position);
			}
		} else {
			// A null result clears the image but keeps the spinner and the _off tag, so a later
			// download can still fill the slot.
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * For remote pictures, showing one also records it: a type 4 row through savePhoto, stored
	 * once per URL, and a ViewPicture log entry. The star is then set by whether a type 3 row
	 * exists.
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
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local entries are matched by their raw URL, not the s480 variant they are shown
			// from, which is also what the favorite button stores.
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
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite:
			// The current URL is resolved as in shareBitmap and the tasks; a slot with no listed
			// picture toasts change_one and changes nothing.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favData = app.getCacheData(viewGroup
						.getCurrPage());
				if (favData == null || viewGroup.getPosition() >= favData.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				url = favData.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> favData2 = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (favData2 == null || viewGroup.getPosition() >= favData2.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				url = favData2.get(viewGroup.getPosition());
				break;
			}
			if (isfavorite) {
				// Type goes in as the string "3" to match the text savePhoto stored. A failed
				// delete keeps the star on, and the unfavorite is logged either way.
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				// savePhoto also returns true when the URL is already a favorite, so a repeat tap
				// still reports success.
				if (app.getDb().savePhoto(url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools
							.tolMessage(PhotoActivity.this, R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools
							.tolMessage(PhotoActivity.this, R.string.favorite_fail);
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

	@SuppressWarnings("deprecation")
	private void shareBitmap() {
		// Returns silently when the app has no properties, since the share title and text come
		// from them.
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}
		String path = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
					.getCurrPage());
			if (data == null || viewGroup.getPosition() >= data.size()) {
				DalvonixTools.tolMessage(PhotoActivity.this,
						R.string.change_one);
				return;
			}
			path = data.get(viewGroup.getPosition()).fullpic;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data2 = app.createCurrPageData(viewGroup
					.getCurrPage());
			if (data2 == null || viewGroup.getPosition() >= data2.size()) {
				DalvonixTools.tolMessage(PhotoActivity.this,
						R.string.change_one);
				return;
			}
			// Local entries are shown from their "s480" variant, which is the one cached.
			path = StringUtil.reDoUrl(data2.get(viewGroup.getPosition()), "s480");
			break;
		}
		// Only a picture already in the private cache can be shared; otherwise the user is asked
		// to pick another.
		Bitmap bitmap = DalvonixTools.readImage(this, path);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
		} else {
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			path = "file://" + path;
			Intent mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			mIntent.putExtra(Intent.EXTRA_TEXT,
					prop.getShare_app_description());
			mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			mIntent.setType("image/png");
			startActivity(mIntent);
		}
	}

	ProgressDialog saveToSDCardDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 are the dialogs SetWallpaperTask and SaveToSdCardTask show in onPreExecute;
		// they are kept in fields so onPostExecute can dismiss them.
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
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
	 * Message kinds for imageHandler: 1 asks for a download, 2 delivers a bitmap, 7 only refreshes
	 * the favorite star.
	 */
	final int SHOW_ORIGIN_VIEW = 1;
	final int SHOW_GET_IMAGE = 2;
	final int SHOW_IMAGE = 7;

	/**
	 * Created with the activity on the UI thread, so every message it handles runs there and may
	 * touch views.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_IMAGE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			case SHOW_ORIGIN_VIEW:
				int page = msg.arg1;
				// 如果还在范围内则loadimage
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					// Checked again because the user may have scrolled during the delay;
					// LoadImageThread checks once more before and after downloading.
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case SHOW_GET_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			}
		}
	};

	/**
	 * Result codes: 1 means no mounted external storage, 0 means no picture for the current slot
	 * or a failed download, and 2 means saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				String path = null;
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
							.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						return 0;
					}
					path = data.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> data2 = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (data2 == null || viewGroup.getPosition() >= data2.size()) {
						return 0;
					}
					path = data2.get(viewGroup.getPosition());
					break;
				}
				if (StringUtil.isNull(path)) {
					return 0;
				}
				// The suffix passed to reDoUrl follows the wallpaper's minimum width, e.g. 960
				// gives "s960"; cacheImage downloads that variant and keeps a private copy.
				path = StringUtil.reDoUrl(path, "s"
						+ getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
				if (bitmap == null) {
					return 0;
				}
				// Writes a JPEG to external storage and registers it with the media store; the
				// bitmap is recycled only after that.
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", path);
			}
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is cancelable and may already be gone, hence the isShowing check.
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 2:
				DalvonixTools.tolMessage(context,
						getString(R.string.save_success) + " "
								+ DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}
	}

	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				DalvonixTools.tolMessage(PhotoActivity.this,
						R.string.setwallsucc);
			} else {
				DalvonixTools.tolMessage(PhotoActivity.this,
						R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * publishProgress(0) in doInBackground lands here on the UI thread so the change_one toast
		 * can show; onPostExecute then adds the failure toast.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path;
			// Favorite and history pages hold plain URLs; every other status reads fullpic from
			// the remote listing.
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
			// An empty path fails without the change_one toast.
			if (StringUtil.isNull(path)) {
				return false;
			}
			path = StringUtil.reDoUrl(path, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				// The Context method that takes a bitmap; finally recycles the bitmap whether or
				// not this succeeds.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", path);
				
				// Reported only after the wallpaper is set, with the sized URL as label and -1 as
				// value.
				tracker.trackEvent(
						"Clicks",  // Category
						"Set Wallpapers",  // Action
						path,  // Label
						-1);       // Value

				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				bitmap.recycle();
			}
		}
	}

	/**
	 * First stage of filling a slot, run on app.tpe. It shows the picture from the private cache
	 * if present; otherwise it clears the slot and schedules a download after time ms.
	 */
	class FillViewTask implements Runnable {

		private int page, position, time;
		private String url;

		// Whether the picture is already shown, read on the UI thread when the task is created.
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			if (shown) {
				// Only the current slot, with delay 0, needs its star refreshed when its picture
				// is already on screen.
				if (time == 0) {
					// 如果大图已经显示，即为已下载，isfav要更新
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = SHOW_IMAGE;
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

	/**
	 * Fetches a page's listing. runUrls is shared across the app, so a second request for a URL
	 * already being fetched does nothing.
	 */
	class LoadImageListThread implements Runnable {

		private int page, position, time;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		public void run() {
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				// Removed right after the fetch, before the result is checked, so a failed fetch
				// can be retried by a later request.
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Once the last page's list is known, its real size replaces the placeholder
					// set in onCreate.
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
	 * Download stage for one slot. It resolves the URL again, downloads through cacheImage, which
	 * also fills the private cache, and posts the bitmap unless the slot left the range meanwhile.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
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
					// Index into the whole local list: page 3, position 1 is entry (3 - 1) * 4 + 1
					// = 9, so at least 10 entries are needed.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s480");
					break;
				}
				// The same URL may be asked for by two slots or screens; only one download runs
				// and the other request is dropped.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						if (viewGroup.isOutWillLoadPageRange(page, position)) {
							// The bitmap has no view left to go to, so it is freed at once.
							bitmap.recycle();
						} else {
							handlerShowImage(page, position, bitmap);
						}
					}
				}
			}
		}
	}

	private void saveImageAndThumbnails(Bitmap bm) {
		// save jpg file to local
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);

		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, file.getName());
		// The bucket id is the String hash of the saved path.
		values.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Images.ImageColumns.DATA, file.getAbsolutePath());

		ContentResolver resolver = getContentResolver();
		Uri localUrl = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI,
				values);
		if (localUrl != null) {
			localUrl.toString();
		}
	}

	/**
	 * Four pictures per page: after position 3 comes position 0 of the next page, and before
	 * position 0 comes position 3 of the previous one, e.g. the next of (2, 3) is (3, 0).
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

	private void initAdView() {
		// Sets the AdWhirl configuration expiry to five minutes, 1000 * 60 * 5 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// Calculate the dimensions of the AdWhirl view based on the current
		// density.
		float DENSITY = getResources().getDisplayMetrics().density;

		// By default the AdWhirls are 320x52 pixels
		int adWhirlLayoutWidth = (int) (320 * DENSITY + 0.5f);
		// dp to pixels with rounding: at density 1.5, 320 * 1.5 + 0.5 gives 480, and 52 * 1.5 +
		// 0.5 = 78.5 is cut to 78.
		int adWhirlLayoutHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWhirlLayoutWidth, adWhirlLayoutHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Find the RelativeLayout so we can add the Adwhirl
		RelativeLayout parent = (RelativeLayout) this.findViewById(R.id.photoview);

		parent.addView(adWhirlLayout, adWhirlLayoutParams);
		parent.invalidate();
	}

	/**
	 * Makes this activity the click listener for favorite, save, share and wallpaper; view_menus
	 * is shown and hidden by taps on the picture.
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
