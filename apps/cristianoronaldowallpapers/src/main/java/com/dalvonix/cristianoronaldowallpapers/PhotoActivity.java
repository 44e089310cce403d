/*
 * Shows a full-screen, swipeable view of wallpapers and lets the user favorite, share, save or set
 * the picture on screen. The pictures come either from remote listings cached per page or from the
 * local favorite and history photos, depending on the application's status. The pager keeps three
 * child views: previous, current and next. Each slot is addressed by a page number starting at 1
 * and a position from 0 to 3. On every jump or swipe the children are retagged with their slot,
 * and checkPageFill schedules a fill with a delay of 0, 1000 or 2000 ms; results come back through
 * imageHandler, which finds the target view by its tag string. Wallpaper and save work run as
 * AsyncTasks that show progress dialogs through showDialog.
 */
package com.dalvonix.cristianoronaldowallpapers;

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
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixProp;
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixWallpaper;
import com.dalvonix.cristianoronaldowallpapers.ui.OnScreenChangeListener;
import com.dalvonix.cristianoronaldowallpapers.ui.SinglePictureView;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * After jumpToPage the pager holds three children, and child 1 is the slot on screen.
	 * onShowImage reads child 1's root tag, "page_position", to know which slot is current.
	 */
	private SinglePictureView viewGroup;
	private DalvonixApp app;
	/**
	 * Both dialogs are created on the first showDialog call for their id, through onCreateDialog,
	 * and are dismissed by their task only while still showing.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private ImageButton favorite;
	/**
	 * Mirrors the star image. onClick reads it to choose between deleting and saving the favorite,
	 * and toggleFavoriteStatus and onClick keep it in step with the drawable.
	 */
	private boolean isfavorite;
	GoogleAnalyticsTracker tracker;
	/**
	 * Same object as this, kept so inner tasks and runnables can pass it to toasts and image
	 * loading.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		// Must run after setContentView, since it looks views up in that layout, and before
		// anything reads favorite or view_menus.
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = getIntent().getExtras();
		// position is the 0 to 3 slot within page currPage, and pageCount is the number of the
		// last page.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");

		viewGroup.setPageCount(pageCount);

		// 当前最后一页显示的个数
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The cache for the last page gives how many slots that page fills. Without it, 1 is
			// set until LoadImageListThread loads that page and replaces the size.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Takes the number of local photos modulo 4, e.g. 10 gives 2 and 8 gives 4.
			int lastSize = 4;
			if ((app.getLocalPhotos().size() % 4) != 0) {
				lastSize = app.getLocalPhotos().size() % 4;
			}
			viewGroup.setLastPageSize(lastSize);
			break;
		}

		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * Rebuilds the three children from scratch around the given slot and hands the slot to the
	 * pager. addChild must run after removeAllViews so that indices 0, 1 and 2 hold previous,
	 * current and next.
	 */
	void jumpToPage(int pager, int position) {
		viewGroup.setCurrPage(pager);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		this.addChild(pager, position);
		viewGroup.jumpToScreen(pager, position);
	}

	/**
	 * 添加3个页面到viewgroup
	 * 
	 * @param pager
	 *            当前页
	 * @param posi
	 *            当前页位置
	 */
	public void addChild(int pager, int posi) {
		// 前一条
		this.addViewToViewGroup(prevPage(pager, posi), prevPosi(posi));
		// 当前的
		this.addViewToViewGroup(pager, posi);
		// 下一条
		this.addViewToViewGroup(nextPage(pager, posi), nextPosi(posi));
	}

	/**
	 * Each slot gets a freshly inflated layout, stamped by setImageTag before it joins the pager,
	 * so addChild's call order fixes the child index.
	 */
	public void addViewToViewGroup(int pager, int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, pager, position);
		viewGroup.addView(view);
	}

	/**
	 * Tags tie a view to its slot: the root gets "page_position", the image "page_position_off"
	 * until a bitmap lands, and the bar "pb_page_position_off". Clearing the bitmap and showing
	 * the bar resets a recycled view. For example, page 2 position 3 gives "2_3", "2_3_off" and
	 * "pb_2_3_off".
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundColor(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_"
				+ "off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb" + "_" + page + "_" + position
				+ "_" + "off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int currentPage, boolean isleftRightEvent) {
	}

	/**
	 * Recycles the leftmost child as the slot after the given one and appends it, so no view is
	 * inflated while swiping. For example, with (2,3) given, the moved view is retagged (3,0). The
	 * given slot is filled with no delay, the following one after 1000 ms and the preceding one
	 * after 2000 ms.
	 */
	@Override
	public void scrollToNext(int lastpassPage, int lastPosi) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(lastpassPage, lastPosi),
				nextPosi(lastPosi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		checkPageFill(lastpassPage, lastPosi, 0);
		checkPageFill(nextPage(lastpassPage, lastPosi),
				nextPosi(lastPosi), 1000);
		checkPageFill(prevPage(lastpassPage, lastPosi),
				prevPosi(lastPosi), 2000);
	}

	@Override
	public void scrollToPrev(int lastpassPage, int lastPosi) {
		// Mirror of scrollToNext: the rightmost child becomes the slot before the given one and
		// moves to index 0. Here the preceding slot gets 1000 ms and the following one 2000 ms.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(lastpassPage, lastPosi),
				prevPosi(lastPosi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(lastpassPage, lastPosi, 0);
		checkPageFill(prevPage(lastpassPage, lastPosi),
				prevPosi(lastPosi), 1000);
		checkPageFill(nextPage(lastpassPage, lastPosi),
				nextPosi(lastPosi), 2000);
	}

	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		setImageTag(viewGroup.getChildAt(1), page, position);
		checkPageFill(page, position, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(page, position),
				nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position),
				1000);

		setImageTag(viewGroup.getChildAt(0),
				prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position),
				prevPosi(position), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent event, int position) {
		// view_menus is set in initView, which onCreate runs before any tap can arrive.
		if(view_menus.getVisibility() == View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);
		}
	}

	/**
	 * 检查并填充指定位置的图片
	 */
	void checkPageFill(int page, int position, int time) {
		// Page 0 arises when prevPage steps back from page 1 position 0, so that slot is skipped.
		// Remote statuses go through the page cache and local ones through the photo list; any
		// other status loads nothing.
		if (page > 0 && position >= 0) {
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
	}

	/**
	 * For favorite and history slots the URL is rewritten by reDoUrl to the "s480" size. A
	 * position past the list, as on a short last page, starts no task.
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		List<String> data = app.createCurrPageData(page);
		if (data != null && position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * With no cached list for the page, the list is fetched first and the picture is scheduled
	 * from there. With a list, a fill is queued only for positions the list holds.
	 */
	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else if (position < beans.size()) {
			AWLog.i("has list." + page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}

	}

	/**
	 * Delays a download request through the handler by time ms, with the page in arg1 and the
	 * position in arg2. The handler checks the range again when the request fires.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Built with the no-argument constructor during field setup, so it runs on the thread that
	 * creates the activity. Background runnables post here so that view changes happen on that
	 * thread.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bitmap bitmap;
			switch (message.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = message.arg1;
				// By the time a delayed request fires the user may have swiped on, so slots
				// outside the pager's ranges are dropped instead of downloaded.
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page,
								message.arg2)) {
					break;
				}

				app.tpe.execute(new LoadImageThread(page, message.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				bitmap = (Bitmap) message.obj;
				// A null bitmap arrives here from FillViewTask when readImage missed. onShowImage
				// then clears the image and leaves the progress bar visible.
				onShowImage(message.arg1, message.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(message.arg1, message.arg2);
				break;
			}
		}
	};

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		// The lookup by the "off" tags finds only a view still waiting for this slot. Once a
		// picture is shown the tag becomes "on", so repeated results for the slot, or results for
		// a slot whose view was retagged, are ignored.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page
				+ "_" + position + "_" + "off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb"
				+ "_" + page + "_" + position + "_"
				+ "off");
		if (imageview != null && pbview != null) {

			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_"
						+ "on");
				// The star is refreshed only when the filled slot is child 1, the one on screen,
				// so fills of the neighbours leave it alone.
				String[] tags = ((String) viewGroup.getChildAt(1).getTag())
						.split("_");
				int current_page = Integer.parseInt(tags[0]);
				int current_posi = Integer.parseInt(tags[1]);
				if (current_page == page && current_posi == position) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * 切换收藏按钮状态
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// check db whether the couple of url-size is favorite
		List<String> locadata = null;
		// Sets the star from the database rather than flipping it. For remote slots it first
		// records the view with savePhoto type 4 and a ViewPicture log, then queries type 3, the
		// type the favorite button writes. With no cached list it returns and leaves the star
		// unchanged.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app
					.getCacheData(page);
			if (beans == null) {
				return;
			}
			app.getDb().savePhoto(
					beans.get(posi).fullpic,
					4);
			app.getDb().saveOperationLog("ViewPicture",
					beans.get(posi).fullpic);

			locadata = app.getDb().showPhoto(
					3,
					beans.get(posi).fullpic);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;
		}

		// A non-empty result means the URL is stored under type 3, so the star turns on.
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
		case R.id.share:
			shareBitmap();
			break;
		case R.id.wallpaper:
			new SetWallpaperTask()
					.execute(new Integer[] { 0 });
			break;
		case R.id.favorite:
			// The URL matches the one toggleFavoriteStatus queries: fullpic for remote slots and
			// the raw local entry otherwise. This way the star that is read and the row that is
			// written refer to the same string.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favData = app.getCacheData(viewGroup
						.getCurrPage());
				if (favData == null || viewGroup.getPosition() >= favData.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favData.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			}

			// When the picture is a favorite, a failed delete keeps the star on. The UnFavPicture
			// log is written whatever the outcome.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				// A failed save leaves the star off and shows favorite_fail. FavPicture is logged
				// in both cases.
				if (app.getDb().savePhoto(url,
						3)) {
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
		case R.id.save:
			new SaveToSdCardTask().execute(new Integer[] { 0 });
			break;
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 分享当前屏幕中的壁纸
	 */
	private void shareBitmap() {
		Intent shareIntent;
		// Nothing happens when getProp returns null, since the share subject and text come from
		// it. Remote slots use fullpic as is and local ones the "s480" rewrite, which is the same
		// URL fetchLocal passes to readImage.
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					DalvonixTools.tolMessage(this,
							R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data2 != null && viewGroup.getPosition() < data2.size()) {
					url = StringUtil.reDoUrl(data2.get(viewGroup.getPosition()), "s480");
				} else {
					DalvonixTools.tolMessage(this,
							R.string.change_one);
					return;
				}
				break;
			}
			// The picture is written to external storage and shared as a file URI, with read
			// permission granted and type image/png. If the read fails, change_one is shown
			// instead.
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + path;
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the showDialog calls in the two tasks. Both dialogs are cancelable,
		// which is why the tasks check isShowing before dismissing them.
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
			break;
		}
		return null;
	}

	/**
	 * Sets the current slot's picture as the system wallpaper off the main thread.
	 * publishProgress(0) serves only to show the change_one toast from the background step.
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
			String url = null;
			// The slot is read from the pager when the background step runs, not when the task was
			// started.
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE
					|| app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition());
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			
			if (StringUtil.isNull(url)) {
				return false;
			}
			
			// Sizes the download to the launcher's wallpaper width. For example, a width of 960
			// gives the size tag "s960" passed to reDoUrl.
			int width = getWallpaperDesiredMinimumWidth();
			url = StringUtil.reDoUrl(url, "s"
					+ width);

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			// The finally block recycles the bitmap whether setWallpaper returns or throws, so it
			// is freed on both paths.
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				tracker.trackEvent("Clicks", "Set Wallpapers", url, -1);
				return true;
			} catch (Exception ex) {
				AWLog.e(ex.getMessage());
				return false;
			} finally {
				bitmap.recycle();
			}

		}

	}

	/**
	 * onPostExecute reads these result codes: 2 for saved, 1 for external storage not mounted, and
	 * 0 for no picture in the current slot or a failed fetch.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Checked first, so an unmounted card gives code 1 without any download.
			if (!Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data2 != null && viewGroup.getPosition() < data2.size()) {
					url = data2.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			}

			if (StringUtil.isNull(url)) {
				return 0;
			}

			// 修改URL的分辨率
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());

			// cacheImage is given the URL rewritten to the wallpaper width, the same sizing
			// SetWallpaperTask uses.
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
			case 2:
				DalvonixTools.tolMessage(
						context,
						getString(R.string.save_success)
								+ " " + DalvonixApp.APPNAME);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();

				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			}

		}

	}

	/**
	 * Writes the bitmap to external storage and registers it in the MediaStore so gallery apps
	 * list it. The bucket id is the path's hashCode, and both the title and the bucket name are
	 * the file name. A failed insert is only logged, and the file stays written.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
		values.put(
				MediaStore.Images.ImageColumns.BUCKET_ID,
				Integer.valueOf(path.hashCode()));
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				file.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
				DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		if (getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) == null) {
			AWLog.e("MediaStore insert failed: " + path);
		}
	}
	
	/**
	 * Downloads one slot's picture on the executor after willLoadImage's delay. The range is
	 * checked before the download and again after it, since swiping can move the pager meanwhile;
	 * a picture no longer needed is recycled.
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
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {
				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app
							.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).fullpic;
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					// A load queued for the earlier listing may ask for a slot the local list has not.
					List<String> local = app.getLocalPhotos();
					// Local lists hold four pictures per page. For example, page 3 position 1 is
					// entry (3-1)*4+1 = 9, so the list needs at least 10 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							position), "s480");
					break;
				}
				// runUrls holds the URLs being fetched. A URL already in it is skipped, and each
				// URL is removed once cacheImage returns.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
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

	/**
	 * Hands a bitmap, or null, to imageHandler for the given slot; onShowImage does the view work
	 * on the handler's thread.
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
	 * Fetches the listing for a page whose list is not cached, stores it in the cache under the
	 * page URL, and then schedules the requested picture with the caller's delay. The URL sits in
	 * runUrls during the fetch, so a second request for the same page returns at once while one is
	 * running. A null or empty result caches nothing.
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
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			} else {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// For the last page, the real count replaces the placeholder size set in
					// onCreate.
					if (page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(result.size());
					}
					if (position < result.size()) {
						willLoadImage(page, position, time);
					}
				} else {
					return;
				}
			}
		}

	}

	/**
	 * Fills one slot from readImage and falls back to a delayed download when it returns null.
	 * shown is taken when the task is built, so a slot already showing its picture is not
	 * reloaded; for the slot given with delay 0, only the star is refreshed.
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
			this.shown = viewGroup.findViewWithTag(page + "_" + position + "_" + "on") != null;
		}

		@Override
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
				Bitmap bitmap = DalvonixTools
						.readImage(context, url);
				if (bitmap == null) {
					// The null result clears the view, and the download is scheduled with the same
					// delay this fill had.
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * 取下一页的页数
	 */
	private int nextPage(int pager, int posi) {
		// There are four slots per page, 0 to 3, and stepping past position 3 moves to the next
		// page. For example, (2,3) goes to page 3.
		if (posi == 3) {
			return pager + 1;
		}
		return pager;
	}

	/**
	 * 取下一页的下标
	 */
	private int nextPosi(int posi) {
		// Wraps 3 to 0 and otherwise adds one, so 1 gives 2.
		if (posi == 3) {
			return 0;
		}
		return posi + 1;
	}

	/**
	 * 取前一页的页数
	 */
	private int prevPage(int pager, int posi) {
		// Stepping back from position 0 leaves the page. From page 1 this gives page 0, which
		// checkPageFill skips.
		if (posi == 0) {
			return pager - 1;
		}
		return pager;
	}

	/**
	 * 取前一页的下标
	 */
	private int prevPosi(int posi) {
		// Wraps 0 to 3, so together with prevPage, (2,0) becomes page 1 position 3.
		if (posi == 0) {
			return 3;
		}
		return posi - 1;
	}
	
	/**
	 * Adds the ad banner at the bottom centre of the photoview layout, sized at 320 by 52 dp.
	 */
	private void initAdView() {
		// AdWhirl config expires after 5 minutes
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// Converts dp to pixels with rounding. At density 1.5 this gives 480 by 78.
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Wires the buttons to onClick and looks up view_menus. Later handlers read favorite and
	 * view_menus, so this must run before any fill or tap.
	 */
	private void initView(){
		favorite = ((ImageButton) this.findViewById(R.id.favorite));
		favorite.setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)this.findViewById(R.id.view_menus);
	}
	
	/**
	 * The action bar that taps and the showmenu case make visible. It stays null until initView
	 * runs.
	 */
	private LinearLayout view_menus;
}
