/*
 * Shows wallpapers one at a time in a swipe view that treats the collection as pages of four
 * pictures, with positions 0 to 3 on each page. The view holds exactly three children: previous,
 * current and next. Scrolling moves a child from one end to the other and retags it rather than
 * inflating a new one. Each child is tagged "page_position" and its image "page_position_off",
 * which becomes "_on" once a bitmap is shown. Pool threads look views up by these tags, and
 * results return to the main thread through imageHandler. The app status decides the data source:
 * cached remote lists for launcher, search and category, or local photo paths for favorites and
 * history. The menu buttons favorite, save, share or set as wallpaper the picture at the view's
 * current page and position.
 */
package com.dalvonix.funnycatwallpapers;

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
import com.dalvonix.funnycatwallpapers.data.DalvonixProp;
import com.dalvonix.funnycatwallpapers.data.DalvonixWallpaper;
import com.dalvonix.funnycatwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.funnycatwallpapers.ui.SinglePictureView;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.dalvonix.funnycatwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看图片并支持分享、收藏、保存及设为壁纸
 */
@SuppressWarnings("all")
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {
	/**
	 * Swipe container that keeps the current page and position. Its child at index 1 is always the
	 * picture on screen.
	 */
	private SinglePictureView viewGroup;
	private DalvonixApp app;
	private Context context;
	private LinearLayout view_menus;

	private ImageButton favorite;
	/**
	 * Mirrors the star icon. The favorite click reads it to choose between deleting and saving, so
	 * every path that changes the icon also sets this flag.
	 */
	private boolean isfavorite;

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Expects "position", "pageCount" and "currPage" extras. A missing extra reads as 0.
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		setContentView(R.layout.photoview);
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// The last page may hold fewer than four pictures, so the view needs its size to stop
		// scrolling past the end.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// If the last remote page is not cached yet, 1 is a placeholder. LoadImageListThread
			// replaces it when that page's list arrives.
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (data != null) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local data fills pages of four. For example, 10 local photos leave 2 on the last
			// page, and 8 leave a full page of 4.
			viewGroup.setLastPageSize((app.getLocalPhotos().size() % 4 == 0) ? 4 : (app.getLocalPhotos().size() % 4));
			break;
		}
		// Runs after the page count and last-page size are set, so the jump can be placed within
		// range.
		jumpToPage(currPage, position);

		initAdView();
	}

	/**
	 * Rebuilds all three children from scratch. Use it for the initial placement, where no
	 * children exist yet to recycle.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page, position);
		viewGroup.jumpToScreen(page, position);
	}

	public void addChild(int page, int posi) {
		// Adds the children in the order previous, current, next, so index 1 is the current
		// picture. onShowImage and the scroll handlers depend on this order.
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
	 * Resets a recycled child to the loading state: background only, no bitmap, spinner visible.
	 * It also gives the child the tags of its new slot, so late results for the old slot no longer
	 * match any view.
	 */
	private void setImageTag(View view, int page, int position) {
		view.setTag(page + "_" + position);
		ImageView img = (ImageView) view.findViewById(R.id.img0);
		img.setBackgroundResource(R.drawable.imageback);
		img.setImageBitmap(null);
		// The "_off" suffix marks an image still waiting for a bitmap. onShowImage only fills
		// views with this tag, and FillViewTask skips views already tagged "_on".
		img.setTag(page + "_" + position + "_off");
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.process0);
		pb.setTag("pb_" + page + "_" + position + "_off");
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {
	}

	/**
	 * Called after moving forward. The old previous child at index 0 becomes the new next child at
	 * index 2. For example, arriving at page 1 position 3, that child is retagged 2_0.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view, nextPage(page, position), nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		// The delays stagger work: 0 loads the current picture at once and also marks it as
		// current in FillViewTask. The neighbours wait 1000 ms and 2000 ms before any download.
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position),
				1000);
		checkPageFill(prevPage(page, position), prevPosi(position),
				2000);
	}

	@Override
	public void scrollToPrev(int page, int position) {
		// Mirror of scrollToNext. The old next child at index 2 is retagged as the new previous
		// and moved to index 0.
		View view = viewGroup.getChildAt(2);
		setImageTag(view, prevPage(page, position), prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position),
				1000);
		checkPageFill(nextPage(page, position), nextPosi(position),
				2000);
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
		setImageTag(viewGroup.getChildAt(0), prevPage(page, position),
				prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position),
				2000);
	}

	

	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		if(view_menus.getVisibility() == View.GONE){
			view_menus.setVisibility(View.VISIBLE);
		}else{
			view_menus.setVisibility(View.GONE);			
		}
	}

	void checkPageFill(int page, int position, int time) {
		// The previous slot of the first picture is page 0 (page 1, position 0 gives page 0,
		// position 3), so pages at or below zero are skipped.
		if (page <= 0 || position < 0) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, position,time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(page, position, time);
			break;
		}
	}

	private void fetchLocal(int page, int position, int time) {
		AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:" + position);
		// Uses the picture list for one page of local data. A position past the end of a short
		// last page loads nothing.
		List<String> data = app.createCurrPageData(page);
		if (data != null && position < data.size()) {				
			String url = StringUtil.reDoUrl(data.get(position), "s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	private void fetchRemote(int page, int position, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no cached list for the page, the list is fetched first. That thread then schedules
		// the image itself.
		if (beans == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, position,
					time));
		} else {
			if (position < beans.size()) {
				AWLog.i("has list." + page);
				String url = beans.get(position).fullpic;
				app.tpe.execute(new FillViewTask(page, position, url, time));
			}
		}
	}

	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		// Finds the views by their "_off" tags. If the slot was recycled or already filled, the
		// lookup fails and the result is dropped.
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
	
		if (imageview != null && pbview != null) {
			if (bitmap != null) {
				pbview.setVisibility(View.GONE);
				imageview.setImageBitmap(bitmap);
				imageview.setTag(page + "_" + position + "_on");
				//如果是当前显示图片,设置相应图片的favorite 状态
				String[] tags = ((String)viewGroup.getChildAt(1).getTag()).split("_");
				int tagPage = Integer.parseInt(tags[0]);
				int tagPosition = Integer.parseInt(tags[1]);
				if(tagPage == page && tagPosition == position){
					toggleFavoriteStatus(page, position);
				}
				} else {
				imageview.setImageBitmap(null);
			}
		}
	}

	/**
	 * Sets the star from the database, not by flipping it. The picture counts as a favorite when
	 * showPhoto finds it under type 3, the same type the favorite button saves and deletes.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch(app.getStatus()){
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				// In remote modes, viewing also records the picture under type 4 and logs a
				// "ViewPicture" operation, once for each bitmap shown as current.
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(
						3,
						beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3,
					data.get(posi));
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
	public void onClick(final View v) {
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
			// Resolves the current picture's address the same way for both data sources. In remote
			// modes the action stops with a message if the list is missing or too short.
			String url = "";
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> wallpapers = app.getCacheData(viewGroup.getCurrPage());
				if (wallpapers == null
						|| viewGroup.getPosition() >= wallpapers.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = wallpapers.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(viewGroup.getCurrPage()).get(viewGroup.getPosition());
				break;
			}
			// If the delete fails, the star stays on. The log entry is written whether or not the
			// database call succeeded.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture",
						url);
			} else {
				if (app.getDb().savePhoto(url, 3)) {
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
		case R.id.showmenu:
			view_menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Nothing is shared when the app has no properties loaded, because the subject and text come
	 * from them.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> wallpapers = app.getCacheData(viewGroup.getCurrPage());
				if (wallpapers != null
						&& viewGroup.getPosition() < wallpapers.size()) {
					DalvonixWallpaper bean = wallpapers.get(viewGroup.getPosition());
					path = bean.fullpic;
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> imgPath = app.createCurrPageData(viewGroup.getCurrPage());
				if (imgPath != null
						&& viewGroup.getPosition() < imgPath.size()) {
					// Local paths are rewritten with "s480" before reading, the same form
					// fetchLocal uses to display them.
					path = StringUtil.reDoUrl(imgPath.get(viewGroup.getPosition()), "s480");
				}else{
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				break;
			}

			Bitmap bitmap = DalvonixTools.readImage(this, path);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				} else {
					// Writes a fresh copy to external storage and shares it as a file URI, so the
					// receiving app gets a PNG stream together with the configured subject and
					// text.
					path = DalvonixTools.writeBitmap2SDCard(bitmap);
					String url = "file://" + path;
					Intent shareIntent = new Intent(
							Intent.ACTION_SEND);
					// The flag lets the receiving app read the image stream.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							prop.getShare_app_title());
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							prop.getShare_app_description());
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
					shareIntent.setType("image/png");
					startActivity(shareIntent);
				}
			}
		}

	/**
	 * Runs on the main thread. Pool threads post here to start downloads, show bitmaps or refresh
	 * the star, since only this thread may touch views.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:// 去加载图片
				int page = msg.arg1;
				// A delayed download request is dropped if the user has scrolled far enough that
				// the page or slot is no longer among those the view wants loaded.
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page,
								msg.arg2))
					break;
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			// Sent by FillViewTask for a current picture that is already displayed.
			case DalvonixApp.CHANGE_PICTURE_STATUE:	
				toggleFavoriteStatus(msg.arg1, msg.arg2);
			default:
				break;
			}
		}

	};

	/**
	 * Pool task that fills one slot. It skips slots already showing their bitmap, tries readImage
	 * first, and falls back to a delayed download.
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

		@Override
		public void run() {
			// A view tagged "_on" already holds its bitmap, so nothing is read again.
			if (imageView != null) {
				// Time 0 marks the picture being scrolled to. Its star is refreshed through the
				// handler because this runs on a pool thread.
				if (time == 0) {// 当前图片已显示，刷新收藏状态
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					msg.sendToTarget();
				}
				return;
			}
			// On a null result the spinner state is posted first, then a download is queued after
			// the slot's stagger delay.
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			if (bitmap == null) {
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			} else {
				handlerShowImage(page, position, bitmap);
			}
		}
	}

	/**
	 * The delay is the stagger time from checkPageFill, so with time 2000 the download request
	 * reaches the handler two seconds later.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Posts the bitmap, or null on failure, for onShowImage to place on the main thread.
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
	 * 加载指定页的图片列表
	 */
	class LoadImageListThread implements Runnable {
		/**
		 * Pool task that fetches one page's remote list, caches it by page URL, then asks for the
		 * wanted slot's image.
		 */
		private int page;
		private int position;
		private int time;

		public LoadImageListThread(int page, int position,
				int time) {
			this.page = page;
			this.position = position;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// runUrls is shared with LoadImageThread. It keeps two threads from fetching the same
			// address at once, and the entry is removed once the fetch returns.
			if (DalvonixApp.runUrls.contains(url)) {// 已经在下载了
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter
					.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			if (result == null || result.size() <= 0) {
				return;
			} else {
				DalvonixApp.cache.put(url, result);
				// When the fetched page is the last one, its real size replaces the placeholder
				// set in onCreate.
				if(page == viewGroup.getPageCount()){
					viewGroup.setLastPageSize(result.size());
				}
				// The image is requested only if the slot exists, for example slot 3 on a last
				// page of two is skipped.
				if (position < result.size())
					willLoadImage(page, position, time);
			}
		}
	}

	/**
	 * 根据页码和位置加载图片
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
			// Range is checked before resolving the address and again after the download, because
			// the user may scroll away during either step.
			if (!viewGroup.isOutWillLoadPageRange(page, position)) {
				String url = "";
				Bitmap bitmap = null;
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
					// The flat index is (page - 1) * 4 + position. For example, page 3 position 1
					// is index 9, so the list needs at least 10 entries.
					if (local == null || (page - 1) * 4 + position >= local.size()) {
						return;
					}
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position), "s480");
					break;
				}
				// If this URL is already being downloaded, this thread returns without posting
				// anything.
				if (DalvonixApp.runUrls.contains(url)) {// 已经在下载了。
					return;
				}
				DalvonixApp.runUrls.add(url);
				bitmap = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// A bitmap for a slot scrolled out of range is recycled here, because no view
					// will take it.
					if (viewGroup.isOutWillLoadPageRange(page, position)) {
						bitmap.recycle();
						return;
					}
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}
		
	/**
	 * Saves the current picture to external storage under a progress dialog. It returns 0 when
	 * there is no picture or the load fails, 1 when storage is not mounted, and 2 on success.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
			
		@Override
		protected Integer doInBackground(Integer... params) {
			Integer status = 0;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Checked before any lookup, so an unmounted card shows the storage dialog rather
				// than the generic failure message.
				return 1;
			}
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> wallpapers = app.getCacheData(viewGroup.getCurrPage());
				if (wallpapers != null
						&& viewGroup.getPosition() < wallpapers.size()) {
					DalvonixWallpaper bean = wallpapers.get(viewGroup.getPosition());
					url = bean.fullpic;
				}else{
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> imgPath = app.createCurrPageData(viewGroup.getCurrPage());
				if (imgPath != null
						&& viewGroup.getPosition() < imgPath.size()) {
					url = imgPath.get(viewGroup.getPosition());
				}else{
					return 0;
				}
				break;
			}			
			if (StringUtil.isNull(url)) {
				status = 0;
			} else {
				// The address gets a size token from the desired wallpaper width. A width of 960
				// gives "s960".
				url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth() );
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url);
				if (bitmap == null) {
					status = 0;
				} else {
					saveImageAndThumbnails(bitmap);
					bitmap.recycle();
					app.getDb().saveOperationLog("SavePicture", url);
					status = 2;
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog != null && saveToSDCardDialog.isShowing()){
				saveToSDCardDialog.dismiss();
			}
			// Runs on the main thread, so the dialog and message for each status code are shown
			// here.
			switch (result) {
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
				.setIcon(R.drawable.sdcard)
				.setTitle(
						R.string.check_sdcard).setPositiveButton(
						R.string.sure, null).show();
				break;
			case 2:
				DalvonixTools.tolMessage(PhotoActivity.this.context,getString(R.string.save_success) +" "+DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Sets the current picture as the wallpaper. It returns true only when setWallpaper completes
	 * without an exception.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {		
		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null && setWallpaperDialog.isShowing()){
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

		/**
		 * doInBackground cannot show UI, so it calls publishProgress to raise the "change one"
		 * message on the main thread.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = null;
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> data = app.createCurrPageData(viewGroup
						.getCurrPage());
				if (data != null && viewGroup.getPosition() < data.size()) {
					url = data.get(viewGroup.getPosition());
				} else {
					// A missing list or a position past its end reports through progress and then
					// fails.
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(viewGroup
						.getCurrPage());
				if (beans != null && viewGroup.getPosition() < beans.size()) {
					DalvonixWallpaper bean = beans.get(viewGroup.getPosition());
					url = bean.fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			if (StringUtil.isNull(url)) {
				return false;
			} else {
				url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth() );
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
				if (bitmap == null) {
					publishProgress(0);
					return false;
				}
				// Logging and the analytics event run only after setWallpaper returns, so a failed
				// set records neither.
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					tracker.trackEvent("Clicks",
							"Set Wallpapers", url, -1);
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				} finally {
					// The bitmap is recycled whether setting succeeds or throws.
					bitmap.recycle();
				}
			}
		}
	}	

	/**
	 * Position 3 is the last slot of a page. Moving on from page 2 position 3 gives page 3, and
	 * the next position then wraps to 0.
	 */
	private int nextPage(int page, int posi) {
		return (posi == 3) ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return (posi == 3) ? 0 : posi + 1;
	}

	/**
	 * Position 0 steps back a page, so page 2 position 0 comes after page 1 position 3.
	 */
	private int prevPage(int page, int posi) {
		return (posi == 0) ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return (posi == 0) ? 3 : posi - 1;
	}

	/**
	 * Set in onCreateDialog so the tasks can dismiss the dialog that showDialog put up.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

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
	 * Writes the bitmap to external storage, then inserts a MediaStore row pointing at that file
	 * so the gallery lists it.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, file.getName());
		// The bucket id is the hash of the saved file's path, and the bucket name is the file
		// name.
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file
				.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		resolver.insert(uri, values);
	}

	private void initAdView(){
		// 1000 * 60 * 5 is 300000 ms, a five-minute timeout for the ad configuration.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);		
		AdWhirlTargeting.setTestMode(false);		
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this, getString(R.string.adwhirl_key));			
		final float DENSITY = getResources().getDisplayMetrics().density;			
		// Converts 320 x 52 dp to pixels, with 0.5 added so the cast rounds. At density 1.5 this
		// gives 480 x 78.
		int width = (int)(320 * DENSITY + 0.5f);
		int height = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);  
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Wires the menu buttons to onClick and keeps the star button and menu container for later
	 * state changes. It must run after setContentView.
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
