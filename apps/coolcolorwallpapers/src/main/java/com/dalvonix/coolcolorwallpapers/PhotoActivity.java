/*
 * Shows one wallpaper at a time in a swipeable three-slot SinglePictureView and offers favorite,
 * save, share and set-wallpaper actions on it. Each picture is addressed by a 1-based page and a
 * position 0–3 within a page of four. The three child views hold the previous, current and next
 * picture and are retagged as the user swipes. app.getStatus() chooses the source: remote listings
 * read cached wallpaper lists, loading them first when missing, while favorite and history read
 * local photo URLs. Work runs on app.tpe and comes back to the UI thread through imageHandler,
 * which finds slots by view tags ending in "_off" or "_on".
 */
package com.dalvonix.coolcolorwallpapers;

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
import com.dalvonix.coolcolorwallpapers.data.DalvonixProp;
import com.dalvonix.coolcolorwallpapers.data.DalvonixWallpaper;
import com.dalvonix.coolcolorwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.coolcolorwallpapers.ui.SinglePictureView;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PhotoActivity
 * 
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * The status of this application object decides, in every lookup below, whether remote lists
	 * or local photos are read.
	 */
	private DalvonixApp app;
	private Context context;
	GoogleAnalyticsTracker tracker;

	// view
	private ImageButton favorite;
	private SinglePictureView viewGroup;
	/**
	 * Tracks the star button. onClick reads it to choose between deleting and saving the favorite,
	 * and toggleFavoriteStatus resets it from the database.
	 */
	private boolean isfavorite;
	private LinearLayout view_menus;

	/**
	 * These dialogs are kept in fields so the tasks' onPostExecute can dismiss the dialogs built
	 * in onCreateDialog.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = PhotoActivity.this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		// The view calls back into this activity on swipes, jumps and taps (scrollToNext,
		// scrollToPrev, quickScreen, onSingleTapUp).
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = getIntent().getExtras();
		// All three values come from the launching intent's extras, and a missing key reads as 0.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// get lastPageSize
		switch (app.getStatus()) {
		case 0:
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			// For remote listings, the last page's size is the length of its cached list, or 1
			// while that list is not cached. LoadImageListThread corrects it once the list
			// arrives.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			int n = app.getLocalPhotos().size();
			// Local lists fill pages of four, so the last page holds n mod 4 pictures, or a full 4
			// when that is zero. For example, 10 photos give 2 and 8 photos give 4.
			viewGroup.setLastPageSize(n % 4 == 0 ? 4 : n % 4);
			break;
		}
		}
		// jump..
		jumpToPage(currPage, position);
		initAdView();
	}

	void jumpToPage(int page, int position) {
		// Rebuilds all three slots around the target before jumping, so views from an earlier
		// position are thrown away rather than retagged.
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * add current page to viewGroup
	 * 
	 * @param page
	 * @param posi
	 */
	public void addChild(int page, int posi) {
		// Child order matters: index 0 is the previous picture, 1 the current and 2 the next. The
		// scroll callbacks and onShowImage rely on index 1 being the visible picture.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * add current page to views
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
	 * set imageView's tag
	 * 
	 * @param view
	 * @param page
	 * @param position
	 */
	private void setImageTag(final View view, int page, int position) {
		// The container tag "page_position" names the slot, and onShowImage parses it on the
		// middle child. The image and progress bar get "_off" tags so onShowImage can find a slot
		// still waiting for its bitmap.
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		// Clearing the bitmap and showing the spinner resets a reused slot, so the old picture
		// does not stay visible under its new tag.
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
		// Swiping forward reuses the leftmost (previous) view as the new next slot at index 2,
		// which keeps the three-slot order. Fills are staggered by 0, 1000 and 2000 ms, so the
		// current picture loads first, then the one ahead, then the one behind.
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
		// This mirrors scrollToNext: the rightmost view becomes the new previous slot at index 0,
		// and the picture behind the swipe direction is filled second.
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
		AWLog.i("quickScreen..." + "page:" + page + "position:" + position);
		// For a jump, all three slots are retagged in place without moving views, and the current
		// slot is filled first.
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
		/* show or hide menu */
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * fill view with picture when viewgroup scrolls
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	void checkPageFill(int page, int position, int time) {
		// Page 0 or a negative position means there is no neighbour; for example, the previous
		// slot of page 1, position 0 is page 0. Nothing is fetched then, and status 0 fetches
		// nothing either.
		if (page>0 && position >= 0) {
			switch (app.getStatus()) {
			case 0:
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				fetchRemote(page, position,time);
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				fetchLocal(page, position,time);
				break;
			}
			}
		}
	}

	/**
	 * fetch image url and from local storage
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	private void fetchLocal(final int page, final int position,final int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
				+ position);
		// createCurrPageData gives the local URLs for one page. A position past its end, as on a
		// short last page, is skipped, and the URL is rewritten with the "s480" token before
		// lookup.
		List<String> data = app.createCurrPageData(page);
		if (data != null && position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url,time));
		}
	}

	/**
	 * fetch image url from the cached list, or load the list first
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	private void fetchRemote(final int page, final int position,final int time) {
		// If the page has no cached list, the list is fetched first and LoadImageListThread then
		// schedules the image. Otherwise the picture's fullpic URL is filled directly.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position,time));
		} else if (position < beans.size()) {
			AWLog.i("has list." + page);
			final String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url,time));
		}
	}

	/**
	 * load image
	 * 
	 * @param page
	 * @param posi
	 * @param time
	 */
	private void willLoadImage(int page, int posi, int time) {
		// The WILL_DOWNLOAD_IMAGE message is delayed by time milliseconds, so the staggered order
		// set by the scroll callbacks also holds for downloads. handleMessage checks the page
		// range again when it fires.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * show image
	 * 
	 * @param page
	 * @param position
	 * @param image
	 */
	private void handlerShowImage(int page, int position,Bitmap image) {
		// Sent without delay so the bitmap reaches the UI thread, the only thread allowed to touch
		// views. A null bitmap clears the slot.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * update view's background
	 * 
	 * @param page
	 * @param position
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int page, int position,
			boolean discolor, Bitmap bitmap) {
		// The lookup uses the "_off" tags. A slot already showing a picture, or one retagged to
		// another page since the load began, is not found, and nothing is updated.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Switching the tag to "_on" marks the slot as filled, so later FillViewTasks skip
				// it.
				imageview.setTag(page + "_" + position + "_on");
				// The star is refreshed only when the loaded picture is the visible middle slot.
				// For example, a middle tag "3_2" matches page 3, position 2.
				String tag = (String) viewGroup.getChildAt(1).getTag();
				String tags[] = tag.split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if (tagPage == page&&tagPosition == position) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi) {

		// Sets the star from the database rather than flipping it. It asks whether the picture is
		// stored under type 3, the same type the favorite button saves and deletes, and sets
		// isfavorite to match.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 0:
			break;
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				// For remote pictures this also records the picture with savePhoto type 4 and an
				// operation log. That happens each time the visible picture finishes loading or
				// its star is refreshed.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				// save into logs. type
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
				// With no cached list, the star and isfavorite keep their earlier state.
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

		// update favorite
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
		case R.id.favorite: {
			String url ="";
			switch (app.getStatus()) {
			case 0:
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				// If the position is past the cached list, as on a short or unloaded page, a toast
				// is shown and the favorite is left as it is.
				if (data == null || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			}
			if (isfavorite) {
				// The star follows the database result, so a failed delete leaves it on. The
				// unfavorite is logged either way.
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}

				app.getDb().saveOperationLog("UnFavPicture",
							url);
			}
			else {
				// A failed save sets the star off and shows favorite_fail; the favorite action is
				// logged in both cases.
				if (app.getDb().savePhoto(url,3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this,R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this,R.string.favorite_fail);
				}

				app.getDb().saveOperationLog("FavPicture",
						url);
			}
								
			
			break;
		}
		case R.id.showmenu: {
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
		}
	}

	/**
	 * share picture
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		// Sharing does nothing without the app properties, because the subject and text come from
		// them.
		if (prop != null) {
			String path = null;
			switch (app.getStatus()) {
			case 0:
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				List<String> data = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(PhotoActivity.this,
							R.string.change_one);
					return;
				}
				path = StringUtil.reDoUrl(data.get(viewGroup.getPosition()), "s480");
				break;
			}
			}
			// If the bitmap cannot be read, the change_one toast is shown instead of sharing.
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path);
			if (bitmap == null) {
				DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
			} else {
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				path = "file://" + path;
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
		switch (id) {
		// Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask.
		case 1:// setWallpaper
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		default:
			break;
		}
		return null;
	}

	/**
	 * save picture to sdcard
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// onPostExecute reads the returned codes: 1 means storage is not mounted, 0 means
			// there is nothing to save or loading failed, and 2 means saved.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}else{
				String path = null;
				switch (app.getStatus()) {
				case 0:
					break;
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<DalvonixWallpaper> data = app
							.getCacheData(viewGroup.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						return 0;
					}
					path = data.get(viewGroup.getPosition()).fullpic;
					break;
				}
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					List<String> data = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (data == null || viewGroup.getPosition() >= data.size()) {
						return 0;
					}
					path = data.get(viewGroup.getPosition());
					break;
				}
				}
				if (StringUtil.isNull(path)) {
					return 0;
				} else {
					// The size token comes from the desired wallpaper width; for example, a width
					// of 960 gives "s960".
					path = StringUtil.reDoUrl(path,
							"s" + getWallpaperDesiredMinimumWidth());
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
							path);
					if (bitmap == null) {
						return 0;
					} else {
						// The bitmap is recycled right after writing and must not be used after
						// this line.
						saveImageAndThumbnails(bitmap);
						bitmap.recycle();
						// save into logs. type
						app.getDb().saveOperationLog("SavePicture",
								path);
						return 2;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			switch (result) {
			case 0: {
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			}
			case 1: {
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			}
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * save picture to sdcard
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// The write returns the file path, which is added to MediaStore so gallery apps can list
		// it. The bucket id is the path's hash, and a failed insert is only logged.
		String filepath = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(filepath);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
				filepath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				file.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		if (getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values) == null) {
			AWLog.e("MediaStore insert failed: " + filepath);
		}
	}

	/**
	 * set wallpaper
	 * 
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
			// doInBackground calls publishProgress only to show this toast on the UI thread.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path ;
			// Favorite and history use local URLs. Every other status, 0 included, reads the
			// cached remote list.
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				path = data.get(viewGroup.getPosition());
			}
			else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data == null || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				path = data.get(viewGroup.getPosition()).fullpic;
			}
			if (StringUtil.isNull(path)) {
				return false;
			} else {
				path = StringUtil.reDoUrl(path,
						"s" + getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
				if (bitmap == null) {
					publishProgress(0);
					return false;
				} else {
					try {
						// The finally block recycles the bitmap whether setting the wallpaper
						// succeeds or throws.
						setWallpaper(bitmap);
						// save into logs. type
						app.getDb().saveOperationLog("SetPicture",
								path);
						
						//send event analytics
						tracker.trackEvent("Clicks", "Set Wallpapers", path, -1);						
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
	};

	/**
	 * next page
	 * 
	 * @param page
	 * @param posi
	 * @return
	 */
	private int nextPage(int page, int posi) {
		// Pages hold positions 0 to 3. From position 3 the next picture is position 0 of the
		// following page, so (2,3) goes to (3,0).
		if (posi == 3) {
			return ++page;
		} else {
			return page;
		}
	}

	/**
	 * next position
	 * 
	 * @param posi
	 * @return
	 */
	private int nextPosi(int posi) {
		return posi == 3 ? posi = 0 : ++posi;
	}

	/**
	 * prevous page
	 * 
	 * @param page
	 * @param posi
	 * @return
	 */
	private int prevPage(int page, int posi) {
		// From position 0 the previous picture is position 3 of the page before, so (2,0) goes to
		// (1,3). From page 1 this gives page 0, which checkPageFill ignores.
		if (posi == 0) {
			page -= 1;
		}
		return page;
	}

	/**
	 * prevous position
	 * 
	 * @param posi
	 * @return
	 */
	private int prevPosi(int posi) {
		return posi == 0 ? posi = 3 : --posi;
	}

	/**
	 * add ads
	 */
	private void initAdView() {
		// The ad configuration expires after five minutes (1000 * 60 * 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320x52 dp to pixels, rounding by adding 0.5. At density 1.5 the ad is 480x78
		// pixels.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * find menu views and register click listeners
	 */
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
	}

	/**
	 * create new thread to load BitMap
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
			// Skips the work for a slot the user has scrolled away from before this task ran.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				return;
			}
			String url ="";
			switch (app.getStatus()) {
			case 0:
				break;
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> bean = app
						.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).fullpic;
				}
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// (page - 1) * 4 + position is the index in the full local list; for example, page
				// 2, position 1 is index 5.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app
						.createCurrPageData(page).get(position), "s480");
				break;
			}
			}
			
			// runUrls stops two threads from fetching the same URL at once. A second request for a
			// URL already in flight is dropped, not queued.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				
				if (bitmap != null) {
					// The range is checked again after the download. A bitmap that is no longer
					// needed is recycled instead of shown.
					if (viewGroup.isOutWillLoadPageRange(page, position)) {
						bitmap.recycle();
					}else{
						handlerShowImage(page, position, bitmap);
					}
				}
			}
		}
	}

	/**
	 * use imageHandler to manage imageView's background
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The delay may have outlasted the user's stay on the page, so loads for pages outside
			// the view's ranges are dropped here.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {// load
				int page = msg.arg1;
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			}
			case DalvonixApp.SHOW_IMAGE: {// update background
				Bitmap vbmp = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, vbmp == null, vbmp);
				break;
			}
			case DalvonixApp.CHANGE_PICTURE_STATUE: {// refresh favorite status
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * show picture read from cache, or schedule loading it
	 * 
	 */
	class FillViewTask implements Runnable {

		private int page;
		private int position;
		private int time;
		private String url;
		private boolean shown;

		public FillViewTask(int page, int position, String url,int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread, so the view tree is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			// Only the current slot, scheduled with time 0, posts a star refresh; the neighbours
			// do nothing.
			if (shown) {
				if (time==0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				// When nothing is read, the slot is cleared and a download is scheduled after the
				// same stagger delay.
				if (bitmap == null) {// data is null,loadimage
					handlerShowImage(page, position,null);
					willLoadImage(page, position,time);
				} else {// show in view
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	};

	/**
	 * create new thread to get picture
	 * 
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position,int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			// The list fetched from this URL is cached under the URL. If this is the last page,
			// the list length also sets the view's last-page size.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);

				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					// The picture is scheduled only if the new list reaches that position.
					if (position < result.size()) {
						willLoadImage(page, position,time);
					} 
				}
			}

		}
	}

}
