/*
 * A full-screen pager over wallpapers kept in pages of four, drawn with three recycled child
 * views: previous, current and next. The pictures come either from remote lists cached per page
 * (launcher, search and category modes) or from the app's local photo list (favorite and history
 * modes). Scroll callbacks retag the child views and call checkPageFill. That runs FillViewTask,
 * which reads a cached bitmap, or LoadImageListThread and then LoadImageThread on app.tpe, which
 * fetch the list and the image. Results reach the views only as messages to imageHandler on the UI
 * thread. The views are found by tags of the form page_position_off or _on.
 */
package com.dalvonix.michaeljacksonwallpapers;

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
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixProp;
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixWallpaper;
import com.dalvonix.michaeljacksonwallpapers.ui.OnScreenChangeListener;
import com.dalvonix.michaeljacksonwallpapers.ui.SinglePictureView;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the swipe, tap and jump callbacks from SinglePictureView, and handles clicks on the
 * menu buttons.
 */
public class PhotoActivity extends Activity implements OnScreenChangeListener,
		View.OnClickListener {

	/**
	 * Always holds exactly three children: index 0 is the previous picture, 1 the current one, and
	 * 2 the next.
	 */
	private SinglePictureView viewGroup;

	/**
	 * Shown and hidden by a single tap on the picture.
	 */
	private LinearLayout view_menus;

	private Context context;
	private ImageButton favorite;
	private DalvonixApp app;
	GoogleAnalyticsTracker tracker;

	/**
	 * Both dialogs are created lazily in onCreateDialog, under ids 1 and 2, and stay null until
	 * first shown.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		tracker =GoogleAnalyticsTracker.getInstance();
		context = this;

		setContentView(R.layout.photoview);

		initView();

		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);

		Bundle bundle = getIntent().getExtras();
		// The position is 0..3 within a page, and pages are 1-based, since checkPageFill rejects
		// page 0.
		int position = bundle.getInt("position");
		int pageCount = bundle.getInt("pageCount");
		int currPage = bundle.getInt("currPage");
		viewGroup.setPageCount(pageCount);
		// Works out how many pictures the final page holds, so the view group can stop swiping
		// past the end.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> data = app.getCacheData(pageCount);
			if (null != data) {
				viewGroup.setLastPageSize(data.size());
			} else {
				viewGroup.setLastPageSize(1);
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local lists are paged by four, so 10 photos leave 10 % 4 = 2 on the last page, and 8
			// photos leave a full page of 4.
			int lastPageSize = app.getLocalPhotos().size() % 4 ==0 ? 4 : app.getLocalPhotos().size() % 4;
			viewGroup.setLastPageSize(lastPageSize);
			break;
		default:
			break;
		}
		// Must come after the page count and last page size are set, since the view group's range
		// checks depend on them.
		jumpToPage(currPage, position);
		this.initAdView();
	}

	/**
	 * Rebuilds the three children from scratch around the given picture and scrolls to it.
	 */
	void jumpToPage(int page, int position) {
		viewGroup.setCurrPage(page);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		addChild(page,position);
		viewGroup.jumpToScreen(page, position);
	}

	/**
	 * The order matters: the children must end up at index 0, 1 and 2 as previous, current and
	 * next.
	 */
	public void addChild(int page,int posi) {
		addViewToViewGroup(prevPage(page, posi), prevPosi(posi));
		addViewToViewGroup(page, posi);
		addViewToViewGroup(nextPage(page, posi), nextPosi(posi));
	}

	@Override
	public void onScreenChange(int page, boolean isRight) {
	}

	/**
	 * Called with the new current picture, after a forward swipe. The old previous view at index 0
	 * is reused as the new next view at index 2, so only one view is retagged. The current picture
	 * loads at once, and its neighbours get download delays of 1 s and 2 s.
	 */
	@Override
	public void scrollToNext(int page, int position) {
		View view = viewGroup.getChildAt(0);
		setImageTag(view,nextPage(page,position),nextPosi(position));
		viewGroup.removeViewAt(0);
		viewGroup.addView(view, 2);
		checkPageFill(page, position, 0);
		checkPageFill(nextPage(page, position), nextPosi(position), 1 * 1000);
		checkPageFill(prevPage(page, position), prevPosi(position), 2 * 1000);
	}

	/**
	 * The mirror of scrollToNext: the old next view at index 2 becomes the new previous view at
	 * index 0.
	 */
	@Override
	public void scrollToPrev(int page, int position) {
		View view = viewGroup.getChildAt(2);
		setImageTag(view,prevPage(page,position),prevPosi(position));
		viewGroup.removeViewAt(2);
		viewGroup.addView(view, 0);
		checkPageFill(page, position, 0);
		checkPageFill(prevPage(page, position), prevPosi(position), 1 * 1000);
		checkPageFill(nextPage(page, position), nextPosi(position), 2 * 1000);
	}

	/**
	 * Used for a jump, where all three views keep their places but every one is retagged and
	 * refilled.
	 */
	@Override
	public void quickScreen(int page, int position) {
		AWLog.i("quickScreen..." + "page:" + page + "position:" + position);
		
		View middleView = viewGroup.getChildAt(1);
		setImageTag(middleView,page,position);
		checkPageFill(page, position, 0);

		View nextView = viewGroup.getChildAt(2);
		setImageTag(nextView,nextPage(page, position),nextPosi(position));
		checkPageFill(nextPage(page, position), nextPosi(position), 1 * 1000);

		View prevView = viewGroup.getChildAt(0);
		setImageTag(prevView,prevPage(page, position),prevPosi(position));
		checkPageFill(prevPage(page, position), prevPosi(position), 2 * 1000);

	}

	/**
	 * Resets a recycled view to its loading state. The _off suffix marks the image as not yet
	 * filled, and onShowImage only looks up views carrying that suffix.
	 */
	private void setImageTag(View view,int page,int posi){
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
	 * Toggles the menu bar; the page argument is not used.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e,int page) {
		if (view_menus.getVisibility() == View.GONE)
			view_menus.setVisibility(View.VISIBLE);
		else
			view_menus.setVisibility(View.GONE);
	}


	/**
	 * Appends a freshly inflated view, so calls must come in previous, current, next order.
	 */
	public void addViewToViewGroup(int page,int position) {
		View view = View.inflate(this, R.layout.images_1, null);
		setImageTag(view,page,position);
		viewGroup.addView(view);
	}


    /**
     * Downloads one full-size picture on the pool thread, then hands the bitmap to the UI thread.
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
			// Skips the work if the user has already scrolled away during the scheduled delay.
			if(viewGroup.isOutWillLoadPageRange(page, position)){
				return;
			}
			String url = "";
			ArrayList<DalvonixWallpaper> bean;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:				
				// A load queued for the earlier listing may ask for a slot the local list has not.
				List<String> local = app.getLocalPhotos();
				// The local list is indexed over all pages, so page 3, position 1 maps to index (3
				// - 1) * 4 + 1 = 9.
				if (local == null || (page - 1) * 4 + position >= local.size()) {
					return;
				}
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(position),"s480");
				break;
			default:
				break;
			}
			// DalvonixApp.runUrls is shared by every loader, so a URL that is already in flight is
			// not fetched twice.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(context,
						url);
				DalvonixApp.runUrls.remove(url);
				if(null != bitmap){
					// the page may have scrolled out of range while loading
					if(viewGroup.isOutWillLoadPageRange(page, position)){
						// The bitmap is recycled here because it will never be shown.
						bitmap.recycle();
						return;
					}
					handlerShowImage(page, position, bitmap);
				}
			}
		}
    	
    }
    
	/**
	 * Fetches the picture list for one remote page, caches it, and then schedules the picture
	 * download that was asked for.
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
			// The list URL itself is the key, both in runUrls and in DalvonixApp.cache.
			String url = app.currURL(page);
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);

				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result == null || result.size() <= 0) {
					return;
				}
				DalvonixApp.cache.put(url, result);
				// Once the real size of the last page is known, it replaces the estimate set in
				// onCreate.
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
	 * Steps forward across page borders: page 2, position 3 becomes page 3, position 0.
	 */
	private int nextPage(int page,int posi){
		return posi == 3 ? page + 1 : page;
	}
	
	private int nextPosi(int posi){
		return posi == 3 ? 0 : posi + 1;
	}
	
	/**
	 * Page 1, position 0 gives page 0, position 3, which checkPageFill then ignores.
	 */
	private int prevPage(int page,int posi){
		return posi == 0? page - 1 : page;
	}
	
	private int prevPosi(int posi){
		return posi == 0 ? 3 : posi - 1;
	}
	
	/**
	 * Delays are in milliseconds. They only hold back downloads, while a cached bitmap is read at
	 * once.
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
			break;
		default:
			break;
		}
	}

	/**
	 * Local entries are shown at the s480 size, the same address that LoadImageThread and
	 * shareBitmap use.
	 */
	private void fetchLocal(int page, int position, int time) {

		AWLog
				.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>page:" + page + "position:"
						+ position);
		List<String> data = app.createCurrPageData(page);
		if (null != data && position < data.size()) {
			String url = StringUtil.reDoUrl(data.get(position),"s480");
			app.tpe.execute(new FillViewTask(page, position, url, time));
		}
	}

	/**
	 * Without a cached list, the list is fetched first; with one, a position past the end of a
	 * short last page is ignored.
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
	 * The message is delayed, so the range check in imageHandler runs after the wait rather than
	 * now.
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
	 * Runs on the main thread, and is the only place where the loaders' results touch views.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, null == bitmap, bitmap);
				break;
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// Drops downloads for pages that are no longer near the visible one.
				if(viewGroup.isOutPageRange(page) || viewGroup.isOutWillLoadPageRange(page, msg.arg2)){
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1,msg.arg2);
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Looking up the view by its _off tag means a stale or duplicate result for a retagged or
	 * filled view finds nothing and is dropped.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		ImageView imageview = (ImageView) viewGroup.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) viewGroup.findViewWithTag("pb_"
				+ page + "_" + position + "_off");
		if (imageview == null || pbview == null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			imageview.setTag(page + "_" + position + "_on");
			// Only the middle child's tag tells which picture is current, so the star only
			// refreshes for that one.
			String[] tags = ((String) viewGroup.getChildAt(1).getTag())
					.split("_");
			int tagPage = Integer.parseInt(tags[0]);
			int tagPosition = Integer.parseInt(tags[1]);
			if (tagPage == page && tagPosition == position) {
				toggleFavoriteStatus(page,position);
			}
		} else {
			// With a null bitmap the progress bar stays visible while a download is scheduled.
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Mirrors the star icon, and decides whether a click on the favorite button deletes or saves.
	 */
	private boolean isfavorite;
	/**
	 * Despite its name, this reads the favorite state from the database rather than flipping it.
	 * In remote modes it also saves the picture with type 4 and logs a ViewPicture entry, each
	 * time the current picture is shown.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans != null){				
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",beans.get(posi).fullpic);
				// A nonempty result for type 3, the type the favorite button saves with, means the
				// picture is a favorite.
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
				
			}else{
				return ;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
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
	 * The first step for a picture: it uses the locally cached bitmap if there is one, and falls
	 * back to a download.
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
			// Built on the UI thread (checkPageFill), so the view tree is read there; run() goes on the pool.
			shown = viewGroup.findViewWithTag(page + "_" + position + "_on") != null;
		}

		@Override
		public void run() {
			// An already filled view needs no loading. Only the current picture, the one queued
			// with time 0, gets its favorite star refreshed.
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
			// On a cache miss, a null result is posted first, and then a download is scheduled
			// with this task's delay.
			Bitmap bitmap = DalvonixTools.readImage(context, url);
			if(bitmap == null){
				handlerShowImage(page, position, null);
				willLoadImage(page, position, time);
			}else{
				handlerShowImage(page, position, bitmap);
			}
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
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> favs = app
						.getCacheData(viewGroup.getCurrPage());
				if (favs == null || viewGroup.getPosition() >= favs.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = favs.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app
						.createCurrPageData(viewGroup.getCurrPage()).get(
								viewGroup.getPosition());
				break;
			default:
				break;
			}
			// On a failed delete the star stays on; the log entry is written either way.
			if (isfavorite) {
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture",url);
			} else {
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
				app.getDb().saveOperationLog("FavPicture",url);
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
	 * Does nothing when app.getProp() returns null. Otherwise it shares the cached copy of the
	 * current picture, and warns if that picture has not loaded yet.
	 */
	private void shareBitmap() {

		DalvonixProp props = app.getProp();
		if (props != null) {
			String url = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (null == data || viewGroup.getPosition() >= data.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app
						.createCurrPageData(viewGroup.getCurrPage());
				if (null == data2 || viewGroup.getPosition() >= data2.size()) {
					DalvonixTools.tolMessage(this, R.string.change_one);
					return;
				}
				// The local viewer caches the picture under its s480 address.
				url = StringUtil.reDoUrl(data2.get(viewGroup.getPosition()), "s480");
				break;
			default:
				break;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				DalvonixTools.tolMessage(this, R.string.change_one);
				return;
			}

			url = DalvonixTools.writeBitmap2SDCard(bitmap);
			url = "file://" + url;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, props
					.getShare_app_title());
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, props
					.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}

	}

	/**
	 * The ids match the showDialog calls in SetWallpaperTask (1) and SaveToSdCardTask (2).
	 */
	@Override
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

	/**
	 * 保存图片文件，同时创建其缩略图
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// After writing the file, a MediaStore row is inserted for it so gallery apps can list it.
		String filePath = DalvonixTools.writeBitmap2SDCard(bm);
		File f = new File(filePath);
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, f.getName());
		// The bucket id is taken from the hash of the file path.
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, filePath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f
				.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
				DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());

		// 保存到Media
		ContentResolver contentResolver = getContentResolver();
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);

	}

	/**
	 * The config expiry is 300000 ms, which is five minutes.
	 */
	private void initAdView() {
		AdWhirlManager
				.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// The ad size is converted from dp to pixels and rounded, so at density 1.5 the height is
		// 52 × 1.5 + 0.5 = 78.5, giving 78, and the width is 480.
		final float DENSITY = getResources().getDisplayMetrics().density;
		int adHeight = (int) (52 * DENSITY + 0.5f);
		int adWidth = (int) (320 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Must run after setContentView, because it looks up the views in the photoview layout.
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
	 * 设置壁纸
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result)
				DalvonixTools.tolMessage(context, R.string.setwallsucc);
			else {
				DalvonixTools.tolMessage(context, R.string.setwallfaild);
			}
		}

		@Override
		protected void onPreExecute() {
			// showDialog(1) builds the dialog through onCreateDialog and assigns
			// setWallpaperDialog.
			showDialog(1);
		}

		/**
		 * Runs on the UI thread, so doInBackground calls publishProgress to show a toast on
		 * failure.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			DalvonixTools.tolMessage(context, R.string.change_one);
		}

		@Override
		protected Boolean doInBackground(final Integer... params) {
			String url = null;
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (null == data || viewGroup.getPosition() >= data.size()) {
					publishProgress(0);
					return false;
				}
				url = data.get(viewGroup.getPosition()).fullpic;
			} else {
				List<String> data2 = app
						.createCurrPageData(viewGroup.getCurrPage());
				if (null == data2 || viewGroup.getPosition() >= data2.size()) {
					publishProgress(0);
					return false;
				}
				url = data2.get(viewGroup.getPosition());
			}
			if (StringUtil.isNull(url)) {
				return false;
			}
			
			// Asks for the picture sized to the launcher's wallpaper width, so a width of 960
			// gives the token s960.
			url = StringUtil.reDoUrl(url,"s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			if(null == bitmap ){
				publishProgress(0);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture",url);
				tracker.trackEvent("Clicks","Set Wallpapers", url, -1);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				// The bitmap is recycled in finally, so this also happens when setWallpaper
				// throws.
				bitmap.recycle();
			}
			 

			return true;
		}

	}

	/**
	 * 保存图片到SD卡
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Result codes for onPostExecute: 1 means no mounted storage, 0 means no picture could
			// be loaded, and 2 means it was saved.
			if (!android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {// 首先判断SD卡是否加载
				return 1;
			}

			String photoPath = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(viewGroup
						.getCurrPage());
				if (null == data || viewGroup.getPosition() >= data.size()) {
					return 0;

				}
				photoPath = data.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data2 = app
						.createCurrPageData(viewGroup.getCurrPage());
				if (null == data2 || viewGroup.getPosition() >= data2.size()) {
					return 0;
				}
				photoPath = data2.get(viewGroup.getPosition());
				break;
			default:
				break;
			}

			if (StringUtil.isNull(photoPath)) {
				return 0;
			}
			photoPath = StringUtil.reDoUrl(photoPath,"s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(context, photoPath);
			if (null == bitmap) { // 判断图片是否加载成功
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture",photoPath);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			// A result other than 0, 1 or 2 shows nothing.
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 0:
				DalvonixTools.tolMessage(context, R.string.change_one);
				break;
			case 2:
				DalvonixTools.tolMessage(context, getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;

			}
		}

	}
}
