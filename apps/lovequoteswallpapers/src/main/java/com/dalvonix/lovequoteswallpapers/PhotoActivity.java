/*
 * Shows wallpaper pictures full-screen in a pager of four slots per page, and lets the user star,
 * save, share or set the current one as wallpaper. SinglePictureView keeps three child views
 * (previous, current, next); the scroll callbacks retag the child that moved, and checkPageFill
 * asks for each slot, current first. Where pictures come from depends on the app status: page
 * lists cached in DalvonixApp for launcher, search and category, or local photo paths for favorite
 * and history. Runnables on app.tpe read caches or download, then post messages to imageHandler,
 * which alone places bitmaps into views on the UI thread. The shared DalvonixApp.runUrls set stops
 * a second fetch of a URL while one is running.
 */
package com.dalvonix.lovequoteswallpapers;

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
import com.dalvonix.lovequoteswallpapers.data.DalvonixProp;
import com.dalvonix.lovequoteswallpapers.data.DalvonixWallpaper;
import com.dalvonix.lovequoteswallpapers.ui.OnScreenChangeListener;
import com.dalvonix.lovequoteswallpapers.ui.SinglePictureView;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * Toolbar with the action buttons; a single tap shows or hides it.
	 */
	private LinearLayout view_menus;

	/**
	 * The pager; its current page and position are what the wallpaper, save, share and favorite
	 * actions act on.
	 */
	private SinglePictureView viewGroup;

	private DalvonixApp app;

	private ImageButton favorite;

	/**
	 * Mirrors the star icon. toggleFavoriteStatus and the favorite click set it, and the click
	 * uses it to choose between deleting and saving.
	 */
	private boolean isfavorite;

	/**
	 * The activity itself, kept so worker threads and async tasks can pass it to toasts and image
	 * loading.
	 */
	private Context context;

	/**
	 * Only the set-wallpaper task uses it, to record a click event.
	 */
	GoogleAnalyticsTracker tracker;

	/**
	 * Created with the activity on the UI thread, so every message it handles runs there; worker
	 * results reach the views only through it.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				// 将要加载图片
				int _page = msg.arg1;

				// A load request may arrive after a delay, so it is checked again at delivery and
				// dropped if viewGroup now reports the page or slot out of range.
				if (viewGroup.isOutPageRange(_page)) {
					break;
				}

				if (viewGroup.isOutWillLoadPageRange(_page, msg.arg2)) {
					break;
				}

				// The download runs on the app's pool, not on the UI thread.
				app.tpe.execute(new LoadImageThread(_page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap _bitmap = (Bitmap) msg.obj;
				// A null bitmap makes onShowImage clear the image view instead of filling it.
				onShowImage(msg.arg1, msg.arg2, _bitmap == null ? true : false,
						_bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				// Sent by FillViewTask when the current slot already shows its picture, so only
				// the star needs refreshing.
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the manifest's application class to be DalvonixApp.
		this.app = (DalvonixApp) this.getApplication();
		this.tracker = GoogleAnalyticsTracker.getInstance();

		context = this;

		// The layout must be set before initView, since findViewById returns null until it is.
		this.setContentView(R.layout.photoview);

		initView();

		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);

		viewGroup.setScreenChangeListener(this);

		// A missing key reads as 0; page 0 then fails checkPageFill's page <= 0 guard, so nothing
		// is loaded.
		Bundle bundle = this.getIntent().getExtras();
		int _posi = bundle.getInt("position");
		int _pageCount = bundle.getInt("pageCount");
		int _currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(_pageCount);

		// In the remote modes the last page's size comes from its cached list, with 1 when that
		// page is not cached yet; LoadImageListThread sets the real size once it fetches the last
		// page.
		if (this.app.getStatus() == DalvonixApp.APP_STATUS_LAUNCHER
				|| this.app.getStatus() == DalvonixApp.APP_STATUS_SEARCH
				|| this.app.getStatus() == DalvonixApp.APP_STATUS_CATEGORY) {
			ArrayList<DalvonixWallpaper> _datas = app
					.getCacheData(_pageCount);
			if (_datas != null) {
				viewGroup.setLastPageSize(_datas.size());
			}else{
				viewGroup.setLastPageSize(1);
			}
		} else if (this.app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
				|| this.app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
			// For statuses 3 and 4 the last page size is the photo count's remainder by 4, with 4
			// when it divides evenly. For example, 10 photos give 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
		}
		// Builds the three slots and loads them before the ad is added.
		this.jumpToPage(_currPage, _posi);

		this.initAdView();
	}

	/**
	 * Rebuilds the pager around (page, posi). For page 2, posi 0 the children become (1,3), (2,0),
	 * (2,1).
	 */
	void jumpToPage(int page, int posi) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(posi);
		// addChild appends, so without clearing the old children would stay and indexes 0 to 2
		// would no longer mean previous, current and next.
		viewGroup.removeAllViews();
		addChild(page, posi);
		viewGroup.jumpToScreen(page, posi);
	}

	/**
	 * Every action button routes to onClick.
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
	 * The order fixes child 0 as previous, 1 as current and 2 as next; scrollToNext, scrollToPrev,
	 * quickScreen and onShowImage all index children by that order.
	 */
	public void addChild(int page, int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	/**
	 * Each slot is a fresh images_1 layout holding an image and a progress bar.
	 */
	public void addViewToViewGroup(int page, int position) {

		View view = View.inflate(this, R.layout.images_1, null);

		setImageTag(view, page, position);

		viewGroup.addView(view);
	}

	/**
	 * Resets a slot for a new picture. The view gets "page_position", the image
	 * "page_position_off" and the bar "pb_page_position_off". onShowImage looks slots up by the
	 * "_off" tags and switches the image to "_on" once it is filled; FillViewTask looks for "_on"
	 * to skip a reload. Clearing the bitmap stops a recycled view from showing its old picture.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_off");

		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentPage, boolean isScrollToSecond) {
	}

	/**
	 * The leftmost child, the old previous slot, is reused as the new next and moved to index 2.
	 * Moving onto (3,3) retags it as (4,0). Loads are asked for the current slot at once, the next
	 * after 1000 ms and the previous after 2000 ms; the delay only holds back downloads, not cache
	 * reads.
	 */
	@Override
	public void scrollToNext(int currPage, int posi) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(currPage, posi), nextPosi(posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(currPage, posi, 0);
		checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
	}

	@Override
	public void scrollToPrev(int currPage, int posi) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(currPage, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(currPage, posi, 0);
		checkPageFill(prevPage(currPage, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(currPage, posi), nextPosi(posi), 2000);
	}

	/**
	 * Retags all three children in place, without moving any, for a jump to an arbitrary page and
	 * position.
	 */
	@Override
	public void quickScreen(int currPage, int posi) {
		AWLog.i("quickScreen...page:" + currPage + "position:" + posi);
		setImageTag(viewGroup.getChildAt(1), currPage, posi);
		checkPageFill(currPage, posi, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(currPage, posi),
				nextPosi(posi));
		checkPageFill(nextPage(currPage, posi), nextPosi(posi), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(currPage, posi),
				prevPosi(posi));
		checkPageFill(prevPage(currPage, posi), prevPosi(posi), 2000);
	}

	/**
	 * Shows the toolbar when hidden and hides it otherwise.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int position) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * 检测当前页是否填充图片
	 * 
	 * @param page
	 * @param position
	 */
	void checkPageFill(final int page, final int position, final int time) {
		// Pages start at 1, so the previous slot of (1,0), which is page 0, is never loaded.
		if (page <= 0 || position < 0) {
			return;
		}

		// Statuses other than these five load nothing.
		switch (this.app.getStatus()) {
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

	/**
	 * createCurrPageData gives the local paths for a page; a position past a short page's end is
	 * skipped. The "s480" form is the same address LoadImageThread downloads, so the cache lookup
	 * matches.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog
				.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
						+ position);
		List<String> _datas = this.app.createCurrPageData(page);
		if (_datas != null) {
			if (position < _datas.size()) {
				String filePath = _datas.get(position);
				String _url = StringUtil.reDoUrl(filePath, "s480");
				app.tpe.execute(new FillViewTask(page, position, _url, time));
			}
		}
	}

	private void fetchRemote(final int page, final int position, final int time) {

		// 读取已有当前页数据
		ArrayList<DalvonixWallpaper> _wallBeans = app.getCacheData(page);

		// With no cached list for the page, the list is fetched first; LoadImageListThread then
		// schedules the image load itself.
		if (_wallBeans == null) {
			AWLog.i("no list." + page);

			// 重新加载此页数据
			app.tpe
					.execute(new LoadImageListThread(page, position,
							time));
		} else {
			// Positions past the end of a short page are ignored.
			if (position < _wallBeans.size()) {

				AWLog.i("has list." + page);

				// Remote pictures use fullpic unchanged, unlike the "s480" form used for local
				// ones.
				String _url = _wallBeans.get(position).fullpic;

				app.tpe.execute(new FillViewTask(page, position, _url, time));
			}
		}
	}

	/**
	 * 此方法用来启动加载图片
	 * 
	 * @param page
	 * @param posi
	 * @param time
	 */
	private void willLoadImage(int page, int posi, int time) {

		// Delayed by time ms. The handler checks the range again on delivery, so a slot the user
		// has left by then is not downloaded.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * handler控制图片显示的消息方法
	 * 
	 * @param page
	 * @param position
	 * @param _bitmap
	 */
	private void handlerShowImage(int page, int position, Bitmap _bitmap) {
		// Called from worker threads; the bitmap travels in msg.obj to the UI thread.
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = _bitmap;
		msg.sendToTarget();
	}

	/**
	 * 在View上显示图片
	 * 
	 * @param _page
	 * @param _posi
	 * @param discolor
	 * @param _bitmap
	 */
	private void onShowImage(final int _page, final int _posi,
			boolean discolor, final Bitmap _bitmap) {

		// If the slot has been retagged for another picture or already filled, its "_off" tag is
		// gone, the lookup returns null and the result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(_page + "_"
				+ _posi + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ _page + "_" + _posi + "_off");

		if (imageview == null || pbview == null) {
			return;
		}

		if (_bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(_bitmap);
			imageview.setTag(_page + "_" + _posi + "_on");

			// Child 1 is the slot on screen; its tag such as "5_2" parses to page 5, position 2.
			// The star is refreshed only when the filled slot is that one.
			String tag = (String) viewGroup.getChildAt(1).getTag();
			String[] tags = tag.split("_");

			int currPage = Integer.parseInt(tags[0]);
			int currPosition = Integer.parseInt(tags[1]);

			if (currPage == _page && currPosition == _posi) {
				toggleFavoriteStatus(_page, _posi);
			}
		} else {

			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Does not flip anything: it reads whether the picture is stored with kind 3, the kind the
	 * favorite button saves and deletes, and sets the star to match. In the remote modes it first
	 * stores the picture with kind 4 and logs ViewPicture.
	 */
	private void toggleFavoriteStatus(int _page, int _posi) {

		List<String> datas = null;

		switch (this.app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(_page);

			if (beans != null) {
				// Assumes _posi is inside the cached list, which holds when called for a slot
				// whose picture was found.
				app.getDb().savePhoto(beans.get(_posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(_posi).fullpic);
				datas = this.app.getDb().showPhoto(3,
						beans.get(_posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Assumes the local page list exists and holds _posi.
			datas = this.app.getDb().showPhoto(3,
					this.app.createCurrPageData(_page).get(_posi));
			break;
		default:
			break;
		}

		if (datas != null && datas.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}

	}

	// 设置壁纸
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Set-wallpaper task: shows dialog 1, fetches the current picture at wallpaper width in
		 * the background, sets it, then closes the dialog and toasts the outcome.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so the user may have closed it already.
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
			// showDialog goes through onCreateDialog, which fills setWallpaperDialog the first
			// time id 1 is shown and reuses it afterwards.
			showDialog(1);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The progress value is ignored; publishing progress is just how the background step
			// gets a toast shown on the UI thread.
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			String currFullUrl = null;

			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> _datas = app.createCurrPageData(viewGroup
						.getCurrPage());
				// A page not yet listed, or a slot past its end, gives a toast and a failed
				// result.
				if (_datas == null || viewGroup.getPosition() >= _datas.size()) {
					publishProgress(0);
					return false;
				}

				currFullUrl = _datas.get(viewGroup.getPosition());
			} else {
				ArrayList<DalvonixWallpaper> _datas = app.getCacheData(viewGroup
						.getCurrPage());

				if (_datas == null
						|| viewGroup.getPosition() >= _datas.size()) {
					publishProgress(0);
					return false;
				}

				currFullUrl = _datas.get(viewGroup.getPosition()).fullpic;
			}

			// An empty URL fails without the extra toast.
			if (StringUtil.isNull(currFullUrl)) {
				return false;
			}

			// Asks for the size token "s" plus the desired minimum wallpaper width, e.g. "s960"
			// for 960 pixels, in place of the "s480" used for display.
			currFullUrl = StringUtil.reDoUrl(currFullUrl, "s"
					+ getWallpaperDesiredMinimumWidth());

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					currFullUrl);

			if (bitmap == null) {
				publishProgress(0);
				return false;
			}

			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", currFullUrl);
				tracker.trackEvent("Clicks", "Set Wallpapers", currFullUrl, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Recycled whether or not setting the wallpaper succeeded.
				bitmap.recycle();
			}
			return true;
		}
	}

	// 保存图片到SDCard
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Save task result codes: 0 means no picture to save, 1 means external storage is not
		 * mounted, 2 means saved.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String currFullUrl = null;

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> _datas = app.getCacheData(viewGroup.getCurrPage());
				if (_datas == null || viewGroup.getPosition() >= _datas.size()) {
					return 0;
				}
				currFullUrl = _datas.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> _local_datas = app.createCurrPageData(viewGroup.getCurrPage());
				if (_local_datas == null || viewGroup.getPosition() >= _local_datas.size()) {
					return 0;
				}
				currFullUrl = _local_datas.get(viewGroup.getPosition());
				break;
			default:
				break;
			}

			if (StringUtil.isNull(currFullUrl)) {
				return 0;
			}

			currFullUrl = StringUtil.reDoUrl(currFullUrl, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					currFullUrl);

			if (bitmap == null) {
				return 0;
			}
			// The bitmap is recycled after writing and before the log entry, which needs only the
			// URL.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", currFullUrl);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog may have been cancelled by the user already.
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}

			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context,
						R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.wallpaper:
			// 设置壁纸
			SetWallpaperTask set = new SetWallpaperTask();
			set.execute(0);
			break;

		case R.id.save:
			// 保存图片
			SaveToSdCardTask save = new SaveToSdCardTask();
			save.execute(0);
			break;

		case R.id.share:
			// 分享
			shareBitmap();
			break;
		case R.id.favorite:

			// Stays empty for statuses outside the five handled ones.
			String _url = "";
			switch (this.app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> _favs = this.app
						.getCacheData(viewGroup.getCurrPage());
				if (_favs == null || viewGroup.getPosition() >= _favs.size()) {
					DalvonixTools.tolMessage(this,
							R.string.change_one);
					return;
				}
				_url = _favs.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				_url = this.app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			default:
				break;
			}

			// isfavorite picks removal or addition. A failed delete leaves the star on and a
			// failed save leaves it off; the log entry is written either way.
			if (isfavorite) {
				if (app.getDb().deletePhoto(_url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				this.app.getDb().saveOperationLog("UnFavPicture", _url);
			} else {
				if (app.getDb().savePhoto(_url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					DalvonixTools.tolMessage(this,
							R.string.favorite_succ);
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					DalvonixTools.tolMessage(this,
							R.string.favorite_fail);
				}
				this.app.getDb().saveOperationLog("FavPicture", _url);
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
	 * 分享
	 */
	private void shareBitmap() {
		// Shares the current picture as a file with the share title and text from DalvonixProp.
		DalvonixProp prop = this.app.getProp();

		// With no DalvonixProp there is no share title or text, so sharing does nothing at all.
		if(prop != null){
			String currFullUrl = null;
			switch (this.app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> _datas = this.app
						.getCacheData(viewGroup.getCurrPage());
				if (_datas == null || viewGroup.getPosition() >= _datas.size()) {
					DalvonixTools.tolMessage(this,
							R.string.change_one);
					return;
				}
				currFullUrl = _datas.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> _local_datas = this.app
						.createCurrPageData(viewGroup.getCurrPage());
				if (_local_datas == null
						|| viewGroup.getPosition() >= _local_datas.size()) {
					DalvonixTools.tolMessage(this,
							R.string.change_one);
					return;
				}
				// The local viewer caches the picture under its s480 address.
				currFullUrl = StringUtil.reDoUrl(_local_datas.get(viewGroup.getPosition()), "s480");
				break;
			default:
				break;
			}
			
			// readImage is the same lookup FillViewTask tries before downloading, so only a
			// picture already loaded can be shared; otherwise a toast asks the user to pick
			// another.
			Bitmap bitmap = DalvonixTools.readImage(this, currFullUrl);

			if(bitmap == null){
				DalvonixTools.tolMessage(this,
						R.string.change_one);
			}else{
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String title = prop.getShare_app_title();
				String content = prop.getShare_app_description();
				String uri = "file://" + path;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, content);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				intent.setType("image/png");
				startActivity(intent);
			}
		}
	}

	/**
	 * Set in onCreateDialog and closed by the tasks' onPostExecute.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Ids 1 and 2 match the tasks' showDialog calls; any other id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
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
	 * 保存当前图片
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {

		// Writes the bitmap to the card, then inserts a MediaStore row for the file so gallery
		// apps can list it; the bucket id comes from the path's hash code.
		String imgPath = DalvonixTools.writeBitmap2SDCard(bm);

		File imageFile = new File(imgPath);

		ContentValues image = new ContentValues();
		image.put(ImageColumns.TITLE, imageFile.getName());
		image.put(ImageColumns.BUCKET_ID, imgPath.hashCode());
		image.put(ImageColumns.BUCKET_DISPLAY_NAME, imageFile.getName());
		image.put(ImageColumns.MIME_TYPE, "image/jpeg");
		image.put(ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		image.put(ImageColumns.DATA, imageFile.getAbsolutePath());

		Uri result = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI,
				image);
		if (result != null) {
			String path = result.toString();
		}
	}

	/**
	 * Four slots per page, positions 0 to 3: (2,3) is followed by (3,0).
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return (posi == 3 ? 0 : posi + 1);
	}

	/**
	 * (2,0) is preceded by (1,3); (1,0) gives page 0, which checkPageFill skips.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * 初始化广告
	 */

	private void initAdView() {

		// Config expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// 320 by 52 dp turned into pixels with rounding; density 1.5 gives 480 by 78.
		final float DENSITY = getResources().getDisplayMetrics().density;
		final int ADWHIRL_WIDTH = (int) (320 * DENSITY + 0.5f);
		final int ADWHIRL_HEIGHT = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ADWHIRL_WIDTH, ADWHIRL_HEIGHT);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Fetches one page's picture list on the pool, stores it, then asks for the wanted slot's
	 * image with the same delay.
	 */
	class LoadImageListThread implements Runnable {

		private int time;
		private int position;
		private int page;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// Same guard as for images, keyed by the list URL. The fetched list is stored in
			// DalvonixApp.cache under that URL and then read back through getCacheData.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> _datas = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (_datas != null && _datas.size() > 0) {
					DalvonixApp.cache.put(url, _datas);
					// Corrects the last page size set in onCreate once the real list is known.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(_datas.size());
					}
					// The request goes through the handler so the range check runs again when the
					// delay ends.
					if (position < _datas.size()) {
						willLoadImage(page, position, time);
					}
				}
			}
		}

	}

	

	/**
	 * 下载图片线程
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {

			// Returns at once if the slot left the load window while the task sat in the queue.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				return;
			}
			
			String url = "";
			
			// 判断是否获取到图片数据列表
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
				// The flat index is (page - 1) * 4 + position; page 3, position 1 is index 9, so
				// at least 10 photos are needed.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
						position), "s480");
				break;
			default:
				break;
			}
			
			// A URL already being fetched by another task is skipped here.
			if(!DalvonixApp.runUrls.contains(url)){
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// Checked again after the download; a bitmap no longer wanted is recycled
					// rather than shown.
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
	 * Fills one slot: skips a slot already showing its picture, shows a cached one at once, or
	 * schedules a download.
	 */
	class FillViewTask implements Runnable {

		private String url;
		private int time;
		private int position;
		private int page;
		private boolean shown;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the UI thread (checkPageFill), so the view tree is read there; run() goes on the pool.
			shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {


			// Only the current slot, which is the one asked for with time 0, refreshes the star;
			// the UI thread does it through CHANGE_PICTURE_STATUE.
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

			Bitmap bitmap = DalvonixTools.readImage(context,
					url);

			// Not in the cache: the slot is cleared now and a download is scheduled after time ms,
			// so the current slot downloads first, then next, then previous.
			if (bitmap == null) {

				handlerShowImage(page, position, null);

				willLoadImage(page, position, time);

			} else {

				handlerShowImage(page, position, bitmap);
			}

		}
	}
}
