/*
 * Full-screen viewer that pages through pictures four to a page, from server lists cached in
 * DalvonixApp (launcher, search, category) or from the local list (favorite, history). The
 * SinglePictureView holds three child views (previous, current, next) tagged "page_position". Each
 * scroll rebinds one end view to the new neighbour and calls checkPageFill for all three slots.
 * Work runs on app.tpe: LoadImageListThread fetches a missing page list, FillViewTask reads an
 * image, and a failed read schedules a delayed LoadImageThread. Results return through
 * imageHandler, which switches a slot's tag from "_off" to "_on".
 */
package com.dalvonix.christmaswallpapers;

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
import com.dalvonix.christmaswallpapers.data.DalvonixProp;
import com.dalvonix.christmaswallpapers.data.DalvonixWallpaper;
import com.dalvonix.christmaswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.christmaswallpapers.ui.SinglePictureView;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;
import com.dalvonix.christmaswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener{
	
	private DalvonixApp app;
	private SinglePictureView viewGroup;
	private ImageButton favorite;
	/**
	 * Matches the star icon for the middle picture; onClick reads it to choose between deleting
	 * and saving the favorite (type 3).
	 */
	private boolean isfavorite;
	private Context context;
	private LinearLayout view_menus;
	/**
	 * Created by onCreateDialog for ids 1 and 2; the tasks dismiss them only when they are
	 * non-null and showing.
	 */
	ProgressDialog setWallpaperDialog, saveToSDCardDialog;
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		setContentView(R.layout.photoview);
		
		// Binds favorite and view_menus, which the tap handler, onClick and toggleFavoriteStatus
		// all use later.
		initView();
		
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		// The extras give the starting page, the position on that page and the page count. Pages
		// count from 1, because checkPageFill skips page 0 and below.
		Bundle bundle = getIntent().getExtras();
		
		int position = bundle.getInt("position");
		int pageCount =  bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		
		viewGroup.setPageCount(pageCount);
		
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The list passed to setLastPageSize is page pageCount's cached list. If that list is
			// not cached yet, 1 is passed, and LoadImageListThread replaces it with the real size
			// once that page's list arrives.
			ArrayList<DalvonixWallpaper> list = app.getCacheData(pageCount);
			if(list != null) viewGroup.setLastPageSize(list.size());
			else viewGroup.setLastPageSize(1);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// For statuses 3 and 4 the size of the last page comes from the number of local photos
			// modulo 4, with 0 mapped to a full page. For example, 10 photos give 2 and 8 give 4.
			int lastSize = app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4;
			viewGroup.setLastPageSize(lastSize);
			break;
		}
		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * 跳到某一照片
	 * 
	 * @param page
	 * @param position
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		// Clears the group so that addChild leaves exactly three views in the order previous,
		// current, next. Index 1 is the current picture, as onShowImage and the scroll handlers
		// expect.
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * Neighbours cross page boundaries: page 2 position 0 has previous page 1 position 3, and page
	 * 2 position 3 has next page 3 position 0. At page 1 position 0 the previous slot becomes page
	 * 0, which checkPageFill never fills.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}
	
	/**
	 * 将要显示的view添加到SinglePictureView中
	 * 
	 * @param page
	 * @param position
	 */
	public void addViewToViewGroup(int page, int position) {
		View v = View.inflate(this, R.layout.images_1, null);
		setImageTag(v, page, position);
		viewGroup.addView(v);
	}

	/**
	 * Resets a reused view. The wrapper gets "page_position", the ImageView "page_position_off"
	 * and the bar "pb_page_position_off", so a result for the slot's old identity finds nothing.
	 * For example, page 2 position 1 gives "2_1", "2_1_off" and "pb_2_1_off".
	 */
	private void setImageTag(View v, int page, int position) {

		v.setTag(page + "_" + position);
		ImageView img = (ImageView) v.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");

		ProgressBar pb = (ProgressBar) v.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {

	}

	/**
	 * Called with the new current page and position after moving forward. The view at index 0, the
	 * old previous one, is rebound and moved to index 2 as the new next view, so only one view
	 * changes. The time values 0, 1000 and 2000 act only as delays if a first read fails; 0 also
	 * marks the slot whose favorite state is refreshed.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View v = viewGroup.getChildAt(0);
		setImageTag(v, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(v, 2);
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	/**
	 * Mirror of scrollToNext: the view at index 2 becomes the new previous view at index 0. The
	 * slot behind the travel direction gets the 1000 ms delay.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		View v = viewGroup.getChildAt(2);
		setImageTag(v, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(v, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2000);
	}

	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:"+page + "position:"+position);
		// Rebinds all three views in place instead of moving one, for a jump where every slot
		// changes.
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);
		setImageTag(viewGroup.getChildAt(2), nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1000);
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if(view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * 检查某一页的图片是否存在 如果不存在 拿来一个全新的
	 * 
	 * @param page
	 * @param position
	 * @param time
	 */
	void checkPageFill(int page, int position, int time) {
		// Page 0 arises as the previous neighbour of page 1 position 0 and has no data; negative
		// positions are rejected too.
		if (page <= 0 || position < 0)  return;
		
		switch(app.getStatus()) {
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
	 * 获取本地图片展示
	 * @param page
	 * @param position
	 * @param time
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:"+ page +"position:"+ position);
		// The page's list from createCurrPageData is indexed by position; a null list or a
		// position past its end, as on a short last page, loads nothing.
		List<String> list = app.createCurrPageData(page);
		if (list == null) return;
		if (position < list.size()) {
			String fullpic = list.get(position);
			// Local entries pass through StringUtil.reDoUrl with "s480", the same size token used
			// when sharing a local picture.
			String url = StringUtil.reDoUrl(fullpic, "s" + 480);
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}
	
	/**
	 * 从网络获取图片显示
	 */
	private void fetchRemote(int page, int position, int time) {
		// Without a cached list for the page, LoadImageListThread fetches the list and then
		// schedules the image. With a list, the picture's fullpic is read at once.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			AWLog.i("has list."+page);
			// A short page, for example a last page with 2 pictures, skips positions 2 and 3.
			if(position < beans.size()) {
				String fullpic = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, fullpic, time));
			}
		}
	}
	/**
	 * 下一张,上一张填充操作
	 * 添加延时操作
	 * @param page
	 * @param position
	 * @param time
	 */
	private void willLoadImage(int page, int position, int time) {
		// Posts WILL_DOWNLOAD_IMAGE after time ms. The handler rechecks isOutPageRange and
		// isOutWillLoadPageRange before starting LoadImageThread, so slots the user has left are
		// not loaded.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Called from worker threads. It hands the bitmap to imageHandler so that views change only on
	 * the thread that owns the handler.
	 */
	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = this.imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}
	
	/**
	 * 显示图片
	 * @param page
	 * @param position
	 * @param discolor
	 * @param image
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap image) {
		
		// Only a slot still tagged "_off" for this page and position is found. If the view was
		// rebound elsewhere or already shows its picture, the result is dropped.
		ImageView img = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pb = (ProgressBar) viewGroup.findViewWithTag("pb_" + page
				+ "_" + position + "_off");
		if (img != null && pb != null) {
			if (image != null) {
				pb.setVisibility(View.GONE);
				img.setImageBitmap(image);
				// The "_on" tag lets a later FillViewTask see the slot as shown and skip a second
				// read.
				img.setTag(page + "_" + position + "_on");
				// Favorite state is refreshed only when the loaded picture belongs to the middle
				// view, read back from its tag; for example, "3_2" gives page 3, position 2.
				String tag = (String) viewGroup.getChildAt(1).getTag();
				String[] tags = tag.split("_");
				int pageNow = Integer.parseInt(tags[0]);
				int positionNow = Integer.parseInt(tags[1]);
				if (pageNow == page && positionNow == position ) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				// The tag stays "_off", so a delayed LoadImageThread result can still fill the
				// slot.
				img.setImageBitmap(null);
			}
		}
		
	}
	
	/**
	 * Sets the star rather than flipping it. It asks showPhoto(3, fullpic) whether the picture is
	 * stored as type 3 and sets the icon and isfavorite to match.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				
				// For remote lists, each shown middle picture is also saved as type 4 and logged
				// as ViewPicture before the favorite lookup.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> list = app.createCurrPageData(page);
			String fullpic = list.get(posi);
			locadata = app.getDb().showPhoto(3, fullpic);
			break;
		}
		
		// A null or empty result from showPhoto means the picture is not a favorite.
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
				
				String fullpic = "";
				
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
					// With no cached list, or a position past its end, only the change_one toast
					// is shown and the favorite state is left alone.
					if (beans == null || viewGroup.getPosition() >= beans.size()) {
						DalvonixTools.tolMessage(this, R.string.change_one);
						return;
					}
					fullpic = beans.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
					fullpic = list.get(viewGroup.getPosition());
					break;
				}
				// When removing, deletePhoto's result decides the icon, so a failed delete keeps
				// the star on; the operation is logged either way.
				if(isfavorite) {
					if (app.getDb().deletePhoto(fullpic, String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
					app.getDb().saveOperationLog("UnFavPicture", fullpic);
				} else {
					// savePhoto's result decides the icon, isfavorite and which toast is shown.
					if (app.getDb().savePhoto(fullpic, 3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						DalvonixTools.tolMessage(this, R.string.favorite_succ);
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						DalvonixTools.tolMessage(this, R.string.favorite_fail);
					}
					app.getDb().saveOperationLog("FavPicture", fullpic);
				}
				
				break;
			case R.id.showmenu:
				view_menus.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * 分享当前图片
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			Bitmap bitmap;
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				} else {
					url = beans.get(viewGroup.getPosition()).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				} else {
					// Local entries get the "s480" size token, as in fetchLocal.
					url = StringUtil.reDoUrl(list.get(viewGroup.getPosition()), "s" + 480);
				}
				break;
			}
			bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			String photoname = DalvonixTools.writeBitmap2SDCard(bitmap);

			url = "file://" + photoname;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, prop
					.getShare_app_title());
			intent.putExtra(Intent.EXTRA_TEXT, prop
					.getShare_app_description());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			intent.setType("image/png");
			startActivity(intent);
		}
	}
	
	/**
	 * Id 1 is the wallpaper progress dialog and id 2 the save dialog. showDialog creates each once
	 * per activity and then reuses it, so the fields keep pointing at the dialog that is shown.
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
	 * 设置壁纸
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result.booleanValue()) {
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			} else {
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * publishProgress(0) is how doInBackground shows the change_one toast on the UI thread;
		 * onPostExecute then shows setwallfaild as well.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context,R.string.change_one);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			
			// Any status other than favorite or history is treated as a remote list here.
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					publishProgress(0);
					return false;
				} else {
					url = beans.get(viewGroup.getPosition()).fullpic;
				}
			} else {
				List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					publishProgress(0);
					return false;
				} else {
					url = list.get(viewGroup.getPosition());
				}
			}
			
			if (StringUtil.isNull(url)) return false;
			// The size token is the desired wallpaper width, for example "s960" for 960. The
			// rewritten url is also what is logged and tracked.
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url);
			if(bitmap == null) {
				publishProgress(0);
				return false;
			}
			
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Recycled after setWallpaper on both success and exception.
				bitmap.recycle();
			}
			
		}
		
	}
	
	/**
	 * 保存到SD卡
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			// Result codes: 1 means external storage is not mounted, 0 means nothing to save or no
			// bitmap, and 2 means saved. onPostExecute maps them to the sdcard alert, the
			// change_one toast and the success toast.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return 1;
			String url = null;
			
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					return 0;
				} else {
					url = beans.get(viewGroup.getPosition()).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> list = app.createCurrPageData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					return 0;
				} else {
					url = list.get(viewGroup.getPosition());
				}
				break;
			}
			
			if (StringUtil.isNull(url)) return 0;
			
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					url);
			if(bitmap == null) return 0;
			
			// The bitmap is written and registered in MediaStore before it is recycled.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", url);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) 
				saveToSDCardDialog.dismiss();
			switch (result.intValue()) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,null)
					.show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			}
		}
		
		
	}
	
	/**
	 * Writes the bitmap through writeBitmap2SDCard and inserts the resulting path into
	 * MediaStore's external images table. BUCKET_ID is the path's hashCode, and the title and
	 * bucket name are both the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bitmap) {
		String photoPath = DalvonixTools.writeBitmap2SDCard(bitmap);
		File mFile = new File(photoPath);

		//Save the image
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.ImageColumns.TITLE, mFile.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
				photoPath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				mFile.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);

		values.put(MediaStore.Images.ImageColumns.DATA, mFile.getAbsolutePath());

		ContentResolver cr = getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}
	

	/**
	 * Positions run 0 to 3 on a page, so stepping forward from (page 2, position 3) gives (3, 0);
	 * any other position stays on its page.
	 */
	private int nextPage(int page, int posi) {
		if (posi == 3) return page + 1;
		return page;
	}

	private int nextPosi(int posi) {
		if (posi == 3)
			return 0;
		return posi + 1;
	}

	/**
	 * Stepping back from (page 2, position 0) gives (1, 3); from page 1 it gives page 0, which
	 * checkPageFill ignores.
	 */
	private int prevPage(int page, int posi) {
		if (posi == 0)
			return page - 1;
		return page;
	}

	private int prevPosi(int posi) {
		if (posi == 0)
			return 3;
		return posi - 1;
	}

	private void initAdView() {
		// 1000 * 5 * 60 ms is 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 5 * 60);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// The 320x52 dp banner size is turned into pixels by density and rounded; density 1.5
		// gives 480.5 and 78.5, truncated to 480x78.
		final float DENSITY = getResources().getDisplayMetrics().density;

		// Calculate the AdView size in pixels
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
	 * 初始化控件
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
	 * Built in a field initializer with the no-argument constructor, so it is bound to the looper
	 * of the thread creating the activity. Every view change requested by the worker tasks goes
	 * through it.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				int position = msg.arg2;
				// A delayed load is dropped if its page is out of range or its slot has left the
				// loading window when the delay ends.
				if (viewGroup.isOutPageRange(page)) return;
				if (viewGroup.isOutWillLoadPageRange(page, position))
					return;
				app.tpe.execute(new LoadImageThread(page, position));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				boolean discolor = bitmap == null;
				onShowImage(msg.arg1, msg.arg2, discolor, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};
	
	/**
	 * 获取图片列表, 完成后开启第2步处理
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
			// runUrls is a shared in-flight set. If this page's list url is already being fetched,
			// this run does nothing.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					// Only non-empty results are cached, so after a failed or empty fetch a later
					// checkPageFill tries again.
					DalvonixApp.cache.put(url, result);
					// The last page's real size replaces the 1 set in onCreate when its list was
					// not cached.
					if(page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					// The original time is passed on so that neighbour loads keep their staggered
					// delays.
					if(position < result.size())
						willLoadImage(page, position, time);
				}
			}
		}
	}
	
	/**
	 * 显示列表的第一步处理用
	 */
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

		@Override
		public void run() {

			// A slot already showing its picture is not read again. For the middle slot (time 0),
			// only its favorite state is refreshed through CHANGE_PICTURE_STATUE.
			if (shown) {
				if(time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				// A failed read reports null, leaving the slot "_off", and schedules
				// LoadImageThread after time ms; a failed next-slot read from scrollToNext retries
				// after 1000 ms.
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
	
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Checked here because the user may have scrolled during the delay. The check is
			// repeated after the download, and the bitmap is recycled instead of shown if the slot
			// has left the window.
			if (viewGroup.isOutWillLoadPageRange(page, position))
				return;
			String url = "";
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
				// (page - 1) * 4 + position is the index in the whole local list; page 3 position
				// 1 is index 9, which needs at least 10 photos.
				if (local == null || (page - 1) * 4 + position >= local.size())
					return;
				List<String> list = app.createCurrPageData(page);
				String fullpic = list.get(position);
				url = StringUtil.reDoUrl(fullpic, "s" + 480);
				break;
			}
			// Keeps two threads from downloading the same url at once; the second returns without
			// loading.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					if (viewGroup.isOutWillLoadPageRange(page, position))
						bitmap.recycle();
					else
						handlerShowImage(page, position, bitmap);
				}
			}
		}
	}
}
