/*
 * Shows wallpapers one at a time in a swipeable pager, where pictures are grouped into pages of
 * four slots (positions 0 to 3) and pages count from 1. The pager always holds three child views,
 * previous, current and next, which are moved and retagged as the user scrolls. Each slot's
 * picture comes from one of two sources, chosen by the app status: the remote list cache
 * (launcher, search, category) or the local photo list (favorite, history). Work runs on app.tpe,
 * and results come back through imageHandler on the UI thread, which matches them to views by
 * their "page_position" tags. A menu lets the user set the wallpaper, save the picture, share it
 * or toggle its favorite state.
 */
package com.dalvonix.lilwaynewallpapers;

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
import com.dalvonix.lilwaynewallpapers.data.DalvonixProp;
import com.dalvonix.lilwaynewallpapers.data.DalvonixWallpaper;
import com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lilwaynewallpapers.ui.SinglePictureView;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;
import com.dalvonix.lilwaynewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制壁纸的切换
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * The activity itself, used for toasts and image loading from the worker runnables.
	 */
	private Context context;
	/**
	 * After jumpToPage it holds exactly three children: index 0 is the previous slot, 1 the
	 * current and 2 the next; onShowImage and the scroll callbacks rely on that order.
	 */
	private SinglePictureView viewGroup;
	private ImageButton favorite;

	/**
	 * Both dialogs are created by onCreateDialog the first time showDialog(1) or showDialog(2)
	 * runs, and stay null until then.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Mirrors the star shown on the favorite button; set by toggleFavoriteStatus and by the
	 * favorite click.
	 */
	private boolean isfavorite;
	private LinearLayout view_menus;
	private DalvonixApp app;
	GoogleAnalyticsTracker tracker;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs to run before initView and the rest of onCreate, since every branch below reads
		// app status and data from it.
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		// initView looks up its buttons in this layout, so it must come after setContentView.
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		// The launching intent must carry these extras, or getExtras returns null and the next
		// line throws.
		Bundle bundle = this.getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		// The pager needs the page count and last-page size to know where paging stops.
		viewGroup.setPageCount(pageCount);

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The last page's list tells how many slots it fills; if it is not cached yet, 1 is
			// used until LoadImageListThread fetches it.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Sets the size of the last page of local data from the number of local photos; for
			// example, 9 gives 1 and 8 gives 4, never 0.
			int count = app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4;
			viewGroup.setLastPageSize(count);
			break;
		}
		// 到指定的页面
		jumpToPage(currPage, position);
		// Runs after the pager is filled, so the ad is added on top of the photoview layout.
		initAdView();
	}

	/**
	 * Rebuilds the pager around one picture: it clears the old children, adds fresh previous,
	 * current and next views, then scrolls to the current one.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();

		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * 添加子viewanim
	 * 
	 * @param page
	 * @param posi
	 */
	public void addChild(int page, int posi) {
		// Adding previous, current, then next yields the index 0, 1, 2 order. For page 1, position
		// 0, the previous slot is page 0, position 3, which checkPageFill ignores.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * 添加view，并设置一些基本属性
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
	 * 设置img的tag以及显示一些加载代码 基本思路是Tag里面存放的是实际显示图片的page-position；
	 * 
	 * @param view
	 * @param page
	 * @param position
	 */
	private void setImageTag(View view, int page, int position) {
		// The container tag, for example "2_3", is what onShowImage reads from child 1 to learn
		// which picture is centered.
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		// Views are reused while scrolling, so the old bitmap is cleared before the view stands
		// for a new slot.
		img.setImageBitmap(null);
		// The "_off" suffix marks a view still waiting for its image; onShowImage looks it up by
		// this tag and switches it to "_on" once a bitmap arrives.
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(ProgressBar.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener#onScreenChange(int, boolean)
	 */
	@Override
	public void onScreenChange(int page, boolean isRight) {
	}

	/* (non-Javadoc)
	 * @see com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener#scrollToNext(int, int)
	 */
	@Override
	public void scrollToNext(int page, int position) {
		// page and position are the new current slot. The old previous view leaves the left end,
		// is retagged as the slot after the current one, and is appended. For example, with a new
		// current of (2,3), it becomes (3,0).
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// Delays of 0, 1000 and 2000 ms apply only when a download is needed, so the centered
		// picture loads first, then the next one, then the previous one.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/* (non-Javadoc)
	 * @see com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener#scrollToPrev(int, int)
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		// Mirror of scrollToNext: the old next view is retagged as the slot before the new current
		// one and moved to the front.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	/* (non-Javadoc)
	 * @see com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener#quickScreen(int, int)
	 */
	@Override
	public void quickScreen(int page, int position) {
		// Retags all three children in place, without moving them, so that they show a new current
		// slot and its neighbours.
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

	/* (non-Javadoc)
	 * @see com.dalvonix.lilwaynewallpapers.ui.OnScreenChangeListener#onSingleTapUp(android.view.MotionEvent, int)
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		// Tapping the picture shows or hides the menu bar.
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}

	}

	/**
	 * 填充Page
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	void checkPageFill(final int page, final int position, final int time) {
		// Skips slots before the first picture (page 0) and negative positions; a status not
		// listed below loads nothing.
		if(page<=0||position<0) return;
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
	 * 读取本地文件
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	private void fetchLocal(final int page, final int position, final int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+"page:"+page+"position:"+position);
		// Positions past the end of the page's local list (a short last page) are skipped.
		List<String> data = app.createCurrPageData(page);
		if (data!=null&&position < data.size()) {
			// The stored entry is passed through StringUtil.reDoUrl with "s480"; shareBitmap and
			// LoadImageThread use the same form, so they work with the same image.
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * 远端读取数据
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	private void fetchRemote(final int page, final int position, final int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no cached list for the page, the list is fetched first; that thread then schedules
		// the image download itself.
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			// A short last page has fewer than four entries, so higher positions are ignored.
			if (position < beans.size()) {
				AWLog.i("has list." + page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, url, time));
			}
		}
	}

	/**
	 * Saves the centered picture to external storage. The result code picks the message: 0 means
	 * no picture or no bitmap, 1 means storage is not mounted, 2 means saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Dialog id 2 is built by onCreateDialog and stored in saveToSDCardDialog, which
			// onPostExecute dismisses.
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			// The mounted check runs before any loading, so nothing is downloaded when storage is
			// unavailable.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// The picture to save is the pager's current page and position at the time this
				// runs.
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					path = data.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String > loc_data = app.createCurrPageData(viewGroup.getCurrPage());
				if (loc_data != null && viewGroup.getPosition() < loc_data.size()) {
					path = loc_data.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			}
			if (StringUtil.isNull(path)) {
				
				return 0;
			}

			// The path is rewritten with "s" plus the wallpaper's desired minimum width before
			// loading, as SetWallpaperTask also does.
			path = StringUtil.reDoUrl(path, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if(bitmap==null){
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			// The bitmap is recycled once it has been written and is not used afterwards.
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", path);
			
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is cancelable, so it may already be gone when the task ends.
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
				DalvonixTools.tolMessage(PhotoActivity.this.context,getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * 保存图片到SD卡里。
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap through DalvonixTools, then registers the file with MediaStore so that
		// gallery apps list it. The bucket id is the path's hashCode.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// A failed insert is only logged; the file written above stays where it is.
		if (uri == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}

	/**
	 * reset the imageview resource!
	 * 
	 * @param page
	 * @param posi
	 * @param discolor
	 *            if need discolor or not;
	 * @param bitmap
	 */
	private void onShowImage(final int page, final int posi,
			boolean discolor, Bitmap bitmap) {
		// The lookup uses the "_off" tags, so a view that has been retagged to another slot in the
		// meantime is not found, and nothing is displayed.
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup
				.findViewWithTag("pb_" + page + "_" + posi + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(ProgressBar.GONE);
				imageview.setImageBitmap(bitmap);
				// Switching to "_on" lets a later FillViewTask for this slot see that the image is
				// already shown and skip reloading it.
				imageview.setTag(page + "_" + posi + "_on");
				// The centered child's tag, for example "2_3", splits into page 2 and position 3;
				// the star is refreshed only when the loaded slot is the centered one.
				String str = (String) viewGroup.getChildAt(1).getTag();
				String[] strs = str.split("_");
				int tpage = Integer.parseInt(strs[0]);
				int tposi = Integer.parseInt(strs[1]);
				if (tpage == page && tposi == posi) {
					toggleFavoriteStatus(page, posi);
				}
			} else {
				// With no bitmap, the image is cleared while the spinner stays visible.
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * 切换收藏状态
	 * 
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// Reads, rather than flips, the favorite state: the star turns on when showPhoto with type
		// 3, the type the favorite click saves under, returns any rows for the picture.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				// In the remote statuses, showing a picture also saves it under type 4 and logs a
				// ViewPicture entry.
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(
						3,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(
					3, app.createCurrPageData(page).get(posi));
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
	 * Sets the centered picture as the device wallpaper, with dialog id 1 shown while it runs.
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
		protected Boolean doInBackground(Integer... params) {
			String path = null;
			
			// Favorite and history read the local list; every other status reads the remote cache.
			if(app.getStatus()==DalvonixApp.APP_STATUS_FAVORITE||app.getStatus()==DalvonixApp.APP_STATUS_HISTORY){
				List<String > data = app.createCurrPageData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					path = data.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			}else{
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					path = data.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			
			// This return gives the failure toast from onPostExecute but not the change_one toast.
			if (StringUtil.isNull(path)) {
				return false;
			}
			path = StringUtil.reDoUrl(path, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap==null) {
				publishProgress(0);
				return false;
			}
			try {
				PhotoActivity.this.setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", path);
				tracker.trackEvent("Clicks", "Set Wallpapers",
						path, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				// Runs after a success or a failure, so the bitmap is recycled in either case.
				bitmap.recycle();
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			// The set-wallpaper and save actions run as AsyncTasks, so loading and writing stay
			// off the UI thread.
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
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			
			// On unfavoriting, the star turns off only if the type 3 row was deleted, and the
			// UnFavPicture log entry is written whatever the result.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
				
			}else{
				// Favoriting saves the picture under type 3, the type toggleFavoriteStatus
				// queries, and the star follows the save's result.
				if (app.getDb().savePhoto(url,3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this, R.string.favorite_succ);
				}else{
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this, R.string.favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture", url);
			}
			
			break;
		case R.id.showmenu:
			// This only shows the menu; a tap on the picture hides it.
			view_menus.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * share the picture to others;
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		// With no DalvonixProp loaded, sharing does nothing and shows no message.
		if (prop != null) {
			String path = null;
			
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					// Remote paths are passed as stored, while local ones get the "s480" form that
					// fetchLocal used.
					path = data.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String > loc_data = app.createCurrPageData(viewGroup.getCurrPage());
				if (loc_data != null && viewGroup.getPosition() < loc_data.size()) {
					path = StringUtil.reDoUrl(loc_data.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(PhotoActivity.this, R.string.change_one);
					return;
				}
				break;
			}
			// Uses DalvonixTools.readImage, the same call FillViewTask makes before it falls back
			// to a download; a null result shows the change_one toast.
			Bitmap bitmap = DalvonixTools.readImage(this, (path));
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
			} else {
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String url = "file://" + path;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				Uri uri = Uri.parse(url);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask.
		// Activity keeps managed dialogs after creating them, so the fields are set on first use.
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

	private int nextPage(int page, int posi) {
		// Four slots per page: (2,3) steps to (3,0) and (2,1) to (2,2). There is no upper bound
		// here; the pager's range checks limit scrolling.
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	private int prevPage(int page, int posi) {
		// (2,0) steps back to (1,3); (1,0) gives page 0, which checkPageFill ignores.
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * 启动多线程读取页面数据--
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int position;
		/**
		 * Delay in ms, passed on to willLoadImage once the list has arrived.
		 */
		private int time;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// 1.判断url是否在执行队列中。
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				// 抓取url
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				// The url is taken out of runUrls as soon as the fetch ends, so a later attempt
				// can retry after a failure.
				DalvonixApp.runUrls.remove(url);
				// Null or empty results are not cached, so a later fill for this page tries the
				// fetch again.
				if (result != null && result.size() > 0) {
					// 保存数据
					DalvonixApp.cache.put(url, result);
					// Replaces the placeholder last-page size of 1 set in onCreate with the real
					// count.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size()) {
						// Goes straight to scheduling a download, since no image for this slot can
						// be cached before its list exists.
						willLoadImage(page, position, time);
					}
				}
			}
		}
	}

	private void initAdView() {
		// 1000 * 60 * 5 ms is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
        int adWhirlWidth = 320;
        int adWhirlHeight = 52;
		
        // The 320 x 52 dp banner is converted to pixels and rounded; at a density of 1.5 that
        // gives 480 x 78.
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams((int) ((float) adWhirlWidth * DENSITY + 0.5f), (int) ((float) adWhirlHeight * DENSITY + 0.5f));
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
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
	 * Created along with the activity on the UI thread, so every message here is handled on that
	 * thread; the workers only post to it.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				int position = msg.arg2;
				// By the time a delayed message runs, the user may have scrolled on; the slot is
				// downloaded only if the pager still wants it.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, position)) {
					app.tpe.execute(new LoadImageThread(page, position));
				}
				break;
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
	 * message listener
	 * 
	 * @param page
	 * @param posi
	 * @param time
	 */
	private void willLoadImage(int page, int posi, int time) {
		// time is the delay in ms: 0 for the current slot, 1000 for the next and 2000 for the
		// previous, so quick flings drop stale requests at the range check.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Called from worker threads; a null image clears the view instead of filling it.
	 */
	private void handlerShowImage(int page, int posi, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * 加载远程抓取到的图片--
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
			// Checks the range again on the worker thread, since the pager may have moved since
			// the message was sent.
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
					// The index across all local photos is (page - 1) * 4 + position; page 3,
					// position 1 needs at least 10 photos.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
					break;
				}
				// Skips a url that is already being downloaded, so two loads for one picture do
				// not run at once.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// After the download, the range is checked once more; a slot that is out
						// of range has its bitmap recycled instead of shown.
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
	 * 只针对三个显示视图进行处理--
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private String url;
		private int time;

		/**
		 * True when the slot's view already shows a bitmap (tag "_on").
		 */
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread, so the view tree is read there.
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			// An image already on screen is not reloaded; only the centered slot (time 0) asks the
			// handler to refresh the star.
			if (shown) {
				if (time == 0) {
					// display favorite;
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				// A null result clears the view and schedules a delayed download through
				// willLoadImage; otherwise the bitmap is shown at once.
				Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					handlerShowImage(page, position, null);
					// 启动线程，进行抓取
					willLoadImage(page, position, time);
				} else {
					// 执行读取操作
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

}
