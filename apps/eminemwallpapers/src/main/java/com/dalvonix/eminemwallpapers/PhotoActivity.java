/*
 * Shows wallpapers full screen in a three-slot pager. The SinglePictureView's middle child is the
 * current photo and its two neighbours are the previous and next photos, with photos grouped four
 * to a page. Photo data comes from page lists cached by the application in launcher, search and
 * category modes, or from local photo lists in favorite and history modes, and each lookup
 * switches on app.getStatus(). Background work runs on the application's tpe executor, and image
 * results return through imageHandler to the main thread. Tags of the form page_position, with an
 * _off or _on suffix, tie each async result to its slot. The button bar acts on viewGroup's
 * current page and position.
 */
package com.dalvonix.eminemwallpapers;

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
import com.dalvonix.eminemwallpapers.data.DalvonixProp;
import com.dalvonix.eminemwallpapers.data.DalvonixWallpaper;
import com.dalvonix.eminemwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.eminemwallpapers.ui.SinglePictureView;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.dalvonix.eminemwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示大图
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * Holds three children once jumpToPage has run: index 0 is the previous photo, 1 the current
	 * one and 2 the next; the scroll callbacks move and retag these children instead of inflating
	 * new ones.
	 */
	private SinglePictureView viewGroup;
	private Context context;
	private ImageButton favorite;
	private LinearLayout view_menus;
	/**
	 * Mirrors the star icon for the photo last checked by toggleFavoriteStatus or changed by the
	 * favorite button; onClick reads it to choose between deleting and saving.
	 */
	private boolean isfavorite;
	/**
	 * Shared application state: the mode, cached page lists, local photo lists, the database and
	 * the tpe executor used by every background task here.
	 */
	private DalvonixApp app;

	// ---------------------------------------------------初始化数据-----------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Google统计
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		// The launching intent must carry position, pageCount and currPage extras; getExtras
		// returns null when there are none, and getInt would then fail.
		Bundle bundle = this.getIntent().getExtras();
		final int position = bundle.getInt("position");
		final int pageCount = bundle.getInt("pageCount");
		final int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);

		// Only the last page's size is needed, because the paging helpers below treat every other
		// page as four slots.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// The last page is page pageCount; if its list is not cached yet, 1 is used until
			// LoadImageListThread fetches that page and sets the real count.
			final ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);// 显示默认背景。暂用
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists are split into pages of four; for example 10 photos give a last page
			// of 2, and 8 give 4 rather than 0.
			int size = app.getLocalPhotos().size() % 4;
			viewGroup.setLastPageSize(size == 0 ? 4 : size);// 最后末页
			break;
		}
		// Runs after the last page size is known, so viewGroup can bound the final page when it
		// positions itself.
		jumpToPage(currPage, position);

		// Added last so the ad view is layered above the pager inside the RelativeLayout.
		initAdView();
	}
	
	private void initAdView(){
		// Create the ad
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);

        // Create the adView
        AdWhirlLayout adWhirlLayout =
          new AdWhirlLayout(this,getString(R.string.adwhirl_key));

        // Convert the default layout parameters so that the AdWhirlLayout
        // can be added to the Activity's layout
        
        final float scale = getResources().getDisplayMetrics().density;
		// A 320 by 52 dp banner converted to pixels, rounded by adding 0.5 before truncating; at
		// density 1.5 this gives 480 and 78.
		final int w = ((int) (320 * scale + 0.5f));
		final int h = ((int) (52 * scale + 0.5f));
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				w, h);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

         // Add the adView to it
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, params);
        layout.invalidate();
	}

	/**
	 * 跳转到指定的页面
	 * 
	 * @param page
	 * @param posi
	 */
	void jumpToPage(int page, int posi) {
		// Page and position are stored before the children are rebuilt, so the button handlers
		// read the target photo even before any image loads.
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(posi);
		// The old children are discarded and exactly three are added in previous, current, next
		// order, matching the index layout that scrollToNext and scrollToPrev rely on.
		viewGroup.removeAllViews();
		addChild(page, posi);
		viewGroup.jumpToScreen(page, posi);// 在加载完view后在跳转否则会显示空白图
	}

	/**
	 * 添加跳转页三个Views
	 * 
	 * @param page
	 * @param posi
	 */
	public void addChild(int page, int posi) {
		// For page 2, position 0 the slots become 1_3, 2_0 and 2_1. At page 1, position 0 the
		// previous slot is tagged 0_3, which checkPageFill skips because the page is not positive.
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	public void addViewToViewGroup(int page, int position) {
		// Inflates a new slot each time; only the jump path uses this, while scrolling reuses
		// existing children.
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view, page, position);
		viewGroup.addView(view);
	}

	/**
	 * Resets a slot for a new photo. The container is tagged page_position, the image
	 * page_position_off and the spinner pb_page_position_off, and the image is cleared to the
	 * placeholder background with the spinner showing. onShowImage can only find slots still
	 * marked _off.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		img.setTag(page + "_" + position + "_" + "off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_" + "off");
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Required by OnScreenChangeListener; the scroll callbacks below do the work instead.
	 */
	@Override
	public void onScreenChange(int currentScreen, boolean left) {
	}

	/** 向后滚动一页 */
	@Override
	public void scrollToNext(int page, int posi) {
		// After a forward move, the old previous child at index 0 is no longer adjacent. It is
		// retagged for the slot after the new current one and moved to index 2; for example, from
		// page 1, position 3 it becomes 2_0.
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, posi), nextPosi(posi));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);

		// Fills are staggered: the current photo now, the new neighbour after 1000 ms and the
		// other neighbour after 2000 ms. The delay only postpones the download request, so an
		// image that readImage finds still shows at once.
		checkPageFill(page, posi, 0);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	/** 向前滚动一页 */
	@Override
	public void scrollToPrev(int page, int posi) {
		// Mirror of scrollToNext: the child at index 2 is retagged as the new previous photo and
		// moved to index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, posi), prevPosi(posi));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);

		checkPageFill(page, posi, 0);
		checkPageFill(prevPage(page, posi), prevPosi(posi), 1000);
		checkPageFill(nextPage(page, posi), nextPosi(posi), 2000);
	}

	/** 快速滚动到其它页 */
	@Override
	public void quickScreen(int page, int posi) {
		// All three children are retagged where they stand, without reordering, because none of
		// them is adjacent to the new photo.
		AWLog.i("quickScreen...page:" + page + "position:" + posi);
		setImageTag(viewGroup.getChildAt(1), page, posi);
		checkPageFill(page, posi, 0);

		setImageTag(viewGroup.getChildAt(2), nextPage(page, posi),
				nextPosi(posi));
		checkPageFill(nextPage(page, posi), nextPosi(posi), 1000);

		setImageTag(viewGroup.getChildAt(0), prevPage(page, posi),
				prevPosi(posi));
		checkPageFill(prevPage(page, posi), prevPosi(posi), 2000);
	}

	@Override
	public void onSingleTapUp(MotionEvent e, int position) {
		// Each tap flips the button bar between shown and gone.
		if (view_menus.getVisibility() == View.GONE)
			view_menus.setVisibility(View.VISIBLE);
		else
			view_menus.setVisibility(View.GONE);
	}

	/** 判断当前页数据是否正常 */
	void checkPageFill(int page, int posi, int time) {
		// Pages start at 1 and positions at 0; the page-0 slot produced before the first photo
		// gets no load.
		if (page <= 0 || posi < 0)
			return;
		switch (app.getStatus()) {

		// -------------从远程拿新数据------------------
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:// 从远程load数据
			fetchRemote(page, posi, time);
			break;

		// ---------从本地拿数据----------------
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(page, posi, time);
			break;
		}
	}

	private void fetchLocal(int page, int posi, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + posi);
		// A short last page returns fewer than four entries, so positions past its end are
		// skipped. The value is rewritten with reDoUrl and s480, the same form LoadImageThread
		// uses for local photos.
		List<String> datas = app.createCurrPageData(page);
		if (datas != null && posi < datas.size()) {
			final String value = datas.get(posi);
			final String viewUrl = StringUtil.reDoUrl(value, "s480");
			app.tpe.execute(new FillViewTask(page, posi, viewUrl, time));
		}
	}

	/**
	 * 从远程拿新数据
	 * 
	 * @param page
	 * @param posi
	 * @param time
	 */
	private void fetchRemote(int page, int posi, int time) {
		// Without a cached list, the list is fetched first and LoadImageListThread then queues the
		// image; with one, the image is filled directly. A position past the end of a short list
		// is skipped.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, time));// 加载远程数据
		} else {
			AWLog.i("has list." + page);
			if (posi < beans.size()) {
				final String viewUrl = beans.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, viewUrl, time));
			}
		}
	}

	/**
	 * Fills one slot. If the slot already shows its bitmap, only the star is refreshed; otherwise
	 * the image is read and, on a miss, a download is queued.
	 */
	class FillViewTask implements Runnable {
		private String url;
		private int page, position, time;
		private ImageView imageView;

		public FillViewTask(int page, int posi, String url, int time) {
			this.page = page;
			this.position = posi;
			this.url = url;
			this.time = time;
			// Built on the main thread, so the view tree is read there, not on the pool thread.
			this.imageView = (ImageView) viewGroup
					.findViewWithTag(page + "_" + posi + "_on");// 如有找到说明此图片已显示
		}

		@Override
		public void run() {
			// Only the current slot, which has delay 0, asks the handler to refresh the star; an
			// already shown neighbour needs nothing.
			if (imageView != null) {
				if (time == 0) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
			} else {
				// Runs on the pool thread. A miss posts a null bitmap, which leaves the slot empty
				// with its spinner, then queues the download after this slot's delay.
				final Bitmap bitmap = DalvonixTools.readImage(context, url);
				if (bitmap == null) {
					handlerShowImage(page, position, null);
					willLoadImage(page, position, time);
				} else {
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	// 加载图片列表
	class LoadImageListThread implements Runnable {
		private int page, position, time;

		public LoadImageListThread(int page, int position, int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			final String url = app.currURL(page);
			// runUrls is static and shared with LoadImageThread. A URL already in it is being
			// fetched by another task, so this request does no work.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> beans = DataCenter.GetImageList(url);
				// Removed as soon as the fetch returns, whether or not a list came back.
				DalvonixApp.runUrls.remove(url);
				// A null or empty list is neither cached nor followed by an image load.
				if (beans != null && beans.size() > 0) {
					DalvonixApp.cache.put(url, beans);// 缓存结果
					// For the final page, the real count replaces the placeholder set in onCreate;
					// this call runs on the pool thread.
					if (page == viewGroup.getPageCount())// 最后一页
						viewGroup.setLastPageSize(beans.size());
					if (position < beans.size())
						willLoadImage(page, position, time);
				}
			}
		}
	}

	// 加载图片
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Checked before and after the download, because the user may move on while the task
			// waits in the pool or while the image downloads. A late bitmap is recycled instead of
			// shown.
			if (viewGroup.isOutWillLoadPageRange(page, position)) {
				return;
			}
			String value = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY: {
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					value = bean.get(position).fullpic;
				}
				break;
			}
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY: {
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// A slot's index in the local list is (page - 1) * 4 + position; page 3, position
				// 1 needs at least 10 local photos.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				value = StringUtil.reDoUrl(app.createCurrPageData(page).get(
						position), "s480");
				break;
			}

			}
			// The same shared in-progress guard as the list fetch, so two slots asking for one
			// image download it once.
			if (!DalvonixApp.runUrls.contains(value)) {
				DalvonixApp.runUrls.add(value);
				Bitmap bitmap = DalvonixTools.cacheImage(context, value);
				DalvonixApp.runUrls.remove(value);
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

	/**
	 * Built with the activity on the main thread, so each message below is handled there and may
	 * touch views. Three kinds arrive: delayed download requests, image results and star
	 * refreshes.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE: {
				int page = msg.arg1;
				// A delayed request for a page out of range, or for a slot no longer near the
				// current photo, is dropped, so swiping past a photo before its delay ends starts
				// no download.
				if (!viewGroup.isOutPageRange(page)
						&& !viewGroup.isOutWillLoadPageRange(page, msg.arg2))
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			}
			case DalvonixApp.SHOW_IMAGE:
				final Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap marks a miss and is passed as the discolor flag.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;

			case DalvonixApp.CHANGE_PICTURE_STATUE: {
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
			}
		}
	};

	/**
	 * The delay is in milliseconds; 0 lets the handler run the request on its next turn.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	private void handlerShowImage(int page, int position, Bitmap image) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = image;
		msg.sendToTarget();
	}

	/**
	 * 
	 * @param page
	 * @param position
	 * @param discolor
	 *            是否要变色
	 * @param bit
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bit) {
		// Looks the slot up by its _off tags. If the slot was retagged for another photo, or has
		// already loaded, nothing is found and the result is ignored.
		ImageView imageview = (ImageView) viewGroup
				.findViewWithTag(page + "_" + position + "_" + "off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview != null && pbview != null) {
			if (bit != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bit);
				// Marking the image _on lets later FillViewTasks for this slot skip reading it
				// again.
				imageview.setTag(page + "_" + position + "_on");
				// The middle child's tag holds the current page and position; tag 3_2 parses to
				// page 3, position 2. The star is refreshed only when the loaded photo is that
				// one.
				String value = (String) viewGroup.getChildAt(1).getTag();
				int curr_page = Integer.parseInt(value.split("_")[0]);
				int curr_posi = Integer.parseInt(value.split("_")[1]);
				if (curr_page == page && curr_posi == position) {
					toggleFavoriteStatus(page, position);
				}
			} else {
				// On a miss the image stays cleared and the spinner stays visible.
				imageview.setImageBitmap(null);
			}
		}
	}

	/** 收藏是否收藏 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				// 把查看图片添加到历史记录
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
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

	// 每页4张图
	private int nextPage(int page, int posi) {
		// Positions run 0 to 3 within a page, so the photo after page 2, position 3 is page 3,
		// position 0.
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	private int prevPage(int page, int posi) {
		// The photo before page 2, position 0 is page 1, position 3.
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	// ------------------------------------------------------------------------------------

	GoogleAnalyticsTracker tracker;

	// 点击事件
	@Override
	public void onClick(View v) {

		// Each action works on viewGroup's current page and position, not on the slot last loaded.
		int imagebutton_id = v.getId();
		switch (imagebutton_id) {
		// 设置为壁纸
		case R.id.wallpaper:
			new SetWallpaperTask().execute(0);
			break;
		case R.id.save: // 保存到本地
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		// 收藏
		case R.id.favorite:
			// In remote modes, a missing list or a position past its end shows change_one and does
			// nothing else.
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				final ArrayList<DalvonixWallpaper> favBeans = app
						.getCacheData(viewGroup.getCurrPage());
				if (favBeans == null || viewGroup.getPosition() >= favBeans.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favBeans.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(
						viewGroup.getPosition());
				break;
			}
			// The star and isfavorite follow the database result: a failed delete leaves the star
			// on and a failed save leaves it off. The operation is logged either way.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);// 取消收藏壁纸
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
				app.getDb().saveOperationLog("FavPicture", url);// 收藏壁纸
			}
			break;
		case R.id.showmenu:
			// Reopens the button bar; a single tap on the photo hides it again.
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void shareBitmap() {
		// The share subject and text come from the app properties, so sharing does nothing until
		// they exist.
		DalvonixProp appProp = app.getProp();
		if (appProp == null) {
			return;
		}
		String value = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			final ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
					.getCurrPage());
			if (beans == null || viewGroup.getPosition() >= beans.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			value = beans.get(viewGroup.getPosition()).fullpic;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			final List<String> datas = app.createCurrPageData(viewGroup
					.getCurrPage());
			if (datas == null || viewGroup.getPosition() >= datas.size()) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}
			value = StringUtil.reDoUrl(datas.get(viewGroup.getPosition()), "s480");
			break;
		}
		// readImage runs on the main thread here; a null result shows change_one instead of
		// sharing.
		final Bitmap bitmap = DalvonixTools.readImage(this, value);
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, R.string.change_one);
		} else {
			// The bitmap is written to external storage and shared as a file URI, with read
			// permission granted to the receiving app.
			value = DalvonixTools.writeBitmap2SDCard(bitmap);
			final String uri = "file://" + value;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, appProp.getShare_app_title());
	        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appProp.getShare_app_description());
	        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
	        shareIntent.setType("image/png");
	        startActivity(shareIntent);
		}
	}

	/**
	 * Saves the current photo to external storage on a background thread, with progress dialog 2
	 * open meanwhile. The result is 0 when there is no photo or download, 1 when no storage is
	 * mounted, and 2 on success.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;// 0为无效，1为无SD卡，2为保存成功
			String value = null;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				result = 1;
			} else {
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					final ArrayList<DalvonixWallpaper> beans = app
							.getCacheData(viewGroup.getCurrPage());
					if (beans == null || viewGroup.getPosition() >= beans.size()) {
						break;
					}
					value = beans.get(viewGroup.getPosition()).fullpic;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					final List<String> datas = app.createCurrPageData(viewGroup
							.getCurrPage());
					if (datas == null || viewGroup.getPosition() >= datas.size()) {
						break;
					}
					// Local entries are taken raw here and rewritten below, like remote ones.
					value = datas.get(viewGroup.getPosition());
					break;
				}
				if (StringUtil.isNull(value)) {
					result = 0;
				} else {
					// The size argument is s followed by the wallpaper's desired minimum width; a
					// width of 960 gives s960.
					value = StringUtil.reDoUrl(value, "s"
							+ getWallpaperDesiredMinimumWidth());
					final Bitmap bitmap = DalvonixTools.cacheImage(
							PhotoActivity.this, value);
					if (bitmap == null) {
						result = 0;
					} else {
						saveImageAndThumbnails(bitmap);
						// The bitmap is recycled once its file and media entry exist, since
						// nothing else here holds it.
						bitmap.recycle();
						app.getDb().saveOperationLog("SavePicture", value);// 下载壁纸
						result = 2;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog may already be gone because it is cancelable, hence the isShowing check.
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
								R.string.check_sdcard).setPositiveButton(
								R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Writes the bitmap to external storage, then inserts a MediaStore row for that file so
	 * gallery apps list it. The bucket ID is the path's hash code.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// 写到SD卡
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, f.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f
				.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
				DalvonixApp.APPNAME);
		values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
		// 插入到数据库里
		getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Sets the current photo as the wallpaper on a background thread, with progress dialog 1 open
	 * meanwhile. Each failure in doInBackground first publishes progress, which shows change_one
	 * on the main thread.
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
		protected Boolean doInBackground(Integer... values) {
			String value = null;
			// The same mode split as the switch statements elsewhere: any mode other than favorite
			// or history reads the cached remote list.
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				final ArrayList<DalvonixWallpaper> beans = app
						.getCacheData(viewGroup.getCurrPage());
				if (beans == null || viewGroup.getPosition() >= beans.size()) {
					publishProgress(0);
					return false;
				}
				value = beans.get(viewGroup.getPosition()).fullpic;
			} else {
				final List<String> datas = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (datas == null || viewGroup.getPosition() >= datas.size()) {
					publishProgress(0);
					return false;
				}
				value = datas.get(viewGroup.getPosition());
			}
			if (StringUtil.isNull(value)) {
				return false;
			}
			value = StringUtil.reDoUrl(value, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, value);
			if (bitmap == null) {
				publishProgress(0);
				return false;
			}
			try {
				// The bitmap is recycled in the finally block whether setting the wallpaper
				// succeeds or throws.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", value);// 设置壁纸
				// Google统计
				tracker.trackEvent("Clicks", // Category
						"Set Wallpapers", // Action
						value, // Label
						-1); // Value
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
	 * Filled in by onCreateDialog the first time showDialog is called for ids 1 and 2; the
	 * activity then reuses those dialogs, so the fields keep pointing at them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 1 is the wallpaper progress dialog and id 2 the save progress dialog, matching the
		// showDialog calls in the two tasks.
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(
					R.string.setwallpapersing));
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
	 * Must run after setContentView. It wires the four action buttons to onClick and keeps the bar
	 * that taps and the showmenu button show or hide.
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
