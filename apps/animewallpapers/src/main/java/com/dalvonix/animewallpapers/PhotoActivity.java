/*
 * Shows wallpapers full screen, one picture at a time, four pictures to a page, in a
 * SinglePictureView holding three child views: previous at index 0, current at 1 and next at 2.
 * Swipes rotate these views and retag them instead of inflating new ones. Pictures come from the
 * app's cached server listings in launcher, search and category mode, and from local photo lists
 * in favorite and history mode. A slot loads through checkPageFill, then fetchRemote or
 * fetchLocal, then FillViewTask on app.tpe. If no bitmap comes back, a delayed WILL_DOWNLOAD_IMAGE
 * message queues LoadImageThread, which posts SHOW_IMAGE back to the main thread. View tags ending
 * in "_off" or "_on" record whether a slot is filled, and the shared DalvonixApp.runUrls set holds
 * the URLs currently being fetched.
 */
package com.dalvonix.animewallpapers;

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
import com.dalvonix.animewallpapers.data.DalvonixProp;
import com.dalvonix.animewallpapers.data.DalvonixWallpaper;
import com.dalvonix.animewallpapers.ui.OnScreenChangeListener;
import com.dalvonix.animewallpapers.ui.SinglePictureView;
import com.dalvonix.animewallpapers.util.AWLog;
import com.dalvonix.animewallpapers.util.DalvonixTools;
import com.dalvonix.animewallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 看大图
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * The app object supplies the mode (getStatus), the listing cache, local photo pages, the
	 * database and the tpe thread pool.
	 */
	private DalvonixApp app;
	private Context context;
	private ImageButton favorite;
	/**
	 * This mirrors the star icon; toggleFavoriteStatus and the favorite button keep the two in
	 * step.
	 */
	private boolean isfavorite;
	private SinglePictureView viewGroup;
	private LinearLayout view_menus;
	/**
	 * onCreateDialog assigns both dialogs (ids 2 and 1), and each task's onPostExecute dismisses
	 * its own.
	 */
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;
	GoogleAnalyticsTracker tracker;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (DalvonixApp) this.getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		this.context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		// The intent must carry these extras, or the next line fails. currPage counts from 1 and
		// position runs from 0 to 3.
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The listing for page pageCount gives the size of the last page. If that listing is
			// not cached yet, 1 is assumed until LoadImageListThread learns the real size.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// 10 local photos give 2 and 8 give 4.
			viewGroup.setLastPageSize(app.getLocalPhotos().size() % 4 == 0 ? 4 : app.getLocalPhotos().size() % 4);
			break;
		default:
			break;
		}

		jumpToPage(currPage, position);
		initAdView();
	}

	/**
	 * This rebuilds the three slots from scratch, which suits a jump to any picture.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);// 初始化三个分入childview
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * The add order fixes index 0 as previous, 1 as current and 2 as next. onShowImage relies on
	 * this when it reads child 1 as the visible picture. Example: page 2, position 0 adds (1,3),
	 * (2,0), (2,1).
	 */
	public void addChild(int page, int posi) {// 为viewgroup加入3个view来拼接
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
	 * "_off" marks a slot still waiting for its bitmap. onShowImage only fills views tagged this
	 * way, and FillViewTask skips the load when it finds "_on". Clearing the bitmap and showing
	 * the bar stops a reused view from showing its old picture.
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

	public void onScreenChange(int screen, boolean isPre) {
	}

	/**
	 * 向前滑动，接着添加后面图片
	 */
	public void scrollToNext(int page, int position) {
		// page and position name the new current picture. The old previous view at index 0 becomes
		// the new next view at index 2. Example: arriving at (1,3) retags that view as (2,0).
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);// removeview 的index从0开始
		viewGroup.addView(view, 2);

		// The current picture starts at once. GAP_TIME (1000 ms) and twice that only delay the
		// download step of the neighbours. A time of 0 also tells FillViewTask to refresh the
		// star.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), GAP_TIME);
		checkPageFill(prevPage(page, position), prevPosi(position), 2 * GAP_TIME);// 加载下个页面
																					// 和加载前一页
	}

	/**
	 * 向后滑动，接着增加前面的图片
	 */
	public void scrollToPrev(int page, int position) {
		// This mirrors scrollToNext: the view at index 2 is retagged as the new previous picture
		// and moved to index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), GAP_TIME);
		checkPageFill(nextPage(page, position), nextPosi(position), 2 * GAP_TIME);// 加载上一个页面
																					// 和后一个页面
	}

	/**
	 * All three views are retagged where they stand, for a move that is not a single step.
	 */
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen...page:" + page + "position:" + position);
		View view = viewGroup.getChildAt(1);
		setImageTag(view, page, position);
		checkPageFill(page, position, 0);

		// 补充next screen dataview
		view = viewGroup.getChildAt(2);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), GAP_TIME);

		// 补充prev screen dataview
		view = viewGroup.getChildAt(0);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2 * GAP_TIME);
	}

	/**
	 * A tap on the picture shows or hides the action menu.
	 */
	public void onSingleTapUp(MotionEvent e, int screenIndex) {
		if (view_menus.getVisibility() == View.GONE) {
			view_menus.setVisibility(View.VISIBLE);
		} else {
			view_menus.setVisibility(View.GONE);
		}

	}

	/**
	 * Page 0 comes from prevPage at page 1, position 0, so nothing loads before the first picture.
	 * Positions past the end of a short page are dropped further down.
	 */
	void checkPageFill(int page, int position, int time) {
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
		default:
			break;
		}
	}

	/**
	 * 获取本地数据（收藏夹数据，最新用户上传数据）
	 * 
	 * @param page
	 * @param position
	 * @param time 启动thread的时间
	 */
	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		// This returns up to four local URLs for the page, and position indexes into that list.
		List<String> data = app.createCurrPageData(page);
		if (data == null) {
			return;
		}

		if (position >= data.size()) {
			return;
		}
		String url = data.get(position);
		// The same "s480" form is requested again in LoadImageThread and in shareBitmap.
		url = StringUtil.reDoUrl(url, "s480");
		app.tpe.execute(new FillViewTask(page, position, url, time));
	}

	/**
	 * 获取服务器上的数据
	 * 
	 * @param page
	 * @param position
	 * @param time 启动thread的时间
	 */
	private void fetchRemote(int page, int position, int time) {
		// If the page's listing is missing, LoadImageListThread fetches it and schedules this
		// picture itself.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position, time));
		} else {
			if (position >= beans.size()) {
				return;
			}
			AWLog.i("has list." + page);
			String url = beans.get(position).fullpic;
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * The message waits time ms on imageHandler, so the download is queued from the main thread
	 * only after the delay.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Views may only be touched on the main thread, so the bitmap is handed to imageHandler. A
	 * null bitmap clears the slot.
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
	 * If the slot was retagged for another picture after a swipe, the lookup finds nothing and the
	 * result is not shown.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		// 判断更新数据的ImageView是在viewgroup的对应位置看到,或是仍然在内存中(childview数量内)

		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_" + position
				+ "_off");

		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				// Switching the tag to "_on" makes a later FillViewTask treat the slot as loaded,
				// and a repeated SHOW_IMAGE for it finds nothing to fill.
				imageview.setTag(page + "_" + position + "_on");

				// 判断当前ImageView对应的是不是用户正在看的ImageView
				String[] tags = ((String) viewGroup.getChildAt(1).getTag())
						.split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);

				if (tagPage == page && tagPosition == position) {// imageview对应的就是用户在看的imageview
					toggleFavoriteStatus(page, position);
				}

			} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * This sets the star from the database rather than flipping it. In remote modes it also
	 * records the view.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		ArrayList<DalvonixWallpaper> beans = null;

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			beans = app.getCacheData(page);
			if (beans != null) {
				// FavoriteView History
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);// 历史浏览后的处理
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(
						3,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local modes only read the favorite state and write no history.
			List<String> data = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(
					3,
					data.get(posi));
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			(new SetWallpaperTask()).execute(0);
			break;
		case R.id.save:
			(new SaveToSdCardTask()).execute(0);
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
				// If the listing is not loaded, or the position lies past the end of a short page,
				// a toast is shown and nothing is saved.
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = beans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(viewGroup.getCurrPage());
				url = data.get(viewGroup.getPosition());
				break;
			default:
				break;
			}
			
			// isfavorite picks delete or save. If the delete fails, the star stays on. The log
			// entry is written whatever the outcome.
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
		// This only shows the menu; a tap on the picture hides it again.
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}

		String path = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup.getCurrPage());
			if (data != null && viewGroup.getPosition() < data.size()) {
				path = data.get(viewGroup.getPosition()).fullpic;
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> pathData = app.createCurrPageData(viewGroup.getCurrPage());
			if (pathData != null && viewGroup.getPosition() < pathData.size()) {
				// Local paths use the "s480" form, while remote ones use fullpic unchanged.
				path = StringUtil.reDoUrl(pathData.get(viewGroup.getPosition()), "s480");
			} else {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		default:
			break;
		}
		
		Bitmap bitmap = DalvonixTools.readImage(this, path);
		if (bitmap != null) {
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
		} else {
			DalvonixTools.tolMessage(this, R.string.change_one);
			return;
		}

		String url = "file://" + path;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	// ~~~~THREAD CLASS~~~~//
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
			// A URL already held in runUrls is being fetched elsewhere, so this request returns
			// without scheduling anything.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			} else {
				DalvonixApp.runUrls.add(url);
			}

			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			// The URL is freed before the result is checked, so an empty or failed fetch can be
			// tried again later.
			DalvonixApp.runUrls.remove(url);
			if (result != null && result.size() > 0) {
				// 数据已完成初始化，可以通知主线程完成图像刷新了
				DalvonixApp.cache.put(url, result);
				// On the last page this replaces the size of 1 assumed in onCreate.
				if (page == viewGroup.getPageCount()) {
					viewGroup.setLastPageSize(result.size());
				}
				if (position < result.size()) {
					willLoadImage(page, position, time);
				}
			}
		}

	}

	/**
	 * This downloads one picture through cacheImage and posts it to the main thread.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			super();
			this.page = page;
			this.position = position;
		}

		public void run() {
			// 如果此数据已从屏幕中去掉,则不加载也不向UI线程发送更新消息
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
				// Example: page 3, position 1 is index (3-1)*4+1 = 9, which needs at least 10
				// local photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				List<String> data = app.createCurrPageData(page);
				url = StringUtil.reDoUrl(data.get(position), "s480");
				break;
			default:
				break;
			}
			if (DalvonixApp.runUrls.contains(url)) {// 判断url run rs中有没有，如有退出,待下次进入然后在做异步处理
				return;
			} else {
				DalvonixApp.runUrls.add(url);
			}

			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			// The URL is released whether or not a bitmap came back.
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// The range is checked again because the user may have swiped away during the
				// download. An unwanted bitmap is recycled.
				if (viewGroup.isOutWillLoadPageRange(page, position)) {
					bitmap.recycle();
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}

	}

	/**
	 * This is the first step for every slot. It finishes early when the slot already shows its
	 * picture, and otherwise tries readImage before falling back to the delayed download.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int position;
		private int time;// 启动thread的时间
		private String url;
		private ImageView imageView;

		public FillViewTask(int page, int position, String url, int time) {
			this.page = page;
			this.position = position;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read here, not on the pool thread.
			this.imageView = (ImageView) viewGroup
					.findViewWithTag(page + "_" + position + "_on");
		}

		public void run() {

			// 判断更新数据的ImageView是在viewgroup的对应位置看到,或是仍然在内存中(childview数量内)

			if (imageView != null) {
				// Only the current picture is requested with time 0, so only the visible slot
				// refreshes its star here.
				if (time == 0) {// 图片已加载，只刷新收藏状态
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}

			// 如和没对应的imageview显示页面上,则接着加载图片
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			if (bitmap == null) {
				// The slot is cleared first, then the download path runs after time ms.
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);

			} else {
				handlerShowImage(page, position, bitmap);
			}

		}

	}

	/**
	 * Built during field setup on the main thread, so every message here is handled on the main
	 * looper.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// The delay can reach 2000 ms, so the slot is checked again before the download is
				// queued.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}

	};

	/** 异步任务 保存图片到SD卡上 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * showDialog(2) leads onCreateDialog to create saveToSDCardDialog.
		 */
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Result codes: 1 means no card is mounted, 0 means no picture is available, and 2
			// means saved. onPostExecute turns each into a message.
			String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			int currscreen = viewGroup.getCurrPage();
			int position = viewGroup.getPosition();
			
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currscreen);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> pathData = app.createCurrPageData(currscreen);
				if (pathData != null && position < pathData.size()) {
					path = pathData.get(position);
				} else {
					return 0;
				}
				break;
			default:
				break;
			}
			if (StringUtil.isNull(path)) {
				return 0;
			}
			
			// The requested size follows the wallpaper width; a desired minimum width of 960 gives
			// "s960".
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				return 0;
			}

			// This writes the file and adds it to MediaStore before the bitmap is recycled.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", path);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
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
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			default:
				break;
			}
		}
	}

	/** 异步任务，下载图片并设置为手机桌面墙纸 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * showDialog(1) leads onCreateDialog to create setWallpaperDialog.
		 */
		protected void onPreExecute() {
			PhotoActivity.this.showDialog(1);
		}

		/**
		 * publishProgress only signals a failure here. Such a failure shows this toast and then
		 * setwallfaild.
		 */
		protected void onProgressUpdate(Integer... progress) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		/**
		 * 根据网络地址从服务器端下载图片
		 */
		protected Boolean doInBackground(Integer... params) {
			int currscreen = viewGroup.getCurrPage();
			int position = viewGroup.getPosition();
			
			String path = null;
			// Every mode except favorite and history reads the cached listing.
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currscreen);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			} else {
				List<String> pathData = app.createCurrPageData(currscreen);
				if (pathData != null && position < pathData.size()) {
					path = pathData.get(position);
				} else {
					publishProgress(0);
					return false;
				}
			}
			if (StringUtil.isNull(path)) {
				return false;
			}
			
			path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}

			try {
				
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", path);
				tracker.trackEvent("Clicks", "Set Wallpapers", path, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// The bitmap is recycled whether setWallpaper succeeds or throws.
				bitmap.recycle();
			}
			return true;
		}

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

	}

	/**
	 * Ids 1 and 2 match the showDialog calls in the two tasks. The fields keep the dialogs so
	 * onPostExecute can dismiss them.
	 */
	protected Dialog onCreateDialog(int id) {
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
		}
		return null;
	}

	/** 保存图片 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// The returned path names the file, and its hashCode becomes the bucket id.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * 获得当前页当前图片的next page
	 * 
	 * @param page 当前页
	 * @param currposi 当前图片位置
	 * @return nextpage
	 */
	private int nextPage(int page, int currposi) {
		// Positions run from 0 to 3, so stepping past 3 moves to the next page: (2,3) becomes
		// (3,0).
		int nextpage = page;
		if (currposi == 3) {
			nextpage = nextpage + 1;
		}
		return nextpage;
	}

	private int nextPosi(int currposi) {
		if (currposi == 3) {
			return 0;
		}
		return currposi + 1;
	}

	/**
	 * (2,0) becomes (1,3), while (1,0) gives page 0, which checkPageFill ignores.
	 */
	private int prevPage(int page, int currposi) {
		int prevpage = page;
		if (currposi == 0) {
			prevpage = prevpage - 1;
		}
		return prevpage;
	}

	private int prevPosi(int currposi) {
		if (currposi == 0) {
			return 3;
		}
		return currposi - 1;
	}

	/**
	 * This is in milliseconds and spaces out the neighbour loads.
	 */
	private final static int GAP_TIME = 1000;// 加载任务之间添加的时间

	private void initAdView() {
		// 1000 * 60 * 5 is 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// convert logical display units to pixel units
		int pixels_w = (int) (320 * DENSITY + 0.5f);
		int pixels_h = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				pixels_w, pixels_h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// 获得当前activity的rl view
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.photoview);
		// The banner is pinned to the bottom centre of the root layout.
		rl.addView(adWhirlLayout, adWhirlLayoutParams);
		rl.invalidate();
	}
	
	private void initView() {
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		view_menus = (LinearLayout)findViewById(R.id.view_menus);
	}
}
